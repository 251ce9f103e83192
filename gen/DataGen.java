import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Build-time generator of the game's resource files (run by Maven at generate-resources):
 *
 *   java -cp xz.jar gen/DataGen.java <data dir> <output dir>
 *
 * It reads the plain sources under data/ and writes the 15 packs named by Callbacks (one file per
 * pack), /bbx.png and /m.mid. A pack file is a 4-byte big-endian length, then an LZMA-alone stream
 * whose header holds the real output size; it decompresses to u8 count, count x u32 big-endian end
 * offsets (absolute, header included) and the entries.
 */
public class DataGen
{
    static final String[] PACK_FILES = { "ui.pak", "sheets.pak", "lvl0.pak", "lvl1.pak", "lvl2.pak", "lvl3.pak",
        "lvl4.pak", "lvl5.pak", "lvl6.pak", "lvl7.pak", "text.pak", "tiles.pak", "sin.pak", "snd.pak", "logo.pak" };
    static final int[] PACK_SIZES = { 4, 26, 8, 8, 8, 8, 8, 8, 8, 8, 9, 6, 1, 25, 1 };

    static File dataDir;
    static File outDir;
    static byte[][][] packs = new byte[15][][];

    public static void main(String[] args) throws Exception
    {
        dataDir = new File(args[0]);
        outDir = new File(args[1]);
        outDir.mkdirs();
        for (int p = 0; p < 15; p++)
            packs[p] = new byte[PACK_SIZES[p]][];
        readSheets(new File(dataDir, "sheets.txt"));
        for (int t = 0; t < 9; t++)
            packs[10][t] = strings(new File(dataDir, "strings/table" + t + ".txt"));
        for (int l = 0; l < 8; l++)
            level(new File(dataDir, "levels/level" + l + ".txt"), packs[2 + l]);
        packs[12][0] = sineTable();
        readSounds(new File(dataDir, "sounds.txt"));
        for (int p = 0; p < 15; p++)
        {
            for (int e = 0; e < PACK_SIZES[p]; e++)
                if (null == packs[p][e])
                    throw new IOException("pack " + p + " entry " + e + " is not defined");
            writePack(new File(outDir, PACK_FILES[p]), packs[p]);
        }
    }

    // ---------------------------------------------------------------- containers

    static void writePack(File file, byte[][] entries) throws IOException
    {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(entries.length);
        int end = 1 + 4 * entries.length;
        for (byte[] e : entries)
        {
            end += e.length;
            raw.write(end >>> 24);
            raw.write(end >>> 16);
            raw.write(end >>> 8);
            raw.write(end);
        }
        for (byte[] e : entries)
            raw.write(e);
        byte[] data = raw.toByteArray();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // The known-size constructor writes the real length into header bytes 5..12, which the
        // game's decoder needs (an "unknown size" header makes it fail).
        LZMAOutputStream lz = new LZMAOutputStream(z, new LZMA2Options(), data.length);
        lz.write(data);
        lz.finish();
        byte[] packed = z.toByteArray();
        OutputStream out = new FileOutputStream(file);
        out.write(new byte[] { (byte) (packed.length >>> 24), (byte) (packed.length >>> 16), (byte) (packed.length >>> 8), (byte) packed.length });
        out.write(packed);
        out.close();
    }

    /** Little-endian byte writer. */
    static class Out extends ByteArrayOutputStream
    {
        void u8(int v) { write(v & 0xFF); }
        void u16(int v) { write(v & 0xFF); write(v >> 8 & 0xFF); }
        void u32(int v) { u16(v); u16(v >>> 16); }
        void bytes(byte[] b) { write(b, 0, b.length); }
    }

