/*
 * Sprite: every object of the game (player, enemies, objects, projectiles, camera zones, triggers,
 * the splash, menu and particle animations, the quick-time prompt).
 *
 * Level records (stage pack entry 0), read by GameCanvas.loadSpriteDefs/loadSprites:
 *   s8 field count n, then n little-endian s16 fields. Every record has the same 8 fields, because
 *   GameCanvas reuses one buffer and a field left out would keep the previous record's value:
 *   0 type      0 player (first one only), 11 and 23 enemies, 33 hittable object,
 *               41 object reacting to a type-47 projectile, 50 camera zone, 51 trigger,
 *               52 checkpoint
 *   1 x         world pixels: actors the centre of the feet, zones and triggers the left edge
 *   2 y         world pixels: actors the feet (bottom), zones and triggers the top edge
 *   3 id        script id, what findSpriteById compares (0 = none; the player's id is named by scripts)
 *   4 width     actors: body width; zones and triggers: area width
 *   5 height    actors: body height; zones and triggers: area height
 *   6 argument  enemies 11/23 and objects 33/41: health (>= 1); camera zone: its kind
 *               (0 player kept at screen x,y = width,height; 1 view kept inside the area;
 *               2 like 0 per axis, a size of 1 locks that axis; 4 camera frozen; 5 view's top-left
 *               at x,y); trigger: the trigger id of the level scripts (entry 7); player, checkpoint: 0
 *   7 flags     1 = visible, 0 = hidden until a script sets bit 0
 *   Example, the player at (96,288), id 1, 20x40: 08 | 00 00 | 60 00 | 20 01 | 01 00 | 14 00 | 28 00
 *   | 00 00 | 01 00.
 *
 * Sheets (spriteTypeIndex, pages of pack 1) and the actions (= animation index of the sheet) used:
 *   type 0  player      sheet 9:  0 stand, 1 walk, 2 jump/fall, 3 attack, 4 hurt, 60 dead,
 *                                 80/166/169/230 skills (80 throws a type-47 projectile)
 *   type 11 enemy       sheet 1:  1 walk, 21 death        (action 0 would hide the health bar)
 *   type 23 enemy       sheet 2:  1 walk, 79 death
 *   type 33 object      sheet 3:  0 idle, 1 hit
 *   type 41 object      sheet 4:  0 idle, 11 hit
 *   type 47 projectile  sheet 14: 0 flying, 3 impact      (thrown straight by skill 80, not in records)
 *   type 14 prompt      sheet 13: 42+3k prompt, 43+3k right key, 44+3k wrong key, k 0..8 (createPrompt)
 *   types 50-52 have no sheet. Every animation loops; isFinished() is true once it has played
 *   through once (frame durations come from the sheet). Frame origins: actors at the centre of
 *   the feet; the start-up prompt (pack 14 #0) and menu animations at screen (0,0) plus the caller's
 *   point; the prompt at screen (160,195); the overlay of script op 106 at (160,120).
 * Zones and triggers test the player's feet point against their area. A zone takes the camera
 * while the player is inside (kind 1 also walls the area's border with tile 20, so the player
 * cannot leave it again); a trigger starts its level script once and goes. The prompt of script
 * op 105 is answered only while its trigger still runs (updateCountdown runs inside runScripts),
 * so such a script needs a later block. Script op 106 (openOverlay id, flag, value) plays
 * animation `value` of page `id` of pack 1 over the screen once; flag != 0 holds scripts and
 * actors meanwhile. Flag 0x200 freezes an actor only while a level script runs.
 * A checkpoint, placed as a trigger is, keeps the player's place, time and counters for "Continue"
 * once the player's feet enter it, and goes.
 *
 * The sine table (pack 12) has 256 entries per turn, 32-bit ints, 16.16 fixed point (65536 = 1.0).
 */
import javax.microedition.lcdui.Graphics;

