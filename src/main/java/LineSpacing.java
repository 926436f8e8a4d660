/**
 * Extra pixels between text rows, per font (the fonts of GameFont). A menu row is the font height
 * plus this gap; with the small device font (12 px on MicroEmulator) rows are 14 px, so a text page
 * of type 3 shows 57 / 14 = 4 rows.
 */
public final class LineSpacing {
	public static int[] gaps = {2, 2, 2, 2};
}
