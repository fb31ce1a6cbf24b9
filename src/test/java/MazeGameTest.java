/*
 * Drives the program end to end in a headless MicroEmulator through Phone. Each test boots a fresh
 * MIDlet and walks the menus with the key codes the canvases handle, then reads or sets MazeGame's
 * private fields by reflection. Tests that change units while the game loop runs first stop the
 * other units with Phone.quiet or hold the game's lock, and then poll with Phone.await until the
 * loop has acted. The After hook hides the game canvas, which the tests rely on to stop its loop.
 */
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the program, played through the MIDlet, GameCanvas and MazeGame as the program
 * joins them.
 */
public class MazeGameTest {

	/**
	 * The game canvas of the current test; set to null where the After hook must not touch it.
	 */
	private MazeGame game;

	@After
	public void stopTheLoop() {
		// In GameCanvas, hiding cancels the repaint timer and, in state 2 where canPause allows,
		// pauses the game.
		if (game != null) {
			game.hideNotify();
		}
	}

	@Test
	public void startShowsTheLoadingScreenThenTheMainMenu() throws Exception {
		// launch returns as soon as a first screen shows, which here must still be the loading
		// screen.
		Phone.launch();
		assertTrue(Phone.current() instanceof Dilbert);
		Dilbert loadingScreen = (Dilbert) Phone.current();
		Phone.await("the main menu", () -> Phone.current() instanceof MazeGame);
		game = (MazeGame) Phone.current();
		assertEquals(1, game.state);
		// With an empty memory record store, mainMenu leaves out Continue; Sound: on means
		// settings.soundMode is 2.
		assertEquals(Arrays.asList("New game", "Sound: on", "Exit"), Phone.labels(game));

		// the loading screen draws its grid and the red curve up to the gauge's value
		Image screen = Image.createImage(176, 220);
		// The loading screen keeps state 0, so paint passes the gauge's current value to
		// paint(graphics, percent).
		loadingScreen.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// getRGB returns ARGB, so the alpha byte is masked off before comparing.
		screen.getRGB(pixel, 0, 1, 32, 54, 1, 1);
		assertEquals(0x000000, pixel[0] & 0xFFFFFF);
		int red = 0;
		int[] column = new int[112];
		// Any red pixel in the 112-pixel column passes, so the check does not depend on how far
		// the gauge had got.
		screen.getRGB(column, 0, 1, 40, 54, 1, 112);
		for (int colour : column) {
			red += (colour & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
		}
		assertTrue(red > 0);
	}

	@Test
	public void menuMovesSelectsAndGoesBack() throws Exception {
		game = Phone.boot();
		game.keyPressed(Phone.DOWN);
		assertEquals(1, Phone.selected(game));
		// Up wraps: from 1, (1 + 3 - 1) % 3 = 0, then (0 + 3 - 1) % 3 = 2, the Exit row.
		game.keyPressed(Phone.UP);
		game.keyPressed(Phone.UP);
		assertEquals(2, Phone.selected(game));
		game.keyPressed(Phone.DOWN);
		// Down wraps from 2 to 0; the left soft key is handled as FIRE, so New game opens the
		// difficulty menu with the main items as its parent.
		game.keyPressed(Phone.LEFT_SOFT);
		assertEquals(Arrays.asList("Easy", "Normal", "Hard"), Phone.labels(game));
		// The right soft key reopens menu[2], the parent items, with the selection reset to 0.
		game.keyPressed(Phone.RIGHT_SOFT);
		assertEquals(Arrays.asList("New game", "Sound: on", "Exit"), Phone.labels(game));
	}

	@Test
	public void eachDifficultySetsItsGoal() throws Exception {
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			game = Phone.play(difficulty);
			// Expects 5, 10 and 15 goals for Easy, Normal and Hard; each round's loop is stopped
			// before the next boot.
			assertEquals(5 * (difficulty + 1), Phone.get(game, "goalCount"));
			stopTheLoop();
		}
	}