final class Sprite
{
    // Record types and the keys the player reads.
    static final int ZONE = 50;
    static final int TRIGGER = 51;
    static final int CHECKPOINT = 52;
    static final int KEY_LEFT = 4112;
    static final int KEY_RIGHT = 8256;
    static final int KEY_UP = 16388;
    static final int KEY_FIRE = 65568;
    // Keys 1, 3, 7 and 9 start the skills of the same place in SKILLS.
    static final int[] SKILL_KEYS = { 2, 8, 128, 512 };
    static final int[] SKILLS = { 80, 166, 169, 230 };

    /** The canvas Graphics, set by GameCanvas at the start of every frame. */
    static Graphics graphics;
    /** Sprite type (record field 0) -> page of pack 1 holding its sheet, -1 = none. */
    static int[] spriteTypeIndex;
    /** Damage unit per world (GameCanvas.currentWorld 0..3): an enemy's touch costs one, a failed prompt three. */
    static int[] damageUnits;
    /** The sprite the camera centres with the player; GameCanvas sets it. */
    static Sprite focusSprite;
    /** The player, for the camera. */
    static Sprite playerSprite;
    /** A lock-on target for the camera; no actor of this game takes one, so it stays null. */
    static Sprite targetSprite;
    /** The player stands on the ground: the camera then keeps its feet at screen y 165. */
    static boolean onGround;
    /** Both true pin the camera on the player; no actor of this game sets them. */
    static boolean cameraBlocked;
    static boolean cameraFixed;
    /** The sprite spawnEffect made; the caller takes it and clears it. */
    static Sprite lastSpawned;
    /** Would keep the world frozen after the pause menu; no actor of this game sets it. */
    static boolean keepMenu;
    /** Scripted moves are slowed by scale while scaled is set; scale 1 is normal speed. */
    static boolean scaled;
    static int scale;
    /** The overlay animation of script op 106 (openOverlay), open while isOpen is set. */
    static Sprite overlay;
    static boolean isOpen;
    /** While set, the open overlay alone runs: scripts and actors wait until it has played. */
    static boolean overlayBusy;
    // Reset or toggled by GameCanvas; nothing in this game reads them.
    static int hudX;
    static boolean altView;
    static int bonusTag;
    static Sprite lastA;
    static Sprite lastB;
    static Sprite lastC;
    static Sprite lastD;
    static int activeCount;
    static int pendingCount;
    static boolean pending;
    static Object pendingList;
    static Object pendingMap;
    static int pendingCount2;
    static int pendingIndex;
    static int pendingFlag;

    /** Record type (0 player, 11/23 enemies, 33/41 objects, 47 projectile, 14 prompt, 50 zone, 51 trigger, ...). */
    int kind;
    /** Per-type parameter: camera zone kind, trigger id; 0 = hittable object, 6 = type 11 dies at once. */
    int subType;
    /** Script id, matched by findSpriteById and findOverlay. */
    int id;
    /** Save slot of the sprite's record, -98 = none. */
    int slot;
    /** The current action, the animation index of the sheet. */
    int actionId;
    /** Control mode: 0 normal, 2 launched (knocked back), 10 stunned by a failed prompt. */
    int controlMode;
    /** 2 once an enemy or object has been destroyed: it plays its last action and goes. */
    int status;
    /** 2 once a projectile has struck a type 41 object (set by GameCanvas). */
    int phase;
    /** World position: actors the centre of the feet, zones and triggers the top-left corner. */
    int posX;
    int posY;
    /** Body width and height; area size of zones and triggers. */
    int sizeX;
    int sizeY;
    /** Rectangles {left, top, right, bottom} in world pixels, all of the body (zones/triggers: area). */
    int[] bounds = new int[4];
    int[] edges = new int[4];
    int[] box = new int[4];
    int[] hitBox = new int[4];
    /** x the camera watches for horizontal motion. */
    int anchorX;
    /** Drawn mirrored, facing left. */
    boolean mirrored;
    int flags;
    boolean visible = true;
    /** Draw order; up to 10 below the map tiles. */
    int layer;
    int zOrder;
    /** Distance class from the view; GameCanvas updates only below 2. It stays 0. */
    int range;
    SpriteSheet sheet;
    int frameIndex;
    int frameTick;
    /** The current action has played through at least once. */
    boolean finished;
    boolean removed;
    /** Loop counters of the menu animation (GameCanvas). */
    int repeatsLeft;
    int repeatCount;
    /** Value and maximum of a bar over the sprite (GameCanvas draws it). */
    int gaugeValue;
    int gaugeMax;
    int velocityX;
    int velocityY;
    int accelerationX;
    int accelerationY;
    int actionStep;
    int actionLength;
    /** Ticks since the sprite was last hit or hurt. */
    int timer;
    int health;
    int maxHealth;
    boolean locked;
    /** Handed to GameCanvas by a zone of kind 4. */
    int pendingTimer;
    int pendingBonus;
    /** Child drawn and updated with the sprite (the player's quick-time prompt). */
    Sprite heldActor;
    Sprite linkedActor;
    Sprite partnerActor;
    Sprite shadowActor;