    static List<String[]> lines(File f) throws IOException
    {
        List<String[]> list = new ArrayList<String[]>();
        BufferedReader in = new BufferedReader(new FileReader(f, java.nio.charset.StandardCharsets.UTF_8));
        String s;
        while (null != (s = in.readLine()))
        {
            int c = s.indexOf("//");
            if (c >= 0)
                s = s.substring(0, c);
            s = s.trim();
            if (s.length() > 0)
                list.add(s.split("\\s+"));
        }
        in.close();
        return list;
    }

    static int num(String s)
    {
        return Integer.parseInt(s);
    }

    static int hex(String s)
    {
        return Integer.parseInt(s, 16);
    }

    // ---------------------------------------------------------------- strings

    /** "id text" per line; \n is a line break, \s a space. Format: u16 count, then u16 length + UTF-8. */
    static byte[] strings(File f) throws IOException
    {
        Map<Integer, String> texts = new HashMap<Integer, String>();
        int count = 0;
        BufferedReader in = new BufferedReader(new FileReader(f, java.nio.charset.StandardCharsets.UTF_8));
        String s;
        while (null != (s = in.readLine()))
        {
            if (s.trim().length() == 0 || s.startsWith("//"))
                continue;
            int sp = s.indexOf(' ');
            int id = num(sp < 0 ? s : s.substring(0, sp));
            String text = sp < 0 ? "" : s.substring(sp + 1).replace("\\n", "\n").replace("\\s", " ");
            texts.put(id, text);
            count = Math.max(count, id + 1);
        }
        in.close();
        Out o = new Out();
        o.u16(count);
        for (int i = 0; i < count; i++)
        {
            byte[] b = texts.containsKey(i) ? texts.get(i).getBytes("UTF-8") : new byte[0];
            o.u16(b.length);
            o.bytes(b);
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- sine table

    /** 256 steps per turn, 32-bit little-endian ints in 16.16 fixed point. */
    static byte[] sineTable()
    {
        Out o = new Out();
        for (int i = 0; i < 256; i++)
            o.u32((int) Math.round(Math.sin(2 * Math.PI * i / 256) * 65536));
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- sheets

    /** One animation line of a sheet: its frames, box, placement and colour. */
    static class Anim
    {
        int frames = 1, time = 1, w, h, dx, dy, colour = -1;
    }

    static void readSheets(File f) throws IOException
    {
        List<String[]> ls = lines(f);
        int i = 0;
        while (i < ls.size())
        {
            String[] l = ls.get(i++);
            if (l[0].equals("picture"))
            {
                // picture <file> <w>x<h> <colour>: a plain PNG at the jar root
                int[] wh = size(l[2]);
                write(new File(outDir, l[1]), png(new int[][] { { 0, 0, wh[0], wh[1] } }, new int[] { hex(l[3]) }, wh[0], wh[1]));
                continue;
            }
            if (!l[0].equals("sheet"))
                throw new IOException("sheets.txt: expected sheet, got " + l[0]);
            String[] pe = l[1].split("/");
            boolean text = l.length > 2 && l[2].equals("text");
            boolean tiles = l.length > 2 && l[2].equals("tiles");
            int fontSize = text ? num(l[3]) : 0;
            int[] palettes = null;
            Map<Integer, Anim> anims = new HashMap<Integer, Anim>();
            int animCount = 0;
            while (i < ls.size() && !ls.get(i)[0].equals("sheet") && !ls.get(i)[0].equals("picture"))
            {
                l = ls.get(i++);
                if (l[0].equals("palettes"))
                {
                    palettes = new int[l.length - 1];
                    for (int k = 1; k < l.length; k++)
                        palettes[k - 1] = hex(l[k]);
                }
                else if (l[0].equals("anim"))
                {
                    // anim <first>[-<last>] <w>x<h> <place> [frames <n>] [time <d>] [colour <RRGGBB>]
                    String[] r = l[1].split("-");
                    int first = num(r[0]);
                    int last = num(r[r.length - 1]);
                    Anim a = new Anim();
                    int[] wh = size(l[2]);
                    a.w = wh[0];
                    a.h = wh[1];
                    if (l[3].equals("c")) { a.dx = -a.w / 2; a.dy = -a.h / 2; }
                    else if (l[3].equals("b")) { a.dx = -a.w / 2; a.dy = -a.h; }
                    else if (l[3].equals("tl")) { a.dx = 0; a.dy = 0; }
                    else { String[] d = l[3].split(","); a.dx = num(d[0]); a.dy = num(d[1]); }
                    for (int k = 4; k + 1 < l.length; k += 2)
                    {
                        if (l[k].equals("frames")) a.frames = num(l[k + 1]);
                        else if (l[k].equals("time")) a.time = num(l[k + 1]);
                        else if (l[k].equals("colour")) a.colour = hex(l[k + 1]);
                        else throw new IOException("sheets.txt: unknown " + l[k]);
                    }
                    for (int k = first; k <= last; k++)
                        anims.put(k, a);
                    animCount = Math.max(animCount, last + 1);
                }
                else
                    throw new IOException("sheets.txt: unknown " + l[0]);
            }
            packs[num(pe[0])][num(pe[1])] = sheet(text, tiles, fontSize, palettes, anims, animCount);
        }
    }

    static int[] size(String s)
    {
        String[] p = s.split("x");
        return new int[] { num(p[0]), num(p[1]) };
    }

    /**
     * Encodes a sheet in the layout of the SpriteSheet class comment. Each animation entry is a
     * frame of one module; modules of the same size and colour are shared, except on tile sheets,
     * where module i must be tile i. Odd entries of an animation are drawn a little darker.
     */
    static byte[] sheet(boolean text, boolean tiles, int fontSize, int[] palettes, Map<Integer, Anim> anims, int animCount) throws IOException
    {
        List<int[]> modules = new ArrayList<int[]>();     // w, h, colour (-1 = palette), shade
        Map<String, Integer> shared = new HashMap<String, Integer>();
        List<int[]> frames = new ArrayList<int[]>();      // module, dx, dy
        Out animBytes = new Out();
        for (int a = 0; a < animCount; a++)
        {
            Anim an = anims.get(a);
            if (null == an)
                throw new IOException("sheets.txt: animation " + a + " missing");
            animBytes.u8(an.frames);
            for (int k = 0; k < an.frames; k++)
            {
                int[] m = { an.w, an.h, an.colour, k & 1 };
                String key = m[0] + "," + m[1] + "," + m[2] + "," + m[3];
                Integer mi = tiles ? null : shared.get(key);
                if (null == mi)
                {
                    mi = modules.size();
                    modules.add(m);
                    shared.put(key, mi);
                }
                animBytes.u16(frames.size());
                animBytes.u8(an.time);
                frames.add(new int[] { mi, an.dx, an.dy });
            }
        }
        // shelf packing of the modules into one atlas
        int rowMax = 512;
        for (int[] m : modules)
            rowMax = Math.max(rowMax, m[0]);
        int[][] rects = new int[modules.size()][];
        int x = 0, y = 0, rowH = 0, width = 0;
        for (int i = 0; i < modules.size(); i++)
        {
            int[] m = modules.get(i);
            if (x + m[0] > rowMax)
            {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            rects[i] = new int[] { x, y, m[0], m[1] };
            x += m[0];
            rowH = Math.max(rowH, m[1]);
            width = Math.max(width, x);
        }
        int height = y + rowH;
        Out o = new Out();
        o.u8(text ? 1 : 0);
        o.u8(palettes.length);
        o.u16(modules.size());
        for (int[] r : rects)
        {
            o.u16(r[0]);
            o.u16(r[1]);
            o.u16(r[2]);
            o.u16(r[3]);
        }
        o.u16(frames.size());
        for (int[] fr : frames)
        {
            o.u8(1);
            o.u16(fr[0]);
            o.u16(fr[1]);
            o.u16(fr[2]);
        }
        o.u16(animCount);
        o.bytes(animBytes.toByteArray());
        if (text)
        {
            o.u8(fontSize);
            for (int c : palettes)
                o.u32(c);
        }
        else
        {
            for (int p = 0; p < palettes.length; p++)
            {
                int[] colours = new int[modules.size()];
                for (int i = 0; i < colours.length; i++)
                {
                    int[] m = modules.get(i);
                    int c = m[2] >= 0 ? m[2] : palettes[p];
                    if (m[3] == 1)
                        c = (c >> 16 & 0xFF) * 3 / 4 << 16 | (c >> 8 & 0xFF) * 3 / 4 << 8 | (c & 0xFF) * 3 / 4;
                    colours[i] = c;
                }
                byte[] img = png(rects, colours, Math.max(width, 1), Math.max(height, 1));
                o.u32(img.length);
                o.bytes(img);
            }
        }
        return o.toByteArray();
    }

    /** A PNG with each rectangle filled flat in its colour; the rest transparent. */
    static byte[] png(int[][] rects, int[] colours, int w, int h) throws IOException
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < rects.length; i++)
            for (int yy = rects[i][1]; yy < rects[i][1] + rects[i][3]; yy++)
                for (int xx = rects[i][0]; xx < rects[i][0] + rects[i][2]; xx++)
                    img.setRGB(xx, yy, 0xFF000000 | colours[i]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void write(File f, byte[] b) throws IOException
    {
        OutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    // ---------------------------------------------------------------- levels

    /**
     * A level file has four parts: "tiles" (legend: char, collision value, tile frame or 255),
     * "map" (rows of chars), "records" (sprite records) and "script" (triggers). Entries: 0 records,
     * 1 collision layer, 2 its size, 3 empty, 4 tile layer, 5 its size, 6 flip bits, 7 scripts.
     */
    static void level(File f, byte[][] pack) throws IOException
    {
        List<String[]> ls = lines(f);
        Map<Character, int[]> legend = new HashMap<Character, int[]>();
        List<String> rows = new ArrayList<String>();
        Out records = new Out();
        Script script = new Script();
        String part = "";
        for (String[] l : ls)
        {
            if (l.length == 1 && (l[0].equals("tiles") || l[0].equals("map") || l[0].equals("records") || l[0].equals("script")))
            {
                part = l[0];
                continue;
            }
            if (part.equals("tiles"))
                legend.put(l[0].charAt(0), new int[] { num(l[1]), num(l[2]) });
            else if (part.equals("map"))
                rows.add(l[0]);
            else if (part.equals("records"))
                record(records, l);
            else if (part.equals("script"))
                script.line(l);
            else
                throw new IOException(f + ": line outside a part: " + String.join(" ", l));
        }
        int w = rows.get(0).length();
        int h = rows.size();
        if (w < 14 || w == 15 || h < 11)
            throw new IOException(f + ": map " + w + "x" + h + " is too small for the camera");
        byte[] collision = new byte[w * h];
        byte[] tiles = new byte[w * h];
        for (int y = 0; y < h; y++)
        {
            if (rows.get(y).length() != w)
                throw new IOException(f + ": map row " + y + " is not " + w + " wide");
            for (int x = 0; x < w; x++)
            {
                int[] v = legend.get(rows.get(y).charAt(x));
                if (null == v)
                    throw new IOException(f + ": no tile for '" + rows.get(y).charAt(x) + "'");
                collision[x + y * w] = (byte) v[0];
                tiles[x + y * w] = (byte) v[1];
            }
        }
        Out dims = new Out();
        dims.u16(w);
        dims.u16(h);
        pack[0] = records.toByteArray();
        pack[1] = collision;
        pack[2] = dims.toByteArray();
        pack[3] = new byte[0];
        pack[4] = tiles;
        pack[5] = dims.toByteArray();
        pack[6] = new byte[(w * h + 3) / 4];
        pack[7] = script.bytes();
    }

    /** Record fields in the order of the Sprite class comment; all 8 are always written. */
    static final String[] FIELDS = { "type", "x", "y", "id", "w", "h", "arg", "flags" };
    static final Map<String, Integer> TYPES = new HashMap<String, Integer>();
    static
    {
        TYPES.put("player", 0);
        TYPES.put("enemy", 11);
        TYPES.put("enemy2", 23);
        TYPES.put("box", 33);
        TYPES.put("crate", 41);
        TYPES.put("camera", 50);
        TYPES.put("trigger", 51);
        TYPES.put("checkpoint", 52);
    }

    /** "<type name> x=.. y=.. id=.. w=.. h=.. arg=.. flags=.." (missing fields are 0, flags 1). */
    static void record(Out o, String[] l) throws IOException
    {
        int[] v = new int[FIELDS.length];
        Integer type = TYPES.get(l[0]);
        v[0] = null != type ? type : num(l[0]);
        v[7] = 1;
        for (int k = 1; k < l.length; k++)
        {
            String[] kv = l[k].split("=");
            int fi = java.util.Arrays.asList(FIELDS).indexOf(kv[0]);
            if (fi < 1)
                throw new IOException("record: unknown field " + kv[0]);
            v[fi] = num(kv[1]);
        }
        o.u8(v.length);
        for (int x : v)
            o.u16(x);
    }

    /**
     * Trigger scripts (stage entry 7) in the form parseTriggerScripts parses:
     *   trigger <id>            a trigger (started by the type-51 sprite whose arg is this id)
     *   entry camera|sprite <id>|slot <n>|none    an entry of the current trigger
     *   at <tick>               a block of the current entry, starting at that tick
     *   <op> <args>             an op of the current block, by name (see OPS) or number
     */
    static class Script
    {
        List<Object[]> triggers = new ArrayList<Object[]>();   // { id, List entries }
        List<Object[]> entries;                                 // { head bytes, List blocks }
        List<Object[]> blocks;                                  // { tick, Out ops, int[] count }

        void line(String[] l) throws IOException
        {
            if (l[0].equals("trigger"))
            {
                entries = new ArrayList<Object[]>();
                triggers.add(new Object[] { num(l[1]), entries });
            }
            else if (l[0].equals("entry"))
            {
                Out head = new Out();
                if (l[1].equals("camera")) { head.u8(1); head.u8(0); }
                else if (l[1].equals("sprite")) { head.u8(2); head.u8(0); head.u16(num(l[2])); }
                else if (l[1].equals("slot")) { head.u8(3); head.u8(0); head.u16(num(l[2])); }
                else { head.u8(0); head.u8(0); }
                blocks = new ArrayList<Object[]>();
                entries.add(new Object[] { head, blocks });
            }
            else if (l[0].equals("at"))
                blocks.add(new Object[] { num(l[1]), new Out(), new int[1] });
            else
            {
                Object[] b = blocks.get(blocks.size() - 1);
                op((Out) b[1], l);
                ((int[]) b[2])[0]++;
            }
        }

        @SuppressWarnings("unchecked")
        byte[] bytes()
        {
            Out o = new Out();
            o.u8(triggers.size());
            for (Object[] t : triggers)
            {
                List<Object[]> es = (List<Object[]>) t[1];
                o.u16((Integer) t[0]);
                o.u8(es.size());
                o.u16(0);
                for (Object[] e : es)
                {
                    o.bytes(((Out) e[0]).toByteArray());
                    List<Object[]> bs = (List<Object[]>) e[1];
                    o.u16(bs.size());
                    for (Object[] b : bs)
                    {
                        o.u16((Integer) b[0]);
                        o.u8(((int[]) b[2])[0]);
                        o.bytes(((Out) b[1]).toByteArray());
                    }
                }
            }
            return o.toByteArray();
        }
    }

    /**
     * Ops by name: code and argument kinds (s = 16-bit, b = 8-bit, f = 16-bit flag mask placed in
     * the high half of the 32-bit little-endian value, which ops 23/24 shift down by 16).
     */
    static final String[][] OPS = {
        { "camera", "11", "ss" }, { "cameracentre", "12", "ss" }, { "move", "21", "ss" }, { "frame", "22", "b" },
        { "setflags", "23", "f" }, { "clearflags", "24", "f" }, { "event", "38", "ss" },
        { "place", "100", "sss" }, { "sound", "102", "s" }, { "shake", "104", "s" }, { "prompt", "105", "bb" },
        { "apply", "106", "sbb" } };

    static void op(Out o, String[] l) throws IOException
    {
        for (String[] d : OPS)
        {
            if (!d[0].equals(l[0]))
                continue;
            if (l.length - 1 != d[2].length())
                throw new IOException("op " + l[0] + " takes " + d[2].length() + " arguments");
            o.u8(num(d[1]));
            for (int k = 0; k < d[2].length(); k++)
            {
                int v = num(l[k + 1]);
                char c = d[2].charAt(k);
                if (c == 's') o.u16(v);
                else if (c == 'b') o.u8(v);
                else o.u32(v << 16);
            }
            return;
        }
        throw new IOException("unknown op " + l[0]);
    }

    // ---------------------------------------------------------------- sounds

    /**
     * sounds.txt: "<index> midi <note> <ticks>" (a one-note MIDI file), "<index> wav <Hz> <ms>" (an
     * 8 kHz 8-bit mono square wave), and "music <file> <note> <note> ..." (a raw MIDI tune).
     */
    static void readSounds(File f) throws IOException
    {
        for (String[] l : lines(f))
        {
            if (l[0].equals("music"))
            {
                int[] notes = new int[l.length - 2];
                for (int k = 0; k < notes.length; k++)
                    notes[k] = num(l[k + 2]);
                write(new File(outDir, l[1]), midi(notes, 96));
            }
            else if (l[1].equals("midi"))
                packs[13][num(l[0])] = midi(new int[] { num(l[2]) }, num(l[3]));
            else
                packs[13][num(l[0])] = wav(num(l[2]), num(l[3]));
        }
    }

    /** A format-0 MIDI file, 96 ticks per quarter, playing the notes one after another. */
    static byte[] midi(int[] notes, int ticks)
    {
        Out track = new Out();
        track.bytes(new byte[] { 0, (byte) 0xC0, 0 });
        for (int n : notes)
        {
            track.bytes(new byte[] { 0, (byte) 0x90, (byte) n, 100 });
            track.bytes(varLen(ticks));
            track.bytes(new byte[] { (byte) 0x80, (byte) n, 64 });
        }
        track.bytes(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        byte[] t = track.toByteArray();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k' });
        o.writeBytes(new byte[] { (byte) (t.length >>> 24), (byte) (t.length >>> 16), (byte) (t.length >>> 8), (byte) t.length });
        o.writeBytes(t);
        return o.toByteArray();
    }

    static byte[] varLen(int v)
    {
        if (v < 128)
            return new byte[] { (byte) v };
        return new byte[] { (byte) (0x80 | v >> 7), (byte) (v & 0x7F) };
    }

    static byte[] wav(int hz, int ms)
    {
        int n = 8000 * ms / 1000;
        Out o = new Out();
        o.bytes("RIFF".getBytes());
        o.u32(36 + n);
        o.bytes("WAVEfmt ".getBytes());
        o.u32(16);
        o.u16(1);
        o.u16(1);
        o.u32(8000);
        o.u32(8000);
        o.u16(1);
        o.u16(8);
        o.bytes("data".getBytes());
        o.u32(n);
        for (int i = 0; i < n; i++)
            o.u8((i * hz * 2 / 8000) % 2 == 0 ? 0x90 : 0x70);
        return o.toByteArray();
    }
}
