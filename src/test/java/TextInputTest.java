/*
 * Drives TextInput.poll directly, one frame per call, by setting the key code and latched bits as
 * GameCanvas would, and checks multi-tap letters and deleting with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class TextInputTest {
	@Before
	public void setUp() {
		Emulator.start();
		GameFont.load(Menu.fonts[4]);
		GameCanvas.clearKeys();
		TextInput.reset(null, 4);
	}

	// One frame with keyCode pressed, as GameCanvas.keyPressed latches it.
	private static String press(int keyCode, int bits) {
		GameCanvas.lastKeyCode = keyCode;
		GameCanvas.keysLatched = bits;
		return TextInput.poll();
	}

	@Test
	public void keypadLettersByMultiTap() {
		press('2', 1);
		press('2', 1);
		// Changing key commits the letter and starts a new one; only the first letter is a
		// capital, so the result is "Bdj".
		press('3', 512);
		press('5', 16);
		assertEquals("Bdj", TextInput.text());
		assertEquals(3, TextInput.length);
	}

	@Test
	public void rightSoftKeyDeletesAndConsumesTheKey() {
		press('4', 4);
		press('6', 8);
		// A delete returns null and clears keysLatched, so that GameCanvas does not also treat the
		// key as back.
		assertNull(press(-7, 128));
		assertEquals("G", TextInput.text());
		assertEquals(1, TextInput.length);
		assertEquals(0, GameCanvas.keysLatched);
		press(-7, 128);
		assertEquals("", TextInput.text());
		// With nothing left to delete the key stays for GameCanvas's back handler.
		press(-7, 128);
		assertEquals(128, GameCanvas.keysLatched);
	}
}
