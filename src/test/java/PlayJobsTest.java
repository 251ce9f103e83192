import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level briefing and play, the quick-time prompt, the pause menu, the failed level and the
 * cleared level with its reward and the ending, through KoDHX as the host starts it. Each test brings the game into the
 * level it needs (a level already loaded is restarted through the game's own restoreState).
 */
public class PlayJobsTest
{
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, LSK = GameHarness.LEFT_SOFT,
            RSK = GameHarness.RIGHT_SOFT;
    private static GameHarness h;

    @BeforeClass
    public static void startGame() throws Exception
    {
        h = GameHarness.start().toTitle(false);
    }

    /** Briefing with the level's name while it loads, FIRE only once loaded; then walk, jump, attack, HUD. */
    @Test
    public void briefingAndPlay() throws Exception
    {
        h.holdLoop();
        h.set("currentStage", Integer.valueOf(0));
        h.call("changeScene", Integer.valueOf(10));
        h.resumeLoop();
        h.until("stateId", 2);
        String page = shown();
        assertTrue(page, page.indexOf("|" + text(74) + "|") >= 0 && page.indexOf("|" + text(83) + "|") >= 0);
        tap(FIRE);
        assertEquals("still loading", 10, h.getInt("sceneId"));
        waitLoaded();
        tap(FIRE);
        h.waitFor(11, 3000);
        int[] stats = (int[]) h.get("playerStats");
        assertEquals(400, stats[8]);
        assertEquals(200, stats[9]);

        final Object p = h.get("playerActor");
        final int x = get(p, "posX");
        walk(RIGHT, "walked right", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return get(p, "posX") > x + 24;
            }
        });
        assertEquals(Boolean.FALSE, GameHarness.field(p, "mirrored").get(p));
        walk(LEFT, "walked left", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return get(p, "posX") < x;
            }
        });
        assertEquals(Boolean.TRUE, GameHarness.field(p, "mirrored").get(p));
        walk(UP, "in the air", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return get(p, "posY") < 240 - 40;
            }
        });
        untilSprite(p, "posY", 240);

        Object enemy = sprite(11);
        h.holdLoop();
        set(p, "posX", get(enemy, "posX") - 30);
        GameHarness.field(p, "mirrored").set(p, Boolean.FALSE);
        h.resumeLoop();
        tap(FIRE);
        assertEquals("hit: dies", 0, get(enemy, "health"));
        h.waitUntil("enemy removed", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return null == sprite(11);
            }
        }, 5000);
        assertEquals("kill counted", 1, h.getInt("killCount"));

        assertEquals("HUD: HP and mana bars full", "88,26,100 88,34,100 ", h.frame().clips.toString());
        h.holdLoop();
        stats[8] = 100;
        stats[9] = 100;
        assertEquals("a quarter of HP, half the mana", "88,26,25 88,34,50 ", h.frame().clips.toString());
    }

    /** Stage 4's prompt asks for FIRE/5: the right key succeeds; a wrong key or the timeout costs 3 x 10 HP. */
    @Test
    public void quickTimePrompt() throws Exception
    {
        int[] stats = (int[]) h.get("playerStats");
        int[] counts = (int[]) h.get("stageStats");
        playLevel(4);
        toPrompt();
        assertEquals("FIRE or 5", 65568, h.getInt("keyMask"));
        tap(FIRE);
        assertEquals("success frame", 43 + 5 * 3, prompt());
        assertEquals(400, stats[8]);
        assertEquals(0, counts[3]);

        playLevel(4);
        toPrompt();
        tap(LEFT);
        assertEquals("failure frame", 44 + 5 * 3, prompt());
        assertEquals(370, stats[8]);
        assertEquals(1, counts[3]);

        playLevel(4);
        toPrompt();
        stats[8] = 20;
        h.fast("timeout", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return Boolean.FALSE.equals(h.get("promptActive"));
            }
        });
        assertEquals(-10, stats[8]);
        assertEquals(1, counts[3]);
        assertEquals("dies", 60, get(h.get("playerActor"), "actionId"));
        h.waitFor(13, 8000);
    }

    /**
     * The pause menu from the left soft key; resume by RSK and by its item; sound toggle;
     * continue from checkpoint, once passed (x 456), puts the player there with its kills and time, keeps a killed enemy
     * away and refills HP; restart brings it back at the stage's start (x 48); the phone hiding the
     * canvas opens the menu too; quit goes to the main menu. (Help from pause is MenuJobsTest's test4Help.)
     */
    @Test
    public void pauseMenuAndCheckpoint() throws Exception
    {
        playLevel(0);
        pauseMenu();
        assertItems(new int[] { 107, 108, 109, 110, 146, 112 });
        tap(RSK);
        h.waitFor(11, 3000);
        pauseMenu();
        tap(FIRE);
        h.waitFor(11, 3000);

        pauseMenu();
        boolean on = ((Boolean) h.get("soundEnabled")).booleanValue();
        choose(4);
        assertEquals(!on, ((Boolean) h.get("soundEnabled")).booleanValue());
        assertEquals(on ? 145 : 144, ((int[]) h.get("itemSubLabels"))[4]);
        tap(FIRE);
        assertEquals(on, ((Boolean) h.get("soundEnabled")).booleanValue());

        int[] stats = (int[]) h.get("playerStats");
        int[] counts = (int[]) h.get("stageStats");
        h.holdLoop();
        h.call("removeSprite", sprite(11));
        stats[8] = 50;
        counts[2] = 60000;
        h.resumeLoop();
        assertEquals(1, h.getInt("killCount"));
        tap(RSK);
        h.waitFor(11, 3000);
        final Object p = h.get("playerActor");
        walkRightFrom(440, "past the checkpoint", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return get(p, "posX") >= 480;
            }
        });
        h.holdLoop();
        h.set("killCount", Integer.valueOf(3));
        h.resumeLoop();
        pauseMenu();
        int retries = counts[1];
        choose(1);
        yes(108);
        h.waitFor(11, 3000);
        int x = get(h.get("playerActor"), "posX");
        assertTrue("at the checkpoint: " + x, x >= 456 && x < 480);
        assertEquals("kills at the checkpoint", 1, h.getInt("killCount"));
        assertTrue("time at the checkpoint", counts[2] >= 60000 && counts[2] < 64000);
        assertEquals(400, stats[8]);
        assertEquals(retries + 1, counts[1]);
        assertNull("killed enemy stays removed", sprite(11));
        assertNotNull(sprite(12));
        assertNotNull(sprite(10));

        pauseMenu();
        choose(2);
        yes(109);
        h.waitFor(11, 3000);
        assertNotNull("restart: the enemy is back", sprite(11));
        assertEquals(0, h.getInt("killCount"));
        assertEquals("restart: the stage's start", 48, get(h.get("playerActor"), "posX"));

        Display display = Display.getDisplay(h.midlet);
        display.setCurrent(new Form("call"));
        GameHarness.sleep(300);
        display.setCurrent(h.canvas);
        menuReady();
        assertEquals("pause menu", 3, h.getInt("currentMenuId"));
        choose(3);
        yes(110);
        h.until("currentMenuId", 1);
        menuReady();
        assertNull("level freed", h.get("spriteRecords"));
    }

    /** HP gone: the banner, then menu 7: continue (a retry counted), restart (dialog), quit (dialog). */
    @Test
    public void levelFailed() throws Exception
    {
        int[] stats = (int[]) h.get("playerStats");
        int[] counts = (int[]) h.get("stageStats");
        playLevel(0);
        die();
        assertItems(new int[] { 114, 115, 116 });
        int retries = counts[1];
        tap(FIRE);
        h.waitFor(11, 3000);
        assertEquals(400, stats[8]);
        assertEquals(retries + 1, counts[1]);

        die();
        choose(1);
        yes(115);
        h.waitFor(11, 3000);
        assertEquals(400, stats[8]);
        assertEquals("restart clears the counters", 0, counts[1]);

        die();
        choose(2);
        yes(116);
        h.until("currentMenuId", 1);
        menuReady();
        assertEquals("same level next time", 0, h.getInt("currentStage"));
    }

    /** Stage end reached: banner, results with kills and score (added to the money), menu 8: replay, quit, next. */
    @Test
    public void levelClearedMenu() throws Exception
    {
        int[] stats = (int[]) h.get("playerStats");
        int[] money = (int[]) h.get("moneyTotal");
        playLevel(0);
        h.holdLoop();
        h.call("removeSprite", sprite(11));
        h.resumeLoop();
        int before = money[0];
        clear();
        assertEquals(8, h.getInt("currentMenuId"));
        assertItems(new int[] { 124, 125, 116 });
        int[] counts = (int[]) h.get("stageStats");
        int score = Math.max(0, 100 - counts[2] / 1000 * 10 - counts[1] * 2000);
        assertEquals(score, stats[7]);
        assertEquals(before + score, money[0]);
        String page = shown();
        assertTrue(page, page.indexOf("|" + text(119) + "|1|") >= 0);
        assertTrue(page, page.indexOf("|" + text(122) + "|$" + score + "|") >= 0);

        choose(1);
        yes(125);
        h.waitFor(11, 3000);
        assertNotNull("replay: the enemy is back", sprite(11));
        clear();
        choose(2);
        yes(116);
        h.until("currentMenuId", 1);
        menuReady();
        assertEquals("quit moves on a level", 1, h.getInt("currentStage"));

        playLevel(0);
        clear();
        choose(0);
        h.waitFor(10, 3000);
        assertEquals(1, h.getInt("currentStage"));
    }

    /**
     * A group's last level (1) clears to the reward screen: money +80000 and rank +20 counted up, then FIRE
     * goes to the next group; after level 7 the world's ending text, the notice of the mode unlocked, and the menu.
     */
    @Test
    public void rewardAndEnding() throws Exception
    {
        int[] money = (int[]) h.get("moneyTotal");
        int[] rank = (int[]) h.get("experiencePoints");
        playLevel(1);
        int points = rank[0];
        clear();
        int before = money[0];
        reward(80000, 20);
        assertEquals(before + 80000, money[0]);
        assertEquals(points + 20, rank[0]);
        tap(FIRE);
        h.waitFor(9, 3000);
        assertEquals("level group choice", 12, h.getInt("stateId"));
        assertEquals(2, h.getInt("currentStage"));

        playLevel(7);
        clear();
        reward(500000, 20000);
        assertTrue("world 2 unlocked", ((Boolean) h.call("isWorldUnlocked", Integer.valueOf(1))).booleanValue());
        tap(FIRE);
        h.waitFor(17, 3000);
        h.until("stateId", 2);
        String page = shown();
        assertTrue(page, page.indexOf("|" + text(129).substring(0, 18)) >= 0);
        tap(FIRE);
        h.until("stateId", 4);
        page = shown();
        assertTrue(page, page.indexOf("|" + text(165) + "|") >= 0);
        tap(FIRE);
        h.waitFor(8, 3000);
        h.until("stateId", 2);
        tap(RSK);
        h.until("currentMenuId", 1);
        menuReady();
    }

    // ---------------------------------------------------------------- helpers

    /** Takes the player's HP to its last point and walks an enemy into it: the level-failed menu. */
    private static void die() throws Exception
    {
        Object p = h.get("playerActor");
        h.holdLoop();
        ((int[]) h.get("playerStats"))[8] = 1;
        set(p, "timer", 100);
        set(p, "posX", get(sprite(12), "posX"));
        h.resumeLoop();
        h.waitFor(13, 8000);
        banner(4, 3);
        assertEquals(7, h.getInt("currentMenuId"));
        h.until("leftSoftKeyHint", 0);
    }

    /** Walks the player into the stage end (x 888): the cleared banner, then the results. */
    private static void clear() throws Exception
    {
        walkRightFrom(872, "stage end", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return h.getInt("sceneId") == 16;
            }
        });
        banner(1, 4);
        h.waitUntil("all rows", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return h.getInt("frameCounter") > 7 && (h.getInt("currentMenuId") == 10 || h.getInt("leftSoftKeyHint") == 0);
            }
        }, 3000);
    }

    /** Results of a group's last level: FIRE opens the reward screen; once counted up FIRE takes it: scene 15. */
    private static void reward(final int gold, final int points) throws Exception
    {
        assertEquals(10, h.getInt("currentMenuId"));
        tap(FIRE);
        h.until("stateId", 5);
        h.fast("counted up", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return h.getInt("pageTotal") == gold && h.getInt("cursorY") == points && h.getInt("frameCounter") > 10;
            }
        });
        tap(FIRE);
        h.waitFor(15, 3000);
        h.until("stateId", 2);
    }

    /** Waits out a banner whose middle part (this action of sheet 18) waits for a key, until the scene's state. */
    private static void banner(final int middle, final int state) throws Exception
    {
        h.fast("banner", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                if (((Number) h.call("getAnimationAction")).intValue() == middle)
                {
                    tap('0');
                }
                return h.getInt("stateId") == state;
            }
        });
    }

    private static void pauseMenu() throws Exception
    {
        tap(LSK);
        menuReady();
        assertEquals(3, h.getInt("currentMenuId"));
    }

    private static void menuReady() throws Exception
    {
        h.waitFor(5, 5000);
        h.until("stateId", 3);
        h.until("leftSoftKeyHint", 0);
    }

    /** Moves down (wrapping) to this row and confirms. */
    private static void choose(int row) throws Exception
    {
        for (int i = 0; i < 8 && h.getInt("itemSelected") != row; i++)
        {
            tap(DOWN);
        }
        assertEquals(row, h.getInt("itemSelected"));
        tap(FIRE);
    }

    /** In the yes/no dialog asking this text: Yes. */
    private static void yes(int question) throws Exception
    {
        assertEquals(0, h.getInt("currentMenuId"));
        assertEquals(question, h.getInt("dialogTextId"));
        tap(UP);
        tap(FIRE);
    }

    private static void assertItems(int[] ids) throws Exception
    {
        assertEquals(ids.length, h.getInt("itemTotal"));
        int[] items = (int[]) h.get("itemIds");
        for (int i = 0; i < ids.length; i++)
        {
            assertEquals(ids[i], items[i]);
        }
    }

    /** In play on this level: a loaded one restarts (restoreState), another goes through the briefing. */
    private static void playLevel(int type) throws Exception
    {
        h.holdLoop();
        boolean briefing = h.getInt("sceneId") == 10 && h.getInt("currentStage") == type;
        if (h.get("spriteRecords") != null && h.getInt("currentStage") == type && !briefing)
        {
            h.call("restoreState", Boolean.FALSE);
            h.resumeLoop();
            return;
        }
        if (!briefing)
        {
            h.set("currentStage", Integer.valueOf(type));
            h.call("changeScene", Integer.valueOf(10));
        }
        h.resumeLoop();
        waitLoaded();
        tap(FIRE);
        h.waitFor(11, 3000);
    }

    /** Holds a key until the check holds. */
    private static void walk(int key, String what, GameHarness.Check check) throws Exception
    {
        h.hold(key);
        try
        {
            h.waitUntil(what, check, 3000);
        }
        finally
        {
            h.release(key);
        }
    }

    /** Puts the player at x and walks right until the check holds. */
    private static void walkRightFrom(int x, String what, GameHarness.Check check) throws Exception
    {
        Object p = h.get("playerActor");
        h.holdLoop();
        set(p, "posX", x);
        h.resumeLoop();
        walk(RIGHT, what, check);
    }

    /** The frame the prompt shows. */
    private static int prompt() throws Exception
    {
        Object p = h.get("playerActor");
        return get(GameHarness.field(p, "heldActor").get(p), "actionId");
    }

    /** Walks the player into stage 4's prompt trigger (x 456..479). */
    private static void toPrompt() throws Exception
    {
        walkRightFrom(440, "prompt", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return Boolean.TRUE.equals(h.get("promptActive"));
            }
        });
    }

    /**
     * Presses a key between two frames, keeps it down through the next frame, which reads it, and releases it. Quicker
     * than press(); pressing only after a frame has passed also lets the first frame of a scene the last key opened
     * go by (it reads no key).
     */
    private static void tap(int key) throws Exception
    {
        nextFrame();
        h.hold(key);
        nextFrame();
        h.release(key);
    }

    /** Waits until a frame has begun and, most likely, ended. */
    private static void nextFrame() throws Exception
    {
        int frame = h.getInt("frameCounter");
        long end = System.currentTimeMillis() + 1000;
        while (frame == h.getInt("frameCounter") && System.currentTimeMillis() < end)
        {
            GameHarness.sleep(5);
        }
        GameHarness.sleep(30);
    }

    /** Waits out the briefing's 107 loading frames. */
    private static void waitLoaded() throws Exception
    {
        h.fast("level loaded", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return h.getInt("sceneId") == 10 && h.getInt("frameCounter") > 108;
            }
        });
    }

    private static Object sprite(int id) throws Exception
    {
        return h.call("findSpriteById", Integer.valueOf(id));
    }

    private static String text(int id) throws Exception
    {
        return (String) h.call("getString", Integer.valueOf(0), Integer.valueOf(id));
    }

    private static int get(Object o, String name) throws Exception
    {
        return GameHarness.field(o, name).getInt(o);
    }

    private static void set(Object o, String name, int value) throws Exception
    {
        GameHarness.field(o, name).setInt(o, value);
    }

    private static void untilSprite(final Object o, final String name, final int value) throws Exception
    {
        h.waitUntil(name + " " + value, new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return get(o, name) == value;
            }
        }, 8000);
    }

    private static String shown() throws Exception
    {
        return h.frame().texts.toString();
    }
}
