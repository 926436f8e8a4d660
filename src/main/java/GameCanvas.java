/*
 * Runs a MIDP game's single canvas. A thread started by the constructor ticks about every 75 ms:
 * it calls update() for the current state, clears latched keys, then blocks until paint() has
 * drawn the frame. The static state number selects both the update branch and the paint branch:
 * start-up loading, a splash logo, branding images, menus, a post-game cleanup step and the
 * in-game screen, which hands off to GameScreen. Menus are Menu objects chained through back and
 * next links; openMenu() switches to one, and handleSelect() acts on a choice, mostly by comparing
 * labels by identity against the loaded texts table. Key events from the UI thread become bit
 * masks that keyPressedFlag() consumes, a black-bar wipe (phase) blocks input while it runs, and
 * settings and profiles persist as two records of one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static. instance points at the one canvas so static helpers can reach its
 * image fields, call repaint() and run instance methods such as startGame().
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
	public static boolean debugMode;
	/**
	 * Set when play resumes from the pause menu. update() then calls audio command 2 every frame
	 * for as long as that call returns 0.
	 */
	private boolean restartRequested;
	/**
	 * Raised by update() when the gap between ticks exceeds the idle threshold. run() answers it
	 * by calling pauseGame(), which clears it again.
	 */
	public static boolean idleTimedOut;
	public static boolean running;
	public static boolean dailyTest;
	/**
	 * While true, run() skips both update and painting but still sleeps out each frame.
	 */
	public static boolean paused;
	private long lastTickTime;
	/**
	 * Id of the sound last started, or -1 for none. Callers set it to -1 before
	 * BaseCanvas.playAudio and test it afterwards to see whether the call took effect.
	 */
	public static int currentSound = -1;
	public static boolean vibrationOn = false;
	public static boolean soundOn;
	public GameScreen gameView;
	public static Display display;
	public static Main midlet;
	public static GameCanvas instance;
	public static String pendingUrl = "";
	public static Profile profile;
	public static int profileSlot;
	public static boolean noVibration;
	public static boolean doubleBuffer;
	/**
	 * Zero disables both the idle timeout in update() and the bookkeeping in trackIdle().
	 * initialize() sets it, in milliseconds, from an application property.
	 */
	public static int idleThresholdMs = 0;
	public static boolean ignoreNotify = true;
	public static boolean cheatsEnabled = false;
	/**
	 * Shared generator. dealGames() reseeds it from the profile seed, so any other caller of
	 * randomBelow() gets a sequence that restarts after each deal.
	 */
	public static Random random = new Random();
	/**
	 * Counts update() ticks that complete without an exception. Blinking, bouncing arrows and the
	 * typewriter cadence are all derived from it.
	 */
	public static int frameCounter;
	private long lastBrandTime;
	public static Sprite[] softkeyIcons;
	public static Sprite[] arrowIcons;
	public static Sprite backdrop;
	public static Sprite titleImage;
	public static Sprite extraIcon;
	public static int calMonth;
	public static int calYear;
	/**
	 * Top-level mode read by update() and paint(): 0 start-up, 2 logo, 3 loading screen (also set
	 * briefly by flushScreen), 4 paused, 5 branding, 10 menu, 40 cleanup after a game, 100 in
	 * game. It is -1 until run() starts.
	 */
	public static int state = -1;
	public static int stateBeforePause;
	/**
	 * Set just before repaint() and cleared at the end of paint(). repaintAndWait() spins on it so
	 * that update never runs ahead of drawing.
	 */
	private static boolean repaintPending;
	/**
	 * Off-screen frame used when double buffering is on. bufferReady tells paint() to copy this
	 * image instead of drawing the state itself.
	 */
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static boolean bufferReady;
	public static String cheatName = "Cheat";
	/**
	 * Option 0 uses the device zone, 1 GMT, 2 one of the four named zones in timeZoneMenu, and 3 a
	 * fixed offset of GMT minus (index + 5) hours. The option is clamped to 0..3 at start-up.
	 */
	private static int timeZoneOption = 0;
	/**
	 * Index chosen in timeZoneMenu. It stays -1 until chosen, which is what makes the sound prompt
	 * open the time-zone menu when the option is 2 or 3.
	 */
	private static int timeZoneIndex = -1;
	/**
	 * Milliseconds spent inside trackIdle() spans since the last tick. update() adds it to the
	 * idle threshold and then resets it.
	 */
	public static long idleAccum = 0L;
	public static int selectedItem;
	public static int selectedRank;
	public static int selectedBonus;
	private static Sprite brandImage;
	private static Sprite logoImage;
	public static int brandIndex;
	public Sprite[] medalIcons;
	public Sprite[] scratchIcons;
	public Sprite[] imageTags;
	public Sprite[] starIcons;
	public Sprite[] markIcons;
	public Sprite capLeft;
	public Sprite thumbBase;
	public Sprite[] statusIcons;
	public Sprite sideStrip;
	public Sprite baseStrip;
	public Sprite cornerImage;
	public Sprite gaugeFront;
	public Sprite gaugeBack;
	public Sprite gaugeCover;
	public Sprite capMid;
	public Sprite capRight;
	public static int firstWeekday;
	public static int daysInMonth;
	public static int viewDays;
	/**
	 * Ranges 0 to 15 across the ranking table and wraps at both ends. cursor / 4 gives the
	 * category and cursor % 4 the game within it.
	 */
	public static int tableCursor;
	public static int[] chosenGames;
	public static int[] dailyResults;
	public static int dailyTotal;
	public static int scoreShown;
	public static int roundIndex;
	public static int[] scoreValues;
	private static int langCount;
	private static String[] langFiles;
	private static String[] langNames;
	private boolean menuReady = false;
	public static int languageIndex;
	public static String localeCode = "EN";
	public static boolean swapSoftkeys;
	private static int rowHeight;
	public static Menu currentMenu;
	public static Menu cheatMenu;
	public static Menu homeMenu;
	public static Menu exitMenu;
	public static Menu playMenu;
	public static Menu levelMenu;
	public static Menu soundMenu;
	public static Menu quitMenu;
	public static Menu soundPrompt;
	public static Menu pauseMenu;
	public static Menu wapMenu;
	public static Menu exitConfirm;
	public static Menu resultMenu;
	public static Menu bonusMenu;
	public static Menu categoryMenu;
	public static Menu gameMenu;
	public static Menu detailMenu;
	public static Menu calendarMenu;
	public static Menu statsMenu;
	public static Menu noticeMenu;
	public static Menu profileMenu;
	public static Menu languageMenu;
	public static Menu timeZoneMenu;
	public static Menu rankingMenu;
	public static Menu compareMenu;
	public static Menu profileOptionsMenu;
	public static Menu manageMenu;
	public static Menu renameMenu;
	public static Menu confirmMenu;
	public static Menu renamedMenu;
	public static Menu lockedMenu;
	public static Menu createdMenu;
	public static Menu deleteMenu;
	public static Menu linkPrompt;
	public static Menu linkMenu;
	/**
	 * Row window of the current menu. pageSize is set by openMenu() per menu type, and rows
	 * scrollStart up to (but not including) scrollEnd are the ones drawn.
	 */
	private static int visibleCount;
	private static int visibleHeight;
	public static int pageSize;
	public static int meterStep;
	private static int scrollStart;
	private static int scrollEnd;
	// Cleared by GameScreen when a game lays out its play area; nothing reads it.
	public static int textScroll;
	/**
	 * 0 hides the extra home entry, 1 opens it as a text page, 2 jumps straight to a link
	 * confirmation. Values 1 and 2 need the text, URL and confirm properties all present.
	 */
	public static int wapType;
	public static String wapUrl;
	public static String wapMenuName;
	public static String wapText;
	public static String wapConfirm;
	/**
	 * Parallel to homeMenu.items: each entry is the icon frame for the item at the same position,
	 * before the selected/unselected offset is added.
	 */
	public static int[] homeIcons;
	public String[] yesNo;
	public static boolean unlockPending;
	public static String testRewardText;
	public static String levelRewardText;
	public static String[] dayNames;
	public static String[] monthNames;
	public static String[] weekdayNames;
	/**
	 * Rows are data series and columns are days. Values run from 0 to 100 and are scaled to 42 px
	 * by drawStats; a negative value means no data and is not plotted.
	 */
	public static int[][] statsTable;
	public static final int[] barColors = {16236122, 4891375, 16731767, 3788651};
	public static String playerName;
	public int typeIndex = 0;
	/**
	 * Typewriter reveal for text pages: typeIndex is the line being revealed and typeCharPos how
	 * many of its characters are shown. typing stays true until the page is fully revealed.
	 */
	public int typeCharPos = 0;
	/**
	 * Extra lines that wrapText() reserved for the last inline image. openMenu() starts the reveal
	 * after them so the image rows are not typed out.
	 */
	public int imageLines = 0;
	public boolean typing;
	public static String[] ordinals;
	public static boolean redealt;
	public static int selectedGroup;
	private static long lastToggleTime;
	public static int[][] dayRecords;
	public boolean showScore;
	/**
	 * Level index just unlocked in the finished game, or -1. resume() shows a notice when it is
	 * above 0 and then resets it to -1.
	 */
	public static int newlyUnlocked = -1;
	public static boolean blinking;
	public static int[] roundLevels;
	public static boolean pendingSummary;
	private static int launchCount;
	public static String[] texts;
	/**
	 * keysHeld tracks keys currently down, keysLatched collects presses until keyPressedFlag()
	 * consumes them, and the two accumulators gather press and release bits. All of them use the
	 * masks returned by mapKey().
	 */
	public static int keysHeld;
	public static int keysLatched;
	public static int lastKeyCode;
	private static int keysPressedAcc;
	private static int keysReleasedAcc;
	public long lastKeyPress = 0L;
	private static int keyRepeatNow = 0;
	private static int keyRepeatDelay = 400;
	/**
	 * 256 times the sine of each whole degree, filled by initSinTable() once texts are loaded.
	 * sinOf() reads it.
	 */
	public static int[] sinTable = null;
	public static int fullCircle = 360;
	public static int halfCircle = 0;
	public static int quarterCircle = 0;
	/**
	 * Wipe phase: 0 while the bars grow, 1 while they shrink, -1 when idle. While it is not -1,
	 * keyPressedFlag() reports nothing and the state handlers do not read input.
	 */
	public static int phase = -1;
	public static int transitionHeight;
	public static int transitionProgress;
	public static int transitionStep;
	public static int maxViewDays;
	public static boolean hasStats;
	public static int selectedGameId;
	/**
	 * Profile indices ordered by their total score in the selected game, highest first.
	 * selectTableColumn() fills it and drawTable() reads it.
	 */
	public static int[] sortedOrder;
	public static final int[] statusColors = {10379101, 10658718, 16695862};
	public static long idleStart = 0L;

	public GameCanvas(Main midletRef) {
		midlet = midletRef;
		instance = this;
		display = Display.getDisplay(midletRef);
		display.setCurrent(this);
		// The midlet, display and singleton are stored before the thread starts, because run() and
		// the static helpers read them from the first tick.
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		running = true;
		state = 0;
		// One pass per frame. stopRun() or openLink() clears running, and the loop then ends after
		// the current frame.
		while (running) {
			long frameStart = System.currentTimeMillis();
			// Any exception in a frame is swallowed, so only that frame is lost and the loop goes
			// on.
			try {
				// The idle check comes before the tick, so a long gap shows the pause screen
				// instead of continuing play.
				if (idleTimedOut) {
					pauseGame();
				}
				if (!paused) {
					update();
					// Latched keys are cleared after update, so a press not consumed in this frame
					// does not carry into the next one.
					clearKeys();
					repaintAndWait();
				}
				long elapsed;
				// Pads each frame to 75 ms, roughly 13 frames per second. A frame that runs longer
				// is not made up later.
				if ((elapsed = System.currentTimeMillis() - frameStart) < 75L) {
					Thread.sleep(75L - elapsed);
				}
			} catch (Exception ex) {
			}
		}
		// Reached only after running is cleared. Audio is stopped and the midlet is destroyed from
		// this thread.
		BaseCanvas.audioCommand(1);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	private void update() {
		try {
			// Idle check: a gap between ticks longer than the threshold plus the loading time
			// gathered by trackIdle() flags idle. Menus must be ready, and states 3 and 4 are
			// exempt. Example: threshold 5000, 1200 ms of loading, gap 6000; 6000 > 6200 is false,
			// so there is no timeout.
			if (idleThresholdMs > 0) {
				long now = System.currentTimeMillis();
				if (!idleTimedOut && menuReady && state != 3 && state != 4) {
					idleTimedOut = now - lastTickTime > idleThresholdMs + idleAccum;
				}
				lastTickTime = now;
				idleAccum = 0L;
			}
			if (restartRequested) {
				// Keeps retrying on every tick for as long as the audio call returns 0.
				restartRequested = BaseCanvas.audioCommand(2) == 0;
			}
			switch (state) {
				// State 0 runs initialize() on the first tick. That call ends by opening the sound
				// prompt or the language menu, and either one switches state to 10.
				case 0:
					initialize();
					break;
				// Logo screen: key 0 (mask 16384) moves on to profile selection, but only once the
				// wipe has finished.
				case 2:
					if (phase == -1) {
						waitForKey();
					}
					stepTransition();
					break;
				case 4:
					// Key 0 leaves the pause screen and returns to the saved state.
					if (keyPressedFlag(16384)) {
						state = stateBeforePause;
						// Only the menu music (sound 0) is started again.
						if (currentSound == 0) {
							BaseCanvas.playAudio(3, currentSound);
						}
					}
					break;
				case 5:
					// loadBrand() is polled each frame after the wipe and switches images on its
					// own timer.
					if (phase == -1) {
						loadBrand(false);
					}
					stepTransition();
					break;
				case 10:
					if (phase == -1) {
						handleInput();
					}
					stepTransition();
					break;
				// Post-game cleanup, entered from resume(). It saves profiles, drops the game
				// screen and reloads menu images, then returns to the menu state on the same tick.
				case 40:
					writeRecord(1);
					gameView = null;
					loadMenuImages();
					Resources.release();
					System.gc();
					state = 10;
					break;
				case 100:
					// In game, no input is routed until the wipe finishes.
					if (phase != -1) {
						stepTransition();
						return;
					}
					// GameScreen.state 3 is the finished state. Either the left soft key or select
					// closes the game.
					if (GameScreen.state == 3 && (keyPressedFlag(64) || keyPressedFlag(16))) {
						BaseCanvas.audioCommand(1);
						gameView.skipResults();
						break;
					}
					// Mask 64 starts play when GameScreen is in state 4. Elsewhere it only
					// vibrates, except in bonus mode 17, where it also advances the game one
					// update.
					if (keyPressedFlag(64)) {
						if (GameScreen.state == 4) {
							gameView.startPlay();
							gameView.update();
							break;
						}
						if (GameScreen.state != 5) {
							BaseCanvas.vibrate(0);
							if (GameScreen.bonusMode && GameScreen.GAME_MODES[selectedItem] == 17) {
								gameView.update();
							}
						}
						break;
					}
					// Mask 128 opens the pause menu. The two bonus modes open it without stopping
					// audio, normal play goes through showPauseMenu(), and a finished game
					// (GameScreen state 3) ignores the key.
					if (keyPressedFlag(128) && GameScreen.state != 5 && gameView != null) {
						if (GameScreen.bonusMode && GameScreen.GAME_MODES[selectedItem] == 17 && GameScreen.state != 3) {
							BaseCanvas.vibrate(0);
							pauseMenu.selection = 0;
							resetKeys();
							openMenu(pauseMenu, false);
							break;
						}
						if (GameScreen.bonusMode && GameScreen.GAME_MODES[selectedItem] == 16 && GameScreen.state != 3) {
							BaseCanvas.vibrate(0);
							pauseMenu.selection = 0;
							openMenu(pauseMenu, false);
							break;
						}
						if (GameScreen.state != 3 && !GameScreen.bonusMode) {
							showPauseMenu();
						}
						break;
					}
					// No key was consumed, so the game advances one step.
					if (phase == -1 && gameView != null) {
						gameView.update();
					}
					break;
				default:
					break;
			}
			// Skipped when an exception escapes the switch, so counter-based effects freeze on
			// that frame.
			frameCounter++;
		} catch (Exception ex) {
		}
	}

	/**
	 * Stops vibration and audio before opening the pause menu with its first item selected.
	 * openMenu() switches state to 10, so the game stops updating.
	 */
	private static void showPauseMenu() {
		BaseCanvas.vibrate(0);
		BaseCanvas.audioCommand(1);
		pauseMenu.selection = 0;
		openMenu(pauseMenu, false);
	}

	public final void paint(Graphics graphics) {
		if (doubleBuffer && bufferReady) {
			// repaintAndWait() has already drawn this frame into bufferImage, so paint only copies
			// it. Anchor 20 is Graphics.TOP|LEFT.
			graphics.drawImage(bufferImage, 0, 0, 20);
			repaintPending = false;
			return;
		}
		try {
			switch (state) {
				case 2:
					// During wipe phase 0 the screen below is not redrawn; only the growing bars
					// are drawn.
					if (phase != 0) {
						drawLogo(graphics);
					}
					drawTransition(graphics);
					break;
				// Loading screen. Until menuReady, an ellipsis and a fixed height replace the
				// localized text and font metrics.
				case 3:
				case 11:
				case 40:
				case 200:
					fillScreen(graphics, 1722984);
					GameFont.draw(2, graphics, !menuReady ? "..." : texts[57], screenWidth >> 1,
							screenHeight - (menuReady ? GameFont.heights[0] : 11) >> 1, 17);
					break;
				case 4:
					fillScreen(graphics, 1722984);
					GameFont.draw(2, graphics, texts[58], screenWidth >> 1, screenHeight - GameFont.heights[0] >> 1, 17);
					break;
				case 5:
					if (phase != 0) {
						drawBrand(graphics);
					}
					if (phase != -1) {
						drawTransition(graphics);
					}
					break;
				case 10:
					if (phase != 0) {
						drawMenu(graphics);
					}
					drawTransition(graphics);
					break;
				case 100:
					if (phase != 0) {
						gameView.paint(graphics);
						drawSoftkeys(graphics, gameView.softKeys);
					}
					drawTransition(graphics);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
		}
		// Runs after the state drawing in every non-buffered path, so BaseCanvas output is drawn
		// on top.
		super.paint(graphics);
		repaintPending = false;
	}

	private void initialize() {
		// trackIdle() brackets the whole loading step so that it does not count toward the idle
		// timeout.
		trackIdle(true);
		flushScreen();
		// lang.dat is loaded first so that texts exist for the loading screen and the menus.
		// loadLocale() may then replace it.
		loadTextFile("lang.dat");
		System.gc();
		Resources.preload(1);
		BaseCanvas.audioCommand(0);
		// The soft-key sheet is split into 10 frames. drawSoftkeys(), drawMenu() and the two
		// prompt screens pick frames by index.
		softkeyIcons = new Sprite(Resources.get(65561)).split(10);
		String value;
		if ((value = getProperty("Glu-Softkey-Reverse")) != null && value.toLowerCase().equals("true")) {
			swapSoftkeys = true;
		}
		for (int i = 0; i < fontSets.length; i++) {
			GameFont.load(i);
		}
		// Reads the settings record: launch count and vibration. Profiles are read only after the
		// sound prompt is answered.
		readRecord(0);
		loadLocale();
		String noVib;
		if ((noVib = getProperty("Glu-No-Vibration")) != null && noVib.toLowerCase().equals("true")) {
			noVibration = true;
		}
		String variance;
		if ((variance = getProperty("Glu-Canvas-Variance")) != null) {
			Integer.parseInt(variance);
		}
		String dbl;
		if ((dbl = getProperty("Glu-Use-Double-Buffer")) != null && dbl.toLowerCase().equals("true")) {
			doubleBuffer = true;
		}
		// The back buffer has to exist before the first repaintAndWait() that runs with
		// doubleBuffer set.
		if (doubleBuffer) {
			bufferImage = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = bufferImage.getGraphics();
			bufferReady = false;
		}
		String idle;
		if ((idle = getProperty("Glu-Idle-Threshold")) != null) {
			idleThresholdMs = Integer.parseInt(idle);
		}
		String ignore;
		if ((ignore = getProperty("Glu-Ignore-Notify")) != null && ignore.toLowerCase().equals("false")) {
			ignoreNotify = false;
		}
		String back;
		// These optional key-code overrides feed mapKey() and the debounce check in keyPressed().
		if ((back = getProperty("Glu-Back-Key-Code")) != null) {
			backKeyCode = Integer.parseInt(back);
		}
		String left;
		if ((left = getProperty("Glu-Left-Key-Code")) != null) {
			leftSoftKeyCode = Integer.parseInt(left);
		}
		String right;
		if ((right = getProperty("Glu-Right-Key-Code")) != null) {
			rightSoftKeyCode = Integer.parseInt(right);
		}
		String cheats;
		if ((cheats = getProperty("Glu-Cheats-Enable")) != null && cheats.toLowerCase().equals("true")) {
			cheatsEnabled = true;
		}
		String tz;
		if ((tz = getProperty("Glu-Timezone-Option")) != null) {
			timeZoneOption = Integer.parseInt(tz);
		}
		// Out-of-range options fall back to the device time zone.
		if (timeZoneOption < 0 || timeZoneOption > 3) {
			timeZoneOption = 0;
		}
		trackIdle(false);
	}

	/**
	 * Frees menu resources before building the game screen, then enters state 100 behind a wipe.
	 * Keys are reset both before and after construction so nothing pressed during loading reaches
	 * the game, and the settings record is saved.
	 */
	private void startGame() {
		trackIdle(true);
		BaseCanvas.audioCommand(1);
		currentSound = -1;
		flushScreen();
		resultMenu = null;
		calendarMenu = null;
		statsMenu = null;
		clearScratch();
		clearImages();
		Resources.release();
		System.gc();
		resetKeys();
		gameView = new GameScreen(this, GameScreen.SCREEN_TYPES[selectedItem], GameScreen.GAME_MODES[selectedItem]);
		lastTickTime = System.currentTimeMillis();
		state = 100;
		resetKeys();
		startTransition(0);
		writeRecord(0);
		trackIdle(false);
	}

	/**
	 * Forces brand1.png to load at once. After that, loadBrand() advances every 2 seconds.
	 */
	private void startBrand() {
		lastBrandTime = System.currentTimeMillis();
		brandIndex = 1;
		clearKeys();
		state = 5;
		startTransition(0);
		loadBrand(true);
	}

	private static void clearBrand() {
		brandImage = null;
	}

	/**
	 * Moves to brand<N>.png every 2 s, or at once when forced or when mask 64 is pressed. The
	 * first missing or unreadable file ends the sequence and shows the logo. Example: brand1 and
	 * brand2 exist; after brand2 has shown for 2 s, brand3 fails and showLogo() runs.
	 */
	private void loadBrand(boolean force) {
		int failed = 0;
		if (keyPressedFlag(64)) {
			force = true;
			clearKeys();
		}
		if ((int) (System.currentTimeMillis() - lastBrandTime) > 2000 || force) {
			try {
				brandImage = null;
				byte[] data;
				if ((data = Resources.getFile(new StringBuffer().append("brand").append(brandIndex).append(".png").toString())) != null) {
					brandImage = new Sprite(data);
				}
				if (brandImage == null) {
					failed = 1;
				}
				lastBrandTime = System.currentTimeMillis();
				brandIndex++;
			} catch (Exception ex) {
				failed = 1;
			}
		}
		if (failed != 0) {
			clearKeys();
			clearBrand();
			showLogo();
		}
	}

	/**
	 * Opened for an empty profile slot: a notice whose next is a name-entry menu. The entry menu's
	 * next points at itself, which makes drawMenu() show the confirm soft key while the input is
	 * empty.
	 */
	private static void showNameRequired() {
		Menu nameEntry = new Menu(texts[78], new String[]{""}, 4);
		Menu notice = createMenu("", texts[79], null, nameEntry, 3);
		nameEntry.next = nameEntry;
		openMenu(notice, false);
	}

	private static void showNameEntry() {
		renameMenu = new Menu(texts[78], new String[]{""}, 4);
		renameMenu.next = renameMenu;
		openMenu(renameMenu, false);
	}

	private static void drawBrand(Graphics graphics) {
		fillScreen(graphics, 0);
		if (brandImage != null) {
			brandImage.draw(graphics, screenWidth - brandImage.width >> 1, screenHeight - brandImage.height >> 1);
		}
		drawSoftkeys(graphics, 8);
	}

	private static void fillScreen(Graphics graphics, int color) {
		// The clip is reset first, so the fill covers the whole screen even after a clipped draw.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * back is cleared after opening, since openMenu() would have linked the prompt back to the
	 * language menu. menuReady switches on idle detection and the real loading text.
	 */
	private void finishLoad() {
		openMenu(soundPrompt, false);
		soundPrompt.back = null;
		menuReady = true;
	}

	/**
	 * brandImage is reused to hold the splash image. logo_<localeCode>.png is preferred over
	 * logo.png, and the logo is loaded only once.
	 */
	private static void showLogo() {
		clearKeys();
		startTransition(0);
		state = 2;
		brandImage = new Sprite(Resources.get(65568));
		try {
			if (logoImage == null) {
				byte[] data;
				if ((data = Resources.getFile(new StringBuffer().append("logo_").append(localeCode).append(".png").toString())) == null) {
					data = Resources.getFile("logo.png");
				}
				logoImage = new Sprite(data);
			}
		} catch (Exception ex) {
		}
	}

	private void waitForKey() {
		if (keyPressedFlag(16384)) {
			resetAll();
		}
	}

	/**
	 * (frameCounter & 4) shows the prompt for 4 ticks and hides it for 4. Screens 180 px tall or
	 * less move the prompt near the top.
	 */
	private static void drawLogo(Graphics graphics) {
		fillScreen(graphics, 16777215);
		brandImage.draw(graphics, screenWidth - brandImage.width >> 1, screenHeight - brandImage.height >> 1);
		if (logoImage != null) {
			logoImage.draw(graphics, screenWidth - logoImage.width >> 1, screenHeight - 18 - logoImage.height);
		}
		if ((frameCounter & 4) != 0) {
			graphics.setColor(0);
			int textX = screenWidth >> 1;
			int textY = screenHeight - 5;
			int lineH = GameFont.heights[0];
			if (screenHeight <= 180) {
				textY = lineH + 2;
			}
			GameFont.draw(0, graphics, texts[58], textX, textY, 33);
		}
		// When cheats are enabled, the clock and zone from currentCalendar() are printed over a
		// band at the bottom, to check the time-zone option.
		if (cheatsEnabled) {
			Calendar calendar = currentCalendar();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			String timeText = new StringBuffer().append(hour).append(":").append(minute).append(":").append(second).toString();
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);
			String dateText = new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString();
			String zoneId = calendar.getTimeZone().getID();
			int lineH = GameFont.heights[2];
			int top = screenHeight - 4 * lineH;
			graphics.setColor(1722984);
			graphics.fillRect(0, top, screenWidth, top + 4 * lineH);
			GameFont.draw(2, graphics, dateText, (screenWidth >> 1) + 3, screenHeight - 2 * GameFont.ascents[2], 33);
			GameFont.draw(2, graphics, timeText, (screenWidth >> 1) + 3, screenHeight - GameFont.ascents[2], 33);
			GameFont.draw(2, graphics, zoneId, (screenWidth >> 1) + 3, screenHeight, 33);
		}
	}

	/**
	 * Drops the splash images, loads the menu, optional and thumbnail images, releases the
	 * resource cache and opens profile selection.
	 */
	private void resetAll() {
		currentMenu = null;
		brandImage = null;
		logoImage = null;
		flushScreen();
		loadMenuImages();
		loadOptionalImages();
		loadThumbs();
		Resources.release();
		openProfileSelect();
	}

	/**
	 * multi.dat holds an int count, then that many language names, then the same number of file
	 * names. Locale "multi" opens the language menu; "en" maps to the default lang.dat; any other
	 * code loads <code>.dat and becomes localeCode for the logo lookup.
	 */
	private void loadLocale() {
		String locale;
		if ((locale = getProperty("Glu-Locale")) != null) {
			try {
				byte[] data = Resources.getFile("multi.dat");
				DataInputStream stream;
				int count;
				langCount = count = (stream = new DataInputStream(new ByteArrayInputStream(data))).readInt();
				langFiles = new String[langCount];
				langNames = new String[langCount];
				for (int i = 0; i < count; i++) {
					langNames[i] = stream.readUTF();
				}
				for (int i = 0; i < count; i++) {
					langFiles[i] = stream.readUTF();
				}
			} catch (Exception ex) {
			}
			if (locale.equals("multi")) {
				flushScreen();
				brandIndex = 0;
				menuReady = false;
				loadTexts("lang.dat");
				languageMenu = new Menu(null, langNames, 1);
				openMenu(languageMenu, false);
				return;
			}
			if (locale.toLowerCase().equals("en")) {
				locale = "lang";
			}
			if (!locale.toLowerCase().equals("lang")) {
				localeCode = locale;
			}
			loadTexts(new StringBuffer().append(locale).append(".dat").toString());
			finishLoad();
			return;
		}
		loadTexts("lang.dat");
		finishLoad();
	}

	/**
	 * Loads a language table when needed, then rebuilds fonts, every menu (loadLayout) and the
	 * sine table. Menus must be rebuilt because handleSelect compares labels with the identity of
	 * the current text strings.
	 */
	private void loadTexts(String file) {
		flushScreen();
		// initialize() has already loaded lang.dat; any other table is loaded here.
		if (!file.equals("lang.dat")) {
			loadTextFile(file);
		}
		// Choosing from the language menu marks menus ready here.
		if (currentMenu != null && currentMenu == languageMenu) {
			menuReady = true;
		}
		flushScreen();
		try {
			BaseCanvas.setLabel(1, texts[0]);
		} catch (Exception ex) {
		}
		for (int i = 0; i < fontSets.length; i++) {
			GameFont.load(i);
		}
		loadLayout();
		initSinTable();
	}

	/**
	 * Draws one icon per soft key. The right-hand slot takes the first of mask bits 1, 0x10, 4 and
	 * the left-hand slot the first of 2, 8, 0x20; swapSoftkeys mirrors the sides. Example: mask 3
	 * draws frame 1 on the right and frame 0 on the left.
	 */
	private static void drawSoftkeys(Graphics graphics, int mask) {
		int rightX = screenWidth - softkeyIcons[0].width - 1;
		int bottomY = screenHeight - softkeyIcons[0].height - 1;
		if ((mask & 1) != 0) {
			softkeyIcons[1].draw(graphics, swapSoftkeys ? 1 : rightX, bottomY);
		} else if ((mask & 0x10) != 0) {
			softkeyIcons[8].draw(graphics, swapSoftkeys ? 1 : rightX, bottomY);
		} else if ((mask & 4) != 0) {
			softkeyIcons[2].draw(graphics, swapSoftkeys ? 1 : rightX, bottomY);
		}
		if ((mask & 2) != 0) {
			softkeyIcons[0].draw(graphics, swapSoftkeys ? rightX : 1, bottomY);
			return;
		}
		if ((mask & 8) != 0) {
			softkeyIcons[6].draw(graphics, swapSoftkeys ? rightX : 1, bottomY);
			return;
		}
		if ((mask & 0x20) != 0) {
			softkeyIcons[9].draw(graphics, swapSoftkeys ? rightX : 1, bottomY);
		}
	}

	/**
	 * Forces one frame of the loading screen by drawing in state 3. While state is 3, key events
	 * are dropped and keyPressedFlag() returns false. The saved state is restored, so callers must
	 * change state only after calling this.
	 */
	public static void flushScreen() {
		int savedState = state;
		state = 3;
		repaintAndWait();
		state = savedState;
	}

	private void clearScratch() {
		scratchIcons = null;
	}

	private void clearImages() {
		gaugeBack = null;
		gaugeFront = null;
		gaugeCover = null;
		arrowIcons = null;
		titleImage = null;
		thumbBase = null;
		statusIcons = null;
		medalIcons = null;
		imageTags = null;
	}

	/**
	 * imageTags, read by <IMGnnn> lines, holds the thumb base at index 0 and the second status
	 * icon at index 1. nextRound() and resume() call this before wrapping text that contains such
	 * tags.
	 */
	private void loadThumbs() {
		if (thumbBase == null) {
			thumbBase = new Sprite(Resources.get(65564));
			statusIcons = new Sprite(Resources.get(65559)).split(2);
			imageTags = new Sprite[2];
			imageTags[0] = instance.thumbBase;
			imageTags[1] = instance.statusIcons[1];
		}
	}

	private void loadMenuImages() {
		gaugeBack = new Sprite(Resources.get(65565));
		gaugeFront = new Sprite(Resources.get(65566));
		gaugeCover = new Sprite(Resources.get(65541));
		medalIcons = new Sprite(Resources.get(65555)).split(3);
		arrowIcons = new Sprite(Resources.get(65542)).split(2);
		titleImage = new Sprite(Resources.get(65547));
	}

	/**
	 * Each sheet is loaded only when present. A failure while splitting leaves markIcons null, and
	 * the menu icons are then skipped.
	 */
	private void loadOptionalImages() {
		try {
			if (Resources.get(-1) != null) {
				starIcons = new Sprite(Resources.get(-1)).split(8);
			}
			if (Resources.get(-1) != null) {
				markIcons = new Sprite(Resources.get(-1)).split(22);
			}
		} catch (Exception ex) {
			markIcons = null;
		}
	}

	private void loadBackdropImage() {
		backdrop = new Sprite(Resources.get(65567));
	}

	/**
	 * Builds all menus once texts are loaded. The home list starts from texts[12], and the WAP
	 * entry appears only when its menu name, text, URL and confirm properties are all present.
	 * homeIcons maps each entry to an icon index.
	 */
	private void loadLayout() {
		loadBackdropImage();
		// Content widths indexed by Menu type. Most types use the screen minus 7 px, and types 3
		// and 5 lose a further 14 px for the boxed page. Example: a 176 px screen gives 169 and
		// 155.
		Menu.widths[0] = screenWidth - 0 - 7;
		Menu.widths[1] = Menu.widths[0];
		Menu.widths[2] = Menu.widths[0];
		Menu.widths[3] = screenWidth - 7 - 14;
		Menu.widths[4] = Menu.widths[0];
		Menu.widths[5] = Menu.widths[3];
		Menu.widths[6] = Menu.widths[0];
		Menu.widths[8] = Menu.widths[4];
		Menu.widths[13] = screenWidth - 20;
		// yesNo holds the very same String objects as texts, which is why handleSelect can test
		// answers with == against texts[31] and texts[32].
		yesNo = new String[]{texts[31], texts[32]};
		buildSoundMenu();
		Vector homeList;
		(homeList = new Vector()).addElement(texts[12]);
		String menuName = getProperty("Glu-Wap-Menu");
		String wapTypeText = getProperty("Glu-Wap-Type");
		// Without a menu-name property the extra entry stays off. A type of "push" selects the
		// link confirmation, and any other value or no value selects the text page.
		if (menuName == null) {
			wapType = 0;
		} else {
			if (wapTypeText != null) {
				wapMenuName = menuName;
				wapType = wapTypeText.equals("push") ? 2 : 1;
			} else {
				wapType = 1;
				wapMenuName = menuName;
			}
			wapText = getProperty("Glu-Wap-Text");
			wapUrl = getProperty("Glu-Wap-URL");
			wapConfirm = getProperty("Glu-Wap-Confirm");
		}
		if (wapText == null || wapUrl == null || wapConfirm == null) {
			wapType = 0;
		}
		if (wapType != 0) {
			wapMenu = createMenu(wapMenuName, wapText, null, homeMenu, 3);
			homeList.addElement(wapMenuName);
		}
		homeList.addElement(texts[4]);
		homeList.addElement(texts[13]);
		homeList.addElement(texts[20]);
		homeList.addElement(texts[14]);
		homeList.addElement(texts[5]);
		homeList.addElement(texts[35]);
		homeList.addElement(texts[33]);
		homeList.addElement(texts[7]);
		String[] homeItems;
		homeIcons = new int[(homeItems = new String[homeList.size()]).length];
		for (int i = 0; i < homeItems.length; i++) {
			homeItems[i] = (String) homeList.elementAt(i);
		}
		// Maps each home label to its icon frame. The sound entry (texts[5]) falls into the final
		// else and gets frame 4.
		for (int i = 0; i < homeIcons.length; i++) {
			if (homeItems[i].equals(texts[12])) {
				homeIcons[i] = 0;
			} else if (debugMode && homeItems[i].equals("Cheats")) {
				homeIcons[i] = 3;
			} else if (homeItems[i].equals(texts[252])) {
				homeIcons[i] = 0;
			} else if (homeItems[i].equals(texts[4])) {
				homeIcons[i] = 1;
			} else if (homeItems[i].equals(texts[13])) {
				homeIcons[i] = 9;
			} else if (homeItems[i].equals(texts[14])) {
				homeIcons[i] = 3;
			} else if (homeItems[i].equals(texts[20])) {
				homeIcons[i] = 2;
			} else if (!homeItems[i].equals(texts[5])) {
				if (homeItems[i].equals(texts[35])) {
					homeIcons[i] = 5;
				} else if (homeItems[i].equals(texts[33])) {
					homeIcons[i] = 6;
				} else if (homeItems[i].equals(texts[7])) {
					homeIcons[i] = 7;
				} else if (homeItems[i].equals(wapMenuName)) {
					homeIcons[i] = 8;
				} else if (homeItems[i].equals(Extras.get(4))) {
					homeIcons[i] = 10;
				}
			} else {
				homeIcons[i] = 4;
			}
		}
		homeMenu = new Menu(texts[3], homeItems, 0);
		Vector pauseList;
		(pauseList = new Vector()).addElement(texts[17]);
		pauseList.addElement(texts[5]);
		pauseList.addElement(texts[35]);
		pauseList.addElement(texts[3]);
		String[] pauseItems = new String[pauseList.size()];
		for (int i = 0; i < pauseItems.length; i++) {
			pauseItems[i] = (String) pauseList.elementAt(i);
		}
		// The profile menus are built before the pause-related menus, but they are independent of
		// them.
		buildProfileMenus();
		pauseMenu = new Menu(texts[6], pauseItems, 0);
		// detailMenu and noticeMenu are never shown. openMenu() treats them as signals to start
		// the game and to advance the daily round.
		detailMenu = new Menu("", pauseItems, 1);
		noticeMenu = new Menu("", pauseItems, 1);
		quitMenu = new Menu(texts[7], yesNo, 1);
		exitConfirm = new Menu(texts[27], yesNo, 1);
		soundPrompt = new Menu(texts[30], yesNo, 1);
		// The label order must match timeZoneIndex cases 0 to 3 in currentCalendar().
		timeZoneMenu = new Menu("TIME ZONE", new String[]{"EST", "CST", "MST", "PST"}, 1);
	}

	/**
	 * Item 0 is the sound toggle and item 1 the vibration toggle, or sound only when vibration is
	 * disabled. handleOption() relies on this order when it relabels the neighbouring item. Labels
	 * show the current setting, so the menu is rebuilt whenever the setting changes.
	 */
	private static void buildSoundMenu() {
		String[] items;
		if (!noVibration) {
			items = new String[]{texts[soundOn ? 22 : 23], texts[vibrationOn ? 24 : 25]};
		} else {
			items = new String[]{texts[soundOn ? 22 : 23]};
		}
		soundMenu = new Menu(texts[5], items, 1);
	}

	private static void buildProfileMenus() {
		String[] optionItems = {texts[9], texts[10], texts[19], texts[11], texts[28], texts[18]};
		profileOptionsMenu = new Menu(texts[14], optionItems, 1);
		Vector manageList;
		(manageList = new Vector()).addElement(texts[212]);
		manageList.addElement(texts[214]);
		String[] manageItems = new String[manageList.size()];
		for (int i = 0; i < manageItems.length; i++) {
			manageItems[i] = (String) manageList.elementAt(i);
		}
		manageMenu = new Menu(texts[18], manageItems, 1);
	}

	/**
	 * The ranking table opens on table column 0, sorted by selectTableColumn(), with one sort slot
	 * per profile.
	 */
	private void openRanking() {
		rankingMenu = new Menu(texts[20], yesNo, 9);
		sortedOrder = new int[Profile.profiles.length];
		tableCursor = 0;
		selectTableColumn();
		openMenu(rankingMenu, false);
	}

	/**
	 * Saves profiles first. With back cleared, only select (next is home) leaves the notice.
	 */
	private static void showProfileCreated() {
		writeRecord(1);
		createdMenu = createMenu("", formatText(80, new String[]{profile.name}), null, homeMenu, 3);
		openMenu(createdMenu, false);
		currentMenu.back = null;
	}

	private static void showProfileRenamed() {
		writeRecord(1);
		openMenu(createMenu("", formatText(81, new String[]{profile.name}), null, homeMenu, 3), false);
	}

	/**
	 * Switches the current menu and state 10, sizes the row window and starts the typewriter for
	 * text pages. A null menu is ignored, and the two sentinel menus start a game or the next
	 * round instead of opening.
	 */
	public static void openMenu(Menu menu, boolean keepBack) {
		if (menu == null) {
			return;
		}
		if (currentMenu == exitMenu && currentMenu != null) {
			instance.startGame();
			currentMenu = homeMenu;
			return;
		}
		if (menu == detailMenu) {
			instance.startGame();
			return;
		}
		if (menu == noticeMenu) {
			instance.nextRound();
			return;
		}
		// Confirmation prompts open with the second answer selected.
		if (menu == soundPrompt || menu == quitMenu || menu == exitConfirm) {
			menu.selection = 1;
		}
		// Text pages are revealed progressively, starting after any image lines
		if (menu.type == 3) {
			instance.typeIndex = 0;
			instance.typeCharPos = 0;
			instance.typeIndex += instance.imageLines;
			menu.selection = 0;
			scrollStart = 0;
			instance.typing = true;
			resetKeys();
		} else if (menu.type == 5) {
			instance.typeIndex = 0;
			instance.typeCharPos = 0;
			instance.typeIndex += instance.imageLines;
			menu.selection = 0;
			scrollStart = 0;
			instance.typing = true;
			resetKeys();
		}
		// Remembers where to return: any menu type except 0 inherits the current menu as back
		// unless it already has one. Going back passes keepBack true so the target keeps its own
		// link.
		if (menu.type != 0 && menu.back == null && !keepBack) {
			menu.back = currentMenu;
		}
		currentMenu = menu;
		int font = Menu.fonts[menu.type];
		// Row pitch is the font height plus that font's line gap. pageSize and the drawing both
		// depend on it.
		rowHeight = GameFont.heights[font] + LineSpacing.gaps[font];
		if (menu.type == 4 || menu.type == 8) {
			TextInput.reset(null, menu.type);
		}
		if (menu.type == 5) {
			meterStep = 0;
			scoreShown = 0;
		}
		// Rows per page by type. Example with rowHeight 14: type 3 gets 57/14 = 4 lines and type 5
		// gets 50/14 = 3. List types show 4 rows and type 2 shows 5.
		if (menu.type == 2) {
			pageSize = 5;
			visibleCount = Math.min(currentMenu.itemCount(), pageSize);
			visibleHeight = visibleCount * rowHeight;
		} else if (menu.type == 3) {
			pageSize = 57 / rowHeight;
			visibleCount = Math.min(currentMenu.itemCount(), pageSize);
			visibleHeight = visibleCount * rowHeight;
		} else if (menu.type == 5) {
			pageSize = 50 / rowHeight;
			visibleCount = Math.min(currentMenu.itemCount(), pageSize);
			visibleHeight = visibleCount * rowHeight;
		} else if (menu.type == 13) {
			pageSize = 120 / GameFont.heights[0] - 2;
			visibleCount = Math.min(currentMenu.itemCount(), pageSize);
			visibleHeight = visibleCount * rowHeight;
		} else {
			pageSize = 4;
			visibleCount = Math.min(currentMenu.itemCount(), pageSize);
			visibleHeight = visibleCount * rowHeight;
		}
		if (currentMenu == confirmMenu) {
			currentMenu.selection = 1;
		}
		// playAudio may set currentSound. If it is still -1 afterwards, the call is simply issued
		// again.
		if (currentMenu == homeMenu) {
			currentSound = -1;
			BaseCanvas.playAudio(3, 0);
			if (currentSound == -1) {
				BaseCanvas.playAudio(3, 0);
			}
		}
		// The window must be set before state 10 draws, since drawMenu() reads scrollStart and
		// scrollEnd.
		updateViewport();
		state = 10;
	}

	/**
	 * Text pages (type 3) get a plain fill with the backdrop in the corner and a boxed text area.
	 * Other types tile side and base strips when those images are present.
	 */
	private static void drawMenuBackground(Graphics graphics) {
		Sprite side = instance.sideStrip;
		Sprite base = instance.baseStrip;
		Sprite corner = instance.cornerImage;
		if (currentMenu.type == 3) {
			corner = backdrop;
			side = null;
			base = null;
			fillScreen(graphics, 10793117);
		} else {
			fillScreen(graphics, 1722984);
		}
		if (side != null) {
			int rows = screenHeight / side.height;
			int y = 0;
			for (int i = 0; i < rows; i++) {
				side.drawDirect(graphics, screenWidth - side.width, y);
				y += side.height;
			}
		}
		if (base != null) {
			int cols = screenWidth / base.width;
			int x = 0;
			int baseY = screenHeight - base.height;
			for (int i = 0; i < cols; i++) {
				base.drawDirect(graphics, x, baseY);
				x += base.width;
			}
			instance.capLeft.draw(graphics, 0 + screenWidth / 8, baseY - instance.capLeft.height + 3);
			instance.capMid.draw(graphics, 0 + screenWidth / 8 + instance.capLeft.width, baseY - instance.capMid.height);
			instance.capRight.draw(graphics, 0 + screenWidth / 8 + instance.capLeft.width + instance.capMid.width + 3,
					baseY - instance.capRight.height);
		}
		if (corner != null) {
			corner.drawDirect(graphics, screenWidth - corner.width, screenHeight - corner.height);
		}
		if (currentMenu.type == 3) {
			drawBox(graphics, 7, 5, screenWidth - 14, 67, 16777215);
		}
	}

	/**
	 * The outline is drawn inside the w by h area, one pixel short on each side, so it stays
	 * within the filled rectangle.
	 */
	public static void drawBox(Graphics graphics, int x, int y, int w, int h, int fill) {
		graphics.setColor(fill);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(8421504);
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Draws the four-armed daily result gauge centred at (47, 118). Arms grow one pixel per
	 * meterStep up to each score's length.
	 */
	private static void drawMeter(Graphics graphics) {
		int halfW = instance.gaugeCover.width >> 1;
		int halfH = instance.gaugeCover.height >> 1;
		int[] colors = {14598763, 8175595, 16021393, 8185226};
		int[] lengths = new int[4];
		// 8960 is 35.0 and 25600 is 100.0 in 8.8 fixed point, so scale is (8960<<8)/25600 = 89,
		// about 0.35. A score of 100 gives mulFixed(25600, 89) >> 8 = 34 px.
		int scale = divideFixedSafe(8960, 25600);
		for (int i = 0; i < scoreValues.length; i++) {
			lengths[i] = mulFixed(scoreValues[i] << 8, scale) >> 8;
		}
		// The meter fills 2 steps a frame and reaches 100 after 50 frames. Select on the page
		// jumps it to 100.
		if (meterStep < 100) {
			meterStep += 2;
		}
		// The displayed total counts up in proportion to meterStep and reaches dailyTotal with it.
		int step = dailyTotal * meterStep / 100;
		if (step >= dailyTotal) {
			scoreShown = dailyTotal;
		} else {
			scoreShown = step;
		}
		instance.gaugeBack.drawDirect(graphics, 47 - halfW, 118 - halfH);
		for (int s = 0; s < meterStep; s++) {
			for (int c = 0; c < 4; c++) {
				if (s < lengths[c]) {
					graphics.setColor(colors[c]);
					switch (c) {
						case 0:
							graphics.fillRect(47 - s + 0, 118 + s - 1, s * 2 + 1, 1);
							break;
						case 1:
							graphics.fillRect(47 - s + 0, 118 - s - 1, s * 2, 1);
							break;
						case 2:
							graphics.fillRect(47 - s + 0, 118 - s - 1, 1, s * 2);
							break;
						case 3:
							graphics.fillRect(47 + s + 0, 118 - s - 1, 1, s * 2);
							break;
						default:
							break;
					}
				}
			}
		}
		instance.gaugeFront.draw(graphics, 47 - halfW, 118 - halfH);
		instance.gaugeCover.draw(graphics, 47 - halfW, 118 - halfH);
		if (instance.showScore) {
			GameFont.draw(0, graphics, new StringBuffer().append(scoreShown).append("").toString(), 47, 118, 3);
		}
	}

	/**
	 * Applies a reward and reports whether the pair was known. Category 1 takes test rewards 1 to
	 * 9, each unlocking level 0 of one or two games and setting testRewardText. Category 2 takes
	 * level rewards 1 and 2 and sets levelRewardText. Unknown pairs change nothing.
	 */
	public static boolean unlockReward(Profile player, int category, int index) {
		switch (category) {
			case 1:
				switch (index) {
					case 1:
						player.unlocked[8][0] = true;
						player.unlocked[3][0] = true;
						testRewardText = texts[64];
						return true;
					case 2:
						player.unlocked[13][0] = true;
						player.unlocked[2][0] = true;
						testRewardText = texts[65];
						return true;
					case 3:
						player.unlocked[5][0] = true;
						testRewardText = texts[66];
						return true;
					case 4:
						player.unlocked[9][0] = true;
						testRewardText = texts[67];
						return true;
					case 5:
						player.unlocked[6][0] = true;
						testRewardText = texts[68];
						return true;
					case 6:
						player.unlocked[7][0] = true;
						testRewardText = texts[69];
						return true;
					case 7:
						player.unlocked[11][0] = true;
						testRewardText = texts[70];
						return true;
					case 8:
						player.unlocked[1][0] = true;
						testRewardText = texts[71];
						return true;
					case 9:
						player.unlocked[0][0] = true;
						testRewardText = texts[72];
						return true;
					default:
						return false;
				}
			case 2:
				switch (index) {
					case 1:
						player.bonusUnlocked[0] = true;
						levelRewardText = texts[63];
						return true;
					case 2:
						player.unlocked[12][0] = true;
						levelRewardText = texts[73];
						return true;
					default:
						return false;
				}
			default:
				break;
		}
		return false;
	}

	/**
	 * Draws a 7 by 7 grid of 17 by 15 px cells under a month header with arrows. Row 0 holds
	 * weekday initials and rows 1 to 6 hold days; marks come from dayRecords.
	 */
	private static void drawMonthGrid(Graphics graphics, int x, int y, int month, int year) {
		graphics.setColor(0);
		int headerH = Math.max(arrowIcons[0].height, GameFont.heights[2] + 2);
		graphics.fillRect(x - 1, y, 121, headerH);
		String monthName = monthNames[month];
		GameFont.draw(2, graphics, new StringBuffer().append(monthName).append(" ").append(year).toString(), screenWidth >> 1,
				y + (headerH >> 1) + 1 - 2, 3);
		int arrowY = y + (headerH >> 1) - (arrowIcons[0].height >> 1);
		arrowIcons[0].draw(graphics, x, arrowY);
		arrowIcons[1].draw(graphics, x + 120 - arrowIcons[0].width, arrowY);
		int rowY = y + headerH;
		int day = 0;
		int cell = -1;
		for (int row = 0; row < 7; row++) {
			int colX = 0;
			for (int col = 0; col < 7; col++) {
				int bg = 16777215;
				int font = 2;
				String label = "";
				if (row == 0) {
					bg = 8421504;
					label = dayNames[col];
				} else {
					cell++;
				}
				// cell counts day cells from 0. Numbering starts when it reaches firstWeekday.
				// Example: a month beginning on a Wednesday has firstWeekday 3, so day 1 falls in
				// column 3 of row 1.
				if (cell == firstWeekday && day == 0 && row != 0) {
					day = 1;
				}
				int mark = -1;
				if (day > 0 && day <= daysInMonth) {
					label = new StringBuffer().append("").append(day).toString();
					bg = 14606046;
					font = 0;
					// A recorded day gets status icon 1 when record field 4 is positive, otherwise
					// icon 0.
					if (dayRecords[day - 1] != null) {
						if (dayRecords[day - 1][4] > 0) {
							mark = 1;
						} else {
							mark = 0;
						}
					}
				}
				// Today's cell is highlighted. While blinking, its mark hides for 4 ticks out of
				// every 8.
				if (day == profile.today.get(Calendar.DAY_OF_MONTH) && month == profile.today.get(Calendar.MONTH)
						&& year == profile.today.get(Calendar.YEAR)) {
					if (blinking && frameCounter / 4 % 2 == 0) {
						mark = -1;
					}
					bg = 16764108;
				}
				GameScreen.drawFramedRect(graphics, x + colX, rowY, 17, 15, bg, 0);
				if (row > 0) {
					font = 0;
				}
				GameFont.draw(font, graphics, label, x + colX + 8, rowY + 7 + 0, 3);
				if (mark > -1) {
					instance.statusIcons[mark].draw(graphics, x + colX + 1, rowY + 0);
				}
				if (day > 0 && day <= daysInMonth) {
					day++;
				}
				colX += 17;
			}
			rowY += 15;
		}
	}

	/**
	 * Plots each series of statsTable as dots joined by lines, one column every 110/(points + 1)
	 * px. Example: 7 points give a 13 px step. Without data, texts[145] is drawn instead.
	 */
	private static void drawStats(Graphics graphics, int x, int y) {
		x += 6;
		int lineX = x;
		int points = statsTable[0].length;
		int step = 110 / (points + 1);
		if (!hasStats) {
			GameFont.draw(0, graphics, texts[145], screenWidth >> 1, y + 21, 3);
			return;
		}
		for (int col = 0; col < points + 2; col++) {
			int color = 8421504;
			if (col == 0) {
				color = 0;
			}
			graphics.setColor(color);
			if (col <= points) {
				graphics.drawLine(lineX, y, lineX, y + 43);
			}
			if (col > 0 && col < statsTable[0].length + 1) {
				for (int s = 0; s < statsTable.length; s++) {
					graphics.setColor(barColors[s]);
					int h;
					// Values 0 to 100 map to 0 to 42 px above the baseline. Negative values are
					// skipped.
					if ((h = statsTable[s][col - 1] * 42 / 100) >= 0 && statsTable[s][col - 1] >= 0) {
						graphics.fillArc(lineX - 2, y + (42 - h) - 2, 4, 4, 0, 360);
						int prevY = 42;
						int firstDay = 0;
						if (profile.daysPlayed == 1 && col == 1) {
							firstDay = 1;
						}
						// The first column is joined only when the profile has exactly one day
						// played. Otherwise each point links back to the previous column.
						if (col > 1 || firstDay != 0) {
							int visible = 1;
							// While blinking, the segment ending at the latest played day flashes.
							if (blinking && frameCounter / 4 % 2 == 0 && viewDays - (statsTable[0].length - col) == profile.daysPlayed) {
								visible = 0;
							}
							if (firstDay == 0) {
								prevY = 42 - statsTable[s][col - 2] * 42 / 100;
							}
							if (visible != 0) {
								graphics.drawLine(lineX - 2, y + (42 - h), lineX - step, y + prevY);
								graphics.drawLine(lineX - 2, y + (42 - h) + 1, lineX - step, y + prevY + 1);
							}
						}
					}
				}
			}
			if (col == 0) {
				String label;
				if ((label = texts[113]).length() > 3) {
					label = new StringBuffer().append(label.substring(0, 3)).append(".").toString();
				}
				GameFont.draw(0, graphics, label, lineX - 0, y + 43 + (GameFont.heights[0] >> 1) + 0, 6);
			}
			lineX += step;
		}
		graphics.setColor(0);
		graphics.drawLine(x, y + 43, x + step * (points + 1), y + 43);
		int arrowY = y + 21 - (arrowIcons[0].width >> 1);
		// The arrows show whether the view can widen (viewDays below maxViewDays) or narrow (above
		// the minimum of 7).
		if (viewDays < maxViewDays) {
			arrowIcons[1].draw(graphics, x + 110 - arrowIcons[0].width, arrowY);
		}
		if (viewDays > 7) {
			arrowIcons[0].draw(graphics, x - arrowIcons[0].width - 1, arrowY);
		}
	}

	private static void drawMenu(Graphics graphics) {
		int iconShift = 0;
		int iconOffset = 0;
		// Icon menus shift each row so that the text begins after its icon. Screens 320 px or
		// wider keep the rows centred.
		if (currentMenu == gameMenu || currentMenu == categoryMenu || currentMenu == profileOptionsMenu
				|| currentMenu == homeMenu && instance.markIcons != null) {
			iconShift = 1;
			if (screenWidth >= 320) {
				iconShift = 0;
			}
			iconOffset = 0 + (instance.starIcons != null ? instance.starIcons[0].width : 0);
			if (currentMenu == profileOptionsMenu) {
				iconOffset = 3;
			}
		}
		// Page types (2, 3, 5, 13) scroll by top line, so the last valid top is itemCount -
		// (pageSize - 1). Example: 10 lines with pageSize 4 give lastTop 7.
		int lastTop = currentMenu.itemCount();
		if (currentMenu.type == 2 || currentMenu.type == 3 || currentMenu.type == 5 || currentMenu.type == 13) {
			lastTop -= pageSize - 1;
		}
		int canScrollUp;
		int canScrollDown;
		// Page types show arrows from the selection. List types 0 and 1 show them when the window
		// is not at the start or end.
		if (currentMenu.type != 1 && currentMenu.type != 0) {
			canScrollUp = currentMenu.selection > 0 ? 1 : 0;
			canScrollDown = currentMenu.selection < lastTop - 1 ? 1 : 0;
		} else {
			canScrollUp = scrollStart != 0 ? 1 : 0;
			canScrollDown = scrollEnd < currentMenu.itemCount() ? 1 : 0;
		}
		// Each special type draws its own background and widgets. The final default covers list
		// and text types.
		switch (currentMenu.type) {
			case 5:
				drawBackdrop(graphics);
				drawMeter(graphics);
				drawBox(graphics, 5, 9, screenWidth - 10, 60, 16777215);
				break;
			case 6:
			case 7: {
				drawBackdrop(graphics);
				titleImage.drawDirect(graphics, 0, 0);
				GameScreen.drawTitle(graphics, currentMenu.title);
				int top = 29;
				if (currentMenu.type == 7) {
					top = 34;
				}
				if (currentMenu.type == 6) {
					drawMonthGrid(graphics, (screenWidth - 120 >> 1) + 1, top + 0, calMonth, calYear);
					break;
				}
				drawBox(graphics, 0, 29, screenWidth, 122, 16777215);
				top += 60;
				drawStats(graphics, screenWidth - 110 >> 1, top);
				if (currentMenu == statsMenu) {
					if (instance.starIcons != null) {
						for (int i = 0; i < 4; i++) {
							int offset = -((4 - i) * instance.starIcons[i].width + 2);
							instance.starIcons[i].draw(graphics, 100 + offset, 54);
						}
					}
					break;
				}
				if (hasStats) {
					int y = 31;
					int x = screenWidth - 114 >> 1;
					int rowH = (GameFont.heights[0] << 1) + 0;
					for (int i = 0; i < Profile.profiles.length; i++) {
						if (!Profile.profiles[i].empty) {
							graphics.setColor(barColors[i]);
							graphics.fillRect(x, y, 114, rowH);
							String scoreText = formatText(149,
									new String[]{new StringBuffer().append("").append(Profile.profiles[i].daysPlayed).toString()});
							GameFont.draw(0, graphics, Profile.profiles[i].name, (screenWidth >> 1) + 0, y - 1, 17);
							GameFont.draw(0, graphics, scoreText, (screenWidth >> 1) + 0, y - 1 + GameFont.heights[0] + 0, 17);
							y += rowH + 1;
						}
					}
				}
				break;
			}
			case 9:
				drawBackdrop(graphics);
				titleImage.drawDirect(graphics, 0, 0);
				GameScreen.drawTitle(graphics, currentMenu.title);
				drawBox(graphics, 0, titleImage == null ? 0 : titleImage.height + 0, screenWidth, 122, 16777215);
				drawTable(graphics, screenWidth - 120 >> 1, 46);
				break;
			case 10:
				drawBackdrop(graphics);
				titleImage.drawDirect(graphics, 0, 0);
				GameScreen.drawTitle(graphics, currentMenu.title);
				drawProfileSlots(graphics);
				break;
			case 11:
				drawBackdrop(graphics);
				titleImage.drawDirect(graphics, 0, 0);
				GameScreen.drawTitle(graphics, currentMenu.title);
				break;
			case 12:
				drawBackdrop(graphics);
				titleImage.drawDirect(graphics, 0, 0);
				GameScreen.drawTitle(graphics, currentMenu.title);
				drawDeleteConfirm(graphics);
				break;
			case 13:
				drawBackdrop(graphics);
				titleImage.drawDirect(graphics, 0, 0);
				GameScreen.drawTitle(graphics, currentMenu.title);
				drawBox(graphics, 5, (titleImage == null ? 4 : titleImage.height + 0) - 3, screenWidth - 10, 120, 16777215);
				break;
			case 14:
				drawBackdrop(graphics);
				drawLinkPrompt(graphics);
				break;
			default:
				drawMenuBackground(graphics);
				break;
		}
		int rowsTop = (screenHeight - visibleHeight >> 1) + 0;
		// The play menu draws the day's game names in a fixed panel below its two items.
		if (currentMenu == playMenu) {
			rowsTop = 33;
			int panelY = screenHeight - 72 - 4 - 5;
			drawBox(graphics, 5, panelY, screenWidth - 10, 72, 16777215);
			graphics.setClip(0, panelY + 2, screenWidth, 68);
			int rowH = instance.starIcons != null ? instance.starIcons[0].height : 17;
			int textY = panelY + ((72 - rowH * 4 >> 1) + 3);
			int textX = sixtyPercent(34) - 5;
			int gap = rowH - GameFont.heights[0];
			for (int i = 0; i < chosenGames.length; i++) {
				GameFont.draw(0, graphics, new StringBuffer().append(GameScreen.GAME_NAMES[chosenGames[i]]).append("").toString(), textX, textY, 20);
				textY += GameFont.heights[0] + gap;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		// Rows are centred on half the type's content width plus the 7 px margin.
		int centerX = Menu.widths[currentMenu.type] + 7 >> 1;
		if (currentMenu.type == 4 || currentMenu.type == 8) {
			TextInput.draw(graphics, centerX, rowsTop - 0);
		}
		if (currentMenu.type == 3) {
			rowsTop = 12;
		}
		if (currentMenu.type == 5) {
			rowsTop = 16;
		}
		int rowY = rowsTop;
		if (currentMenu.type == 3 || currentMenu.type == 5) {
			centerX = screenWidth >> 1;
		}
		// Types above 2 clip drawing to the visible rows. Type 13 gets 80 extra px.
		int clipH = (scrollEnd - scrollStart) * rowHeight + 0;
		if (currentMenu.type == 13) {
			clipH += 80;
		}
		if (currentMenu.type > 2) {
			graphics.setClip(0, rowsTop, screenWidth, clipH);
		}
		int font = Menu.fonts[currentMenu.type];
		int levelWidth = 0;
		// Medals line up at the widest level name rather than at each row's own width.
		if (GameScreen.LEVEL_NAMES != null) {
			for (int i = 0; i < GameScreen.LEVEL_NAMES.length; i++) {
				levelWidth = Math.max(levelWidth, GameFont.width(font, GameScreen.LEVEL_NAMES[i]));
			}
		}
		if (currentMenu.itemsVisible) {
			if (currentMenu.type == 13) {
				rowY += 0;
			}
			for (int i = scrollStart; i < scrollEnd; i++) {
				String item = currentMenu.items[i];
				Sprite tag = null;
				int textW = GameFont.width(font, item);
				int savedX = centerX;
				if (iconShift != 0) {
					centerX = centerX + (textW >> 1) - (Menu.widths[currentMenu.type] >> 1) + iconOffset;
				}
				// The selected row of a list is underlined. Page types have no selection
				// highlight.
				if (currentMenu.type != 3 && currentMenu.type != 2 && currentMenu.type != 5 && currentMenu.type != 13
						&& i == currentMenu.selection) {
					graphics.setColor(0);
					GameFont.draw(font, graphics, item, centerX - 2, rowY, 17);
					graphics.setColor(16741234);
					int underY = rowY + rowHeight - (LineSpacing.gaps[font] / 2 + LineSpacing.gaps[font] / 3);
					graphics.drawLine(centerX - textW / 2 - 2, underY, centerX + textW / 2, underY);
				} else {
					// "<IMGnnn><k>" lines reference an inline image and its k-th row
					if (item.startsWith("<IMG")) {
						int tagIndex = Integer.parseInt(item.substring(4, 7));
						tag = instance.imageTags[tagIndex];
					}
					if (tag != null) {
						// k in "<IMGnnn><k>" shifts the image up k rows, so an image drawn from
						// every reserved line is re-clipped to the same spot.
						int lineOffset = Integer.parseInt(item.substring(9, 10)) * rowHeight;
						tag.draw(graphics, centerX - (tag.width >> 1), rowY - lineOffset);
						graphics.setClip(0, rowsTop, screenWidth, clipH);
					} else {
						graphics.setColor(16777215);
						// While typing, lines above typeIndex are drawn whole, the current line in
						// part from its left edge, and lines below it not at all.
						if (instance.typing && (currentMenu.type == 3 || currentMenu.type == 5)) {
							if (i >= instance.typeIndex && instance.typeIndex != scrollEnd) {
								if (i == instance.typeIndex) {
									String partial;
									try {
										// If typeCharPos runs past the line, the whole line is
										// drawn and the position is reset.
										partial = currentMenu.items[instance.typeIndex].substring(0, instance.typeCharPos);
									} catch (Exception ex) {
										partial = currentMenu.items[instance.typeIndex];
										instance.typeCharPos = 0;
									}
									GameFont.draw(font, graphics, partial, centerX - (GameFont.width(font, currentMenu.items[i]) >> 1), rowY, 20);
								}
							} else {
								GameFont.draw(font, graphics, item, centerX, rowY, 17);
							}
						} else {
							int shift = currentMenu.type != 3 && currentMenu.type != 5 && currentMenu.type != 13 ? 2 : 0;
							if (currentMenu.type == 13) {
								centerX = screenWidth / 2;
							}
							GameFont.draw(font, graphics, item, centerX - shift, rowY, 17);
						}
					}
				}
				if (currentMenu == gameMenu || currentMenu == categoryMenu || currentMenu == levelMenu || currentMenu == bonusMenu
						|| currentMenu == homeMenu || currentMenu == renamedMenu || currentMenu == manageMenu) {
					Sprite[] icons = instance.starIcons;
					boolean enabled = true;
					if (currentMenu == gameMenu) {
						enabled = profile.unlocked[GameScreen.CATEGORY_GAMES[selectedGroup][i]][0];
					} else if (currentMenu == levelMenu) {
						enabled = profile.unlocked[selectedItem][i];
						if (GameScreen.bonusMode) {
							enabled = true;
						}
					} else if (currentMenu == bonusMenu) {
						enabled = profile.bonusUnlocked[i];
					}
					// Sheets hold unselected frames in the second half and selected frames in the
					// first half. Example: 8 star frames give base 4, so unselected frame 1 is
					// drawn as frame 5.
					int iconBase = instance.starIcons != null ? instance.starIcons.length >> 1 : 0;
					if (currentMenu == homeMenu && instance.markIcons != null) {
						iconBase = instance.markIcons.length >> 1;
					}
					if (i == currentMenu.selection) {
						iconBase = 0;
					}
					if (currentMenu != bonusMenu && currentMenu != renamedMenu && currentMenu != manageMenu) {
						if (currentMenu != levelMenu) {
							int iconIndex = 0;
							if (currentMenu == gameMenu) {
								iconIndex = GameScreen.CATEGORY_OF[GameScreen.CATEGORY_GAMES[selectedGroup][i]];
							} else if (currentMenu == categoryMenu) {
								iconIndex = i;
							} else if (currentMenu == homeMenu) {
								iconIndex = homeIcons[i];
								icons = instance.markIcons;
							}
							if (iconIndex != -1 && icons != null) {
								icons[iconIndex + iconBase].draw(graphics, centerX - textW / 2 - icons[0].width - 3,
										rowY + (GameFont.heights[font] >> 1) - (icons[0].height >> 1));
							}
						} else if (!GameScreen.bonusMode && profile.medals[selectedItem][i] != -1) {
							instance.medalIcons[profile.medals[selectedItem][i]].draw(graphics,
									centerX - levelWidth / 2 - instance.medalIcons[0].width - 3,
									rowY + (GameFont.heights[font] >> 1) - (instance.medalIcons[0].height >> 1) + 0);
						}
					}
					// Locked entries are struck through.
					if (!enabled) {
						graphics.setColor(16777215);
						graphics.drawLine(centerX - textW / 2, rowY + (GameFont.heights[font] >> 1), centerX + textW / 2,
								rowY + (GameFont.heights[font] >> 1));
					}
				}
				if (iconShift != 0) {
					centerX = savedX;
				}
				rowY += rowHeight;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int arrowTop;
		// The title sits above the up-arrow row, which sits just above the first row.
		int titleY = (arrowTop = rowsTop - softkeyIcons[3].height + (currentMenu == playMenu ? LineSpacing.gaps[1] : 0))
				- (LineSpacing.gaps[1] + GameFont.heights[1]) - 5;
		if (Menu.titled[currentMenu.type] && currentMenu.title != null) {
			graphics.setColor(16777215);
			graphics.fillRect(centerX - 59, titleY + GameFont.heights[1] + 3, 118, 1);
			if (currentMenu != lockedMenu) {
				GameFont.draw(1, graphics, currentMenu.title, centerX, titleY, 17);
			}
		}
		if (currentMenu.itemsVisible) {
			int bounce = 0;
			if (currentMenu.type == 3 || currentMenu.type == 5) {
				// Page arrows bob one pixel every 5 ticks.
				bounce = frameCounter / 5 % 2;
			}
			if (currentMenu.type == 13) {
				arrowTop += 0;
			}
			if (canScrollUp != 0) {
				softkeyIcons[3].draw(graphics, centerX - (softkeyIcons[3].width >> 1), arrowTop - bounce);
			}
			if (canScrollDown != 0) {
				softkeyIcons[2].draw(graphics, centerX - (softkeyIcons[2].width >> 1), rowY - 0 + bounce);
			}
		}
		// Mask 1 (back) appears when the menu has a back link or is the pause or home menu. Mask 2
		// (select) appears when select does something.
		int keyMask = 0;
		if (currentMenu.type == 4) {
			if (TextInput.length > 0) {
				keyMask = 16;
			} else {
				keyMask = 1;
			}
		} else if (currentMenu.back != null || currentMenu == pauseMenu || currentMenu == homeMenu) {
			keyMask = 1;
		}
		// In name entry, select is offered only when the text differs from the placeholder.
		if (currentMenu.type == 4 && TextInput.length > 0 ? nameChanged()
				: currentMenu.next != null || currentMenu.type == 1 || currentMenu.type == 0) {
			keyMask |= 2;
		}
		if (currentMenu != profileMenu && currentMenu != deleteMenu) {
			if (currentMenu == linkPrompt) {
				keyMask = 3;
			}
		} else {
			keyMask |= 2;
		}
		if (currentMenu.type == 13) {
			keyMask = 3;
		}
		if (keyMask != 0 && (!Extras.active || currentMenu != linkPrompt)) {
			drawSoftkeys(graphics, keyMask);
		}
	}

	/**
	 * Returns false only when the input matches the empty-slot placeholder texts[215] in length
	 * and, ignoring case, in content.
	 */
	public static boolean nameChanged() {
		if (TextInput.length == getText(215).length() && TextInput.text().toLowerCase().startsWith(getText(215).toLowerCase())) {
			return false;
		}
		return true;
	}

	public static void drawBackdrop(Graphics graphics) {
		backdrop.drawDirect(graphics, 0, 0);
	}

	/**
	 * Processes one frame of menu input. Because keyPressedFlag() consumes every latched key, the
	 * tests run in priority order: up, down, select or left soft, left, right, and then back.
	 */
	private static void handleInput() {
		int moved = 0;
		if (currentMenu.type != 4 && currentMenu.type != 8) {
			// The typewriter adds 5 characters every other tick. When the last visible line
			// finishes, a down press is injected to end typing.
			if (instance.typing && (currentMenu.type == 3 || currentMenu.type == 5) && frameCounter % 2 == 0
					&& instance.typeIndex < scrollEnd) {
				instance.typeCharPos += 5;
				if (instance.typeCharPos >= currentMenu.items[instance.typeIndex].length()) {
					instance.typeCharPos = 0;
					instance.typeIndex++;
					if (instance.typeIndex >= scrollEnd) {
						instance.typeIndex = scrollEnd;
						resetKeys();
						addKeyBits(2);
					}
				}
			}
			if (keyPressedFlag(1)) {
				if (--currentMenu.selection < 0) {
					if (currentMenu.type != 2 && currentMenu.type != 3 && currentMenu.type != 5 && currentMenu.type != 13) {
						currentMenu.selection = currentMenu.itemCount() - 1;
						moved = 1;
					} else {
						currentMenu.selection = 0;
					}
				} else {
					moved = 1;
				}
			} else if (keyPressedFlag(2)) {
				int count = currentMenu.itemCount();
				if (currentMenu.type != 2 && currentMenu.type != 3 && currentMenu.type != 5 && currentMenu.type != 13) {
					if (++currentMenu.selection >= count) {
						currentMenu.selection = 0;
					}
					moved = 1;
				} else {
					// Page types stop at lastTop - 1 so the final page is never short.
					int lastTop = count - (pageSize - 1);
					if (++currentMenu.selection >= lastTop) {
						currentMenu.selection = lastTop - 1;
					} else {
						moved = 1;
					}
					// Down while text is still typing skips the reveal instead of scrolling; so does
					// the press injected when the last visible line completes (typeIndex == scrollEnd).
					if (instance.typing && (currentMenu.type == 3 || currentMenu.type == 5) && instance.typeIndex <= scrollEnd) {
						instance.typeIndex = scrollEnd;
						instance.typeCharPos = 0;
						currentMenu.selection = scrollStart;
						scrollEnd = Math.min(scrollStart + pageSize, currentMenu.itemCount());
						moved = 0;
						instance.typing = false;
					}
				}
			} else if (!keyPressedFlag(16) && !keyPressedFlag(64)) {
				if (keyPressedFlag(4)) {
					clearKeys();
					switch (currentMenu.type) {
						case 6:
							// Moving left from January goes to December of the previous year, but
							// not before January 1970.
							calMonth--;
							if (calMonth == -1) {
								calYear--;
								if (calYear < 1970) {
									calYear = 1970;
									calMonth = 0;
								} else {
									calMonth = 11;
								}
							}
							updateCalendar();
							break;
						case 7:
							// The stats window narrows by one day at a time, to a minimum of 7.
							// Moving right widens it up to max(maxViewDays, 7).
							viewDays = Math.max(7, --viewDays);
							if (currentMenu == statsMenu) {
								buildStats();
								break;
							}
							rebuildStats();
							break;
						case 9:
							tableCursor--;
							if (tableCursor < 0) {
								// The table cursor wraps from 0 to 15 and back.
								tableCursor = 15;
							}
							selectTableColumn();
							break;
						default:
							break;
					}
				} else if (keyPressedFlag(8)) {
					clearKeys();
					switch (currentMenu.type) {
						case 6:
							calMonth++;
							if (calMonth == 12) {
								calMonth = 0;
								calYear++;
							}
							updateCalendar();
							break;
						case 7:
							viewDays = Math.min(Math.max(maxViewDays, 7), ++viewDays);
							if (currentMenu == statsMenu) {
								buildStats();
								break;
							}
							rebuildStats();
							break;
						case 9:
							tableCursor++;
							if (tableCursor > 15) {
								tableCursor = 0;
							}
							selectTableColumn();
							break;
						default:
							break;
					}
				}
			} else {
				// The first select on a typing page only finishes the reveal and fills the meter;
				// the next select advances. The test above has already consumed the key.
				int skipped = 0;
				if (instance.typing && (currentMenu.type == 3 || currentMenu.type == 5) && instance.typeIndex < scrollEnd) {
					instance.typeIndex = scrollEnd;
					instance.typeCharPos = 0;
					currentMenu.selection = scrollStart;
					scrollEnd = Math.min(scrollStart + pageSize, currentMenu.itemCount());
					moved = 0;
					skipped = 1;
					instance.typing = false;
					if (currentMenu.type == 5 && instance.showScore && meterStep < 100) {
						meterStep = 100;
					}
				}
				if (skipped == 0) {
					// A menu with next moves on. Otherwise only types 0, 1, 10, 12, 13 and 14 pass
					// the choice to handleSelect().
					if (currentMenu.next != null) {
						BaseCanvas.playAudio(3, 3);
						currentMenu.next.selection = 0;
						openMenu(currentMenu.next, false);
					} else if (currentMenu.type == 0 || currentMenu.type == 1 || currentMenu.type == 10 || currentMenu.type == 12
							|| currentMenu.type == 13 || currentMenu.type == 14) {
						if (currentMenu != soundMenu) {
							BaseCanvas.playAudio(3, 3);
						}
						instance.handleSelect(currentMenu, currentMenu.selection);
					}
				}
			}
		} else {
			// Name entry: poll() gives the submitted name or null. An empty name shows texts[89],
			// and a name already used by any profile, ignoring case, shows texts[90].
			String name = TextInput.poll();
			if (currentMenu.type == 4) {
				playerName = name;
			}
			if (name != null) {
				BaseCanvas.playAudio(3, 3);
				int taken = 0;
				if (Profile.profiles != null) {
					for (int i = 0; i < Profile.profiles.length; i++) {
						if (Profile.profiles[i].name.toLowerCase().equals(name.toLowerCase())) {
							taken = 1;
						}
					}
				}
				if (name.length() == 0) {
					openMenu(createMenu("", texts[89], null, null, 3), false);
				} else if (taken != 0) {
					openMenu(createMenu("", texts[90], null, null, 3), false);
				} else {
					// Renaming keeps the current profile; otherwise a new profile is created and
					// added.
					if (currentMenu == renameMenu) {
						profile.name = playerName;
						Profile.commit();
						showProfileRenamed();
						currentMenu.back = null;
						return;
					}
					profile = new Profile(playerName);
					Profile.add(profile);
					showProfileCreated();
					currentMenu.back = null;
				}
			}
		}
		// Back goes to the back link. With no link, the pause menu resumes the game and the home
		// menu asks to quit.
		if (keyPressedFlag(128) && (!Extras.active || currentMenu != linkPrompt)) {
			if (currentMenu.back != null) {
				if (currentMenu == linkPrompt && !Extras.active) {
					openMenu(homeMenu, false);
				}
				openMenu(currentMenu.back, true);
			} else if (currentMenu == pauseMenu) {
				instance.restartRequested = true;
				state = 100;
				resetKeys();
			} else if (currentMenu == homeMenu) {
				openMenu(quitMenu, false);
				quitMenu.back = homeMenu;
			}
		}
		if (moved != 0) {
			updateViewport();
		}
	}

	/**
	 * Lists centre the selection in the window and clamp it at the end. Example: 9 items, 4
	 * visible, selection 7 gives start 5 and end 9; selection 2 gives 0 to 4. Pages start at the
	 * selection.
	 */
	private static void updateViewport() {
		if (currentMenu.type != 2 && currentMenu.type != 3 && currentMenu.type != 5 && currentMenu.type != 13) {
			scrollStart = Math.max(0, currentMenu.selection - (visibleCount >> 1));
			scrollEnd = scrollStart + visibleCount;
			if (scrollEnd >= currentMenu.itemCount()) {
				scrollEnd = currentMenu.itemCount();
				scrollStart = Math.max(0, scrollEnd - visibleCount);
			}
			return;
		}
		scrollStart = currentMenu.selection;
		scrollEnd = Math.min(scrollStart + pageSize, currentMenu.itemCount());
	}

	private void select(int item, boolean roundStart) {
		selectedItem = item;
		showDetail(roundStart);
	}

	/**
	 * Builds the pre-game page: the record holder line, the round header for daily rounds, then
	 * the game's instructions. Its next is detailMenu, so select starts the game.
	 */
	private void showDetail(boolean roundStart) {
		String record = "";
		String header = "";
		if (roundStart) {
			// Example: roundIndex 0 gives "1" followed by ordinals[0] and the game's category
			// name.
			header = formatText(108, new String[]{new StringBuffer().append(roundIndex + 1).append(ordinals[roundIndex]).toString(),
					GameScreen.CATEGORY_NAMES[GameScreen.CATEGORY_OF[selectedItem]]});
		}
		// Normal games credit the highest score. Bonus games credit the lowest value, shown as a
		// time by formatTime().
		int best = findBestProfile(GameScreen.bonusMode);
		if (!GameScreen.bonusMode && best >= 0) {
			record = new StringBuffer().append(GameScreen.GAME_NAMES[selectedItem]).append("")
					.append(formatText(150, new String[]{Profile.profiles[best].name,
							new StringBuffer().append("").append(Profile.profiles[best].scoreFor(selectedItem, selectedRank)).toString()}))
					.append("\n\n").toString();
		} else if (GameScreen.bonusMode && best >= 0) {
			record = new StringBuffer().append(GameScreen.BONUS_NAMES[selectedBonus]).append("")
					.append(formatText(150, new String[]{Profile.profiles[best].name,
							formatTime(Profile.profiles[best].scoreFor(selectedItem, selectedRank), true, true)}))
					.append("\n\n").toString();
		}
		Menu detail;
		openMenu(detail = createMenu("", new StringBuffer().append(record).append(header).append(GameScreen.INSTRUCTIONS[selectedItem]).append("")
				.toString(), null, detailMenu, 3), false);
		// Daily rounds cannot be left by back.
		if (roundStart) {
			detail.back = null;
		}
	}

	/**
	 * Resets the day's round state. The second item (texts[16], another set of games) is offered
	 * only after a first day has been played and before a redeal.
	 */
	private static void openPlayMenu(boolean redeal, Menu back) {
		GameScreen.bonusMode = false;
		roundIndex = 0;
		dailyResults = new int[4];
		dailyTotal = 0;
		int count = 2;
		if (profile.daysPlayed == 0 || redeal) {
			count = 1;
		}
		String[] items;
		(items = new String[count])[0] = texts[15];
		if (profile.daysPlayed > 0 && !redeal) {
			items[1] = texts[16];
		}
		playMenu = new Menu(texts[8], items, 1);
		playMenu.back = back;
		openMenu(playMenu, false);
	}

	/**
	 * Weekend days override the hour. Three hour bands pick one of two greetings at random.
	 * Example: 10 o'clock on a weekday gives texts[95] or texts[96].
	 */
	private static String dailyGreeting(Profile player) {
		Calendar calendar;
		int hour = (calendar = currentCalendar()).get(Calendar.HOUR_OF_DAY);
		String[] args = {player.name};
		int textId = 96;
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			textId = 104;
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			textId = 105;
		} else if (hour >= 0 && hour < 2) {
			textId = 92;
		} else if (hour >= 2 && hour < 7) {
			switch (new Random().nextInt() & 1) {
				case 0:
					textId = 103;
					break;
				case 1:
					textId = 93;
					break;
				default:
					break;
			}
		} else if (hour >= 7 && hour < 9) {
			textId = 94;
		} else if (hour >= 9 && hour < 12) {
			switch (new Random().nextInt() & 1) {
				case 0:
					textId = 95;
					break;
				case 1:
					textId = 96;
					break;
				default:
					break;
			}
		} else if (hour >= 12 && hour < 14) {
			textId = 97;
		} else if (hour == 14) {
			textId = 98;
		} else if (hour >= 15 && hour < 19) {
			switch (new Random().nextInt() & 1) {
				case 0:
					textId = 99;
					break;
				case 1:
					textId = 100;
					break;
				default:
					break;
			}
		} else if (hour >= 19 && hour < 21) {
			textId = 101;
		} else if (hour >= 21) {
			textId = 102;
		}
		return formatText(textId, args);
	}

	/**
	 * Acts on a chosen item. Levels, categories, games, bonus games, profiles and the play menu
	 * are handled first, then home, profile options, manage, and the prompts. Several labels are
	 * compared with ==, which works only while items hold the same String objects as texts.
	 */
	private void handleSelect(Menu menu, int index) {
		String label = menu.items[index];
		if (menu == levelMenu) {
			// Locked levels show a notice instead, except in bonus mode where every level is open.
			if (!profile.unlocked[selectedItem][index] && !GameScreen.bonusMode) {
				openMenu(createMenu(texts[60], formatText(62, new String[]{label}), menu, null, 2), false);
				return;
			}
			selectedRank = index;
			select(selectedItem, false);
			return;
		}
		if (menu == categoryMenu) {
			GameScreen.bonusMode = false;
			String[] names = new String[GameScreen.CATEGORY_GAMES[index].length];
			for (int i = 0; i < names.length; i++) {
				names[i] = GameScreen.GAME_NAMES[GameScreen.CATEGORY_GAMES[index][i]];
			}
			selectedGroup = index;
			gameMenu = new Menu(GameScreen.CATEGORY_NAMES[index], names, 1);
			openMenu(gameMenu, false);
			return;
		}
		if (menu == gameMenu) {
			if (profile.unlocked[GameScreen.CATEGORY_GAMES[selectedGroup][index]][0]) {
				dailyTest = false;
				selectedItem = GameScreen.CATEGORY_GAMES[selectedGroup][index];
				levelMenu = new Menu(GameScreen.GAME_NAMES[selectedItem], GameScreen.LEVEL_NAMES, 1);
				openMenu(levelMenu, false);
				return;
			}
			openMenu(createMenu(texts[60], formatText(61, new String[]{label}), menu, null, 2), false);
			return;
		}
		if (menu == bonusMenu) {
			if (profile.bonusUnlocked[index]) {
				GameScreen.bonusMode = true;
				dailyTest = false;
				selectedItem = GameScreen.BONUS_GAMES[index];
				selectedBonus = index;
				levelMenu = new Menu(GameScreen.BONUS_NAMES[index], GameScreen.LEVEL_NAMES, 1);
				openMenu(levelMenu, false);
				return;
			}
			openMenu(createMenu(texts[60], formatText(61, new String[]{label}), menu, null, 2), false);
			return;
		}
		if (menu == profileMenu) {
			profileSlot = menu.selection;
			if (Profile.profiles[menu.selection].empty) {
				showNameRequired();
				return;
			}
			profile = Profile.profiles[menu.selection];
			// For the cheat profile, the home item texts[33] is renamed so the cheat menu can be
			// reached.
			if (isCheatProfile()) {
				for (int i = 0; i < homeMenu.items.length; i++) {
					if (homeMenu.items[i].equals(texts[33])) {
						homeMenu.items[i] = cheatName;
						break;
					}
				}
			}
			showGreeting();
			return;
		}
		if (menu == linkMenu) {
			openLink(pendingUrl);
			return;
		}
		if (menu == playMenu) {
			if (label.equals(texts[16])) {
				// Only one redeal per day. Choosing it again after redealt is set does nothing.
				if (!redealt) {
					redealt = true;
					chosenGames = dealGames(redealt);
					openPlayMenu(redealt, homeMenu);
					openMenu(playMenu, false);
					return;
				}
			} else if (label.equals(texts[15])) {
				nextRound();
				return;
			}
		} else {
			if (isCheatProfile() && menu == cheatMenu) {
				profile.skipDay();
				return;
			}
			if (menu == homeMenu) {
				if (label == texts[4]) {
					dailyTest = false;
					categoryMenu = new Menu(texts[4], GameScreen.CATEGORY_NAMES, 1);
					openMenu(categoryMenu, false);
				} else if (cheatsEnabled && label.equals(cheatName)) {
					cheatMenu = new Menu("Cheat", new String[]{"sleep"}, 1);
					openMenu(cheatMenu, false);
				} else if (label.equals(texts[12])) {
					calMonth = profile.today.get(Calendar.MONTH);
					calYear = profile.today.get(Calendar.YEAR);
					// The first time the profile enters the daily test it gets an introduction
					// page whose next leads to the play menu.
					if (!profile.greeted) {
						profile.greeted = true;
						String message = formatText(106, new String[]{profile.name});
						openDailyTest();
						openMenu(createMenu("", message, null, playMenu, 3), false);
						currentMenu.back = homeMenu;
						currentMenu.next = playMenu;
					} else {
						openDailyTest();
					}
				} else if (label.equals(texts[13])) {
					String[] names = new String[GameScreen.BONUS_GAMES.length];
					for (int i = 0; i < names.length; i++) {
						names[i] = GameScreen.BONUS_NAMES[i];
					}
					bonusMenu = new Menu(texts[13], names, 1);
					openMenu(bonusMenu, false);
				} else if (label.equals(texts[14])) {
					profileOptionsMenu.selection = 0;
					openMenu(profileOptionsMenu, false);
					profileOptionsMenu.back = homeMenu;
				} else if (label == texts[5]) {
					soundMenu.back = null;
					openMenu(soundMenu, false);
				} else if (label.equals(texts[20])) {
					openRanking();
				} else if (label == texts[35]) {
					openMenu(createMenu(texts[35], texts[36], menu, null, 2), false);
				} else if (label == texts[33]) {
					String version;
					if ((version = getProperty("MIDlet-Version")) == null) {
						version = "?";
					}
					openMenu(createMenu(texts[33],
							new StringBuffer().append(formatText(34, new String[]{texts[1], version}))
									.append("$Name: BRAIN2_20090427-1003_J $").toString(), menu, null, 2), false);
				} else if (label == texts[7]) {
					openMenu(quitMenu, false);
					quitMenu.back = homeMenu;
				}
				if (label.equals(wapMenuName)) {
					if (wapType == 2) {
						openConfirm(wapConfirm, wapUrl);
						return;
					}
					openMenu(wapMenu, false);
					currentMenu.next = null;
					return;
				}
			} else if (menu == profileOptionsMenu) {
				calMonth = profile.today.get(Calendar.MONTH);
				calYear = profile.today.get(Calendar.YEAR);
				if (label.equals(texts[9])) {
					calendarMenu = new Menu(texts[9], GameScreen.GAME_NAMES, 6);
					updateCalendar();
					openMenu(calendarMenu, false);
					return;
				}
				if (label.equals(texts[8])) {
					openDailyTest();
					return;
				}
				if (label.equals(texts[28])) {
					String report;
					// The report shows score, days and sessions, the most played game, then the
					// play count of each game grouped by category.
					if (profile.sessions > 0) {
						String summary = formatText(109,
								new String[]{new StringBuffer().append("").append(profile.brainScore).toString(),
										new StringBuffer().append("").append(profile.daysPlayed).toString(),
										new StringBuffer().append("").append(profile.sessions).toString(), topGame(profile)});
						String header = new StringBuffer().append(summary).append("\n").toString();
						report = new StringBuffer().append(header).append(texts[29]).toString();
						for (int c = 0; c < GameScreen.CATEGORY_GAMES.length; c++) {
							report = new StringBuffer().append(report).append("\n").append(GameScreen.CATEGORY_NAMES[c]).append(":\n").toString();
							for (int g = 0; g < GameScreen.CATEGORY_GAMES[c].length; g++) {
								report = new StringBuffer().append(report).append(GameScreen.GAME_NAMES[GameScreen.CATEGORY_GAMES[c][g]]).append(": ")
										.append(profile.playCounts[GameScreen.CATEGORY_GAMES[c][g]]).append("\n").toString();
							}
						}
					} else {
						report = texts[145];
					}
					openMenu(createMenu("", report, null, null, 3), false);
					return;
				}
				if (label.equals(texts[10])) {
					prepareStats();
					openMenu(statsMenu, false);
					return;
				}
				if (label.equals(texts[19])) {
					compareMenu = new Menu(texts[19], yesNo, 7);
					refreshStats();
					openMenu(compareMenu, false);
					return;
				}
				if (label.equals(texts[11])) {
					openMenu(profile.createScoresMenu(), false);
					return;
				}
				if (label.equals(texts[18])) {
					manageMenu.selection = 0;
					openMenu(manageMenu, false);
					return;
				}
			} else if (menu == manageMenu) {
				if (label.equals(texts[212]) && !isCheatProfile()) {
					showNameEntry();
					return;
				}
				if (label.equals(texts[213])) {
					return;
				}
				if (label.equals(texts[214])) {
					openDeleteConfirm();
					return;
				}
			} else {
				if (menu == deleteMenu) {
					// Yes deletes the slot, saves and returns to profile selection. Any other
					// answer goes home.
					if (label == texts[31]) {
						flushScreen();
						Profile.delete(profileSlot);
						writeRecord(1);
						startTransition(0);
						openProfileSelect();
						return;
					}
					openMenu(homeMenu, false);
					return;
				}
				if (menu == renamedMenu) {
					openRanking();
					return;
				}
				if (menu == languageMenu) {
					languageIndex = menu.selection;
					loadTexts(langFiles[menu.selection]);
					// localeCode is the file name without its 4-character ".dat" suffix.
					localeCode = langFiles[menu.selection].substring(0, langFiles[menu.selection].length() - 4);
					finishLoad();
					return;
				}
				if (menu == linkPrompt) {
					if (label == texts[31]) {
						openLink(pendingUrl);
						return;
					}
					openMenu(homeMenu, false);
					return;
				}
				if (menu == linkMenu) {
					openLink(pendingUrl);
					return;
				}
				if (menu == pauseMenu) {
					if (label == texts[5]) {
						soundMenu.back = null;
						openMenu(soundMenu, false);
						return;
					}
					if (label == texts[17]) {
						state = 100;
						restartRequested = true;
						resetKeys();
						return;
					}
					if (label == texts[35]) {
						openMenu(createMenu(texts[35], GameScreen.INSTRUCTIONS[selectedItem], menu, null, 2), false);
						return;
					}
					if (label == texts[3]) {
						openMenu(exitConfirm, false);
						return;
					}
				} else {
					// Yes on the exit confirmation leaves the game for home. No returns to the
					// pause menu and keeps its back link.
					if (menu == exitConfirm) {
						if (label == texts[31]) {
							resume(homeMenu);
							return;
						}
						openMenu(pauseMenu, true);
						return;
					}
					if (menu == soundMenu) {
						handleOption(menu, label);
						return;
					}
					if (menu == quitMenu) {
						if (label == texts[31]) {
							stopRun();
							return;
						}
						if (label == texts[32]) {
							openMenu(menu.back, false);
							return;
						}
					} else {
						// Yes turns sound on, vibration off and tries the menu music, or sound 4
						// if that did not start. Either answer starts branding, then asks for a
						// time zone if one is needed; otherwise it writes the first-launch
						// records, reads profiles and restarts branding.
						if (menu == soundPrompt) {
							if (label == texts[31]) {
								soundOn = true;
								vibrationOn = false;
								buildSoundMenu();
								currentSound = -1;
								BaseCanvas.playAudio(3, 0);
								if (currentSound == -1) {
									BaseCanvas.playAudio(3, 4);
								}
								startBrand();
								soundPrompt = null;
							} else if (label == texts[32]) {
								soundOn = false;
								buildSoundMenu();
								BaseCanvas.audioCommand(1);
								startBrand();
							}
							if (timeZoneOption > 1 && timeZoneIndex == -1) {
								openMenu(timeZoneMenu, true);
								return;
							}
							firstLaunch();
							readRecord(1);
							flushScreen();
							startBrand();
							return;
						}
						if (menu == timeZoneMenu) {
							timeZoneIndex = index;
							firstLaunch();
							readRecord(1);
							startBrand();
						}
					}
				}
			}
		}
	}

	/**
	 * Sound and vibration exclude each other. Switching one on switches the other off and relabels
	 * the neighbouring item by moving selection one step and back.
	 */
	private void handleOption(Menu menu, String label) {
		long now;
		// Debounce repeated toggles
		if ((now = System.currentTimeMillis()) - lastToggleTime < 300L) {
			lastToggleTime = now;
			return;
		}
		lastToggleTime = now;
		if (label == texts[22]) {
			menu.setSelectedItem(texts[23]);
			BaseCanvas.audioCommand(1);
			soundOn = false;
			return;
		}
		if (label == texts[23]) {
			soundOn = true;
			vibrationOn = false;
			menu.setSelectedItem(texts[22]);
			if (!noVibration) {
				menu.selection++;
				menu.setSelectedItem(texts[25]);
				menu.selection--;
			}
			if (gameView != null) {
				BaseCanvas.playAudio(3, 4);
				return;
			}
			currentSound = -1;
			BaseCanvas.playAudio(3, 0);
			if (currentSound == -1) {
				BaseCanvas.playAudio(3, 4);
				return;
			}
		} else {
			if (label == texts[24]) {
				vibrationOn = false;
				menu.setSelectedItem(texts[25]);
				return;
			}
			if (label == texts[25]) {
				vibrationOn = true;
				BaseCanvas.audioCommand(1);
				soundOn = false;
				menu.setSelectedItem(texts[24]);
				menu.selection--;
				menu.setSelectedItem(texts[23]);
				menu.selection++;
				BaseCanvas.vibrate(500);
			}
		}
	}

	/**
	 * The single-profile stats view starts at the larger of 7 and the days played.
	 */
	private void prepareStats() {
		maxViewDays = profile.daysPlayed;
		viewDays = Math.max(7, profile.daysPlayed);
		buildStats();
		computeHasStats();
		statsMenu = new Menu(texts[10], GameScreen.GAME_NAMES, 7);
	}

	private void showGreeting() {
		Menu greeting;
		openMenu(greeting = createMenu("", dailyGreeting(profile), null, homeMenu, 3), false);
		greeting.back = null;
	}

	/**
	 * If today already has a record, only notice texts[91] is shown. Otherwise a first deal is
	 * made and the play menu opened.
	 */
	private static void openDailyTest() {
		if (profile.dayRecord(profile.today.get(Calendar.DAY_OF_MONTH), profile.today.get(Calendar.MONTH),
				profile.today.get(Calendar.YEAR)) != null) {
			openMenu(createMenu("", texts[91], null, null, 3), false);
			return;
		}
		dailyTest = true;
		redealt = false;
		chosenGames = dealGames(redealt);
		openPlayMenu(redealt, homeMenu);
	}

	/**
	 * firstWeekday is 0 for Sunday through 6 for Saturday. A year divisible by 100 but not by 400
	 * is not a leap year. dayRecords gets one profile record (or null) per day.
	 */
	private static void updateCalendar() {
		Calendar calendar = currentCalendar();
		calendar.set(Calendar.YEAR, calYear);
		calendar.set(Calendar.MONTH, calMonth);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		switch (calMonth) {
			case 0:
			case 2:
			case 4:
			case 6:
			case 7:
			case 9:
			case 11:
				daysInMonth = 31;
				break;
			case 1:
				if (calYear > 0 && calYear % 4 <= 0 && (calYear % 100 > 0 || calYear % 400 <= 0)) {
					daysInMonth = 29;
					break;
				}
				daysInMonth = 28;
				break;
			default:
				daysInMonth = 30;
				break;
		}
		dayRecords = new int[daysInMonth][];
		for (int i = 0; i < daysInMonth; i++) {
			dayRecords[i] = profile.dayRecord(i + 1, calMonth, calYear);
		}
	}

	/**
	 * Returns the most played game. The first game wins a tie, game 0 is returned when every count
	 * is 0, and "" when there are no sessions.
	 */
	private static String topGame(Profile player) {
		int best = 0;
		int bestCount = 0;
		if (player.sessions <= 0) {
			return "";
		}
		for (int i = 0; i < player.playCounts.length; i++) {
			if (player.playCounts[i] > bestCount) {
				bestCount = player.playCounts[i];
				best = i;
			}
		}
		return GameScreen.GAME_NAMES[best];
	}

	private static void buildStats() {
		statsTable = profile.history(viewDays, 7);
	}

	/**
	 * Score mode sums the four category scores. Above 300, 250 and 150 pick texts[83], [84] and
	 * [85], with texts[86] below that, and the weakest category is named if it scored under 50.
	 * Example: 80, 90, 40, 100 total 310, giving texts[83] and a note on category 2.
	 */
	private void showResult(int[] values, boolean scoreMode) {
		this.showScore = scoreMode;
		scoreValues = values;
		String intro = "";
		String title;
		String body;
		if (scoreMode) {
			String verdict = "";
			title = texts[211];
			int weakest = 0;
			int lowest = Integer.MAX_VALUE;
			int total = 0;
			for (int i = 0; i < scoreValues.length; i++) {
				if (scoreValues[i] < lowest) {
					lowest = scoreValues[i];
					weakest = i;
				}
				total += scoreValues[i];
			}
			String rating;
			if (total > 300) {
				rating = new StringBuffer().append(verdict).append(texts[83]).toString();
			} else if (total > 250) {
				rating = new StringBuffer().append(verdict).append(texts[84]).toString();
			} else if (total > 150) {
				rating = new StringBuffer().append(verdict).append(texts[85]).toString();
			} else {
				rating = new StringBuffer().append(verdict).append(texts[86]).toString();
			}
			body = new StringBuffer().append(rating).append("\n\n").toString();
			if (lowest < 50) {
				String[] args = {GameScreen.CATEGORY_NAMES[weakest]};
				body = new StringBuffer().append(body).append(formatText(87, args)).toString();
			}
		} else {
			String[] args = {new StringBuffer().append("").append(profile.level + 1).toString()};
			if (profile.level > 0) {
				intro = new StringBuffer().append(intro).append("\n").toString();
			}
			body = new StringBuffer().append(intro).append(formatText(88, args)).toString();
			title = texts[11];
		}
		// Score mode ends with next set to home; nextRound() then replaces it with the stats menu.
		// The level result ends with no next.
		resultMenu = createMenu(title, body, null, null, 5);
		resultMenu.next = homeMenu;
		resultMenu.back = null;
		resultMenu.next = null;
		openMenu(resultMenu, false);
		if (scoreMode) {
			resultMenu.back = null;
			resultMenu.next = homeMenu;
		}
	}

	/**
	 * Starts the next daily round, or after the last round builds the page chain: result, stats,
	 * calendar, then optional unlock and level notices, then home.
	 */
	public final void nextRound() {
		if (roundIndex == chosenGames.length) {
			loadThumbs();
			blinking = true;
			showResult(dailyResults, true);
			Menu unlockNotice = null;
			prepareStats();
			resultMenu.next = statsMenu;
			calendarMenu = new Menu(texts[112], GameScreen.GAME_NAMES, 6);
			statsMenu.next = calendarMenu;
			calendarMenu.next = homeMenu;
			updateCalendar();
			if (unlockPending) {
				unlockPending = false;
				unlockNotice = createMenu(texts[77], new StringBuffer().append("<IMG000><0>\n").append(testRewardText).toString(), null,
						homeMenu, 3);
				calendarMenu.next = unlockNotice;
			}
			if (profile.leveledUp) {
				profile.leveledUp = false;
				String[] args = {new StringBuffer().append("").append(profile.level + 1).toString()};
				if (levelRewardText.length() > 0) {
					levelRewardText = new StringBuffer().append("<IMG000><0>\n").append(levelRewardText).toString();
				}
				Menu levelNotice = createMenu(texts[74],
						new StringBuffer().append("<IMG001><0>\n\n").append(formatText(75, args)).append(levelRewardText).toString(), null,
						homeMenu, 3);
				if (unlockNotice != null) {
					unlockNotice.next = levelNotice;
				} else {
					calendarMenu.next = levelNotice;
				}
			}
			resume(null);
			return;
		}
		flushScreen();
		gameView = null;
		selectedItem = chosenGames[roundIndex];
		// Levels come from the deal, so each round runs at the level set for the profile.
		selectedRank = roundLevels[roundIndex];
		select(selectedItem, true);
		startTransition(0);
	}

	/**
	 * Deterministic daily picks: random is seeded from the profile seed, so the same day yields
	 * the same games. A redeal (the play menu's other set of games) uses seed + 100000 and avoids
	 * the first deal's pick whenever a category has at least two unlocked games.
	 */
	private static int[] dealGames(boolean redeal) {
		int seedOffset = 0;
		if (redeal) {
			seedOffset = 100000;
		}
		// The seed is identical for the whole day, so reopening the play menu gives the same
		// games.
		random.setSeed(profile.seed + seedOffset);
		int[] picks = new int[4];
		if (!redeal) {
			for (int c = 0; c < 4; c++) {
				int game;
				// Retries until an unlocked game comes up, so each category must have at least one
				// unlocked game.
				for (game = GameScreen.CATEGORY_GAMES[c][randomBelow(GameScreen.CATEGORY_GAMES[c].length)]; !profile.unlocked[game][0];
						game = GameScreen.CATEGORY_GAMES[c][randomBelow(GameScreen.CATEGORY_GAMES[c].length)]) {
				}
				picks[c] = game;
			}
		} else {
			for (int c = 0; c < 4; c++) {
				int unlockedCount = 0;
				// Only the first four games of each category are counted.
				for (int g = 0; g < 4; g++) {
					int game = GameScreen.CATEGORY_GAMES[c][g];
					if (profile.unlocked[game][0]) {
						unlockedCount++;
					}
				}
				// Pick a different unlocked game than the first deal when possible
				if (unlockedCount >= 2) {
					int found = 0;
					while (found == 0) {
						int game;
						if ((game = GameScreen.CATEGORY_GAMES[c][randomBelow(GameScreen.CATEGORY_GAMES[c].length)]) != chosenGames[c]
								&& profile.unlocked[game][0]) {
							picks[c] = game;
							found = 1;
						}
					}
				} else {
					picks[c] = chosenGames[c];
				}
			}
		}
		roundLevels = new int[4];
		for (int c = 0; c < 4; c++) {
			// Levels step up every 3 profile levels and stop at 2. Example: level 4 gives 1.
			roundLevels[c] = Math.min(2, profile.level / 3);
		}
		return picks;
	}

	/**
	 * Leaves a game for the menu. It shows the notice of a newly unlocked level or a summary
	 * notice if there is one; otherwise, when next is non-null, it opens home (always home,
	 * whatever next is). State 40 then performs the cleanup on the next frame.
	 */
	public final void resume(Menu next) {
		trackIdle(true);
		loadThumbs();
		if (newlyUnlocked > 0 && !GameScreen.bonusMode) {
			String[] args = {GameScreen.LEVEL_NAMES[newlyUnlocked], GameScreen.GAME_NAMES[selectedItem]};
			Menu notice;
			openMenu(notice = createMenu(texts[77], new StringBuffer().append("<IMG000><0>\n").append(formatText(76, args)).toString(),
					null, homeMenu, 3), false);
			notice.back = null;
			newlyUnlocked = -1;
		} else if (!dailyTest && pendingSummary) {
			pendingSummary = false;
			Menu notice;
			openMenu(notice = createMenu("", "", null, homeMenu, 3), false);
			notice.back = null;
		} else if (next != null) {
			homeMenu.selection = 0;
			openMenu(homeMenu, false);
		}
		currentSound = -1;
		BaseCanvas.playAudio(3, 0);
		if (currentSound == -1) {
			BaseCanvas.playAudio(3, 0);
		}
		GameScreen.bonusMode = false;
		state = 40;
		flushScreen();
		startTransition(0);
		trackIdle(false);
	}

	/**
	 * Wraps body to the content width and font of the given type. Each newline starts a new item.
	 */
	private static Menu createMenu(String title, String body, Menu back, Menu next, int type) {
		Menu menu;
		(menu = new Menu(title, wrapText(body, Menu.widths[type], Menu.fonts[type]), type)).back = back;
		menu.next = next;
		return menu;
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * On the first launch, writes settings then profiles so that record ids 1 and 2 exist.
	 */
	private static void firstLaunch() {
		if (launchCount == 0) {
			launchCount++;
			writeRecord(0);
			writeRecord(1);
		}
	}

	/**
	 * Record ids are index + 1. A missing record leaves the current values unchanged, and the
	 * store is closed on success and on failure.
	 */
	private static void readRecord(int index) {
		trackIdle(true);
		String storeName = "BGB";
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > index) {
				byte[] record = store.getRecord(index + 1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				DataInputStream stream = new DataInputStream(byteStream);
				if (index == 0) {
					launchCount = stream.readInt();
					vibrationOn = stream.readBoolean();
				} else if (index == 1) {
					Profile.load(stream);
				}
				stream.close();
				byteStream.close();
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		trackIdle(false);
	}

	/**
	 * Writes record index + 1, adding the record when the store holds too few. Returns false on
	 * any failure after trying to close the store.
	 */
	public static boolean writeRecord(int index) {
		trackIdle(true);
		String storeName = "BGB";
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(byteStream);
			if (index == 0) {
				stream.writeInt(launchCount);
				stream.writeBoolean(vibrationOn);
			} else if (index == 1) {
				Profile.save(stream);
			}
			byte[] bytes = byteStream.toByteArray();
			byteStream.close();
			if (store.getNumRecords() <= index) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(index + 1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
			trackIdle(false);
			return false;
		}
		trackIdle(false);
		return true;
	}

	/**
	 * The resource format is an int count followed by that many UTF strings. Name tables are then
	 * taken from fixed indices. GAME_NAMES and INSTRUCTIONS are both indexed by selectedItem, so
	 * their entries must stay aligned.
	 */
	private static void loadTextFile(String name) {
		try {
			InputStream resourceStream = instance.getClass().getResourceAsStream(name);
			DataInputStream stream;
			texts = new String[(stream = new DataInputStream(resourceStream)).readInt()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = stream.readUTF();
			}
			stream.close();
			System.gc();
			dayNames = new String[]{texts[118], texts[119], texts[120], texts[121], texts[122], texts[123], texts[124]};
			for (int i = 0; i < dayNames.length; i++) {
				// Day headers are cut to the first letter of each day name.
				dayNames[i] = dayNames[i].substring(0, 1);
			}
			monthNames = new String[]{texts[125], texts[126], texts[127], texts[128], texts[129], texts[130], texts[131], texts[132],
					texts[133], texts[134], texts[135], texts[136]};
			weekdayNames = new String[]{texts[138], texts[139], texts[140], texts[141], texts[142], texts[143], texts[144]};
			ordinals = new String[]{texts[114], texts[115], texts[116], texts[117]};
			GameScreen.GAME_NAMES = new String[]{texts[153], texts[152], texts[154], texts[155], texts[156], texts[157], texts[158], texts[159],
					texts[160], texts[161], texts[163], texts[162], texts[164], texts[165], texts[166], texts[167], texts[151]};
			GameScreen.CATEGORY_NAMES = new String[]{texts[190], texts[187], texts[188], texts[189]};
			GameScreen.INSTRUCTIONS = new String[]{texts[169], texts[168], texts[171], texts[173], texts[174], texts[175], texts[177],
					texts[178], texts[179], texts[180], texts[182], texts[181], texts[170], texts[184], texts[185], texts[183], texts[186]};
			GameScreen.BONUS_NAMES = new String[]{texts[151]};
			GameScreen.LEVEL_NAMES = new String[]{texts[191], texts[192], texts[193]};
			GameScreen.GRADE_NAMES = new String[]{texts[194], texts[195], texts[196]};
		} catch (Exception ex) {
		}
	}

	/**
	 * An index past the end returns "No text: " followed by the index, so a missing string shows
	 * up on screen.
	 */
	public static String getText(int index) {
		if (index < texts.length) {
			return texts[index];
		}
		return new StringBuffer().append("No text: ").append(index).toString();
	}

	/**
	 * Replaces the first "%U" with each argument in turn. Example: "%U has %U" with {"X", "5"}
	 * gives "X has 5". Extra arguments with no token left are ignored.
	 */
	public static String formatText(int id, String[] args) {
		String result = new String(getText(id));
		if (args.length == 1) {
			result = replaceToken(result, "%U", args[0]);
		} else {
			for (int i = 0; i < args.length; i++) {
				result = replaceToken(result, "%U", args[i]);
			}
		}
		return result;
	}

	private static String replaceToken(String text, String token, String value) {
		int found;
		String result;
		if ((found = text.indexOf(token)) != -1) {
			result = new StringBuffer().append(text.substring(0, found)).append(value).append(text.substring(found + token.length()))
					.toString();
		} else {
			result = text;
		}
		return result;
	}

	/**
	 * Builds lines word by word until the next word would overflow, then falls back to the last
	 * break. A word too wide on its own is cut character by character. Example: if "aa bb" fits
	 * but "aa bb cc" does not, the lines are "aa bb" and "cc".
	 */
	public static String[] wrapText(String text, int maxWidth, int font) {
		Vector lines = new Vector();
		int start = 0;
		int length = text.length();
		String line = null;
		instance.imageLines = 0;
		int pos;
		do {
			pos = start;
			int newline = text.indexOf(10, pos);
			do {
				int lineStart = pos;
				String prev = line;
				pos = nextBreak(text, pos);
				if (newline > -1 && newline < pos) {
					pos = newline;
				}
				line = text.substring(start, pos).trim();
				if (GameFont.width(font, line) > maxWidth) {
					if (lineStart == start) {
						int cut = line.length() - 1;
						while (true) {
							if (cut <= 0) {
								break;
							}
							String shorter = line.substring(0, cut);
							if (GameFont.width(font, shorter) <= maxWidth) {
								pos = lineStart + cut;
								line = shorter;
								break;
							}
							cut--;
						}
						break;
					}
					pos = lineStart;
					line = prev;
					break;
				}
				if (pos == newline) {
					pos++;
					break;
				}
			} while (pos < length);
			lines.addElement(line);
			// Reserve extra lines for an inline image
			if (line.startsWith("<IMG")) {
				int tagIndex = Integer.parseInt(line.substring(4, 7));
				// An image of height 40 with a 14 px row reserves (40 + 5) / 14 = 3 extra lines,
				// tagged <1> to <3>.
				int tagLines = (instance.imageTags[tagIndex].height + 5) / (GameFont.heights[font] + LineSpacing.gaps[font]);
				instance.imageLines = tagLines;
				for (int k = 0; k < tagLines; k++) {
					lines.addElement(new StringBuffer().append(line.substring(0, 8)).append("<").append(k + 1).append(">").toString());
				}
			}
			start = pos;
		} while (pos < length);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns the end of the next word from start, including its trailing space, or the text
	 * length when no space remains. Example: "ab cd" from 0 gives 3. A wide character ends the
	 * word just before itself, and one at start forms a word alone.
	 */
	private static int nextBreak(String text, int start) {
		if (start < text.length() && isWide(text.charAt(start))) {
			return start + 1;
		}
		int space;
		for (; (space = text.indexOf(32, start)) == 0; start++) {
		}
		int end = space;
		if (end == -1) {
			end = text.length();
		} else {
			end++;
		}
		for (int i = start + 1; i < end; i++) {
			if (isWide(text.charAt(i))) {
				return i;
			}
		}
		return end;
	}

	// CJK and full-width characters may break anywhere
	private static boolean isWide(int ch) {
		if (ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the property with surrounding spaces trimmed, or null when it is absent.
	 */
	public static String getProperty(String name) {
		String value;
		if ((value = midlet.getAppProperty(name)) != null) {
			return value.trim();
		}
		return null;
	}

	/**
	 * Returns a value from 0 to bound - 1, or 0 for bound 0.
	 */
	public static int randomBelow(int bound) {
		if (bound == 0) {
			return 0;
		}
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * A match clears every latched bit, not only the one tested, so at most one test per frame
	 * succeeds. Nothing matches during a wipe or in state 3.
	 */
	public static boolean keyPressedFlag(int mask) {
		if (phase == -1 && state != 3) {
			if ((keysLatched & mask) != 0) {
				keysLatched = 0;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Simulates a press held and released at once. handleInput() uses it to inject a down press.
	 */
	private static void addKeyBits(int bits) {
		keysPressedAcc |= bits;
		keysReleasedAcc |= bits;
		keysHeld |= bits;
		keysLatched |= bits;
	}

	/**
	 * clearKeys keeps held keys and the accumulators; resetKeys also clears those, dropping every
	 * key state.
	 */
	public static void clearKeys() {
		lastKeyCode = 0;
		keysLatched = 0;
	}

	public static void resetKeys() {
		lastKeyCode = 0;
		keysLatched = 0;
		keysHeld = 0;
		keysPressedAcc = 0;
		keysReleasedAcc = 0;
	}

	/**
	 * Runs on the UI thread and is synchronized with pauseGame(). Codes -6 and -7 are ignored
	 * unless both soft-key codes are nonzero.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (state == 3) {
			return;
		}
		if (rightSoftKeyCode != 0 && leftSoftKeyCode != 0 || keyCode != -6 && keyCode != -7) {
			// Select, soft, back and the -53 code are debounced: a press within 500 ms of the
			// previous one is dropped and also restarts the window.
			if (keyCode == -5 || keyCode == leftSoftKeyCode || keyCode == rightSoftKeyCode || keyCode == backKeyCode || keyCode == -53) {
				long sinceLast = System.currentTimeMillis() - lastKeyPress;
				lastKeyPress = System.currentTimeMillis();
				if (sinceLast < 500L) {
					System.out.println("ignore press");
					return;
				}
			}
			try {
				keyRepeatNow = keyRepeatDelay;
				int bits = mapKey(keyCode);
				keysPressedAcc |= bits;
				keysHeld |= bits;
				keysLatched |= bits;
				lastKeyCode = keyCode;
			} catch (Exception ex) {
			}
		}
	}

	public final synchronized void keyReleased(int keyCode) {
		if (state == 3) {
			return;
		}
		try {
			int bits = mapKey(keyCode);
			keysReleasedAcc |= bits;
			keysHeld &= ~bits;
		} catch (Exception ex) {
		}
	}

	/**
	 * Number keys are tested before game actions. The left soft key gives 64 and the right gives
	 * 128, swapped when swapSoftkeys is set; back always gives 128. Negated codes match too, and
	 * unmapped keys give 32768.
	 */
	private int mapKey(int keyCode) {
		// The 5 key is tested before the soft-key codes, so it always maps to select.
		if (keyCode == Canvas.KEY_NUM5) {
			return 16;
		}
		if (keyCode != leftSoftKeyCode && keyCode != -leftSoftKeyCode) {
			if (keyCode != rightSoftKeyCode && keyCode != -rightSoftKeyCode) {
				if (keyCode != backKeyCode && keyCode != -backKeyCode) {
					if (keyCode == Canvas.KEY_NUM2) {
						return 1;
					}
					if (keyCode == Canvas.KEY_NUM8) {
						return 2;
					}
					if (keyCode == Canvas.KEY_NUM4) {
						return 4;
					}
					if (keyCode == Canvas.KEY_NUM6) {
						return 8;
					}
					if (keyCode == Canvas.KEY_NUM1) {
						return 256;
					}
					if (keyCode == Canvas.KEY_NUM3) {
						return 512;
					}
					if (keyCode == Canvas.KEY_NUM7) {
						return 1024;
					}
					if (keyCode == Canvas.KEY_NUM9) {
						return 2048;
					}
					if (keyCode == Canvas.KEY_STAR) {
						return 4096;
					}
					if (keyCode == Canvas.KEY_POUND) {
						return 8192;
					}
					if (keyCode == Canvas.KEY_NUM0) {
						return 16384;
					}
					switch (getGameAction(keyCode)) {
						case Canvas.UP:
							return 1;
						case Canvas.LEFT:
							return 4;
						case Canvas.RIGHT:
							return 8;
						case Canvas.DOWN:
							return 2;
						case Canvas.FIRE:
							return 16;
						default:
							return 32768;
					}
				}
				return 128;
			}
			if (swapSoftkeys) {
				return 64;
			}
			return 128;
		}
		if (swapSoftkeys) {
			return 128;
		}
		return 64;
	}

	/**
	 * Blocks the loop until paint() has run. With double buffering, the frame is drawn first into
	 * bufferImage with bufferReady false, so the system paint afterwards only copies it.
	 */
	private static void repaintAndWait() {
		if (doubleBuffer) {
			bufferReady = false;
			instance.paint(bufferGraphics);
			bufferReady = true;
		}
		repaintPending = true;
		instance.repaint();
		while (repaintPending) {
			Thread.yield();
		}
	}

	/**
	 * Does nothing in state 0 or 11, or while the sound prompt is showing. In a running game the
	 * pause menu opens first, so state 10 is saved and key 0 later lands on that menu.
	 */
	public final synchronized void pauseGame() {
		idleTimedOut = false;
		if (state != 11 && state != 0 && (currentMenu.title == null || currentMenu.title != texts[30])) {
			clearKeys();
			if (state != 4) {
				BaseCanvas.audioCommand(1);
				if (texts != null) {
					if (state == 100 && GameScreen.state != 3) {
						showPauseMenu();
					}
					stateBeforePause = state;
					state = 4;
					phase = -1;
				}
			}
		}
	}

	// Replaces the PLTE chunk of a PNG with the given chunk bytes
	public static byte[] patchPalette(byte[] data, byte[] chunk) {
		int marker = 37;
		for (int i = 0; i < data.length - 4; i++) {
			if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
				marker = i;
				break;
			}
		}
		// The length field sits 4 bytes before "PLTE". The chunk spans length + 12 bytes: length,
		// type and CRC. Example: a 3-entry palette of 9 bytes replaces 21 bytes with chunk.
		// Without a match, offset 37 is used.
		int lenPos = marker - 4;
		int oldLen = (data[lenPos] & 0xff) << 24 | (data[lenPos + 1] & 0xff) << 16 | (data[lenPos + 2] & 0xff) << 8
				| data[lenPos + 3] & 0xff;
		oldLen += 12;
		byte[] result = new byte[data.length - oldLen + chunk.length];
		System.arraycopy(data, 0, result, 0, lenPos);
		System.arraycopy(chunk, 0, result, lenPos, chunk.length);
		System.arraycopy(data, lenPos + oldLen, result, lenPos + chunk.length, data.length - (lenPos + oldLen));
		return result;
	}

	private static int sixtyPercent(int value) {
		return value * 60 / 100;
	}

	private static void stopRun() {
		running = false;
	}

	// 8.8 fixed-point multiplication
	private static int fixedMul(int a, int b) {
		if (a != 0 && b != 0) {
			int negA = 0;
			int negB = 0;
			if (a < 0) {
				negA = 1;
				a = -a;
			}
			if (b < 0) {
				negB = 1;
				b = -b;
			}
			int product = ((a >> 8) * (b >> 8) << 8) + (a & 0xff) * (b >> 8) + (a >> 8) * (b & 0xff) + ((a & 0xff) * (b & 0xff) >> 8);
			if ((negA ^ negB) == 1) {
				product = -product;
			}
			return product;
		}
		return 0;
	}

	public static int mulFixed(int a, int b) {
		return fixedMul(a, b);
	}

	/**
	 * When b >> 8 is 0 (b from 0 to 255), a is returned unchanged instead of being divided.
	 */
	public static int divideFixedSafe(int a, int b) {
		int result;
		if (b >> 8 == 0) {
			result = a;
		} else {
			result = (a << 8) / b;
		}
		return result;
	}

	public static int divideFixed(int a, int b) {
		return (a << 8) / b;
	}

	/**
	 * Multiplies and drops 8 fraction bits, with no guard against overflow.
	 */
	public static int scaleFixed(int a, int b) {
		return b * a >> 8;
	}

	// Builds an 8.8 fixed-point sine table by stepping a difference equation
	private static void initSinTable() {
		halfCircle = fullCircle >> 1;
		quarterCircle = halfCircle >> 1;
		sinTable = new int[fullCircle];
		int step = fullCircle * 10000 / 2 / 31415;
		int slope = 256 * step;
		int accum = 0;
		for (int i = 0; i <= quarterCircle; i++) {
			int value = accum / step;
			sinTable[i] = value;
			slope -= value;
			accum += slope / step;
		}
		for (int i = 1; i <= quarterCircle; i++) {
			sinTable[i + quarterCircle] = sinTable[quarterCircle - i];
		}
		for (int i = 1; i < halfCircle; i++) {
			sinTable[i + halfCircle] = -sinTable[i];
		}
	}

	/**
	 * Negative angles are raised by 360 until non-negative. Example: -30 reads index 330.
	 */
	public static int sinOf(int degrees) {
		for (; degrees < 0; degrees += 360) {
		}
		int index = degrees % 360;
		return sinTable[index];
	}

	/**
	 * value is in milliseconds. Example: 3,725,000 with both flags gives "1:02:05"; without hours
	 * it gives "62:05".
	 */
	public static String formatTime(int value, boolean showMinutes, boolean showHours) {
		int hundredths;
		int seconds;
		int minutes = (seconds = (hundredths = value / 10) / 100) / 60;
		int secs = seconds - minutes * 60;
		StringBuffer buffer = new StringBuffer();
		int hours;
		if (showHours && (hours = minutes / 60) > 0) {
			minutes -= hours * 60;
			buffer.append(hours);
			buffer.append(':');
		}
		if (showMinutes) {
			if (minutes < 10) {
				buffer.append(0);
			}
			buffer.append(minutes);
			buffer.append(':');
		}
		if (secs < 10) {
			buffer.append(0);
		}
		buffer.append(secs);
		return buffer.toString();
	}

	/**
	 * These callbacks pause and restart the midlet only when a property turned ignoreNotify off.
	 */
	public final void hideNotify() {
		if (!ignoreNotify) {
			midlet.pauseApp();
		}
	}

	public final void showNotify() {
		if (!ignoreNotify) {
			midlet.pauseApp();
			midlet.startApp();
		}
	}

	/**
	 * transitionHeight is screenHeight / 21 in 8.8, and the step is 12% of it. Example: height 320
	 * gives 3900 and step 468, so the bars close in 9 frames and reopen in 8.
	 */
	private static void startTransition(int mode) {
		phase = mode;
		transitionHeight = divideFixedSafe(screenHeight << 8, 5376);
		transitionProgress = 0;
		transitionStep = mulFixed(divideFixedSafe(transitionHeight, 25600), 3072);
	}

	/**
	 * Phase 0 grows the bars to full height, phase 1 shrinks them, and -1 then re-enables input.
	 */
	private static void stepTransition() {
		switch (phase) {
			case 0:
				if (transitionProgress + transitionStep >= transitionHeight) {
					transitionProgress = transitionHeight;
					phase = 1;
					return;
				}
				transitionProgress += transitionStep;
				return;
			case 1:
				if (transitionProgress - transitionStep <= 0) {
					phase = -1;
					return;
				}
				transitionProgress -= transitionStep;
				break;
			default:
				break;
		}
	}

	/**
	 * Draws 22 bars, one every transitionHeight, each transitionProgress tall, so the screen is
	 * fully black at the peak.
	 */
	private static void drawTransition(Graphics graphics) {
		switch (phase) {
			case 0:
			case 1:
				graphics.setColor(0);
				for (int i = 0; i < 22; i++) {
					graphics.fillRect(0, mulFixed(i << 8, transitionHeight) >> 8, screenWidth, transitionProgress >> 8);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Bubble sort, largest first, done in place on the array passed in.
	 */
	public static int[] sortDesc(int[] values) {
		for (int i = 1; i < values.length; i++) {
			for (int j = 0; j < values.length - i; j++) {
				if (values[j] < values[j + 1]) {
					int tmp = values[j];
					values[j] = values[j + 1];
					values[j + 1] = tmp;
				}
			}
		}
		return values;
	}

	/**
	 * The comparison graph spans the longest history among all profiles, with a minimum of 7 days.
	 */
	private void refreshStats() {
		maxViewDays = 0;
		for (int i = 0; i < Profile.profiles.length; i++) {
			maxViewDays = Math.max(maxViewDays, Profile.profiles[i].daysPlayed);
		}
		viewDays = Math.max(7, maxViewDays);
		rebuildStats();
		computeHasStats();
	}

	/**
	 * Data exists when any series has a non-negative first column.
	 */
	private static void computeHasStats() {
		hasStats = false;
		for (int i = 0; i < statsTable.length; i++) {
			if (statsTable[i][0] >= 0) {
				hasStats = true;
				return;
			}
		}
	}

	private static void rebuildStats() {
		statsTable = Profile.combinedHistory(viewDays, 7);
	}

	/**
	 * Sorts keys largest first and applies every swap to values too, keeping the pairs together.
	 */
	private static void sortPaired(int[] keys, int[] values) {
		for (int i = 1; i < keys.length; i++) {
			for (int j = 0; j < keys.length - i; j++) {
				if (keys[j] < keys[j + 1]) {
					int key = keys[j];
					keys[j] = keys[j + 1];
					keys[j + 1] = key;
					int value = values[j];
					values[j] = values[j + 1];
					values[j + 1] = value;
				}
			}
		}
	}

	/**
	 * Totals the three level scores of each profile for the selected game and sorts profile
	 * indices by that total. hasStats is true when any total is positive.
	 */
	private static void selectTableColumn() {
		int category = tableCursor / 4;
		selectedGameId = GameScreen.CATEGORY_GAMES[category][tableCursor % 4];
		hasStats = false;
		for (int i = 0; i < sortedOrder.length; i++) {
			sortedOrder[i] = -1;
		}
		int[] totals = new int[sortedOrder.length];
		for (int i = 0; i < sortedOrder.length; i++) {
			for (int level = 0; level < 3; level++) {
				totals[i] += Profile.profiles[i].scoreFor(selectedGameId, level);
			}
			if (totals[i] > 0) {
				hasStats = true;
			}
			sortedOrder[i] = i;
		}
		sortPaired(totals, sortedOrder);
	}

	/**
	 * Fixed 119 px grid: a 23 px name column and three 32 px level columns, with a header row and
	 * three profile rows in sortedOrder. Cells are coloured by ratingFor(); empty profiles stay
	 * blank.
	 */
	private static void drawTable(Graphics graphics, int x, int y) {
		GameFont.draw(0, graphics, GameScreen.GAME_NAMES[selectedGameId], 64, 36, 3);
		int left = x;
		int top = y;
		int headerH = GameFont.heights[0] + 6;
		graphics.setColor(0);
		graphics.fillRect(left, top, 119, arrowIcons[0].height);
		graphics.drawRect(left, top, 119, arrowIcons[0].height);
		GameFont.draw(2, graphics, getText(20), screenWidth >> 1, top + (arrowIcons[0].height >> 1) - 0, 3);
		int rowY = top + arrowIcons[0].height;
		if (!hasStats) {
			graphics.setColor(0);
			graphics.drawRect(left, rowY, 119, headerH + 69);
			GameFont.draw(0, graphics, getText(145), screenWidth >> 1, rowY + 21, 3);
		} else {
			for (int row = 0; row < 4; row++) {
				int cellX = x;
				for (int col = 0; col < 4; col++) {
					graphics.setColor(16777215);
					if (row == 0) {
						if (col == 0) {
							graphics.setColor(8684164);
							graphics.fillRect(cellX, rowY, 23, headerH);
							graphics.setColor(0);
							graphics.drawRect(cellX, rowY, 23, headerH);
						} else {
							graphics.setColor(8684164);
							graphics.fillRect(cellX, rowY, 32, headerH);
							graphics.setColor(0);
							graphics.drawRect(cellX, rowY, 32, headerH);
						}
					} else {
						if (col > 0 && !Profile.profiles[sortedOrder[row - 1]].empty) {
							switch (Profile.profiles[sortedOrder[row - 1]].ratingFor(selectedGameId, col - 1)) {
								case 0:
									graphics.setColor(statusColors[0]);
									break;
								case 1:
									graphics.setColor(statusColors[1]);
									break;
								case 2:
									graphics.setColor(statusColors[2]);
									break;
								default:
									break;
							}
						}
						if (col == 0) {
							graphics.fillRect(cellX, rowY, 23, 23);
							graphics.setColor(0);
							graphics.drawRect(cellX, rowY, 23, 23);
						} else {
							graphics.fillRect(cellX, rowY, 32, 23);
							graphics.setColor(0);
							graphics.drawRect(cellX, rowY, 32, 23);
						}
					}
					if (row == 0 && col > 0) {
						GameFont.draw(0, graphics, GameScreen.LEVEL_NAMES[col - 1].substring(0, 1), cellX + 16, rowY + (headerH >> 1), 3);
					} else if (row > 0 && col > 0 && !Profile.profiles[sortedOrder[row - 1]].empty) {
						GameFont.draw(0, graphics,
								new StringBuffer().append("").append(Profile.profiles[sortedOrder[row - 1]].scoreFor(selectedGameId, col - 1))
										.toString(), cellX + 16, rowY + 11, 3);
					}
					if (col == 0) {
						cellX += 23;
					} else {
						cellX += 32;
					}
				}
				if (row > 0 && !Profile.profiles[sortedOrder[row - 1]].empty) {
					String name;
					if ((name = Profile.profiles[sortedOrder[row - 1]].name).length() > 3) {
						name = new StringBuffer().append(name.substring(0, 3)).append(".").toString();
					}
					GameFont.draw(0, graphics, name, x + 11, rowY + 11, 3);
				}
				if (row == 0) {
					rowY += headerH;
				} else {
					rowY += 23;
				}
			}
		}
		arrowIcons[0].draw(graphics, x, y);
		arrowIcons[1].draw(graphics, x + 119 - arrowIcons[0].width + 1, y);
	}

	/**
	 * Normal mode returns the highest positive score's profile, or -1 when all are 0. lowest mode
	 * returns the smallest value, which includes empty profiles' scores.
	 */
	private static int findBestProfile(boolean lowestWins) {
		int bestValue = 0;
		int bestIndex = 0;
		if (!lowestWins) {
			for (int i = 0; i < Profile.profiles.length; i++) {
				int value;
				if ((value = Profile.profiles[i].scoreFor(selectedItem, selectedRank)) > bestValue) {
					bestValue = value;
					bestIndex = i;
				}
			}
			if (bestValue != 0) {
				return bestIndex;
			}
		} else {
			int lowest = Integer.MAX_VALUE;
			for (int i = 0; i < Profile.profiles.length; i++) {
				int value;
				if ((value = Profile.profiles[i].scoreFor(selectedItem, selectedRank)) < lowest) {
					lowest = value;
					bestIndex = i;
				}
			}
			if (lowest != Integer.MAX_VALUE) {
				return bestIndex;
			}
		}
		return -1;
	}

	/**
	 * Ties do not count, and with no best score any positive score wins.
	 */
	public static boolean beatsBest(int score) {
		if (score > bestScore()) {
			return true;
		}
		return false;
	}

	private static int bestScore() {
		int best;
		if ((best = findBestProfile(false)) >= 0) {
			return Profile.profiles[best].scoreFor(selectedItem, selectedRank);
		}
		return 0;
	}

	/**
	 * A profile named like cheatName, ignoring case, counts only while cheats are enabled.
	 */
	public static boolean isCheatProfile() {
		if (profile != null && cheatsEnabled && profile.name.toUpperCase().equals(cheatName.toUpperCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Saves profiles and shows three blank slots; drawProfileSlots() fills them from
	 * Profile.profiles. The menu opens on the last used slot with no back link.
	 */
	private void openProfileSelect() {
		state = 3;
		repaint();
		String[] slots = new String[3];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = "";
		}
		writeRecord(1);
		profileMenu = new Menu(texts[21], slots, 10);
		profileMenu.selection = profileSlot;
		profileMenu.next = null;
		openMenu(profileMenu, false);
		currentMenu.back = null;
	}

	private static void drawProfileSlots(Graphics graphics) {
		int top = titleImage == null ? 0 : titleImage.height + 0;
		for (int i = 0; i < 3; i++) {
			// Each 40 px profile box sits 42 px below the previous one, under the title image.
			int y = top + i * 42;
			if (currentMenu.selection == i) {
				drawProfileRow(graphics, i, y, 16777215, 16741234);
			} else {
				drawProfileRow(graphics, i, y, 11648741, 0);
			}
		}
	}

	/**
	 * An empty slot shows the placeholder texts[215]. An occupied one shows its name and its score
	 * text wrapped to the box width.
	 */
	private static void drawProfileRow(Graphics graphics, int slot, int y, int fill, int lineColor) {
		int width = screenWidth - 10;
		drawBox(graphics, 5, y, width, 40, fill);
		int textY = y + (GameFont.heights[0] - 0 - 0);
		if (Profile.profiles != null && !Profile.profiles[slot].empty) {
			GameFont.draw(0, graphics, Profile.profiles[slot].name, screenWidth >> 1, textY, 3);
			String[] lines = wrapText(formatText(111,
					new String[]{new StringBuffer().append("").append(Profile.profiles[slot].brainScore).toString(), ""}), width, 0);
			int firstLineY = textY + GameFont.heights[0] + (GameFont.heights[0] >> 1);
			for (int i = 0; i < lines.length; i++) {
				GameFont.draw(0, graphics, lines[i], screenWidth >> 1, firstLineY + i * GameFont.heights[0] - 2, 3);
			}
		} else {
			GameFont.draw(0, graphics, getText(215), screenWidth >> 1, textY, 3);
		}
		int underY = textY + ((GameFont.heights[0] >> 1) + 1);
		graphics.setColor(lineColor);
		graphics.drawLine(15, underY + 0, width - 5, underY + 0);
	}

	private void openDeleteConfirm() {
		flushScreen();
		deleteMenu = new Menu(texts[214], new String[]{texts[31], texts[32]}, 12);
		deleteMenu.selection = 1;
		deleteMenu.next = null;
		openMenu(deleteMenu, false);
	}

	private static void drawDeleteConfirm(Graphics graphics) {
		int top = titleImage == null ? 0 : titleImage.height + 0;
		int width = screenWidth - 10;
		drawProfileRow(graphics, profileSlot, top, 16777215, 16741234);
		// Draws the slot being deleted, a box holding the wrapped warning texts[82], and the
		// yes/no items with a bouncing pointer beside the selected one.
		int boxY = top + 40 + 3;
		drawBox(graphics, 5, boxY, width, 60, 16777215);
		int lineY = boxY + ((GameFont.heights[0] << 1) - 11);
		String[] lines = wrapText(texts[82], width - 10, 0);
		for (int i = 0; i < lines.length; i++) {
			GameFont.draw(0, graphics, lines[i], screenWidth >> 1, lineY, 3);
			lineY += GameFont.heights[0];
		}
		int itemY = lineY + (GameFont.heights[0] - 11);
		for (int i = 0; i < deleteMenu.items.length; i++) {
			GameFont.draw(0, graphics, deleteMenu.items[i], screenWidth >> 1, itemY, 17);
			int itemW = GameFont.width(0, deleteMenu.items[i]);
			if (i == currentMenu.selection) {
				int bounce = frameCounter / 5 % 2;
				softkeyIcons[5].draw(graphics, (screenWidth - itemW >> 1) - 6 - bounce - softkeyIcons[5].width,
						itemY + (GameFont.ascents[0] >> 1) - (softkeyIcons[5].height >> 1) + 0);
			}
			itemY += GameFont.heights[0];
		}
	}

	/**
	 * Only the last digit picks the suffix, so 11, 12 and 13 take the same suffixes as 1, 2 and 3.
	 * Example: 22 gives "22" plus texts[115].
	 */
	public static String ordinalSuffix(int number) {
		String digits;
		String result;
		if ((digits = new StringBuffer().append("").append(number).toString()).endsWith("1")) {
			result = new StringBuffer().append(digits).append(texts[114]).toString();
		} else if (digits.endsWith("2")) {
			result = new StringBuffer().append(digits).append(texts[115]).toString();
		} else if (digits.endsWith("3")) {
			result = new StringBuffer().append(digits).append(texts[116]).toString();
		} else {
			result = new StringBuffer().append(digits).append(texts[117]).toString();
		}
		return result;
	}

	/**
	 * Builds a calendar in the configured zone. Option 3 with index 2 gives "GMT-7:00".
	 */
	public static Calendar currentCalendar() {
		TimeZone zone = null;
		switch (timeZoneOption) {
			case 1:
				zone = TimeZone.getTimeZone("GMT");
				break;
			case 2:
				switch (timeZoneIndex) {
					case 0:
						zone = TimeZone.getTimeZone("EST");
						break;
					case 1:
						zone = TimeZone.getTimeZone("CST");
						break;
					case 2:
						zone = TimeZone.getTimeZone("MST");
						break;
					case 3:
						zone = TimeZone.getTimeZone("PST");
						break;
					default:
						break;
				}
				break;
			case 3:
				zone = TimeZone.getTimeZone(new StringBuffer().append("GMT-").append(timeZoneIndex + 5).append(":00").toString());
				break;
			default:
				break;
		}
		Calendar calendar;
		if (timeZoneOption == 0) {
			calendar = Calendar.getInstance();
		} else {
			calendar = Calendar.getInstance(zone);
		}
		return calendar;
	}

	/**
	 * The link prompt opens on its second answer; yes opens pendingUrl through openLink().
	 */
	private static void openConfirm(String title, String url) {
		flushScreen();
		pendingUrl = url;
		linkPrompt = new Menu(title, new String[]{texts[31], texts[32]}, 14);
		linkPrompt.selection = 1;
		linkPrompt.next = linkMenu;
		openMenu(linkPrompt, false);
	}

	private static void drawLinkPrompt(Graphics graphics) {
		// Box height grows with the wrapped title lines. When Extras is active, only the select
		// soft key is shown.
		int top = titleImage == null ? 0 : titleImage.height - 20;
		int width = screenWidth - 10;
		String[] lines = wrapText(linkPrompt.title, width - 10, 0);
		drawBox(graphics, 5, top, width, 2 * ((GameFont.heights[0] << 2) - 11) + GameFont.heights[0] * (lines.length + 2), 16777215);
		int lineY = top + ((GameFont.heights[0] << 2) - 11 + 0);
		for (int i = 0; i < lines.length; i++) {
			GameFont.draw(0, graphics, lines[i], screenWidth >> 1, lineY, 3);
			lineY += GameFont.heights[0];
		}
		int itemY = lineY + ((GameFont.heights[0] << 1) - 11);
		for (int i = 0; i < linkPrompt.items.length; i++) {
			GameFont.draw(0, graphics, linkPrompt.items[i], screenWidth >> 1, itemY, 17);
			int itemW = GameFont.width(0, linkPrompt.items[i]);
			if (i == currentMenu.selection) {
				int bounce = frameCounter / 5 % 2;
				softkeyIcons[5].draw(graphics, (screenWidth - itemW >> 1) - 6 - bounce - softkeyIcons[5].width,
						itemY + (GameFont.ascents[0] >> 1) - (softkeyIcons[5].height >> 1) + 0);
			}
			itemY += GameFont.heights[0];
		}
		if (Extras.isAvailable() && Extras.active) {
			drawSoftkeys(graphics, 2);
		}
	}

	/**
	 * The run loop stops once Browser.open returns. An exception skips that, and the game keeps
	 * running.
	 */
	private static void openLink(String url) {
		if (url != null) {
			try {
				Browser.open(url);
				stopRun();
			} catch (Exception ex) {
			}
		}
	}

	// Time spent loading is excluded from the idle timeout
	public static void trackIdle(boolean start) {
		// A start call while a span is already open is ignored, so nested loading is counted once.
		// The end call adds the span to idleAccum.
		if (idleThresholdMs > 0) {
			if (start) {
				if (idleStart == 0L) {
					idleStart = System.currentTimeMillis();
					return;
				}
			} else if (idleStart > 0L) {
				idleAccum += System.currentTimeMillis() - idleStart;
				idleStart = 0L;
			}
		}
	}
}
