import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable, GameTables, Callbacks, MediaTypes {

    static final byte[] flagTable = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] levelRanges;
    static final int[] frameIds;
    public static byte[][][] mapTiles;
    public static short[] mapWidths;
    public static short[] mapHeights;
    public static int[][] cellCounts;
    static boolean animating;
    static byte[] dataBuffer;
    static int countdown;
    static int direction;
    static int keyMask;
    static boolean leftHeld;
    static boolean loaded;
    static int currentLevel;
    public static boolean[] unlockedFlags;
    public static boolean[] completedFlags;
    static Graphics graphics;
    public static int cameraX;
    public static int frameCounter;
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
    static int keyRepeatFrames;
    static int focusRoll;
    static int pendingCount;
    static byte[] keyBuffer;
    static int cellCount;
    static int[] slotIds;
    static String[][] dialogLines;
    static int[] playerStats;
    static int priceTotal;
    static int menuIndex;
    static int armorIndex;
    static int[] skillLevels;
    static int[] skillPoints;
    static byte[] saveData;
    static byte[] saveData2;
    static int menuPage;
    static byte currentSlot;
    static int equipFlags;
    static int[] coinCounts;
    static boolean autoMode;
    static AudioPlayer audioPlayer;
    static int cursorCol;
    static int bonusTimer;
    public static int coins;
    public static int gems;
    static int lastPage;
    static int lastMenu;
    static byte lastSide;
    static int pendingItem;
    static int pendingSkill;
    static int hintSlot;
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
    static int prevState;
    static int prevArg;
    static int curState;
    static int curArg;
    static String titleString;
    static int itemTotal;
    static int[] itemIds;
    static int[] itemSubIds;
    static int itemSelected;
    static int[] layoutParams;
    static SpriteSheet font;
    static SpriteSheet overlaySprite;
    public static SpriteSheet[] spriteList;
    /**
     * These six arrays double as a command queue: each queued command puts its kind and five
     * arguments at the same index, one per array.
     */
    static byte[] paletteR;
    static byte[] paletteG;
    static byte[] paletteB;
    static byte[] paletteA;
    static byte[] paletteShade;
    static byte[] paletteTint;
    /**
     * cameraLockX is the index of the next command to run and cameraLockY is the number queued;
     * resetQueue zeroes both.
     */
    static int cameraLockX;
    static int cameraLockY;
    static int[][] levelTable;
    
    /**
     * Walks tile by tile along one tile row from startX towards endX. It returns the last pixel
     * reachable before the first tile numbered 12 or higher, or endX when every tile in between is
     * lower.
     */
    static final int clearanceX(final int startX, final int endX, final int rowY) {
        // Tiles are 24 pixels square. For example, startX 10 and endX 60 cover tiles 0 to 2 in
        // three steps; if tile 2 blocks, the result is 47, the last pixel of tile 1.
        final int startTile   = startX / 24;
        final int endTile     = endX   / 24;
        final int rowTile     = rowY   / 24;
        int result            = startX;
        // Both end tiles are checked, so a blocked start tile returns startX unchanged.
        final int steps       = Math.abs(endTile - startTile) + 1;
        // When start and end share a tile, dir is -1 but only one step runs, so the direction
        // never matters.
        final int dir         = endTile > startTile ? 1 : -1;
        for (int tile = startTile, k = 0; k < steps; k++) {
            if (getTile(rowTile, tile) >= 12) {
                return result;
            }
            if (dir > 0) {
                result = (tile + 1) * 24 - 1;
            } else {
                result = tile * 24 + 1;
            }
            tile += dir;
        }
        return endX;
    }
    
    static final void resetQueue() {
        GameCanvas.cameraLockX = 0;
        GameCanvas.cameraLockY = 0;
    }
    
    /**
     * Arguments are cast to byte and keep only values from -128 to 127. The caller must not queue
     * more commands than the arrays hold, because the write index is not checked.
     */
    static final void enqueueCommand(final int kind, final int a, final int b, final int c, final int d, final int e) {
        GameCanvas.paletteR[GameCanvas.cameraLockY] = (byte)kind;
        GameCanvas.paletteG[GameCanvas.cameraLockY] = (byte)a;
        GameCanvas.paletteB[GameCanvas.cameraLockY] = (byte)b;
        GameCanvas.paletteA[GameCanvas.cameraLockY] = (byte)c;
        GameCanvas.paletteShade[GameCanvas.cameraLockY] = (byte)d;
        GameCanvas.paletteTint[GameCanvas.cameraLockY] = (byte)e;
        GameCanvas.cameraLockY++;
    }
    
    // Runs the next queued command; returns true once the queue is drained.
    static final boolean runQueue() throws Exception {
        // Returns true without running anything when nothing is queued or every queued command has
        // already run.
        if (GameCanvas.cameraLockY <= 0 || GameCanvas.cameraLockX >= GameCanvas.cameraLockY) {
            return true;
        }
        final byte kind = GameCanvas.paletteR[GameCanvas.cameraLockX];
        final byte argA = GameCanvas.paletteG[GameCanvas.cameraLockX];
        final byte argB = GameCanvas.paletteB[GameCanvas.cameraLockX];
        final byte argC = GameCanvas.paletteA[GameCanvas.cameraLockX];
        final byte argD = GameCanvas.paletteShade[GameCanvas.cameraLockX];
        final byte argE = GameCanvas.paletteTint[GameCanvas.cameraLockX];
        // Unknown kinds fall through the switch and are still consumed by the increment below.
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
                // The sheet is loaded only if its slot is empty, so queuing the same load twice
                // costs nothing.
                if (null == GameCanvas.spriteList[argA]) {
                    GameCanvas.spriteList[argA] = loadSheet(argA);
                }
                break;
            }
            case 4: {
                GameCanvas.spriteList[argA].loadFrames(argB, argC, argD, argE);
                break;
            }
            case 5: {
                GameCanvas.spriteList[argA].prepareFrames(argB, argC);
                break;
            }
            case 6: {
                GameCanvas.spriteList[argA].commit();
                break;
            }
            case 7: {
                loadStrings(argA);
                break;
            }
            // The order matters here: the state is reset, stored and persisted, then read back so
            // the in-memory copy matches what was written.
            case 9: {
                resetSaveState();
                storeSaveState();
                persistSave(false);
                loadSaveState();
                break;
            }
            case 12: {
                // Audio failures are swallowed so that a missing or unplayable sound does not stop
                // the rest of the queue.
                try {
                    final byte[] b = readResource2(argA);
                    GameCanvas.audioPlayer.play(b, argA);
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
                    GameCanvas.font = loadSheet(0);
                    GameCanvas.font.initFont(0);
                    break;
                }
                if (1 == argA) {
                    GameCanvas.overlaySprite = loadSheet(1);
                    GameCanvas.overlaySprite.loadFrames(0, 0, -1, -1);
                    GameCanvas.overlaySprite.commit();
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
        // Only one command runs per call, which lets the caller redraw a loading screen between
        // steps.
        ++GameCanvas.cameraLockX;
        if (GameCanvas.cameraLockX >= GameCanvas.cameraLockY) {
            return true;
        }
        return false;
    }
    
    static final void drawLoadingBar(final int value, final int max) {
        final Graphics g = GameCanvas.graphics;
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int unusedD = 0;
        g.setColor(45264);
        if (value > 0) {
            // The value is clamped to max. max must be positive, or the width division fails once
            // value is above zero.
            final int v         = (value > max) ? max : value;
            // For example, value 50 of 107 gives a bar 149 pixels wide along the bottom 6 rows.
            final int barWidth  = 320 * v / max;
            g.fillRect(0, 240 - 6, barWidth, 6);
        }
    }
    
    static final void drawSpriteAt(final int spriteId, final int frame, final int x, final int y, final int flagA, final int flagB, final int flagC) {
        final SpriteSheet sprite = GameCanvas.spriteList[spriteId];
        if (null == sprite) {
            return;
        }
        // The animation step comes from the global frame counter modulo the frame's length, so
        // every sprite using this helper animates in lockstep. A sheet that is not loaded is
        // skipped silently.
        sprite.drawAnimFrame(GameCanvas.graphics, frame, GameCanvas.frameCounter % sprite.getFrameCount(frame), x, y, flagA, flagB, flagC);
    }
    
    static final void drawScreen() {
        // Shows the loading text and bar for frames 0 to 107 only. At frame 107 the modulo gives
        // 0, so the bar is empty on that last frame.
        if (GameCanvas.frameCounter <= 107) {
            GameCanvas.font.drawText(GameCanvas.graphics, getString(0, 83), 160, 240 - 24, 3);
            drawSpriteAt(20, 13, 116, 240 - 24, 0, 0, 0);
            drawSpriteAt(20, 13, 196, 240 - 24, 0, 0, 0);
            drawLoadingBar(GameCanvas.frameCounter % 107, 107);
        }
        else {
            drawFooterText();
        }
    }
    
    static final void updateSelection() {
        final int[] bounds = {17};
        switch (GameCanvas.screenState) {
            case 0: {
                loadSprites(bounds);
                loadImage(1);
                GameCanvas.screenState = 2;
                break;
            }
            case 1: {
                renderIdle();
                return;
            }
            case 2: {
                // Confirming starts a new run: it clears the progress fields, sets 120 gems and
                // zero coins, and switches scene. The break then skips drawing this screen for
                // that frame.
                if (isStepReady(frameCounter) && isKeyPressed(65568)) {
                    putShort(saveData2, 15, (short) 0);
                    playerStats[6] = 0;
                    playerStats[7] = 0;
                    playerStats[8] = getCursorCol();
                    playerStats[9] = getBonusTime();
                    lastPage = 0; lastMenu = 0; lastSide = 0;
                    resetScroll();
                    gems = 120;
                    coins = 0;
                    changeScene(11);
                    Sprite.hudX = 0;
                    break;
                }
                // not confirmed yet: keep drawing the selection screen
            }
            // Also reached by fall-through from state 2 while the selection is still unconfirmed.
            case 111: {
                updateMenu(1, -1);
                GameCanvas.font.setStyle(0);
                final String title = getString(0, 84) + getString(0, 63 + levelIndex);
                GameCanvas.font.drawText(GameCanvas.graphics, title, 160, 15, 17);
                GameCanvas.font.drawText(GameCanvas.graphics, getString(0, 74 + charIndex), 160, 32, 17);
                spriteList[17].drawAnimFrame(graphics, 0, 0, 320 / 8, 240 / 2, 0, 0, 0);
                spriteList[17].drawAnimFrame(graphics, 1 + levelIndex, 0, 270, 240 / 2, 0, 0, 0);
                spriteList[20].drawAnimFrame(graphics, 14, 0, 320 / 2 - 3, 87, 0, 0, 0);
                // The alpha byte of this colour is below 255, so the panel is blended through the
                // pixel buffer rather than filled solid.
                GameCanvas.drawTintedRect(GameCanvas.graphics, 0, 170, 320, 70, -1073741824);
                font.setStyle(2);
                font.drawText(graphics, getString(0, 85), 30, 135, 6);
                font.drawTextWrapped(graphics, getString(0, 86 + menuPage), 30, 150, 20, 260);
                GameCanvas.drawScreen();
                break;
            }
        }
        // Runs after every state except 1, which returns early.
        System.gc();
    }
    
    // Fills a rectangle; colours with partial alpha are blended through the shared pixel buffer.
    static final void drawTintedRect(final Graphics g, final int x, final int y, final int w, final int h, final int color) {
        if (w == 0 || h == 0) {
            return;
        }
        // A fully opaque colour uses a plain fill and then restores the caller's colour. Alpha 0
        // falls through both branches and draws nothing.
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
            // As many whole rows as fit in the shared buffer are filled once and then reused for
            // each strip. w must not exceed the buffer length, or chunkRows would be 0 and the
            // loop would never advance.
            if ((chunkRows = (maxRows = pixels.length / w)) > h) {
                chunkRows = h;
            }
            for (int idx = 0; idx < w * chunkRows; ++idx) {
                pixels[idx] = color;
            }
            int rowCount;
            for (int rowYResult = rowY; rowYResult < y + h; rowYResult += rowCount) {
                // The last strip is cut to the rows that remain. For example, with 12 rows per
                // strip and h 70, strips of 12, 12, 12, 12, 12 and 10 are drawn.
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
        switch (GameCanvas.screenState) {
            case 0: {
                if (1 == GameCanvas.curState) {
                    GameCanvas.scrollPos = 0;
                    GameCanvas.screenState = 2;
                    break;
                }
                GameCanvas.screenState = 3;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                // The bar eases in by half the remaining distance each frame, with a step of at
                // least 1: 0, 52, 78, 91, 98, 101, 103, 104, 105, 106. Then it passes 105 and the
                // hint shows.
                if (GameCanvas.scrollPos > 105) {
                    GameCanvas.screenState = 3;
                    break;
                }
                drawSlideBar(GameCanvas.scrollPos);
                int step;
                if ((step = (105 - GameCanvas.scrollPos) / 2) < 1) {
                    step = 1;
                }
                GameCanvas.scrollPos += step;
                break;
            }
            case 3: {
                drawHint();
                break;
            }
        }
    }
    
    static final void drawSlideBar(final int height) {
        updateMenu(0, -1);
        drawSpriteAt(20, 4, 205, 75, 0, 0, 0);
        GameCanvas.graphics.setColor(0);
        // This is a black panel rising from the bottom edge with a one-pixel rule along its top.
        GameCanvas.graphics.fillRect(0, 240 - height, 320, height);
        GameCanvas.graphics.setColor(33023);
        GameCanvas.graphics.fillRect(0, 240 - height, 320, 1);
    }
    
    /**
     * State 0 is the yes/no dialog. titleString is cleared first, and openMenu then sets it again
     * from the argument's string id.
     */
    static final void openTextMenu(final int arg) {
        GameCanvas.titleString = null;
        openMenu(0, arg);
    }
    
    static final void openMenuAt(final int state) {
        openMenu(state, -1);
    }
    
    static final void openMenu(final int newState, final int newArg) {
        int stateIndex = newState;
        // The previous state and selected index are captured before the reset clears them. The
        // cancel paths and the purchase case rely on them to return to the item that opened the
        // dialog.
        GameCanvas.prevArg = GameCanvas.itemSelected;
        GameCanvas.prevState = GameCanvas.curState;
        resetMenuState();
        switch (newState) {
            case 0: {
                GameCanvas.curArg = newArg;
                GameCanvas.titleString = getStringEntry(GameCanvas.curArg);
                addMenuItem(141);
                addMenuItem(142);
                // The second option is preselected, so the default choice in a dialog is item 142.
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
                    if (true == isAchievement(i + 1)) {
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
                addMenuItemWithSub(146, GameCanvas.autoMode ? 144 : 145);
                addMenuItem(112);
                break;
            }
            case 5: {
                addMenuItem(59);
                addMenuItem(60);
                break;
            }
            case 6: {
                // Lists only the ranks of the current level group that have been reached. For
                // example, with a range of 3 to 8 and a maximum rank of 5, three entries are
                // added, ids 77 to 79.
                GameCanvas.listCount = GameCanvas.levelRanges[GameCanvas.levelIndex + 1] - GameCanvas.levelRanges[GameCanvas.levelIndex];
                GameCanvas.listCount = Math.min(GameCanvas.listCount, getMaxRank() - GameCanvas.levelRanges[GameCanvas.levelIndex] + 1);
                for (int i = 0; i < GameCanvas.listCount; ++i) {
                    addMenuItem(74 + GameCanvas.levelRanges[GameCanvas.levelIndex] + i);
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
                addMenuItemWithSub(146, GameCanvas.autoMode ? 144 : 145);
                addMenuItem(147);
                addMenuItem(112);
                addMenuItem(3);
                break;
            }
        }
        // Every state passed in needs a row in menuLayouts. curState is set last so that the code
        // above still sees the previous state.
        setLayoutValue(0, GameTables.menuLayouts[stateIndex][0]); setLayoutValue(1, GameTables.menuLayouts[stateIndex][1]); setLayoutValue(2, GameTables.menuLayouts[stateIndex][2]); setLayoutValue(3, GameTables.menuLayouts[stateIndex][3]); setLayoutValue(4, GameTables.menuLayouts[stateIndex][4]); setLayoutValue(5, GameTables.menuLayouts[stateIndex][5]); GameCanvas.curState = newState;
    }
    
    static final void openMenuAndWait(final int state) {
        openMenuAt(state);
        changeScene(5);
    }
    
    static final void drawHint() {
        drawDialog(true);
    }
    
    static final void drawDialog(final boolean redraw) {
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = -1;
        int i6 = 0;
        boolean showBar = true;
        int i7 = 1;
        int i8 = 0;
        int i9 = 0;
        int barHeight = -1;
        boolean pending;
        // Back is honoured only while pendingSkill is not -1, and confirm only while pendingItem
        // is not -1. Otherwise the menu is drawn and navigated for this frame.
        if (isKeyPressed(131072) && -1 != pendingSkill) {
            pending = false;
            clearKeys();
        }
        else {
            if (!isKeyPressed(327712) || -1 == pendingItem) {
                if (0 == GameCanvas.curState) {
                    i5 = 1;
                    switch (GameCanvas.curArg) {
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
                            // This dialog is drawn over a cleared screen and shows no right soft
                            // key.
                            i5 = -1;
                            break;
                        }
                        case 148: {
                            updateMenu(1, -1);
                            break;
                        }
                    }
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 50, 320, 119);
                    GameCanvas.graphics.setColor(33023);
                    GameCanvas.graphics.drawRect(-1, 50, 320 + 1, 62);
                    GameCanvas.font.setStyle(0);
                    GameCanvas.font.drawTextWrapped(GameCanvas.graphics, GameCanvas.titleString, 160, 78, 3, 300);
                }
                else {
                    switch (GameCanvas.curState) {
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
                            GameCanvas.spriteList[20].drawAnimFrame(GameCanvas.graphics, 4, 0, 205, 45, 0, 0, 0);
                            if (3 == GameCanvas.curState) {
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
                            // State 9 draws every item except the last and hides the highlight
                            // bar. It also leaves the soft keys untouched.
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
        final boolean isCurMenu = (0 == GameCanvas.curState);
        // In the dialog state the choice is the id that opened the dialog, not the highlighted
        // item.
        handleMenuChoice(isCurMenu, isCurMenu ? GameCanvas.curArg : getMenuItemId(), pending);
    }
    
    static final void handleMenuChoice(final boolean inMenu, final int choice, boolean confirm) {
        if (inMenu) {
            // Choosing the second dialog option (142) is treated as declining.
            if (true == confirm && 142 == getMenuItemId()) {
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
                        leaveGame();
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
                    openMenuAt(GameCanvas.prevState);
                    selectMenuItem(1);
                    break;
                }
                case 116: {
                    if (true == confirm) {
                        leaveGame();
                        // Leaving from state 8 moves on to the next character, wrapping from 7
                        // back to 0.
                        if (8 == GameCanvas.prevState) {
                            GameCanvas.charIndex++;
                            GameCanvas.charIndex %= 8;
                        }
                        openMenuAndWait(1);
                        break;
                    }
                    openMenuAt(GameCanvas.prevState);
                    selectMenuItem(2);
                    break;
                }
                case 117:
                case 126: {
                    if (true == confirm) {
                        changeScene(18);
                        break;
                    }
                    openMenuAt(GameCanvas.prevState);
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
                    // prevArg holds the index that was highlighted in the shop list when the
                    // dialog opened. Index 3 sets an equipment bit, and the other indices raise
                    // the stat of the same number.
                    final int itemSlot = GameCanvas.prevArg;
                    if (true == confirm) {
                        final int price = getPrice(itemSlot);
                        if (GameCanvas.coinCounts[0] >= price) {
                            final int[] coinCounts = GameCanvas.coinCounts;
                            final int n = 0;
                            coinCounts[n] -= price;
                            if (3 == GameCanvas.prevArg) {
                                GameCanvas.equipFlags |= 1 << GameCanvas.maxPage;
                            }
                            else {
                                setStat(itemSlot, getStat(itemSlot) + 1);
                            }
                            GameCanvas.hintSlot = 48;
                            // The save is written only after a successful purchase. A failed
                            // purchase just sets the message slot.
                            storeSaveState();
                            persistSave(true);
                        }
                        else {
                            GameCanvas.hintSlot = 49;
                        }
                    }
                    openMenuAt(9);
                    selectMenuItem(itemSlot);
                    break;
                }
                case 160: {
                    if (true == confirm) {
                        resetMenuItems();
                        GameCanvas.maxPage = 1;
                        break;
                    }
                    openMenuAt(11);
                    selectMenuItem(1);
                    break;
                }
            }
            return;
        }
        // Declining goes back one level, and the target depends on the current menu. Menu 1 is the
        // top level and ignores it.
        if (false == confirm) {
            switch (GameCanvas.curState) {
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
                    GameCanvas.activeMenuSprite = null;
                    GameCanvas.screenState = 12;
                    return;
                }
                case 9: {
                    openMenuAt(5);
                    selectMenuItem(1);
                    GameCanvas.screenState = 16;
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
            // These shop entries leave the switch and reach the upgrade check at the end.
            case 52: {
                break;
            }
            case 53: {
                // Entry 53 reaches the upgrade check only when the bonus is off and the page is
                // not a star type.
                if (true != isBonusEnabled(GameCanvas.maxPage)) {
                    if (true == isStarType(GameCanvas.maxPage)) {
                        return;
                    }
                    break;
                }
                return;
            }
            case 59:
            case 60: {
                if (59 == choice) {
                    GameCanvas.screenState = 12;
                    GameCanvas.levelIndex = findLevel(getMaxRank());
                    return;
                }
                loadSprites(new int[] { 0 });
                openMenuAt(9);
                GameCanvas.maxPage = GameCanvas.currentSlot;
                GameCanvas.hintSlot = -1;
                GameCanvas.screenState = 15;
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
                GameCanvas.activeMenuSprite = null;
                refreshPage();
                GameCanvas.screenState = 14;
                openDialog(95, 130, 19, 5, false, 1);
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
                leaveGame();
                GameCanvas.charIndex++;
                // Past the eighth character the scene is not changed.
                if (GameCanvas.charIndex < 8) {
                    changeScene(10);
                }
                return;
            }
            case 133:
            case 134:
            case 135: {
                GameCanvas.branchIndex = choice - 133;
                GameCanvas.screenState = 20;
                return;
            }
            case 146: {
                GameCanvas.autoMode = !GameCanvas.autoMode;
                setMenuItem(getMenuIndex(), 146, GameCanvas.autoMode ? 144 : 145);
                refreshPage();
                if (GameCanvas.autoMode) {
                    playJump(16);
                    return;
                }
                return;
            }
            case 147: {
                openTextMenu(160);
                return;
            }
            case 166: {
                openExtras(1);
                return;
            }
            default: {
                return;
            }
        }
        // upgrade entries: only offer the purchase while a higher level exists
        if (getStat(choice - 50) + 1 < GameCanvas.levelTable.length) {
            openTextMenu(158);
            return;
        }
    }
    
    static final void applyAutoMode(final boolean autoFlag) {
        GameCanvas.autoMode = autoFlag;
        changeScene(4);
        if (true == GameCanvas.autoMode) {
            openResource(1);
            playHit(0);
        }
    }
    
    static final void openMenuPage() {
        final int[] ids = { 18, 19 };
        openResource(1);
        loadSprites(ids);
        loadImage(1);
        GameCanvas.maxPage = 0;
        GameCanvas.scrollPos = 0;
        openDialog(162, 110, 19, 6, false, 1);
        GameCanvas.screenState = 5;
    }
    
    static final void resetMenuState() {
        GameCanvas.itemTotal = 0;
        GameCanvas.itemSelected = 0;
        // These are the defaults before a state's layout row overwrites them: the flags, the x and
        // y base, a width, the row step and the label indent.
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
        GameCanvas.itemSubIds[index] = sub;
    }
    
    /**
     * Indices outside 0 to 5 are ignored.
     */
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
        // Out-of-range indices are ignored, so items must be added before they can be selected.
        if (item < 0 || item >= GameCanvas.itemTotal) {
            return;
        }
        GameCanvas.itemSelected = item;
    }
    
    static final int getMenuIndex() {
        return GameCanvas.itemSelected;
    }
    
    static final int getMenuItemId() {
        return GameCanvas.itemIds[GameCanvas.itemSelected];
    }
    
    static final void drawCommandBar(final Graphics g, final boolean drawText, final boolean showBar, int startIndex, int endIndex) {
        final int[] clip = { 0, 0, 0, 0 };
        Graphics g2 = null;
        int offsetY = -15;
        int offsetX = 0;
        String ims = null;
        int baseX = GameCanvas.layoutParams[1];
        int baseY = GameCanvas.layoutParams[2];
        // Flag 0x10 moves the cursor sprites 10 pixels down and 0x20 moves them 10 up. Flag 0x1
        // moves them a further 50 pixels left.
        if ((GameCanvas.layoutParams[0] & 0x10) != 0x0) {
            offsetX = 10;
        }
        else if ((GameCanvas.layoutParams[0] & 0x20) != 0x0) {
            offsetX = -10;
        }
        if ((GameCanvas.layoutParams[0] & 0x1) != 0x0) {
            offsetY -= 100 / 2;
        }
        // A negative end index means every item.
        if (endIndex < 0) {
            endIndex = GameCanvas.itemTotal;
        }
        for (int i = startIndex; i < endIndex; ++i) {
            int frame;
            if (GameCanvas.itemSelected == i) {
                if (true == showBar) {
                    drawSpriteAt(20, 21, baseX + offsetY + 15, baseY + offsetX, 0, 0, 0);
                    drawSpriteAt(20, 13, baseX + offsetY, baseY + offsetX, 0, 0, 0);
                }
                frame = 0;
            }
            else {
                frame = 2;
            }
            if (166 == GameCanvas.itemIds[i]) {
                frame = ((GameCanvas.itemSelected == i) ? 3 : 4);
            }
            // The highlighted label is drawn only when the bar is shown, and the other labels only
            // when drawText is true.
            if ((true == drawText && GameCanvas.itemSelected != i) || (true == showBar && GameCanvas.itemSelected == i)) {
                GameCanvas.font.setStyle(frame);
                String label = getString(0, GameCanvas.itemIds[i]);
                if (GameCanvas.itemSubIds[i] >= 0) {
                    label = label + " " + getString(0, GameCanvas.itemSubIds[i]);
                }
                GameCanvas.font.drawText(g, label, baseX + GameCanvas.layoutParams[5], baseY, GameCanvas.layoutParams[0]);
            }
            baseY += GameCanvas.layoutParams[4];
        }
    }
    
    static final void moveCursor() {
        int delta = 0;
        if (isKeyPressed(16388)) {
            delta = -1;
        }
        else {
            if (!isKeyPressed(33024)) {
                return;
            }
            delta = 1;
        }
        // Moving wraps around in both directions. For example, with 4 items, moving up from item 0
        // selects item 3. At least one item must exist, or the modulo divides by zero.
        GameCanvas.itemSelected = (GameCanvas.itemSelected + delta + GameCanvas.itemTotal) % GameCanvas.itemTotal;
    }
    
    static final void handleCursorAction() {
        switch (GameCanvas.screenState) {
            case 0: {
                setSoftKeys(0, 1);
                openMenuAt(11);
                GameCanvas.screenState = 2;
                GameCanvas.maxPage = 0;
                return;
            }
            case 1: {
                return;
            }
            default: {
                updateMenu(1, 111);
                // maxPage 0 means the normal menu is showing. Any other value keeps the message up
                // until confirm is pressed.
                if (0 == GameCanvas.maxPage) {
                    drawHint();
                    setSoftKeys(0, 1);
                    return;
                }
                GameCanvas.font.setStyle(2);
                GameCanvas.font.drawText(GameCanvas.graphics, getStringEntry(161), 160, 120, 3);
                drawFooterText();
                setSoftKeys(-1, -1);
                if (isKeyPressed(65568)) {
                    openMenuAt(11);
                    GameCanvas.maxPage = 0;
                }
                return;
            }
        }
    }
    
    static final void drawFooterText() {
        showHint(240 - 18);
    }
    
    static final void showHint(final int y) {
        // This text blinks, visible on frames 5 to 7 of every 8.
        if (GameCanvas.frameCounter % 8 > 4) {
            GameCanvas.font.setStyle(0);
            GameCanvas.font.drawText(GameCanvas.graphics, getString(0, 0), 160, y, 17);
        }
    }
    
    static final void loadSplash() throws Exception {
        switch (GameCanvas.screenState) {
            case 0: {
                GameCanvas.graphics.setClip(0, 0, 320, 240);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 320, 240);
                // A failed splash load is ignored, and the screen still moves on.
                try {
                    selectResource(0);
                    GameCanvas.splashSprite = loadSheet(3);
                    closeResource();
                    GameCanvas.splashSprite.loadFrames(0, 0, -1, -1);
                }
                catch (Exception ex) {}
                GameCanvas.screenState = 2;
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
                // The sprite table is allocated here, before the scene change, and has room for
                // sheets 0 to 25.
                GameCanvas.spriteList = new SpriteSheet[26];
                GameCanvas.graphics.setColor(0);
                GameCanvas.splashSprite.drawImage(GameCanvas.graphics, 0, 320 / 2, 240 / 2, 0, 0, 0);
                changeScene(2);
                break;
            }
        }
    }
    
    static final String getStringEntry(final int id) {
        // Ids pack a table number above 511 and an entry number in the low 9 bits. For example, id
        // 600 is entry 88 of table 1.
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
        GameCanvas.hintSlot = hintSlotValue;
        GameCanvas.hintText = getStringEntry(GameCanvas.hintSlot);
        // Wraps to the screen width less 40, so 280 pixels. maxPage then holds the text's total
        // height in pixels (lines times line height), not a page count.
        GameCanvas.maxPage = GameCanvas.font.wrapLines(GameCanvas.hintText.toCharArray(), 0, GameCanvas.hintText.length(), 320 - 40, widths);
        GameCanvas.maxPage *= GameCanvas.font.getLineHeight();
        GameCanvas.scrollPos = 0;
        GameCanvas.textReady = 1;
    }
    
}
