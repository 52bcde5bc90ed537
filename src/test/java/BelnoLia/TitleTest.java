package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest
{
	@Test
	public void soundToggleHelpPagesAndHostPauseThenExitSavesAndEndsTheMidlet()
	{
		RallyGame game = Phone.startGame();
		int sound = GameCore.settings[0];
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		assertEquals(1 - sound, GameCore.settings[0]);
		Phone.frames(2);
		assertTrue(Phone.shows(RallyGame.soundLabels[1 - sound], 88, 169, 4));

		// YARDIM: >> stops at the tenth page, << at the first, the soft key goes back.
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.reach(RallyGame.HELP);
		for (int i = 0; i < 10; i++)
			Phone.fire();
		assertEquals(9, RallyGame.menuScroll);
		assertEquals(0, RallyGame.menuIndex);
		Phone.frames(2);
		assertTrue(Phone.shows(TextResources.texts[63], 10, 57, 0));
		for (int i = 0; i < 10; i++)
			Phone.fire();
		assertEquals(0, RallyGame.menuScroll);
		assertEquals(1, RallyGame.menuIndex);
		Phone.press(-7);
		Phone.reach(RallyGame.TITLE);

		// Hidden by the host, the game shows the key prompt and runs no screen until a key.
		Display display = Display.getDisplay(GameCore.midlet);
		display.setCurrent(new Form("host"));
		Phone.sleep(300);
		display.setCurrent(game);
		Phone.frames(5);
		assertTrue(RallyGame.pausePrompt);
		assertTrue(Phone.shows("B\u0130R TU\u015eA BASIN...", 88, 104, 12));
		Phone.action(Canvas.LEFT);
		assertFalse(RallyGame.pausePrompt);

		// ÇIKIŞ: the settings are saved and the host is back in its launcher.
		assertEquals(3, RallyGame.menuIndex);
		game.keyPressed(Phone.key(Canvas.FIRE));
		Phone.sleep(500);
		assertFalse(GameCore.running);
		assertNotSame(GameCore.midlet, MIDletBridge.getCurrentMIDlet());
		GameCore.settings[0] = sound;
		GameCore.loadRecords();
		assertEquals(1 - sound, GameCore.settings[0]);
	}
}