    public Sprite()
    {
        flags = 1;
    }

    static void init()
    {
        spriteTypeIndex = new int[48];
        for (int i = 0; i < 48; i++)
            spriteTypeIndex[i] = -1;
        spriteTypeIndex[0] = 9;
        spriteTypeIndex[11] = 1;
        spriteTypeIndex[23] = 2;
        spriteTypeIndex[33] = 3;
        spriteTypeIndex[41] = 4;
        spriteTypeIndex[47] = 14;
        damageUnits = new int[] { 10, 20, 30, 40 };
        scale = 1;
    }

    static void releaseAll()
    {
        resetPool();
        graphics = null;
        focusSprite = null;
    }

    /** Drops the sprites kept from the last level. */
    static void resetPool()
    {
        lastSpawned = null;
        playerSprite = null;
        overlay = null;
        isOpen = false;
    }

    static Sprite create(int kind)
    {
        Sprite s = new Sprite();
        s.kind = kind;
        return s;
    }

    /** A new sprite of this kind drawn from page sheetIndex of pack 1, placed at this sprite. */
    final Sprite child(int kind, int sheetIndex, int action, int layer)
    {
        Sprite s = create(kind);
        s.sheet = GameCanvas.getSpriteSheet(sheetIndex);
        s.setAction(action);
        s.layer = layer;
        s.posX = posX;
        s.posY = posY;
        s.refresh();
        return s;
    }

    void spawnEffect(int kind, int sheetIndex, int action, int layer)
    {
        lastSpawned = child(kind, sheetIndex, action, layer);
        GameCanvas.addSprite(lastSpawned);
    }

    /** Makes the quick-time prompt heldActor. */
    void createPrompt(int kind, int sheetIndex, int action, int layer)
    {
        heldActor = child(kind, sheetIndex, action, layer);
    }

    /** Drops the prompt once it has played its result. */
    void dropPrompt()
    {
        if (heldActor != null)
            heldActor.release();
        heldActor = null;
    }

    // ---- level records ----

    void loadFields(short[] rec)
    {
        kind = rec[0];
        posX = rec[1];
        posY = rec[2];
        id = rec[3];
        sizeX = rec[4];
        sizeY = rec[5];
        if (kind >= ZONE)
            subType = rec[6];
        else
            health = maxHealth = rec[6];
        flags = rec[7];
        setAction(kind == 11 || kind == 23 ? 1 : 0);
    }

    /** Runs after the saved state (action, health, position, flags, timer) was put back. */
    void applyFields(short[] rec)
    {
        if (kind < spriteTypeIndex.length && spriteTypeIndex[kind] != -1)
            sheet = GameCanvas.getSpriteSheet(spriteTypeIndex[kind]);
        visible = (flags & 1) != 0;
        layer = kind == 0 ? 20 : kind == 33 || kind == 41 ? 11 : 15;
        refresh();
    }

    /** Only hittable objects change state worth keeping. */
    boolean needsSave()
    {
        return kind == 33;
    }

    // ---- animation and drawing ----

