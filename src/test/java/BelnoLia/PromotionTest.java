/*
 * Wins track 3 with the cheat once tracks 0 to 2 count as won, then checks the rank, the prize and
 * the PROMOTION screen.
 */
package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PromotionTest
{
	@Test
	public void winningTheFirstFourTracksAtRankZeroPromotes()
	{
		Phone.startGame();
		RallyGame.cheatUnlocked = true;
		Phone.toGarage(100);
		// 7 has bits 0 to 2 set; winning track 3 adds bit 3, which makes 15.
		GameCore.records[0][7] = 7;
		Phone.race(3);
		// Joining took 40 of the 100; the win then pays 200, giving 260.
		assertEquals(60, GameCore.records[0][3]);

		Phone.finishWithCheat();

		assertEquals(15, GameCore.records[0][7]);
		assertEquals(1, RallyGame.medal);
		assertEquals(1, GameCore.records[0][2]);
		assertEquals(260, GameCore.records[0][3]);
		Phone.reach(RallyGame.PROMOTION);
		Phone.frames(2);
		assertTrue(Phone.shows("!!TEBR\u0130KLER!!", 88, 65, 4));
		Phone.fire();
		Phone.reach(RallyGame.GARAGE);
	}
}
