package BelnoLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileTest
{
	@BeforeClass
	public static void title()
	{
		Phone.startGame();
	}

	@Test
	public void nameEntryCreatesAProfileWithItsIconAndFiveCashCancelAndDeleteAskFirst()
	{
		GameCore.playerNames[0] = GameCore.playerNames[1] = GameCore.playerNames[2] = "";
		Phone.fire();
		Phone.reach(RallyGame.PROFILE);

		// Slot 0: B, cursor two on, C then back to B, TAMAM after a new icon.
		Phone.fire();
		Phone.fire();
		for (int action : new int[] {Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.UP})
			Phone.action(action);
		Phone.fire();
		assertEquals("B_B", GameCore.playerNames[0]);
		Phone.action(Canvas.LEFT);
		Phone.fire();
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		assertEquals(0, RallyGame.profileState);
		assertArrayEquals(new int[] {1, 0, 0, 5, 0, 0, 0, 0}, GameCore.records[0]);

		// Slot 1: up wraps to the set's last character, and down steps back onto it from the one
		// before. VAZGEÇ discards the name, and a name of spaces cancels.
		Phone.action(Canvas.DOWN);
		Phone.fire();
		Phone.fire();
		for (int action : new int[] {Canvas.UP, Canvas.UP, Canvas.DOWN})
			Phone.action(action);
		Phone.fire();
		assertEquals("\"", GameCore.playerNames[1]);
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		assertEquals(0, RallyGame.profileState);
		assertEquals("", GameCore.playerNames[1]);
		Phone.action(Canvas.DOWN);
		Phone.fire();
		Phone.fire();
		Phone.fire();
		assertEquals(0, RallyGame.profileState);
		assertEquals("", GameCore.playerNames[1]);

		// SIL on slot 0: HAYIR keeps it, EVET deletes it from the store.
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.fire();
		assertEquals("B_B", GameCore.playerNames[0]);
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		GameCore.loadRecords();
		assertEquals("", GameCore.playerNames[0]);
	}

	@Test
	public void loadRecordsReadsBackWhatSaveRecordsWroteWithNamesCutToEight()
	{
		String[] names = {"ABCDEFGHIJ", "X", ""};
		for (int i = 0; i < 3; i++)
		{
			GameCore.playerNames[i] = names[i];
			for (int j = 0; j < 8; j++)
				GameCore.records[i][j] = 1000 * i + j;
		}
		GameCore.settings = new int[] {0, 1, 0};
		GameCore.saveRecords(false);

		GameCore.playerNames = new String[3];
		GameCore.records = new int[3][8];
		GameCore.settings = new int[3];
		GameCore.loadRecords();
		assertArrayEquals(new String[] {"ABCDEFGH", "X", ""}, GameCore.playerNames);
		assertArrayEquals(new int[] {2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007}, GameCore.records[2]);
		assertArrayEquals(new int[] {0, 1, 0}, GameCore.settings);
	}
}
