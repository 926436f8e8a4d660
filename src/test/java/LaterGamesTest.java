import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Games 9 to 15 and the bonus number grid (16), each through a round to its verdict as a player
 * plays it: trained from the home menu at the first level, answered by reading the round the game
 * built, then left through the pause menu. One program for all of them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaterGamesTest {
	@BeforeClass
	public static void newPlayer() throws Exception {
		Phone.start();
		Phone.toProfiles();
		Phone.newProfile("2233");
		GamePlay.unlockAll();
	}

	/** A game left by a failed test is quit through its pause menu, so the next one starts at home. */
	@After
	public void leaveGame() throws Exception {
		if (GameCanvas.state == 100 && GameScreen.state != 3 && GameScreen.state != 5) {
			GamePlay.quit();
		}
	}

	/** Trains the game, answers one round right and, when asked, the next one wrong. */
	private static void play(int game, boolean wrongToo) throws Exception {
		GamePlay.train(game, 0);
		GamePlay.skipCountdown();
		GameScreen g = GamePlay.game();
		assertEquals(game, g.gameMode);
		GamePlay.awaitInput();
		GamePlay.answer(true);
		assertTrue(g.lastGuessCorrect);
		Phone.waitUntil(() -> GameScreen.state != 2);
		assertEquals(1, g.successes);
		assertEquals(0, g.failures);
		if (wrongToo) {
			GamePlay.awaitInput();
			GamePlay.answer(false);
			assertFalse(g.lastGuessCorrect);
			Phone.waitUntil(() -> GameScreen.state != 2);
			assertEquals(1, g.successes);
			assertEquals(1, g.failures);
		}
		GamePlay.quit();
	}

	@Test
	public void game09OpensTheBoxesInOrder() throws Exception {
		play(9, false);
	}

	@Test
	public void game10OpensTheBoxOfTheResult() throws Exception {
		play(10, false);
	}

	@Test
	public void game11CountsTheLitSquares() throws Exception {
		play(11, false);
	}

	@Test
	public void game12PicksTheShapeNotShown() throws Exception {
		// At the second level, after ten successes a round asks for more shapes than the seven the
		// game has to show: the round after the ninth success is played at that point.
		GamePlay.train(12, 1);
		GamePlay.skipCountdown();
		GameScreen g = GamePlay.game();
		GamePlay.awaitInput();
		GamePlay.paused(() -> {
			g.successes = 9;
			return true;
		});
		GamePlay.answer(true);
		assertTrue(g.lastGuessCorrect);
		Phone.waitUntil(() -> GameScreen.state != 2);
		assertEquals(10, g.successes);
		GamePlay.awaitInput();
		GamePlay.answer(false);
		assertFalse(g.lastGuessCorrect);
		Phone.waitUntil(() -> GameScreen.state != 2);
		assertEquals(10, g.successes);
		assertEquals(1, g.failures);
		GamePlay.quit();
	}

	@Test
	public void game13FindsTheMissingPart() throws Exception {
		play(13, true);
	}

	@Test
	public void game14PicksTheWindowOfThreeSymbols() throws Exception {
		play(14, false);
	}

	@Test
	public void game15PicksTheMostCommonKind() throws Exception {
		play(15, true);
	}

	@Test
	public void game16IsSolvedOnlyWhenEveryCellIsRight() throws Exception {
		GameCanvas.profile.bonusUnlocked[0] = true;
		Phone.choose(GameCanvas.texts[13]);
		Phone.choose(GameScreen.BONUS_NAMES[0]);
		Phone.choose(GameScreen.LEVEL_NAMES[0]);
		for (int i = 0; i < 20 && GameCanvas.state != 100; i++) {
			Phone.press(Phone.SELECT);
		}
		// the bonus game has no countdown: the clock runs from the first frame
		Phone.waitUntil(() -> GameCanvas.state == 100 && GameScreen.state == 1);
		GameScreen g = GamePlay.game();
		int last = -1;
		for (int k = 0; k < g.cellValues.length; k++) {
			if (g.cellValues[k] == -1) {
				last = k;
			}
		}
		assertTrue(last >= 0);
		for (int k = 0; k < last; k++) {
			if (g.cellValues[k] == -1) {
				GamePlay.fillCell(k, g.solution[k]);
			}
		}
		// every cell filled, one of them wrong: no verdict
		GamePlay.fillCell(last, g.solution[last] % 9 + 1);
		Thread.sleep(300);
		assertEquals(1, GameScreen.state);
		GamePlay.fillCell(last, g.solution[last]);
		Phone.waitUntil(() -> GameScreen.state == 3);
		int time = g.bonusTime;
		assertTrue(time > 0);
		assertEquals(time, GameCanvas.profile.scoreFor(16, 0));
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> GameCanvas.state == 10);
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);
	}
}
