/*
 * Runs the whole game from one full-screen MIDP canvas. A thread in run() repaints about every
 * framePeriod milliseconds, and paint passes each frame to drawScene, which calls the routine for
 * the current sceneId. Each scene routine is a state machine on stateId: 0 is first-frame set-up,
 * 1 is the exit pass changeScene runs before switching, and higher values are running states.
 * Nearly all state is static and shared: LZMA-compressed resource packs, sprite sheets and pools,
 * tile map, camera, menu rows, key bitmasks, trigger scripts, and a 180-byte save record kept in a
 * record store. Loading is spread over frames so the screen keeps drawing.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Manager;

/**
 * The interfaces supply constant tables; GameTables and Callbacks are read with their names as
 * prefix. getContentType and getSoundType are the instance lookups here, and initEffects hands
 * this canvas to SoundPlayer.
 */
final class GameCanvas extends FullCanvas implements Runnable, GameTables, Callbacks, MediaTypes
{
   /**
    * Indexed by sound id 0 to 24 and returned by getSoundType: ids 0 to 6 give 1 and ids 7 to 24
    * give 0. It has the same 25 entries as soundSpecs and as the 25 sounds queued for loading in
    * loadStage.
    */
   static final byte[] soundTypes = { 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   /**
    * One four-byte row per sound id. Column 0 is the channel that playEffect(int) plays on and
    * isSoundActive checks: ids 0 to 6 name channel 1, the one playOnMusicChannel uses, and ids 7
    * to 24 name channel 0. Columns 1 to 3 are passed unchanged as the last three arguments of
    * audioPlayer.queuePlay.
    */
   static final byte[][] soundSpecs =
   { {   1,   0, 100,   0 },   {   1,   1, 100,   0 },   {   1,   1, 100,   0 },   {   1,   1, 100,   0 },
      {   1,   0, 100,   0 },   {   1,   1, 100,   0 },   {   1,   1, 100,   0 },   {   0,   1, 100,   7 },   {   0,   1, 100,   7 },
      {   0,   1, 100,   2 },   {   0,   1, 100,   2 },   {   0,   1, 100,  15 },   {   0,   1, 100,  15 },   {   0,   1, 100,   2 },
      {   0,   1, 100,   7 },   {   0,   1, 100,   2 },   {   0,   1, 100,   7 },   {   0,   1, 100,   2 },   {   0,   1, 100,   2 },
      {   0,   1, 100,  15 },   {   0,   1, 100,  15 },   {   0,   1, 100,   2 },   {   0,   1, 100,   2 },   {   0,   1, 100,   2 },
      {   0,   1, 100,   2 },
   };
   /**
    * Maps a soft-key hint value to a frame of sheet 20 in drawArrowHints. Hints 0 and 2 draw
    * frames 7 and 8, and hints 1 and 3 both draw frame 6. A hint of -1 draws nothing, and values
    * above 3 lie outside the table.
    */
   static final int iconIndexes[] =
   { 7, 6, 8, 6 };
   /**
    * Frame of sheet 19 shown for each of the four modes in drawModeSelect once the mode is
    * reachable; a locked mode shows frame 0 instead.
    */
   static final int modeIcons[] =
   { 1, 2, 3, 4 };
   /**
    * First stage of each mode, closed by the stage count 8. Mode m covers stages levelIndices[m]
    * to levelIndices[m+1]-1, so modes 0 to 3 hold stages 0-1, 2, 3-4 and 5-7. The last stage of
    * each (1, 2, 4 and 7) is the set isLastStageOfMode accepts. openMenu state 6 uses the
    * differences as list lengths.
    */
   static final int levelIndices[] =
   { 0, 2, 3, 5, 8 };
   /**
    * Frames of sheet 24 that updateClouds picks from at random when it starts a new cloud.
    */
   static final int cloudFrames[] =
   { 0, 1, 2 };
   /**
    * Argument bytes taken by script ops 100 to 106, indexed by op minus 100. parseTriggerScripts
    * skips this many bytes, and executeCommand returns the same count so runScripts moves its
    * cursor the same distance. Op 100 reads three shorts, op 105 two bytes and op 106 four bytes.
    */
   static final int commandSizes[] =
   { 6, 2, 2, 0, 2, 2, 4 };
   /**
    * Built by parseTriggerScripts. triggerEntries[i][j] is a copy of entry j of trigger i,
    * followed by two bytes that hold the offset of its first command block; resetTriggers reads
    * them back to rewind the cursors.
    */
   public static byte [][][] triggerEntries;
   /**
    * One id per trigger, in file order; indexOfTrigger searches these.
    */
   public static short [] triggerIds;
   public static short[] triggerClocks;
   /**
    * Per trigger and entry, the offset inside triggerEntries[i][j] of the next command block to
    * run. An entry is finished once its cursor reaches the two trailing bytes.
    */
   public static int [][] triggerEntryCursors;
   /**
    * Set by lockInput while a key prompt is open. runScripts then updates the countdown and
    * returns without advancing any trigger, until finishRound calls unlockInput.
    */
   public static boolean scriptsPaused;
   /**
    * Set in runScripts when bit 131072 (key code -7) is pressed during a skippable script.
    * updateGame then calls runScripts in a loop until no trigger is active, so the whole script
    * finishes in one frame, and clears this flag.
    */
   public static boolean skipRequested;
   /**
    * Set by setActive and cleared by deactivateTrigger. While it is true during a script,
    * updateGame shows the skip hint and renderWorld leaves out the HUD drawn by drawResultScreen.
    */
   static boolean scriptSkippable;
   static byte [] triggerScripts;
   /**
    * Key prompt state. countdown is the frames left, and promptFrames is the length given to
    * startCountdown; a negative length makes the prompt untimed, with countdown held at 1. keyMask
    * is the expected key bit and promptActive marks an open prompt. promptOk is false after a
    * failed prompt until the next success or trigger activation.
    */
   static int countdown;
   static int promptFrames;
   static int keyMask;
   static boolean promptOk;
   static boolean promptActive;
   static int currentLevel;
   /**
    * Per-trigger flags filled by parseTriggerScripts, which runs after loadSprites so playerActor
    * already exists. unlockedFlags is set when an entry of type 2 names the player sprite, and
    * activateTrigger then clears bit 512 on the player instead of setting it. completedFlags is
    * set when a block holds op 11 or 12, and activating such a trigger sets cameraLocked.
    */
   public static boolean[] unlockedFlags;
   public static boolean[] completedFlags;
   /**
    * Seeded from the clock in init; randomRange and nextRandom both draw from it.
    */
   static Random random;
   /**
    * The Graphics of the current paint call, kept so scene routines and helpers can draw without a
    * parameter. changeScene reuses it for the exit pass, so there it still holds the object from
    * the last paint.
    */
   static Graphics graphics;
   /**
    * The running canvas, set in init and passed to SoundPlayer by initEffects.
    */
   static GameCanvas instance;
   /**
    * Target milliseconds per frame. run sleeps for whatever part of it the frame did not use, so
    * 83 gives about 12 frames a second.
    */
   public static int framePeriod = 83;
   /**
    * Counts drawScene calls since the last changeScene, which zeroes it. drawIcon picks animation
    * frames from it, showHint blinks on it, scene 10 uses it as its loading step number, and scene
    * 16 reveals result rows with it.
    */
   public static int frameCounter;
   /**
    * Time at which the current frame started; run uses it to work out how long to sleep.
    */
   public static long startTime;
   /**
    * The scene drawScene dispatches to. Scene 19 has no routine, and reaching it ends the loop in
    * run.
    */
   public static int sceneId;
   /**
    * The scene showing before the last changeScene. drawPageList, updateHelpPages and changeScene
    * read it to decide where a screen returns.
    */
   public static int previousScene;
   /**
    * True while the canvas is hidden or paused. run then only sleeps, and hideNotify and
    * showNotify check it so each of them acts once.
    */
   public static boolean canvasSuspended;
   /**
    * cloudsEnabled lets updateClouds run. It starts true, and enableClouds sets it again when
    * runLoadStep loads the cloud sheet for a stage without snow.
    */
   static boolean cloudsEnabled;
   static boolean cloudsDrifting;
   /**
    * Ten cloud slots: x in map pixels, y in screen pixels, and a frame of sheet 24. A slot whose y
    * is -1 is free.
    */
   static int[] cloudX;
   static int[] cloudY;
   static int[] cloudFrame;
   /**
    * Wind clock. A positive value counts down with wind toward the right and a negative one counts
    * up with wind toward the left; updateClouds draws a fresh value when it reaches zero. Rain
    * streaks and clouds both drift by its sign.
    */
   static int windTimer;
   /**
    * Key bitmasks produced by keyCodeToMask; updateKeys describes how each one is kept.
    */
   static int keysPressed;
   static int keysDown;
   static int keysPrevHeld;
   /**
    * Frames the current key combination has been held. It resets to -1 when the held set changes
    * and counts up while any key is held.
    */
   static int holdFrames;
   static int keysReleased;
   static int pendingCount;
   /**
    * Entry 0 of the level pack: a run of records, each a count byte followed by that many
    * little-endian shorts, the first short being the sprite type. markNeededSheets, loadSpriteDefs
    * and loadSprites all walk it in this same way.
    */
   static byte[] spriteRecords;
    /**
     * One flag per sprite-sheet slot. markNeededSheets sets a flag to 1 for each sheet the level's
     * sprites use, and runLoadStep steps 37 to 88 load only the flagged sheets.
     */
    static int[] sheetNeeded = new int[ 26 ];
	/**
	 * Map size in 24-pixel cells, set when loadMapLayer reads the two shorts after a layer. The Px
	 * fields give the same size in pixels and bound the camera.
	 */
	static int mapWidth;
	static int mapHeight;
	static int mapWidthPx;
	static int mapHeightPx;
	static byte[] spriteBuffer;
	/**
	 * Two flip bits per map cell, four cells packed into each byte with the first cell in the top
	 * bits; drawTile turns them into drawing flags.
	 */
	static byte[] tileFlipBits;
	/**
	 * Collision value per map cell, in row-major order by mapWidth. traceTileLine and clearanceX
	 * treat 12 and above as solid. getTile returns 20 outside the map, and setFocusTarget writes
	 * 20 to wall off a region.
	 */
	static byte[] mapCells;
	/**
	 * Backdrop size in 24-pixel units, set in prepareMapSheets step 3. renderWorld scales the
	 * camera offset by it to scroll the backdrop.
	 */
	static int backgroundCols;
	static int backgroundRows;
	static int[] cellX;
	static String[][] labels;
	/**
	 * Run values by index: 4 and 5 choose the upgradeTable rows for skill cost and mana
	 * regeneration, 6 is the experience reward, 7 the score, 8 current health and 9 current mana.
	 */
	static int[] playerStats = new int[ 10 ];
	static InputStream resourceStream;
	static int currentResource;
	static int bgIndex;
	static int fgIndex;
	static int hudIndex;
	static int menuIndex;
	static int[] counters;
	/**
	 * Thirty particle slots for rain and snow, of which drawParticles uses the first
	 * particleCount. releaseResources drops these arrays, and resetState allocates them again.
	 */
	static int[] particleX = new int[ 30 ];
	static int[] particleY = new int[ 30 ];
	static byte[] particleSpeedY = new byte[ 30 ];
	static byte[] particleDriftX = new byte[ 30 ];
	static Sprite[] particleSprites = new Sprite[ 30 ];
	static boolean particlesReady;
	static int particleCount;
	/**
	 * The 180-byte save image that persistSave writes to and reads from record 1. Offsets in use:
	 * 8 world, 14 furthest stage, 15 to 38 checkpoint values, 40 and 42 health and mana, 63 intro
	 * seen, 65 tip, 66 outfit, 68 owned outfits, 70 and 72 further bit fields, 74 the eight stage
	 * bytes, and from 82 five arrays of three ints.
	 */
	static byte[] saveRecord = new byte[ 180 ];
	/**
	 * 0 until the first-visit scrolling text in the hub has been read through; updateMenuScreen
	 * state 17 then sets it and stores it at offset 63.
	 */
	static byte hubIntroSeen;
	/**
	 * Selects the tip shown on the level briefing (string 86 plus this value); it advances by one
	 * each time the briefing opens.
	 */
	static int tipIndex;
	/**
	 * The outfit worn, 0 to 15. drawOutfitSelector previews outfits through the style of sheet 0,
	 * and choosing an owned outfit in the shop stores it at offset 66.
	 */
	static byte wornOutfit;
	/**
	 * Bit n set means outfit n is owned. resetSaveState sets bit 0, so a new save always owns
	 * outfit 0.
	 */
	static int ownedOutfitBits;
	static int actorTimer;
	/**
	 * Bits 0 to 3 mark unlocked worlds, through unlockWorld and isWorldUnlocked. From bit 4, two
	 * bits per world record the first and last stage reached, through markProgress. resetSaveState
	 * leaves only bit 0 set, so world 0 starts unlocked.
	 */
	static int achievementBits;
	/**
	 * Saved at offset 22. drawResultScreen tests its bit value 4 to choose the flashing mana bar.
	 */
	static int actorTarget;
	/**
	 * One byte per stage, stored from offset 74; restoreState reads lastSide back from offset 74
	 * plus the stage.
	 */
	static byte[] stageBytes = new byte[ 8 ];
    /**
     * Lifetime totals, each saved as three ints; every read and update in this class uses index 0.
     */
    static int[] experiencePoints = new int[ 3 ];
    static int[] totalKills = new int[ 3 ];
    static int[] modeClears = new int[ 3 ];
    static int[] moneyTotal = new int[ 3 ];
    static int[] totalPlaySeconds = new int[ 3 ];
	/**
	 * One row per upgrade level, 0 to 5. Columns 0, 2 and 4 hold max health, max mana and attack
	 * at that level. Columns 1, 3 and 5 are the prices getTableValue gives for health, mana and
	 * attack upgrades. Columns 9 and 10 are skill cost and mana regained, with rows chosen by
	 * playerStats[4] and [5]. Example: buying health level 1 costs upgradeTable[1][1], 70000, and
	 * raises max health to 450.
	 */
	static int[][] upgradeTable =
	{
	    {   400, 50000,   200, 50000,    44, 60000,     1,  5000, 0, 0, 1 }
	    , { 450, 70000,   220, 70000,    50, 100000,    2,  10000, 0, 0, 1 }
	    , { 500, 120000,   235, 120000,  57, 200000,   3,  15000, 0, 0, 1 }
	    , { 550, 180000,   255, 180000,  67, 500000,    4,  20000, 0, 0, 1 }
	    , { 600, 250000,   270, 250000,  80, 800000,    5,  25000, 0, 0, 1 }
	    , { 700, 500000,   300, 500000,  100, 1000000, 6, 30000, 0, 0, 1 }
	};
    /**
     * Launch speed ranges for launchSprite, which reads only row 0. Columns 4 and 5 bound the
     * horizontal speed, and columns 2 and 3 the vertical one. With bounds 0 and 0, randomRange
     * returns 0, so ground launches get no vertical speed.
     */
    static int[][] groundLaunchRanges =
	{
	    { 400, 60, 0, 0, 3, 6 }
	    , { 460, 151, 0, 0, 3, 6 }
	    , { 640, 340, 0, 0, 3, 6 }
	};

    /**
     * Same layout as groundLaunchRanges, used by launchSprite for kind 2.
     */
    static int [][] heavyLaunchRanges =
	{
	    { 400, 95, 0, 0, 3, 6 }
	    , { 460, 181, 0, 0, 3, 6 }
	    , { 640, 390, 0, 0, 3, 6 }
	};

    /**
     * Same layout; its column 3 value of 3 gives kind 1 launches a vertical speed of 0 to 2.
     */
    static int[][] airLaunchRanges =
	{
	    { 400, 60, 0, 3, 3, 6 }
	    , { 460, 151, 0, 3, 3, 6 }
	    , { 640, 340, 0, 3, 3, 6 }
	};
    /**
     * One row per mode, read by lookupStatTable for the last stage of that mode: column 1 is the
     * bonus added to score and money, and column 2 is the experience bonus. updateMenuScreen also
     * prints column 2 below each mode.
     */
    static int[][] rewardTable =
    {
        {   0,  80000,  20 }
        , { 0, 100000, 200 }
        , { 0, 200000, 2000 }
        , { 0, 500000, 20000 }
    };
    /**
     * One row per item: column 0 is mana restored and column 1 health restored. finishTurn scores
     * each collected item of type 0 with [0][2].
     */
    static int[][] itemEffectTable =
    {
       { 10, 0, 300 }
       , { 0, 20, 0 }
    };
    /**
     * Experience thresholds in column 0. getRankIndex finds the highest one reached, and text 14
     * plus that index is the rank name shown.
     */
    static int[][] rankTable =
    {
      {  0, 0}
      , { 20, 0}
      , { 200, 0}
      , { 2000, 0}
      , { 20000, 0}
    };

    static
    {
        // Tables built here but never stored
        int []tierScores =
        { 200, 300, 500 };

        int []tierA =
        { 50, 100, 150 };

        int []tierB =
        { 150, 200, 300 };

        int []tierC =
        { 100, 150, 200 };

        int []tierD =
        { 50, 100, 150 };

        int ammoAmounts[] =
        { 0, 0, 0, 0, 1, 1, 1, 1 };

        int stepSizes[] =
        { 2, 1, 1, 32 };

        (new int[ 1 ][])[ 0 ] = new int[]{ 0, 1, 0 };
    }

    /**
     * getTableValue reads type 3 prices from row 3 plus the outfit number, so rows 3 to 18 are the
     * prices of outfits 0 to 15, and getUpgradeCost caps type 3 at 16 levels. Rows 0 to 2 are not
     * read through that path.
     */
    static int[][] outfitCostTable =
	{
	    { 20000, 50 }
	    , { 30000, 100 }
	    , {  20000, 100 }
	    , { 5000, 0, }
	    , { 10000, 0, }
	    , { 15000, 0, }
	    , { 20000, 0, }
	    , { 25000, 0, }
	    , { 30000, 0, }
	    , { 35000, 0, }
	    , { 40000, 0, }
	    , { 45000, 0, }
	    , { 50000, 0, }
	    , { 55000, 0, }
	    , { 60000, 0, }
	    , { 65000, 0, }
	    , { 70000, 0, }
	    , { 80000, 0, }
	    , { 90000, 0, }
	};
    /**
     * Upgrade levels, kept in byte 0 of each int. getUpgradeLevel and setUpgradeLevel read and
     * write that byte, with 0 for attack, 1 for health and 2 for mana.
     */
    static int healthUpgrade;
    static int manaUpgrade;
    static int attackUpgrade;
    static boolean fadeDone;
    static SoundPlayer effects;
    /**
     * Checked by isTargetFinished and dropped by resetLevel.
     */
    static Sprite dialogDef;
    /**
     * setFocusTarget adds a subtype-4 sprite's pending values here: pendingTimer goes to
     * wideViewOffset and pendingBonus to scoreDelta. isWideView turns on once wideViewOffset is
     * nonzero.
     */
    static int scoreDelta;
    static int wideViewOffset;

    static  int wideViewStep;
    static int bonusCount;
    /**
     * Letterbox bars. updateLetterbox draws letterboxHeight at the top and bottom each frame and
     * eases it toward letterboxTarget; a height of 120 covers the whole 240-pixel screen.
     */
    public static  int letterboxTarget;
    public static  int letterboxHeight;
    /**
     * Values restored into bonusItemCount and killCount when restoreState resumes from a saved
     * position.
     */
    static int checkpointBonusItems;
    static int configB;
    static int checkpointKills;
    /**
     * Enemies defeated this stage. removeSprite adds one for kinds 11 and 23, and finishTurn
     * scores 100 for each.
     */
    static int killCount;
    static byte configE;
    public static int animationTimer;
    public static int helpCount;
    /**
     * LZMA decoder state shared by the decode helpers: input buffer and length, coder range and
     * code, output buffer, input position and probability table. Because the state is shared, only
     * one decode can run at a time.
     */
    static byte[] compressedData;
    static  int compressedLen;
    static  long decoderRange;
    static long decoderCode;
    static byte[] decompressedData;
    static  int inPos;
    static short[] probs;
    /**
     * cameraOffset is the top-left corner of the 320 by 240 view in map pixels, and cameraGoal is
     * where updateCamera is heading; delta is this frame's step toward it.
     */
    public static  int cameraOffsetX;
    public static int cameraOffsetY;
    public static  int cameraGoalX;
    public static  int cameraGoalY;
    public static  int deltaX;
    public static  int deltaY;
    /**
     * One-shot goal overrides: a nonzero value replaces the computed goal for one updateCamera
     * call and is then cleared.
     */
    public static  int forcedX;
    public static   int forcedY;
    /**
     * Extra limits on the view, each applied only when above 0 and while no trigger is active.
     */
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    /**
     * Horizontal step limit passed to clampDelta. updateCamera keeps it at 14 while the followed
     * sprite's anchor is still, and raises it by one per frame up to 28 while the anchor moves.
     */
    public static int easeStep;
    /**
     * The followed sprite's anchor from last frame, compared against the current one to detect
     * movement.
     */
    public static int lastAnchorX;
    /**
     * While true, updateCamera skips goal computation and easing. activateTrigger sets it for
     * triggers that hold camera ops, so the script can move the camera itself.
     */
    public static  boolean cameraLocked;
    /**
     * View rectangle as left, top, right and bottom in map pixels, refreshed at the end of
     * updateCamera.
     */
    public static int []viewBounds = new int[ 4 ];
    /**
     * Holds the easing limit at 28 until the followed sprite's anchor changes and lies outside the
     * visible strip.
     */
    public static boolean followLock;
    public static  Sprite followedSprite;

    /**
     * dialogOpen pins the view to the followed sprite, offset by dialogX and dialogY. When
     * dialogClosing is also set, that position becomes the goal and the camera eases there
     * instead.
     */
    public static boolean dialogOpen;
    public static boolean dialogClosing;
    public static  int dialogX;
    public static  int dialogY;
    /**
     * Sprite whose subType steers the camera in updateCamera. For subtype 1 it also owns the map
     * cells that setFocusTarget walls off.
     */
    public static  Sprite focusObject;
    /**
     * Undo log for setMapCell, holding pairs of old value and cell index, so 512 slots cover 256
     * calls. cellUndoTop is the index of the last value pushed.
     */
    static int[] cellUndoStack = new int[ 512 ];
    static int cellUndoTop;
    /**
     * Shake strength in pixels, counted down by one each frame; shakeVertical picks the axis.
     */
    static int shakeAmount;
    static boolean shakeVertical;
    /**
     * Hints drawn in the bottom corners by drawArrowHints, as indexes into iconIndexes, or -1 for
     * none. drawDialog also treats -1 as meaning that soft key does nothing.
     */
    static int leftSoftKeyHint;
    static int rightSoftKeyHint;
    static int spawnId;
    static String message;
    /**
     * Shared by many screens: text height plus one page in drawPageList, page number in help,
     * counted-up money on the reward screen, outfit page in the shop, a flag in the options scene,
     * and the last hint page in the hub.
     */
    static int pageTotal;
    /**
     * Shared in the same way as pageTotal: scroll position, counted-up experience, the current
     * hint page, or the shop row whose help is shown.
     */
    static int cursorY;
    static int scrollSpeed;
    static SpriteSheet splashSheet;
    /**
     * Per-stage counters. [1] counts retries, which finishTurn charges 2000 points each. [2] is
     * milliseconds played, added in run. [3] counts failed key prompts. [0], [3] and [4] also come
     * back from the checkpoint record.
     */
    static int[] stageStats = new int[ 5 ];
    static int weaponIndex;
    static int weaponTimer;
    static int stateId;
    static int reserveAmmo;
    static Sprite hoveredSprite;
    /**
     * Stage 0 to 7 being played or chosen. furthestStage is the highest stage the current world
     * lets the player pick.
     */
    public static int currentStage;
    public static int furthestStage;
    /**
     * drawFrame saves it, forces it true around renderWorld, then restores it. It is also set when
     * scenes 13 and 14 are entered.
     */
    public static boolean actionPending;
    /**
     * Trail animation for drawMoveTrail: start and end points in map pixels, number of steps, and
     * current step. resetState sets the step count to 1, which makes isMoveComplete true, so
     * nothing is drawn.
     */
    static int moveStartX;
    static int moveStartY;
    static int moveEndX;
    static int moveEndY;
    static int moveStepCount;
    static int moveStep;
    /**
     * World 0 to 2. It selects the damage in finishRound, help text 129 plus world, and the
     * progress bits.
     */
    public static int currentWorld;
    static int lastSlot;
    static int slotOffset;
    /**
     * Id of the menu openMenu last built, or -1 for none. It decides how drawDialog frames the
     * rows and what cancel does.
     */
    static int currentMenuId;
    static int cursorY2;
    static String cursorText;
    static int cursorTimer;
    /**
     * Up to 20 menu rows, each a text id and an optional second text id (-1 for none).
     */
    static int[] itemIds = new int[ 20 ];
    static int[] itemSubLabels = new int[ 20 ];
    static int cursorCount;
    /**
     * Menu layout: [0] anchor and layout bits, [1] x, [2] y of the first row, [3] a width, [4] row
     * pitch and [5] text offset from x. openMenu copies them from GameTables.menuLayouts.
     */
    static int[] layoutParams = new int[ 6 ];
    /**
     * fontSmall draws most text; digitFont draws the HUD item count.
     */
    static  SpriteSheet fontSmall;
    static  SpriteSheet fontLarge;
    static  SpriteSheet tileSheet;
    static  SpriteSheet backdropSheet;
    /**
     * Twenty-six sheet slots, allocated in loadSplash and filled on demand. unloadLevel keeps
     * slots 16 to 20 and 25.
     */
    public static  SpriteSheet[] spriteSheets;
    static  SpriteSheet pictureSheet;
    static  Image titleImage;
    public static  Image menuImage;
    public static  Sprite playerActor;
    public static  Sprite lastSprite;
    public static  Sprite panelC;
    /**
     * Actor pool of 600 slots. actorCount is the high-water mark, and freeSlots is a stack of
     * emptied indices that addSprite reuses first.
     */
    public static  Sprite[] activeSprites = new Sprite[ 600 ];
    /**
     * Blank sprites made by loadSpriteDefs; loadSprites takes them in order and then clears this
     * array.
     */
    public static Sprite []loadedSprites = new Sprite[ 600 ];
    public static  int loadedCount;
    public static  int actorCount;
    /**
     * Sprites to draw this frame, ordered by layer and rebuilt by updateSprites.
     */
    public static  Sprite[] drawList = new Sprite[ 600 ];
    public static  int drawCount;
    public static  int[] freeSlots = new int[ 600 ];
    public static  int freeCount;
    /**
     * Up to ten sprites spawned by type-3 script entries, keyed by id so each entry finds its own
     * again.
     */
    public static  Sprite[] scriptSprites = new Sprite[ 10 ];
    public static  int scriptSpriteCount;
    /**
     * Sixteen bytes per sprite slot for 600 slots, laid out as saveSprite writes them. When a
     * level loads, the fields of sprites that need saving are copied here.
     */
    public static byte[] savedSpriteData = new byte[ 96 * 100 ];
    /**
     * One byte per sprite slot; -99 marks a sprite removed during play, so restoring a checkpoint
     * leaves it out.
     */
    public static byte[] slotStates = new byte[ 600 ];
    /**
     * Room for 110 queued commands.
     */
    static byte[] commandKinds = new byte[ 0x6E ];
    static byte[] commandArgA = new byte[ 0x6E ];
    static byte[] commandArgB = new byte[ 0x6E ];
    static byte[] commandArgC = new byte[ 0x6E ];
    static byte[] commandArgD = new byte[ 0x6E ];
    static byte[] commandArgE = new byte[ 0x6E ];
    static int commandNext;
    static int commandsQueued;
    static String statusText;
    static Sprite storedSprite;
    static  long lastTime;
    static  Image bannerImage;
    static  Player music;

    /**
     * Puts every field back to its start value; arrays that survive between games are zeroed in
     * place rather than reallocated, and those that releaseResources dropped are made anew.
     */
    static final void resetState()
    {
        triggerEntries = null;
        triggerIds = null;
        triggerClocks = null;
        triggerEntryCursors = null;
        scriptsPaused = false;
        skipRequested = false;
        scriptSkippable = false;
        countdown = 0;
        promptFrames = 0;
        keyMask = 0;
        // The flags do not all reset to false: promptOk is set true here, and cloudsEnabled and
        // cloudsDrifting further down.
        promptOk = true;
        promptActive = false;
        // -1 means no prompt sprite is waiting to be dropped; updateCountdown checks this first.
        promptAction = -1;
        triggerScripts = null;
        unlockedFlags = null;
        completedFlags = null;
        random = null;
        graphics = null;
        instance = null;
        frameCounter = 0;
        startTime = System.currentTimeMillis();
        sceneId = 0;
        previousScene = 0;
        canvasSuspended = false;
        cloudsEnabled = true;
        cloudsDrifting = true;
        cloudX = null;
        cloudY = null;
        cloudFrame = null;
        windTimer = 0;
        keysPressed = 0;
        keysDown = 0;
        keysPrevHeld = 0;
        holdFrames = 0;
        keysReleased = 0;
        idleFrames = 0;
        spriteRecords = null;
        for (int idx = 0; idx < sheetNeeded.length; idx++) {
            sheetNeeded[idx] = 0;
        }
        mapWidth = 0;
        mapHeight = 0;
        mapWidthPx = 0;
        mapHeightPx = 0;
        mapLayer = null;
        tileFlipBits = null;
        mapCells = null;
        backgroundCols = 0;
        backgroundRows = 0;
        sinTable = null;
        // A new table array is made here because releaseResources sets stringTables to null.
        stringTables = new String[9][];
        for (int idx = 0; idx < 9; idx++) {
            stringTables[idx] = null;
        }
        for (int idx = 0; idx < playerStats.length; idx++) {
            playerStats[idx] = 0;
        }
        packStream = null;
        currentFile = -1;
        nextEntryIndex = -1;
        entryLength = -1;
        currentPack = -1;
        currentEntry = -1;
        entryOffsets = null;

        // releaseResources drops these five arrays; they come back at their start sizes.
        if (particleX == null) {
            particleX = new int[ 30 ];
            particleY = new int[ 30 ];
            particleSpeedY = new byte[ 30 ];
            particleDriftX = new byte[ 30 ];
            particleSprites = new Sprite[ 30 ];
        }
        for (int idx = 0; idx < particleX.length; idx++) {
            particleX[idx] = 0;
        }
        for (int idx = 0; idx < particleY.length; idx++) {
            particleY[idx] = 0;
        }
        for (int idx = 0; idx < particleSpeedY.length; idx++) {
            particleSpeedY[idx] = 0;
        }
        for (int idx = 0; idx < particleDriftX.length; idx++) {
            particleDriftX[idx] = 0;
        }
        for (int idx = 0; idx < particleSprites.length; idx++) {
            particleSprites[idx] = null;
        }
        particlesReady = false;
        // The rain count; drawParticles sets it again when it sets up particles.
        particleCount = 20;
        for (int idx = 0; idx < saveRecord.length; idx++) {
            saveRecord[idx] = 0;
        }
        hubIntroSeen = 0;
        tipIndex = 0;
        wornOutfit = 0;
        ownedOutfitBits = 0;
        actorTimer = 0;
        achievementBits = 0;
        actorTarget = 0;
        for (int idx = 0; idx < stageBytes.length; idx++) {
            stageBytes[idx] = 0;
        }
        for (int idx = 0; idx < experiencePoints.length; idx++) {
            experiencePoints[idx] = 0;
        }
        for (int idx = 0; idx < totalKills.length; idx++) {
            totalKills[idx] = 0;
        }
        for (int idx = 0; idx < modeClears.length; idx++) {
            modeClears[idx] = 0;
        }
        for (int idx = 0; idx < moneyTotal.length; idx++) {
            moneyTotal[idx] = 0;
        }
        for (int idx = 0; idx < totalPlaySeconds.length; idx++) {
            totalPlaySeconds[idx] = 0;
        }
        healthUpgrade = 0;
        manaUpgrade = 0;
        attackUpgrade = 0;
        soundEnabled = false;
        muted = !soundEnabled;
        audioPlayer = null;
        dialogDef = null;
        scoreDelta = 0;
        wideViewOffset = 0;
        wideViewStep = 0;
        bonusCount = 0;
        letterboxTarget = 0;
        letterboxHeight = 0;
        checkpointBonusItems = 0;
        bonusItemCount = 0;
        checkpointKills = 0;
        killCount = 0;
        lastSide = 0;
        animationTimer = 0;
        helpCount = 0;
        compressedData = null;
        compressedLen = 0;
        decoderRange = 0L;
        decoderCode = 0L;
        decompressedData = null;
        inPos = 0;
        probs = null;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraGoalX = 0;
        cameraGoalY = 0;
        deltaX = 0;
        deltaY = 0;
        forcedX = 0;
        forcedY = 0;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        easeStep = 0;
        lastAnchorX = 0;
        cameraLocked = false;
        for (int idx = 0; idx < viewBounds.length; idx++) {
            viewBounds[idx] = 0;
        }
        followLock = false;
        followedSprite = null;
        dialogOpen = false;
        dialogClosing = false;
        dialogX = 0;
        dialogY = 0;
        focusObject = null;
        for (int idx = 0; idx < cellUndoStack.length; idx++) {
            cellUndoStack[idx] = 0;
        }
        // -1 marks the undo log as empty.
        cellUndoTop = -1;
        shakeAmount = 0;
        shakeVertical = false;
        // -1 hides both soft key hints.
        leftSoftKeyHint = -1;
        rightSoftKeyHint = -1;
        messageId = -1;
        message = null;
        pageTotal = 0;
        cursorY = 0;
        scrollSpeed = 0;
        splashSheet = null;
        for (int idx = 0; idx < stageStats.length; idx++) {
            stageStats[idx] = 0;
        }
        listCount = 0;
        helpScroll = 0;
        stateId = 0;
        modeIndex = 0;
        animSprite = null;
        currentStage = 0;
        furthestStage = 0;
        actionPending = false;
        moveStartX = 10;
        moveStartY = 10;
        moveEndX = 100;
        moveEndY = 100;
        moveStepCount = 1;
        moveStep = 1;
        currentWorld = 0;
        previousMenuId = -1;
        previousSelection = 0;
        currentMenuId = -1;
        dialogTextId = -1;
        titleString = null;
        itemTotal = 0;
        for (int idx = 0; idx < itemIds.length; idx++) {
            itemIds[idx] = 0;
        }
        for (int idx = 0; idx < itemSubLabels.length; idx++) {
            itemSubLabels[idx] = 0;
        }
        itemSelected = 0;
        for (int idx = 0; idx < layoutParams.length; idx++) {
            layoutParams[idx] = 0;
        }
        fontSmall = null;
        digitFont = null;
        tileSheet = null;
        backdropSheet = null;
        spriteSheets = null;
        pictureSheet = null;
        titleImage = null;
        menuImage = null;
        playerActor = null;
        lastSprite = null;
        panelC = null;
        for (int idx = 0; idx < activeSprites.length; idx++) {
            activeSprites[idx] = null;
        }
        actorCount = 0;
        for (int idx = 0; idx < drawList.length; idx++) {
            drawList[idx] = null;
        }
        drawCount = 0;
        for (int idx = 0; idx < freeSlots.length; idx++) {
            freeSlots[idx] = 0;
        }
        freeCount = 0;
        for (int idx = 0; idx < scriptSprites.length; idx++) {
            scriptSprites[idx] = null;
        }
        scriptSpriteCount = 0;
        for (int idx = 0; idx < savedSpriteData.length; idx++) {
            savedSpriteData[idx] = 0;
        }
        for (int idx = 0; idx < slotStates.length; idx++) {
            slotStates[idx] = 0;
        }
        commandNext = 0;
        commandsQueued = 0;
    }

    /**
     * Only references are dropped; counters and the sprite pools (activeSprites, drawList,
     * freeSlots) keep their contents.
     */
    static final void releaseResources()
    {
        // Run from destroy after releaseAudio. resetState is what allocates the dropped particle
        // and string arrays again.
        triggerEntries = null;
        triggerIds = null;
        triggerClocks = null;
        triggerEntryCursors = null;
        triggerScripts = null;
        unlockedFlags = null;
        completedFlags = null;
        random = null;
        graphics = null;
        instance = null;
        cloudX = null;
        cloudY = null;
        cloudFrame = null;
        spriteRecords = null;
        mapLayer = null;
        tileFlipBits = null;
        mapCells = null;
        stringTables = null;
        sinTable = null;
        packStream = null;
        particleX = null;
        particleY = null;
        particleSpeedY = null;
        particleDriftX = null;
        particleSprites = null;
        audioPlayer = null;
        dialogDef = null;
        compressedData = null;
        decompressedData = null;
        probs = null;
        followedSprite = null;
        focusObject = null;
        message = null;
        splashSheet = null;
        animSprite = null;
        titleString = null;
        titleImage = null;
        menuImage = null;
    }

	/**
	 * Feeds the range decoder one input byte at a time. Once all compressedLen bytes are used it
	 * returns 255 rather than reading past the input.
	 */
	static final int readCompressedByte()
	{
		if ( inPos == compressedLen )
		{
			return 255;
		}
		return compressedData[ inPos++ ] & 255;
	}

	/**
	 * Sets up the range decoder; decoderRange holds the coder range and decoderCode the code value.
	 */
	static final void initRangeDecoder(byte[] data, int length)
	{
		compressedData = data;
		compressedLen = length;
		inPos = 0;

		decoderCode = 0L;
		decoderRange = 0xFFFFFFFFL;

		// Five bytes go into the code. In an LZMA stream the first of them is zero, so the code is
		// effectively the next four bytes and starts below the full range.
		for ( int idx = 0; idx < 5; ++idx )
		{
			decoderCode = decoderCode << 8 | readCompressedByte();
		}
	}

	/**
	 * Decodes one bit using probs[probIndex], an 11-bit chance of a 0 out of 2048. The range is
	 * split at bound. A 0 keeps the lower part and raises the probability by a 32nd of its
	 * distance to 2048; a 1 takes the upper part and lowers it by a 32nd. Example: from 1024, a 0
	 * gives 1056. Whenever the range falls below 2^24, one more input byte is shifted in.
	 */
	static final int decodeBit(int probIndex)
	{
		long bound = (decoderRange >> 11) * probs[probIndex];
		if ( decoderCode < bound )
		{
			decoderRange = bound;
			int delta = 2048 - probs[probIndex];
			probs[probIndex] += delta >> 5;
			if ( decoderRange < 0x1000000L )
			{
				decoderCode = decoderCode << 8 | readCompressedByte();
				decoderRange <<= 8;
			}
			return 0;
		}
		decoderRange -= bound;
		decoderCode -= bound;
		probs[probIndex] -= probs[probIndex] >> 5;
		if ( decoderRange < 0x1000000L )
		{
			decoderCode = decoderCode << 8 | readCompressedByte();
			decoderRange <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes a literal that follows a match, guided by the byte at the match distance. While
	 * decoded bits equal the match byte's bits, probabilities come from the block at offset 0x100
	 * or 0x200 chosen by the match bit. At the first difference it finishes as a plain 8-bit tree.
	 * The result is 256 plus the byte.
	 */
	static final int decodeMatchedLiteral(int probBase, byte matchByte)
	{
		int symbol = 1;
		do
		{
			int matchBit = matchByte >> 7 & 1;
			matchByte <<= 1;
			int bit = decodeBit(probBase + (1 + matchBit << 8) + symbol);
			symbol = symbol << 1 | bit;
			if ( matchBit != bit )
			{
				for (; symbol < 0x100; symbol = symbol << 1 | decodeBit(probBase + symbol))
				{
				}
				return symbol;
			}
		}
		while ( symbol < 0x100 );

		return symbol;
	}

	/**
	 * Reads eight bits, most significant first, through a tree of probabilities at probBase+1 to
	 * probBase+255. The node ends between 256 and 511, and callers keep its low byte.
	 */
	static final int decodeBitTree(int probBase)
	{
		int node = 1;
		while ((node = node << 1 | decodeBit(probBase + node)) < 256)
		{
		}
		return node;
	}

	/**
	 * Reads bitCount bits most significant first, then removes the leading 1 the tree index starts
	 * with. Example with bits 1, 0, 1: the node goes 1, 3, 6, 13, and 13 minus 8 gives 5.
	 */
	static final int decodeBitTreeN(int probBase, int bitCount)
	{
		int node = 1;
		for (int bitsLeft = bitCount; bitsLeft > 0; --bitsLeft)
		{
			node = (node << 1) + decodeBit(probBase + node);
		}
		return node - (1 << bitCount);
	}

	/**
	 * LZMA length. If choice bit 0 is 0, a 3-bit tree for this posState gives 0 to 7. If choice
	 * bit 1 is 0, another 3-bit tree gives 8 to 15. Otherwise 8 bits give 16 to 271. Each posState
	 * has its own 8-slot trees. Callers add 2, so matches run 2 to 273 bytes.
	 */
	static final int decodeLength(int probBase, int posState)
	{
		if (decodeBit(probBase + 0) == 0)
		{
			return decodeBitTreeN(probBase + 2 + (posState << 3), 3);
		}
		if (decodeBit(probBase + 1) == 0)
		{
			return 8 + decodeBitTreeN(probBase + 130 + (posState << 3), 3);
		}
		return 16 + decodeBitTreeN(probBase + 258, 8);
	}

	/**
	 * Reads bitCount bits least significant first while the tree index grows in the usual way.
	 * Example with bits 1, 1, 0: the result is 3.
	 */
	static final int decodeReverseBitTree(int probBase, int bitCount)
	{
		int node = 1;
		int result = 0;
		for (int bitIndex = 0; bitIndex < bitCount; ++bitIndex)
		{
			int bit = decodeBit(probBase + node);
			node = (node << 1) + bit;
			result |= bit << bitIndex;
		}
		return result;
	}

	/**
	 * Reads count bits at fixed even odds with no probabilities, halving the range for each bit;
	 * used for the middle bits of long distances.
	 */
	static final int decodeDirectBits(int count)
	{
		long range = decoderRange;
		long code = decoderCode;
		int result = 0;
		for (int remaining = count; remaining > 0; --remaining)
		{
			range >>= 1;
			result <<= 1;
			if (code >= range)
			{
				code -= range;
				result |= 1;
			}
			if (range < 0x1000000L)
			{
				range <<= 8;
				code = code << 8 | readCompressedByte();
			}
		}
		decoderRange = range;
		decoderCode = code;
		return result;
	}

	/**
	 * Core LZMA block decoder.
	 * Decompresses the input (read through compressedData) into decompressedData.
	 */
	static final void lzmaDecodeBlock(int probsSize, int lc, int lp, int pb, byte[] input, int outSize)
	{
		int length = input.length;

		// Number of probability slots
		int numProbs = 1846 + (768 << (lc + lp));

		// Offsets into probs: 0 match flags by state and posState, 192 to 240 rep flags, 432
		// distance slots per length state, 688 and 802 distance bits, 818 match lengths, 1332 rep
		// lengths, and from 1846 a block of 768 per literal context. Example: lc 3 and lp 0 give 8
		// contexts and 7990 slots.
		short[] probsRef = probs;

		// State Variables
		int state = 0;
		// lastWasMatch makes the next literal use decodeMatchedLiteral. state, from 0 to 11,
		// tracks the recent sequence of literals and matches and picks which flag probabilities
		// apply.
		int lastWasMatch = 0; // Boolean stored as int
		int lastByte = 0;

		// Reps (Rep0, Rep1, Rep2, Rep3 implicitly)
		int rep0 = 1;
		// The four most recent match distances, each stored as distance minus one plus one, so
		// they start at 1. A rep match reuses one of them.
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;

		int outPos = 0;
		// posMask keeps pb low bits of the output position for posState, and lpMask keeps lp bits
		// for the literal context.
		int posMask = (1 << pb) - 1;
		int lpMask = (1 << lp) - 1;

		// Safety Check
		if (probsSize < numProbs * 2)
		{
			return;
		}

		// 1. Clear Probabilities
		for (int idx = 0; idx < numProbs; ++idx)
		{
			probsRef[idx] = 1024;
		}

		// 2. Initialize Range Decoder
		initRangeDecoder(input, length);

		// 3. Main Decoding Loop
		while (outPos < outSize)
		{

			int posState = outPos & posMask;
			if (decodeBit(0 + (state << 4) + posState) == 0)
			{
				// LITERAL BLOCK
				int litBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((lastByte & 255) >> (8 - lc)));

				// Literal context: lp low bits of the position and the top lc bits of the previous
				// byte pick a block of 768 probabilities. Example: lc 3, lp 0 and previous byte
				// 0xE5 give context 7 and a block starting at 7222. The state then steps back
				// toward 0 as literals follow matches.
				if (state < 4)
				{
					state = 0;
				} else if (state < 10)
				{
					state -= 3;
				} else
				{
					state -= 6;
				}

				if (lastWasMatch != 0)
				{
					lastByte = decodeMatchedLiteral(litBase, decompressedData[outPos - rep0]) & 255;
					lastWasMatch = 0;
				} else
				{
					lastByte = decodeBitTree(litBase) & 255;
				}

				decompressedData[outPos++] = (byte) lastByte;

			} else
			{
				// MATCH BLOCK
				lastWasMatch = 1;

				int len;

				// The flag at 192 plus state tells a rep match, which reuses a recent distance,
				// from a new match whose distance is encoded.
				if (decodeBit(192 + state) == 1)
				{
					// REP MATCH BLOCK
					int preState = 204 + state;

					// A 0 at 204 plus state means distance rep0. After it, a 0 at 240 selects a
					// one-byte short rep, and a 1 selects a rep0 match with a length. A 1 at 204
					// selects rep1, rep2 or rep3 through the flags at 216 and 228, and moves the
					// chosen distance to the front.
					if (decodeBit(preState) == 0)
					{
						// SHORT REP
						int shortRepState = 240 + (state << 4) + posState;

						if (decodeBit(shortRepState) == 0)
						{
							state = state < 7 ? 9 : 11;
							lastByte = decompressedData[outPos - rep0] & 255; // Copy 1 byte
							decompressedData[outPos++] = (byte) lastByte;
							continue; // Skip the length copying loop below
						}
					} else
					{
						// LONG REP
						int repIndex;
						if (decodeBit(216 + state) == 0)
						{
							repIndex = rep1;
						} else
						{
							if (decodeBit(228 + state) == 0)
							{
								repIndex = rep2;
							} else
							{
								repIndex = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						// Reps Rotation
						rep1 = rep0;
						rep0 = repIndex;
					}

					// Rep lengths come from the tables at 1332. The state becomes 8 after a
					// literal state and 11 after a match state.
					len = decodeLength(1332, posState);
					state = state < 7 ? 8 : 11;
				} else
				{
					// SIMPLE MATCH
					// Update Reps
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;

					state = state < 7 ? 7 : 10;
					len = decodeLength(818, posState);

					// Decode Distance
					int lenState = len < 4 ? len : 3;
					// The distance slot comes from a 6-bit tree chosen by length, with all lengths
					// above 3 sharing one tree. Slots 0 to 3 are the distance itself. Higher slots
					// give a base of 2 or 3 shifted by slot/2-1, plus that many further bits.
					// Example: slot 9 adds 3 bits to base 24, giving 24 to 31, or 25 to 32 after
					// the increment.
					int posSlot = decodeBitTreeN(432 + (lenState << 6), 6);

					if (posSlot >= 4)
					{
						int numDirectBits = (posSlot >> 1) - 1;
						int startVal = (2 | (posSlot & 1)) << numDirectBits;
						if (posSlot < 14)
						{
							rep0 = startVal + decodeReverseBitTree(688 + startVal - posSlot - 1, numDirectBits);
						} else
						{
							rep0 = startVal + (decodeDirectBits(numDirectBits - 4) << 4);
							rep0 += decodeReverseBitTree(802, 4);
						}
					} else
					{
						rep0 = posSlot;
					}
					rep0++; // Distance Base is 1
				}

				// --- Common Copying Logic (For Simple Match & Rep Match) ---
				len += 2; // Min Match Len is 2

				// Copies len bytes from rep0 back in the output, one at a time, so a distance
				// shorter than the length repeats recent bytes. Example: distance 1 with length 5
				// repeats the last byte five times. The copy stops at outSize.
				do
				{
					lastByte = decompressedData[outPos - rep0] & 255;
					decompressedData[outPos++] = (byte) lastByte;
				} while (--len > 0 && outPos < outSize);
			}
		}
	}

	/**
	 * Expects a 13-byte header then the compressed stream; the result is left in decompressedData.
	 * Input under 13 bytes throws NegativeArraySizeException.
	 */
	public final static void decompressData( byte data[])
		throws Exception
	{
		// Header layout: byte 0 holds the properties, bytes 1 to 4 are not used here, bytes 5 to 8
		// give the output size little-endian, and bytes 9 to 12 are ignored.
		byte headerSize = 13;
		byte header[] = new byte[headerSize];
		byte payload[] = new byte[data.length - headerSize];

		System.arraycopy(data, 0, header, 0, headerSize);

		System.arraycopy(data, headerSize, payload, 0, payload.length);

		int properties[] = new int[5];
		for (int idx = 0; idx < 5; ++idx)
		{
			properties[idx] = header[idx] & 255;
		}

		int outputSize = 0;
		for (int idx = 0; idx < 4; ++idx)
		{
			outputSize += (header[idx + 5] & 255) << idx * 8;
		}

		// The properties byte is (pb*5 + lp)*9 + lc, and repeated subtraction takes it apart.
		// Example: 93 loses 45 twice, giving pb 2 and leaving 3, so lp is 0 and lc is 3.
		int propByte = properties[0];
		int pb = 0;

		for (; propByte >= 45; propByte -= 45)
		{
			pb++;
		}

		int lp = 0;

		for (; propByte >= 9; propByte -= 9)
		{
			lp++;
		}

		int lc = propByte;

		int numProbs = 1846 + (768 << (lc + lp));

		// The whole output is allocated at once and also serves as the dictionary, so memory use
		// grows with the output size.
		decompressedData = new byte[outputSize];

		probs = new short[numProbs];

		lzmaDecodeBlock(numProbs * 2, lc, lp, pb, payload, outputSize);

		// The probability table and the input are dropped once decoding ends; only decompressedData
		// stays.
		probs = null;
		compressedData = null;

		System.gc();
	}

    
    
    
    
    
      
    
  

    static int stateCounter;
    static int[] stats; 
      
    

    

    


       


    boolean hasFocus = false; // 是否已初始化

    /**
     * Set by requestUrl; run acts on them at the start of its next frame.
     */
    static String exitUrl;
    static boolean urlExitRequested;


    /**
     * Reads a resource laid out as a big-endian int length followed by that many bytes of LZMA
     * data with a 13-byte header, decompresses it, and returns a stream over the result. Any
     * failure returns null. Since path.getClass() is String, a path with a leading slash, as
     * seekEntry builds, resolves from the archive root.
     */
    public final static InputStream loadResource(String path)
    {
        try
        {
            DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] resourceBytes = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(resourceBytes);
            dataInputStream.close();
            // decompressData leaves its output in decompressedData, which is wrapped and then
            // cleared so the static does not keep it.
            decompressData(resourceBytes);

            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream( decompressedData);
            decompressedData = null;
            return bytearrayinputstream;
        }
        catch(Exception e) {
            
        }
        return null;
    }

    
    /**
     * One-time set-up for this canvas, guarded by hasFocus so later calls return at once. run
     * calls it before its loop, and paint draws nothing until it is done. It clears the statics
     * with resetState, prepares Sprite and SpriteSheet, seeds the random source, and starts in
     * scene 0 with previousScene -1.
     */
    protected final void init()
    {
        if(hasFocus)
        {
            return;
        }
            resetState();
            Sprite.init();
            SpriteSheet.setup();
            canvasSuspended = false;
            random = new Random(System.currentTimeMillis());
            sceneId = 0;
            previousScene = -1;
            frameCounter = 0;
            instance = this;
            hasFocus = true;
         
    }

     
    protected final void hideNotify()
    {
        // The canvasSuspended check makes pauseAll run once per hide, even if hideNotify is called
        // again.
        if(true == canvasSuspended)
        {
            return;
        }else{
            canvasSuspended = true;
            pauseAll();
        }
            
    }

     
    /**
     * Undoes hideNotify; when the canvas was not suspended it returns at once.
     */
    protected final void showNotify()
    {
        
        if(false == canvasSuspended)
        {
            return;
        }else{
            
            canvasSuspended = false;
            // Resuming with currentMenuId 0 and itemTotal 2 re-enters state 1.
            if(0 == currentMenuId && 2 == itemTotal){
                selectMenuItem(1);
            }
            
            // Scenes 2, 10 and 16 keep frameCounter. Scene 10 uses it as its loading step number
            // and scene 16 reveals result rows with it, so zeroing it would replay them.
            if(sceneId != 2 && sceneId != 10 && sceneId != 16)
            {
                frameCounter = 0;
            }

            // Coming back to gameplay opens the pause menu rather than resuming play straight
            // away.
            if(sceneId == 11)
            {
                openMenuAndWait(3);
            }
        }
        
        // A fresh startTime stops the time spent hidden from cutting the next sleep short.
        startTime = System.currentTimeMillis();
        
        // resumeMusic is skipped only for scene 5 with currentMenuId 3. changeScene restarts them
        // when that menu returns to gameplay.
        if(5 != sceneId || 3 != currentMenuId)
        {
            resumeMusic();
        }

        // Clearing all key bits means no key counts as held from before the canvas was hidden.
        clearKeys();
    }

    
    static final void drawScene(Graphics g)
    {
        
        // Any exception in a scene ends the frame quietly and also skips the trailer below, so
        // keys pressed that frame remain pressed into the next one.
        try {
            graphics = g;
            Sprite.graphics = g;
            frameCounter++;
            // Scenes: 0 startup logo, 1 splash, 2 boot loading queue, 3 sound question, 4 title, 5
            // menus, 6 options, 7 help pages, 8 text pages, 9 hub, 10 level briefing and loading,
            // 11 gameplay, 13 and 14 the short end screen leading to menu 7, 15 stats after
            // rewards, 16 results leading to menu 8 or 10, 17 world notice, 18 exit banner.
            switch(sceneId)
            {
            case 0:
                updateScene();
                break;
            case 1:
                loadSplash();
                break;
            case 2:
                loadStage();
                break;
            case 3:
                updateIntro();
                break;
            case 4:
                updateTitle();
                break;
            case 5:
                updateSlide();
                break;
            case 6:
                handleCursorAction();
                break;
            case 7:
                updateHelpPages();
                break;
            case 8:
                drawPageList();
                break;
            case 9:
                updateMenuScreen();
                break;
            case 10:
                updateLevelIntro();
                break;
            case 11:
                updateGame();
                break;
            case 13:
                refreshMenu(true);
                break;
            case 14:
                refreshMenu(true);
                break;
            case 15:
                updateTitleScreen();
                break;
            case 16:
                refreshMenu(false);
                break;
            case 17:
                updateState();
                break;
            case 18:
                updateSplash();
                break;
            default:
                break;
            }
            // The trailer is skipped during the exit pass that changeScene runs with stateId 1, so
            // keys are not updated twice in one frame. updateKeys runs after the scene, so a press
            // reaches the scene on the frame after it arrives and is then cleared.
            if(1 != stateId) {
                if(19 != sceneId) {
                    drawArrowHints();
                }
                updateKeys();
                updateSprites();
            }
        } catch(Exception err) {
            // Game canvas error
        }
    }

     
    public final void paint(Graphics g)
    {
        if(!hasFocus) {
            return;
        }
        drawScene(g);
    }

    /**
     * Gives the music sound id for the current stage: 1 for stages 0, 1 and 4, 2 for stages 2 and
     * 3, and 3 for stages 5 to 7. Any other stage gives -1, which updateLayout takes as no music.
     */
    public final static int getLayoutIndex()
    {
        switch(currentStage)
        {
        default:
            return -1;

        case 0:
        case 1:
        case 4:
            return 1;

        case 2:
        case 3:
            return 2;

        case 5:
        case 6:
        case 7:
            return 3;
        }
    }

    public final static void updateLayout()
    {
        int i = 0;
        if((i = getLayoutIndex()) >= 0)
        {
            playOnMusicChannel(i);
        }
    }

    /**
     * Switches scenes in a fixed order. The outgoing scene first gets one call with stateId 1 to
     * free what it loaded. Audio and images are then adjusted from the outgoing and incoming ids.
     * Finally previousScene, sceneId and keys are updated, and stateId 0 makes the incoming scene
     * set itself up on its next frame. Callers in this class return right after calling it, since
     * their scene's state is already reset.
     */
    public final static void changeScene(int i)
    {
        // The exit pass is not run again when the outgoing scene is already in it, so a
        // changeScene made from that pass does not repeat it.
        if(1 != stateId) {
            stateId = 1;// 通知当前场景退出
            drawScene(graphics);
        }
        stateId = 0;
        setSoftKeys(-1, -1);

        actionPending = false;

        // sceneId still names the outgoing scene here and in the next switch. It changes only at
        // the end.
        switch(sceneId)
        {
        default:
            break;
        // Leaving the briefing drops the title and menu pictures.
        case 10:
            clearImages();
            break;
        case 11: 
            if(5 == i && 3 == currentMenuId) {
                pauseAll();
            }
            break;
        }

        enter:
        switch(i)
        {
        default:
            break;
        // Entering the menu scene. For the main menu both backdrop images are loaded. Coming back
        // from help, or from a page list opened from a menu, leaves the music alone; otherwise
        // title music 0 restarts on channel 1 unless it is already playing.
        case 5:
            if(1 == currentMenuId)
            {
                loadImage(0);
                loadImage(1);
                switch(sceneId)
                {
                case 7:
                    break enter;
                case 8:
                    if(5 == previousScene)
                    {
                        break enter;
                    }
                    break;
                default:
                    break;
                }
                if(false == isSoundActive(0))
                {
                    stopChannel(1);
                    playOnMusicChannel(0);
                }
                break;
            }
            if(3 == currentMenuId && 11 == sceneId)
            {
                pauseAll();
            }
            break;

        // Entering the briefing frees the previous level and its pictures and clears the stage
        // counters, so scene 10 loads from nothing.
        case 10:
            pictureSheet = null;
            titleImage = null;
    
            resetSlot();

            unloadLevel();
    
            // Cycles 0..20; for example, 20 becomes 0. It is stored as a byte at offset 65 of
            // saveRecord, beside the outfit at 66.
            tipIndex = ++tipIndex % 21;
            writeByte(saveRecord, 65, tipIndex);

    
            resetStats();
            break;

        // Coming from the briefing marks the stage as reached in the progress bits and starts its
        // music. Coming back from the pause menu resumes the music instead.
        case 11:
            animationTimer = 0;
            if(sceneId == 10)
            {
                markCurrentProgress();
                updateLayout();
                Sprite.lastSpawned = null;
            }
            if(5 == sceneId && 3 == currentMenuId)
            {
                if(true == Sprite.keepMenu)
                {
                    actionPending = Sprite.keepMenu;
                }
                resumeMusic();
            }
            break;

        // Scenes 13, 14 and 16 entered from gameplay replace the stage music with sound 6 or 5.
        case 13:
        case 14:
            actionPending = true;
            if(11 == sceneId) {
                stopChannel(1);
                playOnMusicChannel(6);
            }
            break;

        case 16:
             if(11 == sceneId) {
                stopChannel(1);
                playOnMusicChannel(5);
            }
            break;
        }

        frameCounter = 0;
        // The previous scene must be saved before sceneId is overwritten. drawPageList checks it
        // to decide where to return.
        previousScene = sceneId;
        sceneId = i;
        clearKeys();
    }

    
    public final void run() {
        init();
        // The loop runs until some scene sets sceneId to 19. While paused it only sleeps,
        // keeping startTime from running ahead.
        while(sceneId != 19) {
            if(!canvasSuspended)
            {
                // Ends the loop. sceneId becomes 19, and `continue` re-tests the loop condition
                // before destroyApp runs. exitUrl is only opened when it is not blank.
                if(urlExitRequested)
                {
                    urlExitRequested = false;
                    sceneId = 19;
                    if(isNotBlank(exitUrl))
                    {
                        launchUrl(exitUrl);
                        exitUrl = null;
                    }
                    continue;
                }
                // 触发重绘
                repaint();
                serviceRepaints();
                long l1 = System.currentTimeMillis();
                // startTime is kept no later than the current time, so the elapsed time below is
                // never negative.
                startTime = startTime < l1 ? startTime : l1;
                try
                {
                    // Sleeps for the rest of the frame period (framePeriod), at least 1 ms. For
                    // example, framePeriod=80 with 30 ms already spent sleeps 50 ms; with 100 ms
                    // spent it sleeps 1 ms.
                    Thread.sleep(1L > framePeriod - (l1 - startTime) ? 1L : framePeriod - (l1 - startTime));
                }
                catch(Exception interruptedexception) {
                // Thread interrupted
                }
                startTime = System.currentTimeMillis();
                // During gameplay, unless scrolling is locked, the time spent sleeping is added to
                // stageStats[2].
                if(sceneId == 11 && !hasActiveTrigger() && System.currentTimeMillis() > l1)
                {
                    stageStats[2] = (int)(stageStats[2] + (System.currentTimeMillis() - l1));
                }
            } else{
                startTime = Math.min(startTime, System.currentTimeMillis());
                try
                {
                    Thread.sleep(1L);
                }
                catch(Exception interruptedexception) {
                // Thread interrupted
                }

            }
        }
        // Reached only once sceneId is 19; it asks the MIDlet to shut down.
        KoDHX.instance.destroyApp(true);
    }

    
    /**
     * Called from outside the canvas. These only flip canvasSuspended, unlike hideNotify and
     * showNotify, which also handle audio and menus.
     */
    public final void resume()
    {
        if(canvasSuspended)
        {
            canvasSuspended = false;
        }
    }

     
    public final void pause()
    {
        canvasSuspended = true;
    }

    
    /**
     * changeScene(19) gives the current scene its exit pass and sets sceneId to 19, which ends the
     * loop in run. Audio, static references and the Sprite pools are then released.
     */
    public final void destroy()
    {
        changeScene(19);
        releaseAudio();
        releaseResources();
        Sprite.releaseAll();
    }

     
    final static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    // 分页文本显示
    final static void drawPageList()
    {
        // Scene 8 shows a long text in pages of 176 pixels, paged with left and right. cursorY is
        // the page number times 176, starting at 176 for page 1. pageTotal is the text height plus
        // 176, so drawLabel's offset of 32 + 176 - cursorY puts page 1 at the top of the box.
        String s = new String();
        Object obj = null;
        int j = 0;
        switch(stateId)
        {
        case 0: // '\0'
            setSoftKeys(-1, 1);
            prepareHintText(5);
            cursorY = 176;
            pageTotal += 176;
            stateId = 2;
            return;

        case 1: // '\001'
            message = null;
            return;

        case 2: // '\002'
            // Back returns to the world notice when that scene opened this one, and otherwise to
            // the options scene.
            if(isKeyPressed(131072))
            {
                if(17 == previousScene)
                {
                    openMenuAndWait(1);
                    return;
                } else
                {
                    changeScene(6);
                    selectMenuItem(3);
                    return;
                }
            }
            if(pageTotal > 176)
            {
                if(isKeyPressed(Sprite.KEY_LEFT))
                {
                    j = -176;
                } else
                if(isKeyPressed(Sprite.KEY_RIGHT))
                {
                    j = 176;
                }
            }
            // Stepping before the first page jumps to the last page. Stepping past pageTotal wraps
            // to the first page at 176.
            if(0 != j)
            {
                if(cursorY + j < 176)
                {
                    // With pageTotal 576, going left from 176 lands on (575/176)*176 = 528, page
                    // 3. Going right from 528 reaches 704, which is past pageTotal, so it wraps to
                    // 176.
                    cursorY = ((pageTotal - 1) / 176) * 176;
                } else
                if(cursorY + j >= pageTotal)
                {
                    cursorY = 176;
                } else
                {
                    cursorY += j;
                }
            }
            break;

        case 3: // '\003'
            break;

        default:
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        drawBackground(1, 3);
        drawLabel(graphics, 20, 32, 0x118, 176, 17, 0);
        if(pageTotal > 176)
        {
            // The page count rounds up. Text 400 pixels high gives pageTotal 576, and
            // (576-176)/176 is 2, raised to 3 because 352 is less than 400; the counter then
            // reads, for example, 1/3.
            int i1;
            if((i1 = (pageTotal - 176) / 176) * 176 < pageTotal - 176)
            {
                i1++;
            }
            if(1 < i1)
            {
                drawIcon(20, 11, 140, 224, 0, 0, 0);
                drawIcon(20, 12, 180, 224, 0, 0, 0);
                fontSmall.setStyle(2);
                s = new StringBuffer().append(cursorY / 176).append("/").append(i1).toString();
                fontSmall.drawString(graphics, s, 160, 230, 33);
            }
        }
    }
    
    // 重置滚动
    static final void resetScroll()
    {
        // Zeroes camera position, goal and easing before snapping the view onto the player.
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        cameraGoalY = 0;
        cameraGoalX = 0;
        deltaY = 0;
        deltaX = 0;
        cameraLocked = false;
        easeStep = 0;
        // Bit 2 snaps the camera to playerActor, so playerActor must be set before this is called.
        updateCamera(2);
    }

    // 是否游戏摄像机
    static final boolean isPlayerOnMap()
    {
        // True when the camera follows the player and the player is in action 73, 173 or 174, or
        // Sprite.isMoving() holds. updateCamera then allows horizontal easing even when nothing
        // else calls for it.
        return followedSprite == playerActor && (followedSprite.actionId == 73 || followedSprite.actionId == 173 || followedSprite.actionId == 174 || Sprite.isMoving());
    }


   
    /**
     * Computes a goal for the view, eases toward it and clamps the result. Bit 2 of the argument
     * snaps at once and resets the player's focus; bit 4 forces horizontal easing. The focus
     * object can override the goal: subtype 4 holds the view still, 0 offsets it from the object's
     * bounds, 2 offsets each axis separately, 5 aims at the object's position, and 1 confines the
     * goal to its box.
     */
    public static final void updateCamera(int i)
    {
        if((i & 2) != 0)
        {
            playerActor.reset();
            followedSprite = playerActor;
            Sprite.focusSprite = null;
            focusObject = null;
            forcedX = forcedY = 0;
        } else
        {
            followedSprite = playerActor;
            Sprite.focusSprite = playerActor;
        }
        if(!cameraLocked)
        {
            boolean flag1 = false;
            boolean flag2 = false;
            boolean flag3 = isPlayerOnMap();
            if(focusObject != null && false == focusObject.isRemoved())
            {
                switch(focusObject.subType)
                {
                default:
                    break;

                case 4: // '\004'
                    cameraGoalX = cameraOffsetX;
                    cameraGoalY = cameraOffsetY;

                    forcedY = 0;
                    forcedX = 0;
                    flag3 = true;
                    flag2 = true;
                    flag1 = true;
                    followLock = false;
                    dialogOpen = false;
                    break;

                case 0: // '\0'
                    cameraGoalX = followedSprite.posX - (focusObject.bounds[2] - focusObject.posX);
                    cameraGoalY = followedSprite.posY - (focusObject.bounds[3] - focusObject.posY);
                    flag3 = true;
                    flag2 = true;
                    flag1 = true;
                    break;

                case 2: // '\002'
                {
                    int j1 = focusObject.bounds[2] - focusObject.posX;
                    int i2 = focusObject.bounds[3] - focusObject.posY;
                    if(j1 == 1)
                    {
                        flag1 = true;
                    } else
                    if(j1 > 1)
                    {
                        cameraGoalX = followedSprite.posX - j1;
                        flag1 = true;
                    }
                    if(i2 == 1)
                    {
                        flag2 = true;
                    } else
                    if(i2 > 1)
                    {
                        cameraGoalY = followedSprite.posY - i2;
                        flag2 = true;
                    }
                    break;
                }

                case 5: // '\005'
                    cameraGoalX = focusObject.posX;
                    cameraGoalY = focusObject.posY;
                    flag3 = true;
                    flag2 = true;
                    flag1 = true;
                    break;
                }
            }
            if(forcedX != 0)
            {
                cameraGoalX = forcedX;
                forcedX = 0;
            } else
            if(!flag1)
            {
                if(Sprite.focusSprite != null && (3 != Sprite.focusSprite.kind || 8 != Sprite.focusSprite.actionId) && (Math.abs(Sprite.focusSprite.posX - followedSprite.posX) < 240 || Sprite.focusSprite == Sprite.playerSprite && Math.abs(Sprite.focusSprite.posX - followedSprite.posX) < 320))
                {
                    cameraGoalX = (Sprite.focusSprite.posX + followedSprite.posX) / 2 - 160;
                } else
                if(followedSprite == playerActor && (followedSprite.actionId == 73 || followedSprite.actionId == 173 || followedSprite.actionId == 174))
                {
                    cameraGoalX = followedSprite.posX - 160;
                } else
                {
                    cameraGoalX = followedSprite.mirrored ? followedSprite.posX - 240 : followedSprite.posX - 80;
                }
            }
            if(forcedY != 0)
            {
                cameraGoalY = forcedY;
                forcedY = 0;
            } else
            if(!flag2)
            {
                if(Sprite.onGround && Sprite.targetSprite == null || (i & 2) != 0)
                {
                    cameraGoalY = followedSprite.posY - 165;
                } else
                if(followedSprite.actionId == 38 || followedSprite.actionId == 39 || followedSprite.actionId == 173 || followedSprite.actionId == 174)
                {
                    cameraGoalY = followedSprite.posY - 60;
                } else
                if(Sprite.targetSprite != null && Sprite.targetSprite.kind == 4 && Sprite.targetSprite.actionId == 90)
                {
                    cameraGoalY = followedSprite.posY - 120;
                } 
                if(followedSprite.edges[1] < cameraGoalY + 48)
                {
                    cameraGoalY = followedSprite.edges[1] - 48;
                } else
                if(followedSprite.edges[3] > cameraGoalY + 240 - 48)
                {
                    cameraGoalY = followedSprite.edges[3] + 48 - 240;
                }
            }
            if(focusObject != null && false == focusObject.isRemoved() && focusObject.subType == 1)
            {
                int k1 = focusObject.bounds[0];
                int j2 = focusObject.bounds[1];
                int k2 = focusObject.bounds[2];
                int l2 = focusObject.bounds[3];
                if(cameraGoalX < k1)
                {
                    cameraGoalX = k1;
                } else
                if(cameraGoalX + 320 > k2)
                {
                    cameraGoalX = k2 - 320;
                }
                if(cameraGoalY < j2)
                {
                    cameraGoalY = j2;
                } else
                if(cameraGoalY + 240 > l2)
                {
                    cameraGoalY = l2 - 240;
                }
            }
            if(followLock && lastAnchorX != followedSprite.anchorX && (followedSprite.anchorX < cameraOffsetX || followedSprite.anchorX > cameraOffsetX + 320))
            {
                followLock = false;
            }
            if(followLock)
            {
                easeStep = 28;
            } else
            if(lastAnchorX != followedSprite.anchorX)
            {
                if(easeStep < 28)
                {
                    easeStep++;
                }
            } else
            {
                easeStep = 14;
            }
            lastAnchorX = followedSprite.anchorX;
            if(dialogOpen && dialogClosing)
            {
                cameraGoalX = followedSprite.posX - 160 - dialogX;
                cameraGoalY = followedSprite.posY - 120 - dialogY;
            }
            if((i & 2) != 0)
            {
                cameraOffsetX = cameraGoalX;
                cameraOffsetY = cameraGoalY;
                deltaX = deltaY = 0;
                maxY = maxX = minY = minX = 0;
            } else
            {
                
                if(followedSprite.pendingTimer == 0 && (i & 4) == 0 && Sprite.focusSprite == null && !flag3 && !followLock)
                {
                    deltaX = 0;
                } else
                {
                    deltaX = clampDelta(cameraGoalX - cameraOffsetX, easeStep);
                }
                deltaY = clampDelta(cameraGoalY - cameraOffsetY, 28);
                cameraOffsetX += deltaX;
                cameraOffsetY += deltaY;
            }
        }
        if(Sprite.cameraBlocked && Sprite.cameraFixed)
        {
            cameraOffsetX = followedSprite.posX - 160;
            cameraOffsetY = followedSprite.posY - 120;
        }
        if(dialogOpen && !dialogClosing)
        {
            cameraOffsetX = followedSprite.posX - 160 - dialogX;
            cameraOffsetY = followedSprite.posY - 120 - dialogY;
        }
        if(shakeAmount > 0)
        {
            int l3 = shakeAmount;
            if((shakeAmount & 1) != 0)
            {
                l3 = -l3;
            }
            if(shakeVertical)
            {
                cameraOffsetY += l3;
            } else
            {
                cameraOffsetX += l3;
            }
            shakeAmount--;
        }
        // Keeps the view inside the map, which is mapWidthPx by mapHeightPx pixels.
        if(cameraOffsetX < 0)
        {
            cameraOffsetX = 0;
        } else
        if(cameraOffsetX > mapWidthPx - 320)
        {
            cameraOffsetX = mapWidthPx - 320;
        }
        if(cameraOffsetY < 0)
        {
            cameraOffsetY = 0;
        } else
        if(cameraOffsetY > mapHeightPx - 240)
        {
            cameraOffsetY = mapHeightPx - 240;
        }
        if(!hasActiveTrigger())
        {
            if(minX > 0 && cameraOffsetX < minX)
            {
                cameraOffsetX = minX;
            } else
            if(maxX > 0 && cameraOffsetX > maxX - 320)
            {
                cameraOffsetX = maxX - 320;
            }
            if(minY > 0 && cameraOffsetY < minY)
            {
                cameraOffsetY = minY;
            } else
            if(maxY > 0 && cameraOffsetY > maxY - 240)
            {
                cameraOffsetY = maxY - 240;
            }
        }
        viewBounds[0] = cameraOffsetX;
        viewBounds[1] = cameraOffsetY;
        viewBounds[2] = cameraOffsetX + 320;
        viewBounds[3] = cameraOffsetY + 240;
    }

    final static int clampDelta(int i, int j)
    {
        i /= 2;
        if(i > j)
        {
            i = j;
        } else
        if(i < -j)
        {
            i = -j;
        }
        return i;
    }

    // 设置相机聚焦目标（实体聚焦）
    public final static void setFocusTarget(Sprite s)
    {
        int i = 24;
        focusObject = s;
        if(s.subType == 1)
        {
            int j = s.bounds[0] / i;
            int k = s.bounds[1] / i;
            int l = s.bounds[2] / i;
            int i1 = s.bounds[3] / i;
            if(j != 0 && l != 0)
            {
                for(int j1 = k; j1 < i1; j1++)
                {
                    setMapCell(j, j1, 20);
                    setMapCell(j - 1, j1, 20);
                    setMapCell(l, j1, 20);
                    setMapCell(l + 1, j1, 20);
                }

            }
            if(k != 0 && i1 != 0)
            {
                for(int k1 = j; k1 < l; k1++)
                {
                    setMapCell(k1, k, 20);
                    setMapCell(k1, k - 1, 20);
                    setMapCell(k1, i1, 20);
                    setMapCell(k1, i1 + 1, 20);
                }

            }
        } else
        if(s.subType == 4)
        {
            wideViewStep = s.pendingTimer;
            bonusCount = s.pendingBonus;
            wideViewOffset += wideViewStep;
            scoreDelta += bonusCount;
            s.pendingBonus = 0;
            s.pendingTimer = 0;
        }
    }

    // 重置相机全部状态
    static final void resetCamera()
    {
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraGoalX = 0;
        cameraGoalY = 0;
        deltaX = 0;
        deltaY = 0;
        forcedX = 0;
        forcedY = 0;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        easeStep = 0;
        lastAnchorX = 0;
        cameraLocked = false;
        followLock = false;
        followedSprite = null;
        dialogOpen = false;
        dialogClosing = false;
        dialogX = 0;
        dialogY = 0;
        Sprite.focusSprite = null;
        clearFocus();
    }

    public final static void clearFocus()
    {
        if(null != focusObject)
        {
            if(focusObject.subType == 1)
            {
                restoreMapCells();
            }
            focusObject = null;
        }
    }
    // 地图格子暂存（记录原值后置为新值）

    final static void setMapCell(int x, int y, int type)
    {
        int j = x + y * mapWidth;
        if(mapCells.length <= j)
        {
            return;
        }
        // Each call pushes two entries, the old cell value and then its index. restoreMapCells
        // pops them in the reverse order, so the two writes must stay in this order. cellUndoStack
        // needs room for two slots per call, and slot 0 is never used because the index is
        // incremented before writing.
        cellUndoStack[++cellUndoTop] = mapCells[j];
        cellUndoStack[++cellUndoTop] = j;
        mapCells[j] = (byte)type;
    }

    final static void restoreMapCells()
    {
        while(cellUndoTop > 0)
        {
            int i = cellUndoStack[cellUndoTop--];
            mapCells[i] = (byte)cellUndoStack[cellUndoTop--];
        }
    }

    final static void setShake(int i)
    {
        if(i > 0)
        {
            shakeAmount = i;
            shakeVertical = true;
        } else
        {
            shakeAmount = -i;
            shakeVertical = false;
        }
    }

    final static void setSoftKeys(int i, int j)
    {
        leftSoftKeyHint = i;
        rightSoftKeyHint = j;
    }

    final static void drawArrowHints()
    {
        Graphics g = graphics;
        Image image = null;
        if(null == graphics || null == spriteSheets || null == (spriteSheets[20]))
        {
            return;
        }
           SpriteSheet IMAGE = spriteSheets[20];
        if(leftSoftKeyHint >= 0)
        {   
            IMAGE.drawFrame(g, iconIndexes[leftSoftKeyHint], 0, 318 - 308, 238, 0, 0, 0);
        }
        if(rightSoftKeyHint >= 0)
        {
            IMAGE.drawFrame(g, iconIndexes[rightSoftKeyHint], 0, 318 - 8, 238, 0, 0, 0);
        }
    }
    // 资源加载界面
    final static void loadStage() throws Exception
    {
        switch(stateId)
        {
        default:
            break;
        // This is the exit pass, which drops the command queue and the loading menu.
        case 1: // '\001'
            commandKinds = null;
            commandArgA = null;
            commandArgB = null;
            commandArgC = null;
            commandArgD = null;
            commandArgE = null;
            splashSheet = null;
            return;

        case 0: // '\0'
            resetQueue();
            enqueueCommand(16, 0, 0, 0, 0, 0);
            enqueueCommand(50, 0, 0, 0, 0, 0);
            enqueueCommand(100, 0, 0, 0, 0, 0);
            enqueueCommand(0, 0, 0, 0, 0, 0);
            enqueueCommand(15, 0, 0, 0, 0, 0);
            enqueueCommand(15, 1, 0, 0, 0, 0);
            enqueueCommand(2, 2, 0, 0, 0, 0);
            enqueueCommand(1, 0, 0, 0, 0, 0);
            enqueueCommand(100, 0, 0, 0, 0, 0);
            enqueueCommand(9, 0, 0, 0, 0, 0);
            enqueueCommand(7, 0, 0, 0, 0, 0);
            enqueueCommand(0, 1, 0, 0, 0, 0);
            enqueueCommand(2, 16, 0, 0, 0, 0);
            enqueueCommand(2, 17, 0, 0, 0, 0);
            enqueueCommand(2, 19, 0, 0, 0, 0);
            enqueueCommand(100, 0, 0, 0, 0, 0);
            enqueueCommand(2, 20, 0, 0, 0, 0);
            enqueueCommand(2, 25, 0, 0, 0, 0);
            enqueueCommand(1, 0, 0, 0, 0, 0);
            enqueueCommand(0, 13, 0, 0, 0, 0);
            for(int i = 0; i < 25; i++)
            {
                enqueueCommand(12, i, 0, 0, 0, 0);
            }

            enqueueCommand(1, 0, 0, 0, 0, 0);
            enqueueCommand(4, 19, 0, 0, -1, -1);
            enqueueCommand(4, 19, 1, 0, 4, -1);
            enqueueCommand(6, 19, 0, 0, 0, 0);
            enqueueCommand(4, 16, 0, 0, -1, -1);
            enqueueCommand(6, 16, 0, 0, 0, 0);
            enqueueCommand(4, 20, 0, 1, -1, -1);
            enqueueCommand(5, 20, 0, 1, 0, 0);
            enqueueCommand(4, 20, 0, 0, 0, -1);
            enqueueCommand(100, 0, 0, 0, 0, 0);
            enqueueCommand(6, 20, 0, 0, 0, 0);
            enqueueCommand(4, 17, 0, 0, -1, -1);
            enqueueCommand(6, 17, 0, 0, 0, 0);
            enqueueCommand(14, 4, 0, 0, 0, 0);
            stateId = 2;
            break;
        }

        if(false == runQueue())
        {
            int j = 0;
            int k = 320;
            int l = 240;
            graphics.setClip(j, j, k, l);
            graphics.setColor(0);
            graphics.fillRect(j, j, k, l);
            splashSheet.paintFrame(graphics, j, k / 2, l / 2, 0, 0, 0);
            drawLoadingBar(commandNext, commandsQueued);
        }
    }

    final static void clearImages()
    {
        pictureSheet = null;
        titleImage = null;
        menuImage = null;
    }
    // 加载菜单素材（未加载时）

    final static void loadImage(int i)
    {
        // Index 0 is titleImage and index 1 is menuImage. An image already loaded is not loaded
        // again.
        Image aimage[] = {
            titleImage, menuImage
        };
        if(null != (aimage[i]))
        {
            return;
        }
        try
        {
            // The sheet is read once and kept in pictureSheet for both images.
            if(null == pictureSheet)
            {
                selectResource(0);
                pictureSheet = loadSheet(2);
                closeResource();
            }
            pictureSheet.buildPalette(i, 0, -1, -1);
            switch(i)
            {
            case 0: // '\0'
                titleImage = pictureSheet.getImage(0);
                break;

            case 1: // '\001'
                menuImage = pictureSheet.getImage(1);
                break;
            }
        }
		catch(Exception exception) { 
            // Error loading image
        }
    }

    final static void updateTitle()
    {
        switch(stateId)
        {
        case 0: // '\0'
            stateId = 2;
            loadImage(0);
            loadImage(1);
            return;

        case 1: // '\001'
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        drawBackground(0, -1);
        drawFooterText();
        if(isKeyPressed(Sprite.KEY_FIRE))
        {
            openMenuAndWait(1);
        }
    }

    final static void updateIntro()
    {
        switch(stateId)
        {
        case 0: // '\0'
            openTextMenu(143);
            soundEnabled = false;
            muted = !soundEnabled;
            setSoftKeys(0, -1);
            stateId = 2;
            return;

        case 1: // '\001'
            return;
        }
        handleMenuInput();
    }



    static int drawFooterText;
    static byte saveData[];

    // Formats a number of seconds as hh:mm:ss.
    static final String formatTime(int seconds)
    {
        String text = new String();
        int parts[] = {
            0, 0, 0
        };
        parts[0] = seconds / 3600;
        parts[1] = seconds % 3600 / 60;
        parts[2] = seconds % 60;
        for(int i = 0; i < parts.length; i++)
        {
            if(parts[i] < 10)
                text = (new StringBuffer()).append(text).append("0").toString();
            text = (new StringBuffer()).append(text).append(parts[i]).append(":").toString();
        }

        return text.substring(0, text.length() - 1);
    }

    static final boolean isLastStageOfMode(int value)
    {
        switch(value)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
        case 7: // '\007'
            return true;

        default:
            return false;
        }
    }

    static final void refreshMenu(boolean skipResults)
    {
        int firstItem;
        int nextMode;
        int nextState;
        if(skipResults)
        {
            firstItem = 3;
            nextMode = 7;
            nextState = 3;
        } else
        {
            firstItem = 0;
            nextMode = isLastStageOfMode(currentStage) ? 10 : 8;
            nextState = 4;
        }
        switch(stateId)
        {
        case 0: // '\0'
            preloadSprites(new int[] {
                18
            });
            if(true == Sprite.isOverlayActive())
                Sprite.overlay.setOverlayOpen(true);
            if(false == skipResults)
                finishTurn();
            showItem(0, 0, 18, firstItem, false, 1);
            stateId = 2;
            return;

        case 1: // '\001'
            freeSpriteSheets(new int[] {
                18
            });
            animSprite = null;
            return;

        case 2: // '\002'
            drawFrame();
            boolean chosen = updateAnimation();
            switch(getAnimationAction() - firstItem)
            {
            case 0: // '\0'
                if(true == chosen)
                    showItem(0, 0, 18, firstItem + 1, false, 0);
                return;

            case 1: // '\001'
                if(anyKeyPressed())
                {
                    showItem(0, 0, 18, firstItem + 2, false, 1);
                    return;
                }
                drawIcon(18, 6, 0, 0, 0, 0, 0);
                return;

            case 2: // '\002'
                if(true == chosen)
                {
                    if(3 != nextState)
                        frameCounter = 0;
                    animSprite = null;
                    openMenuAt(nextMode);
                    stateId = nextState;
                }
                break;

            default:
                break;
            }
            return;

        case 3: // '\003'
            drawFrame();
            handleMenuInput();
            return;

        case 4: // '\004'
            {
                int labelIds[] = {
                    118, 119, 120, 121, -1, 122
                };
                int styles[] = {
                    2, 2, 2, 2, -1, 5
                };
                String values[] = {
                    formatTime(stageStats[2] / 1000), new String((new StringBuffer()).append("").append(killCount).toString()), new String((new StringBuffer()).append("").append(bonusItemCount).toString()), new String((new StringBuffer()).append("").append(stageStats[1]).toString()), null, new String((new StringBuffer()).append(getText(156)).append(playerStats[7]).toString())
                };
                drawFrame();
                // One more result row is revealed each frame.
                int rows = frameCounter / 1;
                if(rows > labelIds.length)
                {
                    // Only star types (mode 10) wait for the key to commit. Other modes reset the
                    // panel and stop drawing, unless sceneId is 13, 14 or 16.
                    if(10 == nextMode)
                    {
                        drawFooterText();
                        if(isKeyPressed(Sprite.KEY_FIRE))
                        {
                            openMenuPage();
                            return;
                        }
                        setSoftKeys(-1, -1);
                    } else
                    {
                        handleMenuInput();
                        switch(sceneId)
                        {
                        case 13: // '\r'
                        case 14: // '\016'
                        case 16: // '\020'
                            break;

                        default:
                            return;
                        }
                    }
                } else
                {
                    setSoftKeys(-1, -1);
                }
                if(0 != currentMenuId)
                {
                    spriteSheets[18].drawFrame(graphics, 2, 0, 0, -40, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(9, 52, 302, 91);
                    graphics.setColor(0x888888);
                    graphics.drawRect(9, 52, 302, 91);
                    int textY = 64;
                    int count = Math.min(rows, labelIds.length);
                    for(int i = 0; i < count; i++)
                    {
                        if(labelIds[i] > 0)
                        {
                            fontSmall.setStyle(styles[i]);
                            fontSmall.drawString(graphics, getString(0, labelIds[i]), 30, textY, 6);
                            fontSmall.drawString(graphics, values[i], 185, textY, 6);
                        }
                        textY += 14;
                    }

                }
                break;
            }

        case 5: // '\005'
            {
                new String();
                Object obj = null;
                drawBackground(1, -1);
                drawIcon(19, 7, 1000, 1000, 0, 0, 0);
                int icon;
                // Types 1, 2, 4 and 7, the same set isLastStageOfMode accepts, get icons 1 to 4;
                // any other type gets icon 0.
                switch(currentStage)
                {
                case 1: // '\001'
                    icon = 1;
                    break;

                case 2: // '\002'
                    icon = 2;
                    break;

                case 4: // '\004'
                    icon = 3;
                    break;

                case 7: // '\007'
                    icon = 4;
                    break;

                default:
                    icon = 0;
                    break;
                }
                drawIcon(19, icon, 162, 172, 0, 0, 0);
                int primaryValue = getPrimaryCost(currentStage);
                int secondaryValue = getSecondaryCost(currentStage);
                if(true == updateAnimation())
                {
                    animSprite = null;
                    if(pageTotal >= primaryValue && cursorY >= secondaryValue)
                    {
                        if(frameCounter > 10)
                        {
                            drawFooterText();
                            if(isKeyPressed(Sprite.KEY_FIRE))
                            {
                                playerStats[7] += primaryValue;
                                playerStats[6] = secondaryValue;
                                moneyTotal[0] = clampNonNegative(moneyTotal[0] + primaryValue);
                                experiencePoints[0] = clampNonNegative(experiencePoints[0] + playerStats[6]);
                                storeSaveState();
                                persistSave(true);
                                changeScene(15);
                                return;
                            }
                        }
                    } else
                    {
                        // Count both values up in steps of a tenth, at least 2.
                        if(pageTotal < primaryValue)
                        {
                            int step = primaryValue / 10;
                            if(step < 2)
                                step = 2;
                            pageTotal += step;
                            if(pageTotal > primaryValue)
                                pageTotal = primaryValue;
                        }
                        if(cursorY < secondaryValue)
                        {
                            int step = secondaryValue / 10;
                            if(step < 2)
                                step = 2;
                            cursorY += step;
                            if(cursorY > secondaryValue)
                                cursorY = secondaryValue;
                        }
                        if(pageTotal >= primaryValue && cursorY >= secondaryValue)
                            frameCounter = 0;
                    }
                    spriteSheets[19].drawFrame(graphics, 6, spriteSheets[19].getFrameCount(6) - 1, 162, 110, 0, 0, 0);
                    fontSmall.setStyle(5);
                    String total = (new StringBuffer()).append(getText(156)).append(playerStats[7] + pageTotal).toString();
                    fontSmall.drawString(graphics, getText(127), 80, 183, 20);
                    fontSmall.drawString(graphics, total, 200, 183, 20);
                    fontSmall.drawString(graphics, getText(128), 80, 201, 20);
                    fontSmall.drawString(graphics, "" + cursorY, 200, 201, 20);
                } else
                if(null != animSprite && null != animSprite.sheet && 2 == animSprite.frameIndex && 0 == animSprite.frameTick)
                {
                    showHint(22);
                }
                setSoftKeys(-1, -1);
                break;
            }

        default:
            break;
        }
    }

    // Values that overflowed into negatives saturate at Integer.MAX_VALUE.
    static final int clampNonNegative(int value)
    {
        if(value >= 0 && value <= Integer.MAX_VALUE)
            return value;
        else
            return Integer.MAX_VALUE;
    }

    static final void drawFrame()
    {
        boolean pending = actionPending;
        actionPending = true;
        renderWorld();
        if(true == Sprite.isOverlayActive())
            Sprite.overlay.paint(graphics);
        actionPending = pending;
        fillAlphaRect(graphics, 0, 0, 320, 240, 0xa0000000);
    }

    static final int getPrimaryCost(int value)
    {
        return lookupStatTable(0, value);
    }

    static final int getSecondaryCost(int value)
    {
        return lookupStatTable(1, value);
    }

    static final int lookupStatTable(int row, int col)
    {
        int table[][] = {
            {
                0, rewardTable[0][1], rewardTable[1][1], 0, rewardTable[2][1], 0, 0, rewardTable[3][1]
            }, {
                0, rewardTable[0][2], rewardTable[1][2], 0, rewardTable[2][2], 0, 0, rewardTable[3][2]
            }
        };
        if(row >= 0 && row <= 1 && col >= 0 && col < 8)
            return table[row][col];
        else
            return 0;
    }

    static final int getFurthestStage()
    {
        if(isWorldUnlocked(currentWorld + 1))
            return 8;
        if(isWorldUnlocked(currentWorld))
            return furthestStage;
        else
            return 0;
    }

    static final void finishTurn()
    {
        int finishedType = currentStage;
        int nextType = currentStage + 1;
        playerStats[6] = 0;
        totalKills[0] = clampNonNegative(totalKills[0] + killCount);
        if(isLastStageOfMode(finishedType))
            modeClears[0] = clampNonNegative(modeClears[0] + 1);
        totalPlaySeconds[0] = clampNonNegative(totalPlaySeconds[0] + stageStats[2] / 1000);
        // Seconds are truncated before the penalty is applied. With killCount 30, bonusItemCount
        // 10, itemEffectTable[0][2] 100, stageStats[2] 120000 ms and stageStats[1] 0, the score is
        // 3000 + 1000 - 1200 = 2800. A negative total is floored to 0 below; this sum has no
        // overflow clamp.
        playerStats[7] = killCount * 100 + bonusItemCount * itemEffectTable[0][2] - stageStats[2] / 1000 * 10 - stageStats[1] * 2000;
        if(playerStats[7] < 0)
            playerStats[7] = 0;
        moneyTotal[0] = clampNonNegative(moneyTotal[0] + playerStats[7]);
        if(nextType >= 8)
        {
            nextType = 0;
            if(currentWorld + 1 <= 3)
            {
                unlockWorld((currentWorld + 1) % 4);
                furthestStage = 0;
            }
        } else
        if(currentWorld + 1 == 3 || currentWorld < 3 && false == isWorldUnlocked(currentWorld + 1))
            furthestStage = Math.max(nextType, furthestStage);
        writeInt(saveRecord, 8, currentWorld);
        if(readByte(saveRecord, 14) < nextType)
            writeInt(saveRecord, 14, nextType);
        writeShort(saveRecord, 40, (short)playerStats[8]);
        writeShort(saveRecord, 42, (short)playerStats[9]);
        writeShort(saveRecord, 32, (short)0);
        writeInt(saveRecord, 14, (byte)furthestStage);
        storeSaveState();
        persistSave(true);
    }

    static final void incrementStat(int value)
    {
        stageStats[value]++;
    }

    static final void resetStats()
    {
        for(int i = 0; i < 5; i++)
            stageStats[i] = 0;

    }

    static final void updateHelpPages()
    {
        new String();
        Object obj = null;
        int selection = pageTotal;
        int spriteIds[] = {
            25
        };
        switch(stateId)
        {
        case 0: // '\0'
            setSoftKeys(-1, 1);
            pageTotal = 0;
            preloadSprites(spriteIds);
            stateId = 2;
            return;

        case 1: // '\001'
            return;

        case 2: // '\002'
            if(isKeyPressed(131072))
            {
                if(6 == previousScene)
                {
                    changeScene(6);
                    openOptionsMenu();
                    selectMenuItem(2);
                    return;
                }
                openMenuAndWait(3);
                selectMenuItem(5);
                return;
            }
            if(isKeyPressed(Sprite.KEY_LEFT))
                selection--;
            else
            if(isKeyPressed(Sprite.KEY_RIGHT))
                selection++;
            if(selection != pageTotal)
                pageTotal = selection = (selection + 7) % 7;
            // fall through

        case 3: // '\003'
            {
                drawBackground(1, 112);
                String text = expandTokens(getText(149 + pageTotal));
                fontSmall.setStyle(0);
                fontSmall.drawWrapped(graphics, text, 160, 120, 3, 300);
                drawIcon(20, 11, 140, 224, 0, 0, 0);
                drawIcon(20, 12, 180, 224, 0, 0, 0);
                fontSmall.setStyle(2);
                fontSmall.drawString(graphics, (selection + 1) + "/" + 7, 160, 230, 33);
                break;
            }

        default:
            break;
        }
    }

    static final void updateSprites()
    {
        // The draw list is rebuilt each frame from active actors, dormant ones while a trigger is
        // active, and playerActor, so drawList needs room for actorCount + scriptSpriteCount + 1.
        drawCount = 0;
        for(int i = 0; i < actorCount; i++)
        {
            if(activeSprites[i] != null)
            {
                Sprite actor = activeSprites[i];
                if(!actor.isVisible() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0)
                {
                    if(actor == Sprite.focusSprite)
                    {
                        Sprite.focusSprite.release();
                        Sprite.focusSprite = null;
                    }
                } else
                {
                    addToDrawOrder(actor);
                }
            }
        }

        if(hasActiveTrigger())
        {
            for(int i = 0; i < scriptSpriteCount; i++)
            {
                if(scriptSprites[i] != null)
                {
                    Sprite actor = scriptSprites[i];
                    if(actor.isVisible() && (actor.flags & 0x80) == 0)
                        addToDrawOrder(actor);
                }
            }

        }
        if((playerActor.flags & 0x80) == 0)
            addToDrawOrder(playerActor);
    }

    static final void renderSprites(boolean lowerLayers)
    {
        setClip(0, 0, 320, 240);
        for(int i = 0; i < drawCount; i++)
        {
            Sprite actor = drawList[i];
            if(lowerLayers ? actor.layer <= 10 : actor.layer > 10)
            {
                if(actor.shadowActor != null)
                    actor.shadowActor.draw();
                actor.draw();
                if(actor.heldActor != null && actor.heldActor.isVisible() && (actor.heldActor.flags & 0x80) == 0)
                    actor.heldActor.draw();
                if(actor.partnerActor != null && actor.partnerActor.isVisible() && (actor.partnerActor.flags & 0x80) == 0)
                    actor.partnerActor.draw();
                drawSpriteHud(actor);
            }
        }

    }

    // Inserts the actor into the draw list, kept sorted by layer.
    static final void addToDrawOrder(Sprite actor)
    {
        int index;
        // The scan stops before the first entry whose layer is not lower, so a new actor goes in
        // front of existing ones of equal layer. For example, layers [2,5,9] plus a 5 become
        // [2,5new,5,9]. drawList has no bounds check and must hold every actor added in one pass.
        for(index = 0; index < drawCount && drawList[index].layer < actor.layer; index++) { }
        for(int i = drawCount; i > index; i--)
            drawList[i] = drawList[i - 1];

        drawList[index] = actor;
        drawCount++;
    }

    static final void processActors()
    {
        playerActor.update();
        if(playerActor.linkedActor != null)
            playerActor.linkedActor.update();
        if(playerActor.heldActor != null)
            playerActor.heldActor.update();
        for(int i = 0; i < actorCount; i++)
        {
            if(activeSprites[i] != null && (activeSprites[i].flags & 0x100) == 0 && (activeSprites[i].range < 2 && (activeSprites[i].flags & 0x20) == 0 || (activeSprites[i].flags & 0x10) != 0))
            {
                activeSprites[i].update();
                if(activeSprites[i] != null && activeSprites[i].linkedActor != null)
                {
                    switch(activeSprites[i].linkedActor.kind)
                    {
                    case 41: // ')'
                    case 42: // '*'
                    case 43: // '+'
                    case 44: // ','
                    case 45: // '-'
                    case 46: // '.'
                        break;

                    default:
                        activeSprites[i].linkedActor.update();
                        break;
                    }
                }
                if(activeSprites[i] != null)
                {
                    if(activeSprites[i].heldActor != null)
                        activeSprites[i].heldActor.update();
                    if(activeSprites[i].partnerActor != null)
                        activeSprites[i].partnerActor.update();
                }
            }
        }

    }

    static final void updateGame()
    {
        switch(stateId)
        {
        case 0: // '\0'
            stateId = 2;
            return;

        case 1: // '\001'
            return;

        case 2: // '\002'
            if(isKeyPressed(2048))
                Sprite.altView = !Sprite.altView;
            if(false != Sprite.isOverlayActive() && false != Sprite.overlayBusy)
            {
                Sprite.overlay.tick();
            } else
            {
                if(hasActiveTrigger())
                    runScripts();
                processActors();
                if(skipRequested)
                {
                    while(hasActiveTrigger())
                        runScripts();
                    skipRequested = false;
                }
            }
            renderWorld();
            if(true == Sprite.isOverlayActive())
                Sprite.overlay.paint(graphics);
            if(hasActiveTrigger() && scriptSkippable && false == Sprite.isOverlayActive())
                setSoftKeys(2, 3);
            else
            if(11 == sceneId)
                setSoftKeys(2, -1);
            if(isKeyPressed(262144))
                openMenuAndWait(3);
            updateCamera(1);
            break;

        default:
            break;
        }
    }

    static final void renderWorld()
    {
        updateSprites();
        if(!isWideView())
        {
            // The background scrolls in proportion to the camera: the offset's range, map size
            // minus the 360 by 240 view, is scaled onto the background's backgroundCols*24 and
            // backgroundRows*24 extent. With mapWidthPx 1080, backgroundCols 30 and cameraOffsetX
            // 360, the background x is 360*360/720 = 180. mapWidthPx must not be 360, and
            // mapHeightPx not 240, or this divides by zero.
            drawMap(cameraOffsetX * (backgroundCols * 24 - 360) / (mapWidthPx - 360), cameraOffsetY * (backgroundRows * 24 - 240) / (mapHeightPx - 240));
            renderSprites(true);
            drawMapTiles(cameraOffsetX, cameraOffsetY);
        } else
        {
            // The wide view adds wideViewOffset to both layers, wrapping every 320 pixels for the
            // background and every 106 for the tiles.
            drawMap((cameraOffsetX + wideViewOffset % 320) * (backgroundCols * 24 - 360) / (mapWidthPx - 360), cameraOffsetY * (backgroundRows * 24 - 240) / (mapHeightPx - 240));
            renderSprites(true);
            drawMapTiles(cameraOffsetX + wideViewOffset % 106, cameraOffsetY);
        }
        renderSprites(false);
        drawParticles();
        if(!isSnowStage())
            updateClouds();
        if(!hasActiveTrigger())
        {
            Sprite.drawEffects(graphics);
            drawResultScreen();
        } else
        if(false == scriptSkippable)
            drawResultScreen();
        updateLetterbox();
    }

    // Returns one of 16 direction sectors (0..15) from the first point towards the second.
    static final int getDirection(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int margin = Math.min(absX, absY);
        if(0 != margin && margin * 6 >= Math.max(absX, absY))
            margin /= 6;
        if(absY < margin)
        {
            if(dx > 0)
                return 0;
            else
                return 8;
        }
        if(dx < -margin)
        {
            if(absX + margin < absY)
            {
                if(dy > 0)
                    return 11;
                else
                    return 5;
            }
            if(absX > absY + margin)
            {
                if(dy > 0)
                    return 9;
                else
                    return 7;
            }
            if(dy > 0)
                return 10;
            else
                return 6;
        }
        if(dx > margin)
        {
            if(absX + margin < absY)
            {
                if(dy > 0)
                    return 13;
                else
                    return 3;
            }
            if(absX > absY + margin)
            {
                if(dy > 0)
                    return 15;
                else
                    return 1;
            }
            if(dy > 0)
                return 14;
            else
                return 2;
        }
        if(dy > 0)
            return 12;
        else
            return 4;
    }

    static final void setMoveAnimation(int startX, int startY, int endX, int endY, int steps)
    {
        moveStartX = startX;
        moveStartY = startY;
        moveEndX = endX;
        moveEndY = endY;
        moveStepCount = steps;
        moveStep = 1;
    }

    static final boolean isMoveComplete()
    {
        if(1 < moveStepCount && moveStep < moveStepCount)
            return false;
        else
            return true;
    }

    static final void setPlayerFacing(int targetX, int targetY, boolean forcePreview, boolean updateMirror)
    {
        Sprite player = playerActor;
        int facing = (getDirection(player.bounds[0] + player.bounds[2] >> 1, player.bounds[1] + player.bounds[3] >> 1, targetX, targetY) + 4) % 16;
        if(true == updateMirror)
            player.mirrored = false;
        if(facing > 8)
        {
            facing = 16 - facing;
            if(true == updateMirror)
                player.mirrored = true;
        }
        int baseAction;
        if(forcePreview)
            baseAction = 197;
        else
            baseAction = 206;
        int action = baseAction + facing;
        player.accelerationY = 0;
        player.velocityY = 0;
        player.accelerationX = 0;
        player.velocityX = 0;
        player.setAction(action);
        player.actionStep = 1;
        player.actionLength = 9;
    }

    static final void drawMoveTrail(int cameraX, int cameraY)
    {
        Object obj = null;
        int frameBounds[] = new int[4];
        if(isMoveComplete())
            return;
        moveStep++;
        SpriteSheet effect = getSpriteSheet(12);
        if(null == effect)
            return;
        int step = moveStep;
        int startX = moveStartX;
        int startY = moveStartY;
        // The head sits step/moveStepCount of the way to the stored end point. Start (0,0), end
        // (100,0) and 4 steps put the head at 50, 75 and 100 on the three frames before
        // isMoveComplete turns true.
        int headX = moveStartX + (moveEndX - moveStartX) * step / moveStepCount;
        int headY = moveStartY + (moveEndY - moveStartY) * step / moveStepCount;
        int facing = (getDirection(startX, startY, headX, headY) + 4) % 16;
        int flip = 0;
        if(facing > 8)
        {
            facing = 16 - facing;
            flip = 1;
        }
        effect.getFrameBounds(frameBounds, 31 + facing, -1, flip);
        int stepY;
        if(facing < 4)
            stepY = -1;
        else
        if(facing > 4)
            stepY = 1;
        else
            stepY = 0;
        int stepX;
        if(0 != facing && 8 != facing)
        {
            if(0 != flip)
                stepX = 1;
            else
                stepX = -1;
        } else
        {
            stepX = 0;
        }
        int trailX = headX;
        int trailY = headY;
        int deltaX = startX - headX;
        int deltaY = startY - headY;
        int trailFrame = 0 + facing;
        effect.getFrameBounds(frameBounds, trailFrame, -1, flip);
        int spacingX = Math.abs(frameBounds[2] - frameBounds[0]) >> 1;
        int spacingY = Math.abs(frameBounds[2] - frameBounds[0]) >> 1;
        int countX = Math.abs(deltaX / spacingX);
        int countY = Math.abs(deltaY / spacingY);
        int count = Math.max(countX, countY);
        // Trail pieces behind the head, jittered by a couple of pixels.
        int i = 2;
        while(++i <= count)
        {
            if(stepX != 0)
            {
                if(count == 0)
                    continue;
                trailX = headX + stepX * countX * i * spacingX / count;
            }
            if(stepY != 0)
            {
                if(count == 0)
                    continue;
                trailY = headY + stepY * countY * i * spacingY / count;
            }
            effect.paintFrame(graphics, trailFrame, trailX + randomRange(-2, 2) - cameraX, trailY + randomRange(-2, 2) - cameraY, flip, 0, 0);
        }
        effect.paintFrame(graphics, 31 + facing, headX - cameraX, headY - cameraY, flip, 0, 0);
    }

    static final int collectItems(int area[])
    {
        return collectItemsFor(area, null);
    }

    static final int collectItemsFor(int area[], Sprite source)
    {
        int hits = 0;
        for(int i = 0; i < actorCount; i++)
        {
            Sprite actor = activeSprites[i];
            if(null != actor && source != actor)
            {
                switch(actor.kind)
                {
                case 11: // '\013'
                case 23: // '\027'
                    if(0 < actor.health && Sprite.intersects(area, actor.hitBox))
                    {
                        collectItem(actor);
                        if(null != source && 47 == source.kind)
                            source.setAction(3);
                        hits++;
                    }
                    break;

                case 33: // '!'
                    if(0 == actor.subType && 0 < actor.health && Sprite.intersects(area, actor.hitBox))
                        actor.hit();
                    break;

                case 41: // ')'
                    if(null != source && 47 == source.kind && 0 == actor.subType && 0 < actor.health && Sprite.intersects(area, actor.hitBox))
                    {
                        source.accelerationY = 0;
                        source.velocityY = 0;
                        source.phase = 2;
                        source.setAction(3);
                        if(false == actor.isInvulnerable())
                        {
                            actor.accelerationY = 0;
                            actor.velocityY = 0;
                            actor.accelerationX = 0;
                            actor.velocityX = 0;
                            actor.heldActor = null;
                            actor.timer = 0;
                            actor.setAction(11);
                        }
                        hits++;
                    }
                    break;

                default:
                    break;
                }
            }
        }

        return hits;
    }

    static final void collectItem(Sprite actor)
    {
        actor.health = 0;
        actor.status = 2;
        switch(actor.kind)
        {
        case 11: // '\013'
            if(6 == actor.subType)
            {
                actor.destroy();
                return;
            }
            actor.setAction(21);
            return;

        case 23: // '\027'
            actor.setAction(79);
            break;

        default:
            break;
        }
    }

    // Walks the tile row from fromX towards toX; returns the last x before a solid tile (id >= 12), or toX if none is hit.
    static final int traceTileLine(int fromX, int toX, int y)
    {
        int fromColumn = fromX / 24;
        int toColumn = toX / 24;
        int row = y / 24;
        int lastX = fromX;
        int count = Math.abs(toColumn - fromColumn) + 1;
        int step = toColumn > fromColumn ? 1 : -1;
        int column = fromColumn;
        for(int i = 0; i < count; i++)
        {
            if(getTile(column, row) >= 12)
                return lastX;
            if(step > 0)
                lastX = (column + 1) * 24 - 1;
            else
                lastX = column * 24 + 1;
            column += step;
        }

        return toX;
    }


    static boolean leftHeld;
    static int keyRepeatFrames;
    static byte[] keyBuffer;
    static int[] slotIds;
    static String[][] dialogLines;
    static int priceTotal;
    static int armorIndex;
    static int[] skillLevels;
    static int[] skillPoints;
    static byte[] saveData2;
    static byte currentSlot;
    static int equipFlags;
    static int[] coinCounts;
    static boolean soundEnabled;
    static SoundPlayer audioPlayer;
    static int cursorCol;
    static int bonusTimer;
    public static int coins;
    public static int gems;
    static int bonusItemCount;
    static int lastMenu;
    static byte lastSide;
    static int pendingItem;
    static int pendingSkill;
    static int messageId;
    static String hintText;
    static int maxPage;
    static int scrollPos;
    static int textReady;
    static SpriteSheet splashSprite;
    static int listCount;
    static int screenState;
    static int levelIndex;
    static Sprite activeMenuSprite;
    public static int charIndex;
    public static int branchIndex;
    static int previousMenuId;
    static int previousSelection;
    static int curState;
    static int dialogTextId;
    static String titleString;
    static int itemTotal;
    static int[] itemSubIds;
    static int itemSelected;
    static SpriteSheet font;
    static SpriteSheet digitFont;
    public static SpriteSheet[] spriteList;
    /**
     * The six command arrays (commandKinds, commandArgA to commandArgE) are the loading queue: each
     * queued command puts its kind and five arguments at the same index, one per array.
     */
    /**
     * commandNext is the index of the next command to run and commandsQueued is the number queued;
     * resetQueue zeroes both.
     */
    static int[][] levelTable;
    
    static final int clearanceX(final int startX, final int endX, final int rowY) {
        final int startTile   = startX / 24;
        final int endTile     = endX   / 24;
        final int rowTile     = rowY   / 24;
        int result            = startX;
        final int steps       = Math.abs(endTile - startTile) + 1;
        final int dir         = endTile > startTile ? 1 : -1;
        for (int tile = startTile, k = 0; k < steps; k++) {
            if (getTile(tile, rowTile) >= 12) {
                return result;
            }
            if (dir > 0) {
                result = (tile + 1) * 24 - 1;
            } else {
                result = tile * 24;
            }
            tile += dir;
        }
        return endX;
    }
    
    static final void resetQueue() {
        GameCanvas.commandNext = 0;
        GameCanvas.commandsQueued = 0;
    }
    
    static final void enqueueCommand(final int kind, final int a, final int b, final int c, final int d, final int e) {
        GameCanvas.commandKinds[GameCanvas.commandsQueued] = (byte)kind;
        GameCanvas.commandArgA[GameCanvas.commandsQueued] = (byte)a;
        GameCanvas.commandArgB[GameCanvas.commandsQueued] = (byte)b;
        GameCanvas.commandArgC[GameCanvas.commandsQueued] = (byte)c;
        GameCanvas.commandArgD[GameCanvas.commandsQueued] = (byte)d;
        GameCanvas.commandArgE[GameCanvas.commandsQueued] = (byte)e;
        GameCanvas.commandsQueued++;
    }
    
    // Runs the next queued command; returns true once the queue is drained.
    static final boolean runQueue() throws Exception {
        if (GameCanvas.commandsQueued <= 0 || GameCanvas.commandNext >= GameCanvas.commandsQueued) {
            return true;
        }
        final byte kind = GameCanvas.commandKinds[GameCanvas.commandNext];
        final byte argA = GameCanvas.commandArgA[GameCanvas.commandNext];
        final byte argB = GameCanvas.commandArgB[GameCanvas.commandNext];
        final byte argC = GameCanvas.commandArgC[GameCanvas.commandNext];
        final byte argD = GameCanvas.commandArgD[GameCanvas.commandNext];
        final byte argE = GameCanvas.commandArgE[GameCanvas.commandNext];
        switch (kind) {
            case 0: {
                selectResource(argA);
                break;
            }
            case 1: {
                closeResource();
                break;
            }
            case 2: {
                if (null == GameCanvas.spriteSheets[argA]) {
                    GameCanvas.spriteSheets[argA] = loadSheet(argA);
                }
                break;
            }
            case 4: {
                GameCanvas.spriteSheets[argA].buildPalette(argB, argC, argD, argE);
                break;
            }
            case 5: {
                GameCanvas.spriteSheets[argA].setAnim(argB, argC);
                break;
            }
            case 6: {
                GameCanvas.spriteSheets[argA].refresh();
                break;
            }
            case 7: {
                loadStrings(argA);
                break;
            }
            case 9: {
                resetSaveState();
                storeSaveState();
                persistSave(false);
                loadSaveState();
                break;
            }
            case 12: {
                try {
                    final byte[] b = readEntry(argA);
                    GameCanvas.audioPlayer.loadSound(b, argA);
                }
                catch (Exception ex) {}
                break;
            }
            case 14: {
                changeScene(argA);
                break;
            }
            case 15: {
                if (0 == argA) {
                    GameCanvas.fontSmall = loadSheet(0);
                    GameCanvas.fontSmall.initFont(0);
                    break;
                }
                if (1 == argA) {
                    GameCanvas.digitFont = loadSheet(1);
                    GameCanvas.digitFont.buildPalette(0, 0, -1, -1);
                    GameCanvas.digitFont.refresh();
                    break;
                }
                break;
            }
            case 16: {
                loadSinTable();
                break;
            }
            case 50: {
                initEffects();
                break;
            }
            case 100: {
                System.gc();
                break;
            }
        }
        ++GameCanvas.commandNext;
        if (GameCanvas.commandNext >= GameCanvas.commandsQueued) {
            return true;
        }
        return false;
    }
    
    static final void drawLoadingBar(final int value, final int max) {
        final Graphics g = GameCanvas.graphics;
        g.setColor(45264);
        if (value > 0) {
            final int v         = (value > max) ? max : value;
            g.fillRect(0, 240 - 6, 320 * v / max, 6);
        }
    }
    
    static final void drawIcon(final int spriteId, final int frame, final int x, final int y, final int flagA, final int flagB, final int flagC) {
        final SpriteSheet sprite = GameCanvas.spriteSheets[spriteId];
        if (null == sprite) {
            return;
        }
        sprite.drawFrame(GameCanvas.graphics, frame, GameCanvas.frameCounter % sprite.getFrameCount(frame), x, y, flagA, flagB, flagC);
    }
    
    static final void drawScreen() {
        if (GameCanvas.frameCounter <= 107) {
            GameCanvas.fontSmall.drawString(GameCanvas.graphics, getString(0, 83), 160, 240 - 24, 3);
            drawIcon(20, 13, 116, 240 - 24, 0, 0, 0);
            drawIcon(20, 13, 196, 240 - 24, 0, 0, 0);
            drawLoadingBar(GameCanvas.frameCounter % 107, 107);
        }
        else {
            drawFooterText();
        }
    }
    
    static final void updateLevelIntro() {
        switch (GameCanvas.stateId) {
            case 0: {
                preloadSprites(new int[] {17});
                loadImage(1);
                GameCanvas.stateId = 2;
                break;
            }
            case 1: {
                collectGarbageOnExit();
                return;
            }
            case 2: {
                // Confirming starts a new run: it clears the progress fields, starts the letterbox
                // at 120 closing to 0, and switches scene. The break then skips drawing this screen
                // for that frame.
                if (runLoadStep(frameCounter) && isKeyPressed(Sprite.KEY_FIRE)) {
                    writeShort(saveRecord, 15, (short) 0);
                    playerStats[6] = 0;
                    playerStats[7] = 0;
                    playerStats[8] = getMaxHp();
                    playerStats[9] = getMaxMana();
                    bonusItemCount = 0; killCount = 0; lastSide = 0;
                    resetScroll();
                    letterboxHeight = 120;
                    letterboxTarget = 0;
                    changeScene(11);
                    Sprite.hudX = 0;
                    break;
                }
                // not confirmed yet: keep drawing the selection screen
            }
            case 111: {
                drawBackground(1, -1);
                GameCanvas.fontSmall.setStyle(0);
                GameCanvas.fontSmall.drawString(GameCanvas.graphics, getString(0, 84) + getString(0, 63 + modeIndex), 160, 15, 17);
                GameCanvas.fontSmall.drawString(GameCanvas.graphics, getString(0, 74 + currentStage), 160, 32, 17);
                spriteSheets[17].drawFrame(graphics, 0, 0, 320 / 8, 240 / 2, 0, 0, 0);
                spriteSheets[17].drawFrame(graphics, 1 + modeIndex, 0, 270, 240 / 2, 0, 0, 0);
                spriteSheets[20].drawFrame(graphics, 14, 0, 320 / 2 - 3, 87, 0, 0, 0);
                GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 170, 320, 70, -1073741824);
                fontSmall.setStyle(2);
                fontSmall.drawString(graphics, getString(0, 85), 30, 135, 6);
                fontSmall.drawWrapped(graphics, getString(0, 86 + tipIndex), 30, 150, 20, 260);
                GameCanvas.drawScreen();
                break;
            }
        }
        System.gc();
    }
    
    // Fills a rectangle; colours with partial alpha are blended through the shared pixel buffer.
    static final void fillAlphaRect(final Graphics g, final int x, final int y, final int w, final int h, final int color) {
        if (w == 0 || h == 0) {
            return;
        }
        if (color >>> 24 == 255) {
            final int oldColor = g.getColor();
            g.setColor(color);
            g.fillRect(x, y, w, h);
            g.setColor(oldColor);
        }
        else if (color >>> 24 > 0) {
            int[] pixels = SpriteSheet.pixelBuffer;
            final int rowY = y;
            int maxRows;
            int chunkRows;
            if ((chunkRows = (maxRows = pixels.length / w)) > h) {
                chunkRows = h;
            }
            for (int idx = 0; idx < w * chunkRows; ++idx) {
                pixels[idx] = color;
            }
            int rowCount;
            for (int rowYResult = rowY; rowYResult < y + h; rowYResult += rowCount) {
                if (h + y - rowYResult < chunkRows) {
                    rowCount = h + y - rowYResult;
                }
                else {
                    rowCount = chunkRows;
                }
                SpriteSheet.drawPixels(g, pixels, 0, w, x, rowYResult, w, rowCount, true);
            }
        }
    }
    
    static final void updateSlide() {
        switch (GameCanvas.stateId) {
            case 0: {
                if (1 == GameCanvas.currentMenuId) {
                    GameCanvas.cursorY = 0;
                    GameCanvas.stateId = 2;
                    break;
                }
                GameCanvas.stateId = 3;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if (GameCanvas.cursorY > 105) {
                    GameCanvas.stateId = 3;
                    break;
                }
                drawSlideBar(GameCanvas.cursorY);
                int step;
                if ((step = (105 - GameCanvas.cursorY) / 2) < 1) {
                    step = 1;
                }
                GameCanvas.cursorY += step;
                break;
            }
            case 3: {
                handleMenuInput();
                break;
            }
        }
    }
    
    static final void drawSlideBar(final int height) {
        drawBackground(0, -1);
        drawIcon(20, 4, 205, 75, 0, 0, 0);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 240 - height, 320, height);
        GameCanvas.graphics.setColor(33023);
        GameCanvas.graphics.fillRect(0, 240 - height, 320, 1);
    }
    
    static final void openTextMenu(final int arg) {
        GameCanvas.titleString = null;
        openMenu(0, arg);
    }
    
    static final void openMenuAt(final int state) {
        openMenu(state, -1);
    }
    
    static final void openMenu(final int newState, final int newArg) {
        int stateIndex = newState;
        GameCanvas.previousSelection = GameCanvas.itemSelected;
        GameCanvas.previousMenuId = GameCanvas.currentMenuId;
        resetMenuState();
        switch (newState) {
            case 0: {
                GameCanvas.dialogTextId = newArg;
                GameCanvas.titleString = getText(GameCanvas.dialogTextId);
                addMenuItem(141);
                addMenuItem(142);
                selectMenuItem(1);
                break;
            }
            case 1: {
                loadImage(0);
                loadImage(1);
                addMenuItem(2);
                addMenuItem(111);
                addMenuItem(166);
                addMenuItem(4);
                break;
            }
            case 2: {
                addMenuItem(133);
                for (int i = 0; i < 2; ++i) {
                    if (true == isWorldUnlocked(i + 1)) {
                        addMenuItem(134 + i);
                    }
                }
                break;
            }
            case 3: {
                addMenuItem(107);
                addMenuItem(108);
                addMenuItem(109);
                addMenuItem(110);
                addMenuItemWithSub(146, GameCanvas.soundEnabled ? 144 : 145);
                addMenuItem(112);
                break;
            }
            case 5: {
                addMenuItem(59);
                addMenuItem(60);
                break;
            }
            case 6: {
                GameCanvas.listCount = GameCanvas.levelIndices[GameCanvas.modeIndex + 1] - GameCanvas.levelIndices[GameCanvas.modeIndex];
                GameCanvas.listCount = Math.min(GameCanvas.listCount, getFurthestStage() - GameCanvas.levelIndices[GameCanvas.modeIndex] + 1);
                for (int i = 0; i < GameCanvas.listCount; ++i) {
                    addMenuItem(74 + GameCanvas.levelIndices[GameCanvas.modeIndex] + i);
                }
                break;
            }
            case 7: {
                addMenuItem(114);
                addMenuItem(115);
                addMenuItem(116);
                break;
            }
            case 8: {
                addMenuItem(124);
                addMenuItem(125);
                addMenuItem(116);
                break;
            }
            case 9: {
                addMenuItem(50);
                addMenuItem(51);
                addMenuItem(52);
                addMenuItem(53);
                break;
            }
            case 10: {
                addMenuItem(0);
                break;
            }
            case 11: {
                addMenuItemWithSub(146, GameCanvas.soundEnabled ? 144 : 145);
                addMenuItem(147);
                addMenuItem(112);
                addMenuItem(3);
                break;
            }
        }
        // Every state passed in needs a row in menuLayouts. currentMenuId is set last so that the
        // code above still sees the previous state.
        setLayoutValue(0, GameTables.menuLayouts[stateIndex][0]); setLayoutValue(1, GameTables.menuLayouts[stateIndex][1]); setLayoutValue(2, GameTables.menuLayouts[stateIndex][2]); setLayoutValue(3, GameTables.menuLayouts[stateIndex][3]); setLayoutValue(4, GameTables.menuLayouts[stateIndex][4]); setLayoutValue(5, GameTables.menuLayouts[stateIndex][5]); GameCanvas.currentMenuId = newState;
    }
    
    static final void openMenuAndWait(final int state) {
        openMenuAt(state);
        changeScene(5);
    }
    
    static final void handleMenuInput() {
        drawDialog(true);
    }
    
    static final void drawDialog(final boolean redraw) {
        int i5 = -1;
        boolean showBar = true;
        int i7 = 1;
        int barHeight = -1;
        boolean pending;
        if (isKeyPressed(131072) && -1 != rightSoftKeyHint) {
            pending = false;
            clearKeys();
        }
        else {
            if (!isKeyPressed(327712) || -1 == leftSoftKeyHint) {
                if (0 == GameCanvas.currentMenuId) {
                    i5 = 1;
                    switch (GameCanvas.dialogTextId) {
                        case 108:
                        case 109:
                        case 110:
                        case 113: {
                            drawFrame();
                            break;
                        }
                        case 143: {
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.graphics.fillRect(0, 0, 320, 240);
                            i5 = -1;
                            break;
                        }
                        case 148: {
                            drawBackground(1, -1);
                            break;
                        }
                    }
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 50, 320, 119);
                    GameCanvas.graphics.setColor(33023);
                    GameCanvas.graphics.drawRect(-1, 50, 320 + 1, 62);
                    GameCanvas.fontSmall.setStyle(0);
                    GameCanvas.fontSmall.drawWrapped(GameCanvas.graphics, GameCanvas.titleString, 160, 78, 3, 300);
                }
                else {
                    switch (GameCanvas.currentMenuId) {
                        case 1: {
                            drawSlideBar(105);
                            break;
                        }
                        case 2:
                        case 5:
                        case 6: {
                            i5 = 1;
                            break;
                        }
                        case 3:
                        case 7: {
                            drawFrame();
                            GameCanvas.spriteSheets[20].drawFrame(GameCanvas.graphics, 4, 0, 205, 45, 0, 0, 0);
                            if (3 == GameCanvas.currentMenuId) {
                                i5 = 1;
                            }
                            break;
                        }
                        case 8: {
                            drawFrame();
                            break;
                        }
                        case 9: {
                            showBar = false;
                            barHeight = GameCanvas.itemTotal - 1;
                            i7 = 0;
                            break;
                        }
                    }
                }
                moveCursor();
                if (true == redraw) {
                    drawCommandBar(GameCanvas.graphics, true, showBar, 0, barHeight);
                }
                if (1 == i7) {
                    setSoftKeys(0, i5);
                }
                return;
            }
            pending = true;
            clearKeys();
        }
        final boolean isCurMenu = (0 == GameCanvas.currentMenuId);
        handleMenuChoice(isCurMenu, isCurMenu ? GameCanvas.dialogTextId : getMenuId(), pending);
    }
    
    static final void handleMenuChoice(final boolean inMenu, final int choice, boolean confirm) {
        if (inMenu) {
            if (true == confirm && 142 == getMenuId()) {
                confirm = false;
            }
            switch (choice) {
                case 108: {
                    if (true == confirm) {
                        restoreState(true);
                        break;
                    }
                    openMenuAt(3);
                    selectMenuItem(1);
                    break;
                }
                case 109: {
                    if (true == confirm) {
                        restoreState(false);
                        break;
                    }
                    openMenuAt(3);
                    selectMenuItem(2);
                    break;
                }
                case 110: {
                    if (true == confirm) {
                        leaveLevel();
                        openMenuAndWait(1);
                        break;
                    }
                    openMenuAt(3);
                    selectMenuItem(3);
                    break;
                }
                case 113: {
                    if (true == confirm) {
                        changeScene(18);
                        break;
                    }
                    openMenuAt(3);
                    selectMenuItem(6);
                    break;
                }
                case 115:
                case 125: {
                    if (true == confirm) {
                        restoreState(false);
                        break;
                    }
                    openMenuAt(GameCanvas.previousMenuId);
                    selectMenuItem(1);
                    break;
                }
                case 116: {
                    if (true == confirm) {
                        leaveLevel();
                        if (8 == GameCanvas.previousMenuId) {
                            GameCanvas.currentStage++;
                            GameCanvas.currentStage %= 8;
                        }
                        openMenuAndWait(1);
                        break;
                    }
                    openMenuAt(GameCanvas.previousMenuId);
                    selectMenuItem(2);
                    break;
                }
                case 117:
                case 126: {
                    if (true == confirm) {
                        changeScene(18);
                        break;
                    }
                    openMenuAt(GameCanvas.previousMenuId);
                    selectMenuItem(3);
                    break;
                }
                case 143: {
                    applyAutoMode(confirm);
                    break;
                }
                case 148: {
                    if (true == confirm) {
                        changeScene(18);
                        break;
                    }
                    openMenuAt(1);
                    selectMenuItem(3);
                    break;
                }
                case 158: {
                    // previousSelection holds the index that was highlighted in the shop list when
                    // the dialog opened. Index 3 sets an equipment bit, and the other indices raise
                    // the stat of the same number.
                    final int itemSlot = GameCanvas.previousSelection;
                    if (true == confirm) {
                        final int price = getNextUpgradeCost(itemSlot);
                        if (GameCanvas.moneyTotal[0] >= price) {
                            GameCanvas.moneyTotal[0] -= price;
                            if (3 == GameCanvas.previousSelection) {
                                GameCanvas.ownedOutfitBits |= 1 << GameCanvas.pageTotal;
                            }
                            else {
                                setUpgradeLevel(itemSlot, getUpgradeLevel(itemSlot) + 1);
                            }
                            GameCanvas.messageId = 48;
                            storeSaveState();
                            persistSave(true);
                        }
                        else {
                            GameCanvas.messageId = 49;
                        }
                    }
                    openMenuAt(9);
                    selectMenuItem(itemSlot);
                    break;
                }
                case 160: {
                    if (true == confirm) {
                        resetProgress();
                        GameCanvas.pageTotal = 1;
                        break;
                    }
                    openMenuAt(11);
                    selectMenuItem(1);
                    break;
                }
            }
            return;
        }
        if (false == confirm) {
            switch (GameCanvas.currentMenuId) {
                case 1: {
                    return;
                }
                case 2:
                case 5: {
                    openMenuAndWait(1);
                    return;
                }
                case 3: {
                    changeScene(11);
                    return;
                }
                case 6: {
                    GameCanvas.animSprite = null;
                    GameCanvas.stateId = 12;
                    return;
                }
                case 9: {
                    openMenuAt(5);
                    selectMenuItem(1);
                    GameCanvas.stateId = 16;
                    return;
                }
                case 11: {
                    openMenuAndWait(1);
                    selectMenuItem(1);
                    return;
                }
            }
            return;
        }
        switch (choice) {
            case 2: {
                changeScene(9);
                return;
            }
            case 3: {
                changeScene(8);
                return;
            }
            case 4: {
                openTextMenu(148);
                return;
            }
            case 50:
            case 51:
            case 52: {
                break;
            }
            case 53: {
                if (true != isOutfitUnlocked(GameCanvas.pageTotal)) {
                    if (true == isLastStageOfMode(GameCanvas.pageTotal)) {
                        return;
                    }
                    break;
                }
                return;
            }
            case 59:
            case 60: {
                if (59 == choice) {
                    GameCanvas.stateId = 12;
                    GameCanvas.modeIndex = getModeForScore(getFurthestStage());
                    return;
                }
                preloadSprites(new int[] { 0 });
                openMenuAt(9);
                GameCanvas.pageTotal = GameCanvas.wornOutfit;
                GameCanvas.messageId = -1;
                GameCanvas.stateId = 15;
                return;
            }
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81: {
                GameCanvas.animSprite = null;
                stopAllSounds();
                GameCanvas.stateId = 14;
                showItem(95, 130, 19, 5, false, 1);
                return;
            }
            case 107: {
                changeScene(11);
                return;
            }
            case 108:
            case 109:
            case 110:
            case 113:
            case 115:
            case 116:
            case 117:
            case 125:
            case 126: {
                openTextMenu(choice);
                return;
            }
            case 111: {
                changeScene(6);
                return;
            }
            case 112: {
                changeScene(7);
                return;
            }
            case 114: {
                restoreState(true);
                return;
            }
            case 124: {
                leaveLevel();
                GameCanvas.currentStage++;
                if (GameCanvas.currentStage < 8) {
                    changeScene(10);
                }
                return;
            }
            case 133:
            case 134:
            case 135: {
                GameCanvas.currentWorld = choice - 133;
                GameCanvas.stateId = 20;
                return;
            }
            case 146: {
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                GameCanvas.muted = !GameCanvas.soundEnabled;
                setMenuItem(getMenuSelection(), 146, GameCanvas.soundEnabled ? 144 : 145);
                stopAllSounds();
                if (GameCanvas.soundEnabled) {
                    playOnEffectChannel(16);
                    return;
                }
                return;
            }
            case 147: {
                openTextMenu(160);
                return;
            }
            case 166: {
                requestUrl(1);
                return;
            }
            default: {
                return;
            }
        }
        // upgrade entries: only offer the purchase while a higher level exists
        if (getUpgradeLevel(choice - 50) + 1 < GameCanvas.upgradeTable.length) {
            openTextMenu(158);
            return;
        }
    }
    
    static final void applyAutoMode(final boolean autoFlag) {
        GameCanvas.soundEnabled = autoFlag;
        GameCanvas.muted = !GameCanvas.soundEnabled;
        changeScene(4);
        if (true == GameCanvas.soundEnabled) {
            stopChannel(1);
            playOnMusicChannel(0);
        }
    }
    
    static final void openMenuPage() {
        stopChannel(1);
        preloadSprites(new int[] { 18, 19 });
        loadImage(1);
        GameCanvas.pageTotal = 0;
        GameCanvas.cursorY = 0;
        showItem(162, 110, 19, 6, false, 1);
        GameCanvas.stateId = 5;
    }
    
    static final void resetMenuState() {
        GameCanvas.itemTotal = 0;
        GameCanvas.itemSelected = 0;
        GameCanvas.layoutParams[0] = 6;
        GameCanvas.layoutParams[1] = 0;
        GameCanvas.layoutParams[2] = 0;
        GameCanvas.layoutParams[3] = 100;
        GameCanvas.layoutParams[4] = 18;
        GameCanvas.layoutParams[5] = 8;
    }
    
    static final void addMenuItem(final int id) {
        addMenuItemWithSub(id, -1);
    }
    
    static final void addMenuItemWithSub(final int id, final int sub) {
        setMenuItem(GameCanvas.itemTotal, id, sub);
        GameCanvas.itemTotal++;
    }
    
    static final void setMenuItem(final int index, final int id, final int sub) {
        GameCanvas.itemIds[index] = id;
        GameCanvas.itemSubLabels[index] = sub;
    }
    
    static final void setLayoutValue(final int index, final int value) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                GameCanvas.layoutParams[index] = value;
                break;
            }
        }
    }
    
    static final void selectMenuItem(final int item) {
        if (item < 0 || item >= GameCanvas.itemTotal) {
            return;
        }
        GameCanvas.itemSelected = item;
    }
    
    static final int getMenuSelection() {
        return GameCanvas.itemSelected;
    }
    
    static final int getMenuId() {
        return GameCanvas.itemIds[GameCanvas.itemSelected];
    }
    
    static final void drawCommandBar(final Graphics g, final boolean drawText, final boolean showBar, int startIndex, int endIndex) {
        Graphics g2 = null;
        int offsetY = -15;
        int offsetX = 0;
        int baseX = GameCanvas.layoutParams[1];
        int baseY = GameCanvas.layoutParams[2];
        if ((GameCanvas.layoutParams[0] & 0x10) != 0x0) {
            offsetX = 10;
        }
        else if ((GameCanvas.layoutParams[0] & 0x20) != 0x0) {
            offsetX = -10;
        }
        if ((GameCanvas.layoutParams[0] & 0x1) != 0x0) {
            offsetY -= 100 / 2;
        }
        if (endIndex < 0) {
            endIndex = GameCanvas.itemTotal;
        }
        for (int i = startIndex; i < endIndex; ++i) {
            int frame;
            if (GameCanvas.itemSelected == i) {
                if (true == showBar) {
                    drawIcon(20, 21, baseX + offsetY + 15, baseY + offsetX, 0, 0, 0);
                    drawIcon(20, 13, baseX + offsetY, baseY + offsetX, 0, 0, 0);
                }
                frame = 0;
            }
            else {
                frame = 2;
            }
            if (166 == GameCanvas.itemIds[i]) {
                frame = ((GameCanvas.itemSelected == i) ? 3 : 4);
            }
            if ((true == drawText && GameCanvas.itemSelected != i) || (true == showBar && GameCanvas.itemSelected == i)) {
                GameCanvas.fontSmall.setStyle(frame);
                String label = getString(0, GameCanvas.itemIds[i]);
                if (GameCanvas.itemSubLabels[i] >= 0) {
                    label = label + " " + getString(0, GameCanvas.itemSubLabels[i]);
                }
                GameCanvas.fontSmall.drawString(g, label, baseX + GameCanvas.layoutParams[5], baseY, GameCanvas.layoutParams[0]);
            }
            baseY += GameCanvas.layoutParams[4];
        }
    }
    
    static final void moveCursor() {
        int delta = 0;
        if (isKeyPressed(Sprite.KEY_UP)) {
            delta = -1;
        }
        else {
            if (!isKeyPressed(33024)) {
                return;
            }
            delta = 1;
        }
        GameCanvas.itemSelected = (GameCanvas.itemSelected + delta + GameCanvas.itemTotal) % GameCanvas.itemTotal;
    }
    
    static final void handleCursorAction() {
        switch (GameCanvas.stateId) {
            case 0: {
                setSoftKeys(0, 1);
                openMenuAt(11);
                GameCanvas.stateId = 2;
                GameCanvas.pageTotal = 0;
                return;
            }
            case 1: {
                return;
            }
            default: {
                drawBackground(1, 111);
                if (0 == GameCanvas.pageTotal) {
                    handleMenuInput();
                    setSoftKeys(0, 1);
                    return;
                }
                GameCanvas.fontSmall.setStyle(2);
                GameCanvas.fontSmall.drawString(GameCanvas.graphics, getText(161), 160, 120, 3);
                drawFooterText();
                setSoftKeys(-1, -1);
                if (isKeyPressed(Sprite.KEY_FIRE)) {
                    openMenuAt(11);
                    GameCanvas.pageTotal = 0;
                }
                return;
            }
        }
    }
    
    static final void drawFooterText() {
        showHint(240 - 18);
    }
    
    static final void showHint(final int y) {
        if (GameCanvas.frameCounter % 8 > 4) {
            GameCanvas.fontSmall.setStyle(0);
            GameCanvas.fontSmall.drawString(GameCanvas.graphics, getString(0, 0), 160, y, 17);
        }
    }
    
    static final void loadSplash() throws Exception {
        switch (GameCanvas.stateId) {
            case 0: {
                GameCanvas.graphics.setClip(0, 0, 320, 240);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 320, 240);
                try {
                    selectResource(0);
                    GameCanvas.splashSheet = loadSheet(3);
                    closeResource();
                    GameCanvas.splashSheet.buildPalette(0, 0, -1, -1);
                }
                catch (Exception ex) {}
                GameCanvas.stateId = 2;
                break;
            }
            case 1: {
                break;
            }
            default: {
                GameCanvas.graphics.setClip(0, 0, 320, 240);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 320, 240);
                SpriteSheet.setParamCount(3);
                SpriteSheet.setParam(0, 150);
                SpriteSheet.setParam(1, 30);
                SpriteSheet.setParam(2, 110);
                SpriteSheet.setParam(3, 0);
                GameCanvas.spriteSheets = new SpriteSheet[26];
                GameCanvas.graphics.setColor(0);
                GameCanvas.splashSheet.paintFrame(GameCanvas.graphics, 0, 320 / 2, 240 / 2, 0, 0, 0);
                changeScene(2);
                break;
            }
        }
    }
    
    static final String getText(final int id) {
        return getString(id / 512, id & 0x1FF);
    }
    
    static final void saveClip(final Graphics g, final int[] clip) {
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
    }
    
    static final void restoreClip(final Graphics g, final int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
    
    static final void prepareHintText(final int hintSlotValue) {
        final int[] widths = new int[100];
        GameCanvas.messageId = hintSlotValue;
        GameCanvas.message = getText(GameCanvas.messageId);
        GameCanvas.pageTotal = GameCanvas.fontSmall.wrapLines(GameCanvas.message.toCharArray(), 0, GameCanvas.message.length(), 320 - 40, widths);
        GameCanvas.pageTotal *= GameCanvas.fontSmall.getLineHeight();
        GameCanvas.cursorY = 0;
        GameCanvas.scrollSpeed = 1;
    }
    


    static final void updateScroll() {
        if (false != isKeyPressed(Sprite.KEY_UP)) {
            if (scrollSpeed < 10)
                scrollSpeed++;
        } else if (false != isKeyPressed(33024)) {
            if (scrollSpeed > 1)
                scrollSpeed--;
        }
        cursorY += scrollSpeed;
    }

    static final void drawLabel(Graphics g, int x, int y, int width, int height, int anchor, int style) {
        int[] clip = {0, 0, 0, 0};
        saveClip(g, clip);
        g.setClip(x, y, width, height);
        fontSmall.setStyle(style);
        if (0 != (anchor & 1))
            x += width / 2;
        fontSmall.drawWrapped(g, message, x, (y + height) - cursorY, anchor, width);
        restoreClip(g, clip);
    }

    public static final void updateState() {
        int[] frameIds = {19, 20};

        switch (stateId) {
            case 0:
                loadImage(1);
                preloadSprites(frameIds);
                setSoftKeys(-1, -1);
                stateId = 2;
                break;
            case 1:
                break;
            case 2:
            case 111: {
                drawBackground(1, -1);
                drawHelpPanel(129 + currentWorld, true);
                if (true == isKeyPressed(Sprite.KEY_FIRE)) {
                    if ((false == isFirstStageReached(1)
                            && true == isWorldUnlocked(1))
                            || (false == isFirstStageReached(2)
                            && true == isWorldUnlocked(2))) {
                        stateId = 4;
                    } else {
                        stateId = 5;
                    }
                }
            }
            break;
            case 4:
            case 113: {
                drawBackground(1, -1);
                fontSmall.setStyle(0);
                fontSmall.drawWrapped(graphics, getText(165), 160,
                        120, 3, 280);
                drawFooterText();
                setSoftKeys(-1, -1);
                if (true == isKeyPressed(Sprite.KEY_FIRE)) {
                    if ((false == isFirstStageReached(1))
                            && (true == isWorldUnlocked(1))) {
                        markProgress(1, 0);
                    } else if ((false == isFirstStageReached(2))
                            && (true == isWorldUnlocked(2))) {
                        markProgress(2, 0);
                    }
                    stateId = 5;
                }
                break;
            }
            case 5:
                changeScene(8);
                break;
        }
    }

    static final void updateLetterbox() {
        if (letterboxTarget != letterboxHeight) {
            int diff;
            // Eases toward letterboxTarget by 20 pixels per call and snaps once within 19. Going
            // from 0 to 50 it steps 20, 40, 50.
            if ((diff = letterboxTarget - letterboxHeight) > -20 && diff < 20)
                letterboxHeight = letterboxTarget;
            else
                letterboxHeight += diff > 0 ? 20 : -20;
        }
        graphics.setClip(0, 0, 320, 240);
        // Bars of height letterboxHeight cover the top and bottom of the 320x240 screen.
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, letterboxHeight);
            graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
        }
    }

    static final void drawProgressBar(Graphics g, int x, int y, int fillAnim, int fillFrame, int backAnim, int backFrame, int flip, int value, int maxValue) {
        SpriteSheet sheet = spriteSheets[20];
        int[] fillBounds = {0, 0, 0, 0};
        int[] oldClip = {0, 0, 0, 0};
        int fillLength = 0;
        saveClip(g, oldClip);
        sheet.drawFrame(g, backAnim, backFrame, x, y, flip, 0, 0);
        sheet.getBounds(fillBounds, fillAnim, fillFrame, -1, flip);
        if (value > maxValue) value = maxValue;
        // the filled part is clipped to its share of the frame width, at least one pixel
        if (value > 0 && (fillLength = ((fillBounds[2] - fillBounds[0]) * value) / maxValue) < 1)
            fillLength = 1;
        g.setClip(x + fillBounds[0], y + fillBounds[1], fillLength, fillBounds[3] - fillBounds[1]);
        sheet.drawFrame(g, fillAnim, fillFrame, x, y, flip, 0, 0);
        restoreClip(g, oldClip);
    }

    static final void drawResultScreen() {
        String title = new StringBuffer().append("").append(bonusItemCount).toString();
        int condition = 0;

        if (11 == sceneId) {
            // The condition holds only in scene 11, with bit value 4 of bonusTimerFlags set and
            // playerStats[9] at least Sprite.getMaxMana().
            condition = (0 != (actorTarget & 4)) ? 1 : 0;
            if (1 == condition)
                condition = (playerStats[9] >= Sprite.getMaxMana()) ? 1 : 0;
        }

        spriteSheets[16].drawFrame(graphics, 1, 0, 48, 48, 0, 0, 0);

        digitFont.drawString(graphics, title, 58, 43, 0);
        drawProgressBar(graphics, 88, 26, 1, 0, 0, 0, 0,
                (13 != currentStage && 14 != currentStage) ? playerStats[8] : 0,
                getMaxHp());
        // Both bars share position 88, 26, and the second draws over the first. While the condition
        // holds, the fill frame toggles every 4 counts of frameCounter: 0 to 3 give frame 0, 4 to 7
        // give frame 1.
        drawProgressBar(graphics, 88, 26, (condition != 0) ? 19 : 3,
                (condition != 0) ? (frameCounter >> 2) & 1 : 0, 2, 0, 0,
                playerStats[9], getMaxMana());

        graphics.setClip(0, 0, 320, 240);
    }

    static final void drawSpriteHud(Sprite ld) {
        Object str = null;
        int frameColor = 0xEEEEEE;
        int fillColor = 0xFF0000;
        if ((ld.kind == 0 && ld.actionId == 176)
                || (ld.kind == 23 && ld.actionId == 81 && ld.heldActor != null)) {
            Sprite.drawBar(graphics, ld.gaugeValue, ld.gaugeMax, ld.posX - cameraOffsetX, (ld.posY - cameraOffsetY) - 57, 50, 9, frameColor, fillColor);
        } else if ((ld.kind == 11 && ld.flags == 1 || (ld.kind == 23 && !ld.isDead()))
                && ld.actionId != 24 && ld.actionId != 21 && ld.actionId != 0) {
            int[] bnd = ld.bounds;
            // The health bar shows only while hp is positive and actionId is at most 130. It sits
            // 10 pixels above the top of bounds.
            if (ld.health > 0 && ld.actionId <= 130) {
                int posX;

                switch (ld.actionId) {
                    case 130:
                    case 125:
                        posX = (ld.bounds[0] + ld.bounds[2]) >> 1;
                        break;
                    default:
                        posX = ld.posX;
                }
                int maxHp = ld.getMaxHealth();
                int barColor;
                // green above half, blinking red and white below
                if (ld.health > maxHp >> 1) {
                    barColor = 0xAA00;
                } else {
                    // The colour flips with the parity of frameCounter.
                    barColor = (frameCounter % 2 == 0) ? 0xFF0000 : 0xFFFFFF;
                }
                Sprite.drawBar(graphics, ld.health, maxHp, posX - cameraOffsetX, bnd[1] - cameraOffsetY - 10, 40, 5, frameColor, barColor);
            }
        }
        if (ld.kind == 0 && ld.heldActor != null &&
                ld.heldActor.kind == 14 && countdown > 0 && promptFrames > 0) {
            Sprite.drawBar(graphics, countdown, promptFrames, 160, 214, 160, 16, 0xffffff, 0xD800);
        }
    }

    static final void prepareMapSheets(int index) throws Exception {
        if (0 == index) {
            selectResource(11);
            // The two sheets of each stage sit at stageSheets[2 * stage] and the entry after it.
            tileSheet = loadSheet(GameTables.stageSheets[(currentStage * 2) + 0]);
        } else if (1 == index) {
            backdropSheet = loadSheet(GameTables.stageSheets[(currentStage * 2) + 1]);
            closeResource();
        } else if (2 == index) {
            int tmp = 0;
            tileSheet.setStyle(0);
            tileSheet.buildPalette(0, 0, -1, -1);
            tileSheet.refresh();
        } else if (3 == index) {
            backdropSheet.setStyle(0);
            backdropSheet.buildPalette(0, 0, -1, -1);
            backdropSheet.refresh();
            backgroundCols = backdropSheet.getWidth(0) / 24;
            backgroundRows = backdropSheet.getHeight(0) / 24;
        }
        System.gc();
    }

    static final void collectGarbage() {
        System.gc();
    }

    static final void drawMap(int x, int y) {
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (y < 0)
            y += 24;

        backdropSheet.drawAt(graphics, 0, -x, -y, 0);
    }

    static final void drawMapTiles(int camera, int offset) {
        if (offset < 0)
            offset -= 24;
        int startX = camera / 24;
        int startY = offset / 24;
        int endX = (camera + 320 - 1) / 24;
        int endY = ((offset < 0 ? offset + 24 : offset) + 240 - 1) / 24;
        setClip(0, 0, 320, 240);
        // The shift only serves the first row; endY and the drawing positions use the real offset.
        if (offset < 0)
            offset += 24;

        int px = startX * 24 - camera;
        for (int l = startX; l <= endX; l++) {
            int py = startY * 24 - offset + 0;
            for (int h = startY; h <= endY; h++) {
                drawTile(graphics, px, py, l + h * mapWidth);
                py += 24;
            }
            px += 24;
        }
    }

    static final void drawTile(Graphics g, int x, int y, int cell) {
        if (cell < 0 || cell >= mapLayer.length) {
            sceneId = 19;
            return;
        }
        if ((mapLayer[cell] & 0xFF) == 255)
            return;
        int flags = 0;
        int tile = mapLayer[cell] & 0xFF;
        // two flip bits per cell, four cells per byte
        int attr = tileFlipBits[cell >> 2] & 0xFF;
        attr = (attr >> (3 - (cell & 3)) * 2) & 3;
        if (attr != 0) {
            if ((attr & 1) != 0)
                flags = 1;
            if ((attr & 2) != 0)
                flags |= 2;
        }
        tileSheet.drawAt(g, tile, x, y, flags);
    }

    public static final void addSprite(Sprite sprite) {
        // -98 marks a sprite with no saved slot, so removeSprite leaves slotStates alone for it.
        sprite.slot = -98;
        if (freeCount > 0) {
            activeSprites[freeSlots[--freeCount]] = sprite;
            return;
        }
        if (actorCount >= 600)
            return;
        activeSprites[actorCount++] = sprite;
    }

    public static final void removeSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (activeSprites[i] == sprite) {
                if (sprite.slot != -98) {
                    slotStates[sprite.slot] = -99;
                }
                switch (activeSprites[i].kind) {
                    case 11:
                    case 23:
                        animationTimer = 0;
                        if (null != playerActor && 3 == playerActor.actionId
                                && null != playerActor.linkedActor)
                            playerActor.stop(0);
                        killCount += 1;
                        break;
                }
                activeSprites[i].release();
                activeSprites[i] = null;
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    public static final Sprite findSpriteById(int id) {
        // playerActor is checked first because it is kept outside activeSprites.
        if (playerActor != null && playerActor.id == id) {
            return playerActor;
        }
        for (int i = 0; i < actorCount; i++) {
            if (activeSprites[i] != null && activeSprites[i].id == id) {
                return activeSprites[i];
            }
        }
        return null;
    }

    public static final void addOverlay(Sprite sprite) {
        if (scriptSpriteCount >= 10) {
            return;
        }
        scriptSprites[scriptSpriteCount++] = sprite;
    }

    public static final void clearOverlays() {
        for (int i = 0; i < scriptSpriteCount; i++) {
            scriptSprites[i] = null;
        }
        scriptSpriteCount = 0;
    }

    public static final Sprite findOverlay(int id) {
        for (int i = 0; i < scriptSpriteCount; i++) {
            if (scriptSprites[i] != null && scriptSprites[i].id == id) {
                return scriptSprites[i];
            }
        }
        return null;
    }

    // each sprite has a 16-byte record in the buffer
    public static final void saveSprite(Sprite sprite, int slot) {
        // Each slot holds shorts actionId, typeArg, x and y at offsets 0 to 6, then ints flags at 8
        // and timer at 12. Slot 3 spans bytes 48 to 63. Coordinates are cut to 16 bits.
        writeShort(savedSpriteData, slot * 16, (short) sprite.actionId);
        writeShort(savedSpriteData, slot * 16 + 2, (short) sprite.health);
        writeShort(savedSpriteData, slot * 16 + 4, (short) sprite.posX);
        writeShort(savedSpriteData, slot * 16 + 6, (short) sprite.posY);
        writeInt(savedSpriteData, slot * 16 + 8, sprite.flags);
        writeInt(savedSpriteData, slot * 16 + 12, sprite.timer);
    }

    public static final void loadSprite(Sprite sprite, int slot) {
        sprite.actionId = readShort(savedSpriteData, slot * 16);
        sprite.health = readShort(savedSpriteData, slot * 16 + 2);
        sprite.posX = readShort(savedSpriteData, slot * 16 + 4);
        sprite.posY = readShort(savedSpriteData, slot * 16 + 6);
        sprite.flags = readInt(savedSpriteData, slot * 16 + 8);
        sprite.timer = readInt(savedSpriteData, slot * 16 + 12);
    }

    /**
     * Makes one blank Sprite per record of spriteRecords. loadSprites walks the same records and
     * takes these by index, so both loops must step through records the same way.
     */
    static final void loadSpriteDefs(boolean isSaving) {
        short[] buf = new short[20];
        int pos = 0;
        loadedCount = 0;
        while (pos < spriteRecords.length) {
            byte fieldCount = spriteRecords[pos++];
            for (int i = 0; i < fieldCount; i++) {
                buf[i] = (short) ((spriteRecords[pos++] & 0xFF) + (spriteRecords[pos++] << 8));
            }
            loadedSprites[loadedCount++] = new Sprite();
        }
    }

    /**
     * When not restoring, clears slotStates and writes the starting fields of each needsSave
     * sprite into its slot. When restoring, skips slots marked -99 and reads the saved fields
     * back.
     */
    static final void loadSprites(boolean isSaving) {
        short[] buf = new short[20];
        int pos = 0;
        int spriteIndex = 0;
        int cacheIdx = 0;
        Sprite.resetPool();
        if (!isSaving) {
            for (int i = 0; i < 600; i++) {
                slotStates[i] = 0;
            }
        }
        while (pos < spriteRecords.length) {
            byte count = spriteRecords[pos++];
            for (int i = 0; i < count; i++) {
                buf[i] = (short) ((spriteRecords[pos++] & 0xFF) + (spriteRecords[pos++] << 8));
            }

            Sprite ld;
            ld = loadedSprites[cacheIdx];
            cacheIdx++;

            ld.loadFields(buf);
            if (ld.kind != 0) {
                ld.slot = spriteIndex++;
                if (!isSaving) {
                    if (ld.needsSave()) {
                        saveSprite(ld, spriteIndex - 1);
                    }
                } else {
                    if (slotStates[spriteIndex - 1] == -99)
                        continue;

                    if (ld.needsSave()) {
                        loadSprite(ld, spriteIndex - 1);
                    }
                }
            }
            ld.applyFields(buf);
            if (ld.kind == 0) {
                // Only the first kind-0 record becomes playerActor. Kind-0 sprites never enter
                // activeSprites.
                if (playerActor == null) {
                    playerActor = ld;
                }
            } else {
                addSprite(ld);
                activeSprites[actorCount - 1].slot = spriteIndex - 1;
            }
        }
        for (int i = 0; i < loadedCount; i++) {
            loadedSprites[i] = null;
        }
    }

    public static final void resetLevel() {
        resetCamera();
        dialogDef = null;
        Sprite.lastA = null;
        Sprite.lastB = null;
        Sprite.lastC = null;
        Sprite.lastD = null;
        Sprite.activeCount = 0;
        Sprite.pendingCount = 0;
        Sprite.pending = false;
        for (int i = 0; i < actorCount; i++) {
            if (activeSprites[i] != null) {
                activeSprites[i].release();
                activeSprites[i] = null;
            }
        }
        actorCount = 0;
        freeCount = 0;
        playerActor = null;
        lastSprite = null;
        focusObject = null;
        finishReset();
    }

    static final void loadStageData(int level) throws Exception {
        // Entry 0 becomes the record stream parsed at steps 36 and 106. Entry 7 is passed to
        // parseTriggerScripts at step 106.
        selectResource(GameTables.levelPacks[level]);
        byte[] records = readEntry(0);
        byte[] scripts = readEntry(7);
        closeResource();
        spriteRecords = records;
        triggerScripts = scripts;
    }

    static final void markNeededSheets() {
        short[] buf = new short[20];
        for (int i = 0; i < 26; i++)
            sheetNeeded[i] = 0;

        for (int i = 0; i < spriteRecords.length; ) {
            byte fieldCount = spriteRecords[i++];
            for (int j = 0; j < fieldCount; j++) {
                buf[j] = (short) ((spriteRecords[i + 0] & 0xFF) + (spriteRecords[i + 1] << 8));
                i += 2;
            }

            if (buf[0] < Sprite.spriteTypeIndex.length && Sprite.spriteTypeIndex[buf[0]] != -1)
                sheetNeeded[Sprite.spriteTypeIndex[buf[0]]] = 1;
        }
    }

    // runs one loading step; returns true once all steps are done
    static final boolean runLoadStep(int stepId) {
        try {
            if (stepId < 13) {
                System.gc();
            } else if (stepId == 13) {
                storeSaveState();
                persistSave(true);
            }
            if (stepId == 14) {
                loadStrings(1 + currentStage);
                return false;
            } else if (stepId == 15) {
                return false;
            } else if (stepId == 16) {
                loadMap(currentStage);
                return false;
            } else if (stepId == 20) {
                prepareMapSheets(0);
                return false;
            } else if (stepId == 23) {
                prepareMapSheets(1);
                return false;
            } else if (stepId == 27) {
                prepareMapSheets(2);
                return false;
            } else if (stepId == 31) {
                prepareMapSheets(3);
                return false;
            } else if (stepId == 35) {
                loadStageData(currentStage);
                return false;
            } else if (stepId == 36) {
                selectResource(1);
                markNeededSheets();
                return false;
            } else if (stepId > 36 && stepId < 89) {
                int offset;
                if ((offset = stepId - 37) % 2 != 0) {
                    System.gc();
                } else {
                    int index = offset / 2;
                    if (sheetNeeded[index] == 1) {
                        spriteSheets[index] = loadSheet(index);
                        refreshSheets();
                    }
                }
                return false;
            } else if (stepId == 89) {
                // Sheets 9 and 14 load for every level, whatever markNeededSheets found.
                if (spriteSheets[9] == null) {
                    spriteSheets[9] = loadSheet(9);
                    refreshSheets();
                }
                return false;
            } else if (stepId == 90) {
                if (spriteSheets[14] == null) {
                    spriteSheets[14] = loadSheet(14);
                    refreshSheets();
                }
                if (currentStage >= 1) {
                    if (null == spriteSheets[12]) {
                        spriteSheets[12] = loadSheet(12);
                        refreshSheets();
                    }
                }
                System.gc();
                return false;
            } else if (stepId == 94) {
                if (2 == currentStage) {
                    if (null == spriteSheets[5]) {
                        spriteSheets[5] = loadSheet(5);
                        refreshSheets();
                    }
                }
                System.gc();
                return false;
            } else if (stepId == 98) {
                if (currentStage == 4) {
                    if (spriteSheets[13] == null) {
                        spriteSheets[13] = loadSheet(13);
                        refreshSheets();
                    }
                }
                System.gc();
                return false;
            } else if (stepId == 102) {
                if (isSnowStage() && spriteSheets[23] == null) {
                    spriteSheets[23] = loadSheet(23);
                    refreshSheets();
                } else {
                    if (spriteSheets[24] == null)
                        spriteSheets[24] = loadSheet(24);
                    refreshSheets();
                    enableClouds();
                }
                particlesReady = false;
                closeResource();
                System.gc();
                return false;
            } else if (stepId < 106) {
                return false;
            } else if (stepId == 106) {
                loadSpriteDefs(false);
                loadSprites(false);
                parseTriggerScripts(triggerScripts);
                triggerScripts = null;
                return false;
            } else if (stepId > 106) {
                return true;
            }
            return false;
        } catch (Exception e1) {
        }
        return false;
    }

    static final void refreshSheets() {
        if (spriteSheets[24] != null) {
            spriteSheets[24].setAnim(0, 1);
            spriteSheets[24].buildPalette(0, 0, -1, -1);
            spriteSheets[24].refresh();
        }

        if (spriteSheets[16] != null) {
            spriteSheets[16].setAnim(0, 1);
            spriteSheets[16].buildPalette(0, 0, -1, -1);
            spriteSheets[16].refresh();
        }
        if (spriteSheets[9] != null) {
            spriteSheets[9].buildPalette(0, 15, -1, -1);
            spriteSheets[9].setAnim(0, 1);
            spriteSheets[9].buildPalette(0, 0, 14, -1);
            spriteSheets[9].refresh();
        }
        if (spriteSheets[13] != null) {
            spriteSheets[13].buildPalette(0, 0, -1, -1);
            spriteSheets[13].refresh();
        }
        if (spriteSheets[1] != null) spriteSheets[1].buildPalettes(1);
        if (spriteSheets[11] != null) spriteSheets[11].buildPalettes(2);
        if (spriteSheets[10] != null) {
            spriteSheets[10].buildPalette(0, 0, -1, -1);
            spriteSheets[10].refresh();
        }
        if (spriteSheets[3] != null) spriteSheets[3].buildPalettes(1);
        if (spriteSheets[2] != null) spriteSheets[2].buildPalettes(1);
        if (spriteSheets[21] != null) {
            spriteSheets[21].buildPalette(0, 0, -1, -1);
            spriteSheets[21].refresh();
        }
        if (spriteSheets[12] != null) {
            spriteSheets[12].buildPalette(0, 0, -1, -1);
            spriteSheets[12].refresh();
        }
        if (spriteSheets[23] != null) {
            spriteSheets[23].buildPalette(0, 0, -1, -1);
            spriteSheets[23].refresh();
        }
        if (spriteSheets[22] != null) spriteSheets[22].buildPalettes(2);
        if (spriteSheets[4] != null) spriteSheets[4].buildPalettes(2);

        if (spriteSheets[5] != null) {
            spriteSheets[5].buildPalette(0, 0, -1, -1);
            spriteSheets[5].refresh();
        }
        if (spriteSheets[6] != null) spriteSheets[6].buildPalettes(2);
        if (spriteSheets[7] != null) spriteSheets[7].buildPalettes(2);
        if (spriteSheets[15] != null) {
            spriteSheets[15].buildPalette(0, 0, -1, -1);
            spriteSheets[15].refresh();
        }
        if (spriteSheets[8] != null) {
            spriteSheets[8].buildPalette(0, 0, -1, -1);
            spriteSheets[8].refresh();
        }

    }

    static final void unloadLevel() {
        resetLevel();
        spriteRecords = null;
        freeTriggers();

        Sprite.resetPool();
        collectGarbage();
        clearMapData();
        tileSheet = null;
        backdropSheet = null;
        for (int i = 0; i < 26; i++) {
            if (spriteSheets[i] != null && i != 16 && i != 17 && i != 20 && i != 19 && i != 18 && i != 25)
                spriteSheets[i] = null;
        }
        for (int i = 0; i < 600; i++) {
            if (drawList[i] != null) {
                drawList[i].linkedActor = null;
                drawList[i] = null;
            }
        }
        for (int i = 1; i < 9; i++) {
            unloadStrings(i);
        }
        if (followedSprite != null)
            followedSprite.linkedActor = null;
        followedSprite = null;

        SpriteSheet.setParamCount(1);
        SpriteSheet.setParamCount(2);
        SpriteSheet.setParamCount(3);
        SpriteSheet.setParam(1, 30);
        SpriteSheet.setParam(2, 110);
        SpriteSheet.setParam(3, 0);
        System.gc();
        int i = 0;
        while (i++ < 1000)
            Thread.yield();
    }

    static final void restoreState(boolean restore) {
        resetActors();
        resetLevel();

        loadSpriteDefs(restore);
        loadSprites(restore);

        if (!restore) {
            clearMapData();
            System.gc();
            try {
                loadMap(currentStage);
            } catch (Exception e) {
            }
        }
        int tmp = 1;

        if (restore) {
            incrementStat(1);
            int oldY = stageStats[1];
            short activeSheetId;
            // A nonzero short at offset 15 of saveRecord means a saved position exists. A fresh
            // start writes 0 there.
            if ((activeSheetId = readShort(saveRecord, 15)) != 0) {
                playerActor.posX = readShort(saveRecord, 16);
                playerActor.posY = readShort(saveRecord, 18);
                playerActor.locked = (1 == readShort(saveRecord, 20));
                actorTarget = readShort(saveRecord, 22);
                Sprite.bonusTag = readShort(saveRecord, 24);
                stageStats[0] = readShort(saveRecord, 32);
                stageStats[3] = readShort(saveRecord, 34);
                stageStats[2] = readShort(saveRecord, 36) * 1000;
                stageStats[4] = readShort(saveRecord, 38);
                bonusItemCount = checkpointBonusItems;
                killCount = checkpointKills;
                lastSide = readByte(saveRecord, (74 + (1 * currentStage)));
                if (null != spriteSheets[22]) spriteSheets[22].setStyle(0);
                if (null != spriteSheets[4]) spriteSheets[4].setStyle(0);
                if (null != spriteSheets[6]) spriteSheets[6].setStyle(0);
                if (null != spriteSheets[7]) spriteSheets[7].setStyle(0);
                tmp = 0;
            } else {
                resetStats();
                // stageStats[1] keeps its value across resetStats when no saved position is found.
                stageStats[1] = oldY;
                bonusItemCount = 0;
                killCount = 0;
                lastSide = (0);
            }
        } else {
            resetStats();
            writeShort(saveRecord, 15, (short) 0);

            bonusItemCount = 0;
            killCount = (0);
            lastSide = (0);
        }
        Sprite.isOpen = false;
        Sprite.pendingList = null;
        Sprite.pendingMap = null;
        Sprite.pendingCount2 = 0;
        Sprite.pendingIndex = 0;
        Sprite.pendingFlag = -1;

        playerStats[8] = getMaxHp();
        playerStats[9] = getMaxMana();
        resetTriggers();
        resetScroll();
        changeScene(11);
        updateGame();
        updateGame();
        if (1 == tmp)
            updateLayout();

    }

    static final byte[] loadMapLayer(int resId) throws Exception {
        byte[] buf = readEntry(resId);

        seekEntry(resId + 1);
        mapWidth = readResourceShort();
        mapHeight = readResourceShort();
        return buf;
    }

    static final byte[] readResource(int resId) throws Exception {
        return readEntry(resId);
    }

    public static boolean firstOption;
    public static boolean secondOption;
    static int targetBarValue;
    static int targetBarMax;
    static boolean activeFlag;
    static int stepCount;
    public static int globalCount;
    public static int currentScene;
    static boolean loadingDone;
    static int[] primaryValues;
    static int[] secondaryValues;
    static int layerIndex;
    static int itemIndex;
    static int queueIndex;
    static int[] pageIndices;
    static int viewX;
    static int viewY;
    static byte[] extraBytes;
    static int tileW;
    static int tileH;
    static int pendingValue;
    static int[] tempValues;
    static int[] cachedValues;
    static int[] savedValues;
    static byte[] tempBytes;
    static byte[] savedBytes;
    static Sprite[] spritePool;
    static byte currentMode;
    static int bonusTimerFlags;
    static int barValue;
    static int barLimit;
    static int barStep;
    public static int bonusValue;
    public static int spawnCount;
    static int textLines;
    static int[] bounds;
    public static Sprite secondaryTarget;
    public static byte[] spriteStates;


  public static byte[][][] frameData;
  static boolean sceneFlag;
  static byte[] sceneBytes;
  static int sceneState;
  static int sceneStep;
  static int sceneTimer;
  static boolean menuFlag;
  static boolean redrawFlag;
  public static boolean[] optionFlags;
  public static int displayMode;
  public static long frameTime;
  public static int frameDelay;
  public static int frameCount;
  public static boolean suspended;
  static int idleFrames;
  static byte[] levelBytes;
  static int[] levelInts;
  static int mapPixelWidth;
  static int mapPixelHeight;
  static byte[] mapLayer;
  static byte[] mapData;
  static byte[] tileMap;
  static int scrollOffset;
  static int scrollLimit;
  static int[] sinTable;
  static String[][] stringTables;
  static InputStream packStream;
  static int currentFile;
  static int nextEntryIndex;
  static int entryLength;
  static int currentPack;
  static int currentEntry;
  static int[] entryOffsets;
  static int mapCursor;

  static final void loadMap(int levelIndex) throws Exception {
    selectResource(GameTables.levelPacks[levelIndex]);
    mapCells = loadMapLayer(1);
    mapLayer = loadMapLayer(4);
    tileFlipBits = readResource(6);
    mapWidthPx = mapWidth * 24;
    mapHeightPx = mapHeight * 24;
    closeResource();
    // tiles stored as -1 become 0
    for (int i = 0; i < mapCells.length; i++) {
      if (mapCells[i] == -1) {
        mapCells[i] = 0;
      }
    }
    cellUndoTop = -1;
  }

  static final void clearMapData() {
    mapLayer = null;
    tileFlipBits = null;
    mapCells = null;
  }

  public static final int getTile(int x, int y) {
    if (x >= 0 && x < mapWidth && y < mapHeight) {
      if (y < 0) {
        return 20;
      }
      return mapCells[x + y * mapWidth];
    }
    return 20;
  }

  public static final void setTile(int x, int y, int tile) {
    if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
      mapCells[x + y * mapWidth] = (byte) tile;
      return;
    }
  }

  static final void loadSinTable() throws Exception {
    selectResource(12);
    seekEntry(0);
    sinTable = new int[256];
    for (int i = 0; i < 256; i++) {
      sinTable[i] = readStreamInt();
    }
    closeResource();
  }

  // angle in degrees, table holds 256 steps per full turn
  public static final int sin(int angle) {
    for (; angle < 0; angle += 360) {}
    return sinTable[angle % 360 * 256 / 360];
  }

  public static final int cos(int angle) {
    return sin(90 - angle);
  }

  public static final int randomRange(int min, int max) {
    if (max != min) {
      int value;
      if ((value = random.nextInt()) < 0) {
        value *= -1;
      }
      return min + value % (max - min);
    }
    return max;
  }

  static final int nextRandom() {
    return random.nextInt();
  }

  // approximation of sqrt(dx * dx + dy * dy)
  public static final int approxDistance(int dx, int dy) {
    if (dx == 0 && dy == 0) {
      return 0;
    }
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int min = dx > dy ? dy : dx;
    return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
  }

  // maps a direction vector to one of seven sectors, 0 (up) to 6 (down)
  public static final int angleSector(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dx == 0) {
      if (dy > 0) {
        return 6;
      }
      return 0;
    }
    if (dy == 0) {
      return 3;
    }
    int slope;
    if ((slope = (dy << 8) / dx) < 0) {
      slope = -slope;
    }
    if (slope <= 90) {
      return 3;
    }
    if (slope <= 215) {
      if (dy > 0) {
        return 4;
      }
      return 2;
    }
    if (slope <= 443) {
      if (dy > 0) {
        return 5;
      }
      return 1;
    }
    if (dy > 0) {
      return 6;
    }
    return 0;
  }

  static final void preloadSprites(int[] ids) {
    try {
      int length = ids.length;
      selectResource(1);
      for (int i = 0; i < length; i++) {
        if (null == spriteSheets[ids[i]]) {
          spriteSheets[ids[i]] = loadSheet(ids[i]);
        }
      }
      closeResource();
      return;
    } catch (Exception e) {
      return;
    }
  }

  static final void freeSpriteSheets(int[] ids) {
    int length = ids.length;
    for (int i = 0; i < length; i++) {
      spriteSheets[ids[i]] = null;
    }
  }

  static final SpriteSheet loadSheet(int id) throws Exception {
    byte[] data;
    if ((data = readEntry(id)) == null) {
      return null;
    }
    SpriteSheet sheet = new SpriteSheet();
    sheet.load(data, 0);
    return sheet;
  }

  public static final SpriteSheet getSpriteSheet(int id) {
    if (id < 26 && id >= 0) {
      return spriteSheets[id];
    }
    return null;
  }

  static final void loadStrings(int table) throws Exception {
    Object data = null;
    selectResource(10);
    byte[] bytes = readEntry(table);
    closeResource();
    parseStrings(table, bytes);
  }

  static final void unloadStrings(int table) {
    freeStrings(table);
  }

  // little-endian count, then per string a little-endian length and UTF-8 bytes
  static final void parseStrings(int table, byte[] data) {
    if (data == null) {
      return;
    }
    int pos = 0;
    int count = (data[0] & 0xff) << 0 | (data[1] & 0xff) << 8;
    pos += 2;
    stringTables[table] = new String[count];
    for (int i = 0; i < count; i++) {
      int length = (data[pos] & 0xff) << 0 | (data[pos + 1] & 0xff) << 8;
      pos += 2;
      if (length > 0) {
        try {
          stringTables[table][i] = new String(data, pos, length, "UTF-8");
        } catch (Exception e) {}
        pos += length;
      }
    }
  }

  static final void freeStrings(int table) {
    stringTables[table] = null;
  }

  static final String getString(int table, int index) {
    return stringTables[table][index];
  }

  static final int writeByte(byte[] dst, int offset, int value) {
    dst[offset++] = (byte) value;
    return offset;
  }

  static final int writeShort(byte[] dst, int offset, short value) {
    dst[offset++] = (byte) (value & 0xff);
    dst[offset++] = (byte) (value >>> 8 & 0xff);
    return offset;
  }

  static final int writeInt(byte[] dst, int offset, int value) {
    dst[offset++] = (byte) (value & 0xff);
    dst[offset++] = (byte) (value >>> 8 & 0xff);
    dst[offset++] = (byte) (value >>> 16 & 0xff);
    dst[offset++] = (byte) (value >>> 24 & 0xff);
    return offset;
  }

  static final byte readByte(byte[] src, int offset) {
    return src[offset];
  }

  static final short readShort(byte[] src, int offset) {
    return (short) (src[offset++] & 0xff | (src[offset] & 0xff) << 8);
  }

  static final int readInt(byte[] src, int offset) {
    return src[offset++] & 0xff | (src[offset++] & 0xff) << 8 | (src[offset++] & 0xff) << 16 | (src[offset] & 0xff) << 24;
  }

  static final void selectResource(int pack) throws Exception {
    closeResource();
    currentPack = pack;
  }

  static final void closeResource() throws Exception {
    if (null != packStream) {
      packStream.close();
      packStream = null;
    }
    currentFile = -1;
    nextEntryIndex = 0;
    entryLength = 0;
    currentPack = -1;
    currentEntry = -1;
    entryOffsets = null;
  }

  // positions the stream at an entry of the open pack and returns its length
  static final int seekEntry(int index) throws Exception {
    byte[] header = {0, 0, 0, 0};
    if (currentPack >= 0) {
      currentEntry = Callbacks.packEntryBase[currentPack] + index;
      short fileIndex = Callbacks.entryLocations[currentEntry * 2 + 0];
      short entryIndex = Callbacks.entryLocations[currentEntry * 2 + 1];
      if (fileIndex < 0) {
        return -1;
      }
      if (fileIndex != currentFile || entryIndex <= nextEntryIndex) {
        if (null != packStream) {
          packStream.close();
          packStream = null;
        }
        packStream = loadResource("/" + Callbacks.resourceFiles[fileIndex]);
        nextEntryIndex = 0;
        packStream.read(header, 0, 1);
        int entryCount = header[0] & 0xff;
        if (null == entryOffsets) {
          entryOffsets = new int[100];
        }
        entryOffsets[0] = 1 + entryCount * 4;
        for (int i = 0; i < entryCount; i++) {
          packStream.read(header);
          entryOffsets[i + 1] = (header[0] & 0xff) << 24 | (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8
              | (header[3] & 0xff) << 0;
        }
      }
      packStream.skip(entryOffsets[entryIndex] - entryOffsets[nextEntryIndex]);
      int length = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
      currentFile = fileIndex;
      nextEntryIndex = entryIndex + 1;
      entryLength = length;
      return entryLength;
    }
    return -1;
  }

  static final byte[] readEntry(int index) throws Exception {
    Object result = null;
    entryLength = seekEntry(index);
    if (entryLength <= 0) {
      return null;
    }
    byte[] data = new byte[entryLength];
    packStream.read(data);
    return data;
  }

  static final int readStreamByte() throws Exception {
    return packStream.read();
  }

  static final int readResourceShort() throws Exception {
    return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8;
  }

  static final int readStreamInt() throws Exception {
    return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8 | ((readStreamByte() & 0xff) << 16 | (readStreamByte() & 0xff) << 24);
  }

  static final boolean isOutfitUnlocked(int bit) {
    if ((ownedOutfitBits & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  static final boolean isReservedBitSet(int bit) {
    return false;
  }

  static final boolean isWorldUnlocked(int bit) {
    if ((achievementBits & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  static final void unlockWorld(int bit) {
    achievementBits |= 1 << bit;
  }

  static final void markCurrentProgress() {
    markProgress(currentWorld, currentStage);
  }

  // two bits per world from bit 4: low bit for stage 0, high bit for stage 7
  static final void markProgress(int world, int stage) {
    if (0 == stage) {
      achievementBits |= 1 << 4 + world * 2;
      return;
    }
    if (8 == stage + 1) {
      achievementBits |= 1 << 4 + world * 2 + 1;
    }
  }

  static final boolean isLastStageReached(int world) {
    if ((achievementBits >> 4 + world * 2 & 3 & 2) != 0) {
      return true;
    }
    return false;
  }

  static final boolean isFirstStageReached(int world) {
    if ((achievementBits >> 4 + world * 2 & 3 & 1) != 0) {
      return true;
    }
    return false;
  }

  // resets progress and writes it to the record store
  static final void resetProgress() {
    resetSaveState();
    storeSaveState();
    persistSave(true);
    currentStage = 0;
    furthestStage = 0;
    currentWorld = 0;
    clearInts(playerStats);
  }

  static final void fillBytes(byte[] buf, byte value) {
    for (int i = 0; i < buf.length; i++)
      buf[i] = value;
  }

  static final void clearBytes(byte[] buf) {
    fillBytes(buf, (byte) 0);
  }

  static final void fillInts(int[] values, int value) {
    for (int i = 0; i < values.length; i++)
      values[i] = value;
  }

  static final void clearInts(int[] values) {
    fillInts(values, 0);
  }

  static final void readBytesFrom(byte[] dst, byte[] src, int offset) {
    for (int i = 0; i < dst.length; i++)
      dst[i] = readByte(src, offset + i * 1);
  }

  static final void readInts(int[] dst, byte[] src, int offset) {
    for (int i = 0; i < dst.length; i++)
      dst[i] = readInt(src, offset + i * 4);
  }

  static final void writeBytesTo(byte[] src, byte[] dst, int offset) {
    for (int i = 0; i < src.length; i++)
      writeByte(dst, offset + i * 1, src[i]);
  }

  static final void writeInts(int[] src, byte[] dst, int offset) {
    for (int i = 0; i < src.length; i++)
      writeInt(dst, offset + i * 4, src[i]);
  }

  static final void resetSaveState() {
    furthestStage = 0;
    currentWorld = 0;
    hubIntroSeen = 0;
    tipIndex = 0;
    wornOutfit = 0;
    ownedOutfitBits = 0x01;
    actorTimer = 0x01;
    achievementBits = 0x01;
    actorTarget = 0;
    checkpointBonusItems = 0;
    bonusItemCount = 0;
    checkpointKills = 0;
    killCount = 0;
    clearBytes(stageBytes);
    lastSide = 0;
    clearInts(experiencePoints);
    clearInts(totalKills);
    clearInts(modeClears);
    clearInts(moneyTotal);
    clearInts(totalPlaySeconds);
    healthUpgrade = 0;
    manaUpgrade = 0;
    attackUpgrade = 0;
  }

  static final void loadSaveState() {
    // furthestStage is capped at 7 however large the stored byte is.
    furthestStage = Math.min(7, readByte(saveRecord, 14));
    currentWorld = readByte(saveRecord, 8);
    hubIntroSeen = readByte(saveRecord, 63);
    tipIndex = readByte(saveRecord, 65);
    wornOutfit = readByte(saveRecord, 66);
    ownedOutfitBits = readShort(saveRecord, 68);
    actorTimer = readShort(saveRecord, 70);
    achievementBits = readShort(saveRecord, 72);
    actorTarget = readShort(saveRecord, 22);
    readBytesFrom(stageBytes, saveRecord, 74);
    readInts(experiencePoints, saveRecord, 82);
    readInts(totalKills, saveRecord, 94);
    readInts(modeClears, saveRecord, 106);
    readInts(moneyTotal, saveRecord, 118);
    readInts(totalPlaySeconds, saveRecord, 130);
    healthUpgrade = readInt(saveRecord, 24);
    manaUpgrade = readInt(saveRecord, 26);
    attackUpgrade = readInt(saveRecord, 28);
  }

  static final void storeSaveState() {
    writeByte(saveRecord, 14, furthestStage);
    writeByte(saveRecord, 8, currentWorld);
    writeByte(saveRecord, 63, hubIntroSeen);
    writeByte(saveRecord, 65, tipIndex);
    writeByte(saveRecord, 66, wornOutfit);
    writeShort(saveRecord, 68, (short) ownedOutfitBits);
    writeShort(saveRecord, 70, (short) actorTimer);
    writeShort(saveRecord, 72, (short) achievementBits);
    writeShort(saveRecord, 22, (short) actorTarget);
    writeBytesTo(stageBytes, saveRecord, 74);
    writeInts(experiencePoints, saveRecord, 82);
    writeInts(totalKills, saveRecord, 94);
    writeInts(modeClears, saveRecord, 106);
    writeInts(moneyTotal, saveRecord, 118);
    writeInts(totalPlaySeconds, saveRecord, 130);
    // These offsets overlap by two bytes, so each write covers the upper half of the one before; in
    // this order every value's low byte stays intact, and getUpgradeLevel and setUpgradeLevel use
    // only byte 0.
    writeInt(saveRecord, 24, healthUpgrade);
    writeInt(saveRecord, 26, manaUpgrade);
    writeInt(saveRecord, 28, attackUpgrade);
  }

  static final int getUpgradeLevel(int which) {
    switch (which) {
      case 0:
        return extractByte(attackUpgrade, 0);
      case 1:
        return extractByte(healthUpgrade, 0);
      case 2:
        return extractByte(manaUpgrade, 0);
      default:
        return 0;
    }
  }

  static final int setUpgradeLevel(int which, int value) {
    switch (which) {
      case 0:
        attackUpgrade = replaceByte(attackUpgrade, 0, value);
        return attackUpgrade;
      case 1:
        healthUpgrade = replaceByte(healthUpgrade, 0, value);
        return healthUpgrade;
      case 2:
        manaUpgrade = replaceByte(manaUpgrade, 0, value);
        return manaUpgrade;
      default:
        return 0;
    }
  }

  static final int extractByte(int value, int index) {
    return (value >> index * 8) & 0xFF;
  }

  static final int replaceByte(int value, int index, int byteVal) {
    value &= ~(0xFF << index * 8) & 0xFFFFFF;
    value |= (byteVal & 0xFF) << index * 8;
    return value;
  }

  public static final void persistSave(boolean doSave) {
    try {
      RecordStore recordStore = RecordStore.openRecordStore("/kodhx_cn.rms", true);
      // With no record yet, a load does nothing and saveRecord keeps its contents. A save adds
      // the first record, which later calls address as record 1.
      if (recordStore.getNumRecords() <= 0) {
        if (doSave) {
          recordStore.addRecord(saveRecord, 0, 180);
        } else {
          recordStore.closeRecordStore();
          return;
        }
      } else if (doSave) {
        recordStore.setRecord(1, saveRecord, 0, 180);
      } else {
        recordStore.getRecord(1, saveRecord, 0);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // maps a key code to its input bit
  static final int keyCodeToMask(int keyCode) {
    switch (keyCode) {
      case -7:
        return 131072;
      case -6:
        return 262144;
      case -5:
        return 65536;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 32768;
      case -1:
        return 16384;
      case 2:
      case 56:
      case 66:
      case 98:
        return 256;
      case 6:
      case 52:
      case 70:
      case 102:
        return 16;
      case 7:
      case 53:
      case 71:
      case 103:
        return 32;
      case 8:
      case 54:
      case 72:
      case 104:
        return 64;
      case 10:
      case 35:
      case 74:
      case 106:
        return 1024;
      case 13:
      case 48:
      case 77:
      case 109:
        return 1;
      case 14:
      case 57:
      case 78:
      case 110:
        return 512;
      case 18:
      case 49:
      case 82:
      case 114:
        return 2;
      case 20:
      case 50:
      case 84:
      case 116:
        return 4;
      case 21:
      case 42:
      case 85:
      case 117:
        return 2048;
      case 22:
      case 55:
      case 86:
      case 118:
        return 128;
      case 25:
      case 51:
      case 89:
      case 121:
        return 8;
      default:
        return 0;
    }
  }

  /**
   * Call once per frame. keysPressed holds keys pressed this frame, keysPrevHeld and keysDown keys
   * held, and keysReleased keys released this frame; idleFrames counts frames since the last press.
   */
  public static final void updateKeys() {
    if (keysPressed != 0) {
      idleFrames = 0;
    }
    idleFrames++;
    if (keysPrevHeld != keysDown) {
      holdFrames = -1;
    }
    if (keysPrevHeld != 0) {
      holdFrames++;
    }
    keysPrevHeld = keysDown;
    keysReleased = 0;
    keysPressed = 0;
  }

  public static final void pressKeys(int keyMask) {
    keysPressed |= keyMask;
    keysPrevHeld |= keysPressed;
    keysDown |= keysPressed;
  }

  public static final void releaseKeys(int keyMask) {
    keysReleased |= keyMask;
    keysDown &= ~keysReleased;
    keysPrevHeld &= ~keysReleased;
    keysPressed &= ~keysReleased;
  }

  protected final void keyPressed(int keyCode) {
    pressKeys(keyCodeToMask(keyCode));
  }

  protected final void keyReleased(int keyCode) {
    releaseKeys(keyCodeToMask(keyCode));
  }

  public static final boolean isKeyHeld(int keyMask) {
    return (keysPrevHeld & keyMask) != 0;
  }

  public static final boolean isKeyPressed(int keyMask) {
    return (keysPressed & keyMask) != 0;
  }

  public static final boolean anyKeyPressed() {
    return keysPressed != 0;
  }

  public static final void clearKeys() {
    keysReleased = 0;
    keysPressed = 0;
    keysPrevHeld = 0;
    keysDown = 0;
  }

  public static final void releaseKeysMask(int releaseMask) {
    keysReleased |= releaseMask;
    keysDown &= ~keysReleased;
    keysPrevHeld &= ~keysReleased;
    keysPressed &= ~keysReleased;
  }

  public static final void drawParticles() {
    if (!isRainStage() && !isSnowStage()) {
      return;
    }
    // Setup runs once; particlesReady must be cleared before another scene gets its own particles.
    // A snow stage gets 4 sprite particles, a rain stage 20 line particles.
    if (!particlesReady) {
      if (isSnowStage()) {
        particleCount = 4;
      } else {
        particleCount = 20;
      }
      for (int i = 0; i < particleCount; i++) {
        if (isSnowStage()) {
          if (particleSprites[i] == null) {
            particleSprites[i] = new Sprite();
            particleSprites[i].kind = 10234;
          }
          particleSprites[i].sheet = spriteSheets[23];
          particleSprites[i].setFlip(i & 1);
          particleX[i] = randomRange(0, 100) * 320 / 100;
          particleY[i] = randomRange(0, 100) * 240 / 100;
          particleSpeedY[i] = (byte) randomRange(3, 10);
          particleDriftX[i] = (byte) randomRange(-4, 4);
        } else {
          particleX[i] = i * 8;
          particleY[i] = randomRange(0, 100) * 240 / 100;
          particleSpeedY[i] = (byte) (10 + randomRange(0, 8));
          particleDriftX[i] = (byte) (7 + randomRange(0, 6));
        }
      }
      particlesReady = true;
    }
    graphics.setColor(-2368549);
    for (int i = 0; i < particleCount; i++) {
      particleY[i] += particleSpeedY[i];
      if (isSnowStage()) {
        particleX[i] -= particleDriftX[i];
      } else if (windTimer > 0) {
        particleX[i] += particleDriftX[i] < 0 ? -particleDriftX[i] : particleDriftX[i];
      } else {
        particleX[i] -= particleDriftX[i] < 0 ? -particleDriftX[i] : particleDriftX[i];
      }
      // Positions wrap into 0..320 by 0..240; on a snow stage a particle that wraps gets a new
      // speed and flip.
      boolean wrap = false;
      while (particleY[i] < 0) {
        wrap = true;
        particleY[i] += 240;
      }
      while (particleY[i] > 240) {
        wrap = true;
        particleY[i] -= 240;
      }
      while (particleX[i] > 320) {
        wrap = true;
        particleX[i] -= 320;
      }
      while (particleX[i] < 0) {
        wrap = true;
        particleX[i] += 320;
      }
      if (isSnowStage()) {
        if (wrap) {
          particleSpeedY[i] = (byte) randomRange(3, 10);
          particleDriftX[i] = (byte) randomRange(-4, 4);
          particleSprites[i].setFlip(particleDriftX[i] & 1);
        }
        particleSprites[i].draw(particleX[i], particleY[i], 0);
      } else {
        if (windTimer > 0) {
          graphics.drawLine(particleX[i], particleY[i], particleX[i] + 7, particleY[i] + 13);
        } else {
          graphics.drawLine(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);
        }
      }
    }
  }

  static final boolean isSnowStage() {
    if (currentStage == 2 || currentStage == 3) {
      return true;
    }
    return false;
  }

  static final boolean isRainStage() {
    if (currentStage == 5 || currentStage == 6 || currentStage == 7) {
      return true;
    } else {
      return false;
    }
  }

  static final void enableClouds() {
    cloudsEnabled = true;
  }

  static final void updateClouds() {
    if (!cloudsEnabled)
      return;

    cloudsDrifting = true;

    // windTimer counts toward zero by one each frame; at zero it is redrawn as 300 to 499 with a
    // random sign, so the direction holds for at least 300 frames.
    if (windTimer > 0) {
      windTimer--;
    } else if (windTimer < 0) {
      windTimer++;
    }
    while (windTimer == 0) {
      windTimer = GameCanvas.randomRange(300, 500);
      if (GameCanvas.nextRandom() < 0) {
        windTimer = -windTimer;
      }
    }
    if (cloudX == null) {
      cloudX = new int[10];
      cloudY = new int[10];
      cloudFrame = new int[10];
      for (int i = 0; i < 10; i++) {
        cloudX[i] = -1;
        cloudY[i] = -1;
        cloudFrame[i] = 0;
      }
    }
    if (cloudsDrifting) {
      if (GameCanvas.nextRandom() % 31 == 0) {
        int idx = randomRange(0, 10);
        if (cloudX[idx] == -1) {
          if (windTimer > 0) {
            // New clouds start 320 to 639 pixels upwind of the camera.
            cloudX[idx] = -(Math.abs(GameCanvas.nextRandom() % 320) + 320);
          } else {
            cloudX[idx] = (Math.abs(GameCanvas.nextRandom() % 320) + 320);
          }
          cloudX[idx] += cameraOffsetX;
          cloudY[idx] = GameCanvas.randomRange(180, 240);
          cloudFrame[idx] = cloudFrames[(Math.abs(GameCanvas.nextRandom() % cloudFrames.length))];
        }
      }
    }
    for (int i = 0; i < 10; i++) {
      if (cloudY[i] != -1) {
        if (cloudsDrifting) {
          if (windTimer > 0) {
            cloudX[i] += 2;
          } else {
            cloudX[i] -= 2;
          }
        }
        // Clouds move 2 pixels a frame downwind and are freed once they pass 640 pixels beyond
        // the camera.
        if ((windTimer > 0 && cloudX[i] - cameraOffsetX > 640) ||
            (windTimer < 0 && cloudX[i] - cameraOffsetX < -640)) {
          cloudX[i] = -1;
          cloudY[i] = -1;
        } else {
          spriteSheets[20 + 4].drawFrame(graphics, cloudFrame[i], 0, cloudX[i] - cameraOffsetX, cloudY[i], 0, 0, 0);
        }
      }
    }
  }

  public final String getContentType(int idx) {
    return mimeTypes[idx];
  }

  public final int getSoundType(int idx) {
    return soundTypes[idx];
  }

  static final void initEffects() {
    audioPlayer = new SoundPlayer(instance);
    try {
      audioPlayer.init(25);
    } catch (Exception e) {
    }
  }

  static final void playEffect(int channel, int sound) {
    // No sound plays until soundEnabled is set; ids outside 0 to 24 are ignored.
    if (!soundEnabled) {
      return;
    } else {
      if (sound >= 0 && sound < 25) {
        audioPlayer.queuePlay(channel, sound, soundSpecs[sound][1], soundSpecs[sound][2], soundSpecs[sound][3]);
      }
    }
  }

  static final void playOnMusicChannel(int sound) {
    playEffect(1, sound);
  }

  static final void playOnEffectChannel(int sound) {
    playEffect(0, sound);
  }



    static int loadStep;
    static int loadTotal;
    static int resourceId;
    static boolean isPaused;
    static boolean isRunning;
    static int tickCount;
    static int[] keyStates;
    static int menuItemCount;
    static int menuScroll;
    static int menuCursor;
    static byte[] textData;
    static int[] textOffsets;
    static int menuTop;
    static byte[] langData;
    static int[] soundQueue;
    static int scrollX;
    static int scrollY;
    static int animTimer;
    static int stageIndex;
    static int levelId;
    static byte[] saveBuffer;
    static byte introSeen;
    static byte selectedOutfit;
    static int panelWidth;
    static int panelHeight;
    static byte[] tileFlags;
    static int[] clearCounts;
    static int[] killCounts;
    static int[] money;
    static int[] playTime;
    static int fadeLevel;
    static int fadeSpeed;
    static int fadeColor;
    static Sprite trackedSprite;
    static int cameraTargetX;
    static int cameraTargetY;
    public static int screenOffsetX;
    public static int screenOffsetY;
    static int healItemUses;
    static int popupTextId;
    static int selectedIndex;
    static int pageIndex;
    static int helpScroll;
    static int subState;
    static int modeIndex;
    static Sprite animSprite;
    static int menuType;
    static int previousScreen;
    static int levelOffset;
    static int[] layoutMetrics;
    static int[][] modeTable;
    static int[][] itemEffects;

    static final void stopChannel( int soundId )
    {
        audioPlayer.queueStop( soundId );
    }

    static final void stopAllSounds()
    {
        try{ audioPlayer.stopAll(); }
        catch( Exception e ){ }
    }

    static final void pauseAll()
    {
        audioPlayer.queueStop( 0 );
        audioPlayer.queuePause( 1 );
    }

    static final void restartAudio()
    {
        if( audioPlayer != null )
            audioPlayer.restartThread();
    }

    static final void resumeMusic()
    {
        audioPlayer.queueResume( 1 );
    }

    static final void releaseAudio()
    {
        try{ audioPlayer.release(); }
        catch( Exception e ){ }
    }

    static final boolean isSoundActive( int soundId )
    {
        // The channel is the first entry of the sound's soundSpecs row.
        byte channel = soundSpecs[soundId][0];
        boolean started = false;
        try{ started = audioPlayer.isStarted( channel ); }catch( Exception e ){ }
        return audioPlayer.getCurrentSound( channel ) == soundId && started;
    }

    // Replaces "#x" tokens: #1 rank name, #2/#3 value, #A..#H inline icon
    static final String expandTokens( String str )
    {
        String result = new String();
        char[] chars = str.toCharArray();
        int length = chars.length;
        int start = 0;
        int pos;
        for ( pos = 0; pos < length; pos++ )
        {
            if ( '#' == chars[pos] && pos + 1 < length )
            {
                result += str.substring( start, pos );
                pos++;
                switch( chars[pos] )
                {
                    case '1':
                        result += getText( 14 + getRankIndex() );
                        break;
                    case '2':
                    case '3':
                        result += experiencePoints[0];
                        break;
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'D':
                    case 'E':
                    case 'F':
                    case 'G':
                    case 'H':
                    {
                        int iconIndex = chars[pos] - 'A';
                        result += ( 1 == pos ) ? "\n" : "\n\n\n\n";
                        drawIcon( 25, GameTables.helpIconFrames[iconIndex], GameTables.helpIconX[iconIndex], GameTables.helpIconY[iconIndex], 0,0,0 );
                        break;
                    }
                    default:
                        break;
                }
                start = pos + 1;
            }
        }

        return result + str.substring( start, pos );
    }

    static final void drawBackground( int imageIndex, int titleId )
    {
        // Index 0 selects titleImage and index 1 selects menuImage.
        Image[] images = { titleImage, menuImage };
        if( null != images[imageIndex] )
        {
            graphics.drawImage( images[imageIndex], 0, 0, 0 );
        }
        else
        {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 320, 240 );
        }
        if( titleId >= 0 )
        {
            fontSmall.setStyle( 5 );
            fontSmall.drawString( graphics, getText( titleId ), 160, 15, 3 );
        }
    }

    static final void showItem( int x, int y, int sheet, int action, boolean flipped, int loops )
    {
        if( null == animSprite )
        {
            animSprite = Sprite.create( 8 );
            animSprite.id = -1;
            animSprite.zOrder = 0;
            animSprite.kind = 8;
            animSprite.layer = 301;
        }
        animSprite.sheet = spriteSheets[sheet];
        animSprite.setAction( action );
        animSprite.posX = x;
        animSprite.posY = y;
        animSprite.mirrored = flipped;
        animSprite.repeatsLeft = loops;
        animSprite.repeatCount = loops;
    }

    // Draws and advances the animation; true once it has played out
    static final boolean updateAnimation()
    {
        if( null != animSprite && null != animSprite.sheet )
        {
            animSprite.sheet.setStyle( 0 );
            animSprite.paint( 0, 0 );
            if( animSprite.repeatsLeft <= 0 && animSprite.repeatCount > 0 )
            {
                return true;
            }
            animSprite.advanceFrame();
            if( animSprite.isLastFrame() && animSprite.repeatCount > 0 )
            {
                animSprite.repeatsLeft--;
            }
            return false;
        }
        return true;
    }

    static final int getAnimationAction()
    {
        if( null == animSprite )
        {
            return -1;
        }
        return animSprite.actionId;
    }

    static final int getNextUpgradeCost( int type )
    {
        return getUpgradeCost( type, -1 );
    }

    static final int getUpgradeCost( int type, int level )
    {
        switch( type )
        {
            case 0:
            case 1:
            case 2:
                if( -1 == level )
                {
                    level = getUpgradeLevel( type ) + 1;
                }
                break;
            case 3:
                break;
            default:
                return -1;
        }
        int limit = outfitCostTable.length - type;
        if( -1 == level )
        {
            level = pageTotal;
        }
        if( level >= limit )
        {
            return -1;
        }
        return getTableValue( type, level, 0 );
    }

    /**
     * Maps each upgrade type to its table, row and column. Types 0 to 2 read upgradeTable counted
     * from columns 5, 1 and 3; type 3 reads outfitCostTable at row 3 + level. Example: type 0,
     * column 0 reads upgradeTable[level][5].
     */
    static final int getTableValue( int type, int level, int column )
    {
        int[][][] tables = { upgradeTable, upgradeTable, upgradeTable, outfitCostTable };
        int[] rows = { level, level, level, type + level };
        int[] columns = { 5 - column, 1 - column, 3 - column, column };
        switch( type )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                if( rows[type] >= 0 && rows[type] < tables[type].length && columns[type] >= 0 && columns[type] < tables[type][rows[type]].length )
                {
                    return tables[type][rows[type]][columns[type]];
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Returns the index of the last rank whose threshold experiencePoints[0] has reached. Below the
     * first threshold it returns -1, and at or past the last threshold it returns the final index.
     */
    static final int getRankIndex()
    {
        for( int i = 0; i < rankTable.length; i++ )
        {
            if( experiencePoints[0] < rankTable[i][0] )
            {
                return i - 1;
            }
        }
        return rankTable.length - 1;
    }

    // Draws a current value and, when higher, an arrow and the next value
    static final void drawValueUpgrade( int row, int x, int y, int nextX, int nextY, int arrowX, int arrowY, int current, int next )
    {
        fontSmall.setStyle( 2 );
        fontSmall.drawString( graphics, "" + current, x, y, 0 );
        if( next > current )
        {
            drawIcon( 20, 18, arrowX, arrowY, 0, 0, 0 );
            fontSmall.setStyle( 2 );
            fontSmall.drawString( graphics, "" + next, nextX, nextY, 0 );
        }
    }

    static final void drawUpgradeScreen()
    {
        boolean outfitMenu = 53 == getMenuId();
        int[] levels = { 0, 0, 0 };
        int[] columns = { 4, 0, 2 };
        int[] currentValues = { 0, 0, 0 };
        int[] nextValues = { 0, 0, 0 };
        drawCommandBar( graphics, true, true, 0, 3 );
        int rowHeight = layoutParams[4];
        int rowY = layoutParams[2];
        for( int i = 0; i < 3; i++ )
        {
            levels[i] = getUpgradeLevel( i );
        }
        for( int i = 0; i < 3; i++ )
        {
            currentValues[i] = upgradeTable[levels[i]][columns[i]];
            if( levels[i] + 1 < upgradeTable.length )
            {
                nextValues[i] = upgradeTable[levels[i] + 1][columns[i]];
            }
            else
            {
                nextValues[i] = -1;
            }
        }
        for( int i = 0; i < 3; i++ )
        {
            drawValueUpgrade( i, 140, rowY - 6, 200, rowY - 6, 185, rowY + 0, currentValues[i], nextValues[i] );
            rowY += rowHeight;
        }
        if( outfitMenu )
        {
            drawIcon( 20, 21, layoutParams[1], 120, 0, 0, 0 );
            drawIcon( 20, 13, 12, 119, 0, 0, 0 );
        }
        drawOutfitSelector( outfitMenu );
    }

    static final void drawOutfitSelector( boolean active )
    {
        graphics.setColor( 13684944 );
        graphics.drawRect( GameTables.outfitBox[0], GameTables.outfitBox[1], GameTables.outfitBox[2], GameTables.outfitBox[3] );
        spriteSheets[0].setStyle( pageTotal );
        drawIcon( 0, 0, 171, 148, 0, 0, 0 );
        if( active )
        {
            drawIcon( 20, 11, 133, 121, 0, 0, 0 );
            drawIcon( 20, 12, 198, 121, 0, 0, 0 );
        }
        fontSmall.setStyle( active ? 0 : 2 );
        fontSmall.drawString( graphics, getText( 53 ), GameTables.menuLayouts[9][1] + GameTables.menuLayouts[9][5], 115, 0 );
        fontSmall.drawString( graphics, ( pageTotal + 1 ) + "/" + 16, GameTables.menuLayouts[9][1] + GameTables.menuLayouts[9][5] + 37, 115, 0 );
        if( 53 == getMenuId() && isOutfitUnlocked( pageTotal ) )
        {
            drawIcon( 20, 20, 184, 91, 0, 0, 0 );
            fontSmall.setStyle( 5 );
            if( wornOutfit == pageTotal )
            {
                setSoftKeys( -1, 1 );
                fontSmall.drawString( graphics, getText( 163 ), 25, 217, 6 );
                return;
            }
            fontSmall.drawString( graphics, getText( 164 ), 25, 217, 6 );
        }
    }

    static final void drawStats( int textId )
    {
        drawStatsPanel( textId, false );
    }

    static final void drawStatsPanel( int textId, boolean interactive )
    {
        int[] labelIds = { 8, 9, 10, 11, 12, 13 };
        String[] values = { null, null, null, null, null, null };
        int[][] styles = { { 5, 0, 0, 0, 0, 0 }, { 5, 4, 4, 4, 4, 4 } };
        // sceneId 9 selects the first style set, which also leaves out the row icons below.
        int styleSet = 9 == sceneId ? 0 : 1;
        fillAlphaRect( graphics, -1, 28, 320, 130, -1073741824 );
        graphics.setColor( 16777215 );
        graphics.drawRect( -1, 28, 320, 130 );
        values[0] = getText( 14 + getRankIndex() );
        values[1] = "" + experiencePoints[0];
        values[2] = "" + modeClears[0];
        values[3] = "" + totalKills[0];
        values[4] = "" + moneyTotal[0];
        values[5] = formatTime( totalPlaySeconds[0] );
        int rowY = 40;
        for( int i = 0; i < labelIds.length; i++ )
        {
            fontSmall.setStyle( 0 );
            fontSmall.drawString( graphics, getString( 0, labelIds[i] ), 10, rowY, 20 );
            fontSmall.setStyle( styles[styleSet][i] );
            fontSmall.drawString( graphics, values[i], 140, rowY, 20 );
            rowY += 20;
        }
        if( 0 != styleSet )
        {
            int iconY = 51;
            for( int i = 0; i < GameTables.statIconX.length; i++ )
            {
                drawIcon( 20, 16, GameTables.statIconX[i], iconY, 0, 0, 0 );
                iconY += 20;
            }
        }
        if( textId >= 0 )
        {
            drawHelpPanel( textId, interactive );
        }
    }

    static final void drawHelp( int textId )
    {
        drawHelpPanel( textId, false );
    }

    static final void drawHelpPanel( int textId, boolean interactive )
    {
        String text = null;
        int[] clip = { 0, 0, 0, 0 };
        fillAlphaRect( graphics, 0, 170, 320, 70, -1073725344 );
        graphics.setColor( 7829367 );
        graphics.drawRect( 0, 170, 320, 0 );
        drawIcon( 19, 8, 280, 240, 0, 0, 0 );
        int lineCount = 0;
        fontSmall.setStyle( 0 );
        switch( textId )
        {
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                text = expandTokens( getText( textId ) );
                break;
            // For text 136 (the difficulty menu) the highlighted difficulty picks the message: cleared
            // keeps 136, started picks 138 + (selection - 1), and otherwise 137.
            case 136:
            {
                int selection = getMenuSelection();
                if( isLastStageReached( selection ) )
                {
                    textId = 136;
                    break;
                }
                if( isFirstStageReached( selection ) )
                {
                    textId = 138 + ( selection - 1 );
                    text = expandTokens( getText( textId ) );
                    break;
                }
                textId = 137;
                break;
            }
            default:
                break;
        }
        if( textId >= 0 )
        {
            if( null == text )
            {
                text = getText( textId );
            }
            saveClip( graphics, clip );
            graphics.setClip( 5, 175, 220, fontSmall.linesForHeight( 58 ) * fontSmall.getLineHeight() );
            lineCount = fontSmall.drawWrapped( graphics, text, 5, 175 - fontSmall.getLineHeight() * helpScroll, 20, 220 );
            restoreClip( graphics, clip );
        }
        if( interactive )
        {
            // Confirm pages down through the text, wrapping to the top
            if( isKeyPressed( Sprite.KEY_FIRE ) )
            {
                if( helpScroll + fontSmall.linesForHeight( 58 ) < lineCount )
                {
                    helpScroll += fontSmall.linesForHeight( 58 );
                    // Clearing the key just tested stops later input handling in this frame from
                    // reacting to the same press.
                    keysPressed &= ~Sprite.KEY_FIRE;
                }
                else
                {
                    helpScroll = 0;
                }
            }
            if( isKeyPressed( 131072 ) )
            {
                helpScroll = 0;
            }
            drawIcon( 20, 5, 230, 220, 0, 0, 0 );
        }
    }

    static final void drawModeSelect()
    {
        drawBackground( 1, 7 );
        int x = 90;
        int y = 190;
        for( int i = 0; i < 4; i++ )
        {
            int mode = ( i + modeIndex + 1 + 4 ) % 4;
            int frame;
            if( getFurthestStage() >= levelIndices[mode] )
            {
                frame = modeIcons[mode];
            }
            else
            {
                frame = 0;
            }
            spriteSheets[19].setStyle( 3 == i ? 0 : 1 );
            drawIcon( 19, frame, x, y, 0, 0, 0 );
            x -= 2;
            y += 2;
        }
        spriteSheets[19].setStyle( 0 );
        drawIcon( 20, 11, 18, 120, 0, 0, 0 );
        drawIcon( 20, 12, 152, 120, 0, 0, 0 );
    }

    static final int getModeForScore( int value )
    {
        for( int i = 0; i <= 4; i++ )
        {
            if( value < levelIndices[i] )
            {
                return i - 1;
            }
        }
        return 0;
    }

    static final void updateMenuScreen()
    {
        setSoftKeys( 0, 1 );
        switch( stateId )
        {
            case 0:
            {
                preloadSprites( new int[]{ 19, 20 } );
                if( isWorldUnlocked( 1 ) )
                {
                    openMenuAt( 2 );
                    stateId = 19;
                }
                else
                {
                    stateId = 20;
                }
                stopChannel( 1 );
                playOnMusicChannel( 4 );
                return;
            }
            case 1:
            {
                freeSpriteSheets( new int[]{ 0, 19 } );
                stopAllSounds();
                return;
            }
            case 12:
            {
                if( isKeyPressed( 131072 ) )
                {
                    openMenuAt( 5 );
                    stateId = 16;
                    return;
                }
                if( isKeyPressed( 327712 ) )
                {
                    if( getFurthestStage() >= levelIndices[modeIndex] )
                    {
                        openMenuAt( 6 );
                        stateId = 13;
                        return;
                    }
                }
                else if( isKeyPressed( Sprite.KEY_LEFT ) )
                {
                    modeIndex--;
                }
                else if( isKeyPressed( Sprite.KEY_RIGHT ) )
                {
                    modeIndex++;
                }
                if( modeIndex < 0 )
                {
                    modeIndex = 3;
                }
                else if( modeIndex >= 4 )
                {
                    modeIndex = 0;
                }
                drawModeSelect();
                if( getFurthestStage() >= levelIndices[modeIndex + 1] )
                {
                    fontSmall.setStyle( 3 );
                    fontSmall.drawString( graphics, getString( 0, 82 ), 90, 209, 3 );
                }
                fontSmall.setStyle( 0 );
                fontSmall.drawString( graphics, ( modeIndex + 1 ) + "/" + 4, 250, 204, 24 );
                int descriptionId = getFurthestStage() >= levelIndices[modeIndex] ? 67 + modeIndex : 71;
                fontSmall.drawWrapped( graphics, getString( 0, descriptionId ), 180, 37, 20, 120 );
                String requirement = getString( 0, 159 ) + rewardTable[modeIndex][2];
                int style;
                if( getFurthestStage() >= levelIndices[modeIndex] )
                {
                    style = 2;
                    setSoftKeys( 0, 1 );
                }
                else
                {
                    style = 4;
                    setSoftKeys( -1, 1 );
                }
                fontSmall.setStyle( style );
                fontSmall.drawString( graphics, requirement, 160, 232, 33 );
                return;
            }
            case 13:
                drawModeSelect();
                fontSmall.setStyle( 0 );
                fontSmall.drawString( graphics, getString( 0, 73 ), 238, 37, 17 );
                handleMenuInput();
                if( 14 == stateId )
                {
                    return;
                }
                break;
            case 14:
                drawModeSelect();
                setSoftKeys( -1, -1 );
                if( updateAnimation() )
                {
                    animSprite = null;
                    System.gc();
                    currentStage = levelIndices[modeIndex] + itemSelected;
                    writeShort( saveRecord, 15, (short) 0 );
                    changeScene( 10 );
                    return;
                }
                if( null != animSprite && null != animSprite.sheet && 2 == animSprite.frameIndex && 0 == animSprite.frameTick )
                {
                    playEffect( 22 );
                }
                return;
            case 15:
                drawBackground( 1, 58 );
                fillAlphaRect( graphics, 0, 28, 320, 130, -1073741824 );
                graphics.setColor( 7829367 );
                graphics.drawRect( -1, 28, 320, 130 );
                setSoftKeys( 0, 1 );
                if( 9 == currentMenuId )
                {
                    drawUpgradeScreen();
                    if( -1 == messageId )
                    {
                        cursorY = getMenuSelection();
                    }
                    drawHelp( 41 + cursorY );
                    int cost = -1;
                    switch( getMenuId() )
                    {
                        case 53:
                            if( isOutfitUnlocked( pageTotal ) )
                            {
                                break;
                            }
                            cost = getUpgradeCost( 3, pageTotal );
                            // falls through
                        default:
                            if( -1 == cost )
                            {
                                cost = getNextUpgradeCost( getMenuSelection() );
                            }
                            fontSmall.setStyle( 0 );
                            if( cost > 0 )
                            {
                                fontSmall.drawString( graphics, getText( 54 ), 25, 217, 6 );
                                fontSmall.drawString( graphics, getText( 55 ), 25, 230, 6 );
                                fontSmall.drawString( graphics, getText( 156 ) + moneyTotal[0], 100, 230, 6 );
                                int style;
                                if( moneyTotal[0] >= cost )
                                {
                                    style = 3;
                                }
                                else
                                {
                                    style = 4;
                                }
                                fontSmall.setStyle( style );
                                fontSmall.drawString( graphics, getText( 156 ) + cost, 100, 217, 6 );
                            }
                            else
                            {
                                if( 53 != getMenuId() )
                                {
                                    fontSmall.setStyle( 3 );
                                    fontSmall.drawString( graphics, getText( 162 ), 25, 217, 6 );
                                }
                                setSoftKeys( -1, 1 );
                            }
                            break;
                    }
                    // While a popup is open, only confirm is handled; it selects menu item
                    // dialogTextId - 50 and closes the popup.
                    if( -1 != messageId )
                    {
                        setSoftKeys( -1, -1 );
                        graphics.setColor( 0 );
                        graphics.fillRect( 0, 80, 320, 80 );
                        graphics.setColor( 61688 );
                        graphics.drawRect( 0, 80, 319, 80 );
                        fontSmall.setStyle( 2 );
                        fontSmall.drawString( graphics, getString( 0, messageId ), 160, 100, 17 );
                        showHint( 140 );
                        if( isKeyPressed( Sprite.KEY_FIRE ) )
                        {
                            selectMenuItem( dialogTextId - 50 );
                            messageId = -1;
                            return;
                        }
                        break;
                    }
                    if( 53 == getMenuId() )
                    {
                        if( isKeyPressed( Sprite.KEY_LEFT ) )
                        {
                            pageTotal = ( pageTotal - 1 + 16 ) % 16;
                        }
                        else if( isKeyPressed( Sprite.KEY_RIGHT ) )
                        {
                            pageTotal = ( pageTotal + 1 ) % 16;
                        }
                        if( isOutfitUnlocked( pageTotal ) && (byte) pageTotal != wornOutfit && isKeyPressed( 327712 ) )
                        {
                            wornOutfit = (byte) pageTotal;
                            writeByte( saveRecord, 66, wornOutfit );
                        }
                    }
                    handleMenuInput();
                    return;
                }
                handleMenuInput();
                return;
            case 16:
                if( isKeyPressed( 131072 ) )
                {
                    openMenuAndWait( 1 );
                    return;
                }
                drawBackground( 1, 7 );
                drawStats( -1 );
                handleMenuInput();
                return;
            case 17:
                setSoftKeys( -1, 1 );
                drawBackground( 1, 7 );
                drawStatsPanel( cursorY, true );
                if( isKeyPressed( 131072 ) )
                {
                    openMenuAndWait( 1 );
                    return;
                }
                if( isKeyPressed( Sprite.KEY_FIRE ) )
                {
                    cursorY++;
                    if( cursorY > pageTotal )
                    {
                        hubIntroSeen = 1;
                        writeByte( saveRecord, 63, hubIntroSeen );
                        openMenuAt( 5 );
                        stateId = 16;
                        return;
                    }
                }
                break;
            case 18:
                if( !isKeyPressed( 131072 ) && cursorY <= pageTotal )
                {
                    drawBackground( 1, -1 );
                    updateScroll();
                    drawLabel( graphics, GameTables.bounds[0], GameTables.bounds[1], GameTables.bounds[2], GameTables.bounds[3], 20, 0 );
                    setSoftKeys( -1, 1 );
                    return;
                }
                cursorY = 19;
                pageTotal = 31;
                stateId = 17;
                message = null;
                return;
            case 19:
                drawBackground( 1, 132 );
                drawHelp( 136 );
                handleMenuInput();
                return;
            case 20:
                if( 0 == hubIntroSeen )
                {
                    prepareHintText( 6 );
                    stateId = 18;
                    return;
                }
                if( isWorldUnlocked( 1 ) )
                {
                    cursorY = 37;
                }
                else
                {
                    cursorY = 35;
                }
                pageTotal = cursorY = randomRange( 32, cursorY );
                stateId = 17;
                return;
            default:
                break;
        }
    }

    static final void updateTitleScreen()
    {
        int[] resources = { 18, 19 };
        switch( stateId )
        {
            case 0:
                resetMenuState();
                preloadSprites( resources );
                setSoftKeys( -1, -1 );
                stateId = 2;
                return;
            case 1:
                return;
            case 2:
            case 111:
                graphics.setClip( 0, 0, 320, 240 );
                drawBackground( 1, -1 );
                drawStatsPanel( 38, true );
                if( isKeyPressed( 327712 ) )
                {
                    // currentStage cycles through 0 to 7. Wrapping back to 0 changes to scene 17
                    // instead of mode select.
                    currentStage = ( currentStage + 1 ) % 8;
                    if( 0 == currentStage )
                    {
                        changeScene( 17 );
                        return;
                    }
                    changeScene( 9 );
                    modeIndex = getModeForScore( currentStage );
                    stateId = 12;
                    stopChannel( 1 );
                    playOnMusicChannel( 4 );
                    return;
                }
                break;
            default:
                break;
        }
    }

    static final boolean isTargetWaiting()
    {
        if( focusObject != null && !focusObject.isActive() && focusObject.repeatCount == 4 )
        {
            return true;
        }
        return false;
    }

    static final boolean isTargetFinished()
    {
        if( dialogDef != null && dialogDef.isFinished() )
        {
            return true;
        }
        return false;
    }

    // Actions that cost mana
    static final boolean isSkillAction()
    {
        switch( playerActor.actionId )
        {
            case 80:
            case 166:
            case 169:
            case 230:
                return true;
            default:
                return false;
        }
    }

    static final boolean hasManaForSkill()
    {
        boolean enough;
        if( !isSkillAction() )
        {
            enough = true;
        }
        else
        {
            enough = playerStats[9] >= getSkillCost();
        }
        return enough;
    }

    static final void consumeSkillMana()
    {
        if( !isSkillAction() )
        {
            return;
        }
        playerStats[9] -= getSkillCost();
        if( playerStats[9] < 0 )
        {
            playerStats[9] = 0;
        }
    }

    // Restores mana every 12 frames, capped at the maximum
    static final void regenerateMana()
    {
        if( frameCounter % 12 == 0 )
        {
            playerStats[9] += getManaRegen();
            if( playerStats[9] > getMaxMana() )
            {
                playerStats[9] = getMaxMana();
            }
        }
    }

    static final int getMaxHp()
    {
        return upgradeTable[getUpgradeLevel( 1 )][0];
    }

    static final int getMaxMana()
    {
        return upgradeTable[getUpgradeLevel( 2 )][2];
    }

    static final int getAttack()
    {
        return upgradeTable[getUpgradeLevel( 0 )][4];
    }

    static final int getSkillCost()
    {
        return upgradeTable[playerStats[4]][9];
    }

    static final int getManaRegen()
    {
        return upgradeTable[playerStats[5]][10];
    }

    static final void launchSprite( Sprite sprite, int kind )
    {
        if( Sprite.focusSprite == sprite )
        {
            Sprite.focusSprite = null;
        }
        sprite.controlMode = 2;
        int speedX = 0;
        int speedY = 0;
        switch( kind )
        {
            case 0:
                speedX = randomRange( groundLaunchRanges[0][4], groundLaunchRanges[0][5] );
                speedY = randomRange( groundLaunchRanges[0][2], groundLaunchRanges[0][3] );
                break;
            case 1:
                speedX = randomRange( airLaunchRanges[0][4], airLaunchRanges[0][5] );
                speedY = randomRange( airLaunchRanges[0][2], airLaunchRanges[0][3] );
                break;
            case 2:
                speedX = randomRange( heavyLaunchRanges[0][4], heavyLaunchRanges[0][5] );
                speedY = randomRange( heavyLaunchRanges[0][2], heavyLaunchRanges[0][3] );
                break;
            default:
                break;
        }
        sprite.setVelocity( speedX, speedY );
    }

    static final void useItem( int item )
    {
        playerStats[8] += itemEffectTable[item][1];
        if( playerStats[8] > getMaxHp() )
        {
            playerStats[8] = getMaxHp();
        }
        playerStats[9] += itemEffectTable[item][0];
        if( playerStats[9] > getMaxMana() )
        {
            playerStats[9] = getMaxMana();
        }
        if( 0 == item )
        {
            bonusItemCount++;
        }
    }

   static int promptAction;
   static byte[] packBuffer;
   static byte[] tempBuffer;
   public static int stateFlags;
   public static int stateValue;
   public static int[] valueTable;
   static int messageIndex;
   static String messageText;
   static Sprite startupSprite;

   static final void requestUrl(int menuId)
   {
      urlExitRequested = true;
      exitUrl = getUrl(menuId);
   }

   static final void launchUrl(String url)
   {
      if(isNotBlank(url))
      {
         try
         {
            KoDHX.instance.platformRequest(url);
            Thread.sleep(500);
         }
         catch(Exception ex)
         {
         }
      }
   }

   static final boolean isNotBlank(String text)
   {
      if(text == null) return false;
      if(text.trim().length() == 0) return false;
      return true;
   }

   static final String getUrl(int menuId)
   {
      if(menuId == 1) return "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
      return "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
   }

   static final void initMusic()
   {
      try
      {
         if(music == null)
         {
            music = Manager.createPlayer("".getClass().getResourceAsStream("/m.mid"), "audio/midi");
            music.realize();
            music.prefetch();
         }
      }
      catch(Exception ex)
      {
      }
   }

   static final void updateMusic()
   {
      try
      {
         if(soundEnabled)
         {
            if(music != null) music.start();
         }
         else
         {
            music.close();
            music = null;
         }
      }
      catch(Exception ex)
      {
      }
   }
   
   static final void stopMusic()
   {
      try
      {
         if(music != null)
         {
            music.close();
            music = null;
         }
      }
      catch(Exception ex)
      {
      }
   }

   static final void updateScene()
   {
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 320, 240);
      switch(stateId)
      {
         case 0: startupSprite = new Sprite();
            startupSprite.kind = 10234;
            try
            {
               // --- 启动界面
               selectResource(14);

               SpriteSheet tmp;
               tmp = loadSheet(0);
               closeResource();

               tmp.buildPalette(0, 0, -1, -1);
               tmp.refresh();
               startupSprite.sheet = tmp;

               startupSprite.setAction(0);
            }
            catch(Exception ex)
            {
            }

            lastTime = System.currentTimeMillis();
            stateId = 2;
            break;
         case 1: stopMusic();
            startupSprite.release();
            startupSprite = null;
            break;
         case 2: startupSprite.update(0, 0, 0);
            if(System.currentTimeMillis() - lastTime > 2000)
            {
               startupSprite.setAction(1);
               lastTime = System.currentTimeMillis();
               initMusic();
               stateId = 111;
            }
            break;
         case 111: startupSprite.update(0, 0, 0);
            // soundEnabled decides the music path in updateMusic. true starts playback, and false
            // closes the player.
            if(isKeyPressed(131072))
            {
               soundEnabled = false;
               muted = !soundEnabled;
               clearKeys();
               stateId = 112;
               startupSprite.setAction(2);
               updateMusic();
            }
            else if(isKeyPressed(327712))
            {
               soundEnabled = true;
               muted = !soundEnabled;
               clearKeys();
               stateId = 112;
               startupSprite.setAction(2);
               updateMusic();
            }
            break;
         case 112:
            if(startupSprite.isFinished())
            {
               changeScene(1);
            }
            else
            {
               startupSprite.update(0, 0, 0);
            }
            break;
      }
   }
   
   static final void updateSplash()
   {
      switch(stateId)
      {
         case 0: loadBanner();
            try
            {
               bannerImage = Image.createImage("/bbx.png");
            }
            catch(Exception ex)
            {
            }
            stateId = 2;
            break;
         case 1: bannerImage = null;
            break;
         case 2: graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 320, 240);
            graphics.drawImage(bannerImage, 0, 0, 20);

            if(isKeyPressed(131072))
            {
               changeScene(19);
            }
            else if(isKeyPressed(327712))
            {
               requestUrl(2);
            }
            break;
      }
   }
   
   /**
    * 解析触发脚本数据
    * @param data
    */
   public static final void parseTriggerScripts(byte[] data)
   {
      int pos = 0;
      int triggerCount = data[pos++];
      triggerEntries = new byte[triggerCount][][];
      triggerIds = new short[triggerCount];
      triggerEntryCursors = new int[triggerCount][];
      unlockedFlags = new boolean[triggerCount];
      completedFlags = new boolean[triggerCount];
      
      for(int i = 0; i < triggerCount; ++i)
      {
         unlockedFlags[i] = false;
         completedFlags[i] = false;
         // Trigger ids are little-endian 16-bit values. triggerIds[i] holds the id that
         // indexOfTrigger matches against.
         triggerIds[i] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
         pos += 2;
         
         int linkCount = data[pos++];
         pos += 2;
         triggerEntries[i] = new byte[linkCount][];
         triggerEntryCursors[i] = new int[linkCount];
         
         for(int j = 0; j < linkCount; ++j)
         {
            int start = pos;
            byte entryType = data[pos++];
            pos++;
            switch(entryType)
            {
               case 2:
                  int spriteId = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
                  if(findSpriteById(spriteId) == playerActor)
                  {
                     unlockedFlags[i] = true;
                  }
                  pos += 2;
                  break;
               case 3:
                  pos += 2;
            }

            short commandCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));

            pos += 2;
            int commandStart = pos;

            for(int k = 0; k < commandCount; ++k)
            {
               pos += 2;

               int commandLength = data[pos++];

               for(int commandIndex = 0; commandIndex < commandLength; ++commandIndex)
               {
                  byte cmd;

                  if((cmd = data[pos++]) >= 100)
                  {
                     pos += getCommandSize(cmd);
                  }
                  else
                  {
                     switch(cmd)
                     {
                        case 11:
                        case 12:  completedFlags[i] = true;
                        case 21:
                        case 31:
                        case 41:  pos += 4;
                           break;
                        case 22:
                        case 32:
                        case 42:  pos += 1;
                           break;
                        case 23:
                        case 24:
                        case 43:
                        case 44:  pos += 4;
                           break;
                        case 34:
                        case 35:
                        case 36:  pos += (((cmd - 34) % 3 + 1) << 1) + 2;
                           break;
                        case 37:
                        case 38:
                        case 39:  pos += ((cmd - 34) % 3 + 1) << 1;
                           break;
                        default:
                           break;
                     }
                  }
               }
            }

            int length = pos - start;
            triggerEntries[i][j] = new byte[length + 2];
            // triggerEntryCursors[i][j] is the entry's read cursor: the offset of the next command
            // block inside triggerEntries[i][j].
            triggerEntryCursors[i][j] = commandStart - start;
            System.arraycopy(data, start, triggerEntries[i][j], 0, length);
            // 末尾两字节保存命令区起始偏移
            triggerEntries[i][j][length] = (byte) (triggerEntryCursors[i][j] & 255);
            triggerEntries[i][j][length + 1] = (byte) (triggerEntryCursors[i][j] >> 8 & 255);
         }
      }
      
      triggerClocks = new short[triggerCount];
      resetTriggers();
   }
   
   public static final void resetTriggers()
   {
      scriptsPaused = false;
      int index;
      
      for(index = 0; index < triggerClocks.length; ++index)
      {
         triggerClocks[index] = -1;
      }
      
      for(index = 0; index < triggerIds.length; ++index)
      {
         byte[][] entries = triggerEntries[index];

         for(int loopCount1 = 0; loopCount1 < entries.length; ++loopCount1)
         {
            byte[] entry = entries[loopCount1];
            triggerEntryCursors[index][loopCount1] = (entry[entry.length - 2] & 255) + (entry[entry.length - 1] << 8 & 255);
         }
      }
      
      countdown = 0;
      keyMask = 0;
      promptActive = false;
   }
   
   public static final void freeTriggers()
   {
      triggerEntries = (byte[][][]) null;
      triggerIds = null;
      unlockedFlags = null;
      completedFlags = null;
      triggerClocks = null;
      triggerEntryCursors = (int[][]) null;
   }

   public static final void setActive(int index, boolean enabled)
   {
      scriptSkippable = enabled;
      letterboxTarget = 0;
      activateTrigger(index);
   }
   
   public static final void activateTrigger(int index)
   {
      if(index == -1)
      {
         return;
      }
      
      if(completedFlags[index])
      {
         cameraLocked = true;
      }
      
      triggerClocks[index] = 0;
      
      if(playerActor != null)
      {
         if(unlockedFlags[index])
         {
            playerActor.flags &= -513;
         }
         else
         {
            playerActor.flags |= 512;
         }
      }
      
      for(int i = 0; i < actorCount; ++i)
      {
         if(activeSprites[i] != null)
         {
            if(activeSprites[i].kind == 11 || activeSprites[i].kind == 40 || activeSprites[i].kind == 14 || activeSprites[i].kind == 19)
            {
               activeSprites[i].flags |= 512;
            }
            else if(activeSprites[i].kind != 10 && activeSprites[i].kind != 5 && activeSprites[i].kind != 60)
            {
               activeSprites[i].flags &= -513;
            }
         }
      }
      
      promptOk = true;
      promptActive = false;
   }
   
   public static final void deactivateTrigger(int index)
   {
      scriptSkippable = false;
      cameraLocked = false;
      triggerClocks[index] = -2;
      letterboxTarget = 0;
      clearOverlays();
   }
   public static final void lockInput()
   {
      scriptsPaused = true;
   }
   
   public static final void unlockInput()
   {
      scriptsPaused = false;
   }
   
   public static final int indexOfTrigger(int id)
   {
      for(int index = 0; index < triggerIds.length; ++index)
      {
         if(triggerIds[index] == id)
         {
            return index;
         }
      }
      return -1;
   }
   
   public static final boolean hasActiveTrigger()
   {
      if(triggerClocks != null)
      {
         for(int index = 0; index < triggerClocks.length; ++index)
         {
            if(triggerClocks[index] >= 0)
            {
               return true;
            }
         }
      }
      return false;
   }
   
   public static final void runScripts()
   {
      updateCountdown();

      if(scriptsPaused) return;

      Sprite current = null;

      if(isKeyPressed(131072) && scriptSkippable) skipRequested = true;

      for(int idx = 0; idx < triggerIds.length; ++idx)
      {
         if(triggerClocks[idx] >= 0)
         {
            int done = 1;
            byte[][] entries = triggerEntries[idx];
            // triggerClocks[idx] is the trigger's tick clock. It is -1 when idle, -2 when finished,
            // and 0 or more while running. now is the value before the increment, so the first
            // tick is 0.
            short now = triggerClocks[idx]++;

            for(int e = 0; e < entries.length; ++e)
            {
               Sprite entrySprite = null;
               byte[] entry = entries[e];

               if(triggerEntryCursors[idx][e] < entry.length - 2)
               {
                  byte head = entry[0];

                  switch(head)
                  {
                     case 2:
                        int spriteId;
                        entrySprite = findSpriteById(spriteId = (entry[2] & 255) + ((entry[3] & 255) << 8));
                        break;

                     case 3:
                        short slot;
                        int spriteKey;

                        if((entrySprite = findOverlay(spriteKey = ((slot = (short) ((entry[2] & 255) + ((entry[3] & 255) << 8))) << 16) + (idx << 8) + e)) == null)
                        {
                           // The spawned sprite is read from Sprite.lastSpawned straight after
                           // spawnEffect, which is then cleared so no later caller picks up the
                           // same sprite.
                           playerActor.spawnEffect(0, slot, 0, 200);
                           entrySprite = Sprite.lastSpawned;
                           Sprite.lastSpawned = null;
                           entrySprite.id = spriteKey;
                           entrySprite.visible = false;
                           addOverlay(entrySprite);
                        }
                  }

                  int offset = triggerEntryCursors[idx][e];
                  int targetX = 0;
                  int targetY = 0;
                  short endTime = -1;
                  short startTime = (short) ((entry[offset] & 255) + ((entry[offset + 1] & 255) << 8));

                  offset += 2;

                  byte opTotal = entry[offset++];

                  for(int o = 0; o < opTotal; ++o)
                  {
                     byte op;

                     if((op = entry[offset++]) >= 100)
                     {
                        offset += executeCommand(op, entry, offset, now, startTime);
                     }
                     else
                     {
                        int value;

                        switch(op)
                        {
                           case 11:
                           case 12:
                           case 21:
                           case 31:
                           case 41:
                              short px = (short) ((entry[offset] & 255) + ((entry[offset + 1] & 255) << 8));
                              offset += 2;
                              short py = (short) ((entry[offset] & 255) + ((entry[offset + 1] & 255) << 8));
                              offset += 2;

                              if(now <= startTime)
                              {
                                 targetX = px;
                                 targetY = py;

                                 if(op == 12)
                                 {
                                    targetX -= 160;
                                    targetY -= 120;
                                 }

                                 if(op == 11 || op == 12)
                                 {
                                    if(targetX < 0)
                                    {
                                       targetX = 0;
                                    }
                                    else if(targetX > mapWidthPx - 320)
                                    {
                                       targetX = mapWidthPx - 320;
                                    }

                                    if(targetY < 0)
                                    {
                                       targetY = 0;
                                    }
                                    else if(targetY > mapHeightPx - 240)
                                    {
                                       targetY = mapHeightPx - 240;
                                    }
                                 }

                                 endTime = startTime;
                              }

                              if(head == 3 && now == 0 && startTime == 0 && entrySprite != null)
                              {
                                 entrySprite.posX = px;
                                 entrySprite.posY = py;

                                 if(entrySprite.bounds != null)
                                 {
                                    int dx = entrySprite.bounds[0] - px;
                                    int dy = entrySprite.bounds[1] - py;
                                    entrySprite.bounds[0] = px;
                                    entrySprite.bounds[2] = px + dx;
                                    entrySprite.bounds[1] = py;
                                    entrySprite.bounds[3] = py + dy;
                                 }
                              }
                              continue;
                           case 22:
                           case 32:
                           case 42:
                              if(startTime <= now)
                              {
                                 if((value = entry[offset]) < 0)
                                 {
                                    value += 256;
                                 }
                                 // A frame change aimed at the main target is applied only while
                                 // promptOk is set or stats[8] is above 0. Changes to other sprites
                                 // always apply.
                                 if(promptOk || entrySprite != playerActor || playerStats[8] > 0)
                                 {
                                    if(null != entrySprite)
                                    {
                                       entrySprite.setAction(value);
                                    }
                                 }
                              }
                              ++offset;
                              continue;
                           case 23:
                           case 43:
                              if(startTime <= now)
                              {
                                 value = readInt(entry, offset);
                                 if(null != entrySprite)
                                 {
                                    entrySprite.flags |= value >> 16;
                                    entrySprite.visible = (entrySprite.flags & 1) != 0;
                                 }
                              }

                              offset += 4;
                              continue;
                           case 24:
                           case 44:
                              if(startTime <= now)
                              {
                                 value = readInt(entry, offset);
                                 if(null != entrySprite)
                                 {
                                    entrySprite.flags &= ~(value >> 16);
                                    entrySprite.visible = (entrySprite.flags & 1) != 0;
                                 }
                              }

                              offset += 4;
                              continue;
                           case 34:
                           case 35:
                           case 36:
                              int targetId = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8);
                              offset += 2;
                              current = findSpriteById(targetId);
                              break;
                           case 37:
                           case 38:
                           case 39:
                              break;
                           default:
                              continue;
                        }

                        // 34~39: 参数个数为 1~3
                        int argCount = (op - 34) % 3 + 1;
                        int arg3 = -1;
                        int arg2 = -1;
                        int arg1 = -1;

                        if(argCount >= 1)
                        {
                           arg1 = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8);
                           offset += 2;
                        }

                        if(argCount >= 2)
                        {
                           arg2 = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8);
                           offset += 2;
                        }

                        if(argCount >= 3)
                        {
                           arg3 = (entry[offset] & 255) + ((entry[offset + 1] & 255) << 8);
                           offset += 2;
                        }

                        if(current != null)
                        {
                           current = null;
                        }
                        else if(startTime == now)
                        {
                           handleEvent(arg1, arg2, arg3, argCount);
                        }
                     }
                  }

                  if(startTime == now)
                  {
                     triggerEntryCursors[idx][e] = offset;
                  }
                  else if(startTime < now)
                  {
                     triggerEntryCursors[idx][e] = offset;
                  }

                  if(triggerEntryCursors[idx][e] < entry.length - 2)
                  {
                     done = 0;
                  }
                  else if(head == 3)
                  {
                     removeSprite(entrySprite);
                  }

                  if(endTime >= 0)
                  {
                     if(head == 1)
                     {
                        cameraOffsetX += (targetX - cameraOffsetX) / (endTime - now + 1);
                        cameraOffsetY += (targetY - cameraOffsetY) / (endTime - now + 1);
                     }
                     else if((promptOk || entrySprite != playerActor || playerStats[8] > 0) && entrySprite != null)
                     {
                        int stepX = (targetX - entrySprite.posX) / (endTime - now + 1);
                        int stepY = (targetY - entrySprite.posY) / (endTime - now + 1);

                        if(Sprite.scaled)
                        {
                           stepX = (stepX << 8) / Sprite.scale >> 8;
                           stepY = (stepY << 8) / Sprite.scale >> 8;
                        }

                        entrySprite.posX += stepX;
                        entrySprite.posY += stepY;

                        if(entrySprite.bounds != null)
                        {
                           entrySprite.bounds[0] += stepX;
                           entrySprite.bounds[2] += stepX;
                           entrySprite.bounds[1] += stepY;
                           entrySprite.bounds[3] += stepY;
                        }

                        if(false == entrySprite.isFixed())
                        {
                           entrySprite.box[0] += stepX;
                           entrySprite.box[2] += stepX;
                           entrySprite.box[1] += stepY;
                           entrySprite.box[3] += stepY;
                        }

                        entrySprite.refresh();
                     }
                  }
               }
            }

            if(done != 0)
            {
               deactivateTrigger(idx);
            }
         }
      }
   }
   
   static final void handleEvent(int eventId, int arg2, int arg3, int argCount)
   {
      if(argCount == 1) return;
      
      if(argCount == 2)
      {
         switch(eventId)
         {
            case 0:
               letterboxTarget = 120;
               return;
            case 1:
               letterboxTarget = 0;
               return;
            case 2:
               letterboxTarget = 0;
               return;
            case 3:
               changeScene(16);
            default:
         }
      }
   }
   static final int getCommandSize(int op)
   {
      return commandSizes[op - 100];
   }

   static final int executeCommand(int op, byte[] data, int offset, int now, int startTime)
   {
      int size = getCommandSize(op);
      if(now != startTime)
      {
         return size;
      }
      
      switch(op)
      {
         case 100:
         {
            short a1 = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
            offset += 2;
            short a2 = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
            offset += 2;
            short a3 = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
            findSpriteById(a1).moveTo(a2, a3);
            break;
         }
         case 101:
         {
            break;
         }
         case 102:
         {
            playEffect((short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)));
            break;
         }
         case 104:
         {
            setShake((short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8)));
            break;
         }
         case 105:
         {
            int value = data[offset] & 0xFF;
            byte flag = data[offset + 1];
            playerActor.controlMode = 0;
            startCountdown(value, flag);
            break;
         }
         case 106:
         {
            short id = (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
            byte flag = data[offset + 2];
            int value = data[offset + 3] & 0xFF;

            if(60 != playerActor.actionId)
            {
               Sprite.openOverlay(id, flag, value);
            }
            break;
         }
      }
      
      return size;
   }
   
   static final void startCountdown(int index, int frames)
   {
      if(60 == playerActor.actionId) return;
      int[] masks = {1, 2, Sprite.KEY_UP, 8, Sprite.KEY_LEFT, Sprite.KEY_FIRE, Sprite.KEY_RIGHT, 128, 33024};
      countdown = frames;
      promptFrames = frames;

      if(promptFrames < 0)
      {
         countdown = 1;
      }

      keyMask = masks[index];
      lockInput();
      promptOk = true;
      promptActive = true;
      promptAction = 42 + index * 3;
      playerActor.createPrompt(14, 13, promptAction, 302);
      playerActor.heldActor.visible = false;
      playerActor.heldActor.posX = cameraOffsetX + 160;
      playerActor.heldActor.posY = cameraOffsetY + 195;
   }

   static final void updateCountdown()
   {
      if(promptAction != -1)
      {
         if(playerActor.heldActor != null && playerActor.heldActor.actionId != promptAction && playerActor.heldActor.isFinished())
         {
            promptAction = -1;
            playerActor.dropPrompt();
         }
      }

      if(!promptActive)
      {
         return;
      }

      if(promptFrames >= 0)
      {
         --countdown;
      }

      if(countdown > 0)
      {
         if(anyKeyPressed())
         {
            if(promptFrames < 0)
            {
               if(isKeyPressed(keyMask) && !isKeyPressed(~(keyMask | 262144)))
               {
                  finishRound(true);
               }
            }
            else if(isKeyPressed(keyMask) && !isKeyPressed(~(keyMask | 262144)))
            {
               finishRound(true);
            }
            else if(isKeyPressed(~(keyMask | 262144)))
            {
               finishRound(false);
            }
         }
      }
      else
      {
         finishRound(false);
      }
   }

   static final void finishRound(boolean success)
   {
      countdown = 0;
      keyMask = 0;
      promptActive = false;
      unlockInput();

      if(success)
      {
         playerActor.heldActor.setAction(promptAction + 1);
         promptOk = true;
      }
      else
      {
         playEffect(17);
         playerStats[8] -= Sprite.damageUnits[currentWorld] * 3;
         incrementStat(3);
         playerActor.controlMode = 10;

         if(playerStats[8] <= 0)
         {
            playerActor.controlMode = 10;
            playerActor.setAction(60);
            playerActor.flags |= 0x200;
         }

         if(null != playerActor.heldActor) playerActor.heldActor.setAction(promptAction + 2);
         promptOk = false;
      }

   }

    /**
     * True while sound is off: SoundPlayer then drops new sounds and runs stops at once. It follows
     * soundEnabled, the sound setting, and is set wherever that setting changes.
     */
    static boolean muted = true;

    /**
     * Plays a sound on the channel its spec names (column 0 of soundSpecs).
     */
    static final void playEffect(int sound)
    {
        if (sound >= 0 && sound < 25)
        {
            playEffect(soundSpecs[sound][0], sound);
        }
    }

    /**
     * Raised by KoDHX just before destroy; like pause(), it marks the canvas as not showing.
     */
    static final void setStopped(boolean stopped)
    {
        canvasSuspended = stopped;
    }

    /**
     * Leaving the help pages for the options: sets up the options menu now, as scene 6 does on its
     * first frame, so that the row selected next is kept.
     */
    static final void openOptionsMenu()
    {
        openMenuAt(11);
        stateId = 2;
        pageTotal = 0;
    }

    /**
     * First step of restoreState: empties the draw list, which still holds the sprites that
     * resetLevel releases.
     */
    static final void resetActors()
    {
        for (int i = 0; i < drawList.length; i++)
        {
            drawList[i] = null;
        }
        drawCount = 0;
    }

    /**
     * Last step of resetLevel: drops the script overlays along with the released sprites.
     */
    static final void finishReset()
    {
        for (int i = 0; i < scriptSprites.length; i++)
        {
            scriptSprites[i] = null;
        }
        scriptSpriteCount = 0;
    }

    /**
     * On entering the level briefing: stops a results jingle that may still be playing.
     */
    static final void resetSlot()
    {
        stopAllSounds();
    }

    /**
     * Leaving a level from its menus: frees the running level.
     */
    static final void leaveLevel()
    {
        unloadLevel();
    }

    /**
     * Exit pass of the level briefing, which returns before the System.gc() of its other states.
     */
    static final void collectGarbageOnExit()
    {
        System.gc();
    }

    /**
     * Set-up of the exit banner: silences the sound and frees memory before the banner image loads.
     */
    static final void loadBanner()
    {
        stopAllSounds();
        System.gc();
    }

    /**
     * The wide view adds the running offset wideViewOffset to the background and tiles; it is used
     * while that offset is not 0.
     */
    static final boolean isWideView()
    {
        return 0 != wideViewOffset;
    }
}
