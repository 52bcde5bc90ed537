/*
 * Brings profile 0 to the track screen. For each refusal rule it sets the progress fields, checks
 * the drawn message, and checks that FIRE keeps the screen and the cash; track 9 is then joined.
 */
package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackSelectTest
{
	int[] save;

	@Test
	public void eachRuleRefusesWithItsMessageAndKatilTakesTheFeeAndSavesIt()
	{
		Phone.startGame();
		Phone.toGarage(29999);
		save = GameCore.records[0];
		Phone.fire();
		Phone.reach(RallyGame.TRACK_SELECT);

		refuses(4, 0, 0, 0, 0, "TECR\u00dcBENIZ YETERLI DE\u011eIL!");
		refuses(8, 2, 2, 2, 0, "ARABA 3 GEREKL\u0130!");
		refuses(9, 2, 3, 1, 0, "TAM ARABA 3 GEREKL\u0130!");
		refuses(9, 2, 3, 2, 255, "1.\u00dcNVAN YARI\u015eINI KAZANIN!");
		refuses(9, 2, 3, 2, 511, "YETERL\u0130 PARANIZ YOK!");

		// Track 9's fee is 30000 here: 30005 leaves 5, which loadRecords then reads back.
		save[3] = 30005;
		Phone.fire();
		Phone.reach(RallyGame.RACE);
		assertEquals(5, save[3]);
		save[3] = 0;
		GameCore.loadRecords();
		assertEquals(5, GameCore.records[0][3]);
	}

	void refuses(int track, int rank, int car, int upgrades, int won, String message)
	{
		RallyGame.trackIndex = track;
		save[2] = rank;
		save[1] = car;
		save[4] = save[5] = save[6] = upgrades;
		save[7] = won;
		Phone.frames(1);
		// Cleared so that only frames painted after the new fields are searched for the message.
		Phone.clearPainted();
		Phone.frames(8);
		assertTrue(message, Phone.shows(message, 88, 100, 4));
		Phone.fire();
		Phone.frames(3);
		assertEquals(RallyGame.TRACK_SELECT, RallyGame.screen);
		assertEquals(29999, save[3]);
	}
}
