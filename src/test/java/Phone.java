import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Starts the program as a phone would: MicroEmulator's headless launcher loads Main from the
 * class path with the project's JAD and a 128x160 screen, and the record stores in memory.
 * Keys go to the canvas as the emulator sends them. One program a JVM: surefire forks a JVM for
 * each test class.
 */
public final class Phone {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int SELECT = -5;

	private Phone() {
	}

	/**
	 * Starts Main with game.jad plus the given "Name: value" lines, and waits for the first
	 * menu (the sound question, or the language chooser).
	 */
	public static void start(String... properties) throws Exception {
		System.setProperty("java.awt.headless", "true");
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write(new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8"));
		for (String line : properties) {
			out.write(line + "\n");
		}
		out.close();
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160",
				"--propertiesjad", jad.getPath(), "Main"});
		waitUntil(() -> GameCanvas.state == 10 && GameCanvas.currentMenu != null);
	}

	/** Answers the sound question, passes the title screen and waits for the profile slots. */
	public static void toProfiles() throws Exception {
		press(SELECT);
		waitUntil(() -> GameCanvas.state == 2);
		press('0');
		waitUntil(() -> GameCanvas.state == 10 && GameCanvas.currentMenu != null
				&& GameCanvas.currentMenu.title == GameCanvas.texts[21]);
	}

	/** Creates a profile in the selected slot and waits for the home menu. */
	public static void newProfile(String keys) throws Exception {
		press(SELECT);
		pageThrough();
		type(keys);
		press(SELECT);
		pageThrough();
		waitUntil(() -> GameCanvas.currentMenu == GameCanvas.homeMenu);
	}

	/** Types digits on the keypad; a space waits, so that the next press of a key starts a letter. */
	public static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			if (keys.charAt(i) == ' ') {
				Thread.sleep(1100);
			} else {
				press(keys.charAt(i));
			}
		}
	}

	/** Presses select on text pages (type 3) until another menu shows. */
	public static void pageThrough() throws Exception {
		for (int i = 0; i < 20 && GameCanvas.currentMenu.type == 3; i++) {
			press(SELECT);
		}
	}

	/** Moves to the item with this label and selects it. */
	public static void choose(String label) throws Exception {
		Menu menu = GameCanvas.currentMenu;
		for (int i = 0; i < 30 && !label.equals(menu.items[menu.selection]); i++) {
			press(DOWN);
		}
		if (!label.equals(menu.items[menu.selection])) {
			throw new AssertionError(label + " is not in " + menu.title);
		}
		press(SELECT);
	}

	/** One key press and release, with time for the game loop to handle it. */
	public static void press(int keyCode) throws Exception {
		GameCanvas canvas = GameCanvas.instance;
		waitUntil(() -> GameCanvas.phase == -1 && GameCanvas.state != 3);
		canvas.lastKeyPress = 0;
		// The loop clears the keys right after each update: press just after a frame ends, so that
		// the next update sees the key.
		int last = GameCanvas.frameCounter;
		while (GameCanvas.frameCounter == last) {
			Thread.sleep(2);
		}
		Thread.sleep(5);
		int frame = GameCanvas.frameCounter;
		canvas.keyPressed(keyCode);
		waitUntil(() -> GameCanvas.frameCounter > frame + 1);
		canvas.keyReleased(keyCode);
		waitUntil(() -> GameCanvas.frameCounter > frame + 3);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for the condition. */
	public static void waitUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + GameCanvas.state + ", menu "
						+ (GameCanvas.currentMenu == null ? null : GameCanvas.currentMenu.title));
			}
			Thread.sleep(20);
		}
	}
}
