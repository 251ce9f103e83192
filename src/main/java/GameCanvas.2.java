import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类，负责渲染、动画、场景管理
 */
final class GameCanvas extends FullCanvas
        implements Runnable, GameTables, Callbacks, MediaTypes {
    
    final static byte[] flagTable = {1,1,1,1,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,};
    
    final static int[] iconIndexes;
    
    final static int[] frameIds;
    
    public static byte[][][] mapTiles;
    public static short[] mapWidths;
    public static short[] mapHeights;
    public static int[][] cellCounts;
    
    public static boolean paused;
    public static boolean confirmPressed;
    static boolean animating;
    static byte[] dataBuffer;
    static int countdown;
    static int direction;
    static int keyMask;
 static boolean busy;
    static boolean loaded;
    public static boolean[] unlockedFlags;
    public static boolean[] completedFlags;
      
    static Random random;         
    static Graphics graphics;          // 当前图形上下文
    static GameCanvas instance;       // 游戏实例单例
    public static int cameraX;        // 每帧间隔（毫秒）
    public static int frameCounter;             // 帧计数器
    public static long startTime;            // 上一帧时间戳
    public static int eventCode;        // 当前场景
    public static int deaths; // 上一个场景
    public static boolean dirty;       // 画布隐藏（暂停）标志
    static boolean dirty2;
    static boolean inputReady;
    
  
    static int[] effectX;
    static int[] effectY;    
    static int bulletX;
    static int holdFrames;

    static int focusRoll;
    static int stateCounter;
    static int[] keyHeld;
    static int mapWidth;  // 地图宽度（格）    
    static int mapWidth2; //px
    static int mapHeight;// 地图高度（像素）  
    static byte[] flagData;
    static byte[] mapCells; //地图数据   
    static int cellCount;                   
    static int[] cellX;                      
    static int[] stats; 
    static InputStream resourceStream;
    static int fgIndex;        
    static int[] counters;                      
    static int[] mapTemp;                     
    static byte[] fileBytes;   
      
    static boolean actorsReady;
    static byte[] actorBuffer;
    static int actorHp;           
    static byte actorAnim;
    static int actorDir;
    static int actorTimer; 
    static int achievementBits;
    
    static int actorTarget;
    static int[] bonuses;
    static int fadeStep;
    static boolean fadeDone;
    static int scoreDelta;                     
    static int comboCount;                       
    static int comboTimer;  
    static int bonusCount;                   
    static int configD; 
    static byte configE;
    public static int animationTimer;
    static long startTime2;
    static byte[] bufferBf;

    public static int cameraOffsetX;            // 相机偏移X
    public static int cameraOffsetY; // 相机偏移Y
    
    public static int menuPage;
    public static int menuRows;
    public static int deltaX; // 相机每帧位移X
    public static int deltaY; // 相机每帧位移Y

    public static int forcedX;//强制相机X
    public static int forcedY;//强制相机Y
    public static int minX;  // 最小X边界
    public static int maxX; // 最大X边界
    public static int creditsPos; // 最小Y边界
    public static int creditsSpeed; // 最大Y边界
    public static int easeStep; // 缓动步长
    public static int flashTimer;
    public static boolean cameraLocked;     // 相机锁定 
    public static int[] ammoCounts;    
    public static boolean followLock;
    public static Sprite activeDialog; // 相机跟随对象
    public static boolean dialogOpen;
    public static boolean dialogClosing;
    public static int dialogX;
    public static int dialogY;
    public static Sprite focusObject; // 聚焦对象
    static int[] tileAttrs;      // 被临时改写的地图格子（原值与下标）
    static int activeSlot; // tileAttrs 栈顶
    
    static int attrTimer; // 震屏幅度
    static boolean attrDone;
    static int arrowLeft; // 左软键图标
    static int arrowRight; // 右软键图标

    static String message;
    static int pageTotal; // 内容总高度
        static int cursorY;  // 当前页偏移

    static TextRenderer currentMenu;
    static int[] pageIndexes;
    static int stateId; // 场景子状态
    public static int currentType;
    public static boolean actionPending;
    static int cursorX;
    static int cursorTimer;
       
    static TextRenderer fontSmall;
    public static TextRenderer[] sprites2;
    static TextRenderer effectCurrent;        
    static Image imageLeft;
    public static Image backImage;
    public static Sprite mainTarget;// 相机默认跟随对象
    static byte[] paletteR;
    static byte[] paletteG;
    static byte[] paletteB;
    static byte[] paletteA;
    static byte[] paletteShade;

    static byte[] paletteTint;

    static int cameraLockX;
    static int cameraLockY;
    boolean hasFocus = false; // 是否已初始化

    static String helpText;
    static boolean debugMode;


    public final static InputStream loadResource(String path)
    {
        try
        {
            // The resource starts with a 4-byte big-endian length followed by the payload. Because
            // it is looked up through String's class, a path without a leading slash resolves
            // relative to that class's package.
            DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] resourceBytes = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(resourceBytes);
            dataInputStream.close();
            // decompressData leaves its output in bufferBf, which is wrapped and then cleared so
            // the static does not keep it.
            decompressData(resourceBytes);

            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream( bufferBf);
            bufferBf = null;
            return bytearrayinputstream;
        }
        catch(Exception e) {
            
        }
        // Any failure, including a missing resource, returns null.
        return null;
    }

    
    protected final void init()
    {
        // hasFocus makes init run once. paint draws nothing until it has run, because the statics
        // it sets up would otherwise be unset.
        if(hasFocus)
        {
            return;
        }
            resetState();
            Sprite.init();
            TextRenderer.setup();
            dirty = false;
            random = new Random(System.currentTimeMillis());
            eventCode = 0;
            deaths = -1;
            frameCounter = 0;
            instance = this;
            hasFocus = true;
         
    }

     
    protected final void hideNotify()
    {
        // The dirty check makes pauseAll run once per hide, even if hideNotify is called again.
        if(true == dirty)
        {
            return;
        }else{
            dirty = true;
            pauseAll();
        }
            
    }

     
    protected final void showNotify()
    {
        
        if(false == dirty)
        {
            return;
        }else{
            
            dirty = false;
            // Resuming with cursorX 0 and cursorTimer 2 re-enters state 1.
            if(0 == cursorX && 2 == cursorTimer){
                enterState(1);
            }
            
            // frameCounter is kept for scenes 2, 10 and 16, so their frame-based progress survives
            // a hide and show.
            if(eventCode != 2 && eventCode != 10 && eventCode != 16)
            {
                frameCounter = 0;
            }

            if(eventCode == 11)
            {
                setSceneState(3);
            }
        }
        
        startTime = System.currentTimeMillis();
        
        // restartTimers is skipped only for scene 5 with cursorX 3. changeScene restarts them when
        // that menu returns to gameplay.
        if(5 != eventCode || 3 != cursorX)
        {
            restartTimers();
        }

        clearKeys();
    }

    
    static final void drawScene(Graphics g)
    {
        
        try {
            graphics = g;
            Sprite.graphics = g;
            frameCounter++;
            switch(eventCode)
            {
            case 0:
                updateLoading();
                break;
            case 1:
                updateLogo();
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
                updateMenu();
                break;
            case 6:
                updateHelp();
                break;
            case 7:
                updateCredits();
                break;
            case 8:
                drawPageList();
                break;
            case 9:
                updateSelection();
                break;
            case 10:
                updateLevelIntro();
                break;
            case 11:
                updateGameplay();
                break;
            case 13:
                refreshMenu(true);
                break;
            case 14:
                refreshMenu(true);
                break;
            case 15:
                updateFinish();
                break;
            case 16:
                refreshMenu(false);
                break;
            case 17:
                updateSummary();
                break;
            case 18:
                updateSplash();
                break;
            default:
                break;
            }
            // stateId 1 is the scene's exit pass run by changeScene. Hints, key updates and sprite
            // updates are skipped for it.
            if(1 != stateId) {
                if(19 != eventCode) {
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

    public final static int getLayoutIndex()
    {
        switch(currentType)
        {
        // Any type not listed maps to -1, and updateLayout then plays nothing.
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
            playHit(i);
        }
    }

    public final static void changeScene(int i)
    {
        // The outgoing scene is run once with stateId 1 so it can release its data. stateId is
        // then set to 0 so the new scene's first frame runs its setup case.
        if(1 != stateId) {
            stateId = 1;// 通知当前场景退出
            drawScene(graphics);
        }
        stateId = 0;
        setArrowHints(-1, -1);

        actionPending = false;

        // eventCode still names the outgoing scene here and in the next switch. It changes only at
        // the end.
        switch(eventCode)
        {
        default:
            break;
        case 10:
            clearImages();
            break;
        case 11: 
            if(5 == i && 3 == cursorX) {
                pauseAll();
            }
            break;
        }

        enter:
        switch(i)
        {
        default:
            break;
        case 5:
            if(1 == cursorX)
            {
                loadImage(0);
                loadImage(1);
                switch(eventCode)
                {
                case 7:
                    break enter;
                case 8:
                    if(5 == deaths)
                    {
                        break enter;
                    }
                    break;
                default:
                    break;
                }
                if(false == isSoundPlaying(0))
                {
                    setCounter(1);
                    playHit(0);
                }
                break;
            }
            if(3 == cursorX && 11 == eventCode)
            {
                pauseAll();
            }
            break;

        case 10:
            effectCurrent = null;
            imageLeft = null;
    
            resetSlot();

            unloadLevel();
    
            // Cycles 0..20; for example, 20 becomes 0. It is stored as a short at offset 65 of
            // actorBuffer.
            actorHp = ++actorHp % 21;
            writeShort(actorBuffer, 65, (short)actorHp);

    
            resetStats();
            break;

        case 11:
            animationTimer = 0;
            if(eventCode == 10)
            {
                updateAchievement();
                updateLayout();
                Sprite.pendingSprite = null;
            }
            if(5 == eventCode && 3 == cursorX)
            {
                if(true == Sprite.keepMenu)
                {
                    actionPending = Sprite.keepMenu;
                }
                restartTimers();
            }
            break;

        case 13:
        case 14:
            actionPending = true;
            if(11 == eventCode) {
                setCounter(1);
                playHit(6);
            }
            break;

        case 16:
             if(11 == eventCode) {
                setCounter(1);
                playHit(5);
            }
            break;
        }

        frameCounter = 0;
        // The previous scene must be saved before eventCode is overwritten. drawPageList checks it
        // to decide where to return.
        deaths = eventCode;
        eventCode = i;
        clearKeys();
    }

    
    public final void run() {
        init();
        // The loop runs until some scene sets eventCode to 19. While paused it only sleeps,
        // keeping startTime from running ahead.
        while(eventCode != 19) {
            if(!dirty)
            {
                // Ends the loop. eventCode becomes 19, and `continue` re-tests the loop condition
                // before destroyApp runs. helpText is only opened when it is not blank.
                if(debugMode)
                {
                    debugMode = false;
                    eventCode = 19;
                    if(isNotBlank(helpText))
                    {
                        launchUrl(helpText);
                        helpText = null;
                    }
                    continue;
                }
                // 触发重绘
                repaint();
                serviceRepaints();
                long l1 = System.currentTimeMillis();
                // If the clock went backwards, startTime is pulled down to now so the elapsed time
                // is never negative.
                startTime = startTime < l1 ? startTime : l1;
                try
                {
                    // Sleeps for the rest of the frame period cameraX, at least 1 ms. For example,
                    // cameraX=80 with 30 ms already spent sleeps 50 ms; with 100 ms spent it
                    // sleeps 1 ms.
                    Thread.sleep(1L > cameraX - (l1 - startTime) ? 1L : cameraX - (l1 - startTime));
                }
                catch(Exception interruptedexception) {
                // Thread interrupted
                }
                startTime = System.currentTimeMillis();
                // During gameplay, unless scrolling is locked, the time spent sleeping is added to
                // pageIndexes[2].
                if(eventCode == 11 && !isScrollLocked() && System.currentTimeMillis() > l1)
                {
                    int tmp =2;
                    pageIndexes[tmp] = (int)((long)pageIndexes[tmp] + (System.currentTimeMillis() - l1));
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
        KoDHX.instance.destroyApp(true);
    }

    
    public final void resume()
    {
        if(dirty)
        {
            dirty = false;
        }
    }

     
    public final void pause()
    {
        dirty = true;
    }

    
    public final void destroy()
    {
        // Going through changeScene gives the current scene its exit pass and makes the run loop
        // stop on 19.
        changeScene(19);
        clearActors();
        releaseResources();
        Sprite.release();
    }

     
    final static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    // 分页文本显示
    final static void drawPageList()
    {
        String s = new String();
        Object obj = null;
        int j = 0;
        switch(stateId)
        {
        case 0: // '\0'
            setArrowHints(-1, 1);
            keyDown(5);
            // Page offsets start at 176, and pageTotal is raised by the same amount, so
            // cursorY/176 is the page number counted from 1.
            cursorY = 176;
            pageTotal += 176;
            stateId = 2;
            return;

        case 1: // '\001'
            message = null;
            return;

        case 2: // '\002'
            if(isKeyPressed(131072))
            {
                if(17 == deaths)
                {
                    setSceneState(1);
                    return;
                } else
                {
                    changeScene(6);
                    enterState(3);
                    return;
                }
            }
            if(pageTotal > 176)
            {
                if(isKeyPressed(4112))
                {
                    j = -176;
                } else
                if(isKeyPressed(8256))
                {
                    j = 176;
                }
            }
            // Stepping before the first page jumps to a later page. Stepping past pageTotal wraps
            // to the first page at 176.
            if(0 != j)
            {
                if(cursorY + j < 176)
                {
                    cursorY = (pageTotal / 176 - 1) * 176;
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
        int k = 0x140; // 320
        int l = 0xf0;  // 240
        graphics.setClip(0, 0, k, l);
        keyPressed(1, 3);
        drawLabel(graphics, 20, 32, 0x118, 176, 17, 0);
        if(pageTotal > 176)
        {
            int i1;
            // Rounds up to a page count. For example, pageTotal 576 leaves 400, and 400/176 = 2
            // with a remainder, so there are 3 pages.
            if((i1 = (pageTotal - 176) / 176) * 176 < pageTotal - 176)
            {
                i1++;
            }
            // The page indicator is drawn only when there is more than one page.
            if(1 < i1)
            {
                drawMenuIcon(20, 11, 140, 224, 0, 0, 0);
                drawMenuIcon(20, 12, 180, 224, 0, 0, 0);
                fontSmall.setFontSize(2);
                int k1 = cursorY / 176;
                s = new StringBuffer().append(k1).append("/").append(i1).toString();
                fontSmall.drawText(graphics, s, 160, 230, 33);
            }
        }
    }
    
    // 重置滚动
    static final void resetScroll()
    {
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        menuRows = 0;
        menuPage = 0;
        deltaY = 0;
        deltaX = 0;
        cameraLocked = false;
        easeStep = 0;
        // Bit 2 snaps the camera to mainTarget, so mainTarget must be set before this is called.
        updateCamera(2);
    }

    // 是否游戏摄像机
    static final boolean isPlayerOnMap()
    {
        return activeDialog == mainTarget && (activeDialog.spriteId == 73 || activeDialog.spriteId == 173 || activeDialog.spriteId == 174 || Sprite.isMoving());
    }


   
    public static final void updateCamera(int i)
    {
        // Bit 2 is a hard reset. The target is reset and the camera snaps to it below instead of
        // easing.
        if((i & 2) != 0)
        {
            mainTarget.reset();
            activeDialog = mainTarget;
            Sprite.focusSprite = null;
            focusObject = null;
            forcedX = forcedY = 0;
        } else
        {
            activeDialog = mainTarget;
            Sprite.focusSprite = mainTarget;
        }
        // When the camera is locked, no new target is computed. The shake, dialog and bound clamps
        // below still apply.
        if(!cameraLocked)
        {
            boolean flag1 = false;
            boolean flag2 = false;
            boolean flag3 = isPlayerOnMap();
            if(focusObject != null && false == focusObject.isRemoved())
            {
                switch(focusObject.kind)
                {
                default:
                    break;

                case 4: // '\004'
                    menuPage = cameraOffsetX;
                    menuRows = cameraOffsetY;

                    forcedY = 0;
                    forcedX = 0;
                    flag3 = true;
                    flag2 = true;
                    flag1 = true;
                    followLock = false;
                    dialogOpen = false;
                    break;

                case 0: // '\0'
                    menuPage = activeDialog.posX - (focusObject.bounds[2] - focusObject.posX);
                    menuRows = activeDialog.posY - (focusObject.bounds[3] - focusObject.posY);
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
                        menuPage = activeDialog.posX - j1;
                        flag1 = true;
                    }
                    if(i2 == 1)
                    {
                        flag2 = true;
                    } else
                    if(i2 > 1)
                    {
                        menuRows = activeDialog.posY - i2;
                        flag2 = true;
                    }
                    break;
                }

                case 5: // '\005'
                    menuPage = focusObject.posX;
                    menuRows = focusObject.posY;
                    flag3 = true;
                    flag2 = true;
                    flag1 = true;
                    break;
                }
            }
            // forcedX and forcedY are one-shot. They override the target for one call and are then
            // cleared.
            if(forcedX != 0)
            {
                menuPage = forcedX;
                forcedX = 0;
            } else
            if(!flag1)
            {
                if(Sprite.focusSprite != null && (3 != Sprite.focusSprite.spriteType || 8 != Sprite.focusSprite.spriteId) && (Math.abs(Sprite.focusSprite.posX - activeDialog.posX) < 240 || Sprite.focusSprite == Sprite.playerSprite && Math.abs(Sprite.focusSprite.posX - activeDialog.posX) < 320))
                {
                    // Centres the 320-pixel view between the two sprites. For example, x 400 and
                    // 600 give 500 - 160 = 340.
                    menuPage = (Sprite.focusSprite.posX + activeDialog.posX) / 2 - 160;
                } else
                if(activeDialog == mainTarget && (activeDialog.spriteId == 73 || activeDialog.spriteId == 173 || activeDialog.spriteId == 174))
                {
                    menuPage = activeDialog.posX - 160;
                } else
                {
                    // Leads in the facing direction. The sprite sits at screen x 240 when facing
                    // left and at x 80 otherwise.
                    menuPage = activeDialog.facingLeft ? activeDialog.posX - 240 : activeDialog.posX - 80;
                }
            }
            if(forcedY != 0)
            {
                menuRows = forcedY;
                forcedY = 0;
            } else
            if(!flag2)
            {
                if(Sprite.isLocked && Sprite.targetSprite == null || (i & 2) != 0)
                {
                    menuRows = activeDialog.posY - 165;
                } else
                if(activeDialog.spriteId == 38 || activeDialog.spriteId == 39 || activeDialog.spriteId == 173 || activeDialog.spriteId == 174)
                {
                    menuRows = activeDialog.posY - 60;
                } else
                if(Sprite.targetSprite != null && Sprite.targetSprite.spriteType == 4 && Sprite.targetSprite.spriteId == 90)
                {
                    menuRows = activeDialog.posY - 120;
                } 
                // Keeps the sprite's edges at least 48 pixels inside the top and bottom of the
                // 240-pixel view.
                if(activeDialog.edges[1] < menuRows + 48)
                {
                    menuRows = activeDialog.edges[1] - 48;
                } else
                if(activeDialog.edges[3] > menuRows + 240 - 48)
                {
                    menuRows = activeDialog.edges[3] + 48 - 240;
                }
            }
            if(focusObject != null && false == focusObject.isRemoved() && focusObject.kind == 1)
            {
                int k1 = focusObject.bounds[0];
                int j2 = focusObject.bounds[1];
                int k2 = focusObject.bounds[2];
                int l2 = focusObject.bounds[3];
                // For kind 1, the view is kept inside bounds, given as left, top, right, bottom.
                if(menuPage < k1)
                {
                    menuPage = k1;
                } else
                if(menuPage + 320 > k2)
                {
                    menuPage = k2 - 320;
                }
                if(menuRows < j2)
                {
                    menuRows = j2;
                } else
                if(menuRows + 240 > l2)
                {
                    menuRows = l2 - 240;
                }
            }
            if(followLock && flashTimer != activeDialog.anchorX && activeDialog.anchorX < cameraOffsetX && activeDialog.anchorX > cameraOffsetX + 320)
            {
                followLock = false;
            }
            // easeStep caps horizontal easing. It is 28 while following, rises by one per frame up
            // to 28 while the anchor moves, and drops to 14 once it is still.
            if(followLock)
            {
                easeStep = 28;
            } else
            if(flashTimer != activeDialog.anchorX)
            {
                if(easeStep < 28)
                {
                    easeStep++;
                }
            } else
            {
                easeStep = 14;
            }
            flashTimer = activeDialog.anchorX;
            if(dialogOpen && dialogClosing)
            {
                menuPage = activeDialog.posX - 160 - dialogX;
                menuRows = activeDialog.posY - 120 - dialogY;
            }
            if((i & 2) != 0)
            {
                cameraOffsetX = menuPage;
                cameraOffsetY = menuRows;
                deltaX = deltaY = 0;
                creditsSpeed = maxX = creditsPos = minX = 0;
            } else
            {
                
                // deltaX is zero unless something asks for horizontal motion: a pending timer, bit
                // 4, a focus sprite, the player camera, or followLock.
                if(activeDialog.pendingTimer == 0 && (i & 4) == 0 && Sprite.focusSprite == null && !flag3 && !followLock)
                {
                    deltaX = 0;
                } else
                {
                    deltaX = clampDelta(menuPage - cameraOffsetX, easeStep);
                }
                deltaY = clampDelta(menuRows - cameraOffsetY, 28);
                cameraOffsetX += deltaX;
                cameraOffsetY += deltaY;
            }
        }
        if(Sprite.cameraBlocked && Sprite.cameraFixed)
        {
            cameraOffsetX = activeDialog.posX - 160;
            cameraOffsetY = activeDialog.posY - 120;
        }
        if(dialogOpen && !dialogClosing)
        {
            cameraOffsetX = activeDialog.posX - 160 - dialogX;
            cameraOffsetY = activeDialog.posY - 120 - dialogY;
        }
        // The shake offset flips sign on odd values and shrinks each frame. For example, 4 gives
        // +4, -3, +2, -1.
        if(attrTimer > 0)
        {
            int l3 = attrTimer;
            if((attrTimer & 1) != 0)
            {
                l3 = -l3;
            }
            if(attrDone)
            {
                cameraOffsetY += l3;
            } else
            {
                cameraOffsetY += l3;
            }
            attrTimer--;
        }
        // Keeps the view inside the map, which is mapWidth2 by mapHeight pixels.
        if(cameraOffsetX < 0)
        {
            cameraOffsetX = 0;
        } else
        if(cameraOffsetX > mapWidth2 - 320)
        {
            cameraOffsetX = mapWidth2 - 320;
        }
        if(cameraOffsetY < 0)
        {
            cameraOffsetY = 0;
        } else
        if(cameraOffsetY > mapHeight - 240)
        {
            cameraOffsetY = mapHeight - 240;
        }
        if(!isScrollLocked())
        {
            // These extra bounds apply only when they are above 0; a value of 0 means no bound.
            if(minX > 0 && cameraOffsetX < minX)
            {
                cameraOffsetX = minX;
            } else
            if(maxX > 0 && cameraOffsetX > maxX - 320)
            {
                cameraOffsetX = maxX - 320;
            }
            if(creditsPos > 0 && cameraOffsetY < creditsPos)
            {
                cameraOffsetY = creditsPos;
            } else
            if(creditsSpeed > 0 && cameraOffsetY > creditsSpeed - 240)
            {
                cameraOffsetY = creditsSpeed - 240;
            }
        }
        // Stores the visible rectangle as left, top, right, bottom.
        ammoCounts[0] = cameraOffsetX;
        ammoCounts[1] = cameraOffsetY;
        ammoCounts[2] = cameraOffsetX + 320;
        ammoCounts[3] = cameraOffsetY + 240;
    }

    final static int clampDelta(int i, int j)
    {
        // Moves half the remaining distance, capped at ±j. For example, i=100 and j=28 give 50,
        // capped to 28; i=-10 gives -5. This gives an ease-out that never jumps more than j pixels
        // per frame.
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
        // Cells are 24 pixels. For kind 1, each border of the region is filled two cells thick
        // with type 20. The old values are recorded so clearFocus can restore them.
        int i = 24;
        focusObject = s;
        if(s.kind == 1)
        {
            int j = s.bounds[0] / i;
            int k = s.bounds[1] / i;
            int l = s.bounds[2] / i;
            int i1 = s.bounds[3] / i;
            // A vertical side is walled only when both its left and right columns are nonzero. The
            // same rule applies to the top and bottom rows below.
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
        if(s.kind == 4)
        {
            comboTimer = s.pendingTimer;
            bonusCount = s.pendingBonus;
            comboCount += comboCount;
            scoreDelta += scoreDelta;
            // The pending values are zeroed on the sprite so a second call takes nothing.
            s.pendingBonus = 0;
            s.pendingTimer = 0;
        }
    }

    // 重置相机全部状态
    static final void resetCamera()
    {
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
        followLock = false;
        activeDialog = null;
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
            // Only kind 1 changed map cells in setFocusTarget, so only kind 1 restores them.
            if(focusObject.kind == 1)
            {
                restoreMapCells();
            }
            focusObject = null;
        }
    }
    // 地图格子暂存（记录原值后置为新值）

    final static void setMapCell(int x, int y, int type)
    {
        int j = 0;
        // Row-major index into the map. For example, x=3, y=2 and mapWidth=40 give 83. Only the
        // upper end is checked before writing.
        j = x + y * mapWidth;
        if(mapCells.length <= j)
        {
            return;
        }
        // Each call pushes two entries, the old cell value and then its index. restoreMapCells
        // pops them in the reverse order, so the two writes must stay in this order. tileAttrs
        // needs room for two slots per call, and slot 0 is never used because the index is
        // incremented before writing.
        tileAttrs[++activeSlot] = mapCells[j];
        tileAttrs[++activeSlot] = j;
        mapCells[j] = (byte)type;
    }

    final static void restoreMapCells()
    {
        // Pops index then value until the stack is empty. A cell changed twice ends with the value
        // saved by its first change, because that entry is popped last.
        while(activeSlot > 0)
        {
            int i = tileAttrs[activeSlot--];
            mapCells[i] = (byte)tileAttrs[activeSlot--];
        }
    }

    final static void setShake(int i)
    {
        // The sign picks the mode and the magnitude is the starting amplitude.
        if(i > 0)
        {
            attrTimer = i;
            attrDone = true;
        } else
        {
            attrTimer = -i;
            attrDone = false;
        }
    }

    final static void setArrowHints(int i, int j)
    {
        arrowLeft = i;
        arrowRight = j;
    }

    final static void drawArrowHints()
    {
        Graphics g = graphics;
        Image image = null;
        if(null == graphics || null == sprites2 || null == (sprites2[20]))
        {
            return;
        }
           TextRenderer IMAGE = sprites2[20];
        if(arrowLeft >= 0)
        {   
            // Icons sit at x 10 and x 310 on the bottom edge. An index of -1 hides a side.
            IMAGE.drawFrame(g, iconIndexes[arrowLeft], 0, 318 - 308, 238, 0, 0, 0);
        }
        if(arrowRight >= 0)
        {
            IMAGE.drawFrame(g, iconIndexes[arrowRight], 0, 318 - 8, 238, 0, 0, 0);
        }
    }
    // 资源加载界面
    final static void loadStage() throws Exception
    {
        switch(stateId)
        {
        default:
            break;
        // This is the exit pass, which drops the palettes and the loading menu.
        case 1: // '\001'
            paletteR = null;
            paletteG = null;
            paletteB = null;
            paletteA = null;
            paletteShade = null;
            paletteTint = null;
            currentMenu = null;
            return;

        case 0: // '\0'
            resetLevelData();
            addEntry(16, 0, 0, 0, 0, 0);
            addEntry(50, 0, 0, 0, 0, 0);
            addEntry(100, 0, 0, 0, 0, 0);
            addEntry(0, 0, 0, 0, 0, 0);
            addEntry(15, 0, 0, 0, 0, 0);
            addEntry(15, 1, 0, 0, 0, 0);
            addEntry(2, 2, 0, 0, 0, 0);
            addEntry(1, 0, 0, 0, 0, 0);
            addEntry(100, 0, 0, 0, 0, 0);
            addEntry(9, 0, 0, 0, 0, 0);
            addEntry(7, 0, 0, 0, 0, 0);
            addEntry(0, 1, 0, 0, 0, 0);
            addEntry(2, 16, 0, 0, 0, 0);
            addEntry(2, 17, 0, 0, 0, 0);
            addEntry(2, 19, 0, 0, 0, 0);
            addEntry(100, 0, 0, 0, 0, 0);
            addEntry(2, 20, 0, 0, 0, 0);
            addEntry(2, 25, 0, 0, 0, 0);
            addEntry(1, 0, 0, 0, 0, 0);
            addEntry(0, 13, 0, 0, 0, 0);
            for(int i = 0; i < 25; i++)
            {
                addEntry(12, i, 0, 0, 0, 0);
            }

            addEntry(1, 0, 0, 0, 0, 0);
            addEntry(4, 19, 0, 0, -1, -1);
            addEntry(4, 19, 1, 0, 4, -1);
            addEntry(6, 19, 0, 0, 0, 0);
            addEntry(4, 16, 0, 0, -1, -1);
            addEntry(6, 16, 0, 0, 0, 0);
            addEntry(4, 20, 0, 1, -1, -1);
            addEntry(5, 20, 0, 1, 0, 0);
            addEntry(4, 20, 0, 0, 0, -1);
            addEntry(100, 0, 0, 0, 0, 0);
            addEntry(6, 20, 0, 0, 0, 0);
            addEntry(4, 17, 0, 0, -1, -1);
            addEntry(6, 17, 0, 0, 0, 0);
            addEntry(14, 4, 0, 0, 0, 0);
            // The queue is built once. Later frames draw the loading screen until isSceneReady is
            // true.
            stateId = 2;
            break;
        }

        if(false == isSceneReady())
        {
            int j = 0;
            int k = 320;
            int l = 240;
            graphics.setClip(j, j, k, l);
            graphics.setColor(0);
            graphics.fillRect(j, j, k, l);
            currentMenu.paintAt(graphics, j, k / 2, l / 2, 0, 0, 0);
            drawLoadingBar(cameraLockX, cameraLockY);
        }
    }

    final static void clearImages()
    {
        effectCurrent = null;
        imageLeft = null;
        backImage = null;
    }
    // 加载菜单素材（未加载时）

    final static void loadImage(int i)
    {
        // Index 0 is imageLeft and index 1 is backImage. An image already loaded is not loaded
        // again.
        Image aimage[] = {
            imageLeft, backImage
        };
        if(null != (aimage[i]))
        {
            return;
        }
        try
        {
            // The sheet is read once and kept in effectCurrent for both images.
            if(null == effectCurrent)
            {
                selectResource(0);
                effectCurrent = loadSheet(2);
                closeResource();
            }
            effectCurrent.loadFrame(i, 0, -1, -1);
            switch(i)
            {
            case 0: // '\0'
                imageLeft = effectCurrent.getImage(0);
                break;

            case 1: // '\001'
                backImage = effectCurrent.getImage(1);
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
        // State 0 is setup, state 1 is exit, and state 2 is the running frame; the same pattern
        // holds in updateIntro.
        case 0: // '\0'
            stateId = 2;
            loadImage(0);
            loadImage(1);
            return;

        case 1: // '\001'
            return;
        }
        graphics.setClip(0, 0, 320, 240);
        keyPressed(0, -1);
        drawStatusOverlay();
        if(isKeyPressed(65568))
        {
            setSceneState(1);
        }
    }

    final static void updateIntro()
    {
        switch(stateId)
        {
        case 0: // '\0'
            saveBuffer(143);
            fadeDone = false;
            setArrowHints(0, -1);
            stateId = 2;
            return;

        case 1: // '\001'
            return;
        }
        drawIntro();
    }

}
