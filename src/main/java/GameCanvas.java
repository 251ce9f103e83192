import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable, GameTables, Callbacks, MediaTypes
{
   static final byte[] flagTable = { 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   static final byte[][] spriteSpecs =
   { {   1,   0, 100,   0 },   {   1,   1, 100,   0 },   {   1,   1, 100,   0 },   {   1,   1, 100,   0 },
      {   1,   0, 100,   0 },   {   1,   1, 100,   0 },   {   1,   1, 100,   0 },   {   0,   1, 100,   7 },   {   0,   1, 100,   7 },
      {   0,   1, 100,   2 },   {   0,   1, 100,   2 },   {   0,   1, 100,  15 },   {   0,   1, 100,  15 },   {   0,   1, 100,   2 },
      {   0,   1, 100,   7 },   {   0,   1, 100,   2 },   {   0,   1, 100,   7 },   {   0,   1, 100,   2 },   {   0,   1, 100,   2 },
      {   0,   1, 100,  15 },   {   0,   1, 100,  15 },   {   0,   1, 100,   2 },   {   0,   1, 100,   2 },   {   0,   1, 100,   2 },
      {   0,   1, 100,   2 },
   };
   static final int iconIndexes[] =
   { 7, 6, 8, 6 };
   static final int stageHeights[] =
   { 1, 2, 3, 4 };
   static final int levelIndices[] =
   { 0, 2, 3, 5, 8 };
   static final int frameIds[] =
   { 0, 1, 2 };
   static final int commandSizes[] =
   { 6, 2, 2, 0, 2, 2, 4 };
   public static byte [][][] mapTiles;
   public static short [] mapWidths;
   public static short[] mapHeights;
   public static int [][] cellCounts;
   public static boolean paused;
   public static boolean confirmPressed;
   static boolean animating;
   static byte [] dataBuffer;
   static int countdown;
   static int direction;
   static int keyMask;
   static boolean busy;
   static boolean loaded;
   static int currentLevel;
   public static boolean[] unlockedFlags;
   public static boolean[] completedFlags;
   static Random random;
   static Graphics graphics;
   static GameCanvas instance;
   public static int cameraX = 83;
   public static int frameCounter;
   public static long startTime;
   public static int eventCode;
   public static int deaths;
   public static boolean dirty;
   static boolean dirty2;
   static boolean inputReady;
   static int[] effectX;
   static int[] effectY;
   static int[] effectFrame;
   static int bulletX;
   static int bulletY;
   static int bulletState;
   static int keysPrevHeld;
   static int holdFrames;
   static int focusRoll;
   static int pendingCount;
   static byte[] levelBuffer;
    static int[] keyHeld = new int[ 26 ];
	static int mapWidth;
	static int cameraY;
	static int mapWidth2;
	static int mapHeight;
	static byte[] spriteBuffer;
	static byte[] flagData;
	static byte[] mapCells;
	static int cellCount;
	static int itemCount;
	static int[] cellX;
	static String[][] labels;
	static int[] stats = new int[ 10 ];
	static InputStream resourceStream;
	static int currentResource;
	static int bgIndex;
	static int fgIndex;
	static int hudIndex;
	static int menuIndex;
	static int[] counters;
	static int[] particleX = new int[ 30 ];
	static int[] mapTemp = new int[ 30 ];
	static byte[] buffer = new byte[ 30 ];
	static byte[] fileBytes = new byte[ 30 ];
	static Sprite[] sprites = new Sprite[ 30 ];
	static boolean actorsReady;
	static int actorLimit;
	static byte[] actorBuffer = new byte[ 180 ];
	static byte actorType;
	static int actorHp;
	static byte actorAnim;
	static int actorDir;
	static int actorTimer;
	static int achievementBits;
	static int actorTarget;
	static byte[] actorPalette = new byte[ 8 ];
    static int[] armorValues = new int[ 3 ];
    static int[] saveScoresB = new int[ 3 ];
    static int[] counts = new int[ 3 ];
    static int[] saveScoresD = new int[ 3 ];
    static int[] bonuses = new int[ 3 ];
	static int[][] levelTable =
	{
	    {   400, 50000,   200, 50000,    44, 60000,     1,  5000, 0, 0, 1 }
	    , { 450, 70000,   220, 70000,    50, 100000,    2,  10000, 0, 0, 1 }
	    , { 500, 120000,   235, 120000,  57, 200000,   3,  15000, 0, 0, 1 }
	    , { 550, 180000,   255, 180000,  67, 500000,    4,  20000, 0, 0, 1 }
	    , { 600, 250000,   270, 250000,  80, 800000,    5,  25000, 0, 0, 1 }
	    , { 700, 500000,   300, 500000,  100, 1000000, 6, 30000, 0, 0, 1 }
	};
    static int[][] menuTable =
	{
	    { 400, 60, 0, 0, 3, 6 }
	    , { 460, 151, 0, 0, 3, 6 }
	    , { 640, 340, 0, 0, 3, 6 }
	};

    static int [][] menuTableAlt =
	{
	    { 400, 95, 0, 0, 3, 6 }
	    , { 460, 181, 0, 0, 3, 6 }
	    , { 640, 390, 0, 0, 3, 6 }
	};

    static int[][] menuTableSel =
	{
	    { 400, 60, 0, 3, 3, 6 }
	    , { 460, 151, 0, 3, 3, 6 }
	    , { 640, 340, 0, 3, 3, 6 }
	};
    static int[][] rewardTable =
    {
        {   0,  80000,  20 }
        , { 0, 100000, 200 }
        , { 0, 200000, 2000 }
        , { 0, 500000, 20000 }
    };
    static int[][] costTable =
    {
       { 10, 0, 300 }
       , { 0, 20, 0 }
    };
    static int[][] priceTable =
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

    static int[][] scoreTable =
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
    static int fadeStep;
    static int fadeTarget;
    static int fadeTimer;
    static boolean fadeDone;
    static SoundPlayer effects;
    static Sprite dialogDef;
    static int scoreDelta;
    static int comboCount;

    static  int comboTimer;
    static int bonusCount;
    public static  int cameraOffset;
    public static  int gemCount;
    static int configA;
    static int configB;
    static int configC;
    static int configD;
    static byte configE;
    public static int animationTimer;
    public static int helpCount;
    static byte[] bufferBb;
    static  int compressedLen;
    static  long startTime2;
    static long elapsedTime;
    static byte[] bufferBf;
    static  int inPos;
    static short[] probs;
    public static  int cameraOffsetX;
    public static int cameraOffsetY;
    public static  int menuPage;
    public static  int menuRows;
    public static  int deltaX;
    public static  int deltaY;
    public static  int forcedX;
    public static   int forcedY;
    public static int minX;
    public static int maxX;
    public static int creditsPos;
    public static int creditsSpeed;
    public static int easeStep;
    public static int flashTimer;
    public static  boolean cameraLocked;
    public static int []ammoCounts = new int[ 4 ];
    public static boolean followLock;
    public static  Sprite activeDialog;

    public static boolean dialogOpen;
    public static boolean dialogClosing;
    public static  int dialogX;
    public static  int dialogY;
    public static  Sprite focusObject;
    boolean debugMode = false;
    static int[] tileAttrs = new int[ 512 ];
    static int activeSlot;
    static int attrTimer;
    static boolean attrDone;
    static int arrowLeft;
    static int arrowRight;
    static int spawnId;
    static String message;
    static int pageTotal;
    static int cursorY;
    static int scrollSpeed;
    static TextRenderer currentMenu;
    static int[] pageIndexes = new int[ 5 ];
    static int weaponIndex;
    static int weaponTimer;
    static int stateId;
    static int reserveAmmo;
    static Sprite hoveredSprite;
    public static int currentType;
    public static int bestRank;
    public static boolean actionPending;
    static int moveStartX;
    static int moveStartY;
    static int maxFrames;
    static int maxSteps;
    static int difficulty;
    static int moveStep;
    public static int currentWorld;
    static int lastSlot;
    static int slotOffset;
    static int cursorX;
    static int cursorY2;
    static String cursorText;
    static int cursorTimer;
    static int[] cursorFrames = new int[ 20 ];
    static int[] cursorDelays = new int[ 20 ];
    static int cursorCount;
    static int[] cursorSteps = new int[ 6 ];
    static  TextRenderer fontSmall;
    static  TextRenderer fontLarge;
    static  TextRenderer imageCacheC;
    static  TextRenderer imageCacheD;
    public static  TextRenderer[] sprites2;
    static  TextRenderer effectCurrent;
    static  Image imageLeft;
    public static  Image backImage;
    public static  Sprite mainTarget;
    public static  Sprite lastSprite;
    public static  Sprite panelC;
    public static  Sprite[] activeSprites = new Sprite[ 600 ];
    public static Sprite []loadedSprites = new Sprite[ 600 ];
    public static  int loadedCount;
    public static  int actorCount;
    public static  Sprite[] cache = new Sprite[ 600 ];
    public static  int drawCount;
    public static  int[] freeSlots = new int[ 600 ];
    public static  int freeCount;
    public static  Sprite[] dormantSprites = new Sprite[ 10 ];
    public static  int dormantCount;
    public static byte[] screenBuffer = new byte[ 96 * 100 ];
    public static byte[] screenMask = new byte[ 600 ];
    static byte[] paletteR = new byte[ 0x6E ];
    static byte[] paletteG = new byte[ 0x6E ];
    static byte[] paletteB = new byte[ 0x6E ];
    static byte[] paletteA = new byte[ 0x6E ];
    static byte[] paletteShade = new byte[ 0x6E ];
    static byte[] paletteTint = new byte[ 0x6E ];
    static int cameraLockX;
    static int cameraLockY;
    static String statusText;
    static  boolean hasFocus = false;
    static Sprite storedSprite;
    static  long lastTime;
    static  Image bannerImage;
    static  Player music;

    /**
     * Puts every field back to its start value; arrays that survive between games are zeroed in
     * place rather than reallocated.
     */
    static final void resetState()
    {
        mapTiles = (byte [][][])null;
        mapWidths = null;
        mapHeights = null;
        cellCounts = (int [][])null;
        paused = false;
        confirmPressed = false;
        animating = false;
        countdown = 0;
        direction = 0;
        keyMask = 0;
        // The flags do not all reset to false: busy is set true here, and dirty2 and inputReady
        // further down.
        busy = true;
        loaded = false;
        currentLevel = -1;
        dataBuffer = null;
        unlockedFlags = null;
        completedFlags = null;
        random = null;
        graphics = null;
        instance = null;
        frameCounter = 0;
        startTime = System.currentTimeMillis();
        eventCode = 0;
        deaths = 0;
        dirty = false;
        dirty2 = true;
        inputReady = true;
        effectX = null;
        effectY = null;
        effectFrame = null;
        bulletX = 0;
        bulletY = 0;
        bulletState = 0;
        keysPrevHeld = 0;
        holdFrames = 0;
        focusRoll = 0;
        pendingCount = 0;
        levelBuffer = null;
        for (int idx = 0; idx < keyHeld.length; idx++) {
            keyHeld[idx] = 0;
        }
        mapWidth = 0;
        cameraY = 0;
        mapWidth2 = 0;
        mapHeight = 0;
        spriteBuffer = null;
        flagData = null;
        mapCells = null;
        cellCount = 0;
        itemCount = 0;
        cellX = null;
        // labels always comes back as nine empty rows, even after releaseResources has set it to
        // null.
        labels = new String[9][];
        for (int idx = 0; idx < 9; idx++) {
            labels[idx] = null;
        }
        for (int idx = 0; idx < stats.length; idx++) {
            stats[idx] = 0;
        }
        resourceStream = null;
        currentResource = -1;
        bgIndex = -1;
        fgIndex = -1;
        hudIndex = -1;
        menuIndex = -1;
        counters = null;

        for (int idx = 0; idx < particleX.length; idx++) {
            particleX[idx] = 0;
        }
        for (int idx = 0; idx < mapTemp.length; idx++) {
            mapTemp[idx] = 0;
        }
        for (int idx = 0; idx < buffer.length; idx++) {
            buffer[idx] = 0;
        }
        for (int idx = 0; idx < fileBytes.length; idx++) {
            fileBytes[idx] = 0;
        }
        for (int idx = 0; idx < sprites.length; idx++) {
            sprites[idx] = null;
        }
        actorsReady = false;
        actorLimit = 20;
        for (int idx = 0; idx < actorBuffer.length; idx++) {
            actorBuffer[idx] = 0;
        }
        actorType = 0;
        actorHp = 0;
        actorAnim = 0;
        actorDir = 0;
        actorTimer = 0;
        achievementBits = 0;
        actorTarget = 0;
        for (int idx = 0; idx < actorPalette.length; idx++) {
            actorPalette[idx] = 0;
        }
        for (int idx = 0; idx < armorValues.length; idx++) {
            armorValues[idx] = 0;
        }
        for (int idx = 0; idx < saveScoresB.length; idx++) {
            saveScoresB[idx] = 0;
        }
        for (int idx = 0; idx < counts.length; idx++) {
            counts[idx] = 0;
        }
        for (int idx = 0; idx < saveScoresD.length; idx++) {
            saveScoresD[idx] = 0;
        }
        for (int idx = 0; idx < bonuses.length; idx++) {
            bonuses[idx] = 0;
        }
        fadeStep = 0;
        fadeTarget = 0;
        fadeTimer = 0;
        fadeDone = false;
        effects = null;
        dialogDef = null;
        scoreDelta = 0;
        comboCount = 0;
        comboTimer = 0;
        bonusCount = 0;
        cameraOffset = 0;
        gemCount = 0;
        configA = 0;
        configB = 0;
        configC = 0;
        configD = 0;
        configE = 0;
        animationTimer = 0;
        helpCount = 0;
        bufferBb = null;
        compressedLen = 0;
        startTime2 = 0L;
        elapsedTime = 0L;
        bufferBf = null;
        inPos = 0;
        probs = null;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        menuPage = 0;
        menuRows = 0;
        deltaX = 0;
        deltaY = 0;
        forcedX = 0;
        forcedY = 0;
        minX = 0;
        maxX = 0;
        creditsPos = 0;
        creditsSpeed = 0;
        easeStep = 0;
        flashTimer = 0;
        cameraLocked = false;
        for (int idx = 0; idx < ammoCounts.length; idx++) {
            ammoCounts[idx] = 0;
        }
        followLock = false;
        activeDialog = null;
        dialogOpen = false;
        dialogClosing = false;
        dialogX = 0;
        dialogY = 0;
        focusObject = null;
        for (int idx = 0; idx < tileAttrs.length; idx++) {
            tileAttrs[idx] = 0;
        }
        activeSlot = -1;
        attrTimer = 0;
        attrDone = false;
        arrowLeft = -1;
        arrowRight = -1;
        spawnId = -1;
        message = null;
        pageTotal = 0;
        cursorY = 0;
        scrollSpeed = 0;
        currentMenu = null;
        for (int idx = 0; idx < pageIndexes.length; idx++) {
            pageIndexes[idx] = 0;
        }
        weaponIndex = 0;
        weaponTimer = 0;
        stateId = 0;
        reserveAmmo = 0;
        hoveredSprite = null;
        currentType = 0;
        bestRank = 0;
        actionPending = false;
        moveStartX = 10;
        moveStartY = 10;
        maxFrames = 100;
        maxSteps = 100;
        difficulty = 1;
        moveStep = 1;
        currentWorld = 0;
        lastSlot = -1;
        slotOffset = 0;
        cursorX = -1;
        cursorY2 = -1;
        cursorText = null;
        cursorTimer = 0;
        for (int idx = 0; idx < cursorFrames.length; idx++) {
            cursorFrames[idx] = 0;
        }
        for (int idx = 0; idx < cursorDelays.length; idx++) {
            cursorDelays[idx] = 0;
        }
        cursorCount = 0;
        for (int idx = 0; idx < cursorSteps.length; idx++) {
            cursorSteps[idx] = 0;
        }
        fontSmall = null;
        fontLarge = null;
        imageCacheC = null;
        imageCacheD = null;
        sprites2 = null;
        effectCurrent = null;
        imageLeft = null;
        backImage = null;
        mainTarget = null;
        lastSprite = null;
        panelC = null;
        for (int idx = 0; idx < activeSprites.length; idx++) {
            activeSprites[idx] = null;
        }
        actorCount = 0;
        for (int idx = 0; idx < cache.length; idx++) {
            cache[idx] = null;
        }
        drawCount = 0;
        for (int idx = 0; idx < freeSlots.length; idx++) {
            freeSlots[idx] = 0;
        }
        freeCount = 0;
        for (int idx = 0; idx < dormantSprites.length; idx++) {
            dormantSprites[idx] = null;
        }
        dormantCount = 0;
        for (int idx = 0; idx < screenBuffer.length; idx++) {
            screenBuffer[idx] = 0;
        }
        for (int idx = 0; idx < screenMask.length; idx++) {
            screenMask[idx] = 0;
        }
        cameraLockX = 0;
        cameraLockY = 0;
    }

    /**
     * Only references are dropped; counters and the sprite pools (activeSprites, cache, freeSlots)
     * keep their contents.
     */
    static final void releaseResources()
    {
        mapTiles = (byte [][][])null;
        mapWidths = null;
        mapHeights = null;
        cellCounts = (int [][])null;
        dataBuffer = null;
        unlockedFlags = null;
        completedFlags = null;
        random = null;
        graphics = null;
        instance = null;
        effectX = null;
        effectY = null;
        effectFrame = null;
        levelBuffer = null;
        spriteBuffer = null;
        flagData = null;
        mapCells = null;
        labels = (String [][])null;
        cellX = null;
        resourceStream = null;
        particleX = null;
        mapTemp = null;
        buffer = null;
        fileBytes = null;
        sprites = null;
        effects = null;
        dialogDef = null;
        bufferBb = null;
        bufferBf = null;
        probs = null;
        activeDialog = null;
        focusObject = null;
        message = null;
        currentMenu = null;
        hoveredSprite = null;
        cursorText = null;
        imageLeft = null;
        backImage = null;
    }

	/**
	 * Once inPos reaches compressedLen every further read returns 255, so the decoder never
	 * indexes past the given length.
	 */
	static final int readByte()
	{
		if ( inPos == compressedLen )
		{
			return 255;
		}
		return bufferBb[ inPos++ ] & 255;
	}

	/**
	 * Sets up the range decoder; startTime2 holds the coder range and elapsedTime the code value.
	 */
	static final void initRangeDecoder(byte[] data, int length)
	{
		bufferBb = data;
		compressedLen = length;
		inPos = 0;

		elapsedTime = 0L;
		// The range is an unsigned 32-bit value kept in a long so comparisons and subtraction stay
		// non-negative.
		startTime2 = 0xFFFFFFFFL;

		// Five bytes are shifted into the code value before the first bit is decoded.
		for ( int idx = 0; idx < 5; ++idx )
		{
			elapsedTime = elapsedTime << 8 | readByte();
		}
	}

	/**
	 * Decodes one adaptive bit; each entry in probs is an 11-bit chance of a 0 out of 2048.
	 */
	static final int decodeBit(int probIndex)
	{
		// Example: range 0xFFFFFFFF and probability 1024 give a bound of 0x7FFFF800, half the
		// range.
		long bound = (startTime2 >> 11) * probs[probIndex];
		if ( elapsedTime < bound )
		{
			startTime2 = bound;
			int delta = 2048 - probs[probIndex];
			// A 0 moves the probability 1/32 of the way toward 2048; a 1 below moves it 1/32
			// toward 0.
			probs[probIndex] += delta >> 5;
			// Range is renormalised once it drops under 2^24 by shifting one input byte into the
			// code value.
			if ( startTime2 < 0x1000000L )
			{
				elapsedTime = elapsedTime << 8 | readByte();
				startTime2 <<= 8;
			}
			return 0;
		}
		startTime2 -= bound;
		elapsedTime -= bound;
		probs[probIndex] -= probs[probIndex] >> 5;
		if ( startTime2 < 0x1000000L )
		{
			elapsedTime = elapsedTime << 8 | readByte();
			startTime2 <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes a literal against the byte at distance rep0; while bits agree, one of two 256-entry
	 * sets picked by the match bit is used.
	 */
	static final int decodeMatchedLiteral(int probBase, byte matchByte)
	{
		int symbol = 1;
		do
		{
			int matchBit = matchByte >> 7 & 1;
			matchByte <<= 1;
			// (1 + matchBit) << 8 is 0x100 or 0x200, which places these sets after the plain tree
			// used by decodeBitTree.
			int bit = decodeBit(probBase + (1 + matchBit << 8) + symbol);
			symbol = symbol << 1 | bit;
			if ( matchBit != bit )
			{
				// After the first mismatching bit the remaining bits come from the plain tree at
				// probBase + symbol.
				for (; symbol < 0x100; symbol = symbol << 1 | decodeBit(probBase + symbol))
				{
				}
				// The result is in 256..511 because of the leading 1; callers mask it with 255.
				return symbol;
			}
		}
		while ( symbol < 0x100 );

		return symbol;
	}

	/**
	 * Eight-bit tree decode; node starts at 1 and ends in 256..511, so the top bit must be masked
	 * off.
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
	 * Decodes bitCount bits, most significant first; subtracting 1 << bitCount drops the start
	 * bit, so 3 bits give 0..7.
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
	 * Length coder: choice bit at +0, second choice at +1, eight-entry low trees per posState at
	 * +2, mid trees at +130, one 8-bit tree at +258.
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
		// The three ranges are 0..7, 8..15 and 16..271; the caller adds 2, giving match lengths
		// 2..273.
		return 16 + decodeBitTreeN(probBase + 258, 8);
	}

	/**
	 * Same tree walk as decodeBitTreeN, but the first decoded bit becomes bit 0 of the result.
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
	 * Decodes bits with fixed one-half probability by halving the range; no entry in probs is
	 * touched.
	 */
	static final int decodeDirectBits(int count)
	{
		long range = startTime2;
		long code = elapsedTime;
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
				code = code << 8 | readByte();
			}
		}
		// Range and code are worked on in locals and written back only at the end.
		startTime2 = range;
		elapsedTime = code;
		return result;
	}

	/**
	 * Core LZMA block decoder.
	 * Decompresses the input (read through bufferBb) into bufferBf.
	 */
	static final void lzmaDecodeBlock(int probsSize, int lc, int lp, int pb, byte[] input, int outSize)
	{
		int length = input.length;

		// Number of probability slots
		int numProbs = 1846 + (768 << (lc + lp));

		// Probability layout: 0 is-match (state*16+posState), 192 is-rep, 204/216/228 rep choices,
		// 240 rep0-long, 432 slot trees, 688 and 802 distance bits, 818 and 1332 lengths, 1846
		// literals.
		short[] probsRef = probs;

		// State Variables
		int state = 0;
		int lastWasMatch = 0; // Boolean stored as int
		int lastByte = 0;

		// Reps (Rep0, Rep1, Rep2, Rep3 implicitly)
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;

		int outPos = 0;
		// posMask keeps the low pb bits of the output position; lpMask keeps the low lp bits for
		// literal contexts.
		int posMask = (1 << pb) - 1;
		int lpMask = (1 << lp) - 1;
		int spare = 0; // Unused

		// Safety Check
		if (probsSize < numProbs * 2)
		{
			return;
		}

		// 1. Clear Probabilities
		for (int idx = 0; idx < numProbs; ++idx)
		{
			// 1024 is half of 2048, so every bit starts out equally likely.
			probsRef[idx] = 1024;
		}

		// 2. Initialize Range Decoder
		initRangeDecoder(input, length);

		// 3. Main Decoding Loop
		while (outPos < outSize)
		{

			int posState = outPos & posMask;
			// The state (0..11) and position together select which is-match probability is used.
			if (decodeBit(0 + (state << 4) + posState) == 0)
			{
				// LITERAL BLOCK
				int litBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((lastByte & 255) >> (8 - lc)));

				// Literal state step: states below 4 go to 0, 4..9 drop by 3, 10 and 11 drop by 6.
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

				// Right after any match or rep, the next literal is decoded against the byte at
				// distance rep0.
				if (lastWasMatch != 0)
				{
					lastByte = decodeMatchedLiteral(litBase, bufferBf[outPos - rep0]) & 255;
					lastWasMatch = 0;
				} else
				{
					lastByte = decodeBitTree(litBase) & 255;
				}

				bufferBf[outPos++] = (byte) lastByte;

			} else
			{
				// MATCH BLOCK
				lastWasMatch = 1;

				int len;

				if (decodeBit(192 + state) == 1)
				{
					// REP MATCH BLOCK
					int preState = 204 + state;

					// A 0 here keeps distance rep0; a 1 picks rep1, rep2 or rep3 and moves it to
					// the front.
					if (decodeBit(preState) == 0)
					{
						// SHORT REP
						int shortRepState = 240 + (state << 4) + posState;

						// Short rep copies a single byte from distance rep0 and decodes no length.
						if (decodeBit(shortRepState) == 0)
						{
							state = state < 7 ? 9 : 11;
							lastByte = bufferBf[outPos - rep0] & 255; // Copy 1 byte
							bufferBf[outPos++] = (byte) lastByte;
							continue; // Skip the length copying loop below
						}
					} else
					{
						// LONG REP
						int repIndex;
						// The chosen older distance is taken out and the ones ahead of it shift
						// back one place.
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

					// Rep matches use the length coder at 1332; plain matches use the one at 818.
					len = decodeLength(1332, posState);
					state = state < 7 ? 8 : 11;
				} else
				{
					// SIMPLE MATCH
					// Update Reps
					rep3 = rep2;
					// A new distance pushes the older three back one place; the oldest is dropped.
					rep2 = rep1;
					rep1 = rep0;

					state = state < 7 ? 7 : 10;
					len = decodeLength(818, posState);

					// Decode Distance
					int lenState = len < 4 ? len : 3;
					// Lengths above 3 share the fourth slot tree; each tree has 64 entries.
					int posSlot = decodeBitTreeN(432 + (lenState << 6), 6);

					if (posSlot >= 4)
					{
						// Example: slot 9 gives 3 extra bits and a base of (2 | 1) << 3 = 24, so
						// distances 24..31 before the +1.
						int numDirectBits = (posSlot >> 1) - 1;
						int startVal = (2 | (posSlot & 1)) << numDirectBits;
						// Slots below 14 read all extra bits through reverse trees; higher slots
						// read fixed bits plus 4 aligned bits from 802.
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
					// Stored distances are zero-based; the copy reads rep0 bytes back from outPos.
					rep0++; // Distance Base is 1
				}

				// --- Common Copying Logic (For Simple Match & Rep Match) ---
				len += 2; // Min Match Len is 2

				// Copying one byte at a time lets a distance shorter than the length repeat a
				// pattern; the loop also stops at outSize even if len remains.
				do
				{
					// A distance larger than outPos indexes before the buffer start and throws
					// ArrayIndexOutOfBoundsException.
					lastByte = bufferBf[outPos - rep0] & 255;
					bufferBf[outPos++] = (byte) lastByte;
				} while (--len > 0 && outPos < outSize);
			}
		}
	}

	/**
	 * Expects a 13-byte header then the compressed stream; the result is left in bufferBf. Input
	 * under 13 bytes throws NegativeArraySizeException.
	 */
	public final static void decompressData( byte data[])
		throws Exception
	{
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
		// The output size is the four little-endian bytes at offsets 5..8; bytes 00 10 00 00 give
		// 4096. A top byte of 0x80 or more makes it negative.
		for (int idx = 0; idx < 4; ++idx)
		{
			outputSize += (header[idx + 5] & 255) << idx * 8;
		}

		int propByte = properties[0];
		int pb = 0;

		// The first header byte packs (pb * 5 + lp) * 9 + lc; example 93 gives pb 2, lp 0, lc 3.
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

		bufferBf = new byte[outputSize];

		probs = new short[numProbs];

		lzmaDecodeBlock(numProbs * 2, lc, lp, pb, payload, outputSize);

		// The probability table and the input are dropped once decoding ends; only bufferBf stays.
		probs = null;
		bufferBb = null;

		System.gc();
	}
}
