import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The paths the optional JAD properties open, all set in one start: the language chooser, the
 * time-zone menu, double buffering, the pause screen on hideNotify, and the link entry with its
 * confirm (last: opening the link ends the program).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JadOptionsTest {
	private static final String URL = "http://example.com/games";
	private static String requested = "";

	@BeforeClass
	public static void startWithTheOptions() throws Exception {
		// the emulator reports a platformRequest as a message
		org.microemu.app.ui.Message.addListener((level, title, text, error) -> requested += text);
		Phone.start("Glu-Locale: multi", "Glu-Timezone-Option: 2", "Glu-Use-Double-Buffer: true",
				"Glu-Ignore-Notify: false", "Glu-Wap-Menu: More games", "Glu-Wap-Type: push",
				"Glu-Wap-Text: More games on the web", "Glu-Wap-URL: " + URL, "Glu-Wap-Confirm: Open the web page?");
	}

	@Test
	public void a_languageChooserComesFirst() throws Exception {
		assertSame(GameCanvas.languageMenu, GameCanvas.currentMenu);
		assertNull(GameCanvas.currentMenu.title);
		// multi.dat ships one language
		assertArrayEquals(new String[] {"English"}, GameCanvas.currentMenu.items);
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.texts[30], GameCanvas.currentMenu.title);
	}

	@Test
	public void b_timeZoneMenuFollowsTheSoundQuestion() throws Exception {
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> GameCanvas.currentMenu == GameCanvas.timeZoneMenu);
		Phone.choose("CST");
		assertEquals("CST", GameCanvas.currentCalendar().getTimeZone().getID());
		Phone.waitUntil(() -> GameCanvas.state == 2);
		Phone.press('0');
		Phone.waitUntil(() -> GameCanvas.currentMenu == GameCanvas.profileMenu);
		Phone.newProfile("2233");
	}

	@Test
	public void c_doubleBufferShowsTheFrame() throws Exception {
		assertTrue(GameCanvas.doubleBuffer);
		Image image = Image.createImage(128, 160);
		GameCanvas.instance.paint(image.getGraphics());
		int[] pixels = new int[128 * 160];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
		int background = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) == 0x1A4A68) {
				background++;
			}
		}
		// the menu's background fills most of the screen
		assertTrue(background > pixels.length / 2);
	}

	@Test
	public void d_hidingPausesAndZeroResumes() throws Exception {
		GameCanvas.instance.hideNotify();
		Phone.waitUntil(() -> GameCanvas.state == 4);
		Phone.press('0');
		assertEquals(10, GameCanvas.state);
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}

	@Test
	public void e_linkEntryAsksThenOpensTheLink() throws Exception {
		assertEquals("More games", GameCanvas.homeMenu.items[1]);
		Phone.choose("More games");
		assertEquals(14, GameCanvas.currentMenu.type);
		assertEquals("Open the web page?", GameCanvas.currentMenu.title);
		// no is preselected, and goes home
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
		Phone.choose("More games");
		Phone.press(Phone.UP);
		// the game loop ends with this key: no frames follow
		GameCanvas.instance.lastKeyPress = 0;
		GameCanvas.instance.keyPressed(Phone.SELECT);
		Phone.waitUntil(() -> !GameCanvas.running && requested.contains(URL));
	}
}
