import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PolygonRendererTest {
	/**
	 * A U of 12x12 pixels open at the bottom: its notch (x 4-7, y 4-11) stays empty and every
	 * other pixel of the square is filled, no more.
	 */
	@Test
	public void fillsAConcaveOutline() {
		Emulator.start();
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		g.setColor(0);
		int[] xs = {0, 12, 12, 8, 8, 4, 4, 0};
		int[] ys = {0, 0, 12, 12, 4, 4, 12, 12};
		PolygonRenderer.fill(g, xs, 0, ys, 0);

		int[] pixels = new int[256];
		image.getRGB(pixels, 0, 16, 0, 0, 16, 16);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				boolean inside = x < 12 && y < 12 && !(x >= 4 && x < 8 && y >= 4);
				assertEquals("pixel " + x + "," + y, inside ? 0 : 0xFFFFFF, pixels[y * 16 + x] & 0xFFFFFF);
			}
		}
	}
}
