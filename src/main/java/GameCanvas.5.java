import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable, GameTables, Callbacks, MediaTypes {
    static final byte[] flagTable = {
            1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Speed rises to 10 at most and falls to 1 at least while a key is held. scrollPos advances by
     * the speed on every call.
     */
    static final void updateScroll() {
        if (false != isKeyPressed(16388)) {
            if (scrollSpeed < 10)
                scrollSpeed++;
        } else if (false != isKeyPressed(33024)) {
            if (scrollSpeed > 1)
                scrollSpeed--;
        }
        scrollPos += scrollSpeed;
    }

    /**
     * Clips to the box and starts the text one box height below its top, moved up by scrollPos, so
     * it enters from the bottom. Height 100 with scrollPos 30 puts it at y + 70. Anchor bit 1
     * measures x from the box centre.
     */
    static final void drawLabel(Graphics g, int x, int y, int width, int height, int anchor, int style) {
        int[] clip = {0, 0, 0, 0};
        saveClip(g, clip);
        g.setClip(x, y, width, height);
        fontSmall.setStyle(style);
        if (0 != (anchor & 1))
            x += width / 2;
        int offset = height;
        fontSmall.drawWrapped(g, message, x, (y + offset) - scrollPos, anchor, width);
        restoreClip(g, clip);
    }

    public static final void updateState() {
        int[] frameIds = {19, 20};
        int tmp = 0;

        switch (stateId) {
            case 0:
                loadImage(1);
                preloadSprites(frameIds);
                setArrowHints(-1, -1);
                stateId = 2;
                break;
            case 1:
                break;
            case 2:
            case 111: {
                keyPressed(1, -1);
                setActive(129 + currentWorld, true);
                if (true == isKeyPressed(65568)) {
                    // Goes to the notice state only when achievement 1 or 2 is earned but not yet
                    // seen.
                    if ((false == isAchievementSeen(1)
                            && true == isAchievement(1))
                            || (false == isAchievementSeen(2)
                            && true == isAchievement(2))) {
                        stateId = 4;
                    } else {
                        stateId = 5;
                    }
                }
            }
            break;
            case 4:
            case 113: {
                keyPressed(1, -1);
                fontSmall.setStyle(0);
                fontSmall.drawWrapped(graphics, getStringEntry(165), 160,
                        120, 3, 280);
                drawFooterText();
                setArrowHints(-1, -1);
                if (true == isKeyPressed(65568)) {
                    // Each confirm marks at most one achievement, checking 1 before 2, and then
                    // moves to state 5.
                    if ((false == isAchievementSeen(1))
                            && (true == isAchievement(1))) {
                        markAchievement(1, 0);
                    } else if ((false == isAchievementSeen(2))
                            && (true == isAchievement(2))) {
                        markAchievement(2, 0);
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
        if (cameraOffset != gemCount) {
            int diff;
            // Eases toward cameraOffset by 20 pixels per call and snaps once within 19. Going from
            // 0 to 50 it steps 20, 40, 50.
            if ((diff = cameraOffset - gemCount) > -20 && diff < 20)
                gemCount = cameraOffset;
            else
                gemCount += diff > 0 ? 20 : -20;
        }
        graphics.setClip(0, 0, 320, 240);
        // Bars of height gemCount cover the top and bottom of the 320x240 screen.
        if (gemCount > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, gemCount);
            graphics.fillRect(0, 240 - gemCount, 320, gemCount);
        }
    }

    static final void drawProgressBar(Graphics g, int x, int y, int fillAnim, int fillFrame, int backAnim, int backFrame, int flip, int value, int maxValue) {
        TextRenderer sheet = sprites2[20];
        int[] fillBounds = {0, 0, 0, 0};
        int[] oldClip = {0, 0, 0, 0};
        int fullLength = 0;
        int fillLength = 0;
        saveClip(g, oldClip);
        sheet.drawFrame(g, backAnim, backFrame, x, y, flip, 0, 0);
        // fillBounds holds left, top, right and bottom of the fill frame. For a frame 60 pixels
        // wide, value 5 of 20 shows 15 pixels.
        sheet.getBounds(fillBounds, fillAnim, fillFrame, -1, flip);
        // Capping first means the division runs only when 0 < value <= maxValue, so maxValue is at
        // least 1 there. A value of 0 or below leaves fillLength at 0, and the fill is clipped
        // away.
        if (value > maxValue) value = maxValue;
        // the filled part is clipped to its share of the frame width, at least one pixel
        if (value > 0 && (fillLength = ((fillBounds[2] - fillBounds[0]) * value) / maxValue) < 1)
            fillLength = 1;
        g.setClip(x + fillBounds[0], y + fillBounds[1], fillLength, fillBounds[3] - fillBounds[1]);
        sheet.drawFrame(g, fillAnim, fillFrame, x, y, flip, 0, 0);
        restoreClip(g, oldClip);
    }

    static final void drawResultScreen() {
        String title = new StringBuffer().append("").append(lastPage).toString();
        int condition = 0;

        if (11 == currentScene) {
            // The condition holds only in scene 11, with bit value 4 of bonusTimerFlags set and
            // playerStats[9] at least Sprite.getMaxLevel().
            condition = (0 != (bonusTimerFlags & 4)) ? 1 : 0;
            if (1 == condition)
                condition = (playerStats[9] >= Sprite.getMaxLevel()) ? 1 : 0;
        }

        sprites2[16].drawFrame(graphics, 1, 0, 48, 48, 0, 0, 0);

        fontLarge.drawText(graphics, title, 58, 43, 0);
        // Types 13 and 14 show an empty primary bar.
        drawProgressBar(graphics, 88, 26, 1, 0, 0, 0, 0,
                (13 != currentType && 14 != currentType) ? playerStats[8] : 0,
                getPrimaryCost());
        // Both bars share position 88, 26, and the second draws over the first. While the
        // condition holds, the fill frame toggles every 4 counts of bulletX: 0 to 3 give frame 0,
        // 4 to 7 give frame 1.
        drawProgressBar(graphics, 88, 26, (condition != 0) ? 19 : 3,
                (condition != 0) ? (bulletX >> 2) & 1 : 0, 2, 0, 0,
                playerStats[9], getSecondaryCost());

        graphics.setClip(0, 0, 320, 240);
    }

    static final void drawSpriteHud(Sprite ld) {
        Object str = null;
        int frameColor = 0xEEEEEE;
        int fillColor = 0xFF0000;
        if ((ld.kind == 0 && ld.typeId == 176)
                || (ld.kind == 23 && ld.typeId == 81 && ld.parent != null)) {
            // Drawn 57 pixels above the sprite origin, 50 by 9 pixels.
            Sprite.drawBar(graphics, ld.frame, ld.anchor, ld.x - cameraOffsetX, (ld.y - cameraOffsetY) - 57, 50, 9, frameColor, fillColor);
        } else if ((ld.kind == 11 && ld.flags == 1 || (ld.kind == 23 && !ld.isDead()))
                && ld.typeId != 24 && ld.typeId != 21 && ld.typeId != 0) {
            int[] bnd = ld.bounds;
            // The health bar shows only while hp is positive and typeId is at most 130. It sits 10
            // pixels above the top of bounds.
            if (ld.hp > 0 && ld.typeId <= 130) {
                int posX;

                switch (ld.typeId) {
                    case 130:
                    case 125:
                        // Centres the bar between the left and right bounds; bounds 100 and 140
                        // give 120.
                        posX = (ld.bounds[0] + ld.bounds[2]) >> 1;
                        break;
                    default:
                        posX = ld.x;
                }
                int maxHp = ld.height();
                int tmp = 0;
                int barColor;
                // green above half, blinking red and white below
                if (ld.hp > maxHp >> 1) {
                    // With maxHp 9 the half is 4, so hp 5 stays green and hp 4 blinks.
                    barColor = 0xAA00;
                } else {
                    // The colour flips with the parity of bulletX.
                    barColor = (bulletX % 2 == 0) ? 0xFF0000 : 0xFFFFFF;
                }
                Sprite.drawBar(graphics, ld.hp, maxHp, posX - cameraOffsetX, bnd[1] - cameraOffsetY - 10, 40, 5, frameColor, barColor);
            }
        }
        // Independent of the branches above; this bar sits at the fixed point 160, 214.
        if (ld.kind == 0 && ld.parent != null &&
                ld.parent.kind == 14 && targetBarValue > 0 && targetBarMax > 0) {
            Sprite.drawBar(graphics, targetBarValue, targetBarMax, 160, 214, 160, 16, 0xffffff, 0xD800);
        }
    }

    /**
     * Index 0 opens resource 11 and must come before index 1, which reads from it and closes it.
     */
    static final void prepareMapSheets(int index) throws Exception {
        if (0 == index) {
            selectResource(11);
            // The two sheets of each type sit at byteTable[type * 2] and byteTable[type * 2 + 1].
            imageCacheC = loadSheet(GameTables.byteTable[(currentType * 2) + 0]);
        } else if (1 == index) {
            imageCacheD = loadSheet(GameTables.byteTable[(currentType * 2) + 1]);
            closeResource();
        } else if (2 == index) {
            int tmp = 0;
            imageCacheC.setStyle(0);
            imageCacheC.setClip(0, 0, -1, -1);
            imageCacheC.refresh();
        } else if (3 == index) {
            int tmp = 0;
            imageCacheD.setStyle(0);
            imageCacheD.setClip(0, 0, -1, -1);
            imageCacheD.refresh();
            // Counts the sheet in 24-pixel units; a sheet 480 pixels wide gives tileW 20.
            tileW = imageCacheD.getWidth(0) / 24;
            tileH = imageCacheD.getHeight(0) / 24;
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
            y -= 24;
        if (y < 0)
            y += 24;

        imageCacheD.drawAt(graphics, 0, -x, -y, 0);
    }

    static final void drawMapTiles(int camera, int offset) {
        // Java division truncates toward zero, so a negative offset is moved down one tile before
        // dividing so the range starts at the row above. Offset -5 gives -29 / 24 = -1, where -5 /
        // 24 would give 0 and leave the top strip undrawn.
        if (offset < 0)
            offset -= 24;
        // The range covers every 24-pixel tile touching the 320x240 view. Camera 30 gives columns
        // 1 to 14, the first drawn at x = -6.
        int startX = camera / 24;
        int startY = offset / 24;
        int endX = (camera + 320 - 1) / 24;
        int endY = (offset + 240 - 1) / 24;
        clearClip(0, 0, 320, 240);
        // The shift only serves the row range; drawing positions use the real offset again.
        if (offset < 0)
            offset += 24;

        int px = startX * 24 - camera;
        for (int l = startX; l <= endX; l++) {
            int py = startY * 24 - offset + 0;
            for (int h = startY; h <= endY; h++) {
                // Cells are stored row by row, mapWidth cells per row.
                drawTile(graphics, px, py, l + h * mapWidth);
                py += 24;
            }
            px += 24;
        }
    }

    static final void drawTile(Graphics g, int x, int y, int cell) {
        if (cell < 0 || cell >= mapCells.length)
            currentScene = 19;
        // A cell value of 255 leaves the tile empty.
        if ((mapCells[cell] & 0xFF) == 255)
            return;
        int flags = 0;
        int tile = mapCells[cell] & 0xFF;
        // two flip bits per cell, four cells per byte
        int attr = flagData[cell >> 2] & 0xFF;
        // Cell 5 reads byte 1 and shifts by (3 - 1) * 2 = 4, taking bits 5 and 4. The first cell
        // of each group of four sits in the top bits.
        attr = (attr >> (3 - (cell & 3)) * 2) & 3;
        // Bit 1 gives draw flag 1 and bit 2 gives flag 2, so flags ends up equal to attr.
        if (attr != 0) {
            if ((attr & 1) != 0)
                flags = 1;
            if ((attr & 2) != 0)
                flags |= 2;
        }
        imageCacheC.drawAt(g, tile, x, y, flags);
    }

    /**
     * Reuses freed indices first, the last freed first, then appends. At 600 entries the sprite is
     * dropped without notice.
     */
    public static final void addSprite(Sprite sprite) {
        // -98 marks a sprite with no saved slot, so removeSprite leaves spriteStates alone for it.
        sprite.slot = -98;
        if (freeCount > 0) {
            activeSprites[freeSlots[--freeCount]] = sprite;
            return;
        }
        if (actorCount >= 600)
            return;
        activeSprites[actorCount++] = sprite;
    }

    /**
     * Null or unlisted sprites are ignored. actorCount never shrinks, and freed indices hold null
     * until reused, so loops over activeSprites must skip nulls.
     */
    public static final void removeSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (activeSprites[i] == sprite) {
                if (sprite.slot != -98) {
                    spriteStates[sprite.slot] = -99;
                }
                switch (activeSprites[i].kind) {
                    case 11:
                    case 23:
                        animationTimer = 0;
                        if (null != mainTarget && 3 == mainTarget.typeId
                                && null != mainTarget.linked)
                            mainTarget.stop(0);
                        bonusCount += 1;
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
        // mainTarget is checked first because it is kept outside activeSprites.
        if (mainTarget != null && mainTarget.id == id) {
            return mainTarget;
        }
        for (int i = 0; i < actorCount; i++) {
            if (activeSprites[i] != null && activeSprites[i].id == id) {
                return activeSprites[i];
            }
        }
        return null;
    }

    public static final void addOverlay(Sprite sprite) {
        // At most 10 overlays are kept; further ones are dropped.
        if (dormantCount >= 10) {
            return;
        }
        dormantSprites[dormantCount++] = sprite;
    }

    public static final void clearOverlays() {
        for (int i = 0; i < dormantCount; i++) {
            dormantSprites[i] = null;
        }
        dormantCount = 0;
    }

    public static final Sprite findOverlay(int id) {
        for (int i = 0; i < dormantCount; i++) {
            if (dormantSprites[i] != null && dormantSprites[i].id == id) {
                return dormantSprites[i];
            }
        }
        return null;
    }

    // each sprite has a 16-byte record in the buffer
    public static final void saveSprite(Sprite sprite, int slot) {
        // Each slot holds shorts typeId, typeArg, x and y at offsets 0 to 6, then ints flags at 8
        // and timer at 12. Slot 3 spans bytes 48 to 63. Coordinates are cut to 16 bits.
        writeShort(screenBuffer, slot * 16, (short) sprite.typeId);
        writeShort(screenBuffer, slot * 16 + 2, (short) sprite.typeArg);
        writeShort(screenBuffer, slot * 16 + 4, (short) sprite.x);
        writeShort(screenBuffer, slot * 16 + 6, (short) sprite.y);
        writeInt(screenBuffer, slot * 16 + 8, sprite.flags);
        writeInt(screenBuffer, slot * 16 + 12, sprite.timer);
    }

    public static final void loadSprite(Sprite sprite, int slot) {
        // The offsets must mirror those in saveSprite.
        sprite.typeId = readShort(screenBuffer, slot * 16);
        sprite.typeArg = readShort(screenBuffer, slot * 16 + 2);
        sprite.x = readShort(screenBuffer, slot * 16 + 4);
        sprite.y = readShort(screenBuffer, slot * 16 + 6);
        sprite.flags = readInt2(screenBuffer, slot * 16 + 8);
        sprite.timer = readInt2(screenBuffer, slot * 16 + 12);
    }

    /**
     * Makes one blank Sprite per record of levelBuffer. loadSprites walks the same records and
     * takes these by index, so both loops must step through records the same way.
     */
    static final void loadSpriteDefs(boolean isSaving) {
        short[] buf = new short[20];
        int pos = 0;
        loadedCount = 0;
        while (pos < levelBuffer.length) {
            byte fieldCount = levelBuffer[pos++];
            for (int i = 0; i < fieldCount; i++) {
                // Values are little-endian. The low byte is masked to unsigned and the high byte
                // keeps its sign, so bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1. buf
                // holds 20 values, so a record may list no more than 20.
                buf[i] = (short) ((levelBuffer[pos++] & 0xFF) + (levelBuffer[pos++] << 8));
            }
            loadedSprites[loadedCount++] = new Sprite();
        }
    }

    /**
     * When not restoring, clears spriteStates and writes the starting fields of each needsSave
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
                spriteStates[i] = 0;
            }
        }
        while (pos < levelBuffer.length) {
            byte count = levelBuffer[pos++];
            for (int i = 0; i < count; i++) {
                buf[i] = (short) ((levelBuffer[pos++] & 0xFF) + (levelBuffer[pos++] << 8));
            }

            Sprite ld;
            ld = loadedSprites[cacheIdx];
            cacheIdx++;

            ld.loadFields(buf);
            if (ld.kind != 0) {
                // Slots count only records of nonzero kind, in file order, so a record's slot
                // depends on the order of the level data.
                ld.slot = spriteIndex++;
                if (!isSaving) {
                    if (ld.needsSave()) {
                        saveSprite(ld, spriteIndex - 1);
                    }
                } else {
                    // The slot counter has already advanced, so skipped records keep later slots
                    // numbered as they were on save.
                    if (screenBuffer[(spriteIndex - 1) * 16] == -99)
                        continue;

                    if (ld.needsSave()) {
                        // Saved fields are applied between loadFields and applyFields.
                        loadSprite(ld, spriteIndex - 1);
                    }
                }
            }
            ld.applyFields(buf);
            if (ld.kind == 0) {
                // Only the first kind-0 record becomes mainTarget. Kind-0 sprites never enter
                // activeSprites.
                if (mainTarget == null) {
                    mainTarget = ld;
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
        prepareReset();
        lastSprite = null;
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
        // freeCount resets along with actorCount, since every index is now empty.
        actorCount = 0;
        freeCount = 0;
        mainTarget = null;
        secondaryTarget = null;
        focusObject = null;
        finishReset();
    }

    static final void loadLevel2(int level) throws Exception {
        // Entry 0 becomes the record stream parsed at steps 36 and 106. Entry 7 is passed to
        // applyLevelData at step 106.
        selectResource(GameTables.indexList[level]);
        byte[] mapData = readResource2(0);
        byte[] spriteData = readResource2(7);
        closeResource();
        levelBuffer = mapData;
        dataBuffer = spriteData;
    }

    /**
     * The first value of each record is its sprite type. A type with a page in spriteTypeIndex
     * marks that page for loading in steps 37 to 88. Types beyond the table or mapped to -1 mark
     * nothing.
     */
    static final void markLoadedSprites() {
        short[] buf = new short[20];
        int pos = 0;
        for (int i = 0; i < 26; i++)
            pageIndices[i] = 0;

        for (int i = 0; i < levelBuffer.length; ) {
            byte fieldCount = levelBuffer[i++];
            for (int j = 0; j < fieldCount; j++) {
                buf[j] = (short) ((levelBuffer[i + 0] & 0xFF) + (levelBuffer[i + 1] << 8));
                i += 2;
            }

            if (buf[0] < Sprite.spriteTypeIndex.length && Sprite.spriteTypeIndex[buf[0]] != -1)
                pageIndices[Sprite.spriteTypeIndex[buf[0]]] = 1;
        }
    }

    // runs one loading step; returns true once all steps are done
    static final boolean handleStep(int stepId) {
        try {
            // Steps below 13 only collect garbage. Step 13 saves and then falls through to return
            // false, as does any step not named below, so the caller keeps stepping.
            if (stepId < 13) {
                System.gc();
            } else if (stepId == 13) {
                storeSaveState();
                persistSave(true);
            }
            if (stepId == 14) {
                loadStrings(1 + currentType);
                return false;
            } else if (stepId == 15) {
                return false;
            } else if (stepId == 16) {
                loadLevel(currentType);
                return false;
            } else if (stepId == 20) {
                // Steps 20, 23, 27 and 31 must run in this order, because step 20 opens resource
                // 11, which step 23 reads and closes.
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
                loadLevel2(currentType);
                return false;
            } else if (stepId == 36) {
                // Resource 1 stays open from here until step 102 closes it, and the sheet loads in
                // between read from it.
                selectResource(1);
                markLoadedSprites();
                return false;
            } else if (stepId > 36 && stepId < 89) {
                int offset;
                // Steps 37 to 88 alternate. Even offsets load page offset / 2 if it was marked,
                // and odd ones only collect garbage. Step 41 loads page 2, while step 42 only
                // collects. The pages run 0 to 25, matching pageIndices.
                if ((offset = stepId - 37) % 2 != 0) {
                    System.gc();
                } else {
                    int index = offset / 2;
                    if (pageIndices[index] == 1) {
                        sprites2[index] = loadSheet(index);
                        refreshSheets();
                    }
                }
                return false;
            } else if (stepId == 89) {
                // Sheets 9 and 14 load for every level, whatever markLoadedSprites found.
                if (sprites2[9] == null) {
                    sprites2[9] = loadSheet(9);
                    refreshSheets();
                }
                return false;
            } else if (stepId == 90) {
                if (sprites2[14] == null) {
                    sprites2[14] = loadSheet(14);
                    refreshSheets();
                }
                if (currentType >= 1) {
                    if (null == sprites2[12]) {
                        sprites2[12] = loadSheet(12);
                        refreshSheets();
                    }
                }
                System.gc();
                return false;
            } else if (stepId == 94) {
                if (2 == currentType) {
                    if (null == sprites2[5]) {
                        sprites2[5] = loadSheet(5);
                        refreshSheets();
                    }
                }
                System.gc();
                return false;
            } else if (stepId == 98) {
                if (currentType == 4) {
                    if (sprites2[13] == null) {
                        sprites2[13] = loadSheet(13);
                        refreshSheets();
                    }
                }
                System.gc();
                return false;
            } else if (stepId == 102) {
                if (isSceneA() && sprites2[23] == null) {
                    sprites2[23] = loadSheet(23);
                    refreshSheets();
                } else {
                    if (sprites2[24] == null)
                        sprites2[24] = loadSheet(24);
                    refreshSheets();
                    startShake();
                }
                actorsReady = false;
                closeResource();
                System.gc();
                return false;
            } else if (stepId < 106) {
                return false;
            } else if (stepId == 106) {
                loadSpriteDefs(false);
                loadSprites(false);
                applyLevelData(dataBuffer);
                dataBuffer = null;
                return false;
            } else if (stepId > 106) {
                return true;
            }
            return false;
        } catch (Exception e1) {
        }
        // A failing step is swallowed and reported as not done, so loading moves on to the next
        // step.
        return false;
    }

    static final void refreshSheets() {
        if (sprites2[24] != null) {
            sprites2[24].setAnim(0, 1);
            sprites2[24].setClip(0, 0, -1, -1);
            sprites2[24].refresh();
        }

        if (sprites2[16] != null) {
            sprites2[16].setAnim(0, 1);
            sprites2[16].setClip(0, 0, -1, -1);
            sprites2[16].refresh();
        }
        if (sprites2[9] != null) {
            sprites2[9].setClip(0, 15, -1, -1);
            sprites2[9].setAnim(0, 1);
            sprites2[9].setClip(0, 0, 14, -1);
            sprites2[9].refresh();
        }
        if (sprites2[13] != null) {
            sprites2[13].setClip(0, 0, -1, -1);
            sprites2[13].refresh();
        }
        if (sprites2[1] != null) sprites2[1].play(1);
        if (sprites2[11] != null) sprites2[11].play(2);
        if (sprites2[10] != null) {
            sprites2[10].setClip(0, 0, -1, -1);
            sprites2[10].refresh();
        }
        if (sprites2[3] != null) sprites2[3].play(1);
        if (sprites2[2] != null) sprites2[2].play(1);
        if (sprites2[21] != null) {
            sprites2[21].setClip(0, 0, -1, -1);
            sprites2[21].refresh();
        }
        if (sprites2[12] != null) {
            sprites2[12].setClip(0, 0, -1, -1);
            sprites2[12].refresh();
        }
        if (sprites2[23] != null) {
            sprites2[23].setClip(0, 0, -1, -1);
            sprites2[23].refresh();
        }
        if (sprites2[22] != null) sprites2[22].play(2);
        if (sprites2[4] != null) sprites2[4].play(2);

        if (sprites2[5] != null) {
            sprites2[5].setClip(0, 0, -1, -1);
            sprites2[5].refresh();
        }
        if (sprites2[6] != null) sprites2[6].play(2);
        if (sprites2[7] != null) sprites2[7].play(2);
        if (sprites2[15] != null) {
            sprites2[15].setClip(0, 0, -1, -1);
            sprites2[15].refresh();
        }
        if (sprites2[8] != null) {
            sprites2[8].setClip(0, 0, -1, -1);
            sprites2[8].refresh();
        }

    }

    static final void unloadLevel() {
        resetLevel();
        levelBuffer = null;
        clearLevel();

        Sprite.resetPool();
        collectGarbage();
        clearMapData();
        imageCacheC = null;
        imageCacheD = null;
        // Sheets 16 to 20 and 25 survive unloading, including 16 and 20, which drawResultScreen
        // and drawProgressBar use. The rest reload with each level.
        for (int i = 0; i < 26; i++) {
            if (sprites2[i] != null && i != 16 && i != 17 && i != 20 && i != 19 && i != 18 && i != 25)
                sprites2[i] = null;
        }
        for (int i = 0; i < 600; i++) {
            if (cache[i] != null) {
                cache[i].linked = null;
                cache[i] = null;
            }
        }
        for (int i = 1; i < 9; i++) {
            releaseStrings(i);
        }
        if (activeDialog != null)
            activeDialog.linked = null;
        activeDialog = null;

        TextRenderer.resetFont(1);
        TextRenderer.resetFont(2);
        TextRenderer.resetFont(3);
        TextRenderer.setPalette(1, 30);
        TextRenderer.setPalette(2, 110);
        TextRenderer.setPalette(3, 0);
        System.gc();
        int i = 0;
        // Yields 1000 times after garbage collection, handing the processor to other threads.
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
                loadLevel(currentType);
            } catch (Exception e) {
            }
        }
        // tmp stays 1 unless saved state was applied, so updateLayout runs only in that case.
        int tmp = 1;

        if (restore) {
            int index = 0;
            incrementStat(1);
            int oldY = bounds[1];
            short activeSheetId;
            // A nonzero short at offset 15 of actorBuffer means a saved position exists. A fresh
            // start writes 0 there.
            if ((activeSheetId = readShort(actorBuffer, 15)) != 0) {
                mainTarget.x = readShort(actorBuffer, 16);
                mainTarget.y = readShort(actorBuffer, 18);
                mainTarget.locked = (1 == readShort(actorBuffer, 20));
                bonusTimerFlags = (int) readShort(actorBuffer, 22);
                Sprite.bonusTag = (int) readShort(actorBuffer, 24);
                bounds[0] = (int) readShort(actorBuffer, 32);
                bounds[3] = (int) readShort(actorBuffer, 34);
                // The stored value is scaled by 1000, so 12 becomes 12000.
                bounds[2] = (int) readShort(actorBuffer, 36) * 1000;
                bounds[4] = (int) readShort(actorBuffer, 38);
                lastPage = configA;
                bonusCount = configC;
                // One byte per type, starting at offset 74.
                lastSide = readByte(actorBuffer, (74 + (1 * currentType)));
                if (null != sprites2[22]) sprites2[22].setStyle(0);
                if (null != sprites2[4]) sprites2[4].setStyle(0);
                if (null != sprites2[6]) sprites2[6].setStyle(0);
                if (null != sprites2[7]) sprites2[7].setStyle(0);
                tmp = 0;
            } else {
                resetStats();
                // bounds[1] keeps its value across resetStats when no saved position is found.
                bounds[1] = oldY;
                lastPage = 0;
                bonusCount = 0;
                lastSide = (0);
            }
        } else {
            resetStats();
            writeShort(actorBuffer, 15, (short) 0);

            lastPage = 0;
            bonusCount = (0);
            lastSide = (0);
        }
        Sprite.isOpen = false;
        Sprite.pendingList = null;
        Sprite.pendingMap = null;
        Sprite.pendingCount2 = 0;
        Sprite.pendingIndex = 0;
        Sprite.pendingFlag = -1;

        // Both bars start full; drawResultScreen uses the same costs as their maxima.
        playerStats[8] = getPrimaryCost();
        playerStats[9] = getSecondaryCost();
        resetLevel2();
        resetScroll();
        changeScene(11);
        updateGame();
        updateGame();
        if (1 == tmp)
            updateLayout();

    }

    static final byte[] loadResource(int resId) throws Exception {
        byte[] buf = readResource2(resId);

        // The entry after resId holds the map width, then the height.
        seekResource(resId + 1);
        mapWidth = readResourceShort();
        mapHeight = readResourceShort();
        return buf;
    }

    static final byte[] readResource(int resId) throws Exception {
        byte[] buf;
        return buf = readResource2(resId);
    }

    static final int[] constantTable;
    public static byte[][][] mapTiles;
    public static int[][] cellCounts;
    public static boolean firstOption;
    public static boolean secondOption;
    static byte[] dataBuffer;
    static int targetBarValue;
    static int targetBarMax;
    static boolean activeFlag;
    static int stepCount;
    public static boolean[] completedFlags;
    static Random random;
    static Graphics graphics;
    static GameCanvas instance;
    public static int globalCount;
    public static int bulletX;
    public static long startTime;
    public static int currentScene;
    static boolean loadingDone;
    static int[] primaryValues;
    static int[] secondaryValues;
    static int layerIndex;
    static int menuIndex;
    static int itemIndex;
    static int queueIndex;
    static byte[] levelBuffer;
    static int[] pageIndices;
    static int mapWidth;
    static int mapHeight;
    static int viewX;
    static int viewY;
    static byte[] mapCells;
    static byte[] flagData;
    static byte[] extraBytes;
    static int tileW;
    static int tileH;
    static int[] playerStats;
    static int pendingValue;
    static int[] tempValues;
    static int[] cachedValues;
    static int[] savedValues;
    static byte[] tempBytes;
    static byte[] savedBytes;
    static Sprite[] spritePool;
    static boolean actorsReady;
    static byte[] actorBuffer;
    static byte currentMode;
    static int bonusTimerFlags;
    static Sprite lastSprite;
    static int barValue;
    static int barLimit;
    static int barStep;
    public static int cameraOffset;
    public static int gemCount;
    static int configA;
    static int lastPage;
    static int configC;
    static int bonusCount;
    static byte lastSide;
    public static int animationTimer;
    public static int bonusValue;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int spawnCount;
    public static Sprite activeDialog;
    public static boolean dialogOpen;
    public static Sprite focusObject;
    static int textLines;
    static String message;
    static int scrollPos;
    static int scrollSpeed;
    static int[] bounds;
    static int stateId;
    public static int currentType;
    public static int currentWorld;
    static TextRenderer fontSmall;
    static TextRenderer fontLarge;
    static TextRenderer imageCacheC;
    static TextRenderer imageCacheD;
    public static TextRenderer[] sprites2;
    public static Sprite mainTarget;
    public static Sprite secondaryTarget;
    public static Sprite[] activeSprites;
    public static Sprite[] loadedSprites;
    public static int loadedCount;
    public static int actorCount;
    public static Sprite[] cache;
    public static int[] freeSlots;
    public static int freeCount;
    public static Sprite[] dormantSprites;
    public static int dormantCount;
    public static byte[] screenBuffer;
    public static byte[] spriteStates;
}
