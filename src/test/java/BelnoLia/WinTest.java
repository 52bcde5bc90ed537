/*
 * Wins track 0 with the cheat from 50 cash, then checks the prize, the won mask, the result
 * screen, and that both values reached the record store.
 */
package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest
{
	@Test
	public void playerFinishingFirstGetsThePrizeAndTheWonTrackThenTheResultAndTheGarage()
	{
		Phone.startGame();
		RallyGame.cheatUnlocked = true;
		Phone.toGarage(50);
		Phone.race(0);

		Phone.finishWithCheat();

		assertEquals(1, RallyGame.finishedCount);
		assertEquals(0, RallyGame.ranking[0]);
		assertEquals("KAZANDINIZ!!!", RallyGame.message);
		// Track 0 pays 5, and records[0][7] gets bit 0.
		assertEquals(55, GameCore.records[0][3]);
		assertEquals(1, GameCore.records[0][7]);

		Phone.reach(RallyGame.GAME_OVER);
		Phone.frames(2);
		assertTrue(Phone.shows("1. OLDUNUZ", 88, 65, 4));
		Phone.fire();
		Phone.reach(RallyGame.GARAGE);

		// Zeroed so that the reload shows the saved value.
		GameCore.records[0][3] = 0;
		GameCore.loadRecords();
		assertEquals(55, GameCore.records[0][3]);
		assertEquals(1, GameCore.records[0][7]);
	}
}
