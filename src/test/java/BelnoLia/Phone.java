package BelnoLia;

import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts a MIDlet of the suite in MicroEmulator's headless 128x128 phone, as the host starts it,
 * holds keys on the game's canvas for whole frames and keeps the last frames it painted.
 */
public class Phone
{
	static final LinkedList<int[]> painted = new LinkedList<>();

	public static void start(String midlet)
	{
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", midlet});
	}

	/** Starts the game MIDlet and waits until its title screen reads keys. */
	public static RallyGame startGame()
	{
		start("BelnoLia.MainMidlet");
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
			BufferedImage frame = (BufferedImage) ((J2SEMutableImage) image).getImage();
			synchronized (painted)
			{
				painted.add(frame.getRGB(0, 0, 128, 128, null, 0, 128));
				if (painted.size() > 40)
					painted.removeFirst();
			}
		});
		reach(RallyGame.TITLE);
		return MainMidlet.gameScreen;
	}

	/** Fails after maxFrames frames, or twice their time if the game stops counting frames. */
	public static void waitFor(BooleanSupplier condition, int maxFrames)
	{
		long deadline = System.currentTimeMillis() + 200L * maxFrames + 2000;
		for (int end = GameCore.frameCounter + maxFrames; !condition.getAsBoolean(); sleep(5))
		{
			if (GameCore.frameCounter > end || System.currentTimeMillis() > deadline)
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

	public static int key(int gameAction)
	{
		return MainMidlet.gameScreen.getKeyCode(gameAction);
	}

	public static void action(int gameAction)
	{
		press(key(gameAction));
	}

	public static void fire()
	{
		action(Canvas.FIRE);
	}

	/** Waits out a fade to the given screen and its five still frames. */
	public static void reach(int screen)
	{
		waitFor(() -> RallyGame.screen == screen && RallyGame.screenVisited[screen] && RallyGame.pauseTicks == 0 && RallyGame.fadeDirection == 0, 100);
	}

	/** From the title: profile 0 starts anew with a name and the cash, and is picked into the garage. */
	public static void toGarage(int cash)
	{
		GameCore.playerNames[0] = "TEST";
		GameCore.records[0] = new int[] {0, 0, 0, cash, 0, 0, 0, 0};
		fire();
		reach(RallyGame.PROFILE);
		fire();
		reach(RallyGame.GARAGE);
	}

	/** From the garage: YARIŞ, the track picked, KATIL, and the countdown waited out. */
	public static void race(int track)
	{
		fire();
		reach(RallyGame.TRACK_SELECT);
		RallyGame.trackIndex = track;
		fire();
		reach(RallyGame.RACE);
		waitFor(() -> RallyGame.countdown == 0, 60);
	}

	/** With the cheat unlocked, holds 0 and up until the player's car crosses the line. */
	public static void finishWithCheat()
	{
		MainMidlet.gameScreen.keyPressed(48);
		MainMidlet.gameScreen.keyPressed(key(Canvas.UP));
		waitFor(() -> RallyGame.finishDelay > 0, 50);
		frames(1);
		MainMidlet.gameScreen.keyReleased(48);
		MainMidlet.gameScreen.keyReleased(key(Canvas.UP));
	}

	/**
	 * True when one of the last frames shows the text in the game's bitmap font as drawTextAt draws
	 * it (layout coordinates, flags 4 and 8 centre it): a glyph block for each character but spaces.
	 */
	public static boolean shows(String text, int x, int y, int alignFlags)
	{
		x = GameCore.scaleX(x) - ((alignFlags & 4) > 0 ? text.length() * 5 / 2 : 0);
		y = GameCore.scaleY(y) - ((alignFlags & 8) > 0 ? 4 : 0) + 4;
		synchronized (painted)
		{
			next: for (int[] frame : painted)
			{
				for (int i = -1; i <= text.length(); i++)
				{
					boolean glyph = i >= 0 && i < text.length() && text.charAt(i) != ' ';
					int px = x + 5 * i + 3;
					if (px >= 0 && px < 128 && ((frame[y * 128 + px] & 0xffffff) == 0x202020) != glyph)
						continue next;
				}
				return true;
			}
		}
		return false;
	}

	public static void clearPainted()
	{
		synchronized (painted)
		{
			painted.clear();
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e) { throw new RuntimeException(e); }
	}
}
