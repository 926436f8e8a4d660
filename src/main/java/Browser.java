import javax.microedition.io.ConnectionNotFoundException;

/**
 * Hands a link to the phone's browser.
 */
public final class Browser {
	/**
	 * Asks the phone to open url through the MIDlet. Some phones only open it once the MIDlet has
	 * exited, which is why GameCanvas ends its loop after a successful call. Throws when the phone
	 * cannot handle the link.
	 */
	public static void open(String url) throws ConnectionNotFoundException {
		GameCanvas.midlet.platformRequest(url);
	}
}
