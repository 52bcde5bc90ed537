package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PromotionTest
{
	@Test
	public void winningTheFirstFourTracksAtRankZeroPromotes()
	{
		RallyGame game = Phone.startGame();
		RallyGame.cheatUnlocked = true;
		GameCore.records[0][7] = 7;
		Phone.toGarage(100);
		Phone.race(3);
		assertEquals(60, GameCore.records[0][3]);

		game.keyPressed(48);
		game.keyPressed(Phone.key(javax.microedition.lcdui.Canvas.UP));
		Phone.waitFor(() -> RallyGame.finishDelay > 0, 50);
		Phone.frames(1);
		game.keyReleased(48);

		assertEquals(15, GameCore.records[0][7]);
		assertEquals(1, RallyGame.medal);
		assertEquals(1, GameCore.records[0][2]);
		assertEquals(260, GameCore.records[0][3]);
		Phone.reach(RallyGame.WINNER);
		Phone.frames(2);
		assertTrue(Phone.shows("!!TEBR\u0130KLER!!", 88, 65, 4));
		Phone.fire();
		Phone.reach(RallyGame.MENU);
	}
}
