import javax.microedition.lcdui.Graphics;

/**
 * Fills polygons, which MIDP 2.0 Graphics cannot (it has fillTriangle only).
 */
public final class PolygonRenderer {
	/**
	 * Fills the closed polygon of the points (xs[xOffset + i], ys[yOffset + i]) in the current
	 * colour; the offsets are where the points start in the arrays (GameScreen passes 0, 0), and
	 * the points run to the end of the shorter array. The outline may be concave. A pixel is
	 * filled when its centre lies inside by the even-odd rule, so a rectangle's outline fills the
	 * same pixels as fillRect of that rectangle. Each row is drawn as fillRect spans.
	 */
	public static void fill(Graphics g, int[] xs, int xOffset, int[] ys, int yOffset) {
		int n = Math.min(xs.length - xOffset, ys.length - yOffset);
		int minY = ys[yOffset];
		int maxY = minY;
		for (int i = 1; i < n; i++) {
			minY = Math.min(minY, ys[yOffset + i]);
			maxY = Math.max(maxY, ys[yOffset + i]);
		}
		int[] crossings = new int[n];
		for (int y = minY; y < maxY; y++) {
			// Where the edges cross the row's centre line y + 1/2, in 1/65536 pixel. An edge
			// counts from its upper end up to but not including its lower end, so a vertex
			// shared by two edges is counted once and horizontal edges never.
			int count = 0;
			for (int i = 0; i < n; i++) {
				int j = i + 1 == n ? 0 : i + 1;
				int x0 = xs[xOffset + i];
				int y0 = ys[yOffset + i];
				int x1 = xs[xOffset + j];
				int y1 = ys[yOffset + j];
				if (y0 <= y && y1 > y || y1 <= y && y0 > y) {
					long along = (long) (2 * (y - y0) + 1) * ((long) (x1 - x0) << 16) / (2 * (y1 - y0));
					int x = (int) (((long) x0 << 16) + along);
					// Insertion sort, left to right.
					int k = count++;
					while (k > 0 && crossings[k - 1] > x) {
						crossings[k] = crossings[k - 1];
						k--;
					}
					crossings[k] = x;
				}
			}
			// Pixels whose centre lies between a pair of crossings: from the first centre at or
			// right of the left crossing to the last one left of the right crossing.
			for (int k = 0; k + 1 < count; k += 2) {
				int left = crossings[k] + 32767 >> 16;
				int right = crossings[k + 1] + 32767 >> 16;
				g.fillRect(left, y, right - left, 1);
			}
		}
	}
}
