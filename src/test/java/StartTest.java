import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up and a new profile, as a player meets them. */
public class StartTest {
	@Test
	public void startsAndCreatesAProfile() throws Exception {
		Phone.start();
		assertSame(GameCanvas.texts[30], GameCanvas.currentMenu.title);
		Phone.toProfiles();
		assertEquals(3, GameCanvas.currentMenu.itemCount());
		assertTrue(Profile.profiles[0].empty);
		// an empty name is refused with its notice, and back returns to the entry
		Phone.press(Phone.SELECT);
		Phone.pageThrough();
		assertEquals(4, GameCanvas.currentMenu.type);
		Phone.press(Phone.SELECT);
		assertEquals(GameCanvas.texts[89], GameCanvas.currentMenu.items[0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, GameCanvas.currentMenu.type);
		Phone.type("2233");
		assertEquals("Be", TextInput.text());
		Phone.press(Phone.SELECT);
		// select on a page still being typed out finishes the text; the next select moves on
		Menu created = GameCanvas.currentMenu;
		assertTrue(GameCanvas.instance.typing);
		Phone.press(Phone.SELECT);
		assertSame(created, GameCanvas.currentMenu);
		assertFalse(GameCanvas.instance.typing);
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
		assertFalse(Profile.profiles[0].empty);
		assertEquals("Be", GameCanvas.profile.name);
		// a text longer than its page stops typing at the end of the first page, unscrolled
		Phone.choose(GameCanvas.texts[12]);
		assertEquals(3, GameCanvas.currentMenu.type);
		Phone.waitUntil(() -> !GameCanvas.instance.typing);
		assertEquals(0, GameCanvas.currentMenu.selection);
	}
}
