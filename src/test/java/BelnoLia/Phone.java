package BelnoLia;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite in MicroEmulator's headless phone, as the host starts it, and holds
 * keys on the game's canvas for whole frames.
 */
public class Phone
{
	public static void start(String midlet)
	{
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", midlet});
	}

	/** Starts the game MIDlet and waits until its title screen reads keys. */
	public static RallyGame startGame()
	{
		start("BelnoLia.MainMidlet");
		waitFor(() -> RallyGame.screen == RallyGame.TITLE && RallyGame.screenVisited[RallyGame.TITLE] && RallyGame.pauseTicks == 0, 100);
		return MainMidlet.gameScreen;
	}

	public static void waitFor(BooleanSupplier condition, int maxFrames)
	{
		for (int end = GameCore.frameCounter + maxFrames; !condition.getAsBoolean(); sleep(5))
		{
			if (GameCore.frameCounter > end)
				throw new AssertionError("not reached in " + maxFrames + " frames");
		}
	}

	public static void frames(int count)
	{
		int end = GameCore.frameCounter + count;
		waitFor(() -> GameCore.frameCounter >= end, count + 50);
	}

	/** Holds the key through at least one whole frame, then lets it go. */
	public static void press(int keyCode)
	{
		MainMidlet.gameScreen.keyPressed(keyCode);
		frames(2);
		MainMidlet.gameScreen.keyReleased(keyCode);
		frames(1);
	}

	public static void action(int gameAction)
	{
		press(MainMidlet.gameScreen.getKeyCode(gameAction));
	}

	public static void fire()
	{
		action(Canvas.FIRE);
	}

	/** Waits out a fade to the given screen and its five still frames. */
	public static void reach(int screen)
	{
		waitFor(() -> RallyGame.screen == screen && RallyGame.screenVisited[screen] && RallyGame.pauseTicks == 0, 100);
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e) { throw new RuntimeException(e); }
	}
}
