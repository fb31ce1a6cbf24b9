import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Framework base of both canvases. The loading screen (state 0) runs its job on a worker thread
 * while a timer repaints it fps times a second. The game canvas shows the menus (state 1) and the
 * game (state 2), where the right soft key pauses or resumes and the left soft key, while paused,
 * saves and quits. Texts are glyph-coded for settings.font, or plain with settings.simpleText.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

	public static Settings settings = new Settings();

	/**
	 * 0..14 the game's texts, then the labels of the menus.
	 */
	public static String[] texts;

	public static Font font = Font.getDefaultFont();

	public static int rightSoftKey = -7;

	public static int leftSoftKey = -6;

	public static MIDlet midlet;

	private static final int NEW_GAME = 15, CONTINUE = 16, SOUND_ON = 17, SOUND_OFF = 18,
			EXIT = 19, EASY = 20, SELECT = 23, BACK = 24;

	/**
	 * Loading screen jobs; 0..2 start a new game at that difficulty.
	 */
	private static final int FIRST_LOAD = -1, RESTORE = 3, SAVE = 4;

	private static final String SAVED_GAME = "game";

	private static final int SPACE_WIDTH = 4;

	public int state;

	public boolean paused;

	public int score;

	/**
	 * The other canvas: the game for the loading screen, the loading screen for the game.
	 */
	public GameCanvas canvas;

	public int fps;

	public int textColor;

	public int barColor;

	public int bgColor;

	public int scale;

	public int backColor;

	public boolean soundOn;

	public CommandListener listener;

	public Command command;

	/**
	 * The menu on screen: item text numbers, selected item, the menu that back returns to, and
	 * the soft-key labels as {label, {0, x in area, 0, area x}}.
	 */
	public Object menuData;

	public int menuOffsetX;

	public int menuOffsetY;

	private int job = FIRST_LOAD;

	private Gauge gauge = new Gauge(null, false, 100, 0);

	private Timer timer;

	public GameCanvas() {
		state = 1;
	}

	/**
	 * The loading screen for the game canvas; the colours are the menu's background and box.
	 */
	public GameCanvas(GameCanvas canvas, boolean fullScreen, boolean sound, int[] colors) {
		this.canvas = canvas;
		canvas.canvas = this;
		setFullScreenMode(fullScreen);
		canvas.setFullScreenMode(fullScreen);
		settings.soundMode = sound ? 2 : 0;
		settings.bgColor = colors[0];
		settings.fgColor = colors[1];
		canvas.listener = canvas;
		canvas.command = new Command("", Command.STOP, 1);
	}

	public static void show(Displayable displayable) {
		Display.getDisplay(midlet).setCurrent(displayable);
	}

	public void showNotify() {
		if (state == 0) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					repaint();
				}
			}, 0, 1000 / fps);
			new Thread(this).start();
		}
	}

	public void hideNotify() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (state == 2 && canPause()) {
			pause(true);
		}
	}

	private void pause(boolean pause) {
		paused = pause;
		setActive(!pause);
	}

	/**
	 * The loading screen's worker; holding the game's lock keeps its paints and updates out.
	 */
	public void run() {
		GameCanvas game = canvas;
		synchronized (game) {
			try {
				if (job == FIRST_LOAD) {
					loadSettings();
					attachGauge(gauge);
					game.startLoading(gauge);
				} else if (job == SAVE) {
					saveGame(game.saveState());
					game.unloadResources();
					game.freeLevelData();
				} else {
					if (job == RESTORE) {
						game.restoreState(savedGame(), gauge);
					} else {
						game.startGame(job, gauge);
					}
					game.finishLoading(gauge);
					game.state = 2;
					game.pause(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (game.state != 2 || job == SAVE) {
			game.mainMenu();
		}
		show(game);
	}

	private void load(int job) {
		canvas.job = job;
		canvas.gauge.setValue(0);
		show(canvas);
	}

	private void loadSettings() throws IOException {
		settings.font = PngFrameLoader.loadFrames(getClass().getResourceAsStream("j"), gauge, 0, 20);
		settings.arrowImages = PngFrameLoader.loadFrames(getClass().getResourceAsStream("m"), gauge, 20, 30);
		settings.titleStrings = readLines("n");
		settings.titleSuffix = "\uffff";
		texts = readLines("o");
		String[] coded = new String[texts.length];
		for (int i = 0; i < texts.length; i++) {
			if ((coded[i] = encodeText(texts[i], settings.titleStrings)) == null) {
				settings.simpleText = true;
			}
		}
		if (!settings.simpleText) {
			texts = coded;
		}
		settings.fontHeight = settings.simpleText ? font.getHeight() : settings.font[0].getHeight();
	}

	private String[] readLines(String name) throws IOException {
		Reader in = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else {
				line.append((char) c);
			}
		}
		in.close();
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * The saved game, or null when there is none.
	 */
	private static byte[] savedGame() {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVED_GAME, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps data as the saved game; null drops it.
	 */
	private static void saveGame(byte[] data) {
		try {
			RecordStore.deleteRecordStore(SAVED_GAME);
		} catch (Exception e) {
		}
		try {
			if (data != null) {
				RecordStore store = RecordStore.openRecordStore(SAVED_GAME, true);
				store.addRecord(data, 0, data.length);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the game when it is over.
	 */
	public void commandAction(Command command, Displayable displayable) {
		saveGame(null);
		unloadResources();
		freeLevelData();
		mainMenu();
	}

	private void mainMenu() {
		int sound = settings.soundMode == 2 ? SOUND_ON : SOUND_OFF;
		if (savedGame() == null) {
			openMenu(new int[] { NEW_GAME, sound, EXIT }, null);
		} else {
			openMenu(new int[] { NEW_GAME, CONTINUE, sound, EXIT }, null);
		}
	}

	private void openMenu(int[] items, int[] parent) {
		state = 1;
		int area = getWidth() / 7 * 3;
		Object[][] softKeys = new Object[parent == null ? 1 : 2][];
		softKeys[0] = new Object[] { texts[SELECT], new int[4] };
		if (parent != null) {
			softKeys[1] = new Object[] { texts[BACK],
					new int[] { 0, area - textWidth(texts[BACK]), 0, getWidth() - area } };
		}
		menuData = new Object[] { items, new int[1], parent, softKeys };
		repaint();
	}

	private void select(int[] items, int selected) {
		int item = items[selected];
		if (item == NEW_GAME) {
			openMenu(new int[] { EASY, EASY + 1, EASY + 2 }, items);
		} else if (item == CONTINUE) {
			load(RESTORE);
		} else if (item == SOUND_ON || item == SOUND_OFF) {
			settings.soundMode = 2 - settings.soundMode;
			items[selected] = SOUND_ON + SOUND_OFF - item;
		} else if (item == EXIT) {
			midlet.notifyDestroyed();
		} else {
			load(item - EASY);
		}
	}

	public void keyPressed(int keyCode) {
		if (state == 2) {
			if (keyCode == rightSoftKey && canPause()) {
				pause(!paused);
				if (!paused) {
					showNotify();
				}
				repaint();
			} else if (keyCode == leftSoftKey && paused) {
				load(SAVE);
			}
			return;
		}
		if (state != 1) {
			return;
		}
		Object[] menu = (Object[]) menuData;
		int[] items = (int[]) menu[0];
		int[] selected = (int[]) menu[1];
		if (keyCode == rightSoftKey) {
			if (menu[2] != null) {
				openMenu((int[]) menu[2], null);
			}
			return;
		}
		int action = keyCode == leftSoftKey ? FIRE : getGameAction(keyCode);
		if (action == FIRE) {
			select(items, selected[0]);
		} else if (action == UP) {
			selected[0] = (selected[0] + items.length - 1) % items.length;
		} else if (action == DOWN) {
			selected[0] = (selected[0] + 1) % items.length;
		}
		repaint();
	}

	public void paint(Graphics graphics) {
		if (state == 0) {
			paint(graphics, gauge.getValue());
			return;
		}
		Object[] menu = (Object[]) menuData;
		int[] items = (int[]) menu[0];
		int selected = ((int[]) menu[1])[0];
		int step = settings.fontHeight + 6;
		int y = menuOffsetY + (getHeight() - items.length * step >> 1);
		graphics.setColor(settings.bgColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < items.length; i++) {
			boolean on = i == selected;
			drawText(graphics, texts[items[i]], settings.font, menuOffsetX + (getWidth() >> 1), y + i * step,
					Graphics.HCENTER | Graphics.TOP, on, on, on);
		}
		drawMenuItems(graphics);
	}

	// Hooks: the loading screen writes these two, the game the rest.

	public void paint(Graphics graphics, int percentComplete) {
	}

	public void attachGauge(Gauge gauge) {
	}

	public void startLoading(Gauge gauge) {
	}

	public void startGame(int difficulty, Gauge gauge) {
	}

	public void finishLoading(Gauge gauge) {
	}

	public byte[] saveState() {
		return null;
	}

	public void restoreState(byte[] data, Gauge gauge) throws Exception {
	}

	public void unloadResources() {
	}

	public void freeLevelData() {
	}

	public boolean canPause() {
		return true;
	}

	public void drawMenuItems(Graphics graphics) {
	}

	/**
	 * Sound may play only while the game is active and the player chose music.
	 */
	public void setActive(boolean active) {
		soundOn = active && settings.soundMode == 2;
	}

	/**
	 * A created and prefetched player for the named sound, or null if it cannot play.
	 */
	public Player loadSound(String name) {
		try {
			Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), "audio/midi");
			player.prefetch();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Marks a change of health by vibrating and flashing the backlight.
	 */
	public void stepHealth(int vibrateMillis, int flashMillis) {
		Display display = Display.getDisplay(midlet);
		display.vibrate(vibrateMillis);
		display.flashBacklight(flashMillis);
	}

	/**
	 * The digit of a number key, else -1.
	 */
	public int keyToOption(int keyCode) {
		return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode - KEY_NUM0 : -1;
	}

	// Text: glyph-coded ('\uffff' a space, '\ufffe' a line break) unless simpleText.

	/**
	 * The glyph-coded form of plain text, null if a char has no glyph; plain text in simpleText.
	 */
	public String encodeText(String plain, String[] table) {
		if (settings.simpleText) {
			return plain;
		}
		StringBuffer coded = new StringBuffer();
		for (int i = 0; i < plain.length(); i++) {
			char c = plain.charAt(i);
			int glyph = table.length - 1;
			while (glyph >= 0 && table[glyph].indexOf(c) == -1) {
				glyph--;
			}
			if (c == ' ' || c == '\n') {
				glyph = c == ' ' ? '\uffff' : '\ufffe';
			} else if (glyph < 0) {
				return null;
			}
			coded.append((char) glyph);
		}
		return coded.toString();
	}

	private static char space() {
		return settings.simpleText ? ' ' : '\uffff';
	}

	private static char lineBreak() {
		return settings.simpleText ? '\n' : '\ufffe';
	}

	private static int charWidth(char c) {
		if (settings.simpleText) {
			return font.charWidth(c);
		}
		return c == '\uffff' ? SPACE_WIDTH : settings.font[c].getWidth();
	}

	/**
	 * Breaks lines between words so each line fits width; a longer word keeps a line of its own.
	 */
	public String wrapText(String text, int width) {
		StringBuffer wrapped = new StringBuffer();
		int used = -1;
		int start = 0;
		for (int end = 0; end <= text.length(); end++) {
			char c = end < text.length() ? text.charAt(end) : lineBreak();
			if (c != space() && c != lineBreak()) {
				continue;
			}
			String word = text.substring(start, end);
			int wordWidth = textWidth(word);
			if (used >= 0 && used + charWidth(space()) + wordWidth > width) {
				wrapped.append(lineBreak());
				used = -1;
			} else if (used >= 0) {
				wrapped.append(space());
				used += charWidth(space());
			}
			wrapped.append(word);
			used = Math.max(used, 0) + wordWidth;
			if (end < text.length() && c == lineBreak()) {
				wrapped.append(c);
				used = -1;
			}
			start = end + 1;
		}
		return wrapped.toString();
	}

	/**
	 * Width of the widest line.
	 */
	public int textWidth(String text) {
		int widest = 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			width = c == lineBreak() ? 0 : width + charWidth(c);
			widest = Math.max(widest, width);
		}
		return widest;
	}

	public int textHeight(String text) {
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == lineBreak()) {
				lines++;
			}
		}
		return lines * settings.fontHeight;
	}

	/**
	 * Replaces each occurrence of find with with.
	 */
	public String joinText(String text, String find, String with) {
		StringBuffer joined = new StringBuffer();
		int start = 0;
		for (int at; (at = text.indexOf(find, start)) != -1; start = at + find.length()) {
			joined.append(text.substring(start, at)).append(with);
		}
		return joined.append(text.substring(start)).toString();
	}

	public void drawText(Graphics graphics, String text, int color, int x, int y, int anchor) {
		int savedColor = settings.textColor;
		settings.textColor = color;
		drawText(graphics, text, settings.font, x, y, anchor);
		settings.textColor = savedColor;
	}

	public void drawText(Graphics graphics, String text, Image[] glyphs, int x, int y, int anchor) {
		drawText(graphics, text, glyphs, x, y, anchor, false, false, false);
	}

	/**
	 * Draws the lines from y down, each centred on x with HCENTER, else starting at x. bold draws
	 * each line again 1 px to the right; fill and frame put a box of fgColor and a border of
	 * textColor behind the text.
	 */
	public void drawText(Graphics graphics, String text, Image[] glyphs, int x, int y, int anchor,
			boolean bold, boolean fill, boolean frame) {
		boolean centred = (anchor & Graphics.HCENTER) != 0;
		int width = textWidth(text);
		int left = centred ? x - (width >> 1) - 2 : x - 2;
		if (fill) {
			graphics.setColor(settings.fgColor);
			graphics.fillRect(left, y, width + 5, textHeight(text));
		}
		graphics.setColor(settings.textColor);
		if (frame) {
			graphics.drawRect(left, y, width + 4, textHeight(text) - 1);
		}
		graphics.setFont(font);
		int start = 0;
		for (int end = 0; end <= text.length(); end++) {
			if (end < text.length() && text.charAt(end) != lineBreak()) {
				continue;
			}
			String line = text.substring(start, end);
			int lineX = centred ? x - (textWidth(line) >> 1) : x;
			drawLine(graphics, line, glyphs, lineX, y);
			if (bold) {
				drawLine(graphics, line, glyphs, lineX + 1, y);
			}
			y += settings.fontHeight;
			start = end + 1;
		}
	}

	private static void drawLine(Graphics graphics, String line, Image[] glyphs, int x, int y) {
		if (settings.simpleText) {
			graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c != '\uffff') {
				graphics.drawImage(glyphs[c], x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(c);
		}
	}
}