	@Test
	public void playerMovesWithTheKeysAndAWallStopsIt() throws Exception {
		game = Phone.play(0);
		Phone.quiet(game);
		final int[] player = Phone.units(game)[0];
		int startY = player[1];
		game.keyPressed(Canvas.KEY_NUM8);
		int y;
		// Polls every 400 ms until y stops changing, which the test takes as the player resting
		// against a wall.
		do {
			y = player[1];
			Thread.sleep(400);
		} while (player[1] != y);
		game.keyReleased(Canvas.KEY_NUM8);
		assertTrue(y > startY + 2048);
		short[][] walls = (short[][]) Phone.get(game, "wallMap");
		// The player's cell at row y / 512 + 2, column x / 512 - 1 of wallMap must be open, the
		// cell 64 further down a wall.
		assertEquals(0, walls[y / 512 + 2][player[0] / 512 - 1]);
		assertNotEquals(0, walls[(y + 64) / 512 + 2][player[0] / 512 - 1]);
	}

	@Test
	public void touchingAChaserChangesHealth() throws Exception {
		game = Phone.play(0);
		Phone.quiet(game);
		final int[][] units = Phone.units(game);
		// Unit 1 placed 1000 right of the player must bring health to 55; then, with unit 1 moved
		// off, unit 4 placed 1000 below must bring it to 50.
		Phone.place(units[1], units[0][0] + 1000, units[0][1]);
		Phone.await("a red chaser to raise health", () -> (Integer) Phone.get(game, "healthPercent") == 55);
		Phone.place(units[1], 2048, 2048);
		Phone.place(units[4], units[0][0], units[0][1] + 1000);
		Phone.await("a green chaser to lower health", () -> (Integer) Phone.get(game, "healthPercent") == 50);
	}

	@Test
	public void aChaserHeadingForThePlayerGivesChaseAndOtherGroundBoundsItsRays() throws Exception {
		game = Phone.play(0);
		int[][] units = Phone.units(game);
		Method updateEnemies = MazeGame.class.getDeclaredMethod("updateEnemies", long.class);
		Method castRays = MazeGame.class.getDeclaredMethod("castRays", int.class, int.class, boolean.class);
		updateEnemies.setAccessible(true);
		castRays.setAccessible(true);
		// Holding the game's monitor, as the loading worker's run() does, keeps the loop out
		// between the placements and the reflective calls.
		synchronized (game) {
			// a red chaser wandering west, in sight of the player and heading for it
			Phone.quiet(game);
			// 7 << 10 is 7168 and 13 << 10 is 13312, so unit 1 starts 6144 east of the player on
			// the same y of 9728.
			Phone.place(units[0], 7 << 10, 9728);
			Phone.place(units[1], 13 << 10, 9728);
			units[1][2] = 1500;
			units[1][9] = 0;
			units[1][12] = 8192;
			units[1][13] = 8192;
			units[1][16] = 8;
			// One 33 ms step with fields 2, 9, 12, 13 and 16 set by hand must leave field 5
			// negative and field 9 at 1.
			updateEnemies.invoke(game, 33L);
			assertTrue(units[1][5] < 0);
			assertEquals(1, units[1][9]);

			// a tile of another ground than the player's is an edge to a chaser, not to the player
			byte[] ground = (byte[]) Phone.get(game, "tileTypes");
			// Ray 8 is cast without and then with the last argument true; the tile at 12 + 26 * 10
			// = 272 is reset before the assertion so it no longer differs.
			ground[12 + 26 * 10] = 5;
			castRays.invoke(game, 1, 1, false);
			int open = ((int[]) Phone.get(game, "rayDistances"))[8];
			castRays.invoke(game, 1, 1, true);
			ground[12 + 26 * 10] = 0;
			assertTrue(((int[]) Phone.get(game, "rayDistances"))[8] < open);
		}
	}

