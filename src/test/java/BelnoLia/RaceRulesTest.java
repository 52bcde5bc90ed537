/*
 * All the tests share one paused race on track 0 with the three rivals moved far off, so only the
 * cars a test places are touched. Each test places the player where it needs it and calls the
 * game's rule methods directly.
 */
package BelnoLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race's rules called on a race of track 0 that the host has paused after its countdown. */
public class RaceRulesTest
{
	static RallyGame game;
	static SpriteObject player;

	@BeforeClass
	public static void pausedRace()
	{
		game = Phone.startGame();
		Phone.toGarage(50);
		Phone.race(0);
		// frames(2) lets at least one frame pass after the pause is set, before the tests begin.
		GameCore.paused = true;
		Phone.frames(2);
		player = RallyGame.cars[0];
		for (int i = 1; i < 4; i++)
			place(RallyGame.cars[i], -1000, -1000);
	}

	/**
	 * Positions are in 1/1024 pixel and setPos takes the corner, so the corner is the centre times
	 * 1024 minus half the bounds. For example, centre 100 with boundWidth 16384 gives (204800 -
	 * 16384) / 2 = 94208, which is 92 pixels.
	 */
	static void place(SpriteObject car, int centerX, int centerY)
	{
		car.setPos((centerX * 2048 - car.boundWidth) / 2, (centerY * 2048 - car.boundHeight) / 2);
	}

	@Test
	public void lapsCountAtWaypointZeroAndTheLastFinishesTheCarAwayFromBothWaypointsIsTheWrongWay()
	{
		place(player, game.waypointX(0), game.waypointY(0));
		String[] messages = {"2 TUR KALDI!!!", "SON TUR!!!"};
		for (int lap = 1; lap <= 3; lap++)
		{
			// Resetting the checkpoint lets the same spot count the next lap.
			player.valueTable[RallyGame.CHECKPOINT] = 0;
			assertEquals(0, game.checkWaypoint(player));
			assertEquals(lap, player.valueTable[RallyGame.LAP_COUNT]);
			assertEquals(1, player.valueTable[RallyGame.CHECKPOINT]);
			if (lap < 3)
				assertEquals(messages[lap - 1], RallyGame.message);
		}
		assertEquals(1, player.valueTable[RallyGame.FINISHED]);
		assertTrue(RallyGame.raceOver);
		assertFalse(game.isCarActive(player));

		player.valueTable[RallyGame.CHECKPOINT] = 1;
		place(player, game.waypointX(RallyGame.waypointCount / 2), game.waypointY(RallyGame.waypointCount / 2));
		assertEquals(1, game.checkWaypoint(player));
		assertEquals(1, player.valueTable[RallyGame.CHECKPOINT]);
	}

	@Test
	public void aLaneKeepsToOneSideOfTheRoadOnTheLegsUpAndDown()
	{
		short[][] lanes = new short[RallyGame.waypointCount][2];
		game.buildLanes(lanes, 12);
		int[] legs = new int[3];
		for (int i = 0; i < RallyGame.waypointCount; i++)
		{
			int next = (i + 1) % RallyGame.waypointCount, dy = Integer.signum(game.waypointY(next) - game.waypointY(i));
			if (game.waypointX(next) != game.waypointX(i))
				continue;
			// On a vertical leg the lane sits 12 units off the waypoint, against the direction of
			// travel: x - 12 going down (dy 1) and x + 12 going up. legs[dy + 1] counts the up and
			// down legs.
			assertEquals("waypoint " + i, game.waypointX(i) - 12 * dy, lanes[i][0]);
			legs[dy + 1]++;
		}
		assertTrue(legs[0] > 0 && legs[2] > 0);
	}

	@Test
	public void trackObjectsSpinTurnOrSlowTheCarThatTouchesThemAndKindZeroDoesNothing()
	{
		for (int kind = 0; kind < 5; kind++)
		{
			for (int i = 1; i < RallyGame.trackObjectCount; i++)
			{
				int frame = RallyGame.trackObjects[i][0] - 15;
				if (RallyGame.tileKinds[frame + 1] != kind)
					continue;
				place(player, RallyGame.trackObjects[i][1] + RallyGame.tileset.getFrameWidth(frame) / 2,
					RallyGame.trackObjects[i][2] + RallyGame.tileset.getFrameHeight(frame) / 2);
				player.valueTable[RallyGame.X] = 1000;
				player.valueTable[RallyGame.ANGLE] = 0;
				player.valueTable[RallyGame.SPIN_STATE] = 0;
				game.checkTileEvents();
				int[] expectedX = {1000, -330, -330, 1000 + RallyGame.sinTable[74], 601};
				assertEquals("kind " + kind, expectedX[kind], player.valueTable[RallyGame.X]);
				assertEquals(kind == 1 || kind == 2 ? 2 : 0, player.valueTable[RallyGame.SPIN_STATE]);
				assertEquals(kind == 3 ? 10 : 0, player.valueTable[RallyGame.ANGLE]);
				// Only the first object of each kind is tried, and a kind with no object on track
				// 0 goes unchecked.
				break;
			}
		}
	}

	@Test
	public void touchingCarsArePushedApartAndTradeHalfTheirVelocity()
	{
		SpriteObject rival = RallyGame.cars[1];
		place(player, 100, 100);
		place(rival, 101, 100);
		player.valueTable[RallyGame.ANGLE] = rival.valueTable[RallyGame.ANGLE] = 0;
		player.valueTable[RallyGame.X] = 2000;
		rival.valueTable[RallyGame.X] = 0;
		// The collision circles follow the new positions only after updateCarCircles, so it runs
		// after each place.
		game.updateCarCircles();
		assertTrue(game.collideCars(player, rival));
		assertTrue(rival.getCenterX() - player.getCenterX() >= 3);
		assertEquals(1000, rival.valueTable[RallyGame.X]);
		assertEquals(0, player.valueTable[RallyGame.X]);

		place(rival, 200, 100);
		game.updateCarCircles();
		assertFalse(game.collideCars(player, rival));
		// Sent back far off so that later tests in the shared race don't touch it.
		place(rival, -1000, -1000);
	}
}
