import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** With the soft keys reversed, the right one selects and the left one goes back. */
public class SoftkeysReversedTest {
	@Test
	public void rightSelectsAndLeftGoesBack() throws Exception {
		Phone.start("Glu-Softkey-Reverse: true");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil(() -> GameCanvas.state == 2);
		Phone.press('0');
		Phone.waitUntil(() -> GameCanvas.currentMenu == GameCanvas.profileMenu);
		Phone.press(Phone.RIGHT_SOFT);
		pageThrough();
		assertEquals(4, GameCanvas.currentMenu.type);
		// in the name entry the back key deletes a letter
		Phone.type("2233");
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("B", TextInput.text());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("B", GameCanvas.profile.name);
		pageThrough();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
		Phone.press(Phone.LEFT_SOFT);
		assertSame(GameCanvas.quitMenu, GameCanvas.currentMenu);
	}

	// Phone.pageThrough with the right soft key
	private static void pageThrough() throws Exception {
		for (int i = 0; i < 20 && GameCanvas.currentMenu.type == 3; i++) {
			Phone.press(Phone.RIGHT_SOFT);
		}
	}
}
