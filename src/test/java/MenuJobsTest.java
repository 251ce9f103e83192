import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up, the main menu, options, help, about, more games and exit, and the sound
 * channels, through KoDHX as the host starts it. The tests run in name order: the start first, the quit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, RSK = GameHarness.RIGHT_SOFT;
    private static GameHarness h;

    @BeforeClass
    public static void startGame() throws Exception
    {
        h = GameHarness.start();
    }

    /** The start-up picture for two seconds, the sound question, the loading queue, the title. */
    @Test
    public void test1Start() throws Exception
    {
        h.until("stateId", 2);
        Object picture = h.get("startupSprite");
        assertNotNull("start-up picture loaded", field(picture, "sheet"));
        assertEquals(0, ((Number) field(picture, "actionId")).intValue());
        long shown = System.currentTimeMillis();
        h.until("stateId", 111);
        assertTrue(System.currentTimeMillis() - shown > 1500);
        assertEquals("the question", 1, ((Number) field(picture, "actionId")).intValue());
        h.press(RSK);
        assertEquals(Boolean.FALSE, h.get("soundEnabled"));
        assertEquals(Boolean.TRUE, h.get("muted"));
        h.waitFor(2, 5000);
        h.waitFor(4, 20000);
        assertEquals("whole queue run", 59, h.getInt("commandsQueued"));
        assertEquals(59, h.getInt("commandNext"));
        assertEquals("Enable sound?", text(143));
        assertNotNull(h.get("fontSmall"));
        assertNotNull(((Object[]) h.get("spriteSheets"))[20]);
        assertNotNull(h.get("audioPlayer"));
        h.waitUntil("title image", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return null != h.get("titleImage");
            }
        }, 3000);
    }

    /** FIRE on the title opens the main menu; UP and DOWN wrap; the right soft key does nothing there. */
    @Test
    public void test2MainMenu() throws Exception
    {
        if (h.getInt("sceneId") < 4)
        {
            h.toTitle(false);
        }
        else if (h.getInt("sceneId") != 4)
        {
            direct("changeScene", 4);
        }
        h.until("stateId", 2);
        h.press(FIRE);
        menuReady();
        assertEquals(1, h.getInt("currentMenuId"));
        assertItems(new int[] { 2, 111, 166, 4 });
        assertEquals(0, h.getInt("itemSelected"));
        h.press(DOWN);
        assertEquals(1, h.getInt("itemSelected"));
        h.press(UP);
        h.press(UP);
        assertEquals("wraps to the last", 3, h.getInt("itemSelected"));
        h.press(DOWN);
        assertEquals("wraps to the first", 0, h.getInt("itemSelected"));
        h.press(RSK);
        assertEquals(5, h.getInt("sceneId"));
        assertEquals(1, h.getInt("currentMenuId"));
    }

    /**
     * The sound row flips the flag and its label (test6SoundChannels checks that the flag gates the sound); reset progress
     * asks, saves the defaults and shows message 161 until FIRE.
     */
    @Test
    public void test3Options() throws Exception
    {
        toOptions();
        assertItems(new int[] { 146, 147, 112, 3 });
        boolean on = ((Boolean) h.get("soundEnabled")).booleanValue();
        h.press(FIRE);
        assertEquals(!on, ((Boolean) h.get("soundEnabled")).booleanValue());
        assertEquals(on, ((Boolean) h.get("muted")).booleanValue());
        assertEquals(on ? 145 : 144, ((int[]) h.get("itemSubLabels"))[0]);
        h.press(FIRE);
        assertEquals(on, ((Boolean) h.get("soundEnabled")).booleanValue());
        assertEquals(on ? 144 : 145, ((int[]) h.get("itemSubLabels"))[0]);

        h.holdLoop();
        ((int[]) h.get("moneyTotal"))[0] = 777;
        h.set("ownedOutfitBits", Integer.valueOf(7));
        h.call("storeSaveState");
        h.call("persistSave", Boolean.TRUE);
        h.resumeLoop();
        h.press(DOWN);
        h.press(FIRE);
        assertEquals("dialog", 0, h.getInt("currentMenuId"));
        assertEquals(160, h.getInt("dialogTextId"));
        assertEquals("No preselected", 1, h.getInt("itemSelected"));
        h.press(UP);
        h.press(FIRE);
        assertEquals("message 161 up", 1, h.getInt("pageTotal"));
        assertEquals(0, ((int[]) h.get("moneyTotal"))[0]);
        h.holdLoop();
        byte[] save = (byte[]) h.get("saveRecord");
        java.util.Arrays.fill(save, (byte) 0x55);
        h.call("persistSave", Boolean.FALSE);
        h.resumeLoop();
        assertEquals("gold saved as 0", 0, ((Number) h.call("readInt", save, Integer.valueOf(118))).intValue());
        assertEquals("outfit mask saved as 1", 1, ((Number) h.call("readShort", save, Integer.valueOf(68))).intValue());
        h.press(FIRE);
        assertEquals(0, h.getInt("pageTotal"));
        assertEquals(11, h.getInt("currentMenuId"));
    }

    /** Help pages n/7 wrap both ways; back returns to the options row or the pause menu row. */
    @Test
    public void test4Help() throws Exception
    {
        toOptions();
        h.press(DOWN);
        h.press(DOWN);
        h.press(FIRE);
        h.waitFor(7, 3000);
        assertEquals(0, h.getInt("pageTotal"));
        h.press(LEFT);
        assertEquals("1/7 back to 7/7", 6, h.getInt("pageTotal"));
        h.press(RIGHT);
        h.press(RIGHT);
        assertEquals(1, h.getInt("pageTotal"));
        h.press(RSK);
        h.waitFor(6, 3000);
        assertEquals(11, h.getInt("currentMenuId"));
        assertEquals("on the help row", 2, h.getInt("itemSelected"));

        h.holdLoop();
        h.set("currentStage", Integer.valueOf(0));
        h.call("changeScene", Integer.valueOf(10));
        h.resumeLoop();
        h.waitUntil("level loaded", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return h.getInt("frameCounter") > 110;
            }
        }, 20000);
        h.press(FIRE);
        h.waitFor(11, 3000);
        h.press(GameHarness.LEFT_SOFT);
        menuReady();
        assertEquals("pause menu", 3, h.getInt("currentMenuId"));
        h.press(UP);
        h.press(FIRE);
        h.waitFor(7, 3000);
        h.press(RIGHT);
        h.press(RSK);
        menuReady();
        assertEquals(3, h.getInt("currentMenuId"));
        assertEquals("on the help row", 5, h.getInt("itemSelected"));
        h.press(RSK);
        h.waitFor(11, 3000);
        h.holdLoop();
        h.call("leaveLevel");
        h.call("openMenuAndWait", Integer.valueOf(1));
        h.resumeLoop();
    }

    /** About pages; LEFT on the first page shows the last, the one RIGHT reaches. */
    @Test
    public void test5About() throws Exception
    {
        toOptions();
        h.press(UP);
        h.press(FIRE);
        h.waitFor(8, 3000);
        h.until("stateId", 2);
        int height = h.getInt("pageTotal") - 176;
        int pages = (height + 175) / 176;
        assertTrue("text spans pages " + height, pages >= 3 && height % 176 != 0);
        assertEquals(1, page());
        h.press(LEFT);
        assertEquals("the last page", pages, page());
        h.press(RIGHT);
        assertEquals("wraps to the first", 1, page());
        for (int i = 2; i <= pages; i++)
        {
            h.press(RIGHT);
            assertEquals(i, page());
        }
        h.press(RSK);
        h.waitFor(6, 3000);
    }

    /** With sound off no music is queued; on, effect 16 is queued on channel 0 and the title music on 1. */
    @Test
    public void test6SoundChannels() throws Exception
    {
        toOptions();
        if (((Boolean) h.get("soundEnabled")).booleanValue())
        {
            h.press(FIRE);
        }
        Object sound = h.get("audioPlayer");
        holdQueue(sound, true);
        try
        {
            h.press(RSK);
            menuReady();
            assertEquals("off: no music", "", plays(sound, 1));
            assertEquals("on Options", 1, h.getInt("itemSelected"));
            h.press(FIRE);
            h.until("currentMenuId", 11);
            h.press(FIRE);
            assertEquals("effect on channel 0", "16", plays(sound, 0));
            assertEquals("", plays(sound, 1));
            h.press(RSK);
            menuReady();
            assertEquals("music on channel 1", "0", plays(sound, 1));
        }
        finally
        {
            holdQueue(sound, false);
        }
    }

    /**
     * More games asks for the address; Exit asks (No goes back), Yes shows the banner, and confirming there
     * opens the address and ends the run loop. The loop is held for the moment of the request so it can be seen.
     */
    @Test
    public void test9MoreGamesAndExit() throws Exception
    {
        toMainMenu();
        h.press(DOWN);
        h.press(DOWN);
        assertEquals(166, ((int[]) h.get("itemIds"))[2]);
        h.holdLoop();
        h.hold(FIRE);
        frame();
        h.release(FIRE);
        assertEquals(Boolean.TRUE, h.get("urlExitRequested"));
        assertTrue(String.valueOf(h.get("exitUrl")).startsWith("http://"));
        h.set("urlExitRequested", Boolean.FALSE);
        h.resumeLoop();

        h.press(DOWN);
        h.press(FIRE);
        assertEquals(148, h.getInt("dialogTextId"));
        h.press(FIRE);
        assertEquals("No: back on Exit", 1, h.getInt("currentMenuId"));
        assertEquals(3, h.getInt("itemSelected"));
        h.press(FIRE);
        h.press(UP);
        h.press(FIRE);
        h.waitFor(18, 3000);
        h.until("stateId", 2);
        assertNotNull("banner", h.get("bannerImage"));
        h.set("exitUrl", null);
        h.holdLoop();
        h.hold(FIRE);
        frame();
        h.release(FIRE);
        assertTrue(String.valueOf(h.get("exitUrl")).startsWith("http://"));
        h.resumeLoop();
        h.waitUntil("run loop end and destroyApp", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return null == h.get("audioPlayer");
            }
        }, 5000);
        assertEquals(19, h.getInt("sceneId"));
        assertFalse(((Boolean) h.get("urlExitRequested")).booleanValue());
        assertNull("address opened", h.get("exitUrl"));
    }

    // ---------------------------------------------------------------- helpers

    private static void toMainMenu() throws Exception
    {
        if (h.getInt("sceneId") < 4)
        {
            h.toTitle(false);
        }
        direct("openMenuAndWait", 1);
        menuReady();
    }

    /** Main menu → Options by keys. */
    private static void toOptions() throws Exception
    {
        toMainMenu();
        h.press(DOWN);
        h.press(FIRE);
        h.waitFor(6, 3000);
        h.until("currentMenuId", 11);
    }

    private static void menuReady() throws Exception
    {
        h.waitFor(5, 5000);
        h.until("stateId", 3);
    }

    private static int page() throws Exception
    {
        return h.getInt("cursorY") / 176;
    }

    private static String text(int id) throws Exception
    {
        return (String) h.call("getText", Integer.valueOf(id));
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




    /** One frame of the held game, painted as the loop would. */
    private static void frame() throws Exception
    {
        h.canvas.repaint();
        h.canvas.serviceRepaints();
    }

    private static void direct(String method, int arg) throws Exception
    {
        h.holdLoop();
        h.call(method, Integer.valueOf(arg));
        h.resumeLoop();
    }

    /**
     * Holds the sound thread's passes over the queue (processQueue returns at once while a pass is marked running), so
     * the commands queued stay there to be read; the emulator here has no audio line to play them anyway.
     */
    private static void holdQueue(Object sound, boolean hold) throws Exception
    {
        Field running = GameHarness.field(sound, "processingStarted");
        running.setBoolean(sound, hold);
        if (hold)
        {
            GameHarness.sleep(300);
            running.setBoolean(sound, true);
        }
    }

    /** The sounds of the play commands queued on a channel, oldest first ("16", "0,4", or ""). */
    private static String plays(Object sound, int channel) throws Exception
    {
        int[] queue = (int[]) field(sound, "commandQueue");
        int head = ((int[]) field(sound, "head"))[channel];
        int count = ((int[]) field(sound, "queueLength"))[channel];
        StringBuffer s = new StringBuffer();
        for (int k = 0; k < count; k++)
        {
            int at = channel * 35 + (head + k) % 7 * 5;
            if (3 == queue[at])
            {
                s.append(s.length() == 0 ? "" : ",").append(queue[at + 1]);
            }
        }
        return s.toString();
    }

    private static Object field(Object o, String name) throws Exception
    {
        return GameHarness.field(o, name).get(o);
    }
}