    void setAction(int next)
    {
        actionId = next;
        frameIndex = 0;
        frameTick = 0;
        finished = false;
    }

    final int frameCount()
    {
        return sheet == null ? 1 : sheet.getFrameCount(actionId);
    }

    final int frameDuration()
    {
        return sheet == null ? 1 : sheet.getFrameDuration(actionId, frameIndex);
    }

    void advanceFrame()
    {
        if (++frameTick >= frameDuration())
        {
            frameTick = 0;
            if (++frameIndex >= frameCount())
            {
                frameIndex = 0;
                finished = true;
            }
        }
    }

    /** True on the last tick of the last frame, once per pass. */
    boolean isLastFrame()
    {
        return frameIndex == frameCount() - 1 && frameTick == frameDuration() - 1;
    }

    boolean isFinished()
    {
        return finished;
    }

    void setFlip(int f)
    {
        mirrored = f != 0;
    }

    /** Draws the current frame with its origin at screen (x, y). */
    void draw(int x, int y, int drawFlags)
    {
        if (sheet != null)
            sheet.drawFrame(graphics, actionId, frameIndex, x, y, (mirrored ? 1 : 0) | drawFlags, 0, 0);
    }

    void draw()
    {
        if (visible)
            draw(posX - GameCanvas.cameraOffsetX, posY - GameCanvas.cameraOffsetY, 0);
    }

    void paint(int offX, int offY)
    {
        draw(posX - offX, posY - offY, 0);
    }

    /** Draws, then advances (the start-up prompt). */
    void update(int offX, int offY, int drawFlags)
    {
        draw(posX - offX, posY - offY, drawFlags);
        advanceFrame();
    }

    static void drawBar(Graphics g, int value, int max, int x, int y, int w, int h, int frameColor, int fillColor)
    {
        // x is the centre of the bar, y its top.
        int fill = 0;
        if (max > 0 && value > 0)
            fill = (w - 2) * Math.min(value, max) / max;
        g.setColor(frameColor);
        g.drawRect(x - w / 2, y, w - 1, h - 1);
        g.setColor(fillColor);
        g.fillRect(x - w / 2 + 1, y + 1, fill, h - 2);
    }

    static void drawEffects(Graphics g)
    {
        GameCanvas.drawMoveTrail(GameCanvas.cameraOffsetX, GameCanvas.cameraOffsetY);
    }

