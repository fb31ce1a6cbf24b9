/*
 * Feeds hand-built byte streams to PngFrameLoader.loadFrames and checks the returned Image array:
 * frame sizes and ARGB pixels, a null slot for a left-out frame, palette index zero turned
 * transparent by a flag, and built frames kept when the stream ends early. Each test calls
 * Phone.device() first and reads pixels back through one shared helper.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PngFrameLoaderTest {

	/**
	 * Copies every pixel with a scan length equal to the width, so pixel (x, y) lands at index y *
	 * width + x.
	 */
	private static int[] pixels(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	@Test
	public void framesBecomeImagesOfTheirSizeAndPixels() throws Exception {
		Phone.device();
		byte[] stream = {
				0, 3, 0, 2, (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF,   // 3 frames, opaque, red and blue
				0, 0, 3, 0, 2, 0, 1, 1, 1, 0, 0, 0,                  // 3 x 2
				1,                                                   // a frame left out
				0, 0, 1, 0, 1, 1, 0 };                               // 1 x 1
		Gauge gauge = new Gauge(null, false, 100, 0);
		Image[] frames = PngFrameLoader.loadFrames(new ByteArrayInputStream(stream), gauge, 10, 40);
		assertEquals(3, frames.length);
		assertEquals(3, frames[0].getWidth());
		assertEquals(2, frames[0].getHeight());
		// Row-major order: the top row reads red, blue, blue and the bottom row blue, red, red.
		int[] expected = { 0xFFFF0000, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFFFF0000, 0xFFFF0000 };
		assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(pixels(frames[0])));
		assertNull(frames[1]);
		assertEquals(0xFF0000FF, pixels(frames[2])[0]);
		// The gauge is expected to end at 10, the value passed as the third argument.
		assertEquals(10, gauge.getValue());
	}

	@Test
	public void theTransparencyFlagClearsPaletteIndexZero() throws Exception {
		Phone.device();
		byte[] stream = { 0, 1, 1, 2, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 0, 2, 0, 1, 0, 1, 0 };
		Image[] frames = PngFrameLoader.loadFrames(new ByteArrayInputStream(stream), new Gauge(null, false, 100, 0), 0, 0);
		int[] pixels = pixels(frames[0]);
		// Only the alpha byte is checked: zero means fully transparent, while pixel 1 stays fully
		// opaque.
		assertEquals(0, pixels[0] >>> 24);
		assertEquals(0xFF00FF00, pixels[1]);
	}

	@Test
	public void aStreamCutShortKeepsTheFramesBuiltSoFar() throws Exception {
		Phone.device();
		byte[] stream = { 0, 2, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0 };
		Image[] frames = PngFrameLoader.loadFrames(new ByteArrayInputStream(stream), new Gauge(null, false, 100, 0), 0, 0);
		assertEquals(1, frames[0].getWidth());
		// The second frame is left null rather than the load throwing.
		assertNull(frames[1]);
	}
}
