/*
 * Runs a maze race on a 176×220 canvas. A background thread ticks the game through
 * paintFrame(null), which calls updateState, then asks for a repaint and waits until renderScene
 * or drawEndingScreen clears frameReady. Eight units are rows of unitStates in fixed point, where
 * 1024 is one map tile. Unit 0 follows the keys, units 1 to 6 run a state machine over the
 * waypoint graph, and unit 7 follows the checkpoints. Each step, castRays fills rayDistances with
 * the free distance in 16 directions, and steer moves a unit along the freest direction near its
 * desired heading. The ray helpers share scratch fields such as ray, dx, dy and tmpDist, and they
 * rely on the synchronized paintFrame to keep update and drawing from using them at once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MazeGame extends GameCanvas implements Runnable,
		PlayerListener {
	/**
	 * Set from the superclass's rightSoftKey when the object is built. When true, drawHud places
	 * the minimap at the right edge and hudImages[16] at the bottom left; otherwise it swaps the
	 * two.
	 */
	private boolean mirrorHud = (rightSoftKey != -7);

	/**
	 * When false, renderScene skips mergeSort, and sprites keep their fill order: units, pickups,
	 * obstacles, then items.
	 */
	private boolean sortDrawOrder = true;

	private boolean drawFloorEnabled = true;

	private boolean drawWalls = true;

	private boolean drawSprites = true;

	/**
	 * Chooses isqrt over the cheaper division estimates in markCircleRange and markSpokes.
	 */
	private boolean useExactSpread = true;

	private Thread gameThread;

	private boolean running;

	private boolean frameReady;

	private long lastFrameTime;

	private long lastSecondTime;

	/**
	 * Milliseconds since the previous tick. run caps it at 200, so a long stall never moves units
	 * by more than 200 ms worth.
	 */
	private long deltaTime;

	private int frameCount;

	private long frameDurationMs;

	private Image[] digitImages;

	private int[] digitWidths;

	private Image[] wallImages = null;

	private Image[] pickupImages = null;

	private Sprite[] obstacleSprites = null;

	private Image[] floorTileImages = null;

	private Image[] hudImages = null;

	private Image markerImage = null;

	private Image hintImage = null;

	private Image coinImage = null;

	public String statusText = "";

	private int bobPhase;

	/**
	 * These are press counts, not flags. keyPressed adds one for each key mapped to the direction,
	 * and keyReleased subtracts and clamps at zero. updateFrame treats any positive count as held.
	 * For example, holding '2' and '1' gives moveUp 2, and releasing '1' leaves 1.
	 */
	private byte moveUp = 0;

	private byte moveDown = 0;

	private byte moveLeft = 0;

	private byte moveRight = 0;

	private boolean fireRequested = false;

	private boolean showRayDebug = false;

	/**
	 * Set by '#' in keyReleased and cleared at the end of updateFrame, so it lasts for one
	 * updateEnemies pass, which sends units 1 to 3 into state 3.
	 */
	private boolean panicMode = false;

	/**
	 * Per-tile wall bits read by castRays. Bits 1 and 2 are edges at a y boundary, marked toward
	 * directions 12 and 4. Bits 4 and 8 are edges at an x boundary, marked toward 8 and 0. Bits
	 * 16, 32, 64 and 128 are round posts at the tile's four corners.
	 */
	private byte[] tileFlags;

	/**
	 * Per-tile type: 0 is open ground. castRays lets an AI unit standing on type 0 treat a
	 * neighbour tile as walled when that tile's type is non-zero, not 99 and not currentTile.
	 */
	private byte[] tileTypes;

	/**
	 * Indexed [x][y] on a half-tile grid, unlike wallMap and floorMap. renderScene reads it to set
	 * each sprite's height for draw ordering.
	 */
	private byte[][] heightMap;

	private byte[][] pathTable;

	/**
	 * Wall image per half-tile cell, indexed [row][column]. A value of 0 draws nothing and v > 0
	 * draws wallImages[v - 1]; drawMap first shifts negative values up by 256.
	 */
	private short[][] wallMap;

	/**
	 * Floor tile per half-tile cell, indexed [row][column]. Non-zero values index floorTileImages,
	 * which holds 16 tiles.
	 */
	private byte[][] floorMap;

	/**
	 * One row per waypoint: entries 0..3 are neighbour waypoint indices or -1, and entries 4 and 5
	 * are the position in unit coordinates.
	 */
	private int[][] waypoints;

	/**
	 * Rows of x, y, a height used for draw depth, and an image index that loadGame reduces modulo
	 * the pickup image count. castRays treats image indices 0 and 1 as larger blockers.
	 */
	private int[][] pickupSpots;

	/**
	 * Rows of x, y, height, type, travel offset, phase timer, phase and home x. Types 0 and 1
	 * travel +1536 or -1536 from home; any other type stays put.
	 */
	private int[][] movingObstacles;

	private short mapWidth;

	private short mapHeight;

	/**
	 * Eight rows of 19 ints: 0 and 1 position, 2 base speed per 1024 ms, 5 and 6 last step, 7 and
	 * 8 target point, 9 AI state, 12 state timer in ms, 13 sight range, 14 flank side ±1, 15
	 * nearest waypoint, 16 desired heading, 17 heading last taken and 18 ms spent unable to move.
	 */
	private int[][] unitStates;

	private int unitCount;

	private int healthPercent = 50;

	private int displayedHealth = 50;

	private int gameState = 0;

	private int currentTile = 0;

	private int lastWaypointX;

	private int lastWaypointY;

	private Random random;

	/**
	 * Filled by loadTables. The angle helpers always read these with >> 10, so entries act as
	 * fractions of 1024. sinTable covers 8 of the 16 steps, and sin negates it for the other half
	 * of the turn.
	 */
	private short[] spreadTable;

	private short[] sinTable;

	private short[] tanTable;

	/**
	 * Free distance per direction 0..15 from the unit last given to castRays, never above
	 * maxRayDistance. updateFrame uses heading 0 for the right key, 4 for down, 8 for left and 12
	 * for up.
	 */
	private int[] rayDistances = new int[16];

	private int[] rayHitIds = new int[16];

	private int maxRayDistance;

	private int facingRay = 0;

	private int bestRay = 0;

	private int rowStride;

	private int selectedOption = -1;

	/**
	 * Six checkpoints stored as x, y and nearest waypoint index. The player visits them in order
	 * 0..5; the rival visits them through targetOrder.
	 */
	private int[][] targetSpots;

	/**
	 * Index 0..5 of the next checkpoint. When it reaches 6 it wraps to 0 and the matching progress
	 * counter gains one lap.
	 */
	private byte playerTarget;

	private byte rivalTarget;

	private byte playerProgress;

	private byte rivalProgress;

	private byte coins;

	private byte hints;

	/**
	 * Milliseconds of boost left. updateFrame decrements it every tick, so it goes negative when
	 * idle. useItem only starts a new 5120 ms boost while it is below zero.
	 */
	private int playerBoost = -1;

	private int rivalBoost = -1;

	/**
	 * Positions of the three collectible items; itemFlags marks the ones giving a coin or boost.
	 */
	private int[] itemX = new int[3];

	private int[] itemY = new int[3];

	private boolean[] itemFlags = new boolean[3];

	/**
	 * The rival's checkpoint order. It holds the identity order, so the rival visits checkpoints
	 * in the same sequence as the player.
	 */
	private byte[] targetOrder = { 0, 1, 2, 3, 4, 5 };

	private Player midiPlayer;

	private boolean musicStarted = false;

	private int level = 1;

	private long elapsedTime;

	private int obstacleHeight;

	private int obstacleWidth;

	private int viewUnit = 0;

	private int tileX;

	private int tileY;

	private int fracX;

	private int fracY;

	private int bestAngle;

	private int hitId;

	private int dx;

	private int dy;

	private int cellIndex;

	private int tmpDist;

	private int tileValue;

	private int ray;

	private int rayY;

	private int cellFlags;

	private int slice;

	private int rayIdx;

	private int disc;

	private int proj;

	private int rSq;

	private int rayDist;

	/**
	 * Scratch registers for isqrt; each call resets them.
	 */
	private int sqrtRes = 0;

	private int sqrtBit = 0x40000000;

	private int sqrtTrial;

	private int sqrtIter;

	private int angleQuad = 0;

	private int swapTmp = 0;

	private int octant = 0;

	private int nearestWp;

	private int ddx;

	private int ddy;

	private int wpIdx;

	private int bestWp;

	private int bestDistSq;

	private int[] nearWps = new int[5];

	private int idx;

	private int speed;

	private int k;

	private int bestAlt;

	private int unitIdx;

	private int absDx;

	private int absDy;

	private int unitState;

	private int dot;

	private int dist;

	/**
	 * Created while unitCount is still 0, so it starts with one slot. updateEnemies grows it once
	 * unitCount is known.
	 */
	private int[] targetAngles = new int[unitCount + 1];

	public boolean moveAllowed;

	/**
	 * One row per drawable: id, x, y, screen row and height. The id is a unit index, -1-n for
	 * pickup n, lower negatives for obstacles, or unitCount+1+n for item n. mergeSort reorders
	 * whole rows by y.
	 */
	private int[][] drawOrder;

	/**
	 * Indexed [unit][set][frame][part], each part holding five shorts read by loadSprites.
	 * updateState picks the set from the heading, and drawCharacter draws the parts.
	 */
	private short[][][][][] animationFramesData;

	private Sprite[] spriteSheet;

	private int[] animTimers;

	private int[] frameIdx;

	private int[] spriteSetIdx;

	private int[] spriteDir;

	private short[][][] currentFrames;

	/**
	 * Elapsed share of the current animation frame, 0..1024. drawCharacter scales each part's
	 * movement by it.
	 */
	private long[] frameProgress;

	private int bonusPhase;

	private boolean reversedPlayer = false;

	private int bonusTimer;

	private Image endingImage = null;

	private Image[] countdownImages = null;

	private int[] countdownWidths;

	/**
	 * Countdown in ms; renderScene shows the banner while it is positive. In states 1 and 5 it
	 * wraps by adding 2048 whenever it reaches zero, which drives blinking.
	 */
	private int stateTimer = -1;

	/**
	 * Index into texts and titleLines for the banner that renderScene passes to drawBanner.
	 */
	private int stateKind;

	private Image[] fontGlyphs = null;

	private int[] glyphWidths;

	private int lineHeight;

	private int cursorOffsetY;

	private int textOffsetY;

	/**
	 * Per banner text, per wrapped line: glyph indices into fontGlyphs, with 65535 marking a
	 * space.
	 */
	private char[][][] titleLines;

	/**
	 * Accent index per glyph (0 for none), parallel to titleLines.
	 */
	private char[][][] titleCharIndex;

	private int[][] titleLineWidths;

	private byte endingKind = 0;

	private int goalCount = 15;

	private boolean showStats = false;

	private int bannerCol;

	private int bannerRow;

	private int bannerTimer;

	private int wobbleLeft;

	private int wobbleRight;

	private int wobbleLeftPrev;

	private int wobbleRightPrev;

	private boolean hardMode = false;

	public int unitX;

	public int unitY;

	public int maxDistance;

	public int octagonDistance;

	public int maxVisibleSpan = 0;

	private boolean canExit;

	private int animStepUnits;

	private int cellValue;

	private long frameStart;

	private int cameraX;

	private int cameraY;

	private int cellHeight;

	private int camTileX;

	private int camTileY;

	private int camOffX;

	private int camOffY;

	private int loopIdx;

	private int rowIdx;

	private int spriteIdx;

	private int drawDepth = 0;

	private int hudX;

	private int hudY;

	private int textScroll = 0;

	private int maxScroll = 0;

	private String endingText;

	/**
	 * Merge buffer for mergeRange. It holds 64 rows, so drawOrder can have at most 64 entries.
	 */
	private int[][] sortScratch = new int[64][];

	/**
	 * With sound mode 2, starts or stops the music each time activity changes.
	 */
	public final void setActive(boolean active) {
		super.setActive(active);
		if (settings.soundMode == 2) {
			syncMusic();
		}
	}

	public MazeGame() {
		System.gc();
	}

	/**
	 * Builds the MIDI player, then passes seven named effects to loadSound. The gauge ends at 70
	 * for the later loading steps.
	 */
	public final void startLoading(Gauge gauge) {
		initPlayer();
		gauge.setValue(70);
		loadSound("neardeath");
		loadSound("finish");
		loadSound("loser");
		loadSound("redundant");
		loadSound("iamgod");
		loadSound("chamone");
		loadSound("crazykeys");
		settings.bgColor = 0xFFFFFF;
		settings.fgColor = 0xFFFFFF;
	}

	/**
	 * Glyphs are loaded once; glyphWidths and the title tables are rebuilt on every call.
	 * buildTitleText must run after glyphWidths is filled, because it measures lines with it.
	 * drawBanner needs these tables, so this has to run before play begins.
	 */
	public final void loadFont(Gauge gauge) {
		int value = gauge.getValue();
		if (fontGlyphs == null) {
			fontGlyphs = PngFrameLoader.loadFrames(getClass()
					.getResourceAsStream("a"), gauge, value, value);
		}
		System.out.println("num of images in font = " + fontGlyphs.length);
		glyphWidths = new int[fontGlyphs.length];
		for (int i = 0; i < fontGlyphs.length; i++) {
			glyphWidths[i] = fontGlyphs[i].getWidth();
		}
		textOffsetY = 4;
		cursorOffsetY = 6;
		lineHeight = 30;
		buildTitleText();
		System.out.println("tr7");
	}

	/**
	 * goalCount is set after loadGame returns, so difficulty 0 needs 5 laps, 1 needs 10 and 2
	 * needs 15.
	 */
	public final void startGame(int difficulty, Gauge gauge) {
		System.gc();
		System.out.println("IN START GAME "
				+ Runtime.getRuntime().freeMemory());
		loadGame(gauge, null);
		goalCount = 5 * (difficulty + 1);
		gauge.setValue(100);
	}

	/**
	 * Images already in memory are kept, but the map is reloaded on every call. Sprite and
	 * animation data must exist before the frame tables below read animationFramesData. loadLevel
	 * must run before resetLevel and respawnItem, which read waypoints and tileTypes.
	 */
	private final void loadGame(Gauge gauge, byte[] savedData) {
		System.gc();
		statusText = texts[13];
		if (wallImages == null) {
			wallImages = PngFrameLoader.loadFrames(getClass()
					.getResourceAsStream("i"), gauge, 0, 40);
		}
		gauge.setValue(40);
		loadSprites(gauge, 40, 80);
		// Exceptions from loadLevel are ignored here; loadMap itself exits the application when
		// its stream fails.
		try {
			loadLevel();
		} catch (Exception e) {
		}
		gauge.setValue(80);
		if (hudImages == null) {
			hudImages = PngFrameLoader.loadFrames(getClass()
					.getResourceAsStream("h"), gauge, 80, 83);
		}
		System.out.println("loaded gary");
		gauge.setValue(83);
		if (obstacleSprites == null) {
			Image[] images = PngFrameLoader.loadFrames(getClass()
					.getResourceAsStream("d"), gauge, 83, 85);
			obstacleSprites = new Sprite[images.length];
			for (int i = 0; i < obstacleSprites.length; i++) {
				obstacleSprites[i] = new Sprite(images[i]);
			}
		}
		gauge.setValue(85);
		if (pickupImages == null) {
			pickupImages = PngFrameLoader.loadFrames(getClass()
					.getResourceAsStream("k"), gauge, 85, 87);
		}
		gauge.setValue(87);
		try {
			// Each countdown image holds four equal pieces side by side. The stored width is a
			// quarter of the image, and renderScene clips to one quarter at each of four
			// positions.
			countdownImages = new Image[4];
			countdownImages[0] = Image.createImage("/c.png");
			countdownImages[1] = Image.createImage("/b.png");
			countdownImages[2] = Image.createImage("/a.png");
			countdownImages[3] = Image.createImage("/d.png");
			countdownWidths = new int[4];
			countdownWidths[0] = countdownImages[0].getWidth() >> 2;
			countdownWidths[1] = countdownImages[1].getWidth() >> 2;
			countdownWidths[2] = countdownImages[2].getWidth() >> 2;
			countdownWidths[3] = countdownImages[3].getWidth() >> 2;
			Image image = Image.createImage("/g.png");
			floorTileImages = new Image[16];
			// Cuts the strip into 16 tiles of 16 pixels. Tile i starts at x = 16·i and is drawn
			// over the floor colour, so transparent pixels come out filled.
			for (int i = 0; i < 16; i++) {
				floorTileImages[i] = Image.createImage(16, 16);
				Graphics graphics = floorTileImages[i].getGraphics();
				graphics.setColor(0xEEEC98);
				graphics.fillRect(0, 0, 16, 16);
				graphics.drawImage(image, -16 * i, 0, 0);
			}
			markerImage = hudImages[0];
			coinImage = hudImages[6];
			hintImage = hudImages[7];
			obstacleHeight = obstacleSprites[0].getHeight();
			obstacleWidth = obstacleSprites[0].getWidth();
		} catch (IOException e) {
		}
		gauge.setValue(90);
		animTimers = new int[8];
		frameIdx = new int[8];
		spriteSetIdx = new int[8];
		spriteDir = new int[8];
		currentFrames = new short[8][][];
		frameProgress = new long[8];
		for (int i = 0; i < 8; i++) {
			animTimers[i] = 0;
			frameIdx[i] = 0;
			spriteSetIdx[i] = 0;
			spriteDir[i] = 0;
			currentFrames[i] = animationFramesData[i][0][0];
		}
		bonusPhase = 0;
		stateTimer = 0;
		stateKind = 0;
		fireRequested = false;
		moveUp = 0;
		moveDown = 0;
		moveLeft = 0;
		moveRight = 0;
		// Keeps every pickup's image index inside pickupImages, whatever the map file stored.
		for (int i = 0; i < pickupSpots.length; i++) {
			pickupSpots[i][3] %= pickupImages.length;
		}
		gauge.setValue(95);
		healthPercent = 50;
		displayedHealth = 50;
		elapsedTime = 0L;
		level = 1;
		gameState = 2;
		score = 0;
		coins = 0;
		hints = 0;
		// resetLevel needs waypoints from loadLevel, and setDifficulty needs the unitStates rows
		// it allocated.
		resetLevel();
		setDifficulty();
		musicStarted = false;
		gauge.setValue(96);
		// A save overwrites the fresh values just set; with null, readState does nothing. A short
		// or damaged save stops partway, and the exception is ignored, leaving a mix of saved and
		// fresh values.
		try {
			readState(savedData);
		} catch (Exception e) {
		}
		digitImages = new Image[11];
		digitWidths = new int[11];
		// Each digit glyph is found by searching settings.titleStrings for the first entry
		// containing that digit and taking the font image at the same index. If no entry contains
		// it, the slot stays null and the width lookup throws.
		for (int i = 0; i < 10; i++) {
			for (char glyph = '\0'; glyph < settings.titleStrings.length; glyph++) {
				if (settings.titleStrings[glyph].indexOf("" + i) != -1) {
					digitImages[i] = settings.font[glyph];
					break;
				}
			}
			digitWidths[i] = digitImages[i].getWidth() + 1;
		}
		for (char glyph = '\0'; glyph < settings.titleStrings.length; glyph++) {
			if (settings.titleStrings[glyph].indexOf(":") != -1) {
				digitImages[10] = settings.font[glyph];
				break;
			}
		}
		digitWidths[10] = digitImages[10].getWidth() + 1;
		gauge.setValue(97);
		respawnItem(0);
		respawnItem(1);
		respawnItem(2);
		// One animation frame advances per 128 ms of animation time. bannerCol and bannerRow place
		// drawMap's animated box in map cells.
		animStepUnits = 128;
		bannerCol = 8;
		bannerRow = 39;
		bannerTimer = 0;
		System.gc();
		gauge.setValue(98);
		statusText = "";
	}

	public final void finishLoading(Gauge gauge) {
		gauge.setValue(100);
	}

	/**
	 * Writes elapsed time, score, level, both health values, gameState, all 19 columns of every
	 * unit, three columns per obstacle, six counters and goalCount. readState reads the same
	 * order, so any change must be made in both. Returns null if writing throws.
	 */
	public final byte[] saveState() {
		byte[] data = null;
		statusText = texts[14];
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			out.writeLong(elapsedTime);
			out.writeInt(score);
			out.writeInt(level);
			out.writeInt(healthPercent);
			out.writeInt(displayedHealth);
			out.writeInt(gameState);
			for (int i = 0; i < unitStates.length; i++) {
				for (int j = 0; j < 19; j++) {
					out.writeInt(unitStates[i][j]);
				}
			}
			for (int i = 0; i < movingObstacles.length; i++) {
				out.writeInt(movingObstacles[i][0]);
				out.writeInt(movingObstacles[i][6]);
				out.writeInt(movingObstacles[i][5]);
			}
			out.writeByte(playerProgress);
			out.writeByte(playerTarget);
			out.writeByte(rivalProgress);
			out.writeByte(rivalTarget);
			out.writeByte(coins);
			out.writeByte(hints);
			out.writeInt(goalCount);
			data = stream.toByteArray();
		} catch (Exception e) {
		}
		statusText = "";
		return data;
	}

	public final void restoreState(byte[] data, Gauge gauge)
			throws Exception {
		System.gc();
		loadGame(gauge, data);
		gauge.setValue(100);
	}

	private final void readState(byte[] data) throws Exception {
		if (data == null) {
			return;
		}
		// Resetting to 0 first means a save that breaks off before its gameState field resumes in
		// normal play, not the countdown that loadGame set.
		gameState = 0;
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		elapsedTime = stream.readLong();
		score = stream.readInt();
		level = stream.readInt();
		healthPercent = stream.readInt();
		displayedHealth = stream.readInt();
		gameState = stream.readInt();
		// Reads as many unit and obstacle rows as the current map has, so a save only fits a
		// session with the same counts.
		for (int i = 0; i < unitStates.length; i++) {
			for (int j = 0; j < 19; j++) {
				unitStates[i][j] = stream.readInt();
			}
		}
		for (int i = 0; i < movingObstacles.length; i++) {
			movingObstacles[i][0] = stream.readInt();
			movingObstacles[i][6] = stream.readInt();
			movingObstacles[i][5] = stream.readInt();
		}
		playerProgress = stream.readByte();
		playerTarget = stream.readByte();
		rivalProgress = stream.readByte();
		rivalTarget = stream.readByte();
		coins = stream.readByte();
		hints = stream.readByte();
		goalCount = stream.readInt();
	}

	/**
	 * This class runs its own thread only in state 2. A live thread is resumed by setting running;
	 * a finished one is replaced. The move counters are cleared so keys held before hiding do not
	 * stay held.
	 */
	public final void showNotify() {
		if (state != 2) {
			super.showNotify();
			return;
		}
		if (!paused) {
			if (gameThread == null || !gameThread.isAlive()) {
				gameThread = new Thread(this);
				running = true;
				gameThread.start();
			} else if (gameThread.isAlive()) {
				running = true;
			}
		}
		moveUp = 0;
		moveDown = 0;
		moveLeft = 0;
		moveRight = 0;
	}

	public final void hideNotify() {
		super.hideNotify();
		// Stops the loop after its current tick; run then exits, and the next showNotify starts a
		// new thread.
		running = false;
	}

	public final void paint(Graphics graphics) {
		if (state != 2) {
			super.paint(graphics);
			return;
		}
		paintFrame(graphics);
	}

	/**
	 * Synchronized, so a tick from run never overlaps a paint. A null Graphics means a simulation
	 * tick, timed into frameDurationMs. With a Graphics, state 5 draws the ending and state 6
	 * draws nothing. An ending draw that throws clears frameReady, so run does not wait on it.
	 */
	private synchronized void paintFrame(Graphics graphics) {
		if (graphics == null) {
			frameDurationMs = System.currentTimeMillis();
			updateState();
			frameDurationMs = System.currentTimeMillis() - frameDurationMs;
			return;
		}
		if (gameState != 6) {
			if (gameState != 5) {
				renderScene(graphics);
				return;
			}
			try {
				drawEndingScreen(graphics);
				return;
			} catch (Exception e) {
				frameReady = false;
				return;
			}
		}
	}

	public final void run() {
		if (state != 2) {
			super.run();
			return;
		}
		try {
			// Waits one second before the first tick.
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}
		lastFrameTime = System.currentTimeMillis();
		lastSecondTime = System.currentTimeMillis();
		while (running) {
			deltaTime = System.currentTimeMillis() - lastFrameTime;
			// Example: after a 900 ms stall, units still move only 200 ms worth.
			if (deltaTime > 200L) {
				deltaTime = 200L;
			}
			lastFrameTime = System.currentTimeMillis();
			if (lastFrameTime - lastSecondTime > 1000L) {
				lastSecondTime += 1000L;
				frameCount = 0;
			}
			paintFrame(null);
			frameDurationMs = System.currentTimeMillis() - lastFrameTime;
			// Handshake: frameReady stays true until the paint clears it, so the next tick waits,
			// polling every 33 ms, until a frame has been drawn or running drops.
			if (running) {
				frameReady = true;
				repaint();
				try {
					while (frameReady && running) {
						Thread.sleep(33L);
					}
				} catch (Exception e) {
				}
			}
		}
		// Leaving the loop in state 6 means the ending was dismissed, so the stored command goes
		// to the listener.
		if (gameState == 6) {
			listener.commandAction(command, this);
		}
	}

	/**
	 * Stops and releases the music, then drops the large images so they can be collected.
	 * hudImages are kept.
	 */
	public final void unloadResources() {
		try {
			midiPlayer.stop();
			midiPlayer.deallocate();
		} catch (Exception e) {
		}
		endingImage = null;
		wallImages = null;
		pickupImages = null;
		obstacleSprites = null;
		floorTileImages = null;
		markerImage = null;
		spriteSheet = null;
	}

	/**
	 * Drops the map and animation arrays. loadGame must run again before the next tick, since
	 * loadSprites reloads animation data only when it is null.
	 */
	public final void freeLevelData() {
		tileTypes = null;
		waypoints = null;
		heightMap = null;
		wallMap = null;
		pickupSpots = null;
		movingObstacles = null;
		animationFramesData = null;
		System.gc();
	}

	public final boolean canPause() {
		// Pausing is allowed during the countdown (state 2) and normal play (state 0), and is
		// always reported possible once already paused.
		if (gameState != 0 && gameState != 2 && !paused) {
			return false;
		}
		return true;
	}

	/**
	 * In states 5 and 1, keys only scroll the ending text or request continue (FIRE or '5'). While
	 * playing, keys '1'..'9' and game actions keep per-direction press counts, so
	 * releasing one of two keys sharing a direction leaves the other held. A press clears the
	 * opposite direction.
	 */
	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (state != 2) {
			return;
		}
		if (gameState == 5 || gameState == 1) {
			switch (getGameAction(keyCode)) {
			case UP:
				// Scrolls half a font line, clamped to 0..maxScroll.
				textScroll -= settings.fontHeight >> 1;
				if (textScroll < 0) {
					textScroll = 0;
				}
				break;

			case DOWN:
				textScroll += settings.fontHeight >> 1;
				if (textScroll > maxScroll) {
					textScroll = maxScroll;
				}
				break;

			case FIRE:
				fireRequested = true;
				break;

			default:
				break;
			}
			if (keyCode == KEY_NUM5) {
				fireRequested = true;
			}
			return;
		}
		if (!paused) {
			int gameAction = getGameAction(keyCode);
			// Diagonal keys add to two directions and clear the two opposite ones.
			if (keyCode == KEY_NUM1) {
				moveUp++;
				moveLeft++;
				moveDown = 0;
				moveRight = 0;
			}
			if (keyCode == KEY_NUM3) {
				moveUp++;
				moveRight++;
				moveDown = 0;
				moveLeft = 0;
			}
			if (keyCode == KEY_NUM7) {
				moveDown++;
				moveLeft++;
				moveUp = 0;
				moveRight = 0;
			}
			if (keyCode == KEY_NUM9) {
				moveDown++;
				moveRight++;
				moveUp = 0;
				moveLeft = 0;
			}
			// The digit code and the game action are tested in one condition, so one key raises a
			// direction at most once.
			if (keyCode == KEY_NUM2 || gameAction == UP) {
				moveUp++;
				moveDown = 0;
			}
			if (keyCode == KEY_NUM4 || gameAction == LEFT) {
				moveLeft++;
				moveRight = 0;
			}
			if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
				moveRight++;
				moveLeft = 0;
			}
			if (keyCode == KEY_NUM8 || gameAction == DOWN) {
				moveDown++;
				moveUp = 0;
			}
			return;
		}
		// While paused, keyToOption's options write state directly: health, both progress
		// counters, reversedPlayer and showStats.
		selectedOption = keyToOption(keyCode);
		if (selectedOption == 0) {
			healthPercent = 95;
			displayedHealth = 95;
		}
		if (selectedOption == 1) {
			playerTarget = 5;
			playerProgress = (byte) (goalCount - 1);
		}
		if (selectedOption == 2) {
			rivalTarget = 5;
			rivalProgress = (byte) (goalCount - 1);
		}
		if (selectedOption == 3) {
			healthPercent = 5;
			displayedHealth = 5;
		}
		if (selectedOption == 5) {
			reversedPlayer = !reversedPlayer;
		}
		if (selectedOption == 6) {
			showStats = !showStats;
		}
	}

	public final void keyReleased(int keyCode) {
		if (state != 2) {
			return;
		}
		int gameAction;
		// FIRE clears every direction; the decrements below then clamp back at zero.
		if ((gameAction = getGameAction(keyCode)) == FIRE) {
			moveUp = 0;
			moveDown = 0;
			moveLeft = 0;
			moveRight = 0;
		}
		if (keyCode == KEY_NUM1) {
			moveUp--;
			moveLeft--;
		}
		if (keyCode == KEY_NUM3) {
			moveUp--;
			moveRight--;
		}
		if (keyCode == KEY_NUM7) {
			moveDown--;
			moveLeft--;
		}
		if (keyCode == KEY_NUM9) {
			moveDown--;
			moveRight--;
		}
		if (keyCode == KEY_NUM2 || gameAction == UP) {
			moveUp--;
		}
		if (keyCode == KEY_NUM4 || gameAction == LEFT) {
			moveLeft--;
		}
		if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
			moveRight--;
		}
		if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			moveDown--;
		}
		if (moveDown < 0) {
			moveDown = 0;
		}
		if (moveUp < 0) {
			moveUp = 0;
		}
		if (moveLeft < 0) {
			moveLeft = 0;
		}
		if (moveRight < 0) {
			moveRight = 0;
		}
		// '*' spends a coin on a boost; '#' spends a hint on one step of panicMode.
		if (keyCode == KEY_STAR) {
			useItem();
		}
		if (keyCode == KEY_POUND && hints > 0) {
			hints--;
			panicMode = true;
		}
	}

	private final void useItem() {
		// A coin only buys a boost when none is running; steer then applies 5/4 speed for 5120 ms.
		if (coins > 0 && playerBoost < 0) {
			coins--;
			playerBoost = 5120;
		}
	}

	private final void updateUnit(int unit, boolean checkNeighbors, long elapsed) {
		int tx = unitStates[unit][0] + 512;
		int ty = unitStates[unit][1] + 512;
		if ((tileFlags[(tx >> 10)
				+ (ty >> 10) * rowStride] & 1) > 0
				&& (ty & 1023) < 0) {
			unitStates[unit][1] &= -1024;
			unitStates[unit][1] += 512;
		}
		// Passing the unit as its own skip index keeps it from counting as an obstacle to itself.
		castRays(unit, unit, checkNeighbors);
	}

	// Measures the free distance in each of the 16 directions around a unit,
	// taking walls, other units, pickups and moving obstacles into account.
	private final boolean castRays(int unit, int skip, boolean checkNeighbors) {
		tileX = 0;
		tileY = 0;
		cellIndex = 0;
		ray = 0;
		rayY = 0;
		// Every ray starts at 1024, one tile, with hit id -1. Each test below only lowers entries,
		// so the result is the nearest blocker per direction within a tile.
		maxRayDistance = 1024;
		if (rayDistances.length < 16) {
			rayDistances = new int[16];
			rayHitIds = new int[16];
		}
		ray = 0;
		while (ray < 16) {
			rayDistances[ray] = maxRayDistance;
			rayHitIds[ray] = -1;
			ray++;
		}
		if (ray == -1) {
			return true;
		}
		unitX = unitStates[unit][0];
		unitY = unitStates[unit][1];
		// Coordinates are offset by 512, so a unit at a multiple of 1024 sits in the middle of its
		// tile. For example, 16384 gives tile 16 and fraction 512.
		tileX = unitX + 512 >> 10;
		tileY = unitY + 512 >> 10;
		fracX = unitX + 512 & 1023;
		fracY = unitY + 512 & 1023;
		tileValue = tileTypes[tileX + rowStride * tileY];
		// Zone walls apply only while the unit stands on type 0.
		if (tileValue != 0) {
			checkNeighbors = false;
		}
		ray = -1;
		// Visits the 3×3 block of tiles around the unit, with ray and rayY each running from -1 to
		// 1.
		while (ray < 2) {
			rayY = -1;
			while (rayY < 2) {
				cellIndex = tileX + ray + rowStride * (tileY + rayY);
				cellFlags = tileFlags[cellIndex] & 0xff;
				// A neighbour tile whose type is non-zero, not 99 and different from currentTile
				// adds the wall bit facing it. This keeps AI units out of zones other than the one
				// the player is in.
				if (checkNeighbors) {
					byte east;
					if ((east = tileTypes[cellIndex + 1]) != currentTile
							&& east != 0 && east != 99) {
						cellFlags |= 8;
					}
					byte west;
					if ((west = tileTypes[cellIndex - 1]) != currentTile
							&& west != 0 && west != 99) {
						cellFlags |= 4;
					}
					byte south;
					if ((south = tileTypes[cellIndex + rowStride]) != currentTile
							&& south != 0 && south != 99) {
						cellFlags |= 2;
					}
					byte north;
					if ((north = tileTypes[cellIndex - rowStride]) != currentTile
							&& north != 0 && north != 99) {
						cellFlags |= 1;
					}
				}
				// Only rows rayY 0 and 1 contribute y-boundary edges; the row above is skipped.
				if (rayY != -1) {
					if ((cellFlags & 2) != 0) {
						// Signed distance to the edge plus a 12-unit margin: with fracY 512 and
						// rayY 0 it is 12. Values at or below -256 mean the edge is well behind
						// the unit, and it is ignored.
						tmpDist = 524 - fracY + (rayY << 10);
						if (tmpDist > -256) {
							markSector((ray << 10) + 512 - fracX, tmpDist, 560,
									4);
						}
					}
					if ((cellFlags & 1) != 0) {
						tmpDist = fracY - 500 - (rayY << 10);
						if (tmpDist > -256) {
							markSector((ray << 10) + 512 - fracX, -tmpDist, 520,
									12);
						}
					}
				}
				// Likewise, only columns ray 0 and 1 contribute x-boundary edges.
				if (ray != -1) {
					if ((cellFlags & 8) != 0) {
						tmpDist = 524 - fracX + (ray << 10);
						if (tmpDist > -256) {
							markSector(tmpDist, (rayY << 10) - 512 + fracY, 520,
									0);
						}
					}
					if ((cellFlags & 4) != 0) {
						tmpDist = fracX - 500 - (ray << 10);
						if (tmpDist > -256) {
							markSector(-tmpDist, (rayY << 10) + 512 - fracY, 520,
									8);
						}
					}
				}
				// Posts have radius 500. dx and dy are the offsets from the unit to the chosen
				// corner of the visited tile; bit 128 uses the corner at +1024 on both axes.
				if ((cellFlags & 16) != 0) {
					dx = -fracX + (ray << 10);
					dy = -fracY + (rayY << 10);
					markSpokes(500, dx, dy);
				}
				if ((cellFlags & 32) != 0) {
					dx = 1024 - fracX + (ray << 10);
					dy = -fracY + (rayY << 10);
					markSpokes(500, dx, dy);
				}
				if ((cellFlags & 64) != 0) {
					dx = -fracX + (ray << 10);
					dy = 1024 - fracY + (rayY << 10);
					markSpokes(500, dx, dy);
				}
				if ((cellFlags & 128) != 0) {
					dx = 1024 - fracX + (ray << 10);
					dy = 1024 - fracY + (rayY << 10);
					markSpokes(500, dx, dy);
				}
				rayY++;
			}
			ray++;
		}
		// Other units within 4096 block as discs of radius 800, or 950 when unit is 9.
		if (skip > -1) {
			ray = 0;
			while (ray < unitCount + 1) {
				if (ray != skip) {
					dx = unitStates[ray][0] - unitStates[skip][0];
					dy = unitStates[ray][1] - unitStates[skip][1];
					bestAngle = angleIndex(dx, dy);
					tmpDist = approxDistance(dx, dy);
					if (tmpDist < 4096) {
						if (unit != 9) {
							markCircleRange(tmpDist, bestAngle, 800);
						} else {
							markCircleRange(tmpDist, bestAngle, 950);
						}
					}
				}
				ray++;
			}
		}
		// Pickups within 4096 block as discs of 750 for image indices 0 and 1, and 500 otherwise.
		ray = 0;
		while (ray < pickupSpots.length) {
			dx = pickupSpots[ray][0] - unitX;
			dy = pickupSpots[ray][1] - unitY;
			bestAngle = angleIndex(dx, dy);
			tmpDist = approxDistance(dx, dy);
			if (tmpDist < 4096) {
				if (pickupSpots[ray][3] < 2) {
					markCircleRange(tmpDist, bestAngle, 750);
				} else {
					markCircleRange(tmpDist, bestAngle, 500);
				}
			}
			ray++;
		}
		ray = 0;
		// Moving obstacles within 4096 block as discs of 750, or 950 when unit is 8.
		while (ray < movingObstacles.length) {
			dx = movingObstacles[ray][0] - unitX;
			dy = movingObstacles[ray][1] - unitY;
			bestAngle = angleIndex(dx, dy);
			tmpDist = approxDistance(dx, dy);
			if (tmpDist < 4096) {
				if (unit != 8) {
					markCircleRange(tmpDist, bestAngle, 750);
				} else {
					markCircleRange(tmpDist, bestAngle, 950);
				}
			}
			ray++;
		}
		return true;
	}

	private final int sin(int angle) {
		int q;
		// Angles are in 16ths of a turn. Adding 1024, a multiple of 16, keeps negative angles
		// positive before masking. Example: angle -3 gives q 13, which returns -sinTable[5].
		if ((q = angle + 1024 & 0xf) < 8) {
			return sinTable[q];
		}
		return -sinTable[q - 8];
	}

	private final int cos(int angle) {
		int q;
		// 1020 is -4 modulo 16, so cos(a) equals sin(a - 4); for example, cos(4) reads
		// sinTable[0].
		if ((q = angle + 1020 & 0xf) < 8) {
			return sinTable[q];
		}
		return -sinTable[q - 8];
	}

	// Maps a vector to one of 16 direction sectors.
	private final int angleIndex(int x, int y) {
		// Rotates the vector by quarter turns until x is dominant and positive, recording 0, 4, 8
		// or 12 in angleQuad. It then compares y·1024 with x times tanTable entries to pick an
		// offset 0..3 inside that quarter. The result is (14 + angleQuad + offset) mod 16.
		angleQuad = 0;
		octant = 0;
		swapTmp = 0;
		if ((y < 0 ? -y : y) <= (x < 0 ? -x : x)) {
			if (x < 0) {
				x = -x;
				y = -y;
				angleQuad = 8;
			}
		} else if (y > 0) {
			swapTmp = y;
			y = -x;
			x = swapTmp;
			angleQuad = 4;
		} else {
			swapTmp = y;
			y = x;
			x = -swapTmp;
			angleQuad = 12;
		}
		int scaled = y << 10;
		octant = 2;
		if (x * tanTable[octant] - scaled > 0) {
			octant = 0;
		}
		octant++;
		if (x * tanTable[octant] - scaled > 0) {
			octant--;
		}
		return 14 + angleQuad + octant & 0xf;
	}

	// Integer square root, one result bit per iteration.
	private final int isqrt(int value) {
		// Floor square root of a non-negative int, fixing one result bit per round over 16 rounds.
		// Examples: 1000000 gives 1000 and 24 gives 4.
		sqrtRes = 0;
		sqrtBit = 0x40000000;
		sqrtIter = 16;
		while (sqrtIter > 0) {
			sqrtTrial = sqrtRes | sqrtBit;
			sqrtRes >>= 1;
			if (value >= sqrtTrial) {
				value -= sqrtTrial;
				sqrtRes |= sqrtBit;
			}
			sqrtBit >>= 2;
			sqrtIter--;
		}
		return sqrtRes;
	}

	// Octagonal approximation of the vector length.
	private final int approxDistance(int x, int y) {
		// Returns the smaller of max(|x|, |y|) and 1488·(|x|+|y|)/1024. For (600, -800) those are
		// 800 and 2034, so the result is 800. Both values are also left in the public fields
		// maxDistance and octagonDistance.
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		maxDistance = x < y ? y : x;
		octagonDistance = 1488 * (x + y) >> 10;
		if (maxDistance < octagonDistance) {
			return maxDistance;
		}
		return octagonDistance;
	}

	private final void markRayRange(int ray, int base, int lo, int hi) {
		// Offsets are clamped to -3..3, and slots wrap into 0..15. Each ray in range drops to
		// ray·spreadTable[|k|]/1024, where ray is the wall's perpendicular distance. Values of
		// maxRayDistance or more leave the entry alone.
		if (lo < -3) {
			lo = -3;
		}
		if (hi > 4) {
			hi = 4;
		}
		for (int k = lo; k < hi; k++) {
			int max;
			if ((max = Math.max(0, ray
					* spreadTable[Math.abs(k)] >> 10)) < maxRayDistance) {
				int slot = (base + k + 16) % 16;
				rayDistances[slot] = Math.min(rayDistances[slot], max);
			}
		}
	}

	private final void markCircleRange(int dist, int angle, int radius) {
		// Marks a disc of the given radius whose centre lies dist away in direction angle. rSq is
		// dist² - radius², and for each slice 0..3 the rays angle±slice get proj - √(proj² - rSq).
		// If dist is inside the radius it is raised to the radius, so rSq is 0 and the hit
		// distance becomes 0.
		if (dist - radius < 0) {
			dist = radius;
		}
		rSq = (dist + radius) * (dist - radius);
		slice = 0;
		while (slice < 4) {
			proj = dist * sin(slice) >> 10;
			disc = proj * proj - rSq;
			if (disc > 0) {
				maxVisibleSpan = Math.max(maxVisibleSpan, disc);
				if (useExactSpread) {
					rayDist = Math.max(0, proj - isqrt(disc));
				} else {
					// rSq/proj/2 is a first-order estimate of the same root, without a square
					// root.
					rayDist = Math.max(0, rSq / proj >> 1);
				}
				if (rayDist < maxRayDistance) {
					rayIdx = angle + slice & 0xf;
					if (rayDist < rayDistances[rayIdx]) {
						rayDistances[rayIdx] = rayDist;
						rayHitIds[rayIdx] = hitId;
					}
					// 256 is a multiple of 16, so this is angle - slice wrapped into 0..15.
					rayIdx = angle + 256 - slice & 0xf;
					if (rayDist < rayDistances[rayIdx]) {
						rayDistances[rayIdx] = rayDist;
						rayHitIds[rayIdx] = hitId;
					}
				}
			}
			slice++;
		}
	}

	private final void markSpokes(int dist, int x, int y) {
		// Marks a round post of radius dist at offset (x, y) on eight rays, from its direction -3
		// to +4. perp is how far the ray passes beside the centre and along is the distance along
		// the ray. A ray missing by more than the radius gets 1024, which the final check drops.
		int baseAngle = angleIndex(x, y);
		for (int k = -3; k < 5; k++) {
			int slot = baseAngle + k + 256 & 0xf;
			int perp;
			int value;
			if (Math.abs(perp = sin(slot) * y
					- cos(slot) * x >> 10) > dist) {
				value = 1024;
			} else {
				int along = sin(slot) * x + cos(slot)
						* y >> 10;
				int res;
				if (useExactSpread) {
					res = along - isqrt(dist * dist
							- perp * perp);
				} else {
					// A cheaper estimate of along - √(dist² - perp²).
					res = along - dist + perp * perp / dist;
				}
				value = res < 0 ? 0 : res;
			}
			if (value < maxRayDistance
					&& value < rayDistances[slot]) {
				rayDistances[slot] = value;
			}
		}
	}

	private final void loadLevel() throws Exception {
		System.gc();
		loadMap();
		loadTables();
		// rowStride takes mapWidth from loadMap, and the start rows below read waypoints, so this
		// order has to hold.
		rowStride = mapWidth;
		System.gc();
		loadPathTable();
		// Eight units. Row 0 starts at speed 2000, rows 1 to 3 at 2000, rows 4 to 6 at 1150, and
		// row 7 at 1000. Row 7 starts in state 4 with sight range 0, so the spotting test in
		// updateEnemies never passes for it. setDifficulty later rewrites speeds and ranges.
		unitCount = 7;
		unitStates = new int[unitCount + 1][19];

		unitStates[0][10] = 0;
		unitStates[0][0] = 16384;
		unitStates[0][1] = 10240;
		unitStates[0][2] = 2000;
		unitStates[0][3] = 0;
		unitStates[0][4] = 0;
		unitStates[0][9] = 0;
		unitStates[0][15] = 0;
		unitStates[1][10] = 0;
		unitStates[1][0] = 23552;
		unitStates[1][1] = 23552;
		unitStates[1][2] = 2000;
		unitStates[1][9] = 0;
		unitStates[1][3] = 0;
		unitStates[1][4] = 0;
		unitStates[1][13] = 30720;
		unitStates[1][12] = -1;
		unitStates[1][15] = 0;
		unitStates[2][10] = 0;
		unitStates[2][0] = 2048;
		unitStates[2][1] = 23552;
		unitStates[2][2] = 2000;
		unitStates[2][9] = 0;
		unitStates[2][3] = 0;
		unitStates[2][4] = 0;
		unitStates[2][13] = 30720;
		unitStates[2][12] = -1;
		unitStates[2][15] = 0;
		unitStates[3][10] = 0;
		unitStates[3][0] = 23552;
		unitStates[3][1] = 2048;
		unitStates[3][2] = 2000;
		unitStates[3][9] = 0;
		unitStates[3][3] = 0;
		unitStates[3][4] = 0;
		unitStates[3][13] = 30720;
		unitStates[3][12] = -1;
		unitStates[3][15] = 0;
		unitStates[4][10] = 0;
		unitStates[4][0] = 21504;
		unitStates[4][1] = 23552;
		unitStates[4][2] = 1150;
		unitStates[4][9] = 0;
		unitStates[4][3] = 0;
		unitStates[4][4] = 0;
		unitStates[4][13] = 30720;
		unitStates[4][12] = -1;
		unitStates[4][15] = 0;
		unitStates[5][10] = 0;
		unitStates[5][0] = 4096;
		unitStates[5][1] = 23552;
		unitStates[5][2] = 1150;
		unitStates[5][9] = 0;
		unitStates[5][3] = 0;
		unitStates[5][4] = 0;
		unitStates[5][13] = 30720;
		unitStates[5][12] = -1;
		unitStates[5][15] = 0;
		unitStates[6][10] = 0;
		unitStates[6][0] = 21504;
		unitStates[6][1] = 2048;
		unitStates[6][2] = 1150;
		unitStates[6][9] = 0;
		unitStates[6][3] = 0;
		unitStates[6][4] = 0;
		unitStates[6][13] = 30720;
		unitStates[6][12] = -1;
		unitStates[6][15] = 0;
		unitStates[7][10] = 0;
		unitStates[7][0] = 17408;
		unitStates[7][1] = 9216;
		unitStates[7][2] = 1000;
		unitStates[7][9] = 4;
		unitStates[7][3] = 0;
		unitStates[7][4] = 0;
		unitStates[7][13] = 0;
		unitStates[7][12] = -1;
		unitStates[7][15] = 0;
		// Units 1 to 6 start at their nearest waypoint, found by a full scan; the player and rival
		// start at waypoint 0.
		for (int i = 1; i < 7; i++) {
			int nearest = 0;
			for (int wp = 1; wp < waypoints.length; wp++) {
				if (approxDistance(unitStates[i][0] - waypoints[wp][4],
						unitStates[i][1] - waypoints[wp][5]) < approxDistance(
						unitStates[i][0] - waypoints[nearest][4],
						unitStates[i][1] - waypoints[nearest][5])) {
					nearest = wp;
				}
			}
			unitStates[i][15] = nearest;
		}
	}

	private final void updateEnemies(long elapsed) {
		if (targetAngles.length < unitCount + 1) {
			targetAngles = new int[unitCount + 1];
		}
		// AI states: 0 wanders to a random point, 1 heads for the player, 2 heads beside or away
		// from the player, 3 scatters to a random point, 4 follows the rival's checkpoints, and 5
		// marks a unit that has just touched the player. Column 12 counts the state down by
		// elapsed at the end of each pass.
		unitIdx = 1;
		while (unitIdx < unitCount + 1) {
			unitState = unitStates[unitIdx][9];
			refreshNearestWaypoint(unitIdx);
			// A unit that touched the player, or units 1 to 3 during panicMode, scatter for 4096
			// ms toward a random point. hardMode draws both coordinates below mapWidth·512 instead
			// of mapWidth·1024.
			if (unitState == 5 || (panicMode && unitIdx < 4)) {
				unitStates[unitIdx][9] = 3;
				unitState = 3;
				unitStates[unitIdx][12] = 4096;
				if (hardMode) {
					unitStates[unitIdx][7] = randomInt(mapWidth * 512);
					unitStates[unitIdx][8] = randomInt(mapWidth * 512);
				} else {
					unitStates[unitIdx][7] = randomInt(mapWidth * 1024);
					unitStates[unitIdx][8] = randomInt(mapWidth * 1024);
				}
				targetAngles[unitIdx] = angleIndex(unitStates[unitIdx][7]
						- unitStates[unitIdx][0], unitStates[unitIdx][8]
						- unitStates[unitIdx][1]);
				unitStates[unitIdx][17] = targetAngles[unitIdx];
			}
			// When a state 1 or 2 timer runs out, the unit falls back to wandering with 3072 ms.
			if ((unitState == 1 || unitState == 2)
					&& unitStates[unitIdx][12] < 0) {
				unitStates[unitIdx][9] = 0;
				unitStates[unitIdx][12] = 3072;
				if (hardMode) {
					unitStates[unitIdx][7] = randomInt(mapWidth * 512);
					unitStates[unitIdx][8] = randomInt(mapWidth * 512);
				} else {
					unitStates[unitIdx][7] = randomInt(mapWidth * 1024);
					unitStates[unitIdx][8] = randomInt(mapWidth * 1024);
				}
				targetAngles[unitIdx] = angleIndex(unitStates[unitIdx][7]
						- unitStates[unitIdx][0], unitStates[unitIdx][8]
						- unitStates[unitIdx][1]);
				unitStates[unitIdx][17] = targetAngles[unitIdx];
				unitState = 0;
			}
			// When the scatter timer runs out, the unit wanders with 1024 ms left. Until then it
			// keeps the heading stored last tick in column 16.
			if (unitState == 3) {
				if (unitStates[unitIdx][12] < 0) {
					unitStates[unitIdx][12] = 1024;
					unitState = 0;
					unitStates[unitIdx][9] = 0;
				} else {
					targetAngles[unitIdx] = unitStates[unitIdx][16];
				}
			}
			if (unitState == 0) {
				if (unitStates[unitIdx][12] < 0) {
					if (hardMode) {
						unitStates[unitIdx][7] = randomInt(mapWidth * 512);
						unitStates[unitIdx][8] = randomInt(mapWidth * 512);
					} else {
						unitStates[unitIdx][7] = randomInt(mapWidth * 1024);
						unitStates[unitIdx][8] = randomInt(mapWidth * 1024);
					}
					targetAngles[unitIdx] = angleIndex(unitStates[unitIdx][7]
							- unitStates[unitIdx][0], unitStates[unitIdx][8]
							- unitStates[unitIdx][1]);
					unitStates[unitIdx][17] = targetAngles[unitIdx];
					// New wander time is 4096 + 3·r ms with r in 0..1023, so 4096 to 7165 ms.
					unitStates[unitIdx][12] = 4096 + 3 * randomInt(1024);
				} else {
					targetAngles[unitIdx] = unitStates[unitIdx][16];
				}
			}
			if (unitState == 1) {
				computeDirectTarget(unitIdx);
				targetAngles[unitIdx] = angleIndex(unitStates[unitIdx][7]
						- unitStates[unitIdx][0], unitStates[unitIdx][8]
						- unitStates[unitIdx][1]);
			}
			if (unitState == 4) {
				computeFlagTarget(unitIdx);
				targetAngles[unitIdx] = angleIndex(unitStates[unitIdx][7]
						- unitStates[unitIdx][0], unitStates[unitIdx][8]
						- unitStates[unitIdx][1]);
			}
			if (unitState == 2) {
				computeFlankTarget(unitIdx);
				targetAngles[unitIdx] = angleIndex(unitStates[unitIdx][7]
						- unitStates[unitIdx][0], unitStates[unitIdx][8]
						- unitStates[unitIdx][1]);
			}
			// steer records contact by setting column 9 to 5, so the state is read again
			// afterwards.
			moveAllowed = steer(unitIdx, true, true, elapsed);
			unitState = unitStates[unitIdx][9];
			// A blocked wanderer gets timer -1, so it picks a new point next tick. A blocked
			// scattering unit picks a new point at once.
			if (!moveAllowed && unitState == 0) {
				unitStates[unitIdx][12] = -1;
			}
			if (!moveAllowed && unitState == 3) {
				if (hardMode) {
					unitStates[unitIdx][7] = randomInt(mapWidth * 512);
					unitStates[unitIdx][8] = randomInt(mapWidth * 512);
				} else {
					unitStates[unitIdx][7] = randomInt(mapWidth * 1024);
					unitStates[unitIdx][8] = randomInt(mapWidth * 1024);
				}
				targetAngles[unitIdx] = angleIndex(unitStates[unitIdx][7]
						- unitStates[unitIdx][0], unitStates[unitIdx][8]
						- unitStates[unitIdx][1]);
				unitStates[unitIdx][17] = targetAngles[unitIdx];
				unitStates[unitIdx][16] = targetAngles[unitIdx];
			}
			absDx = unitStates[0][0] - unitStates[unitIdx][0];
			absDy = unitStates[0][1] - unitStates[unitIdx][1];
			absDx = absDx < 0 ? -absDx : absDx;
			absDy = absDy < 0 ? -absDy : absDy;
			dist = approxDistance(absDx, absDy);
			// A wandering unit within its sight range switches state when its last step points
			// toward the player (positive dot product), or always in hardMode. Outside hardMode
			// units 4 to 6 take state 2 and the others state 1. Either lasts 8192 ms, with a
			// random side of -1 or +1.
			if (unitState == 0 && dist < unitStates[unitIdx][13]) {
				dot = (unitStates[0][0] - unitStates[unitIdx][0]) * unitStates[unitIdx][5]
						+ (unitStates[0][1] - unitStates[unitIdx][1]) * unitStates[unitIdx][6];
				if (dot > 0 || hardMode) {
					if (unitIdx >= 4 && !hardMode) {
						unitState = 2;
					} else {
						unitState = 1;
					}
					unitStates[unitIdx][12] = 8192;
					unitStates[unitIdx][14] = randomInt(2) * 2 - 1;
				}
			}
			unitStates[unitIdx][16] = targetAngles[unitIdx];
			unitStates[unitIdx][9] = unitState;
			unitStates[unitIdx][12] -= elapsed;
			unitIdx++;
		}
	}

	private final void updateNearestWaypoint(int unit, int px, int py) {
		// Moves column 15 at most one step through the graph. Among the current waypoint and its
		// up to four neighbours, it keeps the one closest to (px, py) by squared distance; ties
		// stay put. A point several waypoints away is reached over several calls.
		nearestWp = unitStates[unit][15];
		nearWps[0] = nearestWp;
		nearWps[1] = waypoints[nearestWp][0];
		nearWps[2] = waypoints[nearestWp][1];
		nearWps[3] = waypoints[nearestWp][2];
		nearWps[4] = waypoints[nearestWp][3];
		ddx = waypoints[nearWps[0]][4] - px;
		ddy = waypoints[nearWps[0]][5] - py;
		bestDistSq = ddx * ddx + ddy * ddy;
		bestWp = nearestWp;
		wpIdx = 1;
		while (wpIdx < 5) {
			if (nearWps[wpIdx] != -1) {
				ddx = waypoints[nearWps[wpIdx]][4] - px;
				ddy = waypoints[nearWps[wpIdx]][5] - py;
				if (ddx * ddx + ddy * ddy < bestDistSq) {
					bestDistSq = ddx * ddx + ddy * ddy;
					bestWp = nearWps[wpIdx];
				}
			}
			wpIdx++;
		}
		unitStates[unit][15] = bestWp;
	}

	private final void refreshNearestWaypoint(int unit) {
		updateNearestWaypoint(unit, unitStates[unit][0], unitStates[unit][1]);
	}

	private final void computeDirectTarget(int unit) {
		// Target selection for state 1. If the unit and player share a waypoint, the target is the
		// player's position. If the player's waypoint is a neighbour, it is the player's last
		// open-ground tile. Otherwise it is the next waypoint from pathTable; a -1 entry leaves
		// the old target.
		int current = unitStates[unit][15];
		int[] neighbors = new int[5];
		int found = 0;
		neighbors[0] = current;
		neighbors[1] = waypoints[current][0];
		neighbors[2] = waypoints[current][1];
		neighbors[3] = waypoints[current][2];
		neighbors[4] = waypoints[current][3];
		if (current == unitStates[0][15]) {
			unitStates[unit][7] = unitStates[0][0];
			unitStates[unit][8] = unitStates[0][1];
			return;
		}
		for (int n = 0; n < 5; n++) {
			if (neighbors[n] == unitStates[0][15]) {
				found = 1;
			}
		}
		if (found != 0) {
			unitStates[unit][7] = lastWaypointX;
			unitStates[unit][8] = lastWaypointY;
			return;
		}
		byte step;
		if ((step = pathTable[current][unitStates[0][15]]) != -1) {
			unitStates[unit][7] = waypoints[step][4];
			unitStates[unit][8] = waypoints[step][5];
		}
	}

	private final void computeFlankTarget(int unit) {
		int current = unitStates[unit][15];
		int[] neighbors = new int[5];
		int found = 0;
		neighbors[0] = current;
		neighbors[1] = waypoints[current][0];
		neighbors[2] = waypoints[current][1];
		neighbors[3] = waypoints[current][2];
		neighbors[4] = waypoints[current][3];
		int bestIdx = -1;
		int bestD = 0;
		for (int n = 0; n < 5; n++) {
			if (neighbors[n] == unitStates[0][15]) {
				found = 1;
				bestIdx = n;
			}
		}
		// On the player's waypoint, the target is the point mirrored through the unit away from
		// the player. A unit at (10000, 5000) and a player at (11000, 5000) give (9000, 5000).
		if (current == unitStates[0][15]) {
			unitStates[unit][7] = 2 * unitStates[unit][0] - unitStates[0][0];
			unitStates[unit][8] = 2 * unitStates[unit][1] - unitStates[0][1];
			return;
		}
		// The player's waypoint is neighbour slot bestIdx (0..3 after the decrement), and the
		// paired slot (0↔1, 2↔3) is taken. If that slot is empty, column 14's side picks another,
		// flipped once more if that one is empty too.
		if (found != 0) {
			bestIdx--;
			int side = bestIdx ^ 1;
			if (neighbors[side + 1] == -1) {
				if (unitStates[unit][14] > 0) {
					side = side + 2 & 3;
				} else {
					side = 3 - side;
				}
				if (neighbors[side + 1] == -1) {
					side ^= 1;
				}
			}
			side++;
			unitStates[unit][7] = waypoints[neighbors[side]][4];
			unitStates[unit][8] = waypoints[neighbors[side]][5];
			return;
		}
		// Otherwise the unit heads for the neighbour farthest from the player. The target is
		// rewritten inside the loop, so the last best candidate stands.
		for (int n = 1; n < 5; n++) {
			if (neighbors[n] != -1) {
				int wx = waypoints[neighbors[n]][4] - unitStates[0][0];
				int wy = waypoints[neighbors[n]][5] - unitStates[0][1];
				int distSq;
				if ((distSq = wx * wx + wy * wy) > bestD || bestIdx == -1) {
					bestD = distSq;
					bestIdx = neighbors[n];
				}
			}
			if (bestIdx != -1) {
				unitStates[unit][7] = waypoints[bestIdx][4];
				unitStates[unit][8] = waypoints[bestIdx][5];
			}
		}
	}

	private final void computeFlagTarget(int unit) {
		// Rival target: the checkpoint's exact point once the rival is on its waypoint, otherwise
		// the next step from pathTable. If the table has no step, the exact point again.
		int current = unitStates[unit][15];
		int[] neighbors = new int[5];
		byte goal = targetOrder[rivalTarget];
		neighbors[0] = current;
		neighbors[1] = waypoints[current][0];
		neighbors[2] = waypoints[current][1];
		neighbors[3] = waypoints[current][2];
		neighbors[4] = waypoints[current][3];
		if (current == targetSpots[goal][2]) {
			unitStates[unit][7] = targetSpots[goal][0];
			unitStates[unit][8] = targetSpots[goal][1];
			return;
		}
		byte step;
		if ((step = pathTable[current][targetSpots[goal][2]]) != -1) {
			unitStates[unit][7] = waypoints[step][4];
			unitStates[unit][8] = waypoints[step][5];
			return;
		}
		unitStates[unit][7] = targetSpots[goal][0];
		unitStates[unit][8] = targetSpots[goal][1];
	}

	private final void updateObstacles(long elapsed) {
		// Obstacles with offset 0 never move. The others cycle through phase 0 (wait), 1 (move out
		// to home + offset), 2 (wait) and 3 (move back home), each phase ending when column 5 goes
		// negative.
		for (int n = 0; n < movingObstacles.length; n++) {
			if (movingObstacles[n][4] != 0) {
				int dir = 2;
				if (movingObstacles[n][4] < 0) {
					dir = -2;
				}
				if (movingObstacles[n][5] < 0) {
					switch (movingObstacles[n][6]) {
					case 0:
						// Moving phases get timer 1 only to stay non-negative; they end by setting
						// it to -1.
						movingObstacles[n][5] = 1;
						movingObstacles[n][6] = 1;
						break;
					case 1:
						// Phase 2 waits (2 + r)·1024 ms with r in 0..2, so 2048 to 4096 ms. Phase
						// 0 waits 5120 to 11264 ms.
						movingObstacles[n][5] = 2 + randomInt(3) << 10;
						movingObstacles[n][6] = 2;
						break;
					case 2:
						movingObstacles[n][5] = 1;
						movingObstacles[n][6] = 3;
						break;
					case 3:
						movingObstacles[n][5] = 5 + randomInt(7) << 10;
						movingObstacles[n][6] = 0;
						break;
					default:
						break;
					}
				} else {
					switch (movingObstacles[n][6]) {
					case 0:
					case 2: {
						movingObstacles[n][5] -= elapsed;
						break;
					}
					case 1: {
						// Moves 2 units per ms toward home + offset. If any unit ends within 900,
						// the step is undone and the phase ends early.
						movingObstacles[n][0] += dir * elapsed;
						int blocked = 0;
						for (int u = 0; u < unitStates.length; u++) {
							if (approxDistance(movingObstacles[n][0]
									- unitStates[u][0], movingObstacles[n][1]
									- unitStates[u][1]) < 900) {
								blocked = 1;
							}
						}
						if (blocked != 0) {
							movingObstacles[n][0] -= dir * elapsed;
							movingObstacles[n][5] = -1;
							break;
						}
						if (dir < 0) {
							if (movingObstacles[n][0] < movingObstacles[n][7]
									+ movingObstacles[n][4]) {
								movingObstacles[n][0] = movingObstacles[n][7]
										+ movingObstacles[n][4];
								movingObstacles[n][5] = -1;
							}
							break;
						}
						if (movingObstacles[n][0] > movingObstacles[n][7]
								+ movingObstacles[n][4]) {
							movingObstacles[n][0] = movingObstacles[n][7]
									+ movingObstacles[n][4];
							movingObstacles[n][5] = -1;
						}
						break;
					}
					case 3: {
						// On the way back, only a unit ahead on the leading side blocks it: under
						// 700 away and with |offX| > |offY|. The obstacle then switches back to
						// phase 1 and pushes out again.
						movingObstacles[n][0] -= dir * elapsed;
						int blocked = 0;
						for (int u = 0; u < unitStates.length; u++) {
							int offX = movingObstacles[n][0] - unitStates[u][0];
							int offY = movingObstacles[n][1] - unitStates[u][1];
							int near = approxDistance(offX, offY);
							if (offX * dir > 0 && near < 700
									&& Math.abs(offX) > Math.abs(offY)) {
								blocked = 1;
							}
						}
						if (blocked != 0) {
							movingObstacles[n][0] += dir * elapsed;
							movingObstacles[n][6] = 1;
							break;
						}
						if (dir < 0) {
							if (movingObstacles[n][0] > movingObstacles[n][7]) {
								movingObstacles[n][0] = movingObstacles[n][7];
								movingObstacles[n][5] = -1;
							}
							break;
						}
						if (movingObstacles[n][0] < movingObstacles[n][7]) {
							movingObstacles[n][0] = movingObstacles[n][7];
							movingObstacles[n][5] = -1;
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	private final void handleTriggers() {
		// Items count as reached under 750, checkpoints under 450. The rival (unit 7) is checked
		// before the player for each item.
		for (int i = 0; i < 3; i++) {
			if (approxDistance(unitStates[7][0] - itemX[i], unitStates[7][1]
					- itemY[i]) < 750) {
				// Only flagged items help the rival, with a 5120 ms boost. The player gets a coin
				// for a flagged item and a hint otherwise. Either way the item respawns.
				if (itemFlags[i]) {
					rivalBoost = 5120;
				}
				respawnItem(i);
			}
			if (approxDistance(unitStates[0][0] - itemX[i], unitStates[0][1]
					- itemY[i]) < 750) {
				if (itemFlags[i]) {
					coins++;
				} else {
					hints++;
				}
				respawnItem(i);
			}
		}
		int rivalGoalX = targetSpots[targetOrder[rivalTarget]][0];
		int rivalGoalY = targetSpots[targetOrder[rivalTarget]][1];
		if (approxDistance(unitStates[7][0] - rivalGoalX, unitStates[7][1] - rivalGoalY) < 450) {
			rivalTarget++;
			if (rivalTarget == 6) {
				rivalTarget = 0;
				rivalProgress++;
			}
		}
		int goalX = targetSpots[playerTarget][0];
		int goalY = targetSpots[playerTarget][1];
		if (approxDistance(unitStates[0][0] - goalX, unitStates[0][1] - goalY) < 450) {
			playerTarget++;
			bonusTimer = 0;
			stateTimer = 1500;
			if (playerTarget == 6) {
				playerTarget = 0;
				playerProgress++;
				bonusTimer = 1;
				stateTimer = 1500;
				// Score counts only in normal play while the player is ahead in checkpoints passed
				// (6 per lap). The final lap pays 10000, other laps 200 per lap done; each lap
				// also raises level and difficulty.
				if ((playerProgress * 6 + playerTarget) > (rivalProgress * 6 + rivalTarget)
						&& gameState == 0) {
					if (playerProgress == goalCount) {
						score += 10000;
					} else {
						score += playerProgress * 200;
					}
					System.out.println("score = " + score);
				}
				level++;
				setDifficulty();
				return;
			}
			// A checkpoint pays 50·(laps + 1). Example: with 2 laps and target now 3 against a
			// rival on lap 1 target 5, 15 > 11, so the score rises by 150.
			if ((playerProgress * 6 + playerTarget) > (rivalProgress * 6 + rivalTarget)
					&& gameState == 0) {
				score += (playerProgress + 1) * 50;
				System.out.println("score = " + score);
			}
		}
	}

	private final void respawnItem(int i) {
		// Draws tiles inside a two-tile margin until one has type 0, then places the item at that
		// tile's centre. The low bit of a random int sets the flag. This keeps drawing if the
		// margin holds no type 0 tile.
		int cx = randomInt(mapWidth - 4);
		int cy = randomInt(mapHeight - 4);
		while (tileTypes[cx + 2 + mapWidth * (cy + 2)] != 0) {
			cx = randomInt(mapWidth - 4);
			cy = randomInt(mapHeight - 4);
		}
		itemX[i] = cx + 2 << 10;
		itemY[i] = cy + 2 << 10;
		if ((randomInt(1024) & 1) == 0) {
			itemFlags[i] = true;
			return;
		}
		itemFlags[i] = false;
	}

	private final void updateFrame() {
		if (paused) {
			return;
		}
		int moving = 0;
		// Held directions become a heading in steps of 2: 0 right, 2 down-right, 4 down, 6
		// down-left, 8 left, 10 up-left, 12 up, 14 up-right.
		if (moveUp > 0) {
			moving = 1;
			if (moveLeft > 0) {
				unitStates[0][16] = 10;
			} else if (moveRight > 0) {
				unitStates[0][16] = 14;
			} else {
				unitStates[0][16] = 12;
			}
		} else if (moveDown > 0) {
			moving = 1;
			if (moveLeft > 0) {
				unitStates[0][16] = 6;
			} else if (moveRight > 0) {
				unitStates[0][16] = 2;
			} else {
				unitStates[0][16] = 4;
			}
		} else if (moveLeft > 0) {
			moving = 1;
			unitStates[0][16] = 8;
		} else if (moveRight > 0) {
			moving = 1;
			unitStates[0][16] = 0;
		}
		if (moving != 0 && bonusPhase == 0) {
			// Diagonal headings may turn around corners. Straight headings turn only when the way
			// ahead is 64 or less. The player ignores zone walls.
			steer(0, (unitStates[0][16] & 3) > 0,
					false, deltaTime);
			currentTile = tileTypes[(unitStates[0][0] + 512 >> 10)
					+ mapWidth * (unitStates[0][1] + 512 >> 10)];
			// On open ground, the player's tile-aligned position is remembered: x 16900 becomes
			// (16900+512) & -1024 = 17408. Inside a zone, the waypoint is tracked from that
			// remembered point, so chasers aim where the player left open ground.
			if (currentTile == 0) {
				lastWaypointX = unitStates[0][0] + 512 & -1024;
				lastWaypointY = unitStates[0][1] + 512 & -1024;
				refreshNearestWaypoint(0);
			} else {
				updateNearestWaypoint(0, lastWaypointX, lastWaypointY);
			}
		} else {
			// Standing still clears the last step, so updateState rests the sprite on frame 0.
			unitStates[0][5] = 0;
			unitStates[0][6] = 0;
		}
		updateObstacles(deltaTime);
		handleTriggers();
		bobPhase = (bobPhase + (int) deltaTime) & 1023;
		if (gameState == 0) {
			updateEnemies(deltaTime);
		}
		// End checks run in order, so a health ending overrides a lap ending in the same tick.
		// Health ends the game at 0 or below and at 100 or above.
		if (playerProgress == goalCount) {
			stateKind = 2;
			stateTimer = 10;
			endingKind = 0;
			gameState = 1;
		}
		if (rivalProgress == goalCount) {
			stateKind = 3;
			stateTimer = 10;
			endingKind = 1;
			gameState = 1;
		}
		if (healthPercent <= 0) {
			stateKind = 4;
			stateTimer = 10;
			endingKind = 2;
			gameState = 1;
		}
		if (healthPercent >= 100) {
			stateKind = 4;
			stateTimer = 10;
			endingKind = 2;
			gameState = 1;
		}
		panicMode = false;
		playerBoost -= deltaTime;
		rivalBoost -= deltaTime;
	}

	/**
	 * Chooses a direction from fresh rayDistances and moves the unit. Returns false when the step
	 * would be 10 or less, adding that time to column 18.
	 */
	private boolean steer(int unit, boolean allowTurn, boolean checkNeighbors, long elapsed) {
		updateUnit(unit, checkNeighbors, unitStates[unit][2] * elapsed >> 10);
		facingRay = unitStates[unit][16] + 1024 & 0xf;
		bestRay = facingRay;
		if (rayDistances[facingRay] <= 64) {
			allowTurn = true;
		}
		// After more than 750 ms stuck, the unit searches five rays each side of its desired
		// heading for the most open one, with no preference for going straight.
		if (unitStates[unit][18] > 750) {
			k = 0;
			while (k < 6) {
				idx = facingRay + k + 1024 & 0xf;
				if (rayDistances[idx] > rayDistances[bestRay]) {
					bestRay = idx;
				}
				idx = facingRay + 1024 - k & 0xf;
				if (rayDistances[idx] > rayDistances[bestRay]) {
					bestRay = idx;
				}
				k++;
			}
		} else {
			if (allowTurn) {
				k = 0;
				while (k < 4) {
					idx = facingRay + k + 1024 & 0xf;
					// Each step away from the heading costs 100, so a ray two steps off must be
					// more than 200 longer than the best so far to win.
					if (rayDistances[idx] - 100 * k > rayDistances[bestRay]) {
						bestRay = idx;
					}
					idx = facingRay + 1024 - k & 0xf;
					if (rayDistances[idx] - 100 * k > rayDistances[bestRay]) {
						bestRay = idx;
					}
					k++;
				}
			} else {
				idx = facingRay;
				bestRay = facingRay;
			}
			// AI units outside state 0 also try two rays each side of the heading they took last,
			// and switch if that side is more open.
			if (unitStates[unit][9] != 0 && allowTurn) {
				facingRay = unitStates[unit][17] + 256 & 0xf;
				bestAlt = facingRay;
				k = 0;
				while (k < 3) {
					idx = facingRay + k + 1024 & 0xf;
					if (rayDistances[idx] > rayDistances[bestAlt]) {
						bestAlt = idx;
					}
					idx = facingRay + 1024 - k & 0xf;
					if (rayDistances[idx] > rayDistances[bestAlt]) {
						bestAlt = idx;
					}
					k++;
				}
				if (rayDistances[bestAlt] > rayDistances[bestRay]) {
					bestRay = bestAlt;
				}
			}
		}
		// Speed multipliers: 5/4 while boosted for the player and rival, 105% in states 1 and 2,
		// and in state 3 150% for units 4 to 6 but 75% for units 1 to 3.
		speed = unitStates[unit][2];
		if (unit == 0) {
			if (playerBoost > 0) {
				speed = speed * 5 >> 2;
			}
		} else if (unit == 7) {
			if (rivalBoost > 0) {
				speed = speed * 5 >> 2;
			}
		} else {
			if (unitStates[unit][9] == 1 || unitStates[unit][9] == 2) {
				speed = speed * 105 / 100;
			}
			if (unitStates[unit][9] == 3) {
				if (unit > 3) {
					speed = speed * 150 / 100;
				} else {
					speed = speed * 75 / 100;
				}
			}
		}
		// The step is the smaller of the free distance minus 28, which keeps a gap to blockers,
		// and speed·elapsed/1024. At speed 2000 and 33 ms that is 64.
		speed = Math.min(rayDistances[bestRay] - 28, (int) (speed * elapsed >> 10));
		// Contact test against units 1 to 6 not in state 3, 4 or 5, within 1150 (1150² = 1322500).
		// A hit puts the unit in state 5 and moves health by +5 for units 1 to 3 or -5 for units 4
		// to 6.
		if (unit == 0) {
			k = 1;
			while (k < unitCount) {
				int otherState;
				int distSq;
				if ((otherState = unitStates[k][9]) != 3 && otherState != 5
						&& otherState != 4
						&& (distSq = (unitStates[0][0] - unitStates[k][0])
								* (unitStates[0][0] - unitStates[k][0])
								+ (unitStates[0][1] - unitStates[k][1])
								* (unitStates[0][1] - unitStates[k][1])) < 1322500
						&& k < 7) {
					unitStates[k][9] = 5;
					if (k < 4) {
						healthPercent += 5;
					} else if (k < 7) {
						healthPercent -= 5;
					} else {
						healthPercent += 5 * (2 * randomInt(2) - 1);
					}
				}
				k++;
			}
		} else {
			// The same contact test, seen from an AI unit toward the player.
			int ownState;
			int distSq;
			if (k < unitCount + 1 && (ownState = unitStates[unit][9]) != 3
					&& ownState != 5 && ownState != 4
					&& (distSq = (unitStates[unit][0] - unitStates[0][0])
							* (unitStates[unit][0] - unitStates[0][0])
							+ (unitStates[unit][1] - unitStates[0][1])
							* (unitStates[unit][1] - unitStates[0][1])) < 1322500
					&& unit < 7) {
				unitStates[unit][9] = 5;
				if (unit < 4) {
					healthPercent += 5;
				} else if (unit < 7) {
					healthPercent -= 5;
				} else {
					healthPercent += 5 * (2 * randomInt(2) - 1);
				}
			}
		}
		// Also records the direction taken and clears the stuck time.
		if (speed > 10) {
			unitStates[unit][5] = speed * sin(bestRay) >> 10;
			unitStates[unit][6] = speed * cos(bestRay) >> 10;
			unitStates[unit][17] = bestRay;
			unitStates[unit][0] += unitStates[unit][5];
			unitStates[unit][1] += unitStates[unit][6];
			unitStates[unit][18] = 0;
			return true;
		}
		unitStates[unit][5] = 0;
		unitStates[unit][6] = 0;
		unitStates[unit][17] = bestRay;
		unitStates[unit][18] += elapsed;
		return false;
	}

	private final void loadMap() {
		// Reads the map resource in this order: width and height bytes, flag and type per tile,
		// waypoints, the three half-tile grids, pickups, then obstacles. Any failure prints the
		// trace and exits the application.
		random = new Random(System.currentTimeMillis());
		System.gc();
		InputStream resourceAsStream = getClass().getResourceAsStream("e");
		try {
			DataInputStream stream = new DataInputStream(resourceAsStream);
			mapWidth = (short) stream.readByte();
			mapHeight = (short) stream.readByte();
			tileFlags = new byte[mapWidth * mapHeight];
			tileTypes = new byte[mapWidth * mapHeight];
			for (int i = 0; i < mapWidth * mapHeight; i++) {
				tileFlags[i] = stream.readByte();
				tileTypes[i] = stream.readByte();
			}
			waypoints = new int[stream.readByte()][6];
			for (int i = 0; i < waypoints.length; i++) {
				// Waypoint positions are shifted by 2048 - 512 = 1536.
				waypoints[i][4] = stream.readInt() + 2048 - 512;
				waypoints[i][5] = stream.readInt() + 2048 - 512;
				waypoints[i][0] = stream.readByte();
				if (waypoints[i][0] == 255) {
					waypoints[i][0] = -1;
				}
				waypoints[i][1] = stream.readByte();
				if (waypoints[i][1] == 255) {
					waypoints[i][1] = -1;
				}
				waypoints[i][2] = stream.readByte();
				if (waypoints[i][2] == 255) {
					waypoints[i][2] = -1;
				}
				waypoints[i][3] = stream.readByte();
				if (waypoints[i][3] == 255) {
					waypoints[i][3] = -1;
				}
			}
			heightMap = new byte[mapWidth * 2][mapHeight * 2];
			wallMap = new short[mapHeight * 2][mapWidth * 2];
			floorMap = new byte[mapHeight * 2][mapWidth * 2];
			for (int i = 0; i < mapHeight * 2; i++) {
				for (int j = 0; j < mapWidth * 2; j++) {
					heightMap[j][i] = stream.readByte();
					wallMap[i][j] = stream.readShort();
					floorMap[i][j] = stream.readByte();
				}
			}
			byte pickupCount = stream.readByte();
			pickupSpots = new int[pickupCount][4];
			for (int i = 0; i < pickupCount; i++) {
				// Tile positions become unit coordinates as tile·1024 + 1024.
				pickupSpots[i][0] = (stream.readInt() << 10) + 1024;
				pickupSpots[i][1] = (stream.readInt() << 10) + 1024;
				pickupSpots[i][2] = stream.readByte();
				pickupSpots[i][3] = stream.readByte();
			}
			byte obstacleCount = stream.readByte();
			movingObstacles = new int[obstacleCount][8];
			for (int i = 0; i < obstacleCount; i++) {
				movingObstacles[i][3] = stream.readInt();
				if (movingObstacles[i][3] == 0) {
					movingObstacles[i][4] = 1536;
				} else if (movingObstacles[i][3] == 1) {
					movingObstacles[i][4] = -1536;
				} else {
					movingObstacles[i][4] = 0;
				}
				// First wait before moving: 5120 to 10240 ms.
				movingObstacles[i][5] = 5 + randomInt(6) << 10;
				movingObstacles[i][6] = 0;
				movingObstacles[i][0] = (stream.readInt() << 10) + 1024;
				movingObstacles[i][1] = (stream.readInt() << 10) + 1024;
				movingObstacles[i][2] = stream.readByte();
				movingObstacles[i][7] = movingObstacles[i][0];
				// Type 3 adds 3 to the height, which renderScene subtracts from 3 for its draw
				// height.
				if (movingObstacles[i][3] == 3) {
					movingObstacles[i][2] += 3;
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		System.gc();
	}

	private final void loadPathTable() {
		// A square byte table read row by row. computeDirectTarget and computeFlagTarget read
		// pathTable[a][b] as the waypoint to head for next when going from a to b, with -1 meaning
		// none. A read error leaves the table partly filled.
		InputStream resourceAsStream = getClass().getResourceAsStream("f");
		DataInputStream stream = new DataInputStream(resourceAsStream);
		try {
			byte count = stream.readByte();
			pathTable = new byte[count][count];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < count; j++) {
					pathTable[i][j] = stream.readByte();
				}
			}
			stream.close();
			return;
		} catch (IOException e) {
			return;
		}
	}

	private final void loadTables() {
		InputStream resourceAsStream = getClass().getResourceAsStream("l");
		spreadTable = new short[4];
		sinTable = new short[8];
		tanTable = new short[4];
		try {
			DataInputStream stream = new DataInputStream(resourceAsStream);
			for (int i = 0; i < 4; i++) {
				// Only the first of every four stored shorts is kept; the other three are read and
				// discarded.
				spreadTable[i] = stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
			}
			for (int i = 0; i < 8; i++) {
				sinTable[i] = stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
			}
			for (int i = 0; i < 4; i++) {
				tanTable[i] = stream.readShort();
				stream.readShort();
				stream.readShort();
				stream.readShort();
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private final void syncMusic() {
		// musicStarted limits start and stop to one call per change of soundOn. Errors from the
		// player are ignored.
		if (soundOn) {
			if (!musicStarted) {
				musicStarted = true;
				try {
					midiPlayer.start();
					return;
				} catch (Exception e) {
					return;
				}
			}
		} else if (musicStarted) {
			musicStarted = false;
			try {
				midiPlayer.stop();
				midiPlayer.deallocate();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private final void updateState() {
		// States: 2 is a 4096 ms countdown, 0 is normal play, 1 is the finished screen waiting for
		// FIRE, 5 is the ending text, and 6 is the dismissed ending that stops run.
		syncMusic();
		if (gameState == 6) {
			return;
		}
		if (gameState == 2) {
			elapsedTime += deltaTime;
			if (elapsedTime > 4096L) {
				elapsedTime = 0L;
				gameState = 0;
			}
		}
		if (gameState == 0) {
			elapsedTime += deltaTime;
			stateTimer -= deltaTime;
			bannerTimer += deltaTime;
		}
		if (gameState == 1) {
			stateTimer -= deltaTime;
			// Keeps stateTimer cycling in 0..2048, so the banner and prompt keep blinking.
			if (stateTimer <= 0) {
				stateTimer += 2048;
			}
			if (fireRequested) {
				fireRequested = false;
				// The ending screen starts at 10240 ms; drawEndingScreen shows the text below 5120
				// (7168 with simpleText), and only then may it be left.
				stateTimer = 10240;
				gameState = 5;
				prepareMessage();
				return;
			}
		} else {
			if (gameState == 5) {
				stateTimer -= deltaTime;
				if (stateTimer <= 0) {
					stateTimer += 2048;
				}
				// canExit turns true only once drawEndingScreen has shown the text, so an earlier
				// FIRE is dropped.
				if (fireRequested && canExit) {
					stateTimer = 0;
					gameState = 6;
					resetMessage();
					running = false;
					return;
				}
				fireRequested = false;
				return;
			}
			if (gameState == 0) {
				updateFrame();
				if (playerBoost > 0) {
					// Boosted units animate 5/4 as fast.
					animTimers[0] += deltaTime * 5L >> 2;
				} else {
					animTimers[0] += deltaTime;
				}
				if (rivalBoost > 0) {
					animTimers[7] += deltaTime * 5L >> 2;
				} else {
					animTimers[7] += deltaTime;
				}
				for (int i = 1; i < 7; i++) {
					animTimers[i] += deltaTime;
				}
			} else {
				// Outside normal play, AI animations are held at frame 0.
				for (int i = 1; i < 7; i++) {
					animTimers[i] = 0;
					frameIdx[i] = 0;
				}
			}
			if (displayedHealth != healthPercent) {
				stepHealth(50, 500);
			}
			// While the two health values differ, the player's animation restarts each tick and
			// bonusTimer is set to 10.
			if (displayedHealth < healthPercent) {
				bonusTimer = 10;
				animTimers[0] = 0;
				frameIdx[0] = 0;
			}
			if (displayedHealth > healthPercent && gameState == 0) {
				bonusTimer = 10;
				animTimers[0] = 0;
				frameIdx[0] = 0;
			}
			// bonusTimer is decremented each time an animation loops back to frame 0. Once it runs
			// out, the player leaves the bonusPhase animation.
			if (bonusPhase != 0 && bonusTimer <= 0) {
				bonusPhase = 0;
				animTimers[0] = 0;
				frameIdx[0] = 0;
				bonusTimer = 0;
			}
			// Idle units rest on frame 0. Facing 14..1 uses set 0, 10..13 set 2, 6..9 set 1 (drawn
			// mirrored) and 2..5 set 3; reversedPlayer flips these choices for the player.
			for (int i = 0; i < 8; i++) {
				if (unitStates[i][5] == 0 && unitStates[i][6] == 0
						&& (bonusPhase == 0 || i != 0)) {
					animTimers[i] = 0;
					frameIdx[i] = 0;
				}
				int facing = unitStates[i][17];
				if (reversedPlayer && i == 0) {
					spriteSetIdx[i] = 1;
					spriteDir[i] = 0;
					if (facing < 14) {
						spriteSetIdx[i] = 3;
						spriteDir[i] = 2;
					}
					if (facing < 10) {
						spriteSetIdx[i] = 0;
						spriteDir[i] = 0;
					}
					if (facing < 6) {
						spriteSetIdx[i] = 2;
						spriteDir[i] = 1;
					}
					if (facing < 2) {
						spriteSetIdx[i] = 1;
						spriteDir[i] = 0;
					}
				} else {
					spriteSetIdx[i] = 0;
					spriteDir[i] = 0;
					if (facing < 14) {
						spriteSetIdx[i] = 2;
						spriteDir[i] = 1;
					}
					if (facing < 10) {
						spriteSetIdx[i] = 1;
						spriteDir[i] = 0;
					}
					if (facing < 6) {
						spriteSetIdx[i] = 3;
						spriteDir[i] = 2;
					}
					if (facing < 2) {
						spriteSetIdx[i] = 0;
						spriteDir[i] = 0;
					}
				}
				if (i == 0) {
					spriteDir[i] = spriteDir[i] + bonusPhase;
				}
				// A missing set or frame throws and leaves the previous frame in place.
				try {
					if (frameIdx[i] >= animationFramesData[i][spriteDir[i]].length) {
						frameIdx[i] = 0;
					}
					currentFrames[i] = animationFramesData[i][spriteDir[i]][frameIdx[i]];
					// Uses up animation time in steps of animStepUnits. Example: animTimers 300
					// with step 128 advances two frames and leaves 44, so frameProgress becomes
					// 44·1024/128 = 352.
					while (animTimers[i] > animStepUnits) {
						animTimers[i] -= animStepUnits;
						frameIdx[i]++;
						if (frameIdx[i] >= animationFramesData[i][spriteDir[i]].length) {
							frameIdx[i] = 0;
							bonusTimer--;
						}
						currentFrames[i] = animationFramesData[i][spriteDir[i]][frameIdx[i]];
					}
					frameProgress[i] = (animTimers[i] << 10) / animStepUnits;
				} catch (Exception e) {
				}
			}
		}
	}

	private void setDifficulty() {
		// Level caps at 30, and hardMode always uses 30. Sight range for units 1 to 6 is
		// level·1024, one tile at level 1. Below level 15, units 1 to 3 move at 2000·(750 +
		// 13·level)/1000, 1526 at level 1; they move at 1900 from 15 to 29 and 2000 at 30. Units 4
		// to 6 move at 2000·(750 + 10·level)/1000 below 15, 1520 at level 1, and 1800 after.
		int level = hardMode ? 30 : Math.min(this.level, 30);
		unitStates[0][2] = 2000;
		unitStates[7][2] = 1000;
		unitStates[7][13] = 0;
		for (int i1 = 1; i1 < 7; i1++) {
			unitStates[i1][13] = level << 10;
		}
		for (int i1 = 1; i1 < 4; i1++) {
			if (level == 30) {
				unitStates[i1][2] = 2000;
			} else if (level < 15) {
				unitStates[i1][2] = 2000 * (750 + level * 13) / 1000;
			} else {
				unitStates[i1][2] = 1900;
			}
		}
		for (int i1 = 4; i1 < 7; i1++) {
			if (level < 15) {
				unitStates[i1][2] = 2000 * (750 + level * 10) / 1000;
			} else {
				unitStates[i1][2] = 1800;
			}
		}
	}

	private final void drawHud(Graphics graphics) {
		// Minimap at 2 pixels per tile, placed at the bottom corner chosen by mirrorHud.
		int y = 220 - 2 * (mapHeight - 1);
		int x;
		if (mirrorHud) {
			x = 176 - 2 * (mapWidth - 1);
			graphics.drawImage(hudImages[16], 0, 220
					- hudImages[16].getHeight() + 1, 0);
		} else {
			x = 2;
			graphics.drawImage(hudImages[16], 176
					- hudImages[16].getWidth(), 220 - hudImages[16].getHeight()
					+ 1, 0);
		}
		graphics.drawImage(hudImages[1], x + 1, y + 1, 0);
		graphics.setColor(0);
		graphics.fillRect(x + (unitStates[0][0] >> 10) * 2 - 1, y
				+ (unitStates[0][1] >> 10) * 2 - 1, 4, 4);
		// The checkpoint dot blinks on bit 8 of elapsedTime, every 256 ms.
		if ((elapsedTime >> 8 & 1L) > 0L) {
			graphics.setColor(0xFBC84D);
			graphics.fillRect(x + (targetSpots[playerTarget][0] >> 10) * 2 - 1,
					y + (targetSpots[playerTarget][1] >> 10) * 2 - 1, 4, 4);
		}
		graphics.setColor(0xFF0000);
		graphics.fillRect(x + (unitStates[1][0] >> 10) * 2 - 1, y
				+ (unitStates[1][1] >> 10) * 2 - 1, 4, 4);
		graphics.fillRect(x + (unitStates[2][0] >> 10) * 2 - 1, y
				+ (unitStates[2][1] >> 10) * 2 - 1, 4, 4);
		graphics.fillRect(x + (unitStates[3][0] >> 10) * 2 - 1, y
				+ (unitStates[3][1] >> 10) * 2 - 1, 4, 4);
		graphics.setColor(0x00FF00);
		graphics.fillRect(x + (unitStates[4][0] >> 10) * 2 - 1, y
				+ (unitStates[4][1] >> 10) * 2 - 1, 4, 4);
		graphics.fillRect(x + (unitStates[5][0] >> 10) * 2 - 1, y
				+ (unitStates[5][1] >> 10) * 2 - 1, 4, 4);
		graphics.fillRect(x + (unitStates[6][0] >> 10) * 2 - 1, y
				+ (unitStates[6][1] >> 10) * 2 - 1, 4, 4);
		graphics.setColor(0x6666FF);
		graphics.fillRect(x + (unitStates[7][0] >> 10) * 2 - 1, y
				+ (unitStates[7][1] >> 10) * 2 - 1, 4, 4);
		// Health bar: red up to 176·health/100 and blue for the rest. At 50 the split falls at 88.
		int barWidth = 176 * healthPercent / 100;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 7);
		graphics.setColor(0x0000FF);
		graphics.fillRect(barWidth, 1, 176 - barWidth, 4);
		graphics.setColor(0xFF0000);
		graphics.fillRect(0, 1, barWidth, 4);
		graphics.drawImage(hudImages[2], 4, 9, 0);
		graphics.drawImage(hudImages[3], 3, 29, 0);
		graphics.drawImage(hudImages[4], 156, 9, 0);
		graphics.drawImage(hudImages[5], 155, 28, 0);
		int px = 19;
		// Lap counts of 10 to 19 get a leading 1. The checkpoint index 0..5 follows the colon
		// glyph.
		if (playerProgress > 9) {
			graphics.drawImage(digitImages[1], 19, 10, 0);
			px = 19 + digitWidths[1];
		}
		graphics.drawImage(digitImages[playerProgress % 10], px, 10, 0);
		int px2 = px + digitWidths[playerProgress % 10];
		graphics.drawImage(digitImages[10], px2, 10, 0);
		int px3 = px2 + digitWidths[10];
		graphics.drawImage(digitImages[playerTarget], px3, 10, 0);
		int cx = 19;
		if (rivalProgress > 9) {
			graphics.drawImage(digitImages[1], 19, 28, 0);
			cx = 19 + digitWidths[1];
		}
		graphics.drawImage(digitImages[rivalProgress % 10], cx, 28, 0);
		int cx2 = cx + digitWidths[rivalProgress % 10];
		graphics.drawImage(digitImages[10], cx2, 28, 0);
		int cx3 = cx2 + digitWidths[10];
		graphics.drawImage(digitImages[rivalTarget], cx3, 28, 0);
		int coinCount = coins;
		// Coin and hint counts are right-aligned at x 152, drawn from the last digit leftward.
		int cxCoin = 152 - digitWidths[coinCount % 10];
		graphics.drawImage(digitImages[coinCount % 10], cxCoin, 11, 0);
		while (coinCount > 9) {
			coinCount /= 10;
			cxCoin -= digitWidths[coinCount % 10];
			graphics.drawImage(digitImages[coinCount % 10], cxCoin, 11, 0);
		}
		int hintCount = hints;
		int cxHint = 152 - digitWidths[hintCount % 10];
		graphics.drawImage(digitImages[hintCount % 10], cxHint, 29, 0);
		while (hintCount > 9) {
			hintCount /= 10;
			cxHint -= digitWidths[hintCount % 10];
			graphics.drawImage(digitImages[hintCount % 10], cxHint, 29, 0);
		}
		int[] digits = new int[6];
		int shown = score;
		if (showStats) {
			shown = moveLeft * 1000 + moveRight * 100 + moveUp * 10 + moveDown;
		}
		// Centres six digits: the narrowed widths are summed onto 176 and halved, giving the right
		// edge, then digits are drawn leftward from the least significant. showStats swaps in the
		// four move counters.
		int totalWidth = 176;
		for (int d = 0; d < 6; d++) {
			digits[d] = shown % 10;
			totalWidth += digitWidths[digits[d]] - 1;
			shown /= 10;
		}
		int digitX = totalWidth >> 1;
		int digitY = 220 - digitImages[0].getHeight() - 2;
		for (int d = 0; d < 6; d++) {
			digitX -= digitWidths[digits[d]] - 1;
			graphics.drawImage(digitImages[digits[d]], digitX, digitY, 0);
		}
	}

	private final void prepareMessage() {
		try {
			// Wall images and sprites are dropped before loading the ending picture for
			// endingKind. A health ending picks its text by whether health is under 10.
			String imagePath = "";
			if (endingKind == 0) {
				imagePath = "/f.png";
			} else if (endingKind == 1) {
				imagePath = "/h.png";
			} else if (endingKind == 2) {
				imagePath = "/e.png";
			}
			wallImages = null;
			spriteSheet = null;
			System.gc();
			try {
				endingImage = Image.createImage(imagePath);
			} catch (IOException e) {
			}
			String goalText = null;
			String defaultGoalText = null;
			// When goalCount is not 15, the text is passed to joinText with the encoded "15" and
			// the encoded actual count.
			if (goalCount != 15) {
				goalText = encodeText("" + goalCount,
						settings.titleStrings);
				defaultGoalText = encodeText("15", settings.titleStrings);
			}
			if (endingKind == 0) {
				endingText = wrapText(texts[7], 171);
			} else if (endingKind == 1) {
				endingText = wrapText(texts[9], 171);
			} else if (endingKind == 2) {
				if (healthPercent < 10) {
					endingText = wrapText(texts[10], 171);
				} else {
					endingText = wrapText(texts[11], 171);
				}
			}
			if (goalCount != 15) {
				endingText = joinText(endingText, defaultGoalText, goalText);
			}
			String heading;
			if (endingKind == 0) {
				heading = wrapText(texts[6], 171);
			} else {
				heading = wrapText(texts[8], 171);
			}
			int y = textHeight(heading) + 15;
			textScroll = 0;
			// maxScroll is how many pixels the text overflows the window between heading and prompt;
			// 0 means no scrolling.
			maxScroll = textHeight(endingText)
					- (215 - textHeight(texts[12]) - y);
			if (maxScroll < 0) {
				maxScroll = 0;
			}
			// drawEndingScreen sets canExit once the text is visible.
			canExit = false;
			return;
		} catch (Exception e) {
			return;
		}
	}

	private final void resetMessage() {
		endingText = null;
		endingImage = null;
		stopMusic();
		System.gc();
	}

	private final void stopMusic() {
		try {
			midiPlayer.stop();
			midiPlayer.deallocate();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private final void drawEndingScreen(Graphics graphics) {
		int simpleMode = 0;
		int textDelay = 5120;
		if (settings.simpleText) {
			simpleMode = 1;
			textDelay = 7168;
		}
		int savedColor = settings.textColor;
		// Red background for the health ending, white otherwise. The text colour is swapped only
		// for this call and restored at the end.
		if (endingKind == 2) {
			graphics.setColor(0xC60000);
			settings.textColor = 0xFFFF00;
		} else {
			graphics.setColor(0xFFFFFF);
			settings.textColor = 0xFF0000;
		}
		graphics.fillRect(0, 0, 176, 220);
		// With simpleText the picture disappears once the text shows; otherwise it stays behind
		// it.
		if ((stateTimer > textDelay || simpleMode == 0) && endingImage != null) {
			graphics.drawImage(endingImage,
					176 - endingImage.getWidth() >> 1, 220
							- endingImage.getHeight() >> 1, 0);
		}
		// The text appears once stateTimer falls below 5120 (7168 with simpleText), clipped
		// between the heading and the prompt and shifted by textScroll.
		if (stateTimer < textDelay) {
			canExit = true;
			String heading;
			if (endingKind == 0) {
				heading = wrapText(texts[6], 171);
				drawText(graphics, heading, settings.font, 88, 10, Graphics.HCENTER | Graphics.TOP);
			} else {
				heading = wrapText(texts[8], 171);
				drawText(graphics, heading, settings.font, 88, 10, Graphics.HCENTER | Graphics.TOP);
			}
			int y = textHeight(heading) + 15;
			graphics.setClip(0, y, 176, 215 - textHeight(texts[12]) - y);
			drawText(graphics, endingText, settings.font, 88,
					y - textScroll, Graphics.HCENTER | Graphics.TOP);
			graphics.setClip(0, 0, 176, 220);
			// The prompt blinks on bit 8 of stateTimer, every 256 ms.
			if ((stateTimer >> 8 & 1) != 0) {
				drawText(graphics, texts[12], settings.font, 88,
						215 - textHeight(texts[12]), Graphics.HCENTER | Graphics.TOP);
			}
			// The arrows show which scroll directions still have text left.
			if (maxScroll != 0) {
				if (textScroll != 0) {
					graphics.drawImage(settings.arrowImages[0],
							88 - settings.arrowImages[0].getWidth() / 2, y
									- settings.arrowImages[0].getHeight() / 2,
							Graphics.TOP | Graphics.LEFT);
				}
				if (textScroll != maxScroll) {
					graphics.drawImage(settings.arrowImages[1],
							88 - settings.arrowImages[1].getWidth() / 2,
							195 - settings.arrowImages[1].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		settings.textColor = savedColor;
		frameReady = false;
	}

	public final void renderScene(Graphics graphics) {
		frameStart = System.currentTimeMillis();
		// Camera space is twice unit space, and 1024 of it is 16 pixels, so one tile is 32 pixels.
		// The camera is kept between 2048 and 36864 across and between 1536 and 35840 down.
		cameraX = unitStates[viewUnit][0] * 2 - 6144;
		cameraY = unitStates[viewUnit][1] * 2 - 7680;
		cameraX = 2048 < cameraX ? cameraX < 36864 ? cameraX : 36864 : 2048;
		cameraY = 1536 < cameraY ? cameraY < 35840 ? cameraY : 35840 : 1536;
		camTileX = cameraX >> 10;
		camTileY = cameraY >> 10;
		// Pixel offset inside a 16-pixel cell: cameraX 5000 gives tile 4 and offset (904·16)>>10 =
		// 14.
		camOffX = (cameraX & 1023) * 16 >> 10;
		camOffY = (cameraY & 1023) * 16 >> 10;
		loopIdx = 0;
		while (loopIdx < unitCount + 1) {
			drawOrder[loopIdx][0] = loopIdx;
			drawOrder[loopIdx][1] = unitStates[loopIdx][0];
			drawOrder[loopIdx][2] = unitStates[loopIdx][1];
			drawOrder[loopIdx][3] = -1;
			// Height comes from heightMap on the half-tile grid. A height of 1 also checks one
			// cell further along x and keeps the larger value; heights are capped at 4.
			cellHeight = heightMap[drawOrder[loopIdx][1] - 480 >> 9][(drawOrder[loopIdx][2] + 512 >> 9) + 2];
			if (cellHeight == 1 && drawOrder[loopIdx][0] >= 0) {
				cellHeight = Math
						.max(
								cellHeight,
								heightMap[(drawOrder[loopIdx][1] - 480 >> 9) + 1][(drawOrder[loopIdx][2] + 512 >> 9) + 2]);
			}
			drawOrder[loopIdx][4] = Math.min(4, cellHeight);
			loopIdx++;
		}
		loopIdx = 0;
		while (loopIdx < pickupSpots.length) {
			drawOrder[loopIdx + unitCount + 1][0] = -(loopIdx + 1);
			drawOrder[loopIdx + unitCount + 1][1] = pickupSpots[loopIdx][0];
			drawOrder[loopIdx + unitCount + 1][2] = pickupSpots[loopIdx][1];
			drawOrder[loopIdx + unitCount + 1][3] = -1;
			drawOrder[loopIdx + unitCount + 1][4] = 3 - pickupSpots[loopIdx][2];
			loopIdx++;
		}
		loopIdx = 0;
		while (loopIdx < movingObstacles.length) {
			drawOrder[loopIdx + unitCount + pickupSpots.length + 1][0] = -(loopIdx
					+ 1 + pickupSpots.length);
			drawOrder[loopIdx + unitCount + pickupSpots.length + 1][1] = movingObstacles[loopIdx][0];
			drawOrder[loopIdx + unitCount + pickupSpots.length + 1][2] = movingObstacles[loopIdx][1];
			drawOrder[loopIdx + unitCount + pickupSpots.length + 1][3] = -1;
			drawOrder[loopIdx + unitCount + pickupSpots.length + 1][4] = 3 - movingObstacles[loopIdx][2];
			loopIdx++;
		}
		loopIdx = 0;
		while (loopIdx < 3) {
			drawOrder[loopIdx + unitCount + pickupSpots.length
					+ movingObstacles.length + 1][0] = unitCount + 1 + loopIdx;
			drawOrder[loopIdx + unitCount + pickupSpots.length
					+ movingObstacles.length + 1][1] = itemX[loopIdx];
			drawOrder[loopIdx + unitCount + pickupSpots.length
					+ movingObstacles.length + 1][2] = itemY[loopIdx];
			drawOrder[loopIdx + unitCount + pickupSpots.length
					+ movingObstacles.length + 1][3] = -1;
			cellHeight = heightMap[drawOrder[loopIdx + unitCount + pickupSpots.length
							+ movingObstacles.length + 1][1] - 512 >> 9][(drawOrder[loopIdx
							+ unitCount
							+ pickupSpots.length
							+ movingObstacles.length + 1][2] + 512 >> 9) + 2];
			if (cellHeight == 1 && drawOrder[loopIdx + unitCount + pickupSpots.length
					+ movingObstacles.length + 1][0] >= 0) {
				cellHeight = Math
						.max(
								cellHeight,
								heightMap[(drawOrder[loopIdx + unitCount
										+ pickupSpots.length
										+ movingObstacles.length + 1][1] - 512 >> 9) + 1][(drawOrder[loopIdx
										+ unitCount
										+ pickupSpots.length
										+ movingObstacles.length + 1][2] + 512 >> 9) + 2]);
			}
			drawOrder[loopIdx + unitCount + pickupSpots.length
					+ movingObstacles.length + 1][4] = Math.min(4, cellHeight);
			loopIdx++;
		}
		// Sorts all rows by y, so entries further up the map come first.
		if (sortDrawOrder) {
			mergeSort(0, drawOrder.length - 1);
		}
		loopIdx = 0;
		// Screen row per entry in half tiles. Columns outside -2..10 get -3 and rows outside 0..18
		// get -2; drawSprites never matches either. Rows 15 to 18 clamp to 14.
		while (loopIdx < unitCount + 1 + 3 + pickupSpots.length
				+ movingObstacles.length) {
			drawOrder[loopIdx][3] = (drawOrder[loopIdx][1] >> 9) - camTileX - 3;
			if (drawOrder[loopIdx][3] > -3 && drawOrder[loopIdx][3] < 11) {
				drawOrder[loopIdx][3] = (drawOrder[loopIdx][2] >> 9) - camTileY
						+ 3 - drawOrder[loopIdx][4] + 1;
				if (drawOrder[loopIdx][3] >= 0 && drawOrder[loopIdx][3] < 19) {
					if (drawOrder[loopIdx][3] < 15) {
						drawOrder[loopIdx][3] = (drawOrder[loopIdx][2] >> 9)
								- camTileY + 3 - drawOrder[loopIdx][4] + 1;
					} else {
						drawOrder[loopIdx][3] = 14;
					}
				} else {
					drawOrder[loopIdx][3] = -2;
				}
			} else {
				drawOrder[loopIdx][3] = -3;
			}
			loopIdx++;
		}
		// Walking back from the largest y: a unit or item earlier in y order, within 2048 across,
		// that sits in a later row is pulled up to the later entry's row. It is then drawn before
		// that entry, not over it.
		loopIdx = unitCount + pickupSpots.length + movingObstacles.length + 3;
		while (loopIdx >= 0) {
			if (drawOrder[loopIdx][3] >= 0) {
				for (int j = loopIdx - 1; j >= 0; j--) {
					if (drawOrder[j][3] >= 0
							&& drawOrder[j][0] >= 0
							&& drawOrder[loopIdx][3] < drawOrder[j][3]
							&& Math.abs(drawOrder[j][1]
									- drawOrder[loopIdx][1]) < 2048) {
						drawOrder[j][3] = drawOrder[loopIdx][3];
					}
				}
			}
			loopIdx--;
		}
		drawDepth = 0;
		int background = 0xEEEC98;
		// Red while displayedHealth is below healthPercent. Green while above during play, which
		// also adds 100·(laps + 1) to the score on each such frame.
		if (displayedHealth < healthPercent) {
			background = 0xFF0000;
		}
		if (displayedHealth > healthPercent && gameState == 0) {
			score += 100 * (playerProgress + 1);
			System.out.println("score = " + score);
			background = 0x00FF00;
		}
		// Near the top of the map a sky band fills (5120 - cameraY)·16/1024 pixels; at the lowest
		// camera value, 1536, that is 56.
		if (cameraY < 5120) {
			int skyHeight = (5120 - cameraY) * 16 >> 10;
			graphics.setColor(0xA7CDED);
			graphics.fillRect(0, 0, 176, skyHeight);
			graphics.setColor(0);
			graphics.fillRect(0, skyHeight, 176, skyHeight + 1);
			graphics.setColor(background);
			graphics.fillRect(0, skyHeight + 1, 176, 220);
		} else {
			graphics.setColor(background);
			graphics.fillRect(0, 0, 176, 220);
		}
		// The floor is skipped on flash frames.
		if (drawFloorEnabled && healthPercent == displayedHealth) {
			drawFloor(graphics);
		}
		// Health values are synced after the flash frame. hardMode copies the shown value back
		// instead, undoing the change.
		if (hardMode) {
			healthPercent = displayedHealth;
		} else {
			displayedHealth = healthPercent;
		}
		graphics.setColor(0xF8F8D6);
		graphics.fillRect(((-cameraX + 2 * targetSpots[playerTarget][0]) * 16 >> 10) - 32,
						((-cameraY + 2 * targetSpots[playerTarget][1]) * 16 >> 10) + 16,
						32, 32);
		drawMap(graphics);
		graphics.setColor(0);
		frameStart = System.currentTimeMillis() - frameStart;
		// Offset from the player to the checkpoint in pixels; ·16>>9 equals the screen's 32 pixels
		// per tile.
		hudX = (targetSpots[playerTarget][0] - unitStates[0][0]) * 16 >> 9;
		hudY = (targetSpots[playerTarget][1] - unitStates[0][1]) * 16 >> 9;
		int playerScreenX = ((-cameraX + 2 * unitStates[0][0]) * 16 >> 10) - 16;
		int playerScreenY = ((-cameraY + 2 * unitStates[0][1]) * 16 >> 10) + 32;
		int edge = 0;
		// When the checkpoint falls outside the screen margins, the marker is pinned to the edge
		// and edge records which side: 8 right, 4 left, 2 bottom, 1 top. Combined bits pick a
		// corner arrow.
		if (hudX > 176 - playerScreenX - 16) {
			hudX = 176 - playerScreenX - 32;
			edge = 8;
		}
		if (hudX < 16 - playerScreenX) {
			hudX = 32 - playerScreenX;
			edge |= 4;
		}
		if (hudY > 220 - playerScreenY - 72) {
			hudY = 220 - playerScreenY - 64;
			edge |= 2;
		}
		if (hudY < 72 - playerScreenY) {
			hudY = 64 - playerScreenY;
			edge |= 1;
		}
		hudX += playerScreenX;
		hudY += playerScreenY;
		if (edge != 0) {
			Image image = null;
			switch (edge) {
			case 1:
				image = hudImages[9];
				break;

			case 2:
				image = hudImages[13];
				break;

			case 4:
				image = hudImages[15];
				break;

			case 5:
				image = hudImages[8];
				break;

			case 6:
				image = hudImages[14];
				break;

			case 8:
				image = hudImages[11];
				break;

			case 9:
				image = hudImages[10];
				break;

			case 10:
				image = hudImages[12];
				break;

			case 3:
			case 7:
			default:
				break;
			}
			graphics.drawImage(image, hudX - (image.getWidth() >> 1), hudY - (image.getHeight() >> 1), 0);
		} else {
			// A checkpoint on screen gets the marker 64 pixels above it, swinging 10 pixels with
			// bobPhase.
			graphics.drawImage(markerImage, hudX - (markerImage.getWidth() >> 1),
							hudY - 64 - (10 * sin(bobPhase >> 6) >> 10),
							0);
		}
		drawHud(graphics);
		if (showRayDebug) {
			updateUnit(viewUnit,
					viewUnit != 0, deltaTime);
			graphics.setColor(0xFF00FF);
			loopIdx = 0;
			while (loopIdx < 16) {
				graphics.drawLine(88, 88, 88 + ((88 * sin(loopIdx) >> 10)
						* rayDistances[loopIdx] >> 10), 88
						+ ((88 * cos(loopIdx) >> 10) * rayDistances[loopIdx] >> 10));
				loopIdx++;
			}
		}
		if (gameState == 2 && !paused) {
			// second = elapsedTime/1024 selects the image. Four copies orbit the centre at radius
			// 75·cos(wobble/20)/1024, with wobble growing through each second.
			int wobble = (((int) elapsedTime & 1023) >> 1) - 350;
			int second = (int) elapsedTime >> 10;
			if (countdownImages == null) {
				if (second < 4 && second >= 1) {
					int halfWidth = digitWidths[4 - second] >> 1;
					if (wobble < 0) {
						wobble = 0;
					}
					int radius;
					int offA = (radius = 75 * cos(wobble / 20) >> 10) * sin(wobble / 40) >> 10;
					int offB = radius * cos(wobble / 40) >> 10;
					graphics.drawImage(digitImages[4 - second], 88 - halfWidth - offA, 98 - offB, 0);
					graphics.drawImage(digitImages[4 - second], 88 - halfWidth + offA, 98 + offB, 0);
					graphics.drawImage(digitImages[4 - second], 88 - halfWidth + offB, 98 - offA, 0);
					graphics.drawImage(digitImages[4 - second], 88 - halfWidth - offB, 98 + offA, 0);
				}
			} else if (second < 4 && second >= 0) {
				// Each copy is clipped to one quarter of its strip, offset by 0 to 3 widths, so
				// the four orbiting copies together show the whole image.
				int halfWidth = countdownWidths[second] >> 1;
				int width = countdownWidths[second];
				if (wobble < 0) {
					wobble = 0;
				}
				int radius;
				int offA = (radius = 75 * cos(wobble / 20) >> 10) * sin(wobble / 40) >> 10;
				int offB = radius * cos(wobble / 40) >> 10;
				graphics.setClip(88 - halfWidth - offA, 98 - offB, width, 24);
				graphics.drawImage(countdownImages[second], 88 - halfWidth - offA, 98 - offB, 0);
				graphics.setClip(88 - halfWidth + offA, 98 + offB, width, 24);
				graphics.drawImage(countdownImages[second], 88 - halfWidth + offA - width, 98 + offB, 0);
				graphics.setClip(88 - halfWidth + offB, 98 - offA, width, 24);
				graphics.drawImage(countdownImages[second], 88 - halfWidth + offB - width * 2, 98 - offA, 0);
				graphics.setClip(88 - halfWidth - offB, 98 + offA, width, 24);
				graphics.drawImage(countdownImages[second], 88 - halfWidth - offB - width * 3, 98 + offA, 0);
				graphics.setClip(0, 0, 176, 220);
			}
		}
		// Paused shows banner 5 with no motion; otherwise the current stateKind banner ripples
		// while stateTimer is positive.
		if (paused) {
			drawBanner(graphics, 5, false, 0);
		} else if (stateTimer > 0) {
			graphics.setClip(0, 0, 176, 220);
			drawBanner(graphics, stateKind, !paused, stateTimer >> 5 & 0xf);
			if (gameState == 1) {
				String prompt = wrapText(texts[12], 166);
				int boxWidth = textWidth(prompt) + 10;
				int boxHeight = textHeight(prompt) + 6;
				if (settings.simpleText) {
					graphics.setColor(0);
					graphics.fillRect(88 - (boxWidth >> 1), 165, boxWidth, boxHeight);
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(88 - (boxWidth >> 1) + 1, 166, boxWidth - 2, boxHeight - 2);
				}
				drawText(graphics, prompt, settings.font, 88, 168, Graphics.HCENTER | Graphics.TOP);
			}
		}
		frameReady = false;
	}

	private final void drawBanner(Graphics graphics, int kind, boolean animate,
			int phase) {
		// With simpleText, the wrapped text is drawn in a bordered box at the centre. Otherwise
		// glyph lines are centred, each glyph raised by 6·sin(wave)/1024. When animated, wave
		// steps per glyph so the text ripples; spaces advance 6 pixels.
		if (settings.simpleText) {
			String s = wrapText(texts[kind], 166);
			int w = textWidth(s) + 10;
			int h = textHeight(s) + 6;
			graphics.setColor(0);
			graphics.fillRect(88 - (w >> 1), 110 - (h >> 1), w, h);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(88 - (w >> 1) + 1, 110 - (h >> 1) + 1, w - 2, h - 2);
			drawText(graphics, s, settings.font, 88, 110 - (h - 6 >> 1), Graphics.HCENTER | Graphics.TOP);
			return;
		}
		char[][] lines = titleLines[kind];
		char[][] accents = titleCharIndex[kind];
		int y = 220 - lines.length * lineHeight >> 1;
		int wave = animate ? phase : 0;
		for (int line = 0; line < lines.length; line++) {
			int x = 88 - (titleLineWidths[kind][line] >> 1);
			for (int c = 0; c < lines[line].length; c++) {
				if (lines[line][c] == 65535) {
					x += 6;
				} else {
					graphics.drawImage(fontGlyphs[lines[line][c]], x, y + textOffsetY
							+ (6 * sin(wave) >> 10), 0);
					// Accent glyphs sit at fontGlyphs[28 + accent], centred over the letter.
					// Accent 7, from the Ç row, is drawn below the letter.
					if (accents[line][c] > 0) {
						if (accents[line][c] == 7) {
							graphics.drawImage(fontGlyphs[accents[line][c] + 28],
									x + (glyphWidths[lines[line][c]]
											- glyphWidths[accents[line][c] + 28] >> 1),
									y + (lineHeight + textOffsetY + textOffsetY
											- cursorOffsetY + 1)
											+ (6 * sin(wave) >> 10), 0);
						} else {
							graphics.drawImage(fontGlyphs[accents[line][c] + 28], x
									+ (glyphWidths[lines[line][c]]
											- glyphWidths[accents[line][c] + 28] >> 1),
									y + (6 * sin(wave) >> 10), 0);
						}
					}
					x += glyphWidths[lines[line][c]];
					if (animate) {
						wave++;
					}
				}
			}
			y += lineHeight;
		}
	}

	private final void drawSprites(Graphics graphics) {
		// Draws only entries whose row equals drawDepth, so drawMap can interleave them with wall
		// rows. An entry that throws is logged without stopping the rest.
		spriteIdx = 0;
		while (spriteIdx < unitCount + 1 + pickupSpots.length
				+ movingObstacles.length + 3) {
			try {
				if (drawOrder[spriteIdx][3] == drawDepth) {
					if (drawOrder[spriteIdx][0] < 0) {
						int index;
						if ((index = -drawOrder[spriteIdx][0] - 1) < pickupSpots.length) {
							graphics.drawImage(pickupImages[pickupSpots[index][3]],
									((pickupSpots[index][0] * 2 - cameraX) * 16 >> 10) - 16
											- (pickupImages[pickupSpots[index][3]].getWidth() >> 1),
									((pickupSpots[index][1] * 2 - cameraY) * 16 >> 10)
											- (pickupImages[pickupSpots[index][3]]
													.getHeight() >> 1) + 14,
									0);
						} else {
							int obstacle = index - pickupSpots.length;
							// Phase 1 (moving out) uses the second obstacle sprite. A positive
							// offset draws mirrored, and the -4 and +9 x adjustments depend on
							// that facing.
							if (movingObstacles[obstacle][6] == 1) {
								if (movingObstacles[obstacle][4] > 0) {
									Sprite sprite = obstacleSprites[1];
									sprite.setTransform(Sprite.TRANS_MIRROR);
									sprite.setPosition(((movingObstacles[obstacle][0] * 2 - cameraX) * 16 >> 10)
											- 16
											- (obstacleWidth >> 1)
											- 4,
											((movingObstacles[obstacle][1] * 2 - cameraY) * 16 >> 10)
													- (obstacleHeight >> 1) + 2);
									sprite.paint(graphics);
								} else {
									Sprite sprite = obstacleSprites[1];
									sprite.setTransform(Sprite.TRANS_NONE);
									sprite.setPosition(((movingObstacles[obstacle][0]
											* 2 - cameraX) * 16 >> 10) - 16
											- (obstacleWidth >> 1) + 9,
											((movingObstacles[obstacle][1] * 2
													- cameraY) * 16 >> 10)
													- (obstacleHeight >> 1) + 2);
									sprite.paint(graphics);
								}
							} else {
								if (movingObstacles[obstacle][4] > 0) {
									Sprite sprite = obstacleSprites[0];
									sprite.setTransform(Sprite.TRANS_MIRROR);
									sprite.setPosition(((movingObstacles[obstacle][0]
											* 2 - cameraX) * 16 >> 10) - 16
											- (obstacleWidth >> 1) - 4,
											((movingObstacles[obstacle][1] * 2
													- cameraY) * 16 >> 10)
													- (obstacleHeight >> 1) + 2);
									sprite.paint(graphics);
								} else {
									Sprite sprite = obstacleSprites[0];
									sprite.setTransform(Sprite.TRANS_NONE);
									sprite.setPosition(((movingObstacles[obstacle][0] * 2 - cameraX) * 16 >> 10)
											- 16
											- (obstacleWidth >> 1)
											+ 9,
											((movingObstacles[obstacle][1] * 2 - cameraY) * 16 >> 10)
													- (obstacleHeight >> 1) + 2);
									sprite.paint(graphics);
								}
							}
						}
					} else {
						int index;
						if ((index = drawOrder[spriteIdx][0]) < unitCount + 1) {
							int hidden = 0;
							// Units in state 3 blink: they are hidden whenever bit 7 of their
							// timer is set, every 128 ms, except in hardMode.
							if (gameState == 0 && unitStates[index][9] == 3
									&& (unitStates[index][12] & 128) != 0) {
								hidden = 1;
							}
							if (hidden == 0 || hardMode) {
								drawCharacter(graphics, cameraX, cameraY, index);
							}
						} else {
							int slot = index - (unitCount + 1);
							// Flagged items use coinImage and the others hintImage, both bobbing
							// 16 px with bobPhase.
							if (itemFlags[slot]) {
								graphics.drawImage(
										coinImage,
										((-cameraX + 2 * itemX[slot]) * 16 >> 10)
												- 16
												- (coinImage.getWidth() >> 1),
										((-cameraY + 2 * itemY[slot]) * 16 >> 10)
												+ 32
												- 16
												- coinImage.getHeight()
												- (16 * sin(bobPhase >> 6) >> 10),
										0);
							} else {
								graphics.drawImage(
										hintImage,
										((-cameraX + 2 * itemX[slot]) * 16 >> 10)
												- 16
												- (hintImage.getWidth() >> 1),
										((-cameraY + 2 * itemY[slot]) * 16 >> 10)
												+ 32
												- 16
												- hintImage.getHeight()
												- (16 * sin(bobPhase >> 6) >> 10),
										0);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			spriteIdx++;
		}
	}

	private final void drawMap(Graphics graphics) {
		// Draws 15 rows of 12 wall cells of 16 pixels. After each row it bumps drawDepth and draws
		// that row's sprites, so walls lower on the screen cover sprites behind them.
		int y = -camOffY;
		rowIdx = 0;
		while (rowIdx < 15) {
			int x = -camOffX;
			loopIdx = 0;
			while (loopIdx < 12) {
				cellValue = wallMap[rowIdx + camTileY][loopIdx + camTileX];
				if (cellValue < 0) {
					cellValue += 256;
				}
				if (drawWalls && cellValue > 0) {
					graphics.drawImage(wallImages[cellValue - 1], x, y, 0);
				}
				x += 16;
				loopIdx++;
			}
			// At bannerRow, a 25×13 box is drawn at bannerCol and animated in 64 ms steps t of
			// bannerTimer. The dot's y bounces through 0..11 over 22 steps and its x sweeps 16
			// steps out and back. Two 3-pixel bars take turns easing toward the dot's y, switching
			// every 16 steps.
			if (rowIdx + camTileY == bannerRow) {
				int boxX = -camOffX + (bannerCol - camTileX) * 16 + 5;
				int boxY = y + 1;
				graphics.setColor(0x383840);
				graphics.fillRect(boxX, boxY, 25, 13);
				graphics.setColor(0xFFFFFF);
				graphics.drawLine(boxX + 12, boxY + 2, boxX + 12, boxY + 10);
				int t;
				int cycle = ((t = bannerTimer >> 6) + 5) / 11;
				int bounce = (t + 5) % 11;
				if (cycle % 2 == 1) {
					bounce = 11 - bounce;
				}
				int phase = t / 16;
				int step = t & 0xf;
				if (phase % 2 == 1) {
					wobbleRightPrev = wobbleRight;
					wobbleLeft = wobbleLeftPrev + (bounce - wobbleLeftPrev) * step
							/ 16;
					step = 16 - step;
				} else {
					wobbleLeftPrev = wobbleLeft;
					wobbleRight = wobbleRightPrev + (bounce - wobbleRightPrev)
							* step / 16;
				}
				graphics.fillRect(boxX + step + 4, boxY + bounce + 1, 1, 1);
				if (bannerTimer > 146432) {
					bannerTimer -= 146432;
				}
				graphics.fillRect(boxX + 3, boxY + wobbleLeft, 1, 3);
				graphics.fillRect(boxX + 21, boxY + wobbleRight, 1, 3);
			}
			y += 16;
			drawDepth++;
			if (drawSprites) {
				drawSprites(graphics);
			}
			rowIdx++;
		}
	}

	private final void drawFloor(Graphics graphics) {
		// Same 15×12 grid as drawMap, drawn before walls and sprites; cells with value 0 are
		// skipped.
		int y = -camOffY;
		rowIdx = 0;
		while (rowIdx < 15) {
			int x = -camOffX;
			byte[] row = floorMap[rowIdx + camTileY];
			loopIdx = 0;
			while (loopIdx < 12) {
				cellValue = row[loopIdx + camTileX];
				if (cellValue != 0) {
					graphics.drawImage(floorTileImages[cellValue], x, y, 0);
				}
				x += 16;
				loopIdx++;
			}
			y += 16;
			rowIdx++;
		}
	}

	/**
	 * A frame part holds sprite index, x and y offsets, and x and y movement over the frame. The
	 * movement is scaled by frameProgress and rounded. Set 1 is drawn with TRANS_MIRROR
	 * and x offsets negated.
	 */
	private final void drawCharacter(Graphics graphics, int camX,
			int camY, int unit) {
		// Screen origin of the unit: double the coordinate, subtract the camera, scale by 16/1024,
		// then shift 16 left and 32 down.
		int baseX = ((unitStates[unit][0] * 2 - camX) * 16 >> 10) - 16;
		int baseY = ((unitStates[unit][1] * 2 - camY) * 16 >> 10) + 32;
		if (spriteSetIdx[unit] == 1) {
			for (int n = 0; n < currentFrames[unit].length; n++) {
				short[] part = currentFrames[unit][n];
				Sprite sprite = spriteSheet[part[0]];
				sprite.setTransform(Sprite.TRANS_MIRROR);
				// Part movement is part·progress/1024, rounded: 10 at progress 512 gives (5120 +
				// 512)>>10 = 5 pixels.
				sprite.setPosition(baseX
						- part[1]
						- (int) (part[3] * frameProgress[unit] + 512L >> 10)
						- spriteSheet[part[0]].getWidth(), part[2]
						+ (int) (part[4] * frameProgress[unit] + 512L >> 10) + baseY);
				sprite.paint(graphics);
			}
			return;
		}
		for (int n = 0; n < currentFrames[unit].length; n++) {
			short[] part = currentFrames[unit][n];
			Sprite sprite = spriteSheet[part[0]];
			sprite.setTransform(Sprite.TRANS_NONE);
			sprite.setPosition(part[1]
					+ (int) (part[3] * frameProgress[unit] + 512L >> 10) + baseX,
					part[2] + (int) (part[4] * frameProgress[unit] + 512L >> 10)
							+ baseY);
			sprite.paint(graphics);
		}
	}

	private final int randomInt(int bound) {
		int nextInt;
		// The absolute value of nextInt is taken before the modulo, giving 0..bound-1.
		if ((nextInt = random.nextInt()) < 0) {
			nextInt = -nextInt;
		}
		return nextInt % bound;
	}

	private final void resetLevel() {
		targetSpots = new int[6][3];
		// Checkpoints are given in tile·1024 and shifted by 512 into unit coordinates, each linked
		// to its nearest waypoint by a full scan. drawOrder is sized for units, pickups, obstacles
		// and three items.
		targetSpots[0][0] = 23552;
		targetSpots[0][1] = 3072;
		targetSpots[1][0] = 23552;
		targetSpots[1][1] = 23552;
		targetSpots[2][0] = 9216;
		targetSpots[2][1] = 13312;
		targetSpots[3][0] = 8192;
		targetSpots[3][1] = 3072;
		targetSpots[4][0] = 3072;
		targetSpots[4][1] = 23552;
		targetSpots[5][0] = 16384;
		targetSpots[5][1] = 16384;
		for (int i = 0; i < 6; i++) {
			targetSpots[i][0] -= 512;
			targetSpots[i][1] -= 512;
			int nearest = 0;
			for (int wp = 1; wp < waypoints.length; wp++) {
				if (approxDistance(targetSpots[i][0] - waypoints[wp][4],
						targetSpots[i][1] - waypoints[wp][5]) < approxDistance(
						targetSpots[i][0] - waypoints[nearest][4],
						targetSpots[i][1] - waypoints[nearest][5])) {
					nearest = wp;
				}
			}
			targetSpots[i][2] = nearest;
		}
		playerTarget = 0;
		rivalTarget = 0;
		playerProgress = 0;
		rivalProgress = 0;
		drawOrder = new int[unitCount + 1 + pickupSpots.length
				+ movingObstacles.length + 3][5];
	}

	private final void initPlayer() {
		try {
			// Creates a looping MIDI player from the resource and logs its controls and supported
			// types. Any failure leaves midiPlayer null; later calls on it sit inside catch blocks
			// that ignore the error.
			midiPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream("/c"), "audio/midi");
			midiPlayer.addPlayerListener(this);
			midiPlayer.prefetch();
			midiPlayer.realize();
			midiPlayer.setLoopCount(-1);
			Control[] controls = midiPlayer.getControls();
			for (int i = 0; i < controls.length; i++) {
				System.err.println("control " + i + " = "
						+ controls[i].toString());
			}
			String[] supportedContentTypes = Manager
					.getSupportedContentTypes(null);
			for (int i = 0; i < supportedContentTypes.length; i++) {
				System.err.println("supported types " + i + " = "
						+ supportedContentTypes[i]);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private void loadSprites(Gauge gauge, int from, int to) {
		System.gc();
		// Sprite images load only once. The animation file holds a unit count, then per unit a set
		// count, per set a frame count and per frame a part count, all unsigned bytes, then five
		// shorts per part.
		if (spriteSheet == null) {
			Image[] images = PngFrameLoader.loadFrames(getClass()
					.getResourceAsStream("g"), gauge, from, to);
			spriteSheet = new Sprite[images.length];
			for (int n = 0; n < spriteSheet.length; n++) {
				spriteSheet[n] = new Sprite(images[n]);
			}
		}
		if (animationFramesData == null) {
			InputStream resourceAsStream = getClass().getResourceAsStream("b");
			try {
				DataInputStream stream = new DataInputStream(resourceAsStream);
				int unitTotal = stream.readByte() & 0xff;
				animationFramesData = new short[unitTotal][][][][];
				for (int unit = 0; unit < unitTotal; unit++) {
					int dirCount = stream.readByte() & 0xff;
					animationFramesData[unit] = new short[dirCount][][][];
					for (int dir = 0; dir < dirCount; dir++) {
						int frames = stream.readByte() & 0xff;
						animationFramesData[unit][dir] = new short[frames][][];
						for (int frame = 0; frame < frames; frame++) {
							int partCount = stream.readByte() & 0xff;
							animationFramesData[unit][dir][frame] = new short[partCount][];
							for (int part = 0; part < partCount; part++) {
								animationFramesData[unit][dir][frame][part] =
										new short[5];
								animationFramesData[unit][dir][frame][part][0]
										= stream.readShort();
								animationFramesData[unit][dir][frame][part][1]
										= stream.readShort();
								animationFramesData[unit][dir][frame][part][2]
										= stream.readShort();
								animationFramesData[unit][dir][frame][part][3]
										= stream.readShort();
								animationFramesData[unit][dir][frame][part][4]
										= stream.readShort();
							}
						}
					}
				}
				stream.close();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					resourceAsStream.close();
				} catch (Exception ignored) {
				}
				return;
			}
		}
	}

	private final void mergeSort(int lo, int hi) {
		// Sorts drawOrder rows lo..hi by y (column 2), moving whole row references.
		if (hi <= lo) {
			return;
		}
		int mid = (hi + lo) / 2;
		mergeSort(lo, mid);
		mergeSort(mid + 1, hi);
		mergeRange(lo, mid, hi);
	}

	private final void mergeRange(int lo, int mid, int hi) {
		int left;
		// The left run is copied in order and the right run reversed, so the two runs face each
		// other in sortScratch. The merge then takes the smaller of the two ends with no bounds
		// checks; ties take the left run.
		for (left = mid + 1; left > lo; left--) {
			sortScratch[left - 1] = drawOrder[left - 1];
		}
		int right;
		for (right = mid; right < hi; right++) {
			sortScratch[hi + mid - right] = drawOrder[right + 1];
		}
		for (int n = lo; n <= hi; n++) {
			if (sortScratch[right][2] < sortScratch[left][2]) {
				drawOrder[n] = sortScratch[right--];
			} else {
				drawOrder[n] = sortScratch[left++];
			}
		}
	}

	private final void markSector(int x, int y, int radius, int side) {
		// Turns a straight wall edge at a perpendicular distance into a run of rays around its
		// side direction (0, 4, 8 or 12). The run's ends come from angleIndex of the edge's ends
		// at ±radius, re-based on the side, and markRayRange lowers those rays.
		if (side == 4) {
			markRayRange(y, 4, angleIndex(x + radius, y) - 4 + 1, 15 - angleIndex(x - radius, -y) - 4 + 1);
		}
		if (side == 12) {
			markRayRange(-y, 12, angleIndex(x - radius, y) - 12 + 1, 15 - angleIndex(x + radius, -y) - 12 + 1);
		}
		if (side == 0) {
			int lowAngle = angleIndex(x, y - radius);
			int highAngle = angleIndex(x, y + radius);
			// Side 0 sits where 15 wraps to 0, so angles above 8 are made negative first.
			if (lowAngle > 8) {
				lowAngle -= 16;
			}
			if (highAngle > 8) {
				highAngle -= 16;
			}
			markRayRange(x, 0, lowAngle + 1, highAngle + 1);
		}
		if (side == 8) {
			markRayRange(-x, 8, angleIndex(x, y + radius) - 8 + 1, angleIndex(x, y - radius) - 8 + 1);
		}
	}

	// Converts the first six texts into glyph indices, accent marks and
	// wrapped lines for the bitmap font.
	private void buildTitleText() {
		// The charset index minus 1 becomes the glyph index. A space maps to 65535, which marks
		// spaces; a character not in the set maps to 65534, the same value used as a line break.
		String charset = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00d8!\u00a1'";
		String[] accentRows = new String[8];
		accentRows[0] = "A\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5";
		accentRows[1] = "E\u00c8\u00c9\u00caE\u00cb";
		accentRows[2] = "I\u00cc\u00cd\u00ceI\u00cf";
		accentRows[3] = "O\u00d2\u00d3\u00d4\u00d5\u00d6O\u00d8";
		accentRows[4] = "U\u00d9\u00da\u00dbU\u00dc";
		accentRows[5] = "YY\u00dd";
		accentRows[6] = "NNNN\u00d1";
		accentRows[7] = "C\u00c7";
		titleLines = new char[6][][];
		titleCharIndex = new char[6][][];
		titleLineWidths = new int[6][];
		for (int i = 0; i < 6; i++) {
			char[] chars;
			if (settings.simpleText) {
				chars = texts[i].toUpperCase().toCharArray();
			} else {
				chars = decodeText(texts[i] +
						settings.titleSuffix,
						settings.titleStrings).toUpperCase().toCharArray();
			}
			char[] accents = new char[chars.length];
			int totalWidth = 0;
			for (int n = 0; n < chars.length; n++) {
				// Accented capitals become the row's base letter, with the accent's position in
				// the row recorded. For example, É from row 1 becomes E with accent 2. This loop
				// covers rows 0 to 6; row 7 is handled after it.
				for (int row = 0; row < 7; row++) {
					int indexOf;
					if ((indexOf = accentRows[row].indexOf(chars[n])) > 0) {
						chars[n] = accentRows[row].charAt(0);
						accents[n] = (char) indexOf;
					}
				}
				if (accentRows[7].indexOf(chars[n]) > 0) {
					chars[n] = accentRows[7].charAt(0);
					accents[n] = 7;
				}
			}
			// Wraps greedily at 176 pixels, checking only at spaces. When a space arrives and the
			// line is already wider, the previous space becomes a break and the carried width is
			// recounted from it. The last space always ends the final line.
			int lineCount = 1;
			int lineWidth = 0;
			int lastSpace = 0;
			int brokenWidth = 0;
			for (int n = 0; n < chars.length; n++) {
				chars[n] = (char) (charset.indexOf(chars[n]) - 1);
				if (chars[n] != 65535 && chars[n] != 65534) {
					totalWidth += glyphWidths[chars[n]];
					lineWidth += glyphWidths[chars[n]];
				} else if (lineWidth > 176) {
					chars[lastSpace] = 65534;
					lineWidth -= brokenWidth;
					lastSpace = n;
					brokenWidth = lineWidth;
					lineCount++;
				} else {
					totalWidth += 5;
					lastSpace = n;
					lineWidth += 5;
				}
			}
			chars[lastSpace] = 65534;
			titleLines[i] = new char[lineCount][];
			titleCharIndex[i] = new char[lineCount][];
			titleLineWidths[i] = new int[lineCount];
			int start = 0;
			// Splits chars at each 65534 into lines, summing glyph widths, plus 6 per space, for
			// centring.
			for (int line = 0; line < lineCount; line++) {
				int end = start;
				for (int n = start; n < chars.length; n++) {
					if (chars[n] == 65534) {
						end = n;
						break;
					}
				}
				if (end != start) {
					titleLines[i][line] = new char[end - start];
					titleCharIndex[i][line] = new char[titleLines[i][line].length];
					titleLineWidths[i][line] = 0;
					for (int n = 0; n < titleLines[i][line].length; n++) {
						titleLines[i][line][n] = chars[n + start];
						titleCharIndex[i][line][n] = accents[n + start];
						if (chars[n + start] == 65535) {
							titleLineWidths[i][line] += 6;
						} else {
							titleLineWidths[i][line] += glyphWidths[chars[n + start]];
						}
					}
				}
				start = end + 1;
			}
		}
	}

	public final void drawMenuItems(Graphics graphics) {
		// Each item in element 3 of menuData is a text and an int array. Its x is nudged 2 pixels
		// toward the middle, and drawing is clipped to 3/7 of the width on the bottom text line.
		int menuY = menuOffsetY - 2;
		Object[][] items = (Object[][]) ((Object[]) menuData)[3];
		for (int n = 0; n < items.length; n++) {
			int x = menuOffsetX;
			if (((int[]) items[n][1])[3] < getWidth() >> 1) {
				x += 2;
			} else {
				x -= 2;
			}
			graphics.setClip(x + ((int[]) items[n][1])[3],
					menuY + getHeight() - settings.fontHeight,
					getWidth() / 7 * 3, settings.fontHeight);
			drawText(graphics, (String) items[n][0], settings.font,
					x + ((int[]) items[n][1])[3]
							+ ((int[]) items[n][1])[1],
					menuY + getHeight() - settings.fontHeight,
					Graphics.TOP | Graphics.LEFT, false, true, true);
			graphics.setClip(0, 0, getWidth(), getHeight());
		}
	}

	private static String decodeText(String text, String[] table) {
		String result = "";
		for (int i = 0; i < text.length(); i++) {
			char charAt;
			if ((charAt = text.charAt(i)) == '\uffff') {
				result = result + " ";
			} else if (charAt == '\ufffe') {
				result = result + "/n";
			} else {
				result = result + table[charAt].charAt(0);
			}
		}
		return result;
	}

	public final void playerUpdate(Player player, String event, Object data) {}
}
