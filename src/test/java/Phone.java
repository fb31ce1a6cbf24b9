import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: boots the MIDlet in MicroEmulator without a window, presses keys through the
 * canvases' own handlers and reads the game's private state.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Check {
		boolean ok() throws Exception;
	}

	static void await(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static Displayable current() {
		return Display.getDisplay(GameCanvas.midlet).getCurrent();
	}

	/**
	 * Boots a MIDlet unless one has run, so that the device can make images and fonts.
	 */
	static void device() throws Exception {
		if (GameCanvas.midlet == null) {
			boot();
		}
	}

	/**
	 * Starts a fresh MIDlet and returns once it shows its first screen.
	 */
	static void launch() throws Exception {
		final Object before = GameCanvas.midlet;
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MazeMIDlet" });
		await("the MIDlet", () -> GameCanvas.midlet != before && current() != null);
	}

	/**
	 * Starts a fresh MIDlet and returns the game canvas once it shows the main menu.
	 */
	static MazeGame boot() throws Exception {
		launch();
		await("the main menu", () -> current() instanceof MazeGame && ((MazeGame) current()).state == 1);
		return (MazeGame) current();
	}

	static List<String> labels(GameCanvas game) {
		List<String> labels = new ArrayList<String>();
		for (int item : (int[]) ((Object[]) game.menuData)[0]) {
			labels.add(GameCanvas.texts[item]);
		}
		return labels;
	}

	static int selected(GameCanvas game) {
		return ((int[]) ((Object[]) game.menuData)[1])[0];
	}

	static void choose(GameCanvas game, String label) {
		while (!labels(game).get(selected(game)).equals(label)) {
			game.keyPressed(DOWN);
		}
		game.keyPressed(FIRE);
	}

	/**
	 * Boots and starts a new game at the difficulty; returns once it plays past the countdown.
	 */
	static MazeGame play(int difficulty) throws Exception {
		MazeGame game = boot();
		start(game, difficulty);
		return game;
	}

	static void start(final MazeGame game, int difficulty) throws Exception {
		choose(game, "New game");
		choose(game, new String[] { "Easy", "Normal", "Hard" }[difficulty]);
		await("the game", () -> game.state == 2 && current() == game);
		skipCountdown(game);
	}

	static void skipCountdown(final MazeGame game) throws Exception {
		set(game, "elapsedTime", 5000L);
		await("the countdown", () -> (Integer) get(game, "gameState") == 0);
	}

	/**
	 * Stops the chasers and the rival, so that only what a test does moves.
	 */
	static void quiet(MazeGame game) throws Exception {
		int[][] units = units(game);
		for (int i = 1; i < units.length; i++) {
			units[i][2] = 0;
		}
	}

	static int[][] units(MazeGame game) throws Exception {
		return (int[][]) get(game, "unitStates");
	}

	static void place(int[] unit, int x, int y) {
		unit[0] = x;
		unit[1] = y;
	}

	static void press(MazeGame game, int keyCode) {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
	}

	static Object get(Object object, String name) throws Exception {
		return field(object, name).get(object);
	}

	static void set(Object object, String name, Object value) throws Exception {
		field(object, name).set(object, value);
	}

	private static Field field(Object object, String name) throws Exception {
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
