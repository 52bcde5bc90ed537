/*
 * Leaves the player idle while the rivals race for up to 1500 frames, and checks that each
 * finished three laps and stopped. It then finishes the player fourth with the cheat and checks
 * the result screen and that no prize was paid.
 */
package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RivalsTest
{
	@Test
	public void rivalsLapFinishAndStopThenThePlayerComesLastAndGoesBackToTheGarage()
	{
		Phone.startGame();
		Phone.toGarage(50);
		Phone.race(0);
		// Read at the start so the end can show that the rivals' value 29 never changed.
		int laneRadius = RallyGame.cars[1].valueTable[29];

		Phone.waitFor(() -> RallyGame.finishedCount == 3, 1500);
		assertEquals(1, RallyGame.activeCarMask);
		Phone.frames(60);
		for (int i = 1; i < 4; i++)
		{
			SpriteObject rival = RallyGame.cars[i];
			assertEquals(3, rival.valueTable[RallyGame.LAP_COUNT]);
			assertEquals(0, rival.valueTable[RallyGame.SPEED]);
			assertEquals(laneRadius, rival.valueTable[29]);
			assertTrue(rival.valueTable[RallyGame.LAP_TIMES] > 0 && rival.valueTable[RallyGame.LAP_TIMES + 2] > 0);
		}

		// The rivals shove the idle player about, so it is put back below the middle of the line.
		SpriteObject player = RallyGame.cars[0];
		// Just below the middle of the line, in 1/1024 pixel units, facing angle 192, where
		// sinTable is -1024.
		player.setPos((RallyGame.trackObjects[0][1] + 26 - player.frameWidth / 2) * 1024, (RallyGame.trackObjects[0][2] + 10) * 1024);
		player.valueTable[RallyGame.ANGLE] = 192;
		RallyGame.cheatUnlocked = true;
		Phone.finishWithCheat();
		assertEquals("KAYBETT\u0130N\u0130Z!", RallyGame.message);
		assertEquals(3, RallyGame.ranking[0]);

		Phone.reach(RallyGame.GAME_OVER);
		Phone.frames(10);
		assertTrue(Phone.shows("4. OLDUNUZ", 88, 65, 4));
		assertTrue(Phone.shows("\u00d6D\u00dcL KAZANAMADINIZ!", 88, 100, 4));
		// Fourth place pays nothing, so the cash stays at 50.
		assertEquals(50, GameCore.records[0][3]);
		Phone.fire();
		Phone.reach(RallyGame.GARAGE);
	}
}
