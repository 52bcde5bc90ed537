/*
 * Starts the game and checks that the title screen is current, with its tables, font image and
 * sounds loaded, then that FIRE leads to the profiles.
 */
package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest
{
	@Test
	public void gameReachesTitleWithItsTablesFontsAndSoundsThenEnterLeadsToProfiles()
	{
		RallyGame game = Phone.startGame();

		assertSame(game, Display.getDisplay(GameCore.midlet).getCurrent());
		// A quarter turn is 64 steps and sines are scaled by 1024, so a full turn is 256 steps.
		assertEquals(1024, RallyGame.sinTable[64]);
		assertEquals(-1024, RallyGame.sinTable[192]);
		assertEquals(32, RallyGame.atanTable[45]);
		assertEquals(0, RallyGame.atanTable[64]);
		assertNotNull(GameCore.getImage(RallyGame.fontImageId));
		assertEquals("fonts", GameCore.imageNames[RallyGame.fontImageId]);
		for (int i = 0; i < 7; i++)
			assertNotNull(GameCore.sounds[i]);
		assertNull(GameCore.sounds[7]);

		Phone.fire();
		Phone.reach(RallyGame.PROFILE);
	}
}
