/**
 * Plays the minigames as a player does, on the program Phone started: through the training menu
 * to a game, and out of it again. Reads the game's fields only to know the right answer.
 */
public final class GamePlay {
	private GamePlay() {
	}

	/** The game GameCanvas is running. */
	public static GameScreen game() {
		return GameCanvas.instance.gameView;
	}

	/** Opens every game at every level for the playing profile. */
	public static void unlockAll() {
		for (int i = 0; i < GameCanvas.profile.unlocked.length; i++) {
			for (int j = 0; j < GameCanvas.profile.unlocked[i].length; j++) {
				GameCanvas.profile.unlocked[i][j] = true;
			}
		}
	}

	/**
	 * From the home menu: Training, the game's category, the game, the level, then select through
	 * the detail page until the game runs; waits for its countdown.
	 */
	public static void train(int game, int level) throws Exception {
		Phone.choose(GameCanvas.texts[4]);
		int category = 0;
		for (int i = 0; i < GameScreen.CATEGORY_GAMES.length; i++) {
			for (int j = 0; j < GameScreen.CATEGORY_GAMES[i].length; j++) {
				if (GameScreen.CATEGORY_GAMES[i][j] == game) {
					category = i;
				}
			}
		}
		Phone.choose(GameScreen.CATEGORY_NAMES[category]);
		Phone.choose(GameScreen.GAME_NAMES[game]);
		Phone.choose(GameScreen.LEVEL_NAMES[level]);
		for (int i = 0; i < 20 && GameCanvas.state != 100; i++) {
			Phone.press(Phone.SELECT);
		}
		Phone.waitUntil(() -> GameCanvas.state == 100 && game() != null && GameScreen.state == 4);
	}

