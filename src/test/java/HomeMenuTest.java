import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The home menu's jobs, one program start for all: each test starts and ends on the home menu of
 * the profile "Be" (the delete test, last, ends on the profile slots).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeMenuTest {
	private static String[] texts;

	@BeforeClass
	public static void startWithAProfile() throws Exception {
		Phone.start();
		Phone.toProfiles();
		Phone.newProfile("2233");
		texts = GameCanvas.texts;
	}

	private static void back() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
	}

	private static void assertMenu(int type, String title) {
		assertEquals(type, GameCanvas.currentMenu.type);
		assertEquals(title, GameCanvas.currentMenu.title);
	}

	@Test
	public void a_rankingTableTurnsItsColumns() throws Exception {
		Phone.choose(texts[20]);
		assertMenu(9, texts[20]);
		int game = GameCanvas.selectedGameId;
		Phone.press(Phone.RIGHT);
		assertNotEquals(game, GameCanvas.selectedGameId);
		back();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}

	@Test
	public void b_profileMenuShowsEachPage() throws Exception {
		Phone.choose(texts[14]);
		assertSame(GameCanvas.profileOptionsMenu, GameCanvas.currentMenu);
		Phone.choose(texts[9]);
		assertMenu(6, texts[9]);
		int month = GameCanvas.calMonth;
		Phone.press(Phone.LEFT);
		assertEquals((month + 11) % 12, GameCanvas.calMonth);
		back();
		Phone.choose(texts[10]);
		assertMenu(7, texts[10]);
		back();
		Phone.choose(texts[19]);
		assertMenu(7, texts[19]);
		back();
		Phone.choose(texts[11]);
		assertMenu(13, texts[11]);
		back();
		// no game played yet: the report says so
		Phone.choose(texts[28]);
		assertEquals(3, GameCanvas.currentMenu.type);
		assertEquals(texts[145], GameCanvas.currentMenu.items[0]);
		// the frame that ends the typing resets the keys: back once the page is typed out
		Phone.waitUntil(() -> !GameCanvas.instance.typing);
		back();
		assertSame(GameCanvas.profileOptionsMenu, GameCanvas.currentMenu);
		back();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}

	// Manage is the profile menu's last item: up from the first.
	private static void manage() throws Exception {
		Phone.press(Phone.UP);
		Phone.choose(texts[18]);
	}

	@Test
	public void c_renameTakesANewName() throws Exception {
		Phone.choose(texts[14]);
		manage();
		Phone.choose(texts[212]);
		assertMenu(4, texts[78]);
		Phone.type("2 22");
		Phone.press(Phone.SELECT);
		assertEquals("Ab", GameCanvas.profile.name);
		assertSame(GameCanvas.profile, Profile.profiles[0]);
		Phone.pageThrough();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}

	@Test
	public void d_soundMenuTogglesSoundAndVibration() throws Exception {
		Phone.choose(texts[5]);
		Menu menu = GameCanvas.currentMenu;
		assertSame(GameCanvas.soundMenu, menu);
		// the sound question was answered no
		assertFalse(GameCanvas.soundOn);
		assertSame(texts[23], menu.items[0]);
		toggle();
		assertTrue(GameCanvas.soundOn);
		assertSame(texts[22], menu.items[0]);
		// vibration on turns sound off
		Phone.press(Phone.DOWN);
		toggle();
		assertTrue(GameCanvas.vibrationOn);
		assertFalse(GameCanvas.soundOn);
		assertSame(texts[24], menu.items[1]);
		assertSame(texts[23], menu.items[0]);
		toggle();
		assertFalse(GameCanvas.vibrationOn);
		assertSame(texts[25], menu.items[1]);
		back();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}

	// The menu ignores a toggle within 300 ms of the one before.
	private static void toggle() throws Exception {
		Thread.sleep(300);
		Phone.press(Phone.SELECT);
	}

	@Test
	public void e_helpPagesThrough() throws Exception {
		Phone.choose(texts[35]);
		assertMenu(2, texts[35]);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.currentMenu.selection);
		back();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}

	@Test
	public void f_aboutShowsTheVersionOfTheJad() throws Exception {
		Phone.choose(texts[33]);
		assertMenu(2, texts[33]);
		assertEquals(texts[1], GameCanvas.currentMenu.items[0]);
		assertTrue(String.join("\n", GameCanvas.currentMenu.items).contains("1.0.0"));
		back();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}

	@Test
	public void g_deleteAsksFirst() throws Exception {
		Phone.choose(texts[14]);
		manage();
		Phone.choose(texts[214]);
		assertMenu(12, texts[214]);
		// no is preselected, and goes home
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
		assertFalse(Profile.profiles[0].empty);
		Phone.choose(texts[14]);
		manage();
		Phone.choose(texts[214]);
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		assertTrue(Profile.profiles[0].empty);
		assertSame(GameCanvas.profileMenu, GameCanvas.currentMenu);
	}
}
