/**
 * Stand-in for an optional add-on that this program does not ship. The hub asks it whether the
 * add-on is there and for its labels; the answer is always no, so the hub shows its own menus and
 * handles the link prompt itself.
 */
public final class Extras {
	// Never set: without the add-on nothing takes over the link prompt.
	public static boolean active = false;

	public static boolean isAvailable() {
		return false;
	}

	// The add-on's value for key (GameCanvas compares get(4) with the home entries); none here.
	public static Object get(int key) {
		return null;
	}
}
