import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

// Loading screen that draws a growing curve over a grid.
public class Dilbert extends GameCanvas {

    private static int margin = 5;
    private static int columns = 12 - margin;  // number of vertical grid lines
    private static int rows = columns;  // number of horizontal grid lines
    private static int gridWidth = 16 * columns, gridHeight = 16 * rows;   // total pixel width and height of the grid
    /**
     * These values assume a 176 by 220 screen. Seven 16-pixel cells make a 112-pixel square grid
     * at (32, 54).
     */
    private static int originX = (176 - gridWidth) >> 1, originY = (220 - gridHeight) >> 1;   // top-left corner pixel of the grid
    public byte[] curveHeights = new byte[110];  // holds the predetermined y-axis coordinates
    public Random random = new Random();

    public Dilbert() {
        super(new MazeGame(), true, true, new int[]{0xFFFFFF, 0xFFFFFF});
        fps = 6;
        if (canvas.getWidth() < 150) font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        barColor = 0xFF0000;
        bgColor = 0xFFFFFF;
        scale = 1;

        // load and populate the table of predetermined y-axis coordinates that represent the graph line
        int i;
        for (i = 0; i < 40; i++) curveHeights[i] = (byte) (70 - (i / 4));  // decline gradually
        for (i = 40; i < 60; i++) curveHeights[i] = (byte) (60 + ((i - 40) / 4));  // slight rise
        for (i = 60; i < 90; i++) curveHeights[i] = (byte) (65 + ((i - 60) / 2));  // steeper rise
        for (i = 90; i <= 100; i++) curveHeights[i] = (byte) (80 - ((i - 90) * 8));  // sharp drop to zero
        // Converts each percent to pixels below originY, with 100% at the top, then adds noise
        // from -3 to 4. For example, 70% gives 112 - 7840/100 = 34, stored as 31 to 38.
        for (i = 0; i < 110; i++) curveHeights[i] = (byte) (gridHeight - (((curveHeights[i] & 0xFF) * gridHeight) / 100) + (randomBits(7) - 3));  // switch from % to pixels and add noise
        System.out.println("Runtime Free Mem = " + Runtime.getRuntime().freeMemory());
    }

    // returns a non-negative random value limited to the bits of mask
    private final int randomBits(int mask) {
        int r;
        // Masking with 7 gives 0 to 7 even when negating Integer.MIN_VALUE leaves it negative.
        if ((r = random.nextInt()) < 0) r = -r;
        return r & mask;
    }

    // repaint
    public final void paint(Graphics g, int percentComplete) {
        // clear screen
        g.setColor(0xFFFFC0);
        g.fillRect(0, 0, 176, 220);

        // draw grid
        g.setColor(0xC0C0C0);
        // The grey column lines start one cell to the right, because the left edge at originX is
        // drawn in black below.
        int x1 = originX + 16, y1 = originY;
        for (int x = 0; x < columns; x++) {
            g.drawLine(x1, originY, x1, originY + gridHeight);
            x1 += 16;
        }
        for (int y = 0; y < rows; y++) {
            g.drawLine(originX, y1, originX + gridWidth, y1);
            y1 += 16;
        }
        g.setColor(0x000000);
        g.drawLine(originX, originY, originX, originY + gridHeight);
        // This line uses y1 as the row loop left it, at originY + gridHeight, so this black bottom
        // axis must stay after that loop.
        g.drawLine(originX, y1, originX + gridWidth, y1);

        String display = ((MazeGame) canvas).statusText;  // status text of the game, drawn near the bottom
        display = canvas.wrapText(display, 171);
        try {
            if (!display.equals("")) canvas.drawText(g, display, textColor, 88, 220 - canvas.textHeight(display) - 4,
                    Graphics.HCENTER | Graphics.TOP);
        } catch (Exception ignored) {
        }

        // draw growing curve
        g.setColor(0xFF0000);
        int y, nextY, nextIndex, index;
        // The percentage is capped at 100 and scaled to the grid width, so 50% draws 56 pixels.
        int x = 0, maxX = (percentComplete > 100 ? 100 : percentComplete) * gridWidth / 100;
        while (x < maxX) {
            // With gridWidth 112 the largest x is 110, which gives index 100, the zero point. The
            // clamps only take effect if the grid grows.
            nextIndex = (x + 2) * 100 / gridWidth;
            if (nextIndex >= curveHeights.length) nextIndex = curveHeights.length - 1;
            index = x * 100 / gridWidth;
            if (index >= curveHeights.length) index = curveHeights.length - 1;
            nextY = Math.min((curveHeights[nextIndex] & 0xFF) + originY, 219);  // keep the curve on screen
            y = Math.min((curveHeights[index] & 0xFF) + originY, 219);
            // Each step moves 2 pixels but each segment spans 3, so neighbouring segments overlap.
            g.drawLine(x + originX, y, x + originX + 2, nextY);  // use multiple lines for 2 pixels width
            g.drawLine(x + originX + 1, y, x + originX + 3, nextY);
            g.drawLine(x + originX, y + 1, x + originX + 2, nextY + 1);
            g.drawLine(x + originX + 1, y + 1, x + originX + 3, nextY + 1);
            x += 2;
        }
    }

    // hands the loading gauge to the game
    public final void attachGauge(Gauge loaderBar) {
        backColor = 0xFFFFFF;
        ((MazeGame) canvas).loadFont(loaderBar);
    }
}
