import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or one frame of a strip of equal frames laid side by side in one image.
 */
public final class Sprite {
	// The size of the frame.
	public int width;
	public int height;
	// The whole image, and where the frame starts in it.
	private Image image;
	private int frameX;

	/**
	 * A sprite of a whole PNG image.
	 */
	public Sprite(byte[] png) {
		image = Image.createImage(png, 0, png.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * A copy of src's frame turned by a MIDP transform (3 ROT180, 5 ROT90, 6 ROT270, as in
	 * javax.microedition.lcdui.game.Sprite); width and height swap for 5 and 6.
	 */
	public Sprite(Sprite src, int transform) {
		image = Image.createImage(src.image, src.frameX, 0, src.width, src.height, transform);
		width = image.getWidth();
		height = image.getHeight();
	}

	private Sprite(Image image, int frameX, int width, int height) {
		this.image = image;
		this.frameX = frameX;
		this.width = width;
		this.height = height;
	}

	/**
	 * The n frames of this strip, each width / n wide, left to right. They share the image.
	 */
	public Sprite[] split(int n) {
		Sprite[] frames = new Sprite[n];
		int frameWidth = width / n;
		for (int i = 0; i < n; i++) {
			frames[i] = new Sprite(image, frameX + i * frameWidth, frameWidth, height);
		}
		return frames;
	}

	/**
	 * Draws the frame with its top-left corner at (x, y). drawRegion shows only the frame and
	 * leaves the caller's clip as it is, so a clip set by the caller still cuts the frame.
	 */
	public void draw(Graphics g, int x, int y) {
		drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the whole image with its top-left corner at (x, y), other frames of a strip included.
	 */
	public void drawDirect(Graphics g, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the frame placed by a Graphics anchor (3 centres it on (x, y)).
	 */
	public void drawAnchored(Graphics g, int x, int y, int anchor) {
		g.drawRegion(image, frameX, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, anchor);
	}
}
