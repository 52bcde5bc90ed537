/*
 * Runs a top-down rally racing game as a GameCore subclass. renderFrame is called once per frame
 * and dispatches on the static screen id to a run method for that screen. Each run method
 * initialises itself when its screenVisited flag is false, then handles fades, menus and input;
 * screens change through scheduleFadeOut followed by setScreen. Race state lives in static tables
 * and in each car's valueTable, indexed by the byte constants X to SAFE_Y. loadTrack and startRace
 * prepare a race, and runRace then drives steerCar, findRoadTile, moveCar, the collision and tile
 * checks, checkWaypoint and checkRaceFinish every frame. Angles use 256 steps per turn, and sines,
 * velocities and positions are fixed point scaled by 1024.
 */
package BelnoLia;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public class RallyGame extends GameCore {

	// screens
	public static final int START = 0;
	public static final int TITLE = 1;
	public static final int PROFILE = 2;
	public static final int GARAGE = 3;
	public static final int TRACK_SELECT = 4;
	public static final int RACE = 5;
	public static final int SETTINGS = 6;
	public static final int GAME_OVER = 7;
	public static final int PROMOTION = 8;
	public static final int CHAMPION = 9;
	public static final int HELP = 10;

	/**
	 * Set by onPause. While it is true, renderFrame draws only the prompt box and does not run the
	 * current screen until some key is held.
	 */
	public static boolean pausePrompt = false;
	/**
	 * Current screen id from the constants above; renderFrame switches on it, and setScreen and
	 * loadResources change it.
	 */
	public static int screen = 0;
	/**
	 * Indexed by screen id. A false entry makes that screen's run method call its init method on
	 * the next frame. setScreen with resetVisited clears the entry of the screen being left, so
	 * that screen starts fresh the next time. RACE keeps its flag across the SETTINGS detour, so
	 * the race resumes where it stopped.
	 */
	public static boolean[] screenVisited = new boolean[16];

	// fonts
	public static final int FONT_SIZE = 8;
	public static final int FONT_SMALL = 0;
	public static final int FONT_BIG = 1;
	/**
	 * The bitmap font's characters in the order of its glyphs; the space draws nothing.
	 */
	public static final String GLYPHS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u011e\u0130\u00d6\u015e\u00dc$0123456789.,:;!?()<>/*-+\\_\'\"";
	/**
	 * FONT_SIZE is also the bitmap glyph height in pixels.
	 */
	public static final Font[] fonts = {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
	};

	/**
	 * Sine over 256 angle steps, scaled to plus or minus 1024. Entries 256 to 319 repeat entries 0
	 * to 63, so sinTable[64 + angle] gives the cosine for any angle from 0 to 255 without
	 * wrapping. Filled by loadSinTable.
	 */
	public static final short[] sinTable = new short[320];
	/**
	 * Indexed by ratio / 16 in atan2Approx; 65 entries cover ratios 0 to 1024.
	 */
	public static final byte[] atanTable = new byte[65];

	// fade
	public static int fadeDirection = 0;
	/**
	 * Width in pixels of each black stripe in renderFrame's fade, from 0 to 8. The stripes start
	 * every 8 pixels, so a width of 8 covers the screen.
	 */
	public static int fadeLevel = 0;
	/**
	 * Frames a screen waits after a fade is scheduled before it reads input or acts on
	 * fadeDirection. Both schedule methods set it to 5.
	 */
	public static int pauseTicks = 0;

	// graphics
	public static int fontImageId, carSpriteId = -1, garageMode, garageIndex, playerSave[];

	// common sprites
	public static SpriteObject roadTiles;
	/**
	 * Index 0 is the player and 1 to 3 are the rivals. initGame creates each one with a 100-entry
	 * lanePoints array and a 40-entry valueTable.
	 */
	public static SpriteObject[] cars = new SpriteObject[4];
	public static SpriteObject icons, tileset;
	public static SpriteObject ranks, prizes;
	// track preview sprites
	public static SpriteObject[] trackSprites = new SpriteObject[2];
	public static SpriteObject currentTrackSprite;

	// track
	public static int trackIndex, unlockedTracks, entryFee;


	/**
	 * finishDelay counts down after the player crosses the line, and runRace fades out when it
	 * reaches 1. countdown is the number of frames left before the start. messageTimer is how many
	 * more frames message is drawn.
	 */
	public static int finishDelay, countdown, messageTimer;
	public static String message = "";

	/**
	 * [car][circle][x, y, radius] in pixels. updateCarCircles rebuilds it each frame and
	 * collideCars reads it.
	 */
	public static int[][][] carCircles = new int[4][3][3];
	public static boolean cheatUnlocked = false;
	/**
	 * Bit n of activeCarMask stays set while car n is racing. It is cleared when the car completes
	 * its laps; after that the car no longer counts steps or laps, and a rival stops accelerating.
	 * raceTime grows by 6 per frame after the countdown.
	 */
	public static int raceTime, activeCarMask, finishedCount;
	/**
	 * When set, the next setScreen raises the saved cash playerSave[3] to at least 1, writes the
	 * records and clears the flag.
	 */
	public static boolean saveOnExit;
	public static boolean raceOver;

	/**
	 * Indices into each car's valueTable. X and Y are the velocity and SPEED its magnitude, all in
	 * 1024ths of a pixel per frame. ANGLE is the heading and DIRECTION the direction of travel,
	 * both in 256ths of a turn. Entries from LAP_TIMES onward hold one time per lap, and entry 29
	 * holds the squared lane-point radius set in startRace.
	 */
	static final byte
	X = 0,
	Y = 1,
	ANGLE = 2,
	DIRECTION = 3,
	MAX_SPEED = 4,
	SHIFT_SPEED = 5,
	LOW_ACCEL = 6,
	HIGH_ACCEL = 7,
	BRAKING = 8,
	GRIP = 9,
	TURN_RATE = 10,
	CUR_ACCEL = 11,
	SPIN = 12,
	CONTROL = 13,
	ROAD_TILE = 14,
	SPEED = 15,
	CHECKPOINT = 16,
	PASSED_CHECKPOINT = 17,
	STEP_COUNT = 19,
	LAP_COUNT = 22,
	LAP_TIMES = 23,
	SPIN_STATE = 30,
	FINISHED = 31,
	SAFE_X = 32,
	SAFE_Y = 33;


	/**
	 * Column indices into a trackTable row. pickRivalStats reads columns 7 to 9, one per rival.
	 */
	static final int TRACK_COST = 0,
			TRACK_PRIZE1 = 1,
			TRACK_PRIZE2 = 2,
			TRACK_LAPS = 3,
			TRACK_COLOR = 4,
			TRACK_TILESET_ID = 5,
			TRACK_DECEL = 6,
			TRACK_RIVAL1 = 7;

	/**
	 * One name per trackTable row. Its length of 10 is the track count, and half of it splits the
	 * tracks between the two preview sprite sheets.
	 */
	public static final String[] cityNames = {"\u0130ZM\u0130T", "KAH\u0130RE", "BERL\u0130N", "MOSKOVA", "PAR\u0130S", "MADR\u0130D", "ROMA", "NAIROB\u0130", "SAN FRANCISCO", "\u0130STANBUL"};

	/**
	 * [car][level] rows: MAX_SPEED, SHIFT_SPEED, LOW_ACCEL, HIGH_ACCEL, BRAKING and GRIP, in
	 * setCarStats order.
	 */
	public static final short[][][] carStats = {
		{{10240, 8192, 800, 300, 400, 700}, {11264, 9216, 1000, 350, 600, 850}, {12288, 10240, 1200, 400, 800, 1000}},
		{{11264, 9216, 1100, 350, 600, 900}, {12288, 10240, 1300, 400, 800, 1200}, {13312, 11264, 1500, 450, 1000, 1400}},
		{{12288, 10240, 1250, 400, 800, 1250}, {13312, 11264, 1500, 450, 1000, 1500}, {14336, 12288, 1750, 500, 1200, 1750}},
		{{13312, 11264, 1600, 450, 1000, 1600}, {14336, 12288, 1800, 500, 1200, 1800}, {15360, 12288, 2000, 525, 1400, 2000}}
	};
	/**
	 * Heading change per frame, in 256ths of a turn, for each car tier.
	 */
	public static final byte[] carTurnRates = {7, 8, 9, 10};
	/**
	 * Purchase price of each car tier, in the units of playerSave[3]; formatMoney displays these
	 * amounts multiplied by ten.
	 */
	public static final short[] prices = {0, 300, 3000, 30000};
	/**
	 * [car][current level 0..1][part], with parts in the order engine, brakes, tyres, as in the
	 * upgrade menu. Level 2 is the cap, so there is no price row for it.
	 */
	public static final short[][][] garagePrices = {
		{{25, 10, 15}, {75, 30, 45}},
		{{250, 100, 150}, {750, 300, 450}},
		{{2500, 1000, 1500}, {7500, 3000, 4500}},
		{{5000, 2000, 3000}, {15000, 6000, 9000}}
	};
	/**
	 * One row per track with columns named by the TRACK_ constants: entry fee, first and second
	 * prize, laps, background colour, tileset id, coasting deceleration, then the rival strengths.
	 */
	public static final int[][] trackTable = {
		{0, 5, 3, 3, 0xff59c835, 0, 200, 0, 0, 0, 0},
		{4, 20, 10, 3, 0xffad5723, 1, 200, 25, 60, 30, 40},
		{10, 50, 25, 3, 0xffc9c7dd, 2, 200, 80, 50, 60, 45},
		{40, 200, 100, 3, 0xffc9c7dd, 2, 200, 65, 75, 85, 90},
		{100, 500, 250, 3, 0xff3e8d24, 0, 200, 95, 70, 88, 100},
		{400, 2000, 1000, 3, 0xffad5723, 1, 200, 110, 90, 120, 80},
		{1000, 5000, 2500, 4, 0xff59c835, 0, 200, 130, 100, 125, 140},
		{4000, 20000, 10000, 3, 0xffd19c62, 1, 200, 170, 140, 150, 130},
		{10000, 0, 0, 4, 0xff3e8d24, 0, 200, 200, 150, 175, 180},
		{30000, 0, 0, 4, 0xffc9c7dd, 2, 200, 230, 200, 210, 220}
	};

	/**
	 * The trackTable row of the loaded track, set by loadTrack.
	 */
	public static int[] trackData;

	public static final byte[][] perms3 = {
		{1, 2, 3}, // 123
		{1, 3, 2}, // 132
		{2, 1, 3}, // 213
		{2, 3, 1}, // 231
		{3, 2, 1}, // 321
		{3, 1, 2} // 312
	};

	// Lane orders for the four cars, and per-rival offsets into the stat combination table.
	public static final byte[][] perms4 = {
		{1, 2, 3, 0}, {2, 0, 3, 1}, {0, 1, 3, 2}, {2, 1, 0, 3}, {3, 2, 1, 0}, {0, 2, 1, 3}, {1, 3, 0, 2}
	}, perms5 = {
		{4, 0, 2, 3, 1}, {0, 1, 4, 3, 2}, {2, 4, 1, 0, 3}, {3, 2, 1, 0, 4}, {1, 4, 0, 3, 2}, {0, 1, 3, 4, 2}, {0, 3, 1, 2, 4}, {3, 4, 0, 1, 2}
	};

	/**
	 * Frame rectangles in the road_tiles image, twelve frames, one per road tile kind. The kind
	 * stored in mapObjects rows is the frame index and also keys tileOffsets.
	 */
	public static final short[][] roadRects = {
		{0, 0, 51, 42}, {102, 0, 144, 50}, {144, 0, 185, 52}, {51, 0, 102, 42}, {0, 42, 51, 82}, {103, 52, 144, 102}, {144, 52, 186, 103}, {50, 42, 102, 83}, {185, 54, 240, 109}, {185, 0, 240, 54}, {0, 83, 48, 103}, {240, 0, 260, 48}
	};

	/**
	 * Frame rectangles for each of the three scenery tilesets; loadTrack picks one by
	 * TRACK_TILESET_ID.
	 */
	public static final short[][][] tilesetRects = {
		{
			{0, 0, 24, 28}, {24, 0, 48, 40}, {48, 0, 70, 24}, {0, 28, 12, 72}, {12, 28, 22, 38}, {12, 40, 28, 52}, {48, 27, 62, 40}, {62, 26, 74, 40}, {30, 40, 74, 52}, {13, 52, 29, 70}, {30, 52, 56, 78}, {57, 52, 76, 83}
		},
		{
			{0, 0, 27, 26}, {29, 0, 50, 22}, {52, 0, 72, 38}, {73, 0, 89, 37}, {0, 28, 14, 40}, {17, 28, 34, 40}, {35, 23, 48, 37}, {0, 42, 35, 59}, {36, 40, 58, 62}, {59, 39, 82, 62}, {85, 41, 93, 51}, {84, 52, 94, 62}
		},
		{
			{0, 0, 38, 42}, {38, 0, 58, 42}, {58, 0, 98, 19}, {58, 20, 85, 48}, {86, 20, 96, 32}, {86, 32, 98, 42}, {0, 42, 20, 63}, {20, 42, 42, 66}, {43, 48, 65, 66}
		}
	};

	/**
	 * Track size in pixels, taken from the last row of map 1. moveCar keeps cars inside it, and
	 * centerCamera keeps the 128-pixel view inside it.
	 */
	public static int mapWidth, mapHeight;

	/**
	 * Start of each road frame's run in roadAreaRects; frame k uses entries from tileOffsets[k]
	 * up to tileOffsets[k + 1]. The last entry, 36, equals the number of rectangles. Frames 8 and
	 * 9 own five rectangles, 10 and 11 own one, and the rest own three.
	 */
	public static byte[] tileOffsets = {0, 3, 6, 9, 12, 15, 18, 21, 24, 29, 34, 35, 36};

	/**
	 * Drivable areas of each road frame, as left, top, right, bottom offsets from the frame
	 * corner, grouped per frame as tileOffsets describes. onRoadTile tests points against them.
	 */
	public static byte[][] roadAreaRects = {
		{2, 26, 49, 42}, {6, 13, 43, 26}, {11, 3, 32, 16}, {28, 1, 42, 50}, {14, 4, 29, 40}, {2, 10, 16, 30}, {0, 0, 14, 50}, {12, 1, 26, 41}, {24, 6, 40, 31}, {0, 25, 50, 42}, {11, 12, 48, 26}, {14, 3, 44, 14}, {0, 0, 50, 16}, {1, 14, 42, 27}, {8, 24, 34, 40}, {28, 0, 42, 52}, {15, 10, 32, 48}, {3, 20, 18, 42}, {0, 0, 16, 52}, {16, 9, 30, 48}, {22, 18, 40, 44}, {0, 0, 51, 18}, {10, 16, 48, 30}, {20, 27, 42, 40}, {0, 20, 54, 36}, {14, 8, 50, 22}, {22, 0, 44, 10}, {4, 34, 38, 45}, {12, 42, 37, 54}, {0, 20, 54, 40}, {2, 8, 42, 22}, {12, 0, 32, 10}, {18, 37, 46, 47}, {24, 46, 42, 54}, {0, 0, 48, 20}, {0, 0, 20, 48}
	};

	/**
	 * One row per tileset giving the scenery kind of each object code minus 14; code 14 is the
	 * start line. checkTileEvents acts on kinds 1 to 4 and skips kind 0.
	 */
	public static final byte[][] tileFlagsTable = {
		{0, 2, 0, 1, 1, 2, 2, 2, 3, 1, 1, 2, 1}, {0, 1, 3, 2, 1, 4, 2, 1, 1, 1, 1, 2, 1}, {0, 2, 0, 0, 1, 3, 4, 1, 1, 4}
	};

	/**
	 * Centre of each road tile in path order, one per checkpoint, computed by loadTrack.
	 */
	public static short[][] waypoints = new short[100][2];
	/**
	 * Road tiles from map 1 as (frame, x, y) rows in path order. The row after the last tile holds
	 * the map width and height instead of a tile.
	 */
	public static short[][] mapObjects = new short[100][3];
	/**
	 * Scenery from map 2 as (code, x, y) rows. loadTrack overwrites row 0 with the start line, so
	 * scans over this array start at index 1.
	 */
	public static short[][] trackObjects = new short[100][3];
	/**
	 * The tileFlagsTable row for the track's tileset.
	 */
	public static byte[] tileKinds;
	public static int checkpointCount, trackObjectCount, waypointCount;



	/**
	 * A waypoint within this many pixels counts as reached in checkWaypoint. It also bounds the
	 * radius of the wrong-way rings.
	 */
	public static final int contactRadius = scaleX(68);

	/**
	 * The six unordered pairs of the four cars, each tested once per frame by updateCarPairs.
	 */
	public static final byte[][] carPairs = {
		{0, 1}, {1, 2}, {2, 0}, {0, 3}, {3, 1}, {2, 3}
	};

	/**
	 * runRace reads only the first four entries, one per car, for the minimap dots and the rank
	 * boxes.
	 */
	public static final int[] carColors = {
		0xffffff00, 0xff00ff00, 0xff0000ff, 0xffff0000, 0xffff00ff, 0xff00ffff, 0xff990099, 0xff009900, 0xff440099, 0x55002233, 0xff886600, 0xff777711
	};

	/**
	 * ranking[car] is the car's place counted from 0, and rankOrder[place] is the car in that
	 * place; computeRanking fills both. checkRaceFinish overwrites ranking[0] with the player's
	 * finishing place.
	 */
	public static byte[] ranking = new byte[4], rankOrder = new byte[4];

	/**
	 * Reused by formatTime and formatMoney to build their text in place; each call overwrites the
	 * previous contents before toString.
	 */
	private static StringBuffer timeBuffer = new StringBuffer("00:00:00"),
					   moneyBuffer = new StringBuffer("999.999.999.999");

	// rival stat combinations
	public static final byte[][] rivalLevels = {
		{0, 0, 0},
		{0, 1, 0},
		{0, 0, 1},
		{0, 2, 0},
		{1, 0, 0},
		{0, 1, 1},
		{1, 1, 0},
		{1, 1, 1},
		{0, 0, 2},
		{2, 0, 0},
		{0, 1, 2},
		{1, 1, 2},
		{2, 1, 1},
		{2, 1, 2},
		{2, 0, 0},
		{1, 1, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2},
		{2, 2, 2}
	};

	public int animTick = 0, bobPhase = 0, idleTicks = 0;

	// menus
	public static int menuScroll;
	/**
	 * Sound names, loaded in this order by loadResources.
	 */
	public static final String[] soundNames = {
		"click2", "start", "finish", "new", "choose", "click", "click1"
	};
	/**
	 * Menu state shared by every screen: the item count, the focused item, and a fixed item size
	 * in scaled pixels. A size of 0 makes runMenu size and centre each text item from its label.
	 */
	public static int
	// current menu state
	menuItemCount = 0,
	menuIndex = 0,
	menuItemWidth = 0,
	menuItemHeight = 0;
	/**
	 * Per item: the scaled x and y, and for sprite items the frame row to draw.
	 */
	public static short[][] menuItemData = new short[8][4];

	public static String[] menuLabels = new String[8];
	/**
	 * The sprite drawn by each sprite item; text items leave their slot unchanged.
	 */
	public static Object[] menuTargets = new Object[8];

	/**
	 * Per item: [0] holds item << 2 with the low two bits as the type (0 text, 1 sprite). [1] to
	 * [4] hold the item reached by left, right, up and down, or -1 to stay on the current item.
	 */
	public static byte[][] menuItemFlags = new byte[8][8];

	/**
	 * Number keys 1 to 9 to press in order on the title screen; key n is keyState bit 9 + n.
	 * Pressing a wrong number key restarts the sequence.
	 */
	public final byte[] cheatSequence = {7, 2, 7, 7, 7, 2, 9, 9, 9, 9, 4, 4, 4, 8};
	public int cheatProgress, hintTimer;

	// profile screen
	public static int profileState = 0;
	/**
	 * nameEntered is 0 while the name is being typed and 1 once it is confirmed and the icon and
	 * save buttons become active. cursorPos runs from 0 to 8 within the ten-character name.
	 */
	public static int nameEntered, cursorPos, letterIndex;
	public static int selectedProfile = 0;

	/**
	 * Indexed by settings[0] for sound and settings[1] for auto-throttle.
	 */
	public static final String[] soundLabels = {
		"SES KAPALI", "SES A\u00c7IK"
	}, autoSpeedLabels = {
		"OTOHIZ KAPALI", "OTOHIZ A\u00c7IK"
	};

	/**
	 * Focused entry of the in-race options bar, from 0 to 3, shown from menuLabels[2 +
	 * optionIndex].
	 */
	public static int optionIndex;
	/**
	 * True while the quit dialog's HAYIR/EVET buttons are showing.
	 */
	public static boolean confirmOpen;
	/**
	 * Result of a player win: 0 none, 1 promotion, 2 championship. runRace maps it to GAME_OVER,
	 * PROMOTION or CHAMPION.
	 */
	public static int medal;

	/**
	 * Makes renderFrame show the resume prompt, and drops held keys so that resuming needs a new
	 * press.
	 */
	public void onPause() {
		RallyGame.pausePrompt = true;
		clearKeys();
	}

	/**
	 * Loads the sine and angle tables and the saved records, then creates the four car sprites
	 * with their lane and value storage. It enters START, whose first frame loads the shared
	 * resources.
	 */
	public void initGame() {
		loadSinTable();
		loadRecords();

		for (int carIndex = 0; carIndex < 4; carIndex++) {
			cars[carIndex] = new SpriteObject("game_cars", 2, 16);
			cars[carIndex].lanePoints = new short[100][2];
			cars[carIndex].valueTable = new int[40];
			cars[carIndex].id = carIndex;
		}

		setScreen(START, false);
	}

	/**
	 * Advances the random seed on every unpaused frame, so values drawn later depend on how many
	 * frames have passed.
	 */
	public void renderFrame() {
		if (paused) {
			return;
		}

		nextRandom();
		if (pausePrompt) {
			fillRectScaled(10, 94, 156, 20, -1);
			drawRectScaled(10, 94, 156, 20, 0);
			drawTextAt("B\u0130R TU\u015eA BASIN...", 88, 104, 0, 12);
			// The current screen is not run while the prompt waits, so a race stays frozen.
			if (!anyKeyHeld()) {
				return;
			}

			pausePrompt = false;
		}

		switch (screen) {
		case START:
			loadResources();
			break;
		case TITLE:
			runTitleScreen();
			break;
		case PROFILE:
			runProfileScreen();
			break;
		case GARAGE:
			runGarage();
			break;
		case TRACK_SELECT:
			runTrackSelect();
			break;
		case RACE:
			runRace();
			break;
		case SETTINGS:
			runOptionsScreen();
			break;
		case GAME_OVER:
			runResultScreen(0);
			break;
		case PROMOTION:
			runResultScreen(1);
			break;
		case CHAMPION:
			runResultScreen(2);
			break;
		case HELP:
			runHelpScreen();
			break;
		default:
			break;
		}

		// draw fade
		if (fadeDirection != 0) {
			// Black vertical stripes start every 8 pixels and are fadeLevel pixels wide; the loop
			// covers a 128-pixel screen in unscaled pixels.
			graphics.setColor(0xff000000);
			for (int x = 0; x < 128; x += 8) {
				graphics.fillRect(x, 0, fadeLevel, 128);
			}

			// A fade-out grows the stripes by 4 per frame and holds at 8, so the screen stays
			// black until the screen's own code calls setScreen. A fade-in draws widths 8, 4 and
			// 0, then leaves fadeLevel at -4 and clears fadeDirection.
			if (fadeDirection > 0) {
				fadeLevel += 4;
				if (fadeLevel > 8) {
					fadeLevel = 8;
				}
			} else if ((fadeLevel -= 4) < 0) {
				fadeDirection = 0;
			}
		}

		// Runs after the screen, which has already seen the key. Either soft key clears input.
		// During a race it opens SETTINGS without clearing RACE's visited flag, so returning
		// resumes the race.
		if (leftSoftHeld() || rightSoftHeld()) {
			clearKeys();
			if (screen == RACE) {
				setScreen(SETTINGS, false);
			}
		}
	}

	/**
	 * Starts a fade-in from full black. Callers pass 1, so fadeDirection becomes negative, which
	 * screens never treat as a target. pauseTicks holds input off for five frames.
	 */
	public void scheduleFadeIn(int delay) {
		fadeLevel = 8;
		fadeDirection = -delay;
		pauseTicks = 5;
	}

	/**
	 * A positive fadeDirection marks a fade-out. Title, profile, garage and track select also pass
	 * its value to setScreen as the next screen. runRace, runHelpScreen and runResultScreen pick
	 * their own target.
	 */
	public void scheduleFadeOut(int delay) {
		fadeLevel = 0;
		fadeDirection = delay;
		pauseTicks = 5;
	}

	// Switches to the given screen; a pending save is written first.
	public void setScreen(int screenId, boolean resetVisited) {
		// Runs before screen changes, so it clears the flag of the screen being left.
		if (resetVisited) {
			screenVisited[screen] = false;
		}

		screen = screenId;
		if (saveOnExit) {
			// A saved cash balance below 1 is raised to 1 before the records are written.
			if (playerSave[3] < 1) {
				playerSave[3] = 1;
			}
			saveRecords(false);
			saveOnExit = false;
		}

		collectGarbage();
	}

	/**
	 * Draws with the device font at the scaled position. anchor is a MIDP Graphics anchor: 17 is
	 * top and horizontal centre, 20 is top and left.
	 */
	public static void drawFontText(int fontId, String text, int x, int y, int anchor) {
		graphics.setFont(fonts[fontId]);
		graphics.drawString(text, scaleX(x), scaleY(y), anchor);
	}

	public static void fillRectScaled(int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(scaleX(x), scaleY(y), scaleX(w), scaleY(h));
	}

	public static void drawRectScaled(int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.drawRect(scaleX(x), scaleY(y), scaleX(w), scaleY(h));
	}

	/**
	 * Scales only the position. Width and height are used as raw pixels, as when outlining a
	 * sprite frame whose size is already in device pixels.
	 */
	public static void drawRectRaw(int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.drawRect(scaleX(x), scaleY(y), w, h);
	}

	public static void drawImageAt(String name, int x, int y) {
		graphics.drawImage(getImageByName(name), scaleX(x), scaleY(y), 0);
	}

	/**
	 * Reads 128 unsigned bytes for the first half turn and scales 0..255 to 0..1024; a byte of 128
	 * gives 131072 / 255 = 514. The second half turn is the negated first half, and the first
	 * quarter is copied to 256..319 for cosine lookups. The next 65 bytes fill atanTable.
	 */
	public static void loadSinTable() {
		DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/data/sincos.bin"));
		for (int angle = 0; angle < 128; angle++) {
			int value;
			try {
				// A failed read stores -1 at this step instead of stopping the load.
				value = (stream.readByte() & 0xff) * 1024 / 255;
			} catch (Exception ex) {
				value = -1;
			}

			sinTable[angle] = (short) value;
			sinTable[angle + 128] = (short) -value;
			if (angle < 64) {
				sinTable[angle + 256] = (short) value;
			}
		}
		try {
			stream.read(atanTable);
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts from the clock; after the first call, nextRandom keeps it between 0 and 510.
	 */
	public static long randomSeed = System.currentTimeMillis();

	/**
	 * Multiplies by 19 and reduces modulo 511. For example, seed 2 gives 38, and the next call
	 * gives 722 mod 511 = 211. The sign flip only matters for a negative seed.
	 */
	public static int nextRandom() {
		randomSeed = (randomSeed * 19) % 511;
		final int value = (int) randomSeed;

		if (value < 0) {
			return -value;
		}

		return value;
	}

	/**
	 * Returns the angle of (dx, dy) in 0..255. The ratio dx² * 1024 / (dx² + dy²) passes through
	 * sqrtApprox to give |dx| / length scaled to 0..1024, and ratio / 16 picks one of the 65
	 * atanTable entries. For example, (3, 4) gives 9216 / 25 = 368, sqrtApprox(368) about 613, and
	 * entry 38. The vector must not be zero, since its squared length is a divisor, and dx * dx *
	 * 1024 fits in an int only for |dx| up to 1448.
	 */
	public static int atan2Approx(int dx, int dy) {
		int ratio = sqrtApprox((dx * dx * 1024) / (dx * dx + dy * dy));
		byte baseAngle = atanTable[ratio / 16];

		// The quadrant is rebuilt from the signs. Both positive keeps the base angle, both
		// negative adds half a turn, and mixed signs, or straight down, mirror it.
		if (dx * dy > 0) {
			if (dx > 0) {
				return baseAngle;
			}

			return 128 + baseAngle;
		}

		if (dx < 0 || dy > 0) {
			return 128 - baseAngle;
		}

		// Reached when dy < 0 with dx >= 0, or when dy = 0 with dx > 0. The base angle is mirrored
		// below a full turn, and & 0xff turns 256 into 0.
		return (256 - baseAngle) & 0xff;
	}

	/**
	 * Returns about the square root of value * 1024, which is sqrt(value) times 32, after eight
	 * Newton steps. Zero returns early because it would be a divisor.
	 */
	public static int sqrtApprox(int value) {
		final int scaled = (value << 10);
		if (value == 0) {
			return 0;
		}

		// The first step starts from value itself. For value 1 the steps give 512, 257, 130, 68,
		// 41, 32, 32, and the result is 32. For value 1024 the first step already gives 1024.
		int x1 = (value + (scaled / value)) >> 1;
		int x2 = (x1 + (scaled / x1)) >> 1;
		int x3 = (x2 + (scaled / x2)) >> 1;
		int x4 = (x3 + (scaled / x3)) >> 1;
		int x5 = (x4 + (scaled / x4)) >> 1;
		int x6 = (x5 + (scaled / x5)) >> 1;
		int x7 = (x6 + (scaled / x6)) >> 1;

		return (x7 + (scaled / x7)) >> 1;
	}

	public static final int sign(int value) {
		if (value < 0) {
			return -1;
		}

		if (value > 0) {
			return 1;
		}

		return 0;
	}

	/**
	 * Returns the signed shortest turn from from to to, in -128..128, for angles 0..255. When both
	 * lie in the same half turn, the plain difference is already the shortest turn.
	 */
	public static int angleDifference(int from, int to) {
		if ((from < 128 && to < 128) || (from > 127 && to > 127)) {
			return to - from;
		}

		// The wrapped distance goes through 0 instead of through 128. For example, from 10 to 250
		// gives (256 - 250) + 10 = 16, so the result is -16. From 200 to 100 the final branch
		// gives 156, which is 128 or more, so the result is -100.
		if (from < 128 && to > 127) {
			int wrapped = (256 - to) + from;
			if (wrapped < 128) {
				return -wrapped;
			} else {
				return 256 - wrapped;
			}
		}

		int wrapped = (256 - from) + to;
		if (wrapped < 128) {
			return wrapped;
		} else {
			return wrapped - 256;
		}
	}

	/**
	 * Wraps any int into 0..255 by repeatedly adding or subtracting 256; for example, -10 gives
	 * 246 and 300 gives 44.
	 */
	public static int normalizeAngle(int angle) {
		if (angle < 0) {
			for (; angle < 0; angle += 256) {
			}

			return angle;
		}

		if (angle > 255) {
			for (; angle > 255; angle -= 256) {
			}

			return angle;
		}

		return angle;
	}

	/**
	 * Reads two bytes little-endian, low byte first; 0x34 then 0x12 gives 0x1234. A read error
	 * returns -1 instead of throwing.
	 */
	public short readShort(DataInputStream stream) {
		try {
			return (short) ((stream.readByte() & 0xff) | ((stream.readByte() & 0xff) << 8));
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Reads a count followed by that many (kind, x, y) triples. The arrays hold 100 rows. A larger
	 * count, or a failure when closing, lands in the catch, which calls exitGame and returns -1.
	 */
	public int loadMap(int mapIndex, short[][] objects) {
		// The file name uses the static trackIndex, which loadTrack sets before calling this.
		final String path = "/data/map" + trackIndex + "_" + mapIndex + ".bin";
		DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));

		try {
			final short count = readShort(stream);
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 3; j++) {
					objects[i][j] = readShort(stream);
				}
			}

			stream.close();
			return count;
		} catch (Exception ex) {
			exitGame();
			return -1;
		}
	}

	/**
	 * Prepares a track: selects the trackTable row and the tileset frames, reloads the race
	 * images, and reads both maps. It then derives the map size, the start line, the waypoints and
	 * a lane for each car. Everything after the map reads depends on mapObjects, so those reads
	 * come first.
	 */
	public void loadTrack(int trackNum) {
		trackIndex = trackNum;
		trackData = trackTable[trackNum];
		tileset.setImageFrames("tileset" + trackData[TRACK_TILESET_ID], tilesetRects[trackData[TRACK_TILESET_ID]]);

		loadRaceAssets();
		// The last row of map 1 holds the map size rather than a tile, so the tile and checkpoint
		// count is one less than the row count.
		checkpointCount = loadMap(1, mapObjects) - 1;
		trackObjectCount = loadMap(2, trackObjects);
		tileKinds = tileFlagsTable[trackData[TRACK_TILESET_ID]];
		mapWidth = mapObjects[checkpointCount][1];
		mapHeight = mapObjects[checkpointCount][2];
		waypointCount = checkpointCount;
		// Row 0 of the scenery becomes the start line: code 14, x placed so that a 52-pixel line
		// is centred on the first road tile, and y at that tile's middle. checkRaceFinish treats x
		// to x + 52 as the line's span.
		trackObjects[0][0] = 14;
		trackObjects[0][1] = (short) (mapObjects[0][1] - (52 - roadTiles.getFrameWidth(mapObjects[0][0])) / 2);
		trackObjects[0][2] = (short) (mapObjects[0][2] + roadTiles.getFrameHeight(mapObjects[0][0]) / 2);

		for (int i = 0; i < checkpointCount; i++) {
			final int tileWidth = roadTiles.getFrameWidth(mapObjects[i][0]);
			final int tileHeight = roadTiles.getFrameHeight(mapObjects[i][0]);

			waypoints[i][0] = (short) (mapObjects[i][1] + tileWidth / 2);
			waypoints[i][1] = (short) (mapObjects[i][2] + tileHeight / 2);
		}

		// A random perms4 row gives each car a distinct slot from 0 to 3. Slot o becomes 4 * (2o -
		// 3), an offset of -12, -4, 4 or 12 pixels across the road.
		final byte[] order = perms4[nextRandom() % perms4.length];

		for (int carIndex = 0; carIndex < 4; carIndex++) {
			int offset = (8 * (-3 + order[carIndex] * 2)) / 2;
			buildLanes(cars[carIndex].lanePoints, offset);
		}
	}

	public int waypointX(int index) {
		return waypoints[index][0];
	}

	public int waypointY(int index) {
		return waypoints[index][1];
	}

	/**
	 * Offsets each waypoint sideways by offset pixels, along the direction a quarter turn (+64)
	 * from the segment toward the next waypoint. The last waypoint wraps to the first for its
	 * direction. Results are whole pixels after dividing by 1024.
	 */
	public void buildLanes(short[][] lanes, int offset) {
		for (int i = 0; i < waypointCount; i++) {
			final int next = (i + 1) % waypointCount;
			// The direction must be computed from two distinct waypoints, since atan2Approx
			// divides by the squared distance.
			final int angle = normalizeAngle(atan2Approx(waypointX(next) - waypointX(i), waypointY(next) - waypointY(i)) + 64);
			final short cosVal = sinTable[64 + angle];
			final short sinVal = sinTable[angle];

			lanes[i][0] = (short) ((waypointX(i) * 1024 + offset * cosVal) / 1024);
			lanes[i][1] = (short) ((waypointY(i) * 1024 + offset * sinVal) / 1024);
		}
	}

	/**
	 * Scales the velocity by -512/1024, reversing it at half speed. It then sets SPIN_STATE to 1,
	 * which for a rival makes steerCar brake until the car faces its target.
	 */
	public void spinOut(SpriteObject car) {
		car.scaleTable(X, Y, -512);
		car.valueTable[SPIN_STATE] = 1;
	}

	public boolean isCarActive(SpriteObject car) {
		return (activeCarMask & (1 << car.id)) != 0;
	}

	public void deactivateCar(SpriteObject car) {
		activeCarMask &= ~(1 << car.id);
	}

	/**
	 * True when (x, y) lies inside one of the road area rectangles of the given road tile. Each
	 * rectangle is left, top, right, bottom relative to the tile corner, with right and bottom
	 * exclusive.
	 */
	public boolean onRoadTile(short[] tile, int x, int y) {
		final int dx = x - tile[1];
		final int dy = y - tile[2];
		final int tileWidth = roadTiles.getFrameWidth(tile[0]);
		final int tileHeight = roadTiles.getFrameHeight(tile[0]);

		// A point outside the frame's bounding box is rejected before the area scan.
		if (dx < 0 || dx >= tileWidth || dy < 0 || dy >= tileHeight) {
			return false;
		} else {
			final short kind = tile[0];
			// kind must be one of the twelve road frames, 0 to 11, because the run ends at
			// tileOffsets[kind + 1].
			final byte start = tileOffsets[kind];
			final byte end = tileOffsets[kind + 1];

			for (int i = start; i < end; i++) {
				final byte[] box = roadAreaRects[i];
				if (dx >= box[0] && dx < box[2] && dy >= box[1] && dy < box[3]) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Called while raceOver is set, and returns at once while finishDelay is running. Among cars
	 * flagged FINISHED whose centre lies within the line's x span, it picks the one with the
	 * smallest y gap to the line. That car counts as crossed only once the gap is negative, so at
	 * most one car is counted per frame, and clearing its flag keeps it from being counted again.
	 */
	public void checkRaceFinish() {
		if (finishDelay > 0) {
			return;
		}

		int winner = -1;
		int bestY = 32768;
		final short lineStart = trackObjects[0][1];
		final int lineEnd = lineStart + 52;
		final int lineY = trackObjects[0][2] + 3;

		for (int i = 0; i < 4; i++) {
			SpriteObject car = cars[i];
			final int cx = car.getCenterX();
			final int cy = car.getCenterY();

			if (car.valueTable[FINISHED] > 0 && cx > lineStart && cx < lineEnd) {
				int gap = cy - lineY;
				if (gap < bestY) {
					bestY = gap;
					winner = i;
				}
			}
		}

		if (bestY < 0 && winner >= 0) {
			finishedCount++; // cars that crossed the finish line
			cars[winner].valueTable[FINISHED] = 0;
			// Only the player earns rewards. finishedCount counts every car that has crossed, so
			// it is the player's place. A later place than second gets a longer 48-frame delay.
			if (winner == 0) {
				finishDelay = 32;
				playSound(2);
				if (finishedCount == 1) {
					playerSave[3] += trackData[TRACK_PRIZE1];
					message = "KAZANDINIZ!!!";
					playerSave[7] |= 1 << trackIndex;
					// Bits of playerSave[7] mark won tracks. All ten (1023) give the championship.
					// The first seven with rank 1 promote to rank 2, and the first four with rank
					// 0 promote to rank 1. For example, winning track 3 after tracks 0 to 2 makes
					// the mask 15.
					if (playerSave[7] == 1023) {
						medal = 2;
					} else if ((playerSave[7] & 127) == 127 && playerSave[2] == 1) {
						medal = 1;
						playerSave[2] = 2;
					} else if ((playerSave[7] & 15) == 15 && playerSave[2] == 0) {
						medal = 1;
						playerSave[2] = 1;
					}
				} else if (finishedCount == 2) {
					playerSave[3] += trackData[TRACK_PRIZE2];
					message = "2. OLDUNUZ!!";
				} else {
					finishDelay = 48;
					message = "KAYBETT\u0130N\u0130Z!";
				}

				messageTimer = finishDelay;
				// Records the player's place, counted from 0, for the result screen's prize and
				// text.
				ranking[0] = (byte) (finishedCount - 1);
			}
		}
	}

	/**
	 * Tracks the player's progress. Reaching the next waypoint within contactRadius advances the
	 * target, and reaching waypoint 0 counts a lap. Returns 1 when the car is out of range of both
	 * the next waypoint and the last one passed, which runRace shows as wrong way, and 0
	 * otherwise.
	 */
	public int checkWaypoint(SpriteObject car) {
		final int next = car.valueTable[CHECKPOINT];
		final int prev = car.valueTable[PASSED_CHECKPOINT];
		final int cx = car.getCenterX();
		final int cy = car.getCenterY();
		final int radiusSq = contactRadius * contactRadius;

		int wx = waypointX(next);
		int wy = waypointY(next);

		// The squares of the pixel distances are compared, so no root is needed.
		if ((cx - wx) * (cx - wx) + (cy - wy) * (cy - wy) <= radiusSq) {
			if (isCarActive(car)) {
				car.valueTable[STEP_COUNT]++;
			}

			if (next == 0 && isCarActive(car)) {
				// With 3 laps, the first return to waypoint 0 makes LAP_COUNT 1 and shows "2 TUR
				// KALDI", the second shows "SON TUR", and the third marks the car finished.
				if (++car.valueTable[LAP_COUNT] < trackData[TRACK_LAPS]) {
					final int laps = trackData[TRACK_LAPS] - car.valueTable[LAP_COUNT];
					if (laps > 0) {
						messageTimer = 35;
						playSound(3);
						if (laps == 1) {
							message = "SON TUR!!!";
						} else {
							message = laps + " TUR KALDI!!!";
						}
					}
				} else {
					car.valueTable[FINISHED] = 1;
					raceOver = true;
					deactivateCar(car);
				}
			}

			car.valueTable[PASSED_CHECKPOINT] = next;
			car.valueTable[CHECKPOINT] = (next + 1) % waypointCount;
		} else {
			// Being near the last passed waypoint still counts as on route, so a car can stray
			// between the two waypoints without a warning.
			wx = waypointX(prev);
			wy = waypointY(prev);
			if ((cx - wx) * (cx - wx) + (cy - wy) * (cy - wy) > radiusSq) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Rival driver; returns control flags for moveCar, where 0x4 accelerates and 0x8 brakes.
	 * Rivals aim at their own lane point in lanePoints rather than the waypoint itself.
	 */
	public int steerCar(SpriteObject car) {
		final int next = car.valueTable[CHECKPOINT];
		int flags = isCarActive(car) ? 0x4 : 0;
		// A rival in spin state 1 brakes whether or not it is still racing.
		if (car.valueTable[SPIN_STATE] == 1) {
			flags = 0x8;
		}

		int cx = car.getCenterX();
		int cy = car.getCenterY();
		int wx = waypointX(next);
		int wy = waypointY(next);
		int sx = car.lanePoints[next][0];
		int sy = car.lanePoints[next][1];
		final int distSq = (cx - wx) * (cx - wx) + (cy - wy) * (cy - wy);

		// valueTable[29] holds the squared lane point radius
		if ((cx - sx) * (cx - sx) + (cy - sy) * (cy - sy) <= car.valueTable[29]) {
			if (isCarActive(car)) {
				car.valueTable[STEP_COUNT]++;
			}

			if (next == 0 && isCarActive(car)) {
				car.valueTable[LAP_COUNT]++;
				if (car.valueTable[LAP_COUNT] == trackData[TRACK_LAPS]) {
					deactivateCar(car);
					raceOver = true;
					car.valueTable[FINISHED] = 1;
				}
			}

			car.valueTable[PASSED_CHECKPOINT] = next;
			// On reaching its lane point, the rival retargets the next lane point in the same
			// frame. STEP_COUNT advances here as it does in checkWaypoint for the player, which
			// lets computeRanking compare all four cars.
			int nextWaypoint = (next + 1) % waypointCount;
			car.valueTable[CHECKPOINT] = nextWaypoint;
			sx = car.lanePoints[nextWaypoint][0];
			sy = car.lanePoints[nextWaypoint][1];
		}

		final int heading = car.valueTable[ANGLE];
		final int targetAngle = atan2Approx(sx - cx, sy - cy);
		final int diff = angleDifference(heading, targetAngle);
		final int absDiff = Math.abs(diff);

		// SPIN_STATE runs as a spin sequence. States 2 and 3 rotate the car by TURN_RATE, 4
		// to 9 only accelerate, and 10 wraps to 0 and then becomes 1. State 1, also set by
		// spinOut, brakes until the heading matches the target exactly, then returns to 0.
		if (car.valueTable[SPIN_STATE] > 1) {
			if (car.valueTable[SPIN_STATE] < 4) {
				car.valueTable[ANGLE] = normalizeAngle(car.valueTable[ANGLE] - car.valueTable[TURN_RATE]);
			} else {
				car.valueTable[SPIN_STATE] %= 10;
			}

			flags = 0x4;
			car.valueTable[SPIN_STATE]++;
		} else if (absDiff > 0) {
			// Brakes for turns sharper than 10 steps while the car is above half its top speed.
			if (absDiff > 10 && car.valueTable[SPEED] > car.valueTable[MAX_SPEED] / 2) {
				flags = 0x8;
			}

			// Snaps to the target when closer than one turn step, and otherwise turns TURN_RATE
			// toward it; with TURN_RATE 7 and diff -20 the heading changes by -7.
			if (absDiff < car.valueTable[TURN_RATE]) {
				car.valueTable[ANGLE] = targetAngle;
			} else {
				car.valueTable[ANGLE] += car.valueTable[TURN_RATE] * sign(diff);
				car.valueTable[ANGLE] = normalizeAngle(car.valueTable[ANGLE]);
			}
		} else if (car.valueTable[SPIN_STATE] == 1) {
			car.valueTable[SPIN_STATE] = 0;
		}

		return flags;
	}

	/**
	 * Finds the road tile under the car. The search starts at the last known tile and alternates
	 * forward and backward up to half the loop. The result is cached in ROAD_TILE; -1 means
	 * no tile was found, and moveCar then slows the car.
	 */
	public int findRoadTile(SpriteObject car) {
		final int cx = car.getCenterX();
		final int cy = car.getCenterY();
		int index = car.valueTable[ROAD_TILE];

		if (index < 0) {
			index = 0;
		}

		if (onRoadTile(mapObjects[index], cx, cy)) {
			car.valueTable[ROAD_TILE] = index;
			return index;
		}

		// Steps 1 to checkpointCount / 2 try index + 1, index - 1, index + 2 and so on. With 20
		// tiles every tile is tried, and index + 10 and index - 10 are the same tile.
		for (int step = 1; step <= checkpointCount / 2; step++) {
			final int forward = (index + step) % checkpointCount;
			if (onRoadTile(mapObjects[forward], cx, cy)) {
				car.valueTable[ROAD_TILE] = forward;
				return forward;
			}

			final int backward = (index - step + checkpointCount) % checkpointCount;
			if (onRoadTile(mapObjects[backward], cx, cy)) {
				car.valueTable[ROAD_TILE] = backward;
				return backward;
			}
		}

		car.valueTable[ROAD_TILE] = -1;

		return -1;
	}

	/**
	 * Tests each of the six pairs once per frame, starting from the last pair.
	 */
	public void updateCarPairs() {
		for (int index = carPairs.length; index-- > 0;) {
			final int carA = carPairs[index][0];
			final int carB = carPairs[index][1];

			collideCars(cars[carA], cars[carB]);
		}
	}

	/**
	 * Each car is three circles on its heading line (see updateCarCircles). Only the first
	 * touching pair is resolved, so one call moves the cars at most once. The radius is car2's
	 * circle radius, doubled.
	 */
	public boolean collideCars(SpriteObject car1, SpriteObject car2) {
		// A negative overlapScore ends the test before any circle arithmetic.
		if (car1.overlapScore(car2) < 0) {
			return false;
		}

		final int[][] circles1 = carCircles[car1.id];
		final int[][] circles2 = carCircles[car2.id];

		for (int circle1 = 0; circle1 < 3; circle1++) {
			final int x1 = circles1[circle1][0];
			final int y1 = circles1[circle1][1];

			for (int circle2 = 0; circle2 < 3; circle2++) {
				final int x2 = circles2[circle2][0];
				final int y2 = circles2[circle2][1];
				int dx = x2 - x1;
				int dy = y2 - y1;
				final int radius = circles2[circle2][2] * 2;
				final int radiusSq = radius * radius;

				if (dx * dx + dy * dy < radiusSq) {
					final int angleDiff = angleDifference(car1.valueTable[ANGLE], car2.valueTable[ANGLE]);
					final int absDiff = Math.abs(angleDiff);
					int push1X, push1Y;

					// When car1's nose or tail circle (1 or 2) hits, its speed is split by the
					// heading difference. The cosine part becomes an impact along car1's travel
					// direction, and the sine part spins car2, with a sign set by which of car2's
					// circles was hit. A hit on car1's centre circle passes its velocity on
					// unchanged.
					if (circle1 != 0) {
						final int impact = (car1.valueTable[SPEED] * sinTable[64 + absDiff]) / 768;
						final int spin = (car1.valueTable[SPEED] * sinTable[absDiff]) / 2560;
						push1X = (sinTable[64 + car1.valueTable[DIRECTION]] * impact) / 1024;
						push1Y = (sinTable[car1.valueTable[DIRECTION]] * impact) / 1024;

						int turn = (circle2 == 1) ? ((angleDiff < 0) ? spin : -spin) : (((angleDiff < 0) ? -spin : spin));
						car2.valueTable[SPIN] += turn;
					} else {
						push1X = car1.valueTable[X];
						push1Y = car1.valueTable[Y];
					}

					int push2X, push2Y;

					if (circle2 != 0) {
						final int reverseDiff = -angleDiff;
						final int impact = (car2.valueTable[SPEED] * sinTable[64 + absDiff]) / 1024;
						final int spin = (car2.valueTable[SPEED] * sinTable[absDiff]) / 2048;
						push2X = (sinTable[64 + car2.valueTable[DIRECTION]] * impact) / 1024;
						push2Y = (sinTable[car2.valueTable[DIRECTION]] * impact) / 1024;

						int turn = (circle1 == 1) ? ((reverseDiff < 0) ? spin : -spin) : (((reverseDiff < 0) ? -spin : spin));
						car1.valueTable[SPIN] += turn;
					} else {
						push2X = car2.valueTable[X];
						push2Y = car2.valueTable[Y];
					}

					final int c1 = sign(dx);
					final int c2 = sign(dy);
					int sep1 = 0, sep2 = 0;
					int abs1 = Math.abs(dx);
					int abs2 = Math.abs(dy);

					// step the cars apart until the circles no longer overlap
					if ((c1 | c2) != 0) {
						final int stepX = Math.abs(c1) * 2;
						final int stepY = Math.abs(c2) * 2;

						do {
							sep1 += c1;
							sep2 += c2;
							abs1 += stepX;
							abs2 += stepY;
						} while (abs1 * abs1 + abs2 * abs2 < radiusSq);
					}

					// move, like setPos, works in 1024ths of a pixel, so one step is one pixel.
					final int shiftX = sep1 * 1024;
					final int shiftY = sep2 * 1024;
					car1.move(-shiftX, -shiftY);
					car2.move(shiftX, shiftY);

					// the cars swap half of their velocities
					car1.valueTable[X] = push2X / 2;
					car1.valueTable[Y] = push2Y / 2;
					car1.move(push2X / 2, push2Y / 2);
					car2.valueTable[X] = push1X / 2;
					car2.valueTable[Y] = push1Y / 2;
					car2.move(push1X / 2, push1Y / 2);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Places circle 0, radius 2, at the car's centre, and circles 1 and 2, radius 1, about 4
	 * pixels ahead and behind along the heading. The sine and cosine are multiplied by 4 before
	 * the division by 1024. collideCars doubles these radii.
	 */
	public void updateCarCircles() {
		for (int i = 0; i < 4; i++) {
			SpriteObject car = cars[i];
			final int[][] circles = carCircles[i];
			final int dxs = sinTable[car.valueTable[ANGLE] + 64] * 4;
			final int dys = sinTable[car.valueTable[ANGLE]] * 4;
			final int cx = car.getCenterX();
			final int cy = car.getCenterY();

			circles[0][0] = cx;
			circles[0][1] = cy;
			circles[0][2] = 2;
			circles[1][0] = (cx * 1024 + dxs) / 1024;
			circles[1][1] = (cy * 1024 + dys) / 1024;
			circles[1][2] = 1;
			circles[2][0] = (cx * 1024 - dxs) / 1024;
			circles[2][1] = (cy * 1024 - dys) / 1024;
			circles[2][2] = 1;
		}
	}

	/**
	 * Tests each scenery object with a nonzero kind against the cars, using a circle at the frame
	 * centre with radius (width + height) / 7; a 24 by 28 frame gives 52 / 7 = 7. Through hitMask,
	 * each car reacts to at most one object per frame. Kinds 1 and 2 damp and reverse the
	 * velocity, reload SAFE_X and SAFE_Y, and start spin state 2. Kind 3 turns the car 10 steps
	 * and adds about one pixel per frame along the new heading. Kind 4 scales the velocity by
	 * 616/1024.
	 */
	public void checkTileEvents() {
		int hitMask = 0;

		for (int i = 1; i < trackObjectCount; i++) {
			// Object code c draws tileset frame c - 15 and has the kind stored at c - 14.
			final int tileIndex = trackObjects[i][0] - 14 - 1;
			final byte kind = tileKinds[tileIndex + 1];
			if (kind == 0) {
				continue;
			}

			final int frameW = tileset.getFrameWidth(tileIndex);
			final int frameH = tileset.getFrameHeight(tileIndex);
			final int cx = trackObjects[i][1] + frameW / 2;
			final int cy = trackObjects[i][2] + frameH / 2;
			final int radius = (frameW + frameH) / 7;

			for (int carIdx = 0, bit = 1; carIdx != 4; carIdx++, bit <<= 1) {
				if ((hitMask & bit) != 0) {
					continue;
				}

				final SpriteObject car = cars[carIdx];
				if (car.circleOverlap(cx, cy, radius) > 0) {
					hitMask |= bit;
					switch (kind) {
					case 1:
					case 2:
						car.scaleTable(X, Y, -338);
						car.loadFromTable(SAFE_X, SAFE_Y);
						car.valueTable[SPIN_STATE] = 2;
						break;
					case 3:
						final int turn = (kind & 1) == 0 ? -10 : 10;
						car.valueTable[ANGLE] = normalizeAngle(car.valueTable[ANGLE] + turn);
						final int heading = car.valueTable[ANGLE];
						car.valueTable[X] += sinTable[64 + heading];
						car.valueTable[Y] += sinTable[heading];
						break;
					case 4:
						car.scaleTable(X, Y, 616);
						break;
					default:
						break;
					}
				}
			}
		}

		// Runs after every object has been tested. Only cars that touched nothing this frame save
		// new SAFE_X and SAFE_Y entries, so a car in contact keeps the older ones.
		for (int carIdx = 0, bit = 1; carIdx != 4; carIdx++, bit <<= 1) {
			final SpriteObject car = cars[carIdx];
			if ((hitMask & bit) == 0) {
				car.saveToTable(SAFE_X, SAFE_Y);
			}
		}
	}

	/**
	 * Draws the scenery whose kind bit is set in mask. runRace passes 0x1c, kinds 2 to 4, before
	 * the cars and 0x3, kinds 0 and 1, after them, so kinds 0 and 1 appear on top of the cars.
	 */
	public void drawTrackObjects(int mask) {
		for (int i = 1; i < trackObjectCount; i++) {
			final short[] object = trackObjects[i];
			final int tileIndex = object[0] - 14 - 1;
			if ((mask & (1 << tileKinds[tileIndex + 1])) > 0) {
				tileset.drawFrame(tileIndex, object[1], object[2]);
			}
		}
	}

	/**
	 * Clears to the track colour, then draws every road tile at its map position.
	 */
	public void drawRoad() {
		fillRectScaled(0, 0, 176, 208, trackData[TRACK_COLOR]);
		for (int i = 0; i < checkpointCount; i++) {
			roadTiles.drawFrame(mapObjects[i][0], mapObjects[i][1], mapObjects[i][2]);
		}
	}

	/**
	 * Ranks the cars by comparing one valueTable entry pairwise: in each pair, the car with the
	 * smaller value drops one place, so the largest value gets place 0. In a tie the later car
	 * drops. For example, values 5, 9, 9, 2 give ranking 2, 0, 1, 3 and rankOrder 1, 2, 0, 3.
	 */
	public void computeRanking(int valueIndex) {
		for (int i = 0; i < 4; i++) {
			ranking[i] = 0;
		}

		for (int i = 0; i < 3; i++) {
			for (int j = i + 1; j < 4; j++) {
				if (cars[i].valueTable[valueIndex] < cars[j].valueTable[valueIndex]) {
					ranking[i]++;
				} else {
					ranking[j]++;
				}
			}
		}

		for (int i = 0; i < 4; i++) {
			rankOrder[ranking[i]] = (byte) i;
		}
	}

	/**
	 * Writes a two-digit field; value is expected to be in 0..99.
	 */
	public void setTimeDigits(int value, int pos) {
		timeBuffer.setCharAt(pos, (char) ('0' + value / 10));
		timeBuffer.setCharAt(pos + 1, (char) ('0' + value % 10));
	}

	/**
	 * Fills the hour, minute and second fields and keeps the colons from the buffer's initial
	 * text; 3725 gives 01:02:05.
	 */
	public String formatTime(int totalSeconds) {
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds % 3600) / 60;
		final int seconds = totalSeconds % 60;

		setTimeDigits(hours, 0);
		setTimeDigits(minutes, 3);
		setTimeDigits(seconds, 6);

		return timeBuffer.toString();
	}

	/**
	 * Shows amount times ten with a dot every three digits and a trailing $. pos starts at the $
	 * index, and the loop writes digits right to left, adding a dot before every fourth, seventh
	 * and later digit. For example, 300 becomes "3000", with length 4 and pos 5, and produces
	 * 3.000$.
	 */
	public String formatMoney(int amount) {
		String digits = String.valueOf(amount * 10);
		int count = 0;
		int length = digits.length();
		int pos = length + (length - 1) / 3;

		moneyBuffer.setLength(pos + 1);
		moneyBuffer.setCharAt(pos, '$');

		while (length-- > 0) {
			pos--;
			if (++count > 3 && count % 3 == 1) {
				moneyBuffer.setCharAt(pos, '.');
				pos--;
			}

			moneyBuffer.setCharAt(pos, digits.charAt(length));
		}

		return moneyBuffer.toString();
	}

	/**
	 * Picks stats for the three rivals from this track's columns 7 to 9, jittered by -4..5 and
	 * scaled by scale/1024. Below 0 gives the weakest stats, and above 250 the strongest at full
	 * scale. Otherwise value / 64 is the car tier (0..3), and (value mod 64) / 6 plus a random
	 * perms5 offset (0..4) picks the rivalLevels row, at most 14. Example: column 7 of track 1 is
	 * 25; a roll of 3 gives 27, tier 0, row 4 plus the offset.
	 */
	public void pickRivalStats(int statScale, int scale) {
		for (int carIdx = 1; carIdx < 4; carIdx++) {
			final int value = (trackData[TRACK_RIVAL1 + carIdx - 1] - nextRandom() % 10 + 5) * scale / 1024;
			if (value < 0) {
				setCarStats(cars[carIdx], 0, 0, 0, 0, statScale);
			} else if (value > 250) {
				setCarStats(cars[carIdx], 3, 2, 2, 2, 1024);
			} else {
				final int frame = value & 63;
				// & 7 selects one of the eight perms5 rows, and carIdx (1 to 3) selects an entry
				// in it.
				final byte[] stats = rivalLevels[(frame / 6) + perms5[nextRandom() & 7][carIdx]];
				setCarStats(cars[carIdx], value / 64, stats[0], stats[1], stats[2], statScale);
			}
		}
	}

	/**
	 * tier is the car and the carStats row; first, second and third are upgrade levels 0..2. first
	 * sets the four speed values, second sets BRAKING and third sets GRIP. scale applies to all
	 * but MAX_SPEED, BRAKING and TURN_RATE.
	 */
	public void setCarStats(SpriteObject car, int tier, int first, int second, int third, int scale) {
		// For example, tier 1, levels 2, 0, 1 and scale 1024 give MAX_SPEED 13312, BRAKING 600 and
		// GRIP 1200.
		final short[] stat = carStats[tier][first];
		car.valueTable[MAX_SPEED] = stat[0];
		car.valueTable[SHIFT_SPEED] = stat[1] * scale / 1024;
		car.valueTable[LOW_ACCEL] = stat[2] * scale / 1024;
		car.valueTable[HIGH_ACCEL] = stat[3] * scale / 1024;
		car.valueTable[BRAKING] = carStats[tier][second][4];
		car.valueTable[GRIP] = carStats[tier][third][5] * scale / 1024;
		car.valueTable[TURN_RATE] = carTurnRates[tier];
	}

	/**
	 * Runs one physics step for a car from its CONTROL flags: 0x1 and 0x2 turn, 0x4 throttles, and
	 * 0x8 brakes and overrides the throttle. It turns and applies collision spin, accelerates or
	 * decelerates, pulls sideways slip back toward the heading, slows off-road, updates DIRECTION
	 * and SPEED, moves, and keeps the car on the map. The sine and cosine are read before turning,
	 * so thrust uses the heading from the start of the frame.
	 */
	public void moveCar(SpriteObject car) {
		final short sinVal = sinTable[car.valueTable[ANGLE]];
		final short cosVal = sinTable[64 + car.valueTable[ANGLE]];
		int frictionX = 0;
		int frictionY = 0;
		final int flags = car.valueTable[CONTROL];

		// For the player, CONTROL is keyState, so the key bits for left and right turn the car
		// directly.
		if ((flags & 0x2) != 0) {
			car.valueTable[ANGLE] += car.valueTable[TURN_RATE];
		} else if ((flags & 0x1) != 0) {
			car.valueTable[ANGLE] -= car.valueTable[TURN_RATE];
		}

		// SPIN is a spin impulse from collisions. At most 8 units apply per frame, and the
		// stored value then moves one unit toward 0, so anything above 8 is dropped.
		if (car.valueTable[SPIN] != 0) {
			int turn = car.valueTable[SPIN];
			int turnSign = sign(turn);
			if (turnSign * turn > 8) {
				turn = 8 * turnSign;
			}

			car.valueTable[ANGLE] += turn;
			if (turn < 0) {
				turn++;
			} else {
				turn--;
			}

			car.valueTable[SPIN] = turn;
		}

		car.valueTable[ANGLE] = normalizeAngle(car.valueTable[ANGLE]);

		final int absX;
		final int absY;
		final int speed;

		// Thrust uses the CUR_ACCEL chosen at the end of the previous frame.
		if ((flags & 0x8) == 0 && (flags & 0x4) != 0) {
			car.valueTable[X] += (cosVal * car.valueTable[CUR_ACCEL]) / 1024;
			car.valueTable[Y] += (sinVal * car.valueTable[CUR_ACCEL]) / 1024;

			absX = Math.abs(car.valueTable[X]);
			absY = Math.abs(car.valueTable[Y]);
			// absX² + absY² is in squared 1024ths. Dividing by 1024 and taking sqrtApprox's
			// times-32 root returns speed in 1024ths: X = 3072 and Y = 4096 give 26214400 / 1024 =
			// 25600 and a speed of 5120.
			speed = sqrtApprox((absX * absX + absY * absY) / 1024);
		} else {
			// Without throttle the car slows by a fixed amount per frame: BRAKING when braking,
			// or the track's base value otherwise. The amount is split over X and Y in proportion
			// to each component.
			final int accel = (flags & 0x8) != 0 ? car.valueTable[BRAKING] : trackData[TRACK_DECEL];
			absX = Math.abs(car.valueTable[X]);
			absY = Math.abs(car.valueTable[Y]);
			speed = sqrtApprox((absX * absX + absY * absY) / 1024);

			if (speed > 0) {
				// For example, X = 3072, Y = 4096, speed 5120 and a deceleration of 200 give
				// frictionX = 120 and frictionY = 160.
				frictionX = absX * accel / speed;
				frictionY = absY * accel / speed;
			}
		}

		// Throttle for the next frame: LOW_ACCEL up to SHIFT_SPEED, then HIGH_ACCEL up to
		// MAX_SPEED, then none. For car 0 at level 0 that is 800 until 8192, then 300 until 10240.
		if (speed < car.valueTable[MAX_SPEED]) {
			car.valueTable[CUR_ACCEL] = speed > car.valueTable[SHIFT_SPEED] ? car.valueTable[HIGH_ACCEL] : car.valueTable[LOW_ACCEL];
		} else {
			car.valueTable[CUR_ACCEL] = 0;
		}

		if (speed > 0) {
			final int sideAngle = normalizeAngle(car.valueTable[ANGLE] + 64);
			short sideX = sinTable[64 + sideAngle];
			short sideY = sinTable[sideAngle];
			// dot is positive when the velocity leans toward heading + 64, and the correction then
			// switches to heading - 64. In either case it points against the slip.
			final int dot = car.valueTable[X] * sideX + car.valueTable[Y] * sideY;

			if (dot > 0) {
				final int otherAngle = normalizeAngle(car.valueTable[ANGLE] - 64);
				sideX = sinTable[64 + otherAngle];
				sideY = sinTable[otherAngle];
			}

			// push the sideways slide back toward the heading
			if (dot != 0) {
				// The push is GRIP, capped at speed * sinTable[drift] / 1024, where drift is the
				// angle between heading and travel.
				final int drift = Math.abs(angleDifference(car.valueTable[ANGLE], car.valueTable[DIRECTION]));
				int grip = car.valueTable[GRIP];
				final int cap = (sinTable[drift] * speed) / 1024;

				if (grip > cap) {
					grip = cap;
				}

				car.valueTable[X] += (sideX * grip) / 1024;
				car.valueTable[Y] += (sideY * grip) / 1024;
			}

			// Off the road (ROAD_TILE -1 from findRoadTile) the velocity is scaled by 0.8 each
			// frame before friction.
			if (car.valueTable[ROAD_TILE] < 0) {
				car.scaleTable(X, Y, (int) (0.8 * 1024));
			}

			// absX and absY were measured before the grip and off-road changes. When friction
			// would reach them, the axis stops at 0 instead of changing sign.
			if (absX <= frictionX) {
				car.valueTable[X] = 0;
			} else if (car.valueTable[X] < 0) {
				car.valueTable[X] += frictionX;
			} else {
				car.valueTable[X] -= frictionX;
			}

			if (absY <= frictionY) {
				car.valueTable[Y] = 0;
			} else if (car.valueTable[Y] < 0) {
				car.valueTable[Y] += frictionY;
			} else {
				car.valueTable[Y] -= frictionY;
			}

			// DIRECTION is taken from the whole-pixel velocity. Below one pixel per frame on both
			// axes it falls back to the heading, which also keeps atan2Approx from seeing a zero
			// vector.
			final int velX = car.valueTable[X] / 1024;
			final int velY = car.valueTable[Y] / 1024;
			if ((velX | velY) != 0) {
				car.valueTable[DIRECTION] = atan2Approx(velX, velY);
			} else {
				car.valueTable[DIRECTION] = car.valueTable[ANGLE];
			}
		} else {
			car.valueTable[DIRECTION] = car.valueTable[ANGLE];
		}

		car.valueTable[SPEED] = speed;
		car.moveByTable(X, Y);

		// Only the player's CONTROL can carry 0x200, since steerCar returns only 0x4, 0x8 or 0.
		// With the cheat, it ends the race as a player finish.
		if (cheatUnlocked && (flags & 0x200) != 0) {
			raceOver = true;
			cars[0].valueTable[FINISHED] = 1;
		}

		final int cx = car.getCenterX();
		final int cy = car.getCenterY();

		// A car whose centre leaves the map is spun out and put back at the edge. setX and setY
		// take 1024ths, and the right and bottom edges subtract the frame size because they place
		// the sprite's corner.
		if (cx < 0) {
			spinOut(car);
			car.setX(0);
		} else if (cx > mapWidth) {
			spinOut(car);
			car.setX((mapWidth - car.frameWidth) * 1024);
		}

		if (cy < 0) {
			spinOut(car);
			car.setY(0);
		} else if (cy > mapHeight) {
			spinOut(car);
			car.setY((mapHeight - car.frameHeight) * 1024);
		}

		// One sprite row per 16 angle steps, giving 16 drawn headings.
		car.frameRow = car.valueTable[ANGLE] / 16;
	}

	/**
	 * Centres a 128-pixel view on the car and clamps it to the map edges.
	 */
	public void centerCamera(SpriteObject car) {
		cameraX = car.getCenterX() - 128 / 2;
		cameraY = car.getCenterY() - 128 / 2;

		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX + 128 > mapWidth) {
			cameraX = mapWidth - 128;
		}

		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY + 128 > mapHeight) {
			cameraY = mapHeight - 128;
		}
	}

	/**
	 * Two text buttons, << and >>, whose left and right links both point to the other; focus
	 * starts on >>.
	 */
	public void initHelpMenu() {
		resetMenu(44, 13);
		addMenuText("<<", 26, 164, 1, 1, -1, -1);
		addMenuText(">>", 102, 164, 0, 0, -1, -1);
		menuScroll = 0;
		screenVisited[HELP] = true;
		menuIndex = 1;
		scheduleFadeIn(1);
	}

	public void runHelpScreen() {
		if (!screenVisited[HELP]) {
			initHelpMenu();
		}

		drawFrame();

		// Page menuScroll shows seven consecutive lines of TextResources.texts.
		for (int row = 0, textIndex = 7 * menuScroll; row < 7; row++, textIndex++) {
			drawTextAt(TextResources.texts[textIndex], 10, 57 + row * 13, 0, 0);
		}

		if (pauseTicks > 0) {
			pauseTicks--;
			runMenu(false);
			return;
		}

		// After the fade-out's pause frames, the help screen returns to TITLE.
		if (fadeDirection > 0) {
			setScreen(TITLE, true);
			return;
		}

		runMenu(true);

		// Opened from a race, right soft returns to the options bar; otherwise it fades out to the
		// title.
		if (rightSoftHeld()) {
			clearKeys();
			if (screenVisited[RACE]) {
				setScreen(SETTINGS, true);
			} else {
				scheduleFadeOut(1);
			}
		} else if (fireHeld()) {
			clearKeys();

			switch (menuIndex) {
			case 0: // <<
				// Paging past either end clamps the page and moves focus to the other button; past
				// the last page, focus goes to <<.
				if (--menuScroll < 0) {
					menuScroll = 0;
					menuIndex = 1;
				}
				break;
			case 1: // >>
				if (++menuScroll >= TextResources.texts.length / 7) {
					menuScroll = TextResources.texts.length / 7 - 1;
					menuIndex = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Creates the shared sprites and loads the font image and sounds once. It then sets screen
	 * directly rather than through setScreen, so the next frame runs the title screen.
	 */
	public void loadResources() {
		roadTiles = new SpriteObject("road_tiles", roadRects);
		icons = new SpriteObject("icons", 2, 5);
		ranks = new SpriteObject("ranks", 1, 4);
		prizes = new SpriteObject("prizes", 3, 1);
		// Each preview sheet holds five tracks: tracks 0 to 4 in tracks0 and 5 to 9 in tracks1.
		trackSprites[0] = new SpriteObject("tracks0", 1, cityNames.length / 2);
		trackSprites[1] = new SpriteObject("tracks1", 1, cityNames.length / 2);
		tileset = new SpriteObject();
		fontImageId = loadImage("fonts");
		for (int i = 0; i < soundNames.length; i++) {
			loadSound(soundNames[i]);
		}
		screen = TITLE;
	}

	/**
	 * Appends a sprite item; there are slots for eight items. frame is the sprite row, and the
	 * label is drawn to the right of the sprite.
	 */
	public void addMenuSprite(SpriteObject sprite, int frame, String label, int x, int y, int left, int right, int up, int down) {
		final int item = menuItemCount;
		byte[] flags = menuItemFlags[item];
		menuItemData[item][0] = (short) scaleX(x);
		menuItemData[item][1] = (short) scaleY(y);
		menuItemData[item][2] = (short) frame;
		menuLabels[item] = label;
		menuTargets[item] = sprite;
		flags[0] = (byte) (item << 2 | 1);
		flags[1] = (byte) left;
		flags[2] = (byte) right;
		flags[3] = (byte) up;
		flags[4] = (byte) down;
		menuItemCount++;
	}

	public void addMenuText(String label, int x, int y, int left, int right, int up, int down) {
		final int item = menuItemCount;
		byte[] flags = menuItemFlags[item];
		menuItemData[item][0] = (short) scaleX(x);
		menuItemData[item][1] = (short) scaleY(y);
		menuItemData[item][2] = 0;
		menuLabels[item] = label;
		flags[0] = (byte) (item << 2 | 0);
		flags[1] = (byte) left;
		flags[2] = (byte) right;
		flags[3] = (byte) up;
		flags[4] = (byte) down;
		menuItemCount++;
	}

	public void resetMenu(int width, int height) {
		menuItemCount = 0;
		menuIndex = 0;
		menuItemWidth = scaleX(width);
		menuItemHeight = scaleY(height);
	}

	/**
	 * Moves focus along the current item's links and then draws every item. Navigation keys are
	 * cleared after a move, but fire is not, so the calling screen still sees fireHeld after the
	 * confirm sound.
	 */
	public void runMenu(boolean checkInput) {
		byte[] flags = menuItemFlags[menuIndex];
		boolean navigated = false;

		// When fire is held together with a direction, focus still moves, but only the confirm
		// sound plays and keys are not cleared.
		if (checkInput && keyState != 0) {
			if (leftHeld()) {
				if (flags[1] != -1) {
					menuIndex = flags[1];
				}
				navigated = true;
			} else if (rightHeld()) {
				if (flags[2] != -1) {
					menuIndex = flags[2];
				}
				navigated = true;
			} else if (upHeld()) {
				if (flags[3] != -1) {
					menuIndex = flags[3];
				}
				navigated = true;
			} else if (downHeld()) {
				if (flags[4] != -1) {
					menuIndex = flags[4];
				}
				navigated = true;
			}

			if (fireHeld()) {
				playSound(4);
			} else if (navigated) {
				clearKeys();

				playSound(5);
			}
		}

		graphics.setColor(0);

		for (int i = 0; i < menuItemCount; i++) {
			int x = menuItemData[i][0];
			int y = menuItemData[i][1];
			short target = menuItemData[i][2];

			switch (menuItemFlags[i][0] & 3) {
			case 0:
				final String label = menuLabels[i];
				final int w;

				if (menuItemWidth > 0) {
					w = menuItemWidth;
				} else {
					// Without a fixed width, a text item is centred on x at 10.5 pixels per
					// character; "TAMAM" gets 5 * 21 / 2 = 52.
					w = (label.length() * 7 * 3) / 2;
					x -= w / 2;
				}

				final int h;

				if (menuItemHeight > 0) {
					h = menuItemHeight;
				} else {
					h = FONT_SIZE + 4;
					y -= h / 2;
				}

				graphics.drawRect(x, y, w, h);
				if (i == menuIndex) {
					graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
					drawGlyphs(label, x + w / 2, y + h / 2, 1, 12);
				} else {
					drawGlyphs(label, x + w / 2, y + h / 2, 0, 12);
				}
				break;
			case 1:
				SpriteObject sprite = (SpriteObject) menuTargets[i];
				graphics.drawRect(x - 1, y - 1, sprite.frameWidth + 2, sprite.frameHeight + 2);
				// The focused sprite item uses column 0 and a second outline; the others use
				// column 1.
				if (i == menuIndex) {
					graphics.drawRect(x - 2, y - 2, sprite.frameWidth + 4, sprite.frameHeight + 4);
					sprite.frameCol = 0;
				} else {
					sprite.frameCol = 1;
				}

				sprite.frameRow = target;
				sprite.draw(x, y);
				drawGlyphs(menuLabels[i], x + sprite.frameWidth + FONT_SIZE - 1, y, 0, 0);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Releases images from slot 1 onward, loads the menu images, then measures the menu sprite
	 * sheets.
	 */
	public void loadAssets() {
		releaseImagesFrom(1);

		loadImage("title");
		loadImage("back");
		loadImage("copyright");

		icons.measure();
		ranks.measure();
		prizes.measure();

		trackSprites[0].measure();
		trackSprites[1].measure();
	}

	public void loadRaceAssets() {
		releaseImagesFrom(1);

		roadTiles.measure();
		tileset.measure();
		for (int i = 0; i < 4; i++) {
			cars[i].measure();
		}

		// trackIndex / 5 picks the preview sheet for the minimap.
		currentTrackSprite = trackSprites[trackIndex / (cityNames.length / 2)];
		currentTrackSprite.measure();

		loadImage("starttile");
	}

	public void initTitleMenu() {
		menuLabels[0] = "BA\u015eLA";
		menuLabels[1] = soundLabels[settings[0]];
		menuLabels[2] = "YARDIM";
		menuLabels[3] = "\u00c7IKI\u015e";
		menuIndex = 0;
		scheduleFadeIn(1);
		cheatProgress = 0;
		hintTimer = 0;
		loadAssets();
		screenVisited[TITLE] = true;
	}

	/**
	 * Shows only the focused entry's label; left and right cycle through the four entries, and
	 * fire acts on the focused one.
	 */
	public void runTitleScreen() {
		if (!screenVisited[TITLE]) {
			initTitleMenu();
		}

		drawBackdrop();
		drawTextAt(menuLabels[menuIndex], 88, 169, 0, 4);

		if (pauseTicks > 0) {
			pauseTicks--;
			return;
		}

		// fadeDirection holds the target screen here, PROFILE or HELP.
		if (fadeDirection > 0) {
			setScreen(fadeDirection, true);
			return;
		}

		if (hintTimer > 0) {
			hintTimer--;
			if (blinkOn) {
				drawTextAt("H\u0130LELER AKT\u0130VE ED\u0130LD\u0130!!", 88, 104, 1, 12);
			}
		}

		// A number key matching the next step advances cheatProgress, and any other number key
		// resets it. Moving left or right also resets it.
		if (!cheatUnlocked) {
			for (int key = 1; key <= 9; key++) {
				if ((keyState & (1 << 9 + key)) > 0) {
					if (cheatSequence[cheatProgress] == key) {
						if (++cheatProgress == cheatSequence.length) {
							cheatUnlocked = true;
							hintTimer = 48;
							playSound(0);
						}
						clearKeys();
					} else {
						cheatProgress = 0;
					}
				}
			}
		}

		if (fireHeld()) {
			playSound(4);
			clearKeys();

			switch (menuIndex) {
			case 0: // "BA\u015eLA":
				scheduleFadeOut(PROFILE);
				break;
			case 1: // sound on/off
				settings[0] ^= 1;
				menuLabels[1] = soundLabels[settings[0]];
				break;
			case 2: // "YARDIM":
				scheduleFadeOut(HELP);
				return;
			case 3: // "\u00c7IKI\u015e":
				exitGame();
				return;
			default:
				break;
			}
		} else if (leftHeld()) {
			cheatProgress = 0;
			playSound(5);
			clearKeys();

			// Adding 3 modulo 4 steps back one entry with wrap-around.
			menuIndex = (menuIndex + 3) % 4;
		} else if (rightHeld()) {
			cheatProgress = 0;
			playSound(5);
			clearKeys();

			menuIndex = (menuIndex + 1) % 4;
		}
	}

	/**
	 * Builds three rows, each with a profile sprite button (even item) and an add or delete button
	 * (odd item). Up and down move two items modulo 6, wrapping between the first and last rows.
	 * An empty profile shows a placeholder and sets its icon to the row number.
	 */
	public void initProfileList() {
		resetMenu(40, 20);

		for (int i = 0; i < 3; i++) {
			final int upIndex = 2 * i;
			final int downIndex = upIndex + 1;

			if (playerNames[i].compareTo("") == 0) {
				addMenuSprite(icons, i, "<BO\u015e>", 26, 90 + 24 * i, -1, upIndex + 1, (upIndex - 2 + 6) % 6, (upIndex + 2) % 6);
				addMenuText("EKLE", 100, 90 + 24 * i, upIndex, -1, (downIndex - 2 + 6) % 6, (downIndex + 2) % 6);
				records[i][0] = i;
			} else {
				addMenuSprite(icons, records[i][0], playerNames[i], 26, 90 + 24 * i, -1, upIndex + 1, (upIndex - 2 + 6) % 6, (upIndex + 2) % 6);
				addMenuText("SIL", 100, 90 + 24 * i, upIndex, -1, (downIndex - 2 + 6) % 6, (downIndex + 2) % 6);
			}
		}

		selectedProfile = 0;
		// playerSave refers to the selected records row itself, so edits through it change records
		// directly.
		playerSave = records[selectedProfile];
	}

	public void initDeleteConfirm() {
		resetMenu(50, 20);
		addMenuText("HAYIR", 20, 140, 1, 1, 1, 1);
		addMenuText("EVET", 100, 140, 0, 0, 0, 0);
		addMenuSprite(icons, playerSave[0], playerNames[selectedProfile], 20, 60, -1, -1, -1, -1);
	}

	public void initNameEntry() {
		resetMenu(50, 20);
		addMenuSprite(icons, selectedProfile, "Icon", 20, 90, -1, 1, -1, 1);
		addMenuText("TAMAM", 20, 140, 0, 2, 0, 2);
		addMenuText("VAZGE\u00c7", 100, 140, 1, 0, 1, 0);
	}

	public void runProfileScreen() {
		if (!screenVisited[PROFILE]) {
			initProfileList();

			scheduleFadeIn(1);
			screenVisited[PROFILE] = true;
		}

		drawFrame();
		// Menu keys are live in the list and delete states and after a name is confirmed; while a
		// name is typed, the arrows edit it instead.
		runMenu(profileState < 2 || nameEntered == 1);

		switch (profileState) {
		case 0:
			drawFontText(FONT_BIG, "PROFiLiNiZ", 88, 68, 17);

			// Each row owns two items, so menuIndex / 2 gives the profile.
			selectedProfile = menuIndex / 2;
			playerSave = records[selectedProfile];
			// Finds the highest set bit among bits 10 down to 1 of the won-track mask, or 0 if
			// none is set, and uses it as both trackIndex and unlockedTracks. For example, mask
			// 0b1011 gives 3.
			trackIndex = playerSave[7];
			unlockedTracks = cityNames.length;
			while (unlockedTracks > 0 && (trackIndex & 1 << unlockedTracks) == 0) {
				unlockedTracks--;
			}
			trackIndex = unlockedTracks;

			if (pauseTicks > 0) {
				pauseTicks--;
				return;
			}

			if (fadeDirection > 0) {
				setScreen(fadeDirection, true);
				return;
			}

			if (rightSoftHeld()) {
				clearKeys();
				scheduleFadeOut(TITLE);
			}

			if (fireHeld()) {
				clearKeys();
				// On an even item, a named profile fades to the garage and an empty one moves
				// focus to EKLE. On an odd item, the screen opens the delete dialog or starts name
				// entry.
				if (menuIndex % 2 == 0) {
					if (playerNames[selectedProfile].compareTo("") != 0) {
						scheduleFadeOut(GARAGE);
					} else {
						menuIndex++;
					}
				} else if (playerNames[selectedProfile].compareTo("") != 0) {
					initDeleteConfirm();
					profileState = 1;
				} else {
					initNameEntry();
					profileState = 2;
					nameEntered = 0;
					cursorPos = 0;
					letterIndex = 0;
					// The name starts as ten spaces, and the editor changes these characters in
					// place.
					playerNames[selectedProfile] = "          ";
				}
			}
			break;
		case 1:
			drawFontText(FONT_BIG, "Bu profili silmek", 20, 85, 20);
			drawFontText(FONT_BIG, "istiyor musunuz?", 20, 100, 20);

			if (!fireHeld() && !rightSoftHeld()) {
				break;
			}

			// Only fire on EVET (item 1) deletes. Fire on HAYIR, or right soft, returns to the
			// list unchanged.
			if (menuIndex == 1 && fireHeld()) {
				playerNames[selectedProfile] = "";
				saveRecords(false);
			}

			profileState = 0;
			initProfileList();
			clearKeys();
			break;
		case 2:
			if (nameEntered == 0) {
				final char[] nameChars = playerNames[selectedProfile].toCharArray();

				if (leftHeld()) {
					if (--cursorPos < 0) {
						cursorPos = 0;
					}
					clearKeys();
				} else if (rightHeld()) {
					if (++cursorPos > 8) {
						cursorPos = 8;
					}
					clearKeys();
				} else if (downHeld()) {
					// Down steps forward through GLYPHS, wrapping from the last glyph to the
					// space; a character not in GLYPHS also becomes the space.
					int glyph = GLYPHS.indexOf(nameChars[cursorPos]) + 1;
					if (glyph < 0 || glyph >= GLYPHS.length()) {
						glyph = 0;
					}

					nameChars[cursorPos] = GLYPHS.charAt(glyph);
					clearKeys();
				} else if (upHeld()) {
					// Up steps backward and wraps from the space to the last glyph.
					int glyph = GLYPHS.indexOf(nameChars[cursorPos]) - 1;
					if (glyph < 0) {
						glyph = GLYPHS.length() - 1;
					}

					nameChars[cursorPos] = GLYPHS.charAt(glyph);
					clearKeys();
				}

				playerNames[selectedProfile] = String.valueOf(nameChars);
				// The shown name ends at the first space after the cursor. The cursor limit of 8
				// keeps index 9 a space, which always stops this scan.
				int end = cursorPos + 1;
				while (nameChars[end] != ' ') {
					end++;
				}

				// The underscore is only in the drawn copy; the stored name was taken before this
				// step.
				if (blinkOn) {
					nameChars[cursorPos] = '_';
				}

				final String shown = String.valueOf(nameChars, 0, end);
				drawTextAt("\u0130S\u0130M: " + shown, 20, 60, 1, 0);

				if (rightSoftHeld()) {
					playerNames[selectedProfile] = "";
					profileState = 0;
					initProfileList();
				} else if (fireHeld()) {
					// Trims leading and trailing spaces and turns inner spaces into underscores,
					// so " AB C     " becomes "AB_C". An all-space name cancels the new profile.
					StringBuffer buffer = new StringBuffer(playerNames[selectedProfile]);
					while (buffer.length() > 0 && buffer.charAt(0) == ' ') {
						buffer.deleteCharAt(0);
					}
					int last = buffer.length() - 1;
					while (last >= 0 && buffer.charAt(last) == ' ') {
						buffer.deleteCharAt(last--);
					}

					if (last >= 0) {
						for (int k = 0; k < buffer.length(); k++) {
							if (buffer.charAt(k) == ' ') {
								buffer.setCharAt(k, '_');
							}
						}

						playerNames[selectedProfile] = buffer.toString();
						nameEntered = 1;
						menuIndex = 1; // focus on the OK button
					} else {
						playerNames[selectedProfile] = "";
						profileState = 0;
						initProfileList();
					}

					clearKeys();
				}
			} else {
				if (fireHeld()) {
					clearKeys();

					switch (menuIndex) {
					case 0: // change icon
						// Cycles the icon from 0 to 4 and shows it through item 0's frame row.
						playerSave[0]++;
						playerSave[0] %= 5;

						menuItemData[0][2] = (short) playerSave[0];
						break;
					// Discard falls through to the shared exit. Only save (item 1) zeroes the
					// record, keeps the chosen icon, sets cash to 5 and writes the records.
					case 2: // discard
						playerNames[selectedProfile] = "";
					case 1: // save
						if (menuIndex == 1) {
							for (int i = 0; i < 8; i++) {
								playerSave[i] = 0;
							}

							playerSave[0] = menuItemData[0][2];
							playerSave[3] = 5;
							saveRecords(false);
						}

						profileState = 0;
						initProfileList();
						break;
					default:
						break;
					}
				}

				final String shown = playerNames[selectedProfile];
				drawTextAt("\u0130S\u0130M: " + shown, 20, 60, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps one car preview image loaded by releasing the previous id before loading the new one.
	 */
	public void loadCarSprite(int carNumber) {
		releaseImage(carSpriteId);
		carSpriteId = loadImage("car" + carNumber);
	}

	public void drawCarPreview() {
		graphics.drawImage(getImage(carSpriteId), 26, scaleY(122), 0);
	}

	public void initGarage() {
		garageMode = 0;
		loadAssets();
		initGarageMenu();

		screenVisited[GARAGE] = true;
		scheduleFadeIn(1);
	}

	/**
	 * Builds three buttons: race, shop and upgrades. Once car 3 is owned, the shop shows "..." and
	 * has no links into it. When all three parts are also at level 2, upgrades shows "..." too and
	 * race loses its links, so only race can be chosen.
	 */
	public void initGarageMenu() {
		final boolean won = playerSave[1] == 3;
		final boolean allDone = won && playerSave[4] == 2 && playerSave[5] == 2 && playerSave[6] == 2;

		resetMenu(46, 18);
		addMenuText("YARI\u015e", 16, 164, -1, won ? 2 : 1, -1, -1);

		if (won) {
			addMenuText("...", 64, 164, -1, -1, -1, -1);
		} else {
			addMenuText("MA\u011eAZA", 64, 164, 0, 2, -1, -1);
		}

		if (allDone) {
			addMenuText("...", 112, 164, won ? 0 : -1, -1, -1, -1);
			menuItemFlags[0][1] = -1;
			menuItemFlags[0][2] = -1;
		} else {
			addMenuText("GARAJ", 112, 164, won ? 0 : 1, -1, -1, -1);
		}

		loadCarSprite(playerSave[1]);
	}

	/**
	 * menuIndex doubles as the part index 0 to 2 into playerSave[4..6] and garagePrices.
	 */
	public void initUpgradeMenu() {
		resetMenu(46, 18);
		addMenuText("MOT.", 16, 164, 0, 1, -1, -1);
		addMenuText("Fren", 64, 164, 0, 2, -1, -1);
		addMenuText("TEK.", 112, 164, 1, 2, -1, -1);
		menuIndex = 0;
	}

	/**
	 * Browsing starts at the car just above the one owned.
	 */
	public void initBuyMenu() {
		resetMenu(46, 18);
		garageIndex = playerSave[1] + 1;
		loadCarSprite(garageIndex);
		addMenuText("<<", 16, 164, 0, 1, -1, -1);
		addMenuText("AL", 64, 164, 0, 2, -1, -1);
		addMenuText(">>", 112, 164, 1, 2, -1, -1);
		menuIndex = 1;
	}

	public void runGarage() {
		// Only the shop and upgrade views set price and tooPoor; in the main view tooPoor stays
		// true.
		short price = 0;
		boolean tooPoor = true;

		if (!screenVisited[GARAGE]) {
			initGarage();
		}

		drawFrame();
		drawCarPreview();
		graphics.setColor(0);

		if (garageMode == 0) {
			icons.frameRow = playerSave[0];
			icons.frameCol = 0;
			icons.drawAtCell(45, 80);
			drawRectRaw(45, 80, icons.frameWidth, icons.frameHeight, 0);
			drawTextAt(playerNames[selectedProfile], 76, 82, 0, 0);

			ranks.frameRow = playerSave[2] + 1;
			ranks.draw((128 - ranks.frameWidth) / 2, scaleY(62));
		} else if (garageMode == 1) {
			drawTextAt("MA\u011eAZA", 88, 60, 0, 4);

			price = prices[garageIndex];
			tooPoor = playerSave[3] < price;
			if (tooPoor && blinkOn) {
				drawTextAt("YETERL\u0130 PARANIZ YOK!", 88, 120, 1, 4);
			}
			drawFontText(FONT_SMALL, "Araba " + garageIndex + ": " + formatMoney(price), 88, 94, 17);
		} else if (garageMode == 2) {
			drawTextAt("GARAJ", 88, 60, 0, 4);

			// Level 2 is the cap. At the cap, price stays 0 and tooPoor stays true, so fire buys
			// nothing.
			final int level = playerSave[menuIndex + 4];
			if (level < 2) {
				price = garagePrices[playerSave[1]][level][menuIndex];
				tooPoor = playerSave[3] < price;
				if (tooPoor && blinkOn) {
					drawTextAt("YETERL\u0130 PARANIZ YOK!", 88, 120, 1, 4);
				}
				final String[] partNames = {"Motor ", "Fren ", "Lastik "};
				// Shows the level being bought, counting from 1, so level 0 shows as 2.
				drawFontText(FONT_SMALL, partNames[menuIndex] + (level + 2) + ": " + formatMoney(price), 88, 92, 17);
			} else {
				drawFontText(FONT_SMALL, "Maksimum Lvl!", 88, 90, 17);
			}
		}

		drawFontText(FONT_SMALL, "Nakitiniz: " + formatMoney(playerSave[3]), 88, garageMode == 0 ? 106 : 76, 17);

		if (pauseTicks > 0) {
			runMenu(false);
			pauseTicks--;
			return;
		}

		runMenu(true);
		// fadeDirection holds the target, PROFILE or TRACK_SELECT. The car preview image is
		// released before leaving.
		if (fadeDirection > 0) {
			releaseImage(carSpriteId);
			setScreen(fadeDirection, true);
			return;
		}

		// With the cheat, each press of zero adds 20 times (car + 1) to the cash.
		if (cheatUnlocked && zeroHeld()) {
			clearKeys();
			playerSave[3] += 20 * (playerSave[1] + 1);
		}

		// Back from the shop returns to the main view focused on race; back from upgrades focuses
		// GARAJ and writes the records, which also saves the purchases made there.
		if (rightSoftHeld()) {
			clearKeys();
			switch (garageMode) {
			case 0:
				scheduleFadeOut(PROFILE);
				break;
			case 1:
				initGarageMenu();
				menuIndex = 0;
				garageMode = 0;
				break;
			case 2:
				initGarageMenu();
				menuIndex = 2;
				garageMode = 0;
				saveRecords(false);
				break;
			default:
				break;
			}
		} else if (garageMode == 1) {
			if (fireHeld()) {
				clearKeys();

				switch (menuIndex) {
				case 0: // <<
					// << stops at the car just above the owned one and >> stops at car 3; the
					// image reloads only when the index actually changes.
					if (--garageIndex < playerSave[1] + 1) {
						garageIndex = playerSave[1] + 1;
					} else {
						loadCarSprite(garageIndex);
					}
					break;
				case 1: // AL
					// Buying pays the price, resets all three parts to level 0, replaces the owned
					// car and saves. Whether or not the car was affordable, the view returns to
					// the main menu.
					if (!tooPoor) {
						playerSave[3] -= price;

						playerSave[4] = 0;
						playerSave[5] = 0;
						playerSave[6] = 0;
						playerSave[1] = garageIndex;

						saveRecords(false);
					}

					initGarageMenu();
					menuIndex = 0;
					garageMode = 0;
					break;
				case 2: // >>
					if (++garageIndex > 3) {
						garageIndex = 3;
					} else {
						loadCarSprite(garageIndex);
					}
					break;
				default:
					break;
				}
			}
		} else if (fireHeld()) {
			clearKeys();

			if (garageMode == 0) {
				switch (menuIndex) {
				case 0: // yaris
					scheduleFadeOut(TRACK_SELECT);
					break;
				case 1: // magaza
					garageMode = 1;
					initBuyMenu();
					break;
				case 2: // garaj
					garageMode = 2;
					initUpgradeMenu();
					break;
				default:
					break;
				}
			} else {
				// In the upgrade view, fire buys the focused part's next level when it is
				// affordable.
				if (!tooPoor) {
					playerSave[3] -= price;
					playerSave[4 + menuIndex]++;
				}
			}
		}
	}

	/**
	 * The menu opens on KATIL, between the two arrows.
	 */
	public void initTrackSelectMenu() {
		resetMenu(46, 18);
		garageIndex = playerSave[1] + 1;
		addMenuText("<<", 16, 164, 0, 1, -1, -1);
		addMenuText("KATIL", 64, 164, 0, 2, -1, -1);
		addMenuText(">>", 112, 164, 1, 2, -1, -1);
		screenVisited[TRACK_SELECT] = true;
		menuIndex = 1;
		scheduleFadeIn(1);
	}

	public void runTrackSelect() {
		String label = "";
		boolean available = true;

		if (!screenVisited[TRACK_SELECT]) {
			initTrackSelectMenu();
		}

		drawFrame();
		// Menu input waits until pauseTicks reaches 0.
		runMenu(pauseTicks == 0);

		// Track 0 shows rank row 0, tracks 1 to 3 row 1, 4 to 6 row 2 and 7 to 9 row 3.
		ranks.frameRow = trackIndex > 0 ? 1 + (trackIndex - 1) / 3 : 0;
		ranks.draw((128 - ranks.frameWidth) / 2, scaleY(62));

		drawTextAt(cityNames[trackIndex], 88, 80, 0, 4);

		entryFee = trackTable[trackIndex][TRACK_COST];
		// Free tracks leave out the fee; tracks without a first prize, the last two, show a title
		// label instead of a prize.
		String moneyText = trackTable[trackIndex][TRACK_COST] > 0 ? "\u00dcCRET:" + formatMoney(entryFee) + "/" : "";
		if (trackTable[trackIndex][TRACK_PRIZE1] > 0) {
			moneyText += "\u00d6D\u00dcL:" + formatMoney(trackTable[trackIndex][TRACK_PRIZE1]);
		} else {
			moneyText += "\u00dcNVAN P\u0130ST\u0130";
		}
		drawTextAt(moneyText, 88, 138, 0, 4);

		// The second sheet starts at track 5, so its frame row is trackIndex - 5.
		if (trackIndex >= cityNames.length / 2) {
			currentTrackSprite = trackSprites[1];
			currentTrackSprite.frameRow = trackIndex - 5;
		} else {
			currentTrackSprite = trackSprites[0];
			currentTrackSprite.frameRow = trackIndex;
		}

		currentTrackSprite.draw((128 - currentTrackSprite.frameWidth) / 2, scaleY(96));

		if (pauseTicks > 0) {
			pauseTicks--;
			return;
		}

		// A finished fade-in leaves fadeLevel at -4, so the switch happens only after
		// scheduleFadeOut has grown it past 0; it goes to the screen held in fadeDirection.
		if (fadeLevel > 0) {
			setScreen(fadeDirection, true);
			return;
		}

		// Check experience level
		if ((trackIndex - 1) / 3 > playerSave[2]) {
			label = "TECR\u00dcBENIZ YETERLI DE\u011eIL!";
			available = false;
		}

		// Title tracks
		if (trackIndex > cityNames.length - 3) {
			final boolean notFullyUpgraded = playerSave[4] < 2 || playerSave[5] < 2 || playerSave[6] < 2;

			prizes.frameCol = trackIndex - cityNames.length + 3;
			prizes.drawAtCell(20, 55);

			if (available) {
				if (playerSave[1] < 3) {
					label = "ARABA 3 GEREKL\u0130!";
					available = false;
				} else if (trackIndex == cityNames.length - 1) {
					if (notFullyUpgraded) { // Best car + fully upgraded
						label = "TAM ARABA 3 GEREKL\u0130!";
						available = false;
					} else if ((playerSave[7] & 1 << cityNames.length - 2) == 0) {
						label = "1.\u00dcNVAN YARI\u015eINI KAZANIN!";
						available = false;
					}
				}
			}

		}

		if (available && playerSave[3] < entryFee) {
			label = "YETERL\u0130 PARANIZ YOK!";
			available = false;
		}

		if (!available && blinkOn) {
			drawTextAt(label, 88, 100, 1, 4);
		}

		// With the cheat, the zero key works as fire, and on KATIL it enters the race whatever the
		// checks say.
		if (fireHeld() || ((cheatUnlocked && zeroHeld()))) {
			switch (menuIndex) {
			case 0:
				if (--trackIndex < 0) {
					trackIndex = 0;
				}
				break;
			case 1:
				if (available || ((cheatUnlocked && zeroHeld()))) {
					// The fee is paid now, and saveOnExit writes the records when setScreen
					// switches to RACE.
					playerSave[3] -= entryFee;
					saveOnExit = true;
					scheduleFadeOut(RACE);
				}
				break;
			case 2:
				if (++trackIndex >= cityNames.length) {
					trackIndex = cityNames.length - 1;
				}
				break;
			default:
				break;
			}

			clearKeys();
		} else if (rightSoftHeld()) {
			clearKeys();

			scheduleFadeOut(GARAGE);
		}
	}

	/**
	 * The option labels use menuLabels slots 2 to 5, so the quit dialog's two text items, written
	 * to slots 0 and 1, leave them intact.
	 */
	public void initOptionsMenu() {
		resetMenu(50, 20);
		menuLabels[2] = "DEVAM ET";
		// settings[1] is the auto-accelerate flag that runRace adds to the player's controls
		// as 0x4.
		menuLabels[3] = autoSpeedLabels[settings[1]];
		menuLabels[4] = soundLabels[settings[0]];
		menuLabels[5] = "\u00c7IKI\u015e";
		optionIndex = 0;
		confirmOpen = false;

		screenVisited[SETTINGS] = true;
	}

	public void runOptionsScreen() {
		if (!screenVisited[SETTINGS]) {
			initOptionsMenu();
		}

		fillRectScaled(0, 162, 176, 32, -1);

		if (pauseTicks > 0) {
			pauseTicks--;
			return;
		}

		// Reached after the quit is confirmed: the fade-out goes to GARAGE, and the records are
		// saved on the way.
		if (fadeDirection > 0) {
			saveOnExit = true;
			setScreen(fadeDirection, true);
			return;
		}

		if (!confirmOpen) {
			drawTextAt(menuLabels[optionIndex + 2], 88, 169, 0, 4);
		}

		if (confirmOpen) {
			runMenu(true);
		} else if (leftHeld()) {
			playSound(5);
			clearKeys();
			if (--optionIndex < 0) {
				optionIndex = 3;
			}
		} else if (rightHeld()) {
			playSound(5);
			clearKeys();
			if (++optionIndex > 3) {
				optionIndex = 0;
			}
		}

		// Right soft resumes the race; the RACE flag is still set, so no new race starts.
		if (rightSoftHeld()) {
			clearKeys();
			setScreen(RACE, true);
		} else if (fireHeld()) {
			playSound(4);
			clearKeys();

			if (confirmOpen) {
				switch (menuIndex) {
				case 0:
					// Quit cancelled
					confirmOpen = false;
					menuItemCount = 0;
					break;
				case 1:
					// Quit dialog confirmed > back to the garage
					scheduleFadeOut(GARAGE);
					// Clearing RACE's flag makes the next entry into RACE call startRace.
					screenVisited[RACE] = false;
					break;
				default:
					break;
				}
			} else {
				switch (optionIndex) {
				case 0:
					// Continue race
					setScreen(RACE, true);
					break;
				case 1:
					// Auto-accelerate option
					settings[1] ^= 1;
					menuLabels[3] = autoSpeedLabels[settings[1]];
					break;
				case 2:
					// Sound options
					settings[0] ^= 1;
					menuLabels[4] = soundLabels[settings[0]];
					break;
				case 3:
					// Quit: ask for confirmation
					confirmOpen = true;
					menuIndex = 0;
					menuItemCount = 0;

					addMenuText("HAYIR", 20, 165, 1, 1, 1, 1);
					addMenuText("EVET", 100, 165, 0, 0, 0, 0);
					break;
				default:
					break;
				}
			}
		}
	}

	public void startRace() {
		final byte[] order = perms4[nextRandom() % perms4.length];
		// Rival stats scale with progress: 717, 819 and 921 for unlockedTracks 0 to 2, then 1024.
		final int statScale = unlockedTracks < 3 ? 717 + 102 * unlockedTracks : 1024;

		// Build track geometry first - car start positions use track data from here.
		loadTrack(trackIndex);

		// Place every car at its start position and reset its state.
		activeCarMask = 0;
		for (int carId = 0; carId < 4; carId++) {
			final SpriteObject car = cars[carId];
			final int gridRank = carId + 1;

			// Each car starts on its own lane x at the first waypoint, 10 pixels below the start
			// line, in 1024ths.
			car.setPos((car.lanePoints[0][0] - car.frameWidth / 2) * 1024, (trackObjects[0][2] + 10) * 1024);
			car.frameCol = 1;

			for (int i = 0; i < 40; i++) {
				car.valueTable[i] = 0;
			}

			// All cars start with heading 192, three quarters of a turn.
			car.valueTable[ANGLE] = 192;
			car.valueTable[ROAD_TILE] = 0;
			// The cars start at waypoint 0 and first aim for waypoint 1, so a lap counts when they
			// return to 0.
			car.valueTable[CHECKPOINT] = 1;
			car.valueTable[PASSED_CHECKPOINT] = 0;
			// Squared reach for lane points in steerCar.
			car.valueTable[29] = scaleX(58) * scaleX(58);

			activeCarMask |= 1 << carId;
		}

		// Equip the player with their purchased upgrades.
		cars[0].frameCol = 0;
		setCarStats(cars[0], playerSave[1], playerSave[4], playerSave[5], playerSave[6], 1024);
		// Rivals get 1.5 times strength only when unlockedTracks is above 8.
		pickRivalStats(statScale, unlockedTracks > cityNames.length - 2 ? 1536 : 1024);

		screenVisited[RACE] = true;
		raceOver = false;
		raceTime = 0;
		finishedCount = 0;
		medal = 0;
		messageTimer = 0;
		finishDelay = 0;
		countdown = 40;

		scheduleFadeIn(1);
	}

	// One frame of the race: input, physics, collisions, drawing and the HUD.
	public void runRace() {
		final SpriteObject player = cars[0];

		if (!screenVisited[RACE]) {
			startRace();
		}

		if (pauseTicks > 0) {
			pauseTicks--;
		}

		// finishDelay counts down from 32 or 48 and schedules the fade-out when it reaches 1.
		if (finishDelay > 1 && --finishDelay == 1) {
			scheduleFadeOut(TITLE);
		}

		// Once the fade-out's pause frames are over, the race goes to the result screen chosen by
		// medal and saves on the way; the value in fadeDirection is not used.
		if (fadeDirection > 0 && pauseTicks == 0) {
			saveOnExit = true;
			setScreen(new int[] {GAME_OVER, PROMOTION, CHAMPION}[medal], true);
			return;
		}

		centerCamera(player);
		drawRoad();

		// --- Physics / AI / collision ---
		for (int i = 0; i < 4; i++) {
			if (countdown > 0) {
				// Cars take no input during the countdown.
				cars[i].valueTable[CONTROL] = 0;
			} else {
				// The player's flags are the raw keyState, plus throttle when auto-throttle is on
				// and brake while fire is held.
				cars[i].valueTable[CONTROL] = i == 0
					? keyState | (settings[1] > 0 ? 0x4 : 0) | (fireHeld() ? 0x8 : 0)
					: steerCar(cars[i]);
			}

			// findRoadTile runs before moveCar, so the off-road slowdown uses the car's current
			// position.
			findRoadTile(cars[i]);
			moveCar(cars[i]);
		}

		// The countdown lasts 40 frames: "3" at 36, "2" at 24, "1" at 12 and the start at 0. Each
		// message stays on screen while messageTimer is kept at 6.
		if (countdown > 0) {
			countdown--;
			messageTimer = 6;

			switch (countdown) {
			case 0:
				message = "BA\u015eLA";
				playSound(1);
				break;
			case 36:
				message = "3";
				break;
			case 24:
				message = "2";
				break;
			case 12:
				message = "1";
				break;
			default:
				break;
			}
		} else if (finishDelay == 0) {
			// Race clock plus each car's current lap time.
			raceTime += 6;
			for (int i = 0; i < 4; i++) {
				cars[i].valueTable[LAP_TIMES + cars[i].valueTable[LAP_COUNT]] += 6;
			}

			// Places the cars by STEP_COUNT, the number of waypoints passed.
			computeRanking(STEP_COUNT);
		}

		// Circles are rebuilt after movement and before the pair collisions; tile events then act
		// on the positions left by the collisions.
		updateCarCircles();
		updateCarPairs();
		checkTileEvents();
		drawTrackObjects(0x1c);

		for (int i = 0; i < 4; i++) {
			cars[i].drawIfVisible();
		}

		drawTrackObjects(0x3);
		graphics.drawImage(getImageByName("starttile"), trackObjects[0][1] - cameraX, trackObjects[0][2] - cameraY, 0);

		// --- HUD ---
		drawTextAt(player.valueTable[LAP_COUNT] + 1 <= trackData[TRACK_LAPS] ? "TUR " + (player.valueTable[LAP_COUNT] + 1) + "/" + trackData[TRACK_LAPS] : "B\u0130T\u0130\u015e", 5, 5, 0, 0);
		drawTextAt(formatTime(raceTime), 5, 30, 1, 0);

		// Speed readout quantized to 5 km/h steps; values above 100 advance at 2/5 rate.
		final int speed = player.valueTable[SPEED] / 100;
		// For example, SPEED 13000 gives 130, then 100 + 60 / 5 * 5 = 160.
		final int kmh = speed < 100
			? speed / 5 * 5
			: 100 + ((speed - 100) * 2) / 5 * 5;
		drawTextAt(kmh + " KM/H", 88, 203, 1, 6);

		// Minimap: track outline with the four cars plotted by scaled world coordinates.
		final int mapH = currentTrackSprite.frameHeight;
		// Scales the map to the sprite's height, keeping its aspect ratio, and centres it
		// horizontally within the sprite frame.
		final int mapW = mapWidth * mapH / mapHeight;
		final int mapX = scaleX(124) + (currentTrackSprite.frameWidth - mapW) / 2;
		final int mapY = scaleY(170);

		currentTrackSprite.drawAtCell(124, 170);
		for (int i = 0; i < 4; i++) {
			graphics.setColor(carColors[i]);
			graphics.fillRect(mapX + cars[i].getCenterX() * mapW / mapWidth, mapY + cars[i].getCenterY() * mapH / mapHeight, 2, 2);
			// Four boxes, left to right, show the cars' colours in order of place.
			fillRectScaled(7 + 8 * i, 184, 6, 6, carColors[rankOrder[i]]);
		}

		drawTextAt("SIRA " + (ranking[0] + 1), 5, 203, 0, 2);

		// Lap-time list for the player's completed laps.
		for (int i = 0; i < player.valueTable[LAP_COUNT]; i++) {
			drawTextAt((i + 1) + "." + formatTime(player.valueTable[LAP_TIMES + i]), 171, 5 + 12 * i, 0, 1);
		}

		// Wrong-way warning: draw rings around the next checkpoint.
		final int waypointCheck = finishDelay > 0 ? 0 : checkWaypoint(player);
		if (waypointCheck > 0) {
			final int wp = player.valueTable[CHECKPOINT];

			graphics.setColor(0xffff0000);
			int dx = waypointX(wp) - cameraX;
			int dy = waypointY(wp) - cameraY;
			// Draws three groups of up to three rings, one pixel apart, with 8 pixels between
			// groups. The outer radius cycles with frameCounter below contactRadius.
			int radius = frameCounter * 6 % contactRadius;

			for (int i = 0; i < 3; i++) {
				for (int j = 3; j-- > 0 && radius > 0;) {
					graphics.drawArc(dx - radius, dy - radius, radius * 2, radius * 2, 0, 360);
					radius--;
				}

				radius -= 8;
			}

			if (blinkOn && messageTimer == 0) {
				drawTextAt("YANLI\u015e YOL!!!", 88, 104, 1, 12);
			}
		}

		// Only needed once some car has finished.
		if (raceOver) {
			checkRaceFinish();
		}

		if (messageTimer > 0) {
			drawTextAt(message, 88, 60, 1, 12);
			messageTimer--;
		}
	}

	/**
	 * Draws the menu layout: the title image at the top, a filled panel, and the bottom bar
	 * images.
	 */
	public void drawFrame() {
		drawImageAt("title", 0, 0);
		fillRectScaled(0, 48, 176, 145, -1);
		drawImageAt("copyright", 0, 195);
		drawImageAt("back", 155, 195);
	}

	public void drawBackdrop() {
		drawImageAt("title", 0, 0);
		drawImageAt("copyright", 0, 195);
		fillRectScaled(0, 162, 176, 32, -1);
	}

	public void initResultScreen(int result) {
		resetMenu(0, 0);
		addMenuText("TAMAM", 88, 164, -1, -1, -1, -1);
		menuIndex = 0;

		loadAssets();

		ranks.frameRow = playerSave[2] + 1;
		// The prize column is 2 for the championship and otherwise 1 - place, so first place shows
		// column 1 and second shows column 0.
		prizes.frameCol = result == 2 ? 2 : 1 - ranking[0];

		scheduleFadeIn(1);
		// Result 0, 1 or 2 maps to screen ids 7 to 9.
		screenVisited[GAME_OVER + result] = true;
	}

	public void runResultScreen(int result) {
		if (!screenVisited[GAME_OVER + result]) {
			initResultScreen(result);
		}

		drawFrame();
		runMenu(false);

		switch (result) {
		case 1:
			drawTextAt("!!TEBR\u0130KLER!!", 88, 65, 0, 4);
			ranks.draw((128 - ranks.frameWidth) / 2, scaleY(92));

			drawFontText(FONT_SMALL, "seviyesine", 88, 112, 17);
			drawFontText(FONT_SMALL, "terfi ettiniz!", 88, 126, 17);
			break;
		case 2:
			drawTextAt("!!TEBR\u0130KLER!!", 88, 65, 1, 4);
			prizes.draw((128 - prizes.frameWidth) / 2, scaleY(82));

			if (blinkOn) {
				drawTextAt("EN B\u00dcY\u00dcK \u015eAMP\u0130YONSUNUZ!!!", 88, 124, 0, 4);
			}
			break;
		case 0:
			drawTextAt((ranking[0] + 1) + ". OLDUNUZ", 88, 65, 0, 4);

			// Places 1 and 2 show the prize for that place. On the title tracks the prize is 0, so
			// a different line is shown instead.
			if (ranking[0] < 2) {
				prizes.draw((128 - prizes.frameWidth) / 2, scaleY(82));

				final int prize = trackData[TRACK_PRIZE1 + ranking[0]];
				drawTextAt(prize > 0
					? "\u00d6D\u00dcL\u00dcN\u00dcZ: " + formatMoney(prize)
					: "EN \u0130Y\u0130 OLMAYA ADAYSINIZ!", 88, 115, 1, 4);
			} else if (blinkOn) {
				drawTextAt("\u00d6D\u00dcL KAZANAMADINIZ!", 88, 100, 1, 4);
			}

			drawTextAt("S\u00dcRENIZ: " + formatTime(raceTime), 88, 130, 0, 4);
			break;
		default:
			break;
		}

		if (pauseTicks > 0) {
			pauseTicks--;
			return;
		}

		if (fadeDirection > 0) {
			setScreen(GARAGE, true);
			return;
		}

		if (fireHeld() || rightSoftHeld()) {
			clearKeys();
			scheduleFadeOut(TITLE);
		}
	}

	public void drawTextAt(String text, int x, int y, int variant, int alignFlags) {
		drawGlyphs(text, scaleX(x), scaleY(y), variant, alignFlags);
	}

	// Draws text with the bitmap font; variant picks the glyph column of the font image.
	public void drawGlyphs(String text, int x, int y, int variant, int alignFlags) {
		final int length = text.length();
		final int glyphOffset = variant * 7;

		// Bit 1 right-aligns and bit 4 centres horizontally, using 5 pixels per character. Bit 2
		// bottom-aligns and bit 8 moves up 4 pixels; 12 centres both ways.
		if ((alignFlags & 1) > 0) {
			x -= length * 5;
		} else if ((alignFlags & 4) > 0) {
			x -= (length * 5) / 2;
		}

		if ((alignFlags & 2) > 0) {
			y -= FONT_SIZE;
		} else if ((alignFlags & 8) > 0) {
			y -= 4;
		}

		text = text.toUpperCase();

		for (int i = 0; i < length; i++) {
			// Index 0, the space, and characters not in GLYPHS (-1) draw nothing but still advance
			// the pen.
			final int glyphIndex = GLYPHS.indexOf(text.charAt(i));
			if (glyphIndex > 0) {
				// Clips to one glyph cell and offsets the font image so that glyph glyphIndex - 1
				// lands in it. Glyphs are stacked FONT_SIZE pixels apart vertically, and variants
				// sit 7 pixels apart horizontally.
				graphics.setClip(x, y, FONT_SIZE - 1, FONT_SIZE);
				graphics.drawImage(getImage(fontImageId), x - glyphOffset, y - (glyphIndex - 1) * (FONT_SIZE), 0);
			}

			x += FONT_SIZE - 3;
			// The pen advances 5 pixels per character, and the clip returns to the full 128-pixel
			// screen after each one.
			graphics.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Writes the records, releases every image and sound, and clears running.
	 */
	public void exitGame() {
		saveRecords(false);

		releaseImagesFrom(0);
		clearSounds();
		running = false;
	}

}
