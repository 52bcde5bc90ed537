/*
 * Loads the road and the objects of each of the ten tracks with loadMap. The road must close into
 * a loop of touching tiles inside the map, and the objects must use frames of the track's tileset
 * and cover every kind it has.
 */
package BelnoLia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest
{
	@Test
	public void everyTracksMapsLoadIntoAClosedLoopWithObjectsOfItsTileset()
	{
		RallyGame game = Phone.startGame();
		short[][] road = new short[100][3], objects = new short[100][3];

		for (int track = 0; track < 10; track++)
		{
			RallyGame.trackIndex = track;
			// The last row loadMap fills holds the map's extent rather than a tile, so it is left
			// out of the count.
			int tiles = game.loadMap(1, road) - 1;
			assertTrue(tiles > 3);
			assertTrue("the loop leaves tile 0 upward", road[1][2] < road[0][2]);
			for (int i = 0; i < tiles; i++)
			{
				// Each row is [road rect, x, y]; the modulo pairs the last tile with tile 0, which
				// closes the loop.
				short[] a = road[i], b = road[(i + 1) % tiles];
				assertTrue("tile " + i + " of track " + track + " touches the next",
					a[1] <= b[1] + width(b) && b[1] <= a[1] + width(a) && a[2] <= b[2] + height(b) && b[2] <= a[2] + height(a));
				assertTrue(a[1] + width(a) <= road[tiles][1] && a[2] + height(a) <= road[tiles][2]);
			}

			int count = game.loadMap(2, objects);
			int tileset = RallyGame.trackTable[track][RallyGame.TRACK_TILESET_ID];
			boolean[] kinds = new boolean[5];
			for (int i = 1; i < count; i++)
			{
				// Object ids start 15 above the tileset's frames, and each frame's kind is read
				// from tileFlagsTable at frame + 1.
				int frame = objects[i][0] - 15;
				assertTrue(frame >= 0 && frame < RallyGame.tilesetRects[tileset].length);
				kinds[RallyGame.tileFlagsTable[tileset][frame + 1]] = true;
			}
			for (int frame = 0; frame < RallyGame.tilesetRects[tileset].length; frame++)
				assertTrue("every active kind of the tileset stands on track " + track, kinds[RallyGame.tileFlagsTable[tileset][frame + 1]]);
		}
	}

	static int width(short[] tile)
	{
		return RallyGame.roadRects[tile[0]][2] - RallyGame.roadRects[tile[0]][0];
	}

	static int height(short[] tile)
	{
		return RallyGame.roadRects[tile[0]][3] - RallyGame.roadRects[tile[0]][1];
	}
}
