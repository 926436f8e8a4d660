import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
	/**
	 * GameScreen reveals a bar by setting a clip before Sprite.draw: the frame must be cut by
	 * that clip and the clip must be the same afterwards.
	 */
	@Test
	public void drawKeepsTheCallersClip() throws Exception {
		Emulator.start();
		// A strip of two 4x4 frames: red, then blue.
		BufferedImage strip = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 4; y++) {
				strip.setRGB(x, y, x < 4 ? 0xFF0000 : 0x0000FF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(strip, "png", png);
		Sprite[] frames = new Sprite(png.toByteArray()).split(2);

		Image screen = Image.createImage(16, 16);
		Graphics g = screen.getGraphics();
		g.setClip(0, 0, 4, 16);
		frames[1].draw(g, 2, 2);

		assertEquals(0, g.getClipX());
		assertEquals(0, g.getClipY());
		assertEquals(4, g.getClipWidth());
		assertEquals(16, g.getClipHeight());
		int[] row = new int[16];
		screen.getRGB(row, 0, 16, 0, 3, 16, 1);
		assertEquals(0xFFFFFF, row[1] & 0xFFFFFF);
		assertEquals(0x0000FF, row[2] & 0xFFFFFF);
		assertEquals(0x0000FF, row[3] & 0xFFFFFF);
		// The rest of the frame lies outside the clip.
		assertEquals(0xFFFFFF, row[4] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[5] & 0xFFFFFF);
	}
}