    static boolean intersects(int[] a, int[] b)
    {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** The mana bar blinks once mana is full. */
    static int getMaxMana()
    {
        return GameCanvas.getMaxMana();
    }

    // ---- the overlay (script op 106) ----

    /** Shows animation value of page id over the screen centre; flag != 0 holds everything else meanwhile. */
    static void openOverlay(int id, int flag, int value)
    {
        overlay = new Sprite();
        overlay.sheet = GameCanvas.getSpriteSheet(id);
        overlay.setAction(value);
        overlay.posX = 160;
        overlay.posY = 120;
        overlayBusy = flag != 0;
        isOpen = true;
    }

    static boolean isOverlayActive()
    {
        return isOpen;
    }

    void setOverlayOpen(boolean active)
    {
        isOpen = active;
    }

    /** The overlay closes once its animation has played. */
    void tick()
    {
        advanceFrame();
        if (finished)
            isOpen = false;
    }

    void paint(Graphics g)
    {
        if (sheet != null)
            sheet.drawFrame(g, actionId, frameIndex, posX, posY, 0, 0, 0);
        if (!overlayBusy)
            tick();
    }

    // ---- state ----

    boolean isVisible()
    {
        return visible;
    }

    boolean isRemoved()
    {
        return removed;
    }

    /** In play and not frozen: 0x200 holds a sprite while a level script runs. */
    boolean isActive()
    {
        return !removed && ((flags & 0x200) == 0 || !GameCanvas.hasActiveTrigger());
    }

    boolean isDead()
    {
        return health <= 0;
    }

    /** Maximum health, for the health bar. */
    int getMaxHealth()
    {
        return maxHealth;
    }

    /** Scripted moves leave the box of a sprite that is never updated (flag 0x100). */
    boolean isFixed()
    {
        return (flags & 0x100) != 0;
    }

    void release()
    {
        removed = true;
    }

    void destroy()
    {
        GameCanvas.removeSprite(this);
    }

    /** Recomputes the rectangles from the position. */
    void refresh()
    {
        int left = posX - sizeX / 2;
        int top = posY - sizeY;
        if (kind >= ZONE)
        {
            left = posX;
            top = posY;
        }
        set(bounds, left, top, sizeX, sizeY);
        set(edges, left, top, sizeX, sizeY);
        set(hitBox, left, top, sizeX, sizeY);
        if (!isFixed())
            set(box, left, top, sizeX, sizeY);
        anchorX = posX;
    }

    static void set(int[] r, int left, int top, int w, int h)
    {
        r[0] = left;
        r[1] = top;
        r[2] = left + w;
        r[3] = top + h;
    }

    void reset()
    {
        refresh();
    }

    void moveTo(int x, int y)
    {
        posX = x;
        posY = y;
        refresh();
    }

    void setVelocity(int vx, int vy)
    {
        velocityX = vx;
        velocityY = vy;
    }

    /** Ends the current move and link. */
    void stop(int next)
    {
        velocityX = 0;
        linkedActor = null;
        setAction(next);
    }

    static boolean isMoving()
    {
        return playerSprite != null && playerSprite.velocityX != 0;
    }

    // ---- behaviour ----

    void update()
    {
        advanceFrame();
        timer++;
        if (this == GameCanvas.playerActor && actionId == 60)
        {
            // Dead: once the action has played, the level is lost.
            if (finished)
                GameCanvas.changeScene(13);
            return;
        }
        if (!isActive())
            return;
        switch (kind)
        {
        case 0:
            if (this == GameCanvas.playerActor)
                updatePlayer();
            break;
        case 11:
        case 23:
            updateEnemy();
            break;
        case 33:
        case 41:
            // After a hit the object plays its action, then goes (destroyed) or stands again.
            if (actionId != 0 && finished)
            {
                if (status == 2)
                    GameCanvas.removeSprite(this);
                else
                    setAction(0);
            }
            break;
        case 47:
            updateProjectile();
            break;
        case 14:
            // The quick-time prompt shows at the bottom centre of the screen.
            visible = true;
            posX = GameCanvas.cameraOffsetX + 160;
            posY = GameCanvas.cameraOffsetY + 195;
            break;
        case ZONE:
            if (playerInside())
            {
                if (GameCanvas.focusObject != this)
                    GameCanvas.setFocusTarget(this);
            }
            else if (GameCanvas.focusObject == this)
                GameCanvas.clearFocus();
            break;
        case TRIGGER:
            if (playerInside())
            {
                GameCanvas.activateTrigger(GameCanvas.indexOfTrigger(subType));
                GameCanvas.removeSprite(this);
            }
            break;
        case CHECKPOINT:
            // Taken once: writes what GameCanvas.restoreState(true) reads back (offset 15 first, as
            // its short overlaps the x at 16).
            if (playerInside())
            {
                Sprite p = GameCanvas.playerActor;
                byte[] b = GameCanvas.saveRecord;
                GameCanvas.writeShort(b, 15, (short) 1);
                GameCanvas.writeShort(b, 16, (short) p.posX);
                GameCanvas.writeShort(b, 18, (short) p.posY);
                GameCanvas.writeShort(b, 20, (short) (p.locked ? 1 : 0));
                GameCanvas.writeShort(b, 32, (short) GameCanvas.stageStats[0]);
                GameCanvas.writeShort(b, 34, (short) GameCanvas.stageStats[3]);
                GameCanvas.writeShort(b, 36, (short) (GameCanvas.stageStats[2] / 1000));
                GameCanvas.writeShort(b, 38, (short) GameCanvas.stageStats[4]);
                GameCanvas.writeByte(b, 74 + GameCanvas.currentStage, GameCanvas.lastSide);
                GameCanvas.checkpointBonusItems = GameCanvas.bonusItemCount;
                GameCanvas.checkpointKills = GameCanvas.killCount;
                GameCanvas.removeSprite(this);
            }
            break;
        }
    }

    final boolean playerInside()
    {
        Sprite p = GameCanvas.playerActor;
        return p.posX >= bounds[0] && p.posX < bounds[2] && p.posY > bounds[1] && p.posY <= bounds[3];
    }

    final void updatePlayer()
    {
        playerSprite = this;
        GameCanvas.regenerateMana();
        onGround = standing();
        if (controlMode == 2)
        {
            // Knocked back: no control until the slide has stopped on the ground.
            velocityX -= velocityX > 0 ? 1 : velocityX < 0 ? -1 : 0;
            if (velocityX == 0 && onGround)
            {
                controlMode = 0;
                setAction(0);
            }
        }
        else if (controlMode == 10)
        {
            // Stunned by a failed prompt: the hurt action plays once.
            velocityX = 0;
            if (actionId != 4)
                setAction(4);
            else if (finished)
            {
                controlMode = 0;
                setAction(0);
            }
        }
        else if (actionId < 3 || finished)
        {
            // Actions 3 and up (attack, hurt, skills, scripted ones) play out before keys count again.
            velocityX = 0;
            if (GameCanvas.isKeyHeld(KEY_LEFT))
            {
                velocityX = -4;
                mirrored = true;
            }
            else if (GameCanvas.isKeyHeld(KEY_RIGHT))
            {
                velocityX = 4;
                mirrored = false;
            }
            if (onGround && GameCanvas.isKeyPressed(KEY_UP))
                velocityY = -11;
            int skill = -1;
            for (int i = 0; i < 4; i++)
                if (GameCanvas.isKeyPressed(SKILL_KEYS[i]))
                    skill = SKILLS[i];
            if (GameCanvas.isKeyPressed(KEY_FIRE))
            {
                velocityX = 0;
                setAction(3);
                attack(0, 40);
            }
            else if (skill != -1)
                startSkill(skill);
            else
            {
                int a = !onGround || velocityY < 0 ? 2 : velocityX != 0 ? 1 : 0;
                if (a != actionId)
                    setAction(a);
            }
        }
        else
            velocityX = 0;
        fall();
        moveX();
        refresh();
    }

    /** Hits what lies back pixels behind and front pixels before the player. */
    final void attack(int back, int front)
    {
        int[] area = new int[4];
        set(area, mirrored ? posX - front : posX - back, posY - sizeY, front + back, sizeY);
        GameCanvas.collectItems(area);
    }

    final void startSkill(int skill)
    {
        // The mana helpers read the player's action, so it is set first.
        setAction(skill);
        if (!GameCanvas.hasManaForSkill())
        {
            setAction(0);
            return;
        }
        GameCanvas.consumeSkillMana();
        velocityX = 0;
        int dir = mirrored ? -1 : 1;
        switch (skill)
        {
        case 80:
            // Throws a projectile.
            Sprite p = child(47, 14, 0, 25);
            p.sizeX = p.sizeY = 12;
            p.posX = posX + dir * 12;
            p.posY = posY - sizeY / 2 + 6;
            p.mirrored = mirrored;
            p.setVelocity(dir * 6, 0);
            p.refresh();
            GameCanvas.addSprite(p);
            break;
        case 166:
        {
            // Dashes up to 96 pixels, hitting everything passed; drawEffects draws the trail.
            int from = posX;
            velocityX = dir * 96;
            moveX();
            velocityX = 0;
            GameCanvas.setMoveAnimation(from, posY - sizeY / 2, posX, posY - sizeY / 2, 6);
            attack(Math.abs(posX - from), sizeX / 2);
            break;
        }
        case 169:
            attack(60, 60);
            break;
        default:
            attack(0, 96);
            break;
        }
    }

    /** Takes one damage unit from the player; at 0 health it dies as a failed prompt kills it. */
    final void hurt(Sprite by)
    {
        if (timer < 48 || controlMode != 0 || actionId == 60)
            return;
        timer = 0;
        GameCanvas.playerStats[8] -= damageUnits[GameCanvas.currentWorld];
        GameCanvas.setShake(4);
        GameCanvas.playOnMusicChannel(17);
        if (GameCanvas.playerStats[8] <= 0)
        {
            controlMode = 10;
            setAction(60);
            flags |= 0x200;
            return;
        }
        GameCanvas.launchSprite(this, 0);
        if (by.posX > posX)
            velocityX = -velocityX;
        setAction(4);
    }

    final void updateEnemy()
    {
        if (status == 2)
        {
            // Killed: the death action plays, then the enemy goes (removeSprite counts it).
            if (finished)
                GameCanvas.removeSprite(this);
            return;
        }
        int speed = kind == 23 ? 2 : 1;
        velocityX = mirrored ? -speed : speed;
        fall();
        boolean turn = moveX();
        int ahead = mirrored ? posX - sizeX / 2 - 1 : posX + sizeX / 2;
        if (turn || standing() && !solid(ahead, posY))
            mirrored = !mirrored;
        refresh();
        if (intersects(bounds, GameCanvas.playerActor.bounds))
            GameCanvas.playerActor.hurt(this);
    }

    final void updateProjectile()
    {
        if (actionId == 3)
        {
            // Impact: gone once it has played.
            if (finished)
                GameCanvas.removeSprite(this);
            return;
        }
        if (moveX() || timer > 60)
            setAction(3);
        refresh();
        GameCanvas.collectItemsFor(hitBox, this);
    }

    /** A type 33 object hit by the player loses health; at 0 it plays its hit action and goes. */
    void hit()
    {
        health -= GameCanvas.getAttack();
        if (health <= 0)
        {
            health = 0;
            status = 2;
        }
        setAction(1);
        GameCanvas.saveSprite(this, slot);
    }

    /** A type 41 object reacts again only 24 ticks after a hit. */
    boolean isInvulnerable()
    {
        return timer < 24;
    }

    // ---- map ----

    static boolean solid(int x, int y)
    {
        return GameCanvas.getTile(x < 0 ? -1 : x / 24, y < 0 ? -1 : y / 24) >= 12;
    }

    /** A solid tile lies under the feet. */
    final boolean standing()
    {
        return solid(posX - sizeX / 2, posY) || solid(posX + sizeX / 2 - 1, posY);
    }

    /** Gravity and the floor and ceiling. */
    final void fall()
    {
        velocityY += accelerationY;
        if (velocityY < 12)
            velocityY++;
        int left = posX - sizeX / 2;
        int right = posX + sizeX / 2 - 1;
        int y = posY + velocityY;
        if (velocityY > 0 && (solid(left, y - 1) || solid(right, y - 1)))
        {
            posY = (y - 1) / 24 * 24;
            velocityY = 0;
        }
        else if (velocityY < 0 && (solid(left, y - sizeY) || solid(right, y - sizeY)))
        {
            posY = (y - sizeY + 24) / 24 * 24 + sizeY;
            velocityY = 0;
        }
        else
            posY = y;
    }

    /** Moves by velocityX up to the first solid tile; true when a wall stopped it. */
    final boolean moveX()
    {
        velocityX += accelerationX;
        if (velocityX == 0)
            return false;
        int from = velocityX > 0 ? posX + sizeX / 2 - 1 : posX - sizeX / 2;
        int to = from + velocityX;
        int end = to;
        // One probe per 24-pixel row of the body, the top row included.
        int y = posY - 1;
        while (true)
        {
            int x = GameCanvas.traceTileLine(from, to, y);
            if (velocityX > 0 ? x < end : x > end)
                end = x;
            if (y <= posY - sizeY)
                break;
            y = Math.max(y - 24, posY - sizeY);
        }
        posX += end - from;
        if (posX - sizeX / 2 < 0)
        {
            posX = sizeX / 2;
            return true;
        }
        return end != to;
    }
}
