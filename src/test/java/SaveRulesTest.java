import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The save record's offsets round trip, a reset after a release, and getDirection's sixteen sectors. */
public class SaveRulesTest
{
    /**
     * storeSaveState then loadSaveState gives back the saved state; the bytes sit where the hub (63), the shop (66), the
     * briefing (65) and the level clear (8, 14) write them directly.
     */
    @Test
    public void saveRecordOffsetsRoundTrip()
    {
        GameCanvas.resetSaveState();
        GameCanvas.currentWorld = 2;
        GameCanvas.furthestStage = 6;
        GameCanvas.hubIntroSeen = 1;
        GameCanvas.tipIndex = 17;
        GameCanvas.wornOutfit = 5;
        GameCanvas.ownedOutfitBits = 0x4109;
        GameCanvas.actorTimer = 0x0102;
        GameCanvas.achievementBits = 0x0153;
        GameCanvas.actorTarget = 0x1234;
        GameCanvas.stageBytes[0] = 1;
        GameCanvas.stageBytes[7] = 3;
        GameCanvas.experiencePoints[0] = 25000;
        GameCanvas.totalKills[0] = 912;
        GameCanvas.modeClears[0] = 4;
        GameCanvas.moneyTotal[0] = 1234567;
        GameCanvas.totalPlaySeconds[0] = 98765;
        // the three upgrade ints overlap in the record: only their low bytes are levels
        GameCanvas.attackUpgrade = 0x00ABCD00;
        GameCanvas.healthUpgrade = 0x00EF1200;
        GameCanvas.manaUpgrade = 0x00345600;
        GameCanvas.setUpgradeLevel(0, 5);
        GameCanvas.setUpgradeLevel(1, 3);
        GameCanvas.setUpgradeLevel(2, 4);
        GameCanvas.storeSaveState();

        byte[] record = GameCanvas.saveRecord;
        assertEquals(2, record[8]);
        assertEquals(6, record[14]);
        assertEquals(1, record[63]);
        assertEquals(17, record[65]);
        assertEquals(5, record[66]);

        GameCanvas.resetSaveState();
        GameCanvas.loadSaveState();
        assertEquals(2, GameCanvas.currentWorld);
        assertEquals(6, GameCanvas.furthestStage);
        assertEquals(1, GameCanvas.hubIntroSeen);
        assertEquals("tip counter, beside the outfit", 17, GameCanvas.tipIndex);
        assertEquals(5, GameCanvas.wornOutfit);
        assertEquals(0x4109, GameCanvas.ownedOutfitBits);
        assertEquals(0x0102, GameCanvas.actorTimer);
        assertEquals(0x0153, GameCanvas.achievementBits);
        assertEquals(0x1234, GameCanvas.actorTarget);
        assertEquals(1, GameCanvas.stageBytes[0]);
        assertEquals(3, GameCanvas.stageBytes[7]);
        assertEquals(25000, GameCanvas.experiencePoints[0]);
        assertEquals(912, GameCanvas.totalKills[0]);
        assertEquals(4, GameCanvas.modeClears[0]);
        assertEquals(1234567, GameCanvas.moneyTotal[0]);
        assertEquals(98765, GameCanvas.totalPlaySeconds[0]);
        assertEquals(5, GameCanvas.getUpgradeLevel(0));
        assertEquals(3, GameCanvas.getUpgradeLevel(1));
        assertEquals(4, GameCanvas.getUpgradeLevel(2));

        record[14] = 9;
        GameCanvas.loadSaveState();
        assertEquals("best level capped", 7, GameCanvas.furthestStage);
    }

    /** resetState after releaseResources (a second start in one run) makes anew the arrays the release dropped. */
    @Test
    public void resetAfterRelease()
    {
        GameCanvas.releaseResources();
        GameCanvas.resetState();
        assertEquals(30, GameCanvas.particleX.length);
        assertEquals(30, GameCanvas.particleSprites.length);
    }

    /** Sectors run counter-clockwise on screen (y down) from right; the diagonal band narrows to a sixth. */
    @Test
    public void getDirectionSectors()
    {
        int[][] cases = {
            // dx, dy, sector
            { 92, -38, 1 }, { 71, -71, 2 }, { 38, -92, 3 }, { 0, -100, 4 }, { -38, -92, 5 }, { -71, -71, 6 },
            { -92, -38, 7 }, { -92, 38, 9 }, { -71, 71, 10 }, { -38, 92, 11 }, { 0, 100, 12 }, { 38, 92, 13 },
            { 71, 71, 14 }, { 92, 38, 15 },
            { 10, -9, 2 }, { 11, -9, 1 }, { -9, 10, 10 }, { -9, 11, 11 }, { 0, 0, 4 } };
        for (int i = 0; i < cases.length; i++)
        {
            int x = 50, y = -30;
            assertEquals(cases[i][0] + "," + cases[i][1], cases[i][2],
                    GameCanvas.getDirection(x, y, x + cases[i][0], y + cases[i][1]));
        }
    }
}
