import javax.microedition.lcdui.Graphics;

/**
 * Name entry on the phone keypad (menu types 4 and 8), by multi-tap: each digit key holds a few
 * characters, and pressing the same key again within a second replaces the last character by the
 * key's next one. The first character of the name is a capital. GameCanvas calls poll() once a
 * frame while the entry is shown; poll reads that frame's key from GameCanvas.lastKeyCode and
 * keysLatched, before GameCanvas clears them at the end of the frame.
 */
public final class TextInput {
	// Characters of the keys 0 to 9.
	private static final String[] KEYS = {" 0", ".-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
	// A second press of the same key within this time cycles the last character.
	private static final int MULTI_TAP_MS = 1000;
	// The number of characters entered.
	public static int length;
	private static StringBuffer text = new StringBuffer();
	private static int menuType;
	// The key of the last character typed (0 once another key ends it) and when it was pressed.
	private static int lastKey;
	private static long lastKeyTime;

	/**
	 * Starts an entry holding initial (null for none) for a menu of menuType, whose width and
	 * font bound the name.
	 */
	public static void reset(String initial, int type) {
		text = new StringBuffer();
		if (initial != null) {
			text.append(initial);
		}
		length = text.length();
		menuType = type;
		lastKey = 0;
	}

	public static String text() {
		return text.toString();
	}

	/**
	 * Handles this frame's key. A digit types (see the class comment). The back soft key (bit 128,
	 * the right soft key unless the soft keys are swapped, or the back key) deletes the last
	 * character and consumes the key, so that GameCanvas goes back only from an empty entry.
	 * Select or the confirm soft key (bits 16 and 64) returns the text, "" included, except while
	 * it equals the default name text, for which GameCanvas shows no confirm key. Returns null
	 * until then.
	 */
	public static String poll() {
		int key = GameCanvas.lastKeyCode;
		// Keys '0'-'9'; '5' also latches select (16), which must not confirm here.
		if (key >= 48 && key <= 57) {
			type(key);
			GameCanvas.clearKeys();
			return null;
		}
		if ((GameCanvas.keysLatched & 128) != 0) {
			if (length > 0) {
				text.setLength(--length);
				lastKey = 0;
				GameCanvas.clearKeys();
			}
			return null;
		}
		if ((GameCanvas.keysLatched & (16 | 64)) != 0) {
			GameCanvas.clearKeys();
			if (length == 0 || GameCanvas.nameChanged()) {
				return text();
			}
		}
		return null;
	}

	// Types the key's next character, or its first one as a new character.
	private static void type(int key) {
		String chars = KEYS[key - 48];
		long now = System.currentTimeMillis();
		boolean cycle = key == lastKey && now - lastKeyTime < MULTI_TAP_MS && length > 0;
		int index = 0;
		if (cycle) {
			index = (chars.indexOf(Character.toLowerCase(text.charAt(length - 1))) + 1) % chars.length();
			text.setLength(--length);
		}
		char c = chars.charAt(index);
		if (length == 0) {
			c = Character.toUpperCase(c);
		}
		text.append(c);
		// A new character that would not fit the field is dropped. A cycled one replaces a character
		// of about its width, which the margin of 6 pixels absorbs.
		if (!cycle && GameFont.width(Menu.fonts[menuType], text.toString()) > fieldWidth() - 6) {
			text.setLength(length);
			lastKey = 0;
			return;
		}
		length++;
		lastKey = key;
		lastKeyTime = now;
	}

	private static int fieldWidth() {
		return Menu.widths[menuType] - 8;
	}

	/**
	 * Draws the entry field centred on x with its top at y: a white box holding the text and a
	 * blinking caret after it.
	 */
	public static void draw(Graphics g, int x, int y) {
		int font = Menu.fonts[menuType];
		int w = fieldWidth();
		int h = GameFont.heights[font] + 4;
		GameCanvas.drawBox(g, x - (w >> 1), y - 2, w, h, 0xFFFFFF);
		String s = text();
		GameFont.draw(font, g, s, x, y, Graphics.TOP | Graphics.HCENTER);
		if (GameCanvas.frameCounter / 4 % 2 == 0) {
			g.setColor(0);
			int caretX = x + (GameFont.width(font, s) >> 1) + 1;
			g.fillRect(caretX, y, 1, GameFont.heights[font]);
		}
	}
}
