import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The texts the JAD names: the text table of a locale other than English, and a link entry whose
 * text is left empty.
 */
public class JadTextsTest {
	private static final String QUESTION = "Sound on, xx?";

	@BeforeClass
	public static void startInLocaleXx() throws Exception {
		// xx.dat, beside the test classes: lang.dat with the sound question in other words
		DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/lang.dat"));
		String[] texts = new String[in.readInt()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = in.readUTF();
		}
		in.close();
		texts[30] = QUESTION;
		File folder = new File(JadTextsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File file = new File(folder, "xx.dat");
		file.deleteOnExit();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(texts.length);
		for (int i = 0; i < texts.length; i++) {
			out.writeUTF(texts[i]);
		}
		out.close();
		Phone.start("Glu-Locale: xx", "Glu-Wap-Menu: More games", "Glu-Wap-Type: push", "Glu-Wap-Text: ",
				"Glu-Wap-URL: http://example.com/games", "Glu-Wap-Confirm: Open the web page?");
	}

	@Test
	public void theLocalesTextTableIsLoaded() throws Exception {
		assertEquals("xx", GameCanvas.localeCode);
		assertEquals(QUESTION, GameCanvas.currentMenu.title);
	}

	@Test
	public void anEmptyLinkTextIsAnEmptyPage() throws Exception {
		assertArrayEquals(new String[] {""}, GameCanvas.wapMenu.items);
	}
}
