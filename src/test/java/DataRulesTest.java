/*
 * Checks the game's data rules against independent references: the xz library's own LZMA encoder
 * and decoder, byte tables built by hand, and expected queue and clock results. Codec, string,
 * sound and clock tests call GameCanvas and SoundPlayer statics directly and share only those
 * static fields. Pack and queue tests reach the running game through a GameHarness built by
 * game(), which raises canvasSuspended so the run loop stops between frames. Each of those tests
 * lowers the flag again in a finally block, because every test in the JVM shares the same running
 * game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.LZMAOutputStream;

/**
 * The rules the menus rest on: LZMA decoding, pack entries, string tables, the loading queue, the sound
 * queue and formatTime. Pack reading and the loading queue run inside the started game (only the MIDlet's class loader
 * finds the packs), on its held loop; the others call the classes directly.
 */
public class DataRulesTest
{
    /** decompressData gives back what was packed (two sets of lc/lp/pb); a header of unknown size is refused. */
    @Test
    public void lzmaDecodesAndRefusesUnknownSize() throws Exception
    {
        // Bytes before index 3000 stay random. After that, each 5000-byte stretch alternates a
        // short i % 17 cycle with copies of the byte 2999 places back. For example, i = 5000 gives
        // 5000 % 17 = 2, and i = 3000 copies raw[1]. The decoder therefore meets literals, short
        // repeats and long-distance matches.
        byte[] raw = new byte[60000];
        new Random(7).nextBytes(raw);
        for (int i = 3000; i < raw.length; i++)
        {
            raw[i] = i % 5000 < 2500 ? (byte) (i % 17) : raw[i - 2999];
        }
        // Preset 6 keeps the library's default lc/lp/pb. The second set uses lc = 0, lp = 2 and pb
        // = 0, so the literal and position contexts change between the two runs.
        LZMA2Options other = new LZMA2Options();
        other.setLcLp(0, 2);
        other.setPb(0);
        LZMA2Options[] settings = { new LZMA2Options(6), other };
        for (int k = 0; k < settings.length; k++)
        {
            // decompressData returns nothing checked here. Its output is read back from the static
            // GameCanvas.decompressedData field.
            GameCanvas.decompressData(lzma(raw, settings[k], raw.length));
            assertArrayEquals(raw, GameCanvas.decompressedData);
        }
        try
        {
            // The test accepts only NegativeArraySizeException as the refusal. A normal return
            // reaches fail(), and any other exception fails the test.
            GameCanvas.decompressData(lzma(raw, new LZMA2Options(), -1));
            fail("size -1 decoded");
        }
        catch (NegativeArraySizeException expected)
        {
        }
    }

    /** Entries of a pack read the same in rising, falling and skipping order, and from a second pack file. */
    @Test
    public void packEntriesInAnyOrder() throws Exception
    {
        // The reference copies of both packs come from the LZMA library, not the game's decoder. A
        // fault in the game's reading cannot show up on both sides.
        byte[][] text = entries("/text.pak");
        byte[][] sounds = entries("/snd.pak");
        GameHarness h = game();
        try
        {
            // Pack 10 is compared with /text.pak, and later pack 13 with /snd.pak.
            game(h, "selectResource", 10);
            for (int i = 0; i < text.length; i++)
            {
                assertArrayEquals("rising " + i, text[i], (byte[]) game(h, "readEntry", i));
            }
            for (int i = text.length - 1; i >= 0; i--)
            {
                assertArrayEquals("falling " + i, text[i], (byte[]) game(h, "readEntry", i));
            }
            // The last step jumps back from entry 8 to entry 3, so seeking must work backwards as
            // well as forwards.
            int[] skipping = { 0, 2, 5, 8, 3 };
            for (int i = 0; i < skipping.length; i++)
            {
                // seekEntry returns the entry's length, which is checked against the reference
                // entry before the bytes are read.
                assertEquals(text[skipping[i]].length, ((Number) game(h, "seekEntry", skipping[i])).intValue());
                assertArrayEquals("skip " + i, text[skipping[i]], (byte[]) game(h, "readEntry", skipping[i]));
            }
            game(h, "selectResource", 13);
            assertArrayEquals(sounds[16], (byte[]) game(h, "readEntry", 16));
            assertArrayEquals(sounds[3], (byte[]) game(h, "readEntry", 3));
            game(h, "closeResource");
        }
        finally
        {
            // Lowering the flag in finally lets the shared game run again even when an assertion
            // fails.
            h.set("canvasSuspended", Boolean.FALSE);
        }
    }

