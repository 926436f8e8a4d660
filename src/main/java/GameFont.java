import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The program's four fonts, drawn with the phone's own fonts (BaseCanvas.fontSets): 0 body text,
 * 1 titles, 2 small light text, 3 large digits. Like bitmap fonts each has its own colour, dark
 * for 0 and 3, white for 1 and 2, whatever colour the Graphics holds: callers pick the font by the
 * background (font 2 on the dark menu screens, font 0 in the white boxes).
 */
public final class GameFont {
	// Per font: line height, height of the characters above the baseline, width of a digit.
	public static int[] heights = new int[BaseCanvas.fontSets.length];
	public static int[] ascents = new int[BaseCanvas.fontSets.length];
	public static int[] charWidths = new int[BaseCanvas.fontSets.length];
	private static final int[] COLORS = {0x000000, 0xFFFFFF, 0xFFFFFF, 0x000000};
	private static Font[] fonts = new Font[BaseCanvas.fontSets.length];

	/**
	 * Takes the device font for font and fills its heights, ascents and charWidths.
	 */
	public static void load(int font) {
		int[] set = BaseCanvas.fontSets[font];
		Font f = Font.getFont(set[0], set[1], set[2]);
		fonts[font] = f;
		heights[font] = f.getHeight();
		ascents[font] = f.getBaselinePosition();
		// Digits are drawn one per charWidths step (GameScreen), so this is a digit's width.
		charWidths[font] = f.charWidth('0');
	}

	public static int width(int font, String s) {
		return fonts[font].stringWidth(s);
	}

	/**
	 * Draws s in font at (x, y) placed by a Graphics anchor (3, 6, 17, 20, 33 are used).
	 * Graphics.drawString refuses VCENTER, so a vertically centred string is moved up by half the
	 * line height and drawn from its top. The colour of g is left as it was.
	 */
	public static void draw(int font, Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= heights[font] >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		int color = g.getColor();
		g.setFont(fonts[font]);
		g.setColor(COLORS[font]);
		g.drawString(s, x, y, anchor);
		g.setColor(color);
	}
}
