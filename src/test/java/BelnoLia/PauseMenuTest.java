package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseMenuTest
{
	@Test
	public void softKeyPausesTheRaceThenTogglesResumeAndQuitWithConfirmation()
	{
		Phone.startGame();
		GameCore.settings[0] = 1;
		GameCore.settings[1] = 0;
		Phone.toGarage(50);
		Phone.race(0);
		Phone.frames(5);

		Phone.press(-6);
		assertEquals(RallyGame.SETTINGS, RallyGame.screen);
		int raceTime = RallyGame.raceTime;
		Phone.frames(5);
		assertEquals(raceTime, RallyGame.raceTime);
		assertEquals(0, RallyGame.cars[0].valueTable[RallyGame.SPEED]);

		// OTOHIZ on, then DEVAM ET: the same race goes on and the player speeds up with no key held.
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		assertEquals(1, GameCore.settings[1]);
		Phone.action(Canvas.LEFT);
		Phone.fire();
		assertEquals(RallyGame.RACE, RallyGame.screen);
		Phone.frames(10);
		assertTrue(RallyGame.raceTime > raceTime);
		assertTrue(RallyGame.cars[0].valueTable[RallyGame.SPEED] > 0);

		// The sound toggle, then ÇIKIŞ: HAYIR stays in the menu, EVET goes back to the garage.
		Phone.press(-7);
		Phone.action(Canvas.LEFT);
		Phone.action(Canvas.LEFT);
		Phone.fire();
		assertEquals(0, GameCore.settings[0]);
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.fire();
		assertEquals(RallyGame.SETTINGS, RallyGame.screen);
		assertFalse(RallyGame.confirmOpen);
		Phone.fire();
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.reach(RallyGame.GARAGE);
		assertFalse(RallyGame.screenVisited[RallyGame.RACE]);
	}
}