    /** The loading queue runs one command per call in order, consumes unknown ones, and says when it is drained. */
    @Test
    public void loadingQueueRunsInOrder() throws Exception
    {
        GameHarness h = game();
        try
        {
            // These six command arrays are each re-created at 0x6E bytes before the queue is used.
            String[] queue = { "commandKinds", "commandArgA", "commandArgB", "commandArgC", "commandArgD", "commandArgE" };
            for (int i = 0; i < queue.length; i++)
            {
                h.set(queue[i], new byte[0x6E]);
            }
            ((Object[]) h.get("stringTables"))[8] = null;
            // Right after a reset with nothing queued, runQueue already reports TRUE.
            game(h, "resetQueue");
            assertEquals("empty queue", Boolean.TRUE, game(h, "runQueue"));
            // The four commands are: kind 0 selects pack 10, kind 7 loads string table 8, kind 1
            // closes the pack, and 99 is no known kind.
            int[][] commands = { { 0, 10 }, { 7, 8 }, { 1, 0 }, { 99, 0 } };
            for (int i = 0; i < commands.length; i++)
            {
                game(h, "enqueueCommand", commands[i][0], commands[i][1], 0, 0, 0, 0);
            }
            // Each call runs one command and returns FALSE while commands remain after it. After
            // the first call pack 10 is open, but table 8 is still the null set above.
            assertEquals(Boolean.FALSE, game(h, "runQueue"));
            assertEquals("pack selected", 10, h.getInt("currentPack"));
            assertNull("one command a call", ((Object[]) h.get("stringTables"))[8]);
            assertEquals(Boolean.FALSE, game(h, "runQueue"));
            assertEquals("Throne", game(h, "getString", 8, 0));
            assertEquals(Boolean.FALSE, game(h, "runQueue"));
            assertEquals("closed", -1, h.getInt("currentPack"));
            // The fourth call consumes the unknown command and returns TRUE, since nothing is
            // left. The fifth call also returns TRUE and leaves commandNext at 4, so it does not
            // run past the last command.
            assertEquals("unknown command consumed", Boolean.TRUE, game(h, "runQueue"));
            assertEquals(Boolean.TRUE, game(h, "runQueue"));
            assertEquals(4, h.getInt("commandNext"));
        }
        finally
        {
            h.set("canvasSuspended", Boolean.FALSE);
        }
    }

    /** parseStrings: an empty string is null and the next stays aligned; no data keeps the table; ids above 511. */
    @Test
    public void stringTablesKeepEmptyAndMissingStrings() throws Exception
    {
        // Nine fresh tables, so earlier tests leave nothing in table 1.
        GameCanvas.stringTables = new String[9][];
        // The empty second string checks that the following strings stay aligned. The third mixes
        // two- and three-byte UTF-8 characters.
        String[] texts = { "One", "", "Zwei \u00fc\u20ac", "Four" };
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The count and every length are two-byte little-endian, written by short16.
        short16(data, texts.length);
        for (int i = 0; i < texts.length; i++)
        {
            byte[] b = texts[i].getBytes("UTF-8");
            short16(data, b.length);
            data.write(b);
        }
        GameCanvas.parseStrings(1, data.toByteArray());
        assertEquals(4, GameCanvas.stringTables[1].length);
        assertEquals("One", GameCanvas.getString(1, 0));
        assertNull(GameCanvas.getString(1, 1));
        // Id 514 reads table 1, string 2, so in this call each table spans 512 ids.
        assertEquals("Zwei \u00fc\u20ac", GameCanvas.getText(512 + 2));
        assertEquals("Four", GameCanvas.getText(512 + 3));
        // Null data leaves table 1 as it was, so string 3 is still readable.
        GameCanvas.parseStrings(1, null);
        assertEquals("an empty entry keeps the table", "Four", GameCanvas.getString(1, 3));
    }

