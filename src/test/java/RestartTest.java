import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Exit, a restart that finds the saved profile again, the name checks at a second slot, choosing
 * the saved profile, and the cheat profile's "sleep" (the cheats property is set; the cheat entry
 * shows only for the cheat profile chosen from the slots). One program start, then one restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest {
	private static String[] texts;

	@BeforeClass
	public static void startWithTheCheatProfile() throws Exception {
		Phone.start("Glu-Cheats-Enable: true");
		Phone.toProfiles();
		// C-h-e-a-t on the keypad
		Phone.newProfile("222443328");
		texts = GameCanvas.texts;
	}

	@Test
	public void a_exitAsksAndEnds() throws Exception {
		assertEquals("Cheat", GameCanvas.profile.name);
		Phone.choose(texts[7]);
		assertSame(GameCanvas.quitMenu, GameCanvas.currentMenu);
		// no is preselected, and goes home
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
		// back on the home menu asks too
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.quitMenu, GameCanvas.currentMenu);
		Phone.press(Phone.UP);
		// the game loop ends with this key: no frames follow
		GameCanvas.instance.lastKeyPress = 0;
		GameCanvas.instance.keyPressed(Phone.SELECT);
		Phone.waitUntil(() -> !GameCanvas.running);
	}

	@Test
	public void b_aRestartFindsTheSavedProfile() throws Exception {
		// The emulator keeps its record stores in memory for as long as it runs: start the MIDlet
		// again as its launcher does. A phone starts with fresh classes; forget what they hold.
		for (int i = 0; i < 3; i++) {
			Profile.delete(i);
		}
		GameCanvas.currentMenu = null;
		GameCanvas.state = -1;
		Main before = Main.instance;
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.waitUntil(() -> GameCanvas.state == 10 && GameCanvas.currentMenu != null);
		assertTrue(Main.instance != before);
		Phone.toProfiles();
		assertFalse(Profile.profiles[0].empty);
		assertEquals("Cheat", Profile.profiles[0].name);
	}

	@Test
	public void c_aNameInUseIsRefusedInAnyCase() throws Exception {
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.pageThrough();
		Phone.type("222443328");
		Phone.press(Phone.SELECT);
		assertEquals(texts[90], String.join(" ", GameCanvas.currentMenu.items));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, GameCanvas.currentMenu.type);
		// typed names have a capital first letter only; a saved name may differ in case
		Profile.profiles[0].name = "CHEAT";
		Phone.type("222443328");
		Phone.press(Phone.SELECT);
		assertEquals(texts[90], String.join(" ", GameCanvas.currentMenu.items));
		assertTrue(Profile.profiles[1].empty);
		// back to the entry, its notice and the slots
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.profileMenu, GameCanvas.currentMenu);
	}

	@Test
	public void d_choosingTheSavedProfileGreets() throws Exception {
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		assertSame(Profile.profiles[0], GameCanvas.profile);
		String greeting = String.join(" ", GameCanvas.currentMenu.items);
		assertTrue(greeting, greeting.contains("CHEAT"));
		Phone.pageThrough();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}

	@Test
	public void e_theCheatProfileSleepsADay() throws Exception {
		Calendar today = GameCanvas.profile.today;
		long before = today.getTime().getTime();
		// the cheat entry stands where About was
		Phone.choose(GameCanvas.cheatName);
		Phone.choose("sleep");
		assertEquals(86400000L, today.getTime().getTime() - before);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}
}
