import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts KoDHX the way the host does (MicroEmulator, headless, a 320x240 phone, memory record store) and drives it: the game's
 * classes are reached through the MIDlet's class loader, which is the one that finds the game's resources.
 */
public class GameHarness
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final MIDlet midlet;
    public final Class game;
    public final Canvas canvas;

    private GameHarness(MIDlet midlet, Canvas canvas) throws Exception
    {
        this.midlet = midlet;
        this.canvas = canvas;
        this.game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** Starts the MIDlet in this JVM once; later calls return the same running game. */
    public static synchronized GameHarness start() throws Exception
    {
        if (running == null)
        {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable()
            {
                public void run()
                {
                    Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "320", "240", "KoDHX" });
                }
            });
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end)
            {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                // Display.getDisplay only once the game has made its display: an earlier call makes a second one.
                boolean shown = m != null && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null;
                Object current = shown ? Display.getDisplay(m).getCurrent() : null;
                if (current instanceof Canvas)
                {
                    running = new GameHarness(m, (Canvas) current);
                    break;
                }
                Thread.sleep(50);
            }
            if (running == null)
            {
                throw new IllegalStateException("KoDHX did not start");
            }
        }
        return running;
    }

    private static GameHarness running;

    /** Goes through the start-up picture, answers the sound question and waits for the title (scene 4). */
    public GameHarness toTitle(boolean sound) throws Exception
    {
        waitUntil("sound question", new Check()
        {
            public boolean ok() throws Exception
            {
                return getInt("sceneId") == 0 && getInt("stateId") == 111;
            }
        }, 10000);
        press(sound ? FIRE : RIGHT_SOFT);
        return waitFor(4, 20000);
    }

    public Object get(String name) throws Exception
    {
        return field(name).get(null);
    }

    public int getInt(String name) throws Exception
    {
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) throws Exception
    {
        field(name).set(null, value);
    }

    private Field field(String name) throws Exception
    {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a GameCanvas method (static or on the canvas) by name and argument count. */
    public Object call(String name, Object... args) throws Exception
    {
        for (Class c = game; c != null; c = c.getSuperclass())
        {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
            {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
                {
                    methods[i].setAccessible(true);
                    try
                    {
                        return methods[i].invoke(canvas, args);
                    }
                    catch (IllegalArgumentException wrongTypes)
                    {
                        // an overload with other parameter types: try the next
                    }
                }
            }
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    /** Presses and releases a phone key as the host delivers it, holding it for two game frames. */
    public void press(int keyCode) throws Exception
    {
        hold(keyCode);
        sleep(250);
        release(keyCode);
        sleep(150);
    }

    public void hold(int keyCode) throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    public void release(int keyCode) throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    public GameHarness waitFor(final int scene, long millis) throws Exception
    {
        waitUntil("scene " + scene, new Check()
        {
            public boolean ok() throws Exception
            {
                return getInt("sceneId") == scene;
            }
        }, millis);
        return this;
    }

    /** Waits until a GameCanvas int field holds the value. */
    public void until(final String field, final int value) throws Exception
    {
        waitUntil(field + " " + value, new Check()
        {
            public boolean ok() throws Exception
            {
                return getInt(field) == value;
            }
        }, 8000);
    }

    /** Waits for frames to pass with the loop's frame period (framePeriod, 83 ms) cut to 5 ms meanwhile. */
    public void fast(String what, Check check) throws Exception
    {
        set("framePeriod", Integer.valueOf(5));
        try
        {
            waitUntil(what, check, 10000);
        }
        finally
        {
            set("framePeriod", Integer.valueOf(83));
        }
    }

    /** Holds the run loop between frames (the flag the MIDlet's pause raises), so setup calls don't race it. */
    public void holdLoop() throws Exception
    {
        set("canvasSuspended", Boolean.TRUE);
        sleep(250);
    }

    public void resumeLoop() throws Exception
    {
        set("canvasSuspended", Boolean.FALSE);
    }

    /** A field of one of the game's objects, made accessible. */
    public static Field field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs one frame of the held game into a Recorder. */
    public Recorder frame() throws Exception
    {
        Recorder g = new Recorder();
        holdLoop();
        try
        {
            call("drawScene", g);
        }
        finally
        {
            resumeLoop();
        }
        return g;
    }

    /** Keeps the texts drawn ("|text|text|") and the widths of the narrowed clips (the HUD bars' fills). */
    public static class Recorder extends Graphics
    {
        public final StringBuffer texts = new StringBuffer("|");
        public final StringBuffer clips = new StringBuffer();

        public void drawString(String s, int x, int y, int anchor)
        {
            texts.append(s).append('|');
        }

        public void setClip(int x, int y, int w, int hh)
        {
            if (w != 320)
            {
                clips.append(x).append(',').append(y).append(',').append(w).append(' ');
            }
        }

        public void setColor(int rgb)
        {
        }

        public void setColor(int r, int gr, int b)
        {
        }

        public int getColor()
        {
            return 0;
        }

        public void setFont(Font font)
        {
        }

        public int getClipX()
        {
            return 0;
        }

        public int getClipY()
        {
            return 0;
        }

        public int getClipWidth()
        {
            return 320;
        }

        public int getClipHeight()
        {
            return 240;
        }

        public void fillRect(int x, int y, int w, int hh)
        {
        }

        public void drawRect(int x, int y, int w, int hh)
        {
        }

        public void drawLine(int x1, int y1, int x2, int y2)
        {
        }

        public void drawImage(Image img, int x, int y, int anchor)
        {
        }

        public void drawRegion(Image img, int sx, int sy, int w, int hh, int t, int x, int y, int anchor)
        {
        }

        public void drawRGB(int[] argb, int off, int scan, int x, int y, int w, int hh, boolean alpha)
        {
        }
    }

    public interface Check
    {
        boolean ok() throws Exception;
    }

    public void waitUntil(String what, Check check, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (scene " + getInt("sceneId") + ", state "
                        + getInt("stateId") + ")");
            }
            Thread.sleep(40);
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
