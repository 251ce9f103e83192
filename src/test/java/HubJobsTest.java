/*
 * Drives the hub, group and level choice, and the shop by pressing keys through the one game
 * GameHarness.start keeps in the JVM. The results are read back from GameCanvas fields and from
 * the record store. The harness h is set once in startGame, and each test first reaches the main
 * menu through toMainMenu. Fields are set either while the loop is held or between presses. Tests
 * that change unlock state restore it in finally blocks, so the next test starts from the same
 * menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hub (scene 9), level group and level choice, the shop, and progress kept in the
 * record store, all through KoDHX as the host starts it. Each test brings the game to the main menu itself.
 */
public class HubJobsTest
{
    /**
     * RIGHT_SOFT, named RSK here, both skips the tutorial and leaves the stats page.
     */
    private static final int FIRE = GameHarness.FIRE, RSK = GameHarness.RIGHT_SOFT;
    private static GameHarness h;

    @BeforeClass
    public static void startGame() throws Exception
    {
        // Answering the sound question with the right soft key starts the game without sound.
        h = GameHarness.start().toTitle(false);
    }

    /** The first visit shows the tutorial, a later one a single tip; both end on the stats page. */
    @Test
    public void hubTutorialFirstThenTipThenStats() throws Exception
    {
        toMainMenu();
        // With hubIntroSeen at 0, Start shows the tutorial rather than a tip.
        h.set("hubIntroSeen", Byte.valueOf((byte) 0));
        h.press(FIRE);
        h.until("stateId", 18);
        h.press(RSK);
        h.until("stateId", 17);
        assertEquals(19, h.getInt("cursorY"));
        // FIRE is pressed until the state leaves 17. The cap of 20 stops a stuck tutorial from
        // looping forever.
        int pages = 0;
        while (h.getInt("stateId") == 17 && pages < 20)
        {
            h.press(FIRE);
            pages++;
        }
        // Thirteen pages, ids 19 to 31, each take one FIRE.
        assertEquals("tutorial pages 19..31", 13, pages);
        h.until("stateId", 16);
        assertEquals(1, h.getInt("hubIntroSeen"));
        // The seen flag is also written to byte 63 of the save record.
        assertEquals(1, ((byte[]) h.get("saveRecord"))[63]);

        ((int[]) h.get("experiencePoints"))[0] = 250;
        ((int[]) h.get("modeClears"))[0] = 3;
        ((int[]) h.get("totalKills"))[0] = 77;
        ((int[]) h.get("moneyTotal"))[0] = 1234;
        ((int[]) h.get("totalPlaySeconds"))[0] = 3725;
        // The stats page is rendered once into a Recorder and read as drawn texts. The time 3725
        // must appear as 01:02:05.
        String page = shown();
        assertTrue(page, page.indexOf("|Rank|Knight|Experience|250|Worlds|3|Kills|77|Gold|1234|Time|01:02:05|") >= 0);
        assertTrue(page, page.indexOf("|Play|") >= 0 && page.indexOf("|Shop|") >= 0);
        assertEquals(5, h.getInt("currentMenuId"));

        h.press(RSK);
        waitMainMenu();
        h.press(FIRE);
        h.until("stateId", 17);
        // With the intro seen, a single tip page is shown. Its id, 32 to 34, equals pageTotal, so
        // one FIRE leaves it.
        int tip = h.getInt("cursorY");
        assertTrue("tip " + tip, tip >= 32 && tip < 35 && tip == h.getInt("pageTotal"));
        h.press(FIRE);
        h.until("stateId", 16);
    }

    /** With a second difficulty unlocked the hub first asks for it. */
    @Test
    public void hubAsksForTheWorldWhenUnlocked() throws Exception
    {
        toMainMenu();
        h.set("hubIntroSeen", Byte.valueOf((byte) 1));
        // Value 3 sets a second bit beside the 1 restored in finally. That bit is what makes the
        // hub ask for the world.
        h.set("achievementBits", Integer.valueOf(3));
        try
        {
            h.press(FIRE);
            h.until("stateId", 19);
            assertEquals(2, h.getInt("currentMenuId"));
            assertEquals(2, h.getInt("itemTotal"));
            int[] items = (int[]) h.get("itemIds");
            assertEquals(133, items[0]);
            assertEquals(134, items[1]);
            // DOWN then FIRE picks the second entry (item 134), which sets currentWorld to 1
            // before the tip.
            h.press(GameHarness.DOWN);
            h.press(FIRE);
            h.until("stateId", 17);
            assertEquals(1, h.getInt("currentWorld"));
        }
        finally
        {
            // Restoring the bits and the world makes later tests reach the tip without the
            // question.
            h.set("achievementBits", Integer.valueOf(1));
            h.set("currentWorld", Integer.valueOf(0));
        }
    }

