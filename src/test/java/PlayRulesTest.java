import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under play: camera clamping and camera zones, map cells set and restored, the level script
 * parser and the op that ends a level, and the fast-follow release (continue from checkpoint is checked by
 * PlayJobsTest's pauseMenuAndCheckpoint). Stage 1 (960 x 288 px, a camera zone of kind 0 at x 240..379) is
 * loaded through its briefing once; each test restarts it and holds the run loop, so the game's own code is called on
 * a still world.
 */
public class PlayRulesTest
{
    private static GameHarness h;

    @BeforeClass
    public static void startGame() throws Exception
    {
        h = GameHarness.start().toTitle(false);
    }

    /** Camera: the map's edges clamp the view; a zone of kind 0, 4 or 5 takes the camera while the player is in it. */
    @Test
    public void cameraClampsAndZones() throws Exception
    {
        Object p = level();
        move(p, 30, 240);
        camera(2);
        assertEquals("left edge", 0, h.getInt("cameraOffsetX"));
        assertEquals("bottom edge: 288 - 240", 48, h.getInt("cameraOffsetY"));
        move(p, 950, 60);
        camera(2);
        assertEquals("right edge: 960 - 320", 640, h.getInt("cameraOffsetX"));
        assertEquals("top edge", 0, h.getInt("cameraOffsetY"));

        Object zone = zone();
        move(p, 300, 240);
        run(zone, "update");
        assertSame("the player entered the zone", zone, h.get("focusObject"));
        settle();
        assertNear("player kept at screen x 140", 300 - 140);
        move(p, 600, 240);
        run(zone, "update");
        assertNull("left it", h.get("focusObject"));

        GameHarness.field(zone, "subType").setInt(zone, 5);
        h.call("setFocusTarget", zone);
        settle();
        assertNear("kind 5: the view's left at the zone's x", 240);
        GameHarness.field(zone, "subType").setInt(zone, 4);
        h.call("setFocusTarget", zone);
        int x = h.getInt("cameraOffsetX");
        move(p, 900, 240);
        settle();
        assertEquals("kind 4: camera frozen", x, h.getInt("cameraOffsetX"));
    }

    /**
     * Map cells: a zone of kind 1 walls its border two cells thick (a cell set twice at the corners, a row below the
     * map dropped) and keeps the view inside; leaving it restores every cell.
     */
    @Test
    public void mapCellsSetAndRestored() throws Exception
    {
        Object p = level();
        byte[] cells = (byte[]) h.get("mapCells");
        byte[] before = (byte[]) cells.clone();
        Object zone = zone();
        GameHarness.field(zone, "subType").setInt(zone, 1);
        int[] bounds = (int[]) GameHarness.field(zone, "bounds").get(zone);
        bounds[0] = 120;
        bounds[1] = 24;
        bounds[2] = 600;
        bounds[3] = 264;
        h.call("setFocusTarget", zone);
        assertEquals(0, before[4 + 5 * 40]);
        assertEquals("wall left, outer column", 20, tile(4, 5));
        assertEquals("wall right, outer column", 20, tile(26, 5));
        assertEquals("wall above", 20, tile(10, 0));
        assertEquals("inside untouched", 0, tile(10, 5));
        move(p, 130, 240);
        settle();
        assertNear("view kept inside the zone", 120);
        h.call("clearFocus");
        assertArrayEquals(before, cells);
    }

    /**
     * Script parser: entries of every head (none, sprite, slot are skipped alike) with ops of each argument size are
     * copied with their command offset; op 11 marks its trigger, an entry naming the player unlocks it. Run: ops act on
     * their tick, and the two-argument event 3 at tick 2 ends the level (scene 16).
     */
    @Test
    public void scriptParsedAndEventThreeEndsLevel() throws Exception
    {
        Object p = level();
        byte[] a = bytes(new int[] { 2, 0, 1, 0, 1, 0, /* block */ 0, 0, 5, 21, 44, 1, 240, 0, 22, 2, 23, 0, 0, 16,
                0, 35, 1, 0, 3, 0, 0, 0, 102, 5, 0 });
        byte[] b = bytes(new int[] { 0, 0, 2, 0, /* block */ 0, 0, 1, 37, 3, 0, /* block */ 2, 0, 1, 38, 3, 0, 0,
                0 });
        byte[] c = bytes(new int[] { 3, 0, 5, 0, 1, 0, /* block */ 1, 0, 2, 11, 0, 0, 0, 0, 104, 2, 0 });
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(new byte[] { 2, 7, 0, 2, 0, 0 });
        s.write(a);
        s.write(b);
        s.write(new byte[] { 9, 0, 1, 0, 0 });
        s.write(c);
        try
        {
            h.call("parseTriggerScripts", s.toByteArray());
            assertEquals(0, index(7));
            assertEquals(1, index(9));
            assertEquals(-1, index(1));
            byte[][][] entries = (byte[][][]) h.get("triggerEntries");
            assertArrayEquals(trailed(a, 6), entries[0][0]);
            assertArrayEquals(trailed(b, 4), entries[0][1]);
            assertArrayEquals(trailed(c, 6), entries[1][0]);
            assertArrayEquals(new boolean[] { false, true }, (boolean[]) h.get("completedFlags"));
            assertArrayEquals(new boolean[] { true, false }, (boolean[]) h.get("unlockedFlags"));

            h.call("activateTrigger", Integer.valueOf(0));
            h.call("runScripts");
            assertEquals("op 21 moved the player", 300, GameHarness.field(p, "posX").getInt(p));
            assertEquals("op 22", 2, GameHarness.field(p, "actionId").getInt(p));
            assertEquals("op 23", 0x10, GameHarness.field(p, "flags").getInt(p) & 0x10);
            h.call("runScripts");
            assertEquals(11, h.getInt("sceneId"));
            h.call("runScripts");
            assertEquals("event 3: level cleared", 16, h.getInt("sceneId"));
            assertFalse("the trigger has ended", ((Boolean) h.call("hasActiveTrigger")).booleanValue());
        }
        finally
        {
            h.call("loadStageData", Integer.valueOf(1));
            h.call("parseTriggerScripts", h.get("triggerScripts"));
            h.set("triggerScripts", null);
        }
    }

    /** Fast-follow ends once the player's anchor is out of view, on either side, and not before. */
    @Test
    public void fastFollowEndsOutOfView() throws Exception
    {
        Object p = level();
        move(p, 300, 240);
        assertTrue(follow(100));
        assertFalse("left of the view", follow(400));
        move(p, 400, 240);
        assertFalse("right of the view", follow(0));
    }

    // ---------------------------------------------------------------- helpers

    /** Stage 1 in play, restarted (restoreState), with the run loop held; its player. */
    private static Object level() throws Exception
    {
        h.holdLoop();
        if (h.get("spriteRecords") == null)
        {
            h.set("currentStage", Integer.valueOf(1));
            h.call("changeScene", Integer.valueOf(10));
            h.resumeLoop();
            h.fast("level loaded", new GameHarness.Check()
            {
                public boolean ok() throws Exception
                {
                    return h.getInt("frameCounter") > 108;
                }
            });
            h.press(GameHarness.FIRE);
            h.waitFor(11, 3000);
            h.holdLoop();
        }
        h.call("restoreState", Boolean.FALSE);
        return h.get("playerActor");
    }

    /** The stage's camera zone (record type 50). */
    private static Object zone() throws Exception
    {
        Object[] sprites = (Object[]) h.get("activeSprites");
        for (int i = 0; i < h.getInt("actorCount"); i++)
        {
            if (sprites[i] != null && GameHarness.field(sprites[i], "kind").getInt(sprites[i]) == 50)
            {
                return sprites[i];
            }
        }
        throw new AssertionError("no zone");
    }

    /** Places a sprite (feet at x, y) and lets it recompute its boxes and anchor. */
    private static void move(Object s, int x, int y) throws Exception
    {
        GameHarness.field(s, "posX").setInt(s, x);
        GameHarness.field(s, "posY").setInt(s, y);
        run(s, "refresh");
    }

    private static void camera(int mode) throws Exception
    {
        h.call("updateCamera", Integer.valueOf(mode));
    }

    /** Enough frames of following for the eased camera to arrive. */
    private static void settle() throws Exception
    {
        for (int i = 0; i < 40; i++)
        {
            camera(1);
        }
    }

    /** The eased camera (it halves the distance each frame) is within a pixel of x. */
    private static void assertNear(String what, int x) throws Exception
    {
        assertEquals(what, x, h.getInt("cameraOffsetX"), 1.0);
    }

    /** One frame of following with fast-follow on, the anchor just moved and the view at x; is it still on? */
    private static boolean follow(int x) throws Exception
    {
        h.set("cameraOffsetX", Integer.valueOf(x));
        h.set("lastAnchorX", Integer.valueOf(-1));
        h.set("followLock", Boolean.TRUE);
        camera(1);
        return ((Boolean) h.get("followLock")).booleanValue();
    }

    private static int tile(int x, int y) throws Exception
    {
        return ((Number) h.call("getTile", Integer.valueOf(x), Integer.valueOf(y))).intValue();
    }

    private static int index(int id) throws Exception
    {
        return ((Number) h.call("indexOfTrigger", Integer.valueOf(id))).intValue();
    }

    private static byte[] bytes(int[] values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** An entry as the parser keeps it: its bytes, then the offset of its commands (two bytes). */
    private static byte[] trailed(byte[] entry, int commands)
    {
        byte[] t = new byte[entry.length + 2];
        System.arraycopy(entry, 0, t, 0, entry.length);
        t[entry.length] = (byte) commands;
        return t;
    }

    /** Runs a sprite's own method of no arguments. */
    private static void run(Object s, String name) throws Exception
    {
        Method m = s.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(s);
    }
}
