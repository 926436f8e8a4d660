import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The daily test end to end, three days running in one program: the greeting, the play menu,
 * four games with their headers, the results chain with its notices, "already done today", the
 * other set of games, the level-up that opens the bonus number grid, and the grid itself with its
 * pause menu and best time. Cheats are on and the player is the cheat profile: what the cheat
 * "sleep" does (Profile.skipDay) moves the day on, and on the second and third days the cheat key
 * (*) ends each game at once.
 */
public class DailyTest {
	/** Games whose clock runs while they show their puzzle too. */
	private static final List<Integer> CLOCK_IN_SHOW = Arrays.asList(2, 4, 5, 12, 15);

	/** The text of the current page, its wrapped lines joined again. */
	private static String page() {
		return String.join(" ", GameCanvas.currentMenu.items);
	}

	/** From the home menu: Daily test, through the greeting the first time, to the play menu. */
	private static void openDailyTest() throws Exception {
		Phone.choose(GameCanvas.texts[12]);
		if (GameCanvas.currentMenu.type == 3) {
			assertTrue(page().contains(GameCanvas.profile.name));
			Phone.pageThrough();
		}
		assertSame(GameCanvas.playMenu, GameCanvas.currentMenu);
		assertEquals(GameCanvas.texts[8], GameCanvas.currentMenu.title);
	}

	/**
	 * From the first game's page: the four games in a row, each after its header. Game 15 gets one
	 * round answered right when it comes; every game then runs out of time, or with the cheat key
	 * ends at once. Returns the points of the four games.
	 */
	private static int playFourGames(boolean cheat) throws Exception {
		int points = 0;
		for (int round = 0; round < 4; round++) {
			Phone.waitUntil(() -> GameCanvas.state == 10 && GameCanvas.currentMenu.type == 3);
			int game = GameCanvas.chosenGames[round];
			assertEquals(round, GameScreen.CATEGORY_OF[game]);
			assertEquals(game, GameCanvas.selectedItem);
			String header = GameCanvas.formatText(108, new String[] {(round + 1) + GameCanvas.ordinals[round],
					GameScreen.CATEGORY_NAMES[round]}).trim();
			assertTrue(page(), page().contains(header));
			// no way back from a game of the test
			assertNull(GameCanvas.currentMenu.back);
			for (int i = 0; i < 20 && GameCanvas.state != 100; i++) {
				Phone.press(Phone.SELECT);
			}
			Phone.waitUntil(() -> GameCanvas.state == 100 && GameScreen.state == 4);
			if (cheat) {
				Phone.press('*');
			} else {
				GamePlay.skipCountdown();
			}
			if (game == 15 && !cheat) {
				GamePlay.awaitInput();
				GamePlay.answer(true);
				Phone.waitUntil(() -> GameScreen.state != 2);
			}
			if (!cheat) {
				// time runs only while the player may answer
				GamePlay.awaitLong(() -> GameScreen.state == 1 || GameScreen.state == 0 && CLOCK_IN_SHOW.contains(game), 60);
				GamePlay.paused(() -> {
					GamePlay.game().delayCounter = 1;
					return true;
				});
				Phone.waitUntil(() -> GameScreen.state == 5);
			}
			// the results screen, after endGame's forced repaint has put back state 100
			Phone.waitUntil(() -> GameScreen.state == 3 && GameCanvas.state == 100);
			points += GamePlay.game().pointsValue;
			for (int i = 0; i < 5 && GameCanvas.state == 100; i++) {
				Phone.press(Phone.SELECT);
			}
		}
		Phone.waitUntil(() -> GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.resultMenu);
		return points;
	}