    /** Group cards cycle, a locked group offers no confirm, an open one lists its levels reached. */
    @Test
    public void levelGroupAndLevelChoice() throws Exception
    {
        toMainMenu();
        h.set("furthestStage", Integer.valueOf(2));
        byte[] save = (byte[]) h.get("saveRecord");
        // Byte 15 of the save record is set here and must read 0 after a level is chosen.
        save[15] = 1;
        toStats();
        h.press(FIRE);
        h.until("stateId", 12);
        // With furthestStage at 2, the cards open on group 1.
        assertEquals("group of the best level", 1, h.getInt("modeIndex"));
        h.press(GameHarness.RIGHT);
        assertEquals(2, h.getInt("modeIndex"));
        // Group 2 is locked, so the confirm hint is -1 and FIRE leaves the state at 12.
        assertEquals("locked: no confirm key", -1, h.getInt("leftSoftKeyHint"));
        h.press(FIRE);
        assertEquals(12, h.getInt("stateId"));
        h.press(GameHarness.LEFT);
        h.press(GameHarness.LEFT);
        assertEquals(0, h.getInt("leftSoftKeyHint"));
        h.press(FIRE);
        h.until("stateId", 13);
        assertEquals(6, h.getInt("currentMenuId"));
        // Group 0 lists two levels, and the second row carries item id 75. Choosing it starts
        // scene 10 with currentStage 1.
        assertEquals(2, h.getInt("itemTotal"));
        assertEquals(75, ((int[]) h.get("itemIds"))[1]);
        h.press(GameHarness.DOWN);
        h.press(FIRE);
        h.waitFor(10, 10000);
        assertEquals(1, h.getInt("currentStage"));
        assertEquals("continue flag cleared", 0, save[15]);
    }

    /** Upgrades bought with and without the money, none offered at the top, outfits worn and bought. */
    @Test
    public void shopUpgradesAndOutfits() throws Exception
    {
        toMainMenu();
        int[] money = (int[]) h.get("moneyTotal");
        // Mana is already at 5 and outfits 0 and 1 are owned (bits 3). Outfit 0 is worn.
        money[0] = 150000;
        h.set("attackUpgrade", Integer.valueOf(0));
        h.set("healthUpgrade", Integer.valueOf(0));
        h.set("manaUpgrade", Integer.valueOf(5));
        h.set("ownedOutfitBits", Integer.valueOf(3));
        h.set("wornOutfit", Byte.valueOf((byte) 0));
        toStats();
        h.press(GameHarness.DOWN);
        h.press(FIRE);
        h.until("stateId", 15);
        assertEquals(9, h.getInt("currentMenuId"));

        // The first attack level costs 150000 − 50000 = 100000. Message 48 reports the purchase.
        buy();
        assertEquals(48, h.getInt("messageId"));
        assertEquals(50000, money[0]);
        assertEquals(1, level(0));
        byte[] record = record();
        // Money is stored as three little-endian bytes from 118, and the attack level at byte 28.
        assertEquals(50000, record[118] & 255 | (record[119] & 255) << 8 | (record[120] & 255) << 16);
        assertEquals(1, record[28]);
        h.press(FIRE);
        assertEquals(-1, h.getInt("messageId"));

        // The next attack level is not affordable with 50000. Message 49 reports the refusal, and
        // money and level stay unchanged.
        buy();
        assertEquals("refused", 49, h.getInt("messageId"));
        assertEquals(50000, money[0]);
        assertEquals(1, level(0));
        h.press(FIRE);

        // The third row is mana at level 5. It shows no buy key, and FIRE opens no dialog.
        h.press(GameHarness.DOWN);
        h.press(GameHarness.DOWN);
        assertEquals(5, level(2));
        assertEquals("top level: no buy key", -1, h.getInt("leftSoftKeyHint"));
        h.press(FIRE);
        assertEquals("no dialog", 9, h.getInt("currentMenuId"));

        // The next row shows outfits, starting with outfit 0 (pageTotal 0).
        h.press(GameHarness.DOWN);
        assertEquals(0, h.getInt("pageTotal"));
        h.press(GameHarness.RIGHT);
        // Outfit 1 is owned, so FIRE only wears it and writes byte 66 of the save record.
        h.press(FIRE);
        assertEquals("wears owned outfit 1", 1, h.getInt("wornOutfit"));
        assertEquals(1, ((byte[]) h.get("saveRecord"))[66]);
        h.press(GameHarness.RIGHT);
        h.press(GameHarness.RIGHT);
        assertEquals(3, h.getInt("pageTotal"));
        // Buying outfit 3 costs 50000 − 30000 = 20000 and adds bit 8, so the owned bits go from 3
        // to 11.
        buy();
        assertEquals(48, h.getInt("messageId"));
        assertEquals(11, h.getInt("ownedOutfitBits"));
        assertEquals(30000, money[0]);
        h.press(FIRE);
    }

