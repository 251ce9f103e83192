import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas
    implements Runnable, GameConstants, ScreenConstants, ResourceConstants
{

    static final byte flagTable[] = {
        1, 1, 1, 1, 1, 1, 1, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };
    static final int frameIds[];
    public static byte mapTiles[][][];
    public static short mapWidths[];
    public static short mapHeights[];
    public static int cellCounts[][];
    public static boolean paused;
    public static boolean confirmPressed;
    static boolean animating;
    static byte dataBuffer[];
    static int countdown;
    static int direction;
    static int keyMask;
    static boolean busy;
    static int currentLevel;
    public static boolean unlockedFlags[];
    public static boolean completedFlags[];
    static Random random;
    static Graphics graphics;
    static GameCanvas instance;
    public static int cameraX;
    public static int frameCounter;
    public static long startTime;
    public static int eventCode;
    public static int deaths;
    static boolean inputReady;
    static int effectY[];
    static int effectFrame[];
    static int holdFrames;
    static int focusRoll;
    static int drawFooterText;
    static int mapWidth;
    static int cameraY;
    static int mapWidth2;
    static int mapHeight;
    static byte flagData[];
    static int cellCount;
    static int itemCount;
    static String labels[][];
    static int stats[];
    static int particleX[];
    static byte buffer[];
    static Actor sprites[];
    static boolean actorsReady;
    static byte saveData[];
    static byte actorType;
    static byte actorPalette[];
    static int armorValues[];
    static int saveScoresB[];
    static int counts[];
    static int saveScoresD[];
    static int bonuses[];
    static int fadeTarget;
    static int comboCount;
    static int configB;
    static int configD;
    static long startTime2;
    static long elapsedTime;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    static int pageTotal;
    static int cursorY;
    static int pageIndexes[];
    static int stateId;
    static Actor hoveredSprite;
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
    static int cursorX;
    static SpriteSheet fontSmall;
    public static SpriteSheet sprites2[];
    public static Actor mainTarget;
    public static Actor activeSprites[];
    public static int actorCount;
    public static Actor cache[];
    public static int drawCount;
    public static Actor dormantSprites[];
    public static int dormantCount;
    static int rewardTable[][];
    static int costTable[][];

    // Formats a number of seconds as hh:mm:ss.
    static final String formatTime(int seconds)
    {
        String text = new String();
        int parts[] = {
            0, 0, 0
        };
        // For example, 3725 seconds gives parts 1, 2 and 5, written as "01:02:05". Hours are not
        // capped, so 360000 seconds gives "100:00:00".
        parts[0] = seconds / 3600;
        parts[1] = seconds % 3600 / 60;
        parts[2] = seconds % 60;
        for(int i = 0; i < parts.length; i++)
        {
            if(parts[i] < 10)
                text = (new StringBuffer()).append(text).append("0").toString();
            text = (new StringBuffer()).append(text).append(parts[i]).append(":").toString();
        }

        // This drops the colon appended after the last part.
        return text.substring(0, text.length() - 1);
    }

    static final boolean isStarType(int value)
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
            nextMode = isStarType(currentType) ? 10 : 8;
            nextState = 4;
        }
        switch(stateId)
        {
        case 0: // '\0'
            preloadSprites(new int[] {
                18
            });
            if(true == Actor.isOverlayActive())
                Actor.overlay.setActive(true);
            // Results are scored only when they are shown; the skip path goes straight to item 3.
            if(false == skipResults)
                finishTurn();
            showItem(0, 0, 18, firstItem, false, 1);
            stateId = 2;
            return;

        case 1: // '\001'
            unloadSprites(new int[] {
                18
            });
            hoveredSprite = null;
            return;

        case 2: // '\002'
            drawFrame();
            boolean chosen = hasPendingChoice();
            switch(getSelection() - firstItem)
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
                queueEffect(18, 6, 0, 0, 0, 0, 0);
                return;

            case 2: // '\002'
                if(true == chosen)
                {
                    // Only the results screen (state 4) needs frameCounter restarted, since its
                    // row reveal counts from it; state 3 leaves it alone.
                    if(3 != nextState)
                        frameCounter = 0;
                    hoveredSprite = null;
                    selectMode(nextMode);
                    stateId = nextState;
                }
                break;

            default:
                break;
            }
            return;

        case 3: // '\003'
            drawFrame();
            resetPanel();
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
                    formatTime(pageIndexes[2] / 1000), new String((new StringBuffer()).append("").append(configD).toString()), new String((new StringBuffer()).append("").append(configB).toString()), new String((new StringBuffer()).append("").append(pageIndexes[1]).toString()), null, new String((new StringBuffer()).append(getText(156)).append(stats[7]).toString())
                };
                drawFrame();
                // One more result row is revealed each frame.
                int rows = frameCounter / 1;
                if(rows > labelIds.length)
                {
                    // Only star types (mode 10) wait for the key to commit. Other modes reset the
                    // panel and stop drawing, unless eventCode is 13, 14 or 16.
                    if(10 == nextMode)
                    {
                        clearBuffers();
                        if(isKeyPressed(65568))
                        {
                            commitPurchase();
                            return;
                        }
                        setArrowHints(-1, -1);
                    } else
                    {
                        resetPanel();
                        switch(eventCode)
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
                    setArrowHints(-1, -1);
                }
                if(0 != cursorX)
                {
                    sprites2[18].drawAnimation(graphics, 2, 0, 0, -40, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(9, 52, 302, 91);
                    graphics.setColor(0x888888);
                    graphics.drawRect(9, 52, 302, 91);
                    // Rows start at y 64 and step 14, so the sixth row sits at 134, inside the box
                    // from 52 to 143.
                    int textY = 64;
                    int count = Math.min(rows, labelIds.length);
                    for(int i = 0; i < count; i++)
                    {
                        // The -1 entry is a blank spacer: nothing is drawn, but the row still
                        // advances 14 pixels.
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
                drawDialog(1, -1);
                queueEffect(19, 7, 1000, 1000, 0, 0, 0);
                int icon;
                // Types 1, 2, 4 and 7, the same set isStarType accepts, get icons 1 to 4; any
                // other type gets icon 0.
                switch(currentType)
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
                queueEffect(19, icon, 162, 172, 0, 0, 0);
                int primaryValue = getPrimaryCost(currentType);
                int secondaryValue = getSecondaryCost(currentType);
                if(true == hasPendingChoice())
                {
                    hoveredSprite = null;
                    // The purchase can be confirmed only after both counters reach their targets
                    // and more than 10 further frames pass, counted from the reset below.
                    if(pageTotal >= primaryValue && cursorY >= secondaryValue)
                    {
                        if(frameCounter > 10)
                        {
                            clearBuffers();
                            if(isKeyPressed(65568))
                            {
                                stats[7] += primaryValue;
                                stats[6] = secondaryValue;
                                saveScoresD[0] = clampNonNegative(saveScoresD[0] + primaryValue);
                                armorValues[0] = clampNonNegative(armorValues[0] + stats[6]);
                                updateStats();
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
                            // For example, a target of 35 steps by 3 (0, 3, ..., 33, then clamped
                            // to 35); a target of 5 steps by 2 (2, 4, 5).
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
                        // The frame counter restarts on the frame both targets are reached, which
                        // starts the 10-frame delay before input is taken.
                        if(pageTotal >= primaryValue && cursorY >= secondaryValue)
                            frameCounter = 0;
                    }
                    sprites2[19].drawAnimation(graphics, 6, sprites2[19].getFrameCount(6) - 1, 162, 110, 0, 0, 0);
                    fontSmall.setStyle(5);
                    // While counting, the shown total is the stored stats[7] plus the amount
                    // counted so far.
                    String total = (new StringBuffer()).append(getText(156)).append(stats[7] + pageTotal).toString();
                    fontSmall.drawString(graphics, getText(127), 80, 183, 20);
                    fontSmall.drawString(graphics, total, 200, 183, 20);
                    String amount = (new StringBuffer()).append("").append(cursorY).toString();
                    fontSmall.drawString(graphics, getText(128), 80, 201, 20);
                    fontSmall.drawString(graphics, amount, 200, 201, 20);
                } else
                if(null != hoveredSprite && null != hoveredSprite.script && 2 == hoveredSprite.scriptState && 0 == hoveredSprite.scriptStep)
                {
                    showHint(22);
                }
                setArrowHints(-1, -1);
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
        // actionPending is forced true only for the world render and then restored, so callers see
        // their own value afterwards.
        boolean pending = actionPending;
        actionPending = true;
        renderWorld();
        if(true == Actor.isOverlayActive())
            Actor.overlay.paint(graphics);
        actionPending = pending;
        // Drawn last, over the full 320 by 240 screen, after the world and the overlay.
        fillOverlay(graphics, 0, 0, 320, 240, 0xa0000000);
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
        // Columns 1, 2, 4 and 7 read rewardTable rows 0 to 3, with entry 1 for row 0 and entry 2
        // for row 1; every other column is 0. rewardTable must have four rows of at least three
        // entries even when row or col is out of range, because the table is built before the
        // check.
        int table[][] = {
            {
                0, rewardTable[0][1], rewardTable[1][1], 0, rewardTable[2][1], 0, 0, rewardTable[3][1]
            }, {
                0, rewardTable[0][2], rewardTable[1][2], 0, rewardTable[2][2], 0, 0, rewardTable[3][2]
            }
        };
        // Out-of-range arguments return 0 instead of throwing.
        if(row >= 0 && row <= 1 && col >= 0 && col < 8)
            return table[row][col];
        else
            return 0;
    }

    static final int getMaxRank()
    {
        if(isAchievement(currentWorld + 1))
            return 8;
        if(isAchievement(currentWorld))
            return bestRank;
        else
            return 0;
    }

    static final void finishTurn()
    {
        int finishedType = currentType;
        int nextType = currentType + 1;
        stats[6] = 0;
        // The saved totals use saturating adds so a long play record cannot wrap negative.
        saveScoresB[0] = clampNonNegative(saveScoresB[0] + configD);
        if(isStarType(finishedType))
            counts[0] = clampNonNegative(counts[0] + 1);
        bonuses[0] = clampNonNegative(bonuses[0] + pageIndexes[2] / 1000);
        // Seconds are truncated before the penalty is applied. With configD 30, configB 10,
        // costTable[0][2] 100, pageIndexes[2] 120000 ms and pageIndexes[1] 0, the score is 3000 +
        // 1000 - 1200 = 2800. A negative total is floored to 0 below; this sum has no overflow
        // clamp.
        stats[7] = configD * 100 + configB * costTable[0][2] - pageIndexes[2] / 1000 * 10 - pageIndexes[1] * 2000;
        if(stats[7] < 0)
            stats[7] = 0;
        saveScoresD[0] = clampNonNegative(saveScoresD[0] + stats[7]);
        // After type 7 the type wraps to 0, and the page mode moves to the next world, up to world
        // 3.
        if(nextType >= 8)
        {
            nextType = 0;
            if(currentWorld + 1 <= 3)
            {
                setPageMode((currentWorld + 1) % 4);
                bestRank = 0;
            }
        } else
        if(currentWorld + 1 == 3 || currentWorld < 3 && false == isAchievement(currentWorld + 1))
            bestRank = Math.max(nextType, bestRank);
        // These writes precede persistSave(true) so the updated record is what gets stored.
        writeInt(saveData, 8, currentWorld);
        if(getWord(saveData, 14) < nextType)
            writeInt(saveData, 14, nextType);
        writeShort(saveData, 40, (short)stats[8]);
        writeShort(saveData, 42, (short)stats[9]);
        writeShort(saveData, 32, (short)0);
        writeInt(saveData, 14, (int)(byte)bestRank);
        updateStats();
        persistSave(true);
    }

    static final void incrementStat(int value)
    {
        pageIndexes[value]++;
    }

    static final void resetStats()
    {
        // Only the first five entries are cleared; entry 2 holds milliseconds, which the results
        // screen divides by 1000.
        for(int i = 0; i < 5; i++)
            pageIndexes[i] = 0;

    }

    static final void updateSelection()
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
            setArrowHints(-1, 1);
            pageTotal = 0;
            preloadSprites(spriteIds);
            stateId = 2;
            return;

        case 1: // '\001'
            return;

        case 2: // '\002'
            if(isKeyPressed(131072))
            {
                if(6 == deaths)
                {
                    changeScene(6);
                    resetPage();
                    switchState(2);
                    return;
                }
                openNextMenu(3);
                switchState(5);
                return;
            }
            if(isKeyPressed(4112))
                selection--;
            else
            if(isKeyPressed(8256))
                selection++;
            if(selection != pageTotal)
                pageTotal = selection = (selection + 7) % 7;
            // fall through

        case 3: // '\003'
            {
                drawDialog(1, 112);
                String text = translate(getText(149 + pageTotal));
                fontSmall.setStyle(0);
                fontSmall.drawWrappedString(graphics, text, 160, 120, 3, 300);
                queueEffect(20, 11, 140, 224, 0, 0, 0);
                queueEffect(20, 12, 180, 224, 0, 0, 0);
                fontSmall.setStyle(2);
                // Pages are shown 1-based, out of 7.
                String page = (new StringBuffer()).append(selection + 1).append("/").append(7).toString();
                fontSmall.drawString(graphics, page, 160, 230, 33);
                break;
            }

        default:
            break;
        }
    }

    static final void updateSprites()
    {
        // The draw list is rebuilt each frame from active actors, dormant ones while a trigger is
        // active, and mainTarget, so cache needs room for actorCount + dormantCount + 1.
        drawCount = 0;
        for(int i = 0; i < actorCount; i++)
        {
            if(activeSprites[i] != null)
            {
                Actor actor = activeSprites[i];
                if(!actor.isVisible() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0)
                {
                    // An active actor that is hidden and has neither flag 0x10 nor 0x100 is left
                    // out of the draw list, and it gives up focus if it held it.
                    if(actor == Actor.focusedActor)
                    {
                        Actor.focusedActor.release();
                        Actor.focusedActor = null;
                    }
                } else
                {
                    addToDrawOrder(actor);
                }
            }
        }

        if(hasActiveTrigger())
        {
            for(int i = 0; i < dormantCount; i++)
            {
                if(dormantSprites[i] != null)
                {
                    Actor actor = dormantSprites[i];
                    if(actor.isVisible() && (actor.flags & 0x80) == 0)
                        addToDrawOrder(actor);
                }
            }

        }
        if((mainTarget.flags & 0x80) == 0)
            addToDrawOrder(mainTarget);
    }

    static final void renderSprites(boolean lowerLayers)
    {
        setClip(0, 0, 320, 240);
        for(int i = 0; i < drawCount; i++)
        {
            Actor actor = cache[i];
            // Layers up to 10 are drawn before the map tiles in renderWorld, and higher layers
            // after them. Each actor draws its shadow first, then itself, its held actor, its
            // partner, then its HUD.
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
    static final void addToDrawOrder(Actor actor)
    {
        int index;
        // The scan stops before the first entry whose layer is not lower, so a new actor goes in
        // front of existing ones of equal layer. For example, layers [2,5,9] plus a 5 become
        // [2,5new,5,9]. cache has no bounds check and must hold every actor added in one pass.
        for(index = 0; index < drawCount && cache[index].layer < actor.layer; index++) { }
        for(int i = drawCount; i > index; i--)
            cache[i] = cache[i - 1];

        cache[index] = actor;
        drawCount++;
    }

    static final void processActors()
    {
        mainTarget.update();
        if(mainTarget.linkedActor != null)
            mainTarget.linkedActor.update();
        if(mainTarget.heldActor != null)
            mainTarget.heldActor.update();
        for(int i = 0; i < actorCount; i++)
        {
            // Flag 0x100 always skips the update. Otherwise flag 0x10 forces it, and without 0x10
            // the actor needs range below 2 and no 0x20.
            if(activeSprites[i] != null && (activeSprites[i].flags & 0x100) == 0 && (activeSprites[i].range < 2 && (activeSprites[i].flags & 0x20) == 0 || (activeSprites[i].flags & 0x10) != 0))
            {
                activeSprites[i].update();
                // The slot is read again after update() rather than reusing the reference, so each
                // later step checks it for null again.
                if(activeSprites[i] != null && activeSprites[i].linkedActor != null)
                {
                    // Linked actors of types 41 to 46 are not updated through their owner here.
                    switch(activeSprites[i].linkedActor.type)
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
                Actor.altView = !Actor.altView;
            // While the overlay is busy, only it ticks; scripts and actors stay frozen, but the
            // world is still drawn.
            if(false != Actor.isOverlayActive() && false != Actor.overlayBusy)
            {
                Actor.overlay.tick();
            } else
            {
                if(hasActiveTrigger())
                    runScripts();
                processActors();
                if(confirmPressed)
                {
                    // A confirm press drains every pending script in one frame. This loop ends
                    // only once runScripts leaves no active trigger.
                    while(hasActiveTrigger())
                        runScripts();
                    confirmPressed = false;
                }
            }
            renderWorld();
            if(true == Actor.isOverlayActive())
                Actor.overlay.paint(graphics);
            if(hasActiveTrigger() && animating && false == Actor.isOverlayActive())
                setArrowHints(2, 3);
            else
            if(11 == eventCode)
                setArrowHints(2, -1);
            if(isKeyPressed(262144))
                openNextMenu(3);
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
            // minus the 360 by 240 view, is scaled onto the background's cellCount*24 and
            // itemCount*24 extent. With mapWidth2 1080, cellCount 30 and cameraOffsetX 360, the
            // background x is 360*360/720 = 180. mapWidth2 must not be 360, and mapHeight not 240,
            // or this divides by zero.
            drawMap(cameraOffsetX * (cellCount * 24 - 360) / (mapWidth2 - 360), cameraOffsetY * (itemCount * 24 - 240) / (mapHeight - 240));
            renderSprites(true);
            drawMapTiles(cameraOffsetX, cameraOffsetY);
        } else
        {
            // The wide view adds comboCount to both layers, wrapping every 320 pixels for the
            // background and every 106 for the tiles.
            drawMap((cameraOffsetX + comboCount % 320) * (cellCount * 24 - 360) / (mapWidth2 - 360), cameraOffsetY * (itemCount * 24 - 240) / (mapHeight - 240));
            renderSprites(true);
            drawMapTiles(cameraOffsetX + comboCount % 106, cameraOffsetY);
        }
        renderSprites(false);
        drawParticles();
        if(!isSceneA())
            updateShake();
        if(!hasActiveTrigger())
        {
            Actor.drawEffects(graphics);
            drawResultScreen();
        } else
        if(false == animating)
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
        // When the smaller component is at least a sixth of the larger, the margin shrinks to a
        // sixth of it. (0,0) to (10,-10) gives margin 1 and returns 2; (0,0) to (10,10) returns
        // 14; coincident points fall through to 4.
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
        maxFrames = endX;
        maxSteps = endY;
        difficulty = steps;
        moveStep = 1;
    }

    static final boolean isMoveComplete()
    {
        // Two steps or fewer never animate, since moveStep starts at 1 and drawMoveTrail advances
        // it before drawing.
        if(1 < difficulty && moveStep < difficulty)
            return false;
        else
            return true;
    }

    static final void setPlayerFacing(int targetX, int targetY, boolean forcePreview, boolean updateMirror)
    {
        Actor player = mainTarget;
        // The direction is rotated by 4 and folded into 0..8, with mirroring standing in for the
        // other half. A raw direction of 14 gives 2 and action 208 unmirrored; 6 gives 10, folded
        // to 6 and mirrored. The mirror flag changes only when updateMirror is true.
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
        SpriteSheet effect = getEffect(12);
        if(null == effect)
            return;
        int step = moveStep;
        int startX = moveStartX;
        int startY = moveStartY;
        // The head sits step/difficulty of the way to the stored end point. Start (0,0), end
        // (100,0) and 4 steps put the head at 50, 75 and 100 on the three frames before
        // isMoveComplete turns true.
        int headX = moveStartX + (maxFrames - moveStartX) * step / difficulty;
        int headY = moveStartY + (maxSteps - moveStartY) * step / difficulty;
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
        // Both spacings come from half the frame width, and the frame must be at least 2 pixels
        // wide or the next lines divide by zero.
        int spacingX = Math.abs(frameBounds[2] - frameBounds[0]) >> 1;
        int spacingY = Math.abs(frameBounds[2] - frameBounds[0]) >> 1;
        int countX = Math.abs(deltaX / spacingX);
        int countY = Math.abs(deltaY / spacingY);
        int count = Math.max(countX, countY);
        // Trail pieces behind the head, jittered by a couple of pixels.
        int i = 2;
        // The first piece is at i = 3, so nothing is drawn within three spacings of the head. The
        // last, at i = count, lands near the start point, and a count below 3 draws no trail.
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

    static final int collectItemsFor(int area[], Actor source)
    {
        int hits = 0;
        for(int i = 0; i < actorCount; i++)
        {
            Actor actor = activeSprites[i];
            if(null != actor && source != actor)
            {
                switch(actor.type)
                {
                case 11: // '\013'
                case 23: // '\027'
                    // Only live types 11 and 23 count as hits; type 33 is hit without counting,
                    // and type 41 reacts only to a type 47 source.
                    if(0 < actor.health && Actor.intersects(area, actor.hitBox))
                    {
                        collectItem(actor);
                        if(null != source && 47 == source.type)
                            source.setAction(3);
                        hits++;
                    }
                    break;

                case 33: // '!'
                    if(0 == actor.subType && 0 < actor.health && Actor.intersects(area, actor.hitBox))
                        actor.hit();
                    break;

                case 41: // ')'
                    if(null != source && 47 == source.type && 0 == actor.subType && 0 < actor.health && Actor.intersects(area, actor.hitBox))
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

    static final void collectItem(Actor actor)
    {
        // Health drops to 0 first so later sweeps in collectItemsFor skip this actor. Type 11
        // subtype 6 is destroyed instead of animated.
        actor.health = 0;
        actor.status = 2;
        switch(actor.type)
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
        // The end column is included. From x 10 to 60 this checks columns 0 to 2; a solid column 2
        // returns 47, the right edge of column 1, and a solid start column returns fromX.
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
}