	/** Selects through the results chain to the home menu; returns the titles of its pages. */
	private static List<String> resultsChain() throws Exception {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 30 && GameCanvas.currentMenu != GameCanvas.homeMenu; i++) {
			String title = GameCanvas.currentMenu.title;
			if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title)) {
				titles.add(title);
			}
			Phone.press(Phone.SELECT);
		}
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
		return titles;
	}

	@Test
	public void threeDaysOfTests() throws Exception {
		Phone.start("Glu-Cheats-Enable: true");
		Phone.toProfiles();
		Phone.newProfile("222443328");
		assertTrue(GameCanvas.isCheatProfile());
		Profile player = GameCanvas.profile;

		// Day 1: the greeting, a play menu with only "start", four games, the results
		openDailyTest();
		assertArrayEquals(new String[] {GameCanvas.texts[15]}, GameCanvas.currentMenu.items);
		Phone.choose(GameCanvas.texts[15]);
		int points = playFourGames(false);
		assertTrue(points > 0);
		assertEquals(points, GameCanvas.dailyTotal);
		assertSame(GameCanvas.dailyResults, GameCanvas.scoreValues);
		assertTrue(page(), page().contains(GameCanvas.texts[86]));
		assertEquals(Arrays.asList(GameCanvas.texts[211], GameCanvas.texts[10], GameCanvas.texts[112], GameCanvas.texts[77]),
				resultsChain());
		assertEquals(1, player.daysPlayed);
		assertTrue(player.unlocked[8][0] && player.unlocked[3][0]);
		int day = player.today.get(java.util.Calendar.DAY_OF_MONTH);
		assertTrue(GameCanvas.dayRecords[day - 1] != null);

		// A second try the same day is refused
		Phone.choose(GameCanvas.texts[12]);
		assertTrue(page(), page().contains(GameCanvas.texts[91]));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);

		// Day 2: the other set of games; its result counts from nothing
		player.skipDay();
		openDailyTest();
		assertArrayEquals(new String[] {GameCanvas.texts[15], GameCanvas.texts[16]}, GameCanvas.currentMenu.items);
		int[] usual = GameCanvas.chosenGames;
		Phone.choose(GameCanvas.texts[16]);
		assertArrayEquals(new String[] {GameCanvas.texts[15]}, GameCanvas.currentMenu.items);
		int[] other = GameCanvas.chosenGames;
		// categories 0 and 1 have two open games now: the other set takes the other one
		assertNotEquals(usual[0], other[0]);
		assertNotEquals(usual[1], other[1]);
		Phone.choose(GameCanvas.texts[15]);
		points = playFourGames(true);
		assertEquals(points, GameCanvas.dailyTotal);
		assertEquals(Arrays.asList(GameCanvas.texts[211], GameCanvas.texts[10], GameCanvas.texts[112], GameCanvas.texts[77]),
				resultsChain());

		// Day 3: the usual set is dealt again; the third test raises the level and opens the grid
		player.skipDay();
		openDailyTest();
		assertArrayEquals(new String[] {GameCanvas.texts[15], GameCanvas.texts[16]}, GameCanvas.currentMenu.items);
		assertNotSame(other, GameCanvas.chosenGames);
		Phone.choose(GameCanvas.texts[15]);
		points = playFourGames(true);
		assertEquals(points, GameCanvas.dailyTotal);
		List<String> chain = new ArrayList<>();
		for (int i = 0; i < 30 && GameCanvas.currentMenu.title != GameCanvas.texts[74]; i++) {
			chain.add(GameCanvas.currentMenu.title);
			Phone.press(Phone.SELECT);
		}
		assertTrue(page(), page().contains(GameCanvas.formatText(75, new String[] {"2"}).trim()));
		assertTrue(page(), page().contains(GameCanvas.texts[63]));
		assertTrue(chain.contains(GameCanvas.texts[77]));
		Phone.pageThrough();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
		assertEquals(1, player.level);
		assertTrue(player.bonusUnlocked[0]);

		// The grid, timed; an earlier, faster solve stays the best time
		player.setBestScore(16, 0, 1000);
		Phone.choose(GameCanvas.texts[13]);
		Phone.choose(GameScreen.BONUS_NAMES[0]);
		Phone.choose(GameScreen.LEVEL_NAMES[0]);
		String record = GameCanvas.formatText(150, new String[] {player.name, GameCanvas.formatTime(1000, true, true)});
		assertTrue(page(), page().contains(record.trim()));
		for (int i = 0; i < 20 && GameCanvas.state != 100; i++) {
			Phone.press(Phone.SELECT);
		}
		Phone.waitUntil(() -> GameCanvas.state == 100 && GameScreen.state == 1);
		GameScreen grid = GamePlay.game();
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
		int time = grid.bonusTime;
		Thread.sleep(300);
		assertEquals(time, grid.bonusTime);
		Phone.choose(GameCanvas.texts[17]);
		Phone.waitUntil(() -> GameCanvas.state == 100 && grid.bonusTime > time);
		for (int k = 0; k < grid.cellValues.length; k++) {
			if (grid.cellValues[k] == -1) {
				GamePlay.fillCell(k, grid.solution[k]);
			}
		}
		Phone.waitUntil(() -> GameScreen.state == 3);
		assertTrue(grid.bonusTime > 1000);
		assertEquals(1000, player.scoreFor(16, 0));
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> GameCanvas.state == 10 && GameCanvas.currentMenu == GameCanvas.homeMenu);
	}
}