	/** Skips the countdown with the left soft key, as the player may. */
	public static void skipCountdown() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitUntil(() -> GameScreen.state != 4);
	}

	/** Types a number on the keypad. */
	public static void type(int number) throws Exception {
		String digits = "" + number;
		for (int i = 0; i < digits.length(); i++) {
			Phone.press(digits.charAt(i));
		}
	}

	/** Waits for the verdict of the round. */
	public static void awaitVerdict() throws Exception {
		Phone.waitUntil(() -> GameScreen.state == 2);
	}

	/**
	 * Stops the game loop between two frames, runs the action, and lets the loop go on; the
	 * action may step the game by calling game().update() itself.
	 */
	public static void paused(Phone.Condition action) throws Exception {
		GameCanvas.paused = true;
		try {
			int frame = GameCanvas.frameCounter;
			Thread.sleep(250);
			while (GameCanvas.frameCounter != frame) {
				frame = GameCanvas.frameCounter;
				Thread.sleep(250);
			}
			action.holds();
		} finally {
			GameCanvas.paused = false;
		}
	}

	/** Lets the session time run out, then selects through the results to the home menu. */
	public static void endSession() throws Exception {
		paused(() -> {
			game().delayCounter = 1;
			return true;
		});
		Phone.waitUntil(() -> GameScreen.state == 3 && GameCanvas.state == 100);
		for (int i = 0; i < 10 && GameCanvas.state == 100; i++) {
			Phone.press(Phone.SELECT);
		}
		Phone.pageThrough();
		Phone.waitUntil(() -> GameCanvas.currentMenu == GameCanvas.homeMenu && GameCanvas.state == 10);
	}

	/** Keys of the four-way pad: choice 0 left, 1 right, 2 top, 3 below (games 2, 5, 12, 15). */
	public static final char[] PAD_KEYS = {'4', '6', '2', '8'};

	/** Waits up to the given seconds, for games that show a long puzzle before their input. */
	public static void awaitLong(Phone.Condition condition, int seconds) throws Exception {
		for (int i = 0; i < seconds / 20 && !condition.holds(); i++) {
			try {
				Phone.waitUntil(condition);
			} catch (AssertionError tooLong) {
				// waited 20 s; go on waiting
			}
		}
		Phone.waitUntil(condition);
	}

	/** Waits for the round's input; games 12 and 15 show their puzzle until 5 is pressed. */
	public static void awaitInput() throws Exception {
		awaitLong(() -> GameScreen.state == 1
				|| GameScreen.state == 0 && (game().gameMode == 12 || game().gameMode == 15), 60);
		if (GameScreen.state == 0) {
			Phone.press('5');
			Phone.waitUntil(() -> GameScreen.state == 1);
		}
	}

	private static int indexOf(int[] values, int value, boolean equal) {
		for (int i = 0; i < values.length; i++) {
			if ((values[i] == value) == equal) {
				return i;
			}
		}
		return -1;
	}

	/** Moves the box cursor of games 9 and 10 (rows of equal length) onto a box and opens it. */
	public static void openBox(int box) throws Exception {
		GameScreen g = game();
		while (g.cursorIndex / g.columnsCount != box / g.columnsCount) {
			Phone.press('8');
		}
		while (g.cursorIndex != box) {
			Phone.press('6');
		}
		Phone.press('5');
	}

	/**
	 * Answers the round of games 9 to 15 right or wrong, as a player would, and waits for the
	 * verdict. Game 9 has no wrong answer that ends a round: it always opens the boxes in order.
	 */
	public static void answer(boolean right) throws Exception {
		GameScreen g = game();
		int wrongDigit = ("" + g.answer).charAt(0) - '0' + 1;
		switch (g.gameMode) {
			case 9:
				for (int value = g.minValue; value <= g.maxValue; value++) {
					openBox(indexOf(g.slotValues, value, true));
				}
				break;
			case 10:
				openBox(indexOf(g.slotValues, g.answer, right));
				break;
			case 11:
			case 13:
				if (right) {
					type(g.answer);
				} else {
					Phone.press('0' + wrongDigit % 10);
				}
				break;
			case 12:
			case 15:
				Phone.press(PAD_KEYS[right ? g.answer : (g.answer + 1) % g.optionCount]);
				break;
			case 14:
				Phone.press(right == (g.answer == 1) ? '4' : '6');
				break;
			default:
				throw new AssertionError("no player for game " + g.gameMode);
		}
		awaitVerdict();
	}

	/** Moves the grid cursor of game 16 the short way to a cell and types a digit there. */
	public static void fillCell(int cell, int digit) throws Exception {
		GameScreen g = game();
		while (g.cursorRow != cell / 9) {
			Phone.press((cell / 9 - g.cursorRow + 9) % 9 <= 4 ? Phone.DOWN : Phone.UP);
		}
		while (g.cursorCol != cell % 9) {
			Phone.press((cell % 9 - g.cursorCol + 9) % 9 <= 4 ? Phone.RIGHT : Phone.LEFT);
		}
		Phone.press('0' + digit);
	}

	/** Leaves a running game through its pause menu: quit, then yes, back to the home menu. */
	public static void quit() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitUntil(() -> GameCanvas.currentMenu == GameCanvas.pauseMenu && GameCanvas.state == 10);
		Phone.choose(GameCanvas.texts[3]);
		Phone.choose(GameCanvas.texts[31]);
		Phone.waitUntil(() -> GameCanvas.currentMenu == GameCanvas.homeMenu && GameCanvas.state == 10);
	}

	/**
	 * From the home menu, starts a game for training the way the last select on its detail page
	 * does (openMenu(detailMenu) runs startGame), without the menus: quicker than train.
	 */
	public static void start(int game, int level) throws Exception {
		paused(() -> {
			GameScreen.bonusMode = false;
			GameCanvas.dailyTest = false;
			GameCanvas.selectedItem = game;
			GameCanvas.selectedRank = level;
			GameCanvas.openMenu(GameCanvas.detailMenu, false);
			return true;
		});
		Phone.waitUntil(() -> GameCanvas.state == 100 && game() != null && game().gameMode == game
				&& GameScreen.state == 4);
	}

	/** One frame of the game, as the game loop runs it, with a key pressed in it (0: none). */
	public static void frame(int keyCode) {
		if (keyCode != 0) {
			GameCanvas.instance.lastKeyPress = 0;
			GameCanvas.instance.keyPressed(keyCode);
		}
		game().update();
		GameCanvas.clearKeys();
		if (keyCode != 0) {
			GameCanvas.instance.keyReleased(keyCode);
		}
	}

	/** Selects through the results to the home menu. */
	public static void leaveResults() throws Exception {
		Phone.waitUntil(() -> GameScreen.state == 3 && GameCanvas.state == 100);
		for (int i = 0; i < 10 && GameCanvas.state == 100; i++) {
			Phone.press(Phone.SELECT);
		}
		Phone.pageThrough();
		Phone.waitUntil(() -> GameCanvas.currentMenu == GameCanvas.homeMenu && GameCanvas.state == 10);
	}

	/**
	 * Answers the round of games 0 to 8 right or wrong, as a player would, and waits for the
	 * verdict. Games 2 and 5 end their show with 5; game 4 takes the code while it shows.
	 */
	public static void answerEarly(boolean right) throws Exception {
		GameScreen g = game();
		switch (g.gameMode) {
			case 2:
			case 5:
				if (GameScreen.state == 0) {
					Phone.press('5');
				}
				Phone.waitUntil(() -> GameScreen.state == 1);
				Phone.press(PAD_KEYS[right ? g.answer : (g.answer + 1) % g.optionCount]);
				break;
			case 3:
				awaitLong(() -> GameScreen.state == 1, 60);
				// the sequence's options: 0 left, 1 top, 2 right, 3 below
				Phone.press("4268".charAt(right ? g.answer : (g.answer + 1) % g.optionCount));
				break;
			case 4:
				Phone.waitUntil(() -> GameScreen.state == 0);
				for (int k = 0; k < (right ? g.secretCode.length : 1); k++) {
					Phone.press('0' + (g.secretCode[k] + (right ? 0 : 1)) % 10);
				}
				break;
			default:
				awaitLong(() -> GameScreen.state == 1, 60);
				if (right) {
					type(g.answer);
				} else {
					Phone.press('0' + (("" + g.answer).charAt(0) - '0' + 1) % 10);
				}
				break;
		}
		awaitVerdict();
	}
}