	@Test
	public void glyphBannersBreakOnlyWhereALineIsFull() throws Exception {
		game = Phone.boot();
		// Stops the loop so that no frame runs while the texts are swapped below.
		game.hideNotify();
		Settings settings = GameCanvas.settings;
		String[] texts = GameCanvas.texts.clone();
		String[] glyphs = settings.titleStrings;
		String[] table = new String[27];
		for (int i = 0; i < table.length; i++) {
			table[i] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!".substring(i, i + 1);
		}
		// encodeText returns plain text while simpleText is on; the finally block restores it,
		// titleStrings and the first six texts whatever buildTitleText throws.
		settings.simpleText = false;
		try {
			for (int i = 0; i < 6; i++) {
				GameCanvas.texts[i] = game.encodeText(texts[i].toUpperCase(), table);
			}
			settings.titleStrings = table;
			Method build = MazeGame.class.getDeclaredMethod("buildTitleText");
			build.setAccessible(true);
			build.invoke(game);
		} finally {
			settings.simpleText = true;
			settings.titleStrings = glyphs;
			System.arraycopy(texts, 0, GameCanvas.texts, 0, texts.length);
		}
		// 16 px glyphs and 176 px lines: "GAME OVER!" fits one line, "YOUR RIVAL WON!" needs two
		char[][][] lines = (char[][][]) Phone.get(game, "titleLines");
		// Counts the lines each of the six banners was broken into.
		int[] counts = new int[6];
		for (int i = 0; i < 6; i++) {
			counts[i] = lines[i].length;
		}
		assertArrayEquals(new int[] { 2, 1, 1, 2, 1, 1 }, counts);
	}

	@Test
	public void reachingSpotsAdvancesSpotAndLapAndScores() throws Exception {
		game = Phone.play(0);
		Phone.quiet(game);
		int[][] spots = (int[][]) Phone.get(game, "targetSpots");
		int[] player = Phone.units(game)[0];
		// playerTarget moving to 1 and a score of 50 show spot 0 was counted.
		Phone.place(player, spots[0][0], spots[0][1]);
		Phone.await("the first spot", () -> (Byte) Phone.get(game, "playerTarget") == 1);
		assertEquals(50, game.score);
		// With the target jumped to 5, reaching spot 5 completes the lap: the target wraps to 0,
		// progress becomes 1, the score rises by 200 to 250 and the level to 2.
		Phone.set(game, "playerTarget", (byte) 5);
		Phone.place(player, spots[5][0], spots[5][1]);
		Phone.await("the lap", () -> (Byte) Phone.get(game, "playerProgress") == 1);
		assertEquals((byte) 0, Phone.get(game, "playerTarget"));
		assertEquals(250, game.score);
		assertEquals(2, Phone.get(game, "level"));

		// a spot reached while the rival is ahead scores nothing
		Phone.set(game, "rivalProgress", (byte) 2);
		Phone.place(player, spots[0][0], spots[0][1]);
		Phone.await("the next spot", () -> (Byte) Phone.get(game, "playerTarget") == 1);
		assertEquals(250, game.score);
	}

	@Test
	public void itemsGiveCoinsAndHintsAndStarSpendsACoinOnABoost() throws Exception {
		game = Phone.play(0);
		Phone.quiet(game);
		int[] player = Phone.units(game)[0];
		int[] itemX = (int[]) Phone.get(game, "itemX");
		int[] itemY = (int[]) Phone.get(game, "itemY");
		boolean[] coin = (boolean[]) Phone.get(game, "itemFlags");
		// Item 0 is flagged a coin and item 1 not; both sit on the player, and afterwards item 0
		// must have moved away.
		coin[0] = true;
		coin[1] = false;
		itemX[0] = itemX[1] = player[0];
		itemY[0] = itemY[1] = player[1];
		Phone.await("a coin and a hint", () -> (Byte) Phone.get(game, "coins") == 1 && (Byte) Phone.get(game, "hints") == 1);
		assertTrue(itemX[0] != player[0] || itemY[0] != player[1]);
		// Star must spend the coin on a positive playerBoost; pound must use the hint.
		Phone.press(game, Canvas.KEY_STAR);
		assertEquals((byte) 0, Phone.get(game, "coins"));
		assertTrue((Integer) Phone.get(game, "playerBoost") > 0);
		Phone.press(game, Canvas.KEY_POUND);
		assertEquals((byte) 0, Phone.get(game, "hints"));
	}

