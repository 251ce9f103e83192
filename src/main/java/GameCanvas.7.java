import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, GameTables, Callbacks, MediaTypes
{
    static final byte[] flagTable = { 1,1,1,1,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 };
    static final int[] modeIconFrames;
    static final int[] modeThresholds;
    static final int[] lookupTable;

    public static byte[][][] mapTiles;
    public static short[] mapWidths;
    static byte[] levelBuffer;
    static int loadStep;
    static int loadTotal;
    static int resourceId;
    static boolean isPaused;
    static boolean isRunning;
    static int tickCount;
    public static boolean[] completedFlags;
    public static boolean[] unlockedFlags;
    static Random random;
    static Graphics graphics;
    public static int frameCounter;
    public static int currentType;
    static int[] keyStates;
    static int keyMask;
    static int menuItemCount;
    static int menuScroll;
    static int menuCursor;
    static byte[] textData;
    static int[] textOffsets;
    static int menuTop;
    static byte[] langData;
    static int viewX;
    static int[] soundQueue;
    static String[][] labels;
    static int[] playerStats;
    static InputStream resourceStream;
    static int scrollX;
    static int scrollY;
    static int animTimer;
    static int stageIndex;
    static int levelId;
    static byte[] saveBuffer;
    static byte introSeen;
    static byte selectedOutfit;
    static int cursorX;
    static int cursorY;
    static int panelWidth;
    static int panelHeight;
    static byte[] tileFlags;
    static int[] armorValues;
    static int[] clearCounts;
    static int[] killCounts;
    static int[] money;
    static int[] playTime;
    static int fadeLevel;
    static int fadeSpeed;
    static int fadeColor;
    static boolean fadeDone;
    static SoundPlayer audioPlayer;
    static Sprite trackedSprite;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    public static int screenOffsetX;
    public static int screenOffsetY;
    static int healItemUses;
    public static Sprite mainTarget;
    static int popupTextId;
    static String helpText;
    static int selectedIndex;
    static int pageIndex;
    static int helpScroll;
    static int subState;
    static int modeIndex;
    static Sprite animSprite;
    public static int currentLevel;
    static int menuType;
    static int previousScreen;
    static int levelOffset;
    static int[] layoutMetrics;
    static TextRenderer fontSmall;
    public static TextRenderer[] sprites2;
    static Image imageLeft;
    public static Image backImage;
    public static Sprite focusObject;
    static int[][] upgradeTable;
    static int[][] groundLaunchRanges;
    static int[][] heavyLaunchRanges;
    static int[][] airLaunchRanges;
    static int[][] modeTable;
    static int[][] itemEffects;
    static int[][] rankTable;
    static int[][] bonusCostTable;

    static final void stopQueue( int soundId )
    {
        audioPlayer.queueStop( soundId );
    }

    static final void stopAllSounds()
    {
        // Exceptions are swallowed so stopping sound never interrupts the caller.
        try{ audioPlayer.stopAll(); }
        catch( Exception e ){ }
    }

    static final void resetAudio()
    {
        audioPlayer.queueStop( 0 );
        audioPlayer.queuePause( 1 );
    }

    static final void restartAudio()
    {
        // The player may not exist yet, in which case this does nothing.
        if( audioPlayer != null )
            audioPlayer.restartThread();
    }

    static final void resumeAudio()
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
        // The channel is the first entry of the sound's spriteSpecs row.
        byte channel = spriteSpecs[soundId][0];
        boolean started = false;
        // If the started check throws, the sound counts as not started.
        try{ started = audioPlayer.isStarted( channel ); }catch( Exception e ){ }
        return audioPlayer.getCurrentSound( channel ) == soundId && started;
    }

    // Replaces "#x" tokens: #1 rank name, #2/#3 value, #A..#H inline icon
    static final String expandTokens( String str )
    {
        // Builds the output by appending the text between tokens; an empty input returns an empty
        // string.
        String result = new String();
        char[] chars = str.toCharArray();
        int length = chars.length;
        int start = 0;
        int pos;
        for ( pos = 0; pos < length; pos++ )
        {
            // A '#' in the last position has no code character after it, so it is kept as literal
            // text.
            if ( '#' == chars[pos] && pos + 1 < length )
            {
                result += str.substring( start, pos );
                // Skips past the code character; unknown codes fall to the default and both
                // characters are dropped from the result.
                pos++;
                switch( chars[pos] )
                {
                    case '1':
                        result += getText( 14 + getPriceLevel() );
                        break;
                    case '2':
                    case '3':
                        result += armorValues[0];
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
                        // An icon token at the very start of the string ('#' at index 0) reserves
                        // one line, anywhere else four lines, leaving room for the icon.
                        result += ( 1 == pos ) ? "\n" : "\n\n\n\n";
                        // The icon is drawn immediately as a side effect, so this expansion must
                        // run during painting.
                        drawIcon( 25, GameTables.TOKEN_ICON_FRAMES[iconIndex], GameTables.TOKEN_ICON_XS[iconIndex], GameTables.TOKEN_ICON_YS[iconIndex], 0,0,0 );
                        break;
                    }
                    default:
                        break;
                }
                // Resumes copying after the code character so it never appears in the result.
                start = pos + 1;
            }
        }

        return result + str.substring( start, pos );
    }

    static final void drawBackground( int imageIndex, int titleId )
    {
        // Index 0 selects imageLeft and index 1 selects backImage.
        Image[] images = { imageLeft, backImage };
        if( null != images[imageIndex] )
        {
            graphics.drawImage( images[imageIndex], 0, 0, 0 );
        }
        else
        {
            // Falls back to a black 320x240 fill while the image is not loaded.
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 320, 240 );
        }
        // A negative titleId draws the background only.
        if( titleId >= 0 )
        {
            fontSmall.setStyle( 5 );
            fontSmall.drawString( graphics, getText( titleId ), 160, 15, 3 );
        }
    }

    /**
     * Only one sprite plays at a time; a new call restarts the shared animSprite instead of
     * creating another.
     */
    static final void startAnimation( int x, int y, int sheet, int action, boolean flipped, int loops )
    {
        // Created once and reused.
        if( null == animSprite )
        {
            animSprite = Sprite.create( 8 );
            animSprite.linkId = -1;
            animSprite.zOrder = 0;
            animSprite.kind = 8;
            animSprite.depth = 301;
        }
        animSprite.sheet = sprites2[sheet];
        animSprite.setAction( action );
        animSprite.x = x;
        animSprite.y = y;
        animSprite.flipped = flipped;
        // Both counters get the same value: repeatsLeft counts down and repeatCount keeps the
        // requested total.
        animSprite.repeatsLeft = loops;
        animSprite.repeatCount = loops;
    }

    // Draws and advances the animation; true once it has played out
    static final boolean updateAnimation()
    {
        // With no sprite or no sheet there is nothing to wait for, so the end reports true.
        if( null != animSprite && null != animSprite.sheet )
        {
            animSprite.sheet.setStyle( 0 );
            animSprite.paint( 0, 0 );
            // Checked after painting, so the last frame is still drawn on the call that reports
            // the end. With loops of 0 repeatCount stays 0, so this never returns true and the
            // animation runs until replaced.
            if( animSprite.repeatsLeft <= 0 && animSprite.repeatCount > 0 )
            {
                return true;
            }
            animSprite.advanceFrame();
            // One loop is counted each time the last frame is reached. With loops 2, the call
            // after the second pass returns true.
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
        return animSprite.action;
    }

    static final int getNextUpgradeCost( int type )
    {
        return getUpgradeCost( type, -1 );
    }

    /**
     * A level of -1 means the next level: for types 0 to 2 it is the current upgrade level plus
     * one, and for type 3 it is selectedIndex. Any other type costs -1.
     */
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
        int limit = bonusCostTable.length - type;
        if( -1 == level )
        {
            level = selectedIndex;
        }
        // -1 means no further purchase is possible at this level.
        if( level >= limit )
        {
            return -1;
        }
        return getTableValue( type, level, 0 );
    }

    /**
     * Maps each upgrade type to its table, row and column. Types 0 to 2 read upgradeTable counted
     * from columns 5, 1 and 3; type 3 reads bonusCostTable at row 3 + level. Example: type 0,
     * column 0 reads upgradeTable[level][5].
     */
    static final int getTableValue( int type, int level, int column )
    {
        int[][][] tables = { upgradeTable, upgradeTable, upgradeTable, bonusCostTable };
        int[] rows = { level, level, level, type + level };
        int[] columns = { 5 - column, 1 - column, 3 - column, column };
        switch( type )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                // Out-of-range rows or columns return 0 instead of throwing.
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
     * Returns the index of the last rank whose threshold armorValues[0] has reached. Below the
     * first threshold it returns -1, and at or past the last threshold it returns the final index.
     */
    static final int getPriceLevel()
    {
        for( int i = 0; i < rankTable.length; i++ )
        {
            if( armorValues[0] < rankTable[i][0] )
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
        String currentText = "" + current;
        fontSmall.drawString( graphics, currentText, x, y, 0 );
        // A next value of -1 at the maximum level is never higher than a non-negative current
        // value, so the arrow and next value stay hidden.
        if( next > current )
        {
            drawIcon( 20, 18, arrowX, arrowY, 0, 0, 0 );
            fontSmall.setStyle( 2 );
            String nextText = "" + next;
            fontSmall.drawString( graphics, nextText, nextX, nextY, 0 );
        }
    }

    static final void drawUpgradeScreen()
    {
        boolean outfitMenu = 53 == getMenuId();
        int[] levels = { 0, 0, 0 };
        // Columns 4, 0 and 2 are the ones getAttack, getMaxHp and getMaxMana read for upgrade
        // types 0, 1 and 2.
        int[] columns = { 4, 0, 2 };
        int[] currentValues = { 0, 0, 0 };
        int[] nextValues = { 0, 0, 0 };
        drawMenuFrame( graphics, true, true, 0, 3 );
        int rowHeight = layoutMetrics[4];
        int rowY = layoutMetrics[2];
        for( int i = 0; i < 3; i++ )
        {
            levels[i] = getUpgradeLevel( i );
        }
        for( int i = 0; i < 3; i++ )
        {
            currentValues[i] = upgradeTable[levels[i]][columns[i]];
            // On the last table row there is no next value; -1 hides the arrow in
            // drawValueUpgrade.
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
            drawIcon( 20, 21, layoutMetrics[1], 120, 0, 0, 0 );
            drawIcon( 20, 13, 12, 119, 0, 0, 0 );
        }
        drawOutfitSelector( outfitMenu );
    }

    static final void drawOutfitSelector( boolean active )
    {
        graphics.setColor( 13684944 );
        graphics.drawRect( GameTables.RANK_FRAME[0], GameTables.RANK_FRAME[1], GameTables.RANK_FRAME[2], GameTables.RANK_FRAME[3] );
        // The style of sheet 0 selects the outfit preview, one per outfit index.
        sprites2[0].setStyle( selectedIndex );
        drawIcon( 0, 0, 171, 148, 0, 0, 0 );
        if( active )
        {
            drawIcon( 20, 11, 133, 121, 0, 0, 0 );
            drawIcon( 20, 12, 198, 121, 0, 0, 0 );
        }
        fontSmall.setStyle( active ? 0 : 2 );
        fontSmall.drawString( graphics, getText( 53 ), GameTables.MENU_LAYOUT[9][1] + GameTables.MENU_LAYOUT[9][5], 115, 0 );
        // There are 16 outfits; the counter shows them numbered from 1.
        String counter = ( selectedIndex + 1 ) + "/" + 16;
        fontSmall.drawString( graphics, counter, GameTables.MENU_LAYOUT[9][1] + GameTables.MENU_LAYOUT[9][5] + 37, 115, 0 );
        if( 53 == getMenuId() && isOutfitUnlocked( selectedIndex ) )
        {
            drawIcon( 20, 20, 184, 91, 0, 0, 0 );
            fontSmall.setStyle( 5 );
            // The outfit already worn hides the left soft key and shows a different label.
            if( selectedOutfit == selectedIndex )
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
        // currentType 9 selects the first style set, which also leaves out the row icons below.
        int styleSet = 9 == currentType ? 0 : 1;
        fillAlphaRect( graphics, -1, 28, 320, 130, -1073741824 );
        graphics.setColor( 16777215 );
        graphics.drawRect( -1, 28, 320, 130 );
        values[0] = getText( 14 + getPriceLevel() );
        values[1] = "" + armorValues[0];
        values[2] = "" + killCounts[0];
        values[3] = "" + clearCounts[0];
        values[4] = "" + money[0];
        values[5] = formatTime( playTime[0] );
        int rowY = 40;
        for( int i = 0; i < labelIds.length; i++ )
        {
            fontSmall.setStyle( 0 );
            fontSmall.drawString( graphics, getTableText( 0, labelIds[i] ), 10, rowY, 20 );
            fontSmall.setStyle( styles[styleSet][i] );
            fontSmall.drawString( graphics, values[i], 140, rowY, 20 );
            // Rows are 20 pixels apart starting at y 40. The icons start 11 pixels lower at y 51
            // and keep the same spacing.
            rowY += 20;
        }
        if( 0 != styleSet )
        {
            int iconY = 51;
            for( int i = 0; i < GameTables.STAT_ICON_XS.length; i++ )
            {
                drawIcon( 20, 16, GameTables.STAT_ICON_XS[i], iconY, 0, 0, 0 );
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
            // For text 136 the selection picks the message: maxed keeps 136, affordable picks 138
            // + (selection - 1), and otherwise 137.
            case 136:
            {
                int selection = getMenuSelection();
                if( isUpgradeMaxed( selection ) )
                {
                    textId = 136;
                    break;
                }
                if( canAffordUpgrade( selection ) )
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
            // The clip is saved and restored so wrapped text cannot spill outside the panel and
            // later drawing keeps its clip.
            saveClip( graphics, clip );
            // The clip height is the whole number of lines that fit in 58 pixels.
            graphics.setClip( 5, 175, 220, fontSmall.linesForHeight( 58 ) * fontSmall.getLineHeight() );
            // helpScroll counts lines, so the text start moves up by one line height per scrolled
            // line.
            lineCount = fontSmall.drawWrapped( graphics, text, 5, 175 - fontSmall.getLineHeight() * helpScroll, 20, 220 );
            restoreClip( graphics, clip );
        }
        if( interactive )
        {
            // Confirm pages down through the text, wrapping to the top
            if( isKeyPressed( 65568 ) )
            {
                if( helpScroll + fontSmall.linesForHeight( 58 ) < lineCount )
                {
                    helpScroll += fontSmall.linesForHeight( 58 );
                    // 0x10020 is the same value as 65568, the key just tested. Clearing it stops
                    // later input handling in this frame from reacting to the same press.
                    keyMask &= ~0x10020;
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
            // The four modes are drawn so that i = 3 is modeIndex itself. It is drawn last, on top
            // and highlighted. Example: modeIndex 1 draws modes 2, 3, 0 and then 1.
            int mode = ( i + modeIndex + 1 + 4 ) % 4;
            int frame;
            // Modes whose score threshold is not reached show frame 0 in place of their icon.
            if( getTotalScore() >= modeThresholds[mode] )
            {
                frame = modeIconFrames[mode];
            }
            else
            {
                frame = 0;
            }
            sprites2[19].setStyle( 3 == i ? 0 : 1 );
            drawIcon( 19, frame, x, y, 0, 0, 0 );
            // Each card is shifted 2 pixels left and down to give a stacked look.
            x -= 2;
            y += 2;
        }
        sprites2[19].setStyle( 0 );
        drawIcon( 20, 11, 18, 120, 0, 0, 0 );
        drawIcon( 20, 12, 152, 120, 0, 0, 0 );
    }

    /**
     * Returns the index of the last threshold the value has reached, or -1 when the value is below
     * the first one. Reads up to modeThresholds[4].
     */
    static final int getModeForScore( int value )
    {
        for( int i = 0; i <= 4; i++ )
        {
            if( value < modeThresholds[i] )
            {
                return i - 1;
            }
        }
        return 0;
    }

    static final void updateMenuScreen()
    {
        setSoftKeys( 0, 1 );
        switch( subState )
        {
            case 0:
            {
                preloadSprites( new int[]{ 19, 20 } );
                if( hasFlag( 1 ) )
                {
                    startTransition( 2 );
                    subState = 19;
                }
                else
                {
                    subState = 20;
                }
                stopQueue( 1 );
                playMusic( 4 );
                return;
            }
            case 1:
            {
                releaseSprites( new int[]{ 0, 19 } );
                stopAllSounds();
                return;
            }
            case 12:
            {
                if( isKeyPressed( 131072 ) )
                {
                    startTransition( 5 );
                    subState = 16;
                    return;
                }
                if( isKeyPressed( 327712 ) )
                {
                    // Confirm only starts a mode whose score threshold is reached; a locked mode
                    // ignores it.
                    if( getTotalScore() >= modeThresholds[modeIndex] )
                    {
                        startTransition( 6 );
                        subState = 13;
                        return;
                    }
                }
                else if( isKeyPressed( 4112 ) )
                {
                    modeIndex--;
                }
                else if( isKeyPressed( 8256 ) )
                {
                    modeIndex++;
                }
                // modeIndex wraps around within 0 to 3.
                if( modeIndex < 0 )
                {
                    modeIndex = 3;
                }
                else if( modeIndex >= 4 )
                {
                    modeIndex = 0;
                }
                drawModeSelect();
                // Reads modeThresholds[modeIndex + 1], so the table needs at least five entries.
                if( getTotalScore() >= modeThresholds[modeIndex + 1] )
                {
                    fontSmall.setStyle( 3 );
                    fontSmall.drawString( graphics, getTableText( 0, 82 ), 90, 209, 3 );
                }
                fontSmall.setStyle( 0 );
                String counter = ( modeIndex + 1 ) + "/" + 4;
                fontSmall.drawString( graphics, counter, 250, 204, 24 );
                int descriptionId = getTotalScore() >= modeThresholds[modeIndex] ? 67 + modeIndex : 71;
                fontSmall.drawWrapped( graphics, getTableText( 0, descriptionId ), 180, 37, 20, 120 );
                String requirement = getTableText( 0, 159 ) + modeTable[modeIndex][2];
                int style;
                if( getTotalScore() >= modeThresholds[modeIndex] )
                {
                    style = 2;
                    setSoftKeys( 0, 1 );
                }
                else
                {
                    style = 4;
                    // A locked mode hides the left soft key.
                    setSoftKeys( -1, 1 );
                }
                fontSmall.setStyle( style );
                fontSmall.drawString( graphics, requirement, 160, 232, 33 );
                return;
            }
            case 13:
                drawModeSelect();
                fontSmall.setStyle( 0 );
                fontSmall.drawString( graphics, getTableText( 0, 73 ), 238, 37, 17 );
                handleMenuInput();
                if( 14 == subState )
                {
                    return;
                }
                break;
            case 14:
                drawModeSelect();
                setSoftKeys( -1, -1 );
                if( updateAnimation() )
                {
                    // The animation sprite is dropped and memory collected before the level scene
                    // loads.
                    animSprite = null;
                    System.gc();
                    currentLevel = modeThresholds[modeIndex] + levelOffset;
                    saveShort( saveBuffer, 15, (short) 0 );
                    changeScene( 10 );
                    return;
                }
                // Tied to the first tick of frame 2 so the effect plays once per pass.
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
                if( 9 == menuType )
                {
                    drawUpgradeScreen();
                    if( -1 == popupTextId )
                    {
                        pageIndex = getMenuSelection();
                    }
                    drawHelp( 41 + pageIndex );
                    int cost = -1;
                    switch( getMenuId() )
                    {
                        case 53:
                            // An outfit already unlocked has no price, so the cost display is
                            // skipped.
                            if( isOutfitUnlocked( selectedIndex ) )
                            {
                                break;
                            }
                            cost = getUpgradeCost( 3, selectedIndex );
                            // falls through
                        default:
                            // A locked outfit falls through with its own cost; other menus use the
                            // next upgrade cost of the selected row.
                            if( -1 == cost )
                            {
                                cost = getNextUpgradeCost( getMenuSelection() );
                            }
                            fontSmall.setStyle( 0 );
                            if( cost > 0 )
                            {
                                fontSmall.drawString( graphics, getText( 54 ), 25, 217, 6 );
                                fontSmall.drawString( graphics, getText( 55 ), 25, 230, 6 );
                                fontSmall.drawString( graphics, getText( 156 ) + money[0], 100, 230, 6 );
                                int style;
                                // The cost is shown in a different style when money[0] cannot
                                // cover it.
                                if( money[0] >= cost )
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
                    // While a popup is open, only confirm is handled; it returns to previousScreen
                    // - 50 and closes the popup.
                    if( -1 != popupTextId )
                    {
                        setSoftKeys( -1, -1 );
                        graphics.setColor( 0 );
                        graphics.fillRect( 0, 80, 320, 80 );
                        graphics.setColor( 61688 );
                        graphics.drawRect( 0, 80, 319, 80 );
                        fontSmall.setStyle( 2 );
                        fontSmall.drawString( graphics, getTableText( 0, popupTextId ), 160, 100, 17 );
                        drawConfirmHint( 140 );
                        if( isKeyPressed( 65568 ) )
                        {
                            setReturnState( previousScreen - 50 );
                            popupTextId = -1;
                            return;
                        }
                        break;
                    }
                    if( 53 == getMenuId() )
                    {
                        if( isKeyPressed( 4112 ) )
                        {
                            // Outfit browsing wraps around within 0 to 15.
                            selectedIndex = ( selectedIndex - 1 + 16 ) % 16;
                        }
                        else if( isKeyPressed( 8256 ) )
                        {
                            selectedIndex = ( selectedIndex + 1 ) % 16;
                        }
                        // Only an unlocked outfit that is not already worn can be chosen. The
                        // choice is written to the save buffer at offset 66.
                        if( isOutfitUnlocked( selectedIndex ) && (byte) selectedIndex != selectedOutfit && isKeyPressed( 327712 ) )
                        {
                            selectedOutfit = (byte) selectedIndex;
                            saveInt( saveBuffer, 66, (int) selectedOutfit );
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
                    returnToMenu( 1 );
                    return;
                }
                drawBackground( 1, 7 );
                drawStats( -1 );
                handleMenuInput();
                return;
            case 17:
                setSoftKeys( -1, 1 );
                drawBackground( 1, 7 );
                drawStatsPanel( pageIndex, true );
                if( isKeyPressed( 131072 ) )
                {
                    returnToMenu( 1 );
                    return;
                }
                if( isKeyPressed( 65568 ) )
                {
                    pageIndex++;
                    // Pages run from pageIndex up to selectedIndex. Going past the last one
                    // records the intro as seen at save offset 63 and moves to state 16.
                    if( pageIndex > selectedIndex )
                    {
                        introSeen = 1;
                        saveInt( saveBuffer, 63, (int) introSeen );
                        startTransition( 5 );
                        subState = 16;
                        return;
                    }
                }
                break;
            case 18:
                if( !isKeyPressed( 131072 ) && pageIndex <= selectedIndex )
                {
                    drawBackground( 1, -1 );
                    drawHelpPage();
                    drawTextWindow( graphics, GameTables.HELP_AREA[0], GameTables.HELP_AREA[1], GameTables.HELP_AREA[2], GameTables.HELP_AREA[3], 20, 0 );
                    setSoftKeys( -1, 1 );
                    return;
                }
                // After the help pages, or on back, text pages 19 to 31 are shown next through
                // state 17.
                pageIndex = 19;
                selectedIndex = 31;
                subState = 17;
                helpText = null;
                return;
            case 19:
                drawBackground( 1, 132 );
                drawHelp( 136 );
                handleMenuInput();
                return;
            case 20:
                if( 0 == introSeen )
                {
                    openSubScreen( 6 );
                    subState = 18;
                    return;
                }
                if( hasFlag( 1 ) )
                {
                    pageIndex = 37;
                }
                else
                {
                    pageIndex = 35;
                }
                // Both bounds get the same random page, so state 17 shows exactly one page before
                // leaving.
                selectedIndex = pageIndex = randomRange( 32, pageIndex );
                subState = 17;
                return;
            default:
                break;
        }
    }

    static final void updateTitleScreen()
    {
        int[] resources = { 18, 19 };
        switch( subState )
        {
            case 0:
                resetMenu();
                preloadSprites( resources );
                setSoftKeys( -1, -1 );
                subState = 2;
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
                    // currentLevel cycles through 0 to 7. Wrapping back to 0 changes to scene 17
                    // instead of mode select.
                    currentLevel = ( currentLevel + 1 ) % 8;
                    if( 0 == currentLevel )
                    {
                        changeScene( 17 );
                        return;
                    }
                    changeScene( 9 );
                    modeIndex = getModeForScore( currentLevel );
                    subState = 12;
                    stopQueue( 1 );
                    playMusic( 4 );
                    return;
                }
                break;
            default:
                break;
        }
    }

    static final boolean isTargetWaiting()
    {
        if( mainTarget != null && !mainTarget.isActive() && mainTarget.repeatCount == 4 )
        {
            return true;
        }
        return false;
    }

    static final boolean isTargetFinished()
    {
        if( trackedSprite != null && trackedSprite.isFinished() )
        {
            return true;
        }
        return false;
    }

    // Actions that cost mana
    static final boolean isSkillAction()
    {
        // Mana is spent only by these four actions.
        switch( focusObject.action )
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
        // Actions that are not skills never need mana.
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
        // Mana is clamped so it never goes below zero.
        if( playerStats[9] < 0 )
        {
            playerStats[9] = 0;
        }
    }

    // Restores mana every 12 frames, capped at the maximum
    static final void regenerateMana()
    {
        // Also fires when frameCounter is 0.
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

    /**
     * The row comes from playerStats[4] rather than an upgrade level.
     */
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
        // A launched sprite is no longer the focused one.
        if( Sprite.focused == sprite )
        {
            Sprite.focused = null;
        }
        sprite.state = 2;
        int speedX = 0;
        int speedY = 0;
        // Only row 0 of each range table is read: columns 4 and 5 bound the horizontal speed and 2
        // and 3 the vertical speed. Any other kind launches with zero velocity.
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
        // Column 1 is the HP gain and column 0 the mana gain. Both are clamped only at the top, to
        // the current maxima.
        int hpGain = itemEffects[item][1];
        playerStats[8] += hpGain;
        if( playerStats[8] > getMaxHp() )
        {
            playerStats[8] = getMaxHp();
        }
        playerStats[9] += itemEffects[item][0];
        if( playerStats[9] > getMaxMana() )
        {
            playerStats[9] = getMaxMana();
        }
        // Only item 0 is counted in healItemUses.
        if( 0 == item )
        {
            healItemUses++;
        }
    }
}
