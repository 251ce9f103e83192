import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KoDHX extends MIDlet
{
	static KoDHX instance;

	static GameCanvas canvas = null;

	static Display display = null;

	public KoDHX()
	{
		// Keeps the running MIDlet reachable from static code elsewhere in the game.
		instance = this; // Save instance of the game as static variable to
							// refer to.
	}

	public final void startApp()
	{
		if (display == null)
		{
			display = Display.getDisplay(this);
		}
		if (canvas == null) // If canvas wasn't launched before, launch it just
							// once.
		{
			// Created only on the first start; later startApp calls come after a pause and reuse
			// it.
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			new Thread(canvas).start(); // Start with a separate thread that runs
										// the canvas.
		}
		else
		{ // if already launched, resume it because it was paused
			display.setCurrent(canvas);
			canvas.resume();
		}
	}

	public final void pauseApp() // Called when the application is paused.
	{
		notifyPaused();
		canvas.pause();
	}

	public final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			// Resources are freed and the stop flag raised before destroy so the canvas thread can
			// exit cleanly.
			GameCanvas.releaseResources();
			GameCanvas.setStopped(true);
			canvas.destroy();
		}
		notifyDestroyed();
	}
}
