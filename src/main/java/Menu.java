/**
 * A page of the hub: a title, a list of items and the page type that says how GameCanvas lays it
 * out and handles its keys. Types: 0 home and pause lists, 1 option lists, 2 titled text pages, 3
 * text pages in a white box, 4 and 8 name entry, 5 results, 6 calendar, 7 progress graphs, 9
 * ranking table, 10 profile slots, 11 titled page without a box, 12 delete confirm, 13 score
 * table, 14 link prompt.
 */
public final class Menu {
	/**
	 * Per type, the width the items are laid out in (text pages are wrapped to it); GameCanvas
	 * sets 0-6, 8 and 13 from the screen width, the others keep these 128-pixel values.
	 */
	public static int[] widths = {121, 121, 121, 107, 121, 107, 121, 121, 121, 121, 121, 121, 121, 108, 121};
	/**
	 * Per type, the GameFont font of the items: light font 2 on the dark list screens (0, 1, 2),
	 * dark font 0 in the white boxes and fields.
	 */
	public static int[] fonts = {2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Per type, whether GameCanvas draws the title above the items. Text pages in a box (3, 5)
	 * have no room above them, and types 6, 7, 9-14 draw their title in the header image or
	 * inside their box themselves.
	 */
	public static boolean[] titled = {true, true, true, false, true, false, false, false, true, false, false, false, false,
			false, false};
	public String title;
	public String[] items;
	public int type;
	// The highlighted item, or the top line of a text page.
	public int selection;
	// The page that back returns to, and the page that select opens (null: handled by type).
	public Menu back;
	public Menu next;
	// False for the types whose items are placeholders or drawn by the type's own code.
	public boolean itemsVisible;

	public Menu(String title, String[] items, int type) {
		this.title = title;
		this.items = items;
		this.type = type;
		itemsVisible = type != 6 && type != 7 && type != 9 && type != 10 && type != 12 && type != 14;
	}

	public int itemCount() {
		return items.length;
	}

	/**
	 * Replaces the selected item's text (the sound menu flips its on/off labels this way).
	 */
	public void setSelectedItem(String s) {
		items[selection] = s;
	}
}