    /** The sound queue: seven slots a channel in a ring, and a newer command cancelling an older one of its kind. */
    @Test
    public void soundQueueWrapsAndCancels() throws Exception
    {
        // The sound thread is stopped, so nothing here races the test's fetch calls.
        SoundPlayer sound = quietPlayer();
        // After fetch, cmd[0] holds the command kind, cmd[1] the sound, and cmd[5] is 0 when
        // nothing was left to fetch.
        int[] cmd = new int[6];
        // With seven slots, round 0 uses slots 0 to 4. Round 1 writes slots 5, 6, 0, 1 and 2, so
        // its order must survive the ring's end.
        for (int round = 0; round < 2; round++)
        {
            for (int s = 1; s <= 5; s++)
            {
                sound.queuePlay(1, 5 * round + s, 1, 100, 5 * round + s);
            }
            for (int s = 1; s <= 5; s++)
            {
                sound.fetch(1, cmd);
                assertEquals("in order across the ring's end", 5 * round + s, cmd[1]);
                assertEquals(3, cmd[0]);
            }
        }
        sound.fetch(1, cmd);
        assertEquals("drained", 0, cmd[5]);

        // Six of these seven calls are queued, which fits in seven slots. The volume-0 play is
        // left out.
        sound.queuePlay(0, 7, 1, 100, 7);
        sound.queuePlay(0, 8, 1, 100, 2);
        sound.queuePlay(0, 9, 1, 100, 15);
        sound.queuePlay(0, 10, 1, 0, 0);
        sound.queuePlay(0, 11, 1, 100, 15);
        sound.queueStop(0);
        sound.queueStop(0);
        // Kind 3 is a live play, kind 4 a live stop, and kind 0 a cancelled entry that keeps its
        // sound. Play 7 is cancelled by 8, play 9 by 11, and the first stop by the second. Play 8
        // survives.
        int[][] left = { { 0, 7 }, { 3, 8 }, { 0, 9 }, { 3, 11 }, { 0, -1 }, { 4, -1 } };
        for (int i = 0; i < left.length; i++)
        {
            sound.fetch(0, cmd);
            assertEquals("entry " + i, left[i][0], cmd[0]);
            assertEquals(left[i][1], cmd[1]);
        }
        sound.fetch(0, cmd);
        assertEquals("volume 0 is not queued", 0, cmd[5]);
    }