	@Test
	public void pauseFreezesTheGameAndResumeGoesOn() throws Exception {
		game = Phone.play(0);
		Phone.quiet(game);
		int[] player = Phone.units(game)[0];
		game.keyPressed(Phone.RIGHT_SOFT);
		assertTrue(game.paused);
		int y = player[1];
		// While paused, holding 8 for 500 ms must leave the player's y unchanged.
		game.keyPressed(Canvas.KEY_NUM8);
		Thread.sleep(500);
		assertEquals(y, player[1]);
		// Digit keys still act while paused: 3 sets healthPercent to 5.
		Phone.press(game, Canvas.KEY_NUM3);
		assertEquals(5, Phone.get(game, "healthPercent"));

		// hiding stops the loop; resuming starts it again
		game.hideNotify();
		game.showNotify();
		assertTrue(game.paused);
		// keyPressed calls showNotify after resuming, which the test expects to restart the loop.
		game.keyPressed(Phone.RIGHT_SOFT);
		assertFalse(game.paused);
		game.keyPressed(Canvas.KEY_NUM8);
		Phone.await("the player to move again", () -> player[1] > y + 512);
	}

	@Test
	public void saveAndQuitThenContinueRestoresTheGame() throws Exception {
		game = Phone.play(1);
		Phone.quiet(game);
		int[][] spots = (int[][]) Phone.get(game, "targetSpots");
		Phone.place(Phone.units(game)[0], spots[0][0], spots[0][1]);
		Phone.await("the first spot", () -> game.score == 50);
		game.keyPressed(Phone.RIGHT_SOFT);
		// The left soft key while paused loads SAVE: the worker stores saveState(), unloads, frees
		// and returns to the main menu, now offering Continue.
		game.keyPressed(Phone.LEFT_SOFT);
		Phone.await("the main menu", () -> game.state == 1 && Phone.current() == game);
		assertEquals(Arrays.asList("New game", "Continue", "Sound: on", "Exit"), Phone.labels(game));
		// saveGame deletes the store and adds one record, so record 1 is the whole save.
		RecordStore store = RecordStore.openRecordStore("game", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();

		// Zeroing the score shows that restoring brings back 50 from the record.
		game.score = 0;
		Phone.choose(game, "Continue");
		Phone.await("the game", () -> game.state == 2 && Phone.current() == game);
		// The restored game must serialise back to exactly the saved bytes.
		assertArrayEquals(saved, game.saveState());
		assertEquals(50, game.score);
		assertEquals((byte) 1, Phone.get(game, "playerTarget"));
		assertEquals(10, Phone.get(game, "goalCount"));
		assertEquals(spots[0][0], Phone.units(game)[0][0]);
	}

	@Test
	public void eachEndingShowsItsScreenAndFireReturnsToTheMenu() throws Exception {
		game = Phone.play(0);
		// Saves and continues first, so this game comes from restoreState instead of startGame.
		game.keyPressed(Phone.RIGHT_SOFT);
		game.keyPressed(Phone.LEFT_SOFT);
		Phone.await("the saved game", () -> Phone.labels(game).contains("Continue"));
		Phone.choose(game, "Continue");
		Phone.await("the game", () -> game.state == 2 && Phone.current() == game);
		Phone.quiet(game);
		int[][] spots = (int[][]) Phone.get(game, "targetSpots");
		// Pause option 1 and standing on spot 5 must end with kind 0 and a text naming 5 laps.
		pauseOption(Canvas.KEY_NUM1);
		Phone.place(Phone.units(game)[0], spots[5][0], spots[5][1]);
		assertTrue(endingText(0).contains("5 laps"));

		Phone.start(game, 1);
		Phone.quiet(game);
		Phone.place(Phone.units(game)[0], spots[0][0], spots[0][1]);
		Phone.await("the first spot", () -> game.score == 50);
		assertEquals(0, Phone.get(game, "stateKind"));
		pauseOption(Canvas.KEY_NUM2);
		Phone.place(Phone.units(game)[7], spots[5][0], spots[5][1]);
		assertTrue(endingText(1).contains("10 laps"));

		Phone.start(game, 2);
		Phone.quiet(game);
		pauseOption(Canvas.KEY_NUM3);
		int[][] units = Phone.units(game);
		Phone.place(units[4], units[0][0] + 1000, units[0][1]);
		// The third ending's text must equal texts[10], compared after line breaks become spaces.
		assertEquals(GameCanvas.texts[10], endingText(2));
	}

	/**
	 * Pauses, picks the pause option of the digit key and resumes.
	 */
	private void pauseOption(int keyCode) {
		game.keyPressed(Phone.RIGHT_SOFT);
		Phone.press(game, keyCode);
		game.keyPressed(Phone.RIGHT_SOFT);
	}

	/**
	 * Waits for the ending of the kind, goes on to its text with FIRE, leaves it with FIRE and
	 * returns the text once the main menu is back.
	 */
	private String endingText(int kind) throws Exception {
		// gameState 1 marks the end; 5 moves on to the text, and FIRE is sent only once canExit is
		// true.
		Phone.await("the game to end", () -> (Integer) Phone.get(game, "gameState") == 1);
		assertEquals((byte) kind, Phone.get(game, "endingKind"));
		Phone.press(game, Canvas.KEY_NUM5);
		Phone.await("the ending text", () -> Phone.get(game, "endingText") != null);
		String text = ((String) Phone.get(game, "endingText")).replace('\n', ' ');
		Phone.await("the text to show", () -> (Boolean) Phone.get(game, "canExit"));
		game.keyPressed(Phone.FIRE);
		Phone.await("the main menu", () -> game.state == 1);
		assertEquals(Arrays.asList("New game", "Sound: on", "Exit"), Phone.labels(game));
		return text;
	}

	@Test
	public void pathTableLeadsAlongTheLinksBetweenEveryPairOfWaypoints() throws Exception {
		game = Phone.play(0);
		byte[][] next = (byte[][]) Phone.get(game, "pathTable");
		int[][] waypoints = (int[][]) Phone.get(game, "waypoints");
		assertEquals(waypoints.length, next.length);
		for (int from = 0; from < next.length; from++) {
			for (int to = 0; to < next.length; to++) {
				int at = from;
				// Following pathTable from each waypoint must reach each other one in fewer hops
				// than there are waypoints, each hop one of the four links in waypoints[at]; the
				// step bound catches a cycle.
				for (int steps = 0; at != to; steps++) {
					int hop = next[at][to];
					assertTrue(steps < next.length);
					assertTrue(Arrays.asList(waypoints[at][0], waypoints[at][1], waypoints[at][2], waypoints[at][3]).contains(hop));
					at = hop;
				}
			}
		}
	}

	@Test
	public void soundOffKeepsTheMusicStopped() throws Exception {
		game = Phone.play(0);
		// With sound on the MIDI player must reach STARTED; that loop is stopped before a second
		// boot.
		Phone.await("the music", () -> ((Player) Phone.get(game, "midiPlayer")).getState() == Player.STARTED);
		stopTheLoop();

		game = Phone.boot();
		// Choosing the sound item turns soundMode 2 into 0 and the label from 17 to 18, by
		// SOUND_ON + SOUND_OFF - item.
		Phone.choose(game, "Sound: on");
		assertEquals(Arrays.asList("New game", "Sound: off", "Exit"), Phone.labels(game));
		Phone.start(game, 0);
		Thread.sleep(500);
		// setActive gives soundOn false because soundMode is no longer 2.
		assertFalse(game.soundOn);
		assertNotEquals(Player.STARTED, ((Player) Phone.get(game, "midiPlayer")).getState());
	}

	@Test
	public void exitDestroysTheMIDlet() throws Exception {
		game = Phone.boot();
		Phone.choose(game, "Exit");
		// EXIT calls notifyDestroyed, after which MicroEmulator holds no context for the MIDlet;
		// game is cleared so the After hook skips it.
		assertNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
		game = null;
	}
}
