import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * GameCanvas text rules in glyph-coded mode (chars index settings.font) and in simple-text mode.
 */
public class TextTest {

	private static final String[] TABLE = { "Aa", "Bb", "1", "5" };

	private final Settings saved = new Settings();

	private GameCanvas canvas;

	private static Image glyph(int width, int colour) {
		Image image = Image.createImage(width, 9);
		Graphics graphics = image.getGraphics();
		graphics.setColor(colour);
		graphics.fillRect(0, 0, width, 9);
		return image;
	}

	@Before
	public void glyphMode() throws Exception {
		Phone.device();
		canvas = new GameCanvas();
		Settings settings = GameCanvas.settings;
		saved.simpleText = settings.simpleText;
		saved.font = settings.font;
		saved.titleStrings = settings.titleStrings;
		saved.fontHeight = settings.fontHeight;
		settings.simpleText = false;
		settings.titleStrings = TABLE;
		settings.font = new Image[] { glyph(4, 0xFF0000), glyph(6, 0x0000FF), glyph(3, 0x00FF00), glyph(5, 0x00FF00) };
		settings.fontHeight = 9;
	}

	@After
	public void restore() {
		Settings settings = GameCanvas.settings;
		settings.simpleText = saved.simpleText;
		settings.font = saved.font;
		settings.titleStrings = saved.titleStrings;
		settings.fontHeight = saved.fontHeight;
	}

	@Test
	public void glyphCodesWrapsMeasuresAndJoins() {
		String coded = canvas.encodeText("ab Ba", TABLE);
		assertEquals("\u0000\u0001\uffff\u0001\u0000", coded);
		assertNull(canvas.encodeText("ab?", TABLE));
		assertEquals(24, canvas.textWidth(coded));
		String wrapped = canvas.wrapText(coded, 12);
		assertEquals("\u0000\u0001\ufffe\u0001\u0000", wrapped);
		assertEquals(10, canvas.textWidth(wrapped));
		assertEquals(18, canvas.textHeight(wrapped));
		assertEquals(coded, canvas.wrapText(coded, 24));
		assertEquals(wrapped, canvas.wrapText(coded, 1));
		String fifteen = canvas.encodeText("15", TABLE);
		assertEquals(canvas.encodeText("a 5 b 5", TABLE),
				canvas.joinText(canvas.encodeText("a 15 b 15", TABLE), fifteen, canvas.encodeText("5", TABLE)));
	}

	@Test
	public void glyphTextIsDrawnLineByLineFromItsGlyphs() {
		Image image = Image.createImage(100, 40);
		Graphics graphics = image.getGraphics();
		GameCanvas.settings.fgColor = 0xFFFFFF;
		GameCanvas.settings.textColor = 0x000000;
		String text = canvas.encodeText("ab\nb", TABLE);
		canvas.drawText(graphics, text, GameCanvas.settings.font, 50, 10, Graphics.HCENTER | Graphics.TOP, true, true, true);
		int[] row = new int[100];
		image.getRGB(row, 0, 100, 0, 12, 100, 1);
		// "ab" is 10 wide: a at 45..48, b at 49..54, both again one pixel right for bold; box 43..55
		assertEquals(0xFF0000, row[45] & 0xFFFFFF);
		assertEquals(0x0000FF, row[50] & 0xFFFFFF);
		assertEquals(0x0000FF, row[55] & 0xFFFFFF);
		assertEquals(0x000000, row[43] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[44] & 0xFFFFFF);
		image.getRGB(row, 0, 100, 0, 21, 100, 1);
		// the second line, "b", is centred on its own
		assertEquals(0x0000FF, row[47] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[46] & 0xFFFFFF);
	}

	@Test
	public void simpleTextStaysPlainAndWrapsByTheSystemFont() {
		GameCanvas.settings.simpleText = true;
		GameCanvas.settings.fontHeight = GameCanvas.font.getHeight();
		assertEquals("What? 15", canvas.encodeText("What? 15", TABLE));
		String text = "one two three";
		int width = GameCanvas.font.stringWidth("one two");
		String wrapped = canvas.wrapText(text, width);
		assertEquals("one two\nthree", wrapped);
		assertEquals(2 * GameCanvas.font.getHeight(), canvas.textHeight(wrapped));
		assertEquals("5 laps, 5 laps", canvas.joinText("15 laps, 15 laps", "15", "5"));

		Image image = Image.createImage(100, 40);
		canvas.drawText(image.getGraphics(), "Hi", 0xFF0000, 50, 5, Graphics.HCENTER | Graphics.TOP);
		int[] pixels = new int[100 * 40];
		image.getRGB(pixels, 0, 100, 0, 0, 100, 40);
		boolean red = false;
		for (int pixel : pixels) {
			red |= (pixel & 0xFFFFFF) == 0xFF0000;
		}
		assertTrue(red);
	}
}