    /** Play, a play of lower priority left out, pause, resume and stop, and nothing played while muted. */
    @Test
    public void soundPlayerStopPauseResume() throws Exception
    {
        // The player proxy reports 300 until start is called and 400 after it. stop sets it back
        // to 300.
        final int[] playerState = { 300 };
        final Object volume = Proxy.newProxyInstance(VolumeControl.class.getClassLoader(),
                new Class[] { VolumeControl.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method m, Object[] args)
                    {
                        return Integer.valueOf(0);
                    }
                });
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method m, Object[] args)
                    {
                        String name = m.getName();
                        if (name.equals("start") || name.equals("stop"))
                        {
                            playerState[0] = name.equals("start") ? 400 : 300;
                        }
                        return name.equals("getState") ? Integer.valueOf(playerState[0])
                                : name.equals("getControl") ? volume : name.equals("getMediaTime") ? Long.valueOf(0) : null;
                    }
                });
        SoundPlayer sound = quietPlayer();
        // Channel 0 gets the proxy player with sound 16 already loaded, starting from state 1.
        sound.players[0] = player;
        sound.loadedSounds[0] = 16;
        sound.state[0] = 1;
        GameCanvas.muted = false;
        try
        {
            sound.queuePlay(0, 16, 1, 100, 7);
            sound.processQueue();
            assertEquals(2, sound.state[0]);
            assertEquals(400, playerState[0]);
            // Sound 17 is queued with last argument 15 while sound 16 plays with 7. Afterwards
            // sound 16 is still current.
            sound.queuePlay(0, 17, 1, 100, 15);
            sound.processQueue();
            assertEquals("lower priority left out", 16, sound.getCurrentSound(0));
            assertEquals(2, sound.state[0]);
            // Each row is a command, then the expected state, then the proxy's state. Command 5
            // gives 3 with the player stopped, 6 gives 2 with it started, and 4 gives 1 with it
            // stopped.
            int[][] steps = { { 5, 3, 300 }, { 6, 2, 400 }, { 4, 1, 300 } };
            for (int i = 0; i < steps.length; i++)
            {
                sound.scheduleCommand(0, steps[i][0]);
                sound.processQueue();
                assertEquals("command " + steps[i][0], steps[i][1], sound.state[0]);
                assertEquals(steps[i][2], playerState[0]);
            }
            // While muted, a play leaves the channel in state 1 and processing does not start.
            GameCanvas.muted = true;
            sound.queuePlay(0, 16, 1, 100, 7);
            sound.processQueue();
            assertEquals("muted", 1, sound.state[0]);
            assertFalse(sound.processingStarted);
        }
        finally
        {
            // The finally sets muted back to true even when an assertion fails.
            GameCanvas.muted = true;
        }
    }

    @Test
    public void formatTimeGivesHoursMinutesSeconds()
    {
        assertEquals("00:00:00", GameCanvas.formatTime(0));
        assertEquals("00:00:59", GameCanvas.formatTime(59));
        // 3725 = 3600 + 2·60 + 5, giving 1 h, 2 min and 5 s.
        assertEquals("01:02:05", GameCanvas.formatTime(3725));
        assertEquals("23:59:59", GameCanvas.formatTime(86399));
        // 360000 s = 100 h. Hours neither wrap at 24 nor stop at two digits.
        assertEquals("100:00:00", GameCanvas.formatTime(360000));
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] lzma(byte[] raw, LZMA2Options options, long size) throws Exception
    {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // The size goes into the LZMA header. -1 makes the header declare an unknown size.
        LZMAOutputStream out = new LZMAOutputStream(z, options, size);
        out.write(raw);
        out.close();
        return z.toByteArray();
    }

    /** The entries of a built pack file, read with the LZMA library rather than the game's decoder. */
    private static byte[][] entries(String file) throws Exception
    {
        // A 4-byte int comes before the LZMA stream and is skipped.
        DataInputStream in = new DataInputStream(DataRulesTest.class.getResourceAsStream(file));
        in.readInt();
        DataInputStream pack = new DataInputStream(new LZMAInputStream(in));
        // After decoding: one count byte, one int end offset per entry, then the entries back to
        // back. Offsets count from the start of the decoded data.
        byte[][] entries = new byte[pack.readUnsignedByte()][];
        int[] ends = new int[entries.length];
        for (int i = 0; i < ends.length; i++)
        {
            ends[i] = pack.readInt();
        }
        // The first entry starts after the count byte and the offset table. With 3 entries, entry
        // 0 runs from 13 to ends[0].
        int at = 1 + 4 * ends.length;
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = new byte[ends[i] - at];
            pack.readFully(entries[i]);
            at = ends[i];
        }
        in.close();
        return entries;
    }

    /**
     * Writes the low byte first. For example, 300 becomes 44, then 1.
     */
    private static void short16(ByteArrayOutputStream out, int value)
    {
        out.write(value & 255);
        out.write(value >> 8 & 255);
    }

    /** A SoundPlayer set up by its own init, with its thread stopped so the queue is only run by the test. */
    private static SoundPlayer quietPlayer() throws Exception
    {
        SoundPlayer sound = new SoundPlayer(null);
        // init starts the sound thread. Its reference is kept before the field is cleared, so the
        // test can join it.
        sound.init(25);
        Thread thread = sound.soundThread;
        sound.soundThread = null;
        thread.join();
        return sound;
    }

    /** The running game at its title, its loop held (the flag the MIDlet's pause raises) so calls don't race it. */
    private static GameHarness game() throws Exception
    {
        GameHarness h = GameHarness.start();
        // A scene below 4 means the start-up has not reached the title. toTitle(true) answers the
        // sound question with FIRE.
        if (h.getInt("sceneId") < 4)
        {
            h.toTitle(true);
        }
        h.set("canvasSuspended", Boolean.TRUE);
        // The wait gives the loop time to reach its hold before the caller touches the game's
        // fields.
        GameHarness.sleep(250);
        return h;
    }

    /**
     * Each int is boxed to Integer, because GameHarness.call picks methods by name and argument
     * count and unboxing happens at invoke.
     */
    private static Object game(GameHarness h, String method, int... args) throws Exception
    {
        Object[] boxed = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            boxed[i] = Integer.valueOf(args[i]);
        }
        return h.call(method, boxed);
    }
}
