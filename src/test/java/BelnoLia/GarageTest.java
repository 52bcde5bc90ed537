/*
 * Starts the game once for both tests. One test unlocks the cheat and buys a car and engine levels
 * in profile 0's garage, checking the cash each time; the other checks formatMoney.
 */
package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GarageTest
{
	static RallyGame game;

	@BeforeClass
	public static void title()
	{
		game = Phone.startGame();
	}

	@Test
	public void cheatCashThenShopAndUpgradesTakeTheirPriceRefuseTheTooPoorAndStopAtLevelTwo()
	{
		for (int digit : new int[] {7, 2, 7, 7, 7, 2, 9, 9, 9, 9, 4, 4, 4, 8})
			Phone.press(48 + digit);
		assertTrue(RallyGame.cheatUnlocked);
		Phone.toGarage(299);
		// The array toGarage put in records[0]: [1] is the car, [3] the cash, [4] the engine
		// level.
		int[] save = GameCore.records[0];

		// Car 1 costs 300: refused at 299, bought after 0 adds 20.
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.frames(8);
		assertTrue(Phone.shows("YETERL\u0130 PARANIZ YOK!", 88, 120, 4));
		Phone.fire();
		assertEquals(0, save[1]);
		// With the cheat on, keypad 0 adds 20: 299 + 20 = 319, and the 300 car then leaves 19.
		Phone.press(48);
		assertEquals(319, save[3]);
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.fire();
		assertEquals(1, save[1]);
		assertEquals(19, save[3]);

		// The engine of car 1: 250 refused at 19, then 250 and 750 up to level 2, where nothing is sold.
		Phone.action(Canvas.RIGHT);
		Phone.action(Canvas.RIGHT);
		Phone.fire();
		Phone.fire();
		assertEquals(0, save[4]);
		// 1000 is exactly 250 + 750, so both engine levels bring the cash to 0.
		save[3] = 1000;
		Phone.fire();
		Phone.fire();
		assertEquals(2, save[4]);
		assertEquals(0, save[3]);
		save[3] = 100000;
		Phone.fire();
		assertEquals(100000, save[3]);
		Phone.press(-7);
		// Reloading gives 2 back, so the level had already reached the record store.
		save[4] = 0;
		GameCore.loadRecords();
		assertEquals(2, GameCore.records[0][4]);
	}

	@Test
	public void formatMoneyPutsADotBeforeEachGroupOfThreeDigits()
	{
		// The shown sum is ten times the argument with a dot before each group of three digits:
		// 12345 becomes 123450, shown as 123.450$.
		assertEquals("50$", game.formatMoney(5));
		assertEquals("1.000$", game.formatMoney(100));
		assertEquals("123.450$", game.formatMoney(12345));
		assertEquals("1.000.000$", game.formatMoney(100000));
		assertEquals("25.000.000$", game.formatMoney(2500000));
	}
}
