import javax.microedition.lcdui.Image;

/**
 * Settings shared by both canvases: the player's sound choice (2 music on, 0 off), the menu
 * colours and the text font. simpleText means the texts are plain and drawn with the system font;
 * otherwise each text char is an index into font, and titleStrings[i] lists the chars glyph i draws.
 */
public final class Settings {

	public int soundMode;

	public int bgColor;

	public int fgColor;

	public int fontHeight;

	public int textColor;

	public boolean simpleText;

	public Image[] font;

	public Image[] arrowImages;

	public String[] titleStrings;

	public String titleSuffix;
}
