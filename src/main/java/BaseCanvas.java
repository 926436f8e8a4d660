import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The phone side of the hub canvas: a full-screen Canvas that knows the screen size, the soft-key
 * codes, the device fonts, the sounds and the vibrator. GameCanvas extends it and does the rest.
 */
public abstract class BaseCanvas extends Canvas {
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * One entry per font that GameFont loads, as {face, style, size} of javax.microedition.lcdui.Font:
	 * 0 body text, 1 titles, 2 small light text, 3 large digits. The colour of each font is GameFont's.
	 */
	public static final int[][] fontSets = {
			{Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL},
			{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL},
			{Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL},
			{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE}};
	/**
	 * Key codes of the phone's back key and soft keys; the JAD properties Glu-Back-Key-Code,
	 * Glu-Left-Key-Code and Glu-Right-Key-Code override them. -6 and -7 are the soft keys of Nokia,
	 * Sony Ericsson and MicroEmulator's devices. The back key defaults to -8, the clear (C) key of
	 * Nokia and Sony Ericsson keypads and MicroEmulator's backspace button: a key of its own that
	 * goes back even when the soft keys are swapped. A back code of -7 would add nothing, since the
	 * right soft key already goes back through rightSoftKeyCode. During name entry both delete a
	 * character (TextInput).
	 */
	protected int backKeyCode = -8;
	protected int leftSoftKeyCode = -6;
	protected int rightSoftKeyCode = -7;
	// The canvas, for setLabel.
	private static BaseCanvas canvas;
	// The one sound player at a time (phones often allow no more), the sound it holds, and
	// whether audioCommand(1) interrupted it so that audioCommand(2) starts it again.
	private static Player player;
	private static int playerId = -1;
	private static boolean interrupted;

	protected BaseCanvas() {
		canvas = this;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	// GameCanvas paints everything; this only completes the Canvas.
	protected void paint(Graphics g) {
	}

	/**
	 * Sound control: 0 initialises (drops any player), 1 stops the sound playing, 2 starts again
	 * the sound that 1 stopped, when sound is still on. Returns 0 when the phone refused, so the
	 * caller can try again on the next frame, else 1.
	 */
	public static int audioCommand(int cmd) {
		try {
			switch (cmd) {
				case 0:
					close();
					break;
				case 1:
					if (player != null && player.getState() == Player.STARTED) {
						player.stop();
						interrupted = true;
					}
					break;
				case 2:
					if (interrupted && GameCanvas.soundOn && player != null) {
						player.start();
					}
					interrupted = false;
					break;
				default:
					break;
			}
			return 1;
		} catch (Throwable ex) {
			// Media may be missing or refuse (MicroEmulator without a sound device): never let
			// sound stop the game.
			return 0;
		}
	}

	/**
	 * cmd 3 plays sound id (0 menu music, looping; 1 low-score jingle; 3 click; 4 correct; 5
	 * wrong; 6 good-score jingle) and sets GameCanvas.currentSound to id once it has started; the
	 * music is not restarted while it already plays. cmd 4 only loads sound id, so that it starts
	 * at once later. Nothing happens while sound is off.
	 */
	public static void playAudio(int cmd, int id) {
		if (!GameCanvas.soundOn) {
			return;
		}
		try {
			if (cmd == 3) {
				if (player == null || playerId != id || id != 0 && player.getState() == Player.STARTED) {
					load(id);
				}
				// A player at its end starts from the beginning again.
				player.start();
				interrupted = false;
				GameCanvas.currentSound = id;
			} else if (cmd == 4) {
				load(id);
			}
		} catch (Throwable ex) {
			// No sound then; GameCanvas sees currentSound unchanged.
		}
	}

	// Replaces the player by one for "/sound<id>.wav".
	private static void load(int id) throws Exception {
		close();
		String name = new StringBuffer().append("/sound").append(id).append(".wav").toString();
		InputStream in = BaseCanvas.class.getResourceAsStream(name);
		Player p = Manager.createPlayer(in, "audio/x-wav");
		if (id == 0) {
			p.setLoopCount(-1);
		}
		p.prefetch();
		player = p;
		playerId = id;
	}

	private static void close() {
		if (player != null) {
			player.close();
		}
		player = null;
		playerId = -1;
		interrupted = false;
	}

	/**
	 * Vibrates for ms milliseconds, when vibration is on and the phone has it; 0 stops.
	 */
	public static void vibrate(int ms) {
		if (ms > 0 && (!GameCanvas.vibrationOn || GameCanvas.noVibration)) {
			return;
		}
		GameCanvas.display.vibrate(ms);
	}

	/**
	 * Slot 1 is the canvas title, which the phone shows where full-screen mode leaves it room
	 * (task lists, some status bars); GameCanvas sets it to the program's name. No other slot is
	 * used.
	 */
	public static void setLabel(int slot, String s) {
		if (slot == 1) {
			canvas.setTitle(s);
		}
	}
}
