/*
 * SpriteSheet: a sheet of modules (rectangles of a picture), frames (modules placed around an origin)
 * and animations (lists of frames), in one or more palettes; a text sheet draws strings instead.
 *
 * Byte layout read by load(data, offset); all numbers little-endian, s16 signed, the rest unsigned:
 *
 *   u8   flags                  bit 0 set = text sheet (see below); other bits 0
 *   u8   paletteCount P         >= 1
 *   u16  moduleCount M
 *   M x  { u16 x, u16 y, u16 w, u16 h }                 module rectangle inside the palette's PNG
 *   u16  frameCount F
 *   F x  { u8 partCount N; N x { u16 module, s16 dx, s16 dy } }
 *                                                       module's top-left at (origin + dx, origin + dy)
 *   u16  animCount A
 *   A x  { u8 count C; C x { u16 frame, u8 duration } } duration in game frames (>= 1)
 *   then, for an image sheet (flags bit 0 clear):
 *   P x  { u32 length; length bytes of a PNG }          palette p = PNG p: same geometry in every PNG,
 *                                                       other colours; transparent pixels allowed
 *   or, for a text sheet (flags bit 0 set):
 *   u8   fontSize               javax.microedition.lcdui.Font size: 8 small, 0 medium, 16 large
 *   P x  { u32 colour }         0x00RRGGBB, the text colour of style p
 *
 * Palettes are chosen with setStyle(p); a palette out of range draws as palette 0. Drawing needs no
 * build call: a palette's PNG is decoded by the first build (buildPalette, buildPalettes) or draw
 * that needs it.
 * getImage(p) returns palette p's whole PNG (pack 0 entry 2: 2 palettes, each a 320x240 picture).
 * Text sheets hold no glyphs: text is drawn with the system Font (proportional face) of fontSize, in
 * the colour of the current style. The small font (pack 0 entry 0) is a text sheet with fontSize 8
 * and 6 palettes, styles 0 normal (white), 1 unused, 2 secondary, 3 positive, 4 negative,
 * 5 headings; the large font (pack 0 entry 1, only digits) is a text sheet with fontSize 16 and at
 * least 1 palette. Text sheets may have M, F and A = 0.
 * Flip flags of the draw calls: bit 0 (value 1) mirrors horizontally, bit 1 (value 2) flips vertically.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
    // drawRegion transforms for the flip flags 0..3: none, mirror X, flip Y, both (= rotate 180)
    static final int[] TRANSFORMS = { 0, 2, 1, 3 };
    static int[] pixelBuffer;
    static int[] params = new int[4];
    static int paramCount;

    byte[] data;
    int pos;
    int[] moduleX;
    int[] moduleY;
    int[] moduleW;
    int[] moduleH;
    // per frame: module, dx, dy for each part
    int[][] frames;
    int[][] animFrames;
    int[][] animDurations;
    int[] pngOffset;
    int[] pngLength;
    Image[] images;
    Font font;
    int[] colours;
    int style;

    /** Allocates the statics; 4096 ints give strips of 12 rows of 320 pixels. */
    static void setup()
    {
        pixelBuffer = new int[4096];
    }

    static void drawPixels(Graphics g, int[] argb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha)
    {
        // Cut to the clip first, as MIDP clips drawRGB: MicroEmulator throws for pixels off its screen.
        int cx = g.getClipX(), cy = g.getClipY();
        int right = Math.min(x + w, cx + g.getClipWidth()), bottom = Math.min(y + h, cy + g.getClipHeight());
        if (x < cx)
        {
            offset += cx - x;
            x = cx;
        }
        if (y < cy)
        {
            offset += (cy - y) * scanlength;
            y = cy;
        }
        if (right > x && bottom > y)
        {
            g.drawRGB(argb, offset, scanlength, x, y, right - x, bottom - y, processAlpha);
        }
    }

    static void setParam(int index, int value)
    {
        params[index] = value;
    }

    /** Sets how many of the params are in use (called with 3, or with 1, 2, 3 in turn). */
    static void setParamCount(int count)
    {
        paramCount = count;
    }

    final int u8()
    {
        return data[pos++] & 0xFF;
    }

    final int u16()
    {
        pos += 2;
        return (data[pos - 2] & 0xFF) | (data[pos - 1] & 0xFF) << 8;
    }

    final int s16()
    {
        return (short) u16();
    }

    final int u32()
    {
        return u16() | u16() << 16;
    }

    /** Reads the tables in the layout described above; PNGs are decoded when first built or drawn. */
    void load(byte[] bytes, int offset) throws Exception
    {
        data = bytes;
        pos = offset;
        int flags = u8();
        int count = u8();
        int n = u16();
        moduleX = new int[n];
        moduleY = new int[n];
        moduleW = new int[n];
        moduleH = new int[n];
        for (int i = 0; i < n; i++)
        {
            moduleX[i] = u16();
            moduleY[i] = u16();
            moduleW[i] = u16();
            moduleH[i] = u16();
        }
        frames = new int[u16()][];
        for (int i = 0; i < frames.length; i++)
        {
            frames[i] = new int[u8() * 3];
            for (int j = 0; j < frames[i].length; j += 3)
            {
                frames[i][j] = u16();
                frames[i][j + 1] = s16();
                frames[i][j + 2] = s16();
            }
        }
        n = u16();
        animFrames = new int[n][];
        animDurations = new int[n][];
        for (int i = 0; i < n; i++)
        {
            animFrames[i] = new int[u8()];
            animDurations[i] = new int[animFrames[i].length];
            for (int j = 0; j < animFrames[i].length; j++)
            {
                animFrames[i][j] = u16();
                animDurations[i][j] = u8();
            }
        }
        int size = Font.SIZE_SMALL;
        if (0 != (flags & 1))
        {
            size = u8();
            colours = new int[count];
            for (int i = 0; i < count; i++)
                colours[i] = u32();
            count = 0;
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
        pngOffset = new int[count];
        pngLength = new int[count];
        images = new Image[count];
        for (int i = 0; i < count; i++)
        {
            pngLength[i] = u32();
            pngOffset[i] = pos;
            pos += pngLength[i];
        }
    }

    /**
     * Builds the images of a palette. A palette is one PNG holding every module, so the module range
     * (first..last, -1 = to the end) is covered by decoding it whole; building again does nothing.
     */
    void buildPalette(int palette, int first, int last, int unused)
    {
        if (palette >= 0 && palette < images.length && null == images[palette])
            images[palette] = Image.createImage(data, pngOffset[palette], pngLength[palette]);
    }

    /** Ends a build; with one decoded PNG per palette there is nothing left to do. */
    void refresh()
    {
    }

    /** Build mode of the next buildPalette (always (0, 1)); PNGs carry their own alpha, so no change. */
    void setAnim(int a, int b)
    {
    }

    /** Builds palettes 0 to count. */
    void buildPalettes(int count)
    {
        for (int i = 0; i <= count; i++)
            buildPalette(i, 0, -1, -1);
    }

    /** Prepares the small font; text is drawn with the system Font, which needs no preparing. */
    void initFont(int n)
    {
    }

    void setStyle(int palette)
    {
        style = palette;
    }

    /** The image of the current style, built if needed; palettes out of range use palette 0. */
    final Image currentImage()
    {
        int p = (style >= 0 && style < images.length) ? style : 0;
        buildPalette(p, 0, -1, -1);
        return (p < images.length) ? images[p] : null;
    }

    /** The whole picture (PNG) of palette i, built if needed; null if there is none. */
    Image getImage(int i)
    {
        buildPalette(i, 0, -1, -1);
        return (i >= 0 && i < images.length) ? images[i] : null;
    }

    int getWidth(int module)
    {
        return (module >= 0 && module < moduleW.length) ? moduleW[module] : 0;
    }

    int getHeight(int module)
    {
        return (module >= 0 && module < moduleH.length) ? moduleH[module] : 0;
    }

    /** Draws a module with its top-left at (x, y), flipped inside its own rectangle. */
    void drawAt(Graphics g, int module, int x, int y, int flags)
    {
        if (module < 0 || module >= moduleW.length)
            return;
        Image img = currentImage();
        if (null != img)
            g.drawRegion(img, moduleX[module], moduleY[module], moduleW[module], moduleH[module], TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame `frame` with its origin at (x, y); flag 1 mirrors it about the origin, flag 2 flips it. */
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB)
    {
        if (frame < 0 || frame >= frames.length)
            return;
        int[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 3)
        {
            int dx = parts[i + 1];
            int dy = parts[i + 2];
            if (0 != (flags & 1))
                dx = -dx - getWidth(parts[i]);
            if (0 != (flags & 2))
                dy = -dy - getHeight(parts[i]);
            drawAt(g, parts[i], x + dx, y + dy, flags);
        }
    }

    /** Draws entry `frame` of animation `anim`. */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unusedA, int unusedB)
    {
        if (anim >= 0 && anim < animFrames.length && frame >= 0 && frame < animFrames[anim].length)
            paintFrame(g, animFrames[anim][frame], x, y, flags, 0, 0);
    }

    /** Number of entries of an animation; 1 for an empty or unknown one, since callers divide by it. */
    int getFrameCount(int anim)
    {
        if (anim < 0 || anim >= animFrames.length || 0 == animFrames[anim].length)
            return 1;
        return animFrames[anim].length;
    }

    /** Game frames that entry `frame` of animation `anim` lasts, at least 1. */
    int getFrameDuration(int anim, int frame)
    {
        if (anim < 0 || anim >= animFrames.length || frame < 0 || frame >= animFrames[anim].length || animDurations[anim][frame] < 1)
            return 1;
        return animDurations[anim][frame];
    }

    /**
     * out = left, top, right, bottom of the frame's parts around its origin, as drawn with these
     * flags; all 0 for an empty or unknown frame. part is always -1 (the whole frame).
     */
    void getFrameBounds(int[] out, int frame, int part, int flags)
    {
        out[0] = out[1] = out[2] = out[3] = 0;
        if (frame < 0 || frame >= frames.length)
            return;
        int[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 3)
        {
            int left = parts[i + 1];
            int top = parts[i + 2];
            int right = left + getWidth(parts[i]);
            int bottom = top + getHeight(parts[i]);
            if (0 == i || left < out[0])
                out[0] = left;
            if (0 == i || top < out[1])
                out[1] = top;
            if (0 == i || right > out[2])
                out[2] = right;
            if (0 == i || bottom > out[3])
                out[3] = bottom;
        }
        if (0 != (flags & 1))
        {
            int left = out[0];
            out[0] = -out[2];
            out[2] = -left;
        }
        if (0 != (flags & 2))
        {
            int top = out[1];
            out[1] = -out[3];
            out[3] = -top;
        }
    }

    /** getFrameBounds of entry `frame` of animation `anim`. */
    void getBounds(int[] out, int anim, int frame, int part, int flags)
    {
        if (anim >= 0 && anim < animFrames.length && frame >= 0 && frame < animFrames[anim].length)
            getFrameBounds(out, animFrames[anim][frame], part, flags);
        else
            out[0] = out[1] = out[2] = out[3] = 0;
    }

    int getLineHeight()
    {
        return font.getHeight();
    }

    int linesForHeight(int height)
    {
        return height / font.getHeight();
    }

    /** Sets the font and the colour of the current style on g (style out of range: style 0). */
    final void useStyle(Graphics g)
    {
        g.setFont(font);
        if (null != colours && colours.length > 0)
            g.setColor(colours[(style >= 0 && style < colours.length) ? style : 0]);
    }

    /**
     * Draws one line at (x, y) by the Graphics anchor: HCENTER/RIGHT measure x from the middle/end
     * of the text, VCENTER/BOTTOM y from the middle/bottom of the line (placed by hand, since
     * Graphics.drawString refuses VCENTER); 0 is TOP | LEFT.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        useStyle(g);
        if (0 != (anchor & Graphics.HCENTER))
            x -= font.stringWidth(s) / 2;
        else if (0 != (anchor & Graphics.RIGHT))
            x -= font.stringWidth(s);
        if (0 != (anchor & Graphics.VCENTER))
            y -= font.getHeight() / 2;
        else if (0 != (anchor & Graphics.BOTTOM))
            y -= font.getHeight();
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Wraps chars offset..offset+length at maxWidth pixels, after the last space that fits where
     * there is one, and at '\n' (each '\n' ends a line, so
     * "\n\n" gives an empty line) and returns the number of lines. Fills out[i] with the width of
     * line i while i < out.length (out may be null). With g not null it also draws each line, its
     * top at y + i * line height and x placed by the horizontal part of anchor, in the current style.
     */
    final int wrap(char[] text, int offset, int length, int maxWidth, int[] out, Graphics g, int x, int y, int anchor)
    {
        int end = offset + length;
        int start = offset;
        int lines = 0;
        while (true)
        {
            int width = 0;
            int i = start;
            int space = -1;
            int spaceWidth = 0;
            while (i < end && '\n' != text[i])
            {
                int w = font.charWidth(text[i]);
                if (i > start && width + w > maxWidth)
                {
                    // A line full of words breaks at its last space, so words stay whole.
                    if (space > start && ' ' != text[i])
                    {
                        i = space;
                        width = spaceWidth;
                    }
                    break;
                }
                if (' ' == text[i])
                {
                    space = i;
                    spaceWidth = width;
                }
                width += w;
                i++;
            }
            if (null != out && lines < out.length)
                out[lines] = width;
            if (null != g)
            {
                int lineX = x;
                if (0 != (anchor & Graphics.HCENTER))
                    lineX -= width / 2;
                else if (0 != (anchor & Graphics.RIGHT))
                    lineX -= width;
                g.drawChars(text, start, i - start, lineX, y + lines * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            lines++;
            if (i >= end)
                return lines;
            start = ('\n' == text[i] || ' ' == text[i]) ? i + 1 : i;
        }
    }

    /** Line count of the text wrapped at maxWidth, exactly as drawWrapped wraps it; out gets the line widths. */
    int wrapLines(char[] text, int offset, int length, int maxWidth, int[] out)
    {
        return wrap(text, offset, length, maxWidth, out, null, 0, 0, 0);
    }

    /**
     * Draws s wrapped at width and returns its whole line count, drawn or clipped. Each line is
     * placed horizontally by anchor; the block's top is at y (TOP), its middle at y (VCENTER) or its
     * bottom at y (BOTTOM).
     */
    int drawWrapped(Graphics g, String s, int x, int y, int anchor, int width)
    {
        char[] text = s.toCharArray();
        int lines = wrap(text, 0, text.length, width, null, null, 0, 0, 0);
        if (0 != (anchor & Graphics.VCENTER))
            y -= lines * font.getHeight() / 2;
        else if (0 != (anchor & Graphics.BOTTOM))
            y -= lines * font.getHeight();
        useStyle(g);
        return wrap(text, 0, text.length, width, null, g, x, y, anchor);
    }
}