    /**
     * The level load writes the 180-byte record to the record store, and the loading queue's load step of the
     * next start reads that record back into the game's fields.
     */
    @Test
    public void progressSavedAndLoadedAtNextStart() throws Exception
    {
        h.holdLoop();
        ((int[]) h.get("moneyTotal"))[0] = 4321;
        h.set("attackUpgrade", Integer.valueOf(2));
        h.set("ownedOutfitBits", Integer.valueOf(0x0B));
        h.set("wornOutfit", Byte.valueOf((byte) 3));
        h.set("tipIndex", Integer.valueOf(7));
        h.set("furthestStage", Integer.valueOf(3));
        h.set("currentStage", Integer.valueOf(0));
        // Scene 10 is entered with currentStage 0 while the loop is held. The save is then checked
        // once frameCounter passes 14.
        h.call("changeScene", Integer.valueOf(10));
        h.resumeLoop();
        h.waitUntil("level load step 13", new GameHarness.Check()
        {
            public boolean ok() throws Exception
            {
                return h.getInt("sceneId") == 10 && h.getInt("frameCounter") > 14;
            }
        }, 10000);
        byte[] record = record();
        // 4321 fits the two low bytes of the three-byte money field.
        assertEquals(4321, record[118] & 255 | (record[119] & 255) << 8);
        // The tip counter is saved as 7 + 1 at byte 65, beside the worn outfit at byte 66.
        assertEquals("tip counter advanced", 8, record[65]);
        assertEquals(3, record[66]);

        h.holdLoop();
        // The save state and record are wiped, so the values read below can only come from the
        // record store.
        h.call("resetSaveState");
        java.util.Arrays.fill((byte[]) h.get("saveRecord"), (byte) 0);
        String[] queue = { "commandKinds", "commandArgA", "commandArgB", "commandArgC", "commandArgD", "commandArgE" };
        for (int i = 0; i < queue.length; i++)
        {
            // The queue arrays must exist while runQueue works, and they are set back to null
            // afterwards.
            h.set(queue[i], new byte[0x6E]); // allocated at class load, freed after loading
        }
        h.call("resetQueue");
        // Kind 9 is the load step. A single runQueue call runs it.
        h.call("enqueueCommand", Integer.valueOf(9), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0),
                Integer.valueOf(0), Integer.valueOf(0));
        h.call("runQueue");
        for (int i = 0; i < queue.length; i++)
        {
            h.set(queue[i], null);
        }
        h.resumeLoop();
        assertEquals(4321, ((int[]) h.get("moneyTotal"))[0]);
        assertEquals(2, level(0));
        assertEquals(0x0B, h.getInt("ownedOutfitBits"));
        assertEquals(3, h.getInt("wornOutfit"));
        assertEquals("tip counter, beside the outfit", 8, h.getInt("tipIndex"));
        assertEquals(3, h.getInt("furthestStage"));
    }

    /** In the shop: confirm the highlighted row, then Yes in the dialog. */
    private static void buy() throws Exception
    {
        h.press(FIRE);
        assertEquals(158, h.getInt("dialogTextId"));
        assertEquals(0, h.getInt("currentMenuId"));
        h.press(GameHarness.UP);
        h.press(FIRE);
        h.until("currentMenuId", 9);
    }

    private static int level(int which) throws Exception
    {
        return ((Number) h.call("getUpgradeLevel", Integer.valueOf(which))).intValue();
    }

    private static byte[] record() throws Exception
    {
        // Passing false opens the existing store without creating it, so a missing store throws.
        // The save is record 1.
        RecordStore store = RecordStore.openRecordStore("/kodhx_cn.rms", false);
        try
        {
            return store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** Setup: the main menu through the game's own openMenuAndWait, on a paused loop. */
    private static void toMainMenu() throws Exception
    {
        // openMenuAndWait runs with the loop held so it does not race a frame.
        h.holdLoop();
        h.call("openMenuAndWait", Integer.valueOf(1));
        h.resumeLoop();
        waitMainMenu();
    }

    private static void waitMainMenu() throws Exception
    {
        // Scene 5, state 3 and confirm hint 0 must all hold before the next key is pressed.
        h.waitFor(5, 5000);
        h.until("stateId", 3);
        h.until("leftSoftKeyHint", 0);
    }

    /** Main menu → Start → the tip (intro seen) → the stats page with menu 5. */
    private static void toStats() throws Exception
    {
        // Setting the intro as seen makes Start show one tip, then the stats page.
        h.set("hubIntroSeen", Byte.valueOf((byte) 1));
        h.press(FIRE);
        h.until("stateId", 17);
        h.press(FIRE);
        h.until("stateId", 16);
    }

    /** The texts of one frame: "|text|text|...". */
    private static String shown() throws Exception
    {
        // The scene is drawn once into a Recorder while the loop is held.
        return h.frame().texts.toString();
    }
}
