import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Games 0 to 8, each through a round to its verdict as a player plays it, answered by reading the
 * round the game built; and the time-up of the games whose clock runs while they show their
 * puzzle, which must score the session once. One program for all of them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EarlyGamesTest {
	@BeforeClass
	public static void newPlayer() throws Exception {
		Phone.start();
		Phone.toProfiles();
		Phone.newProfile("2233");
		GamePlay.unlockAll();
	}

	/**
	 * Answers one round right and sees it counted, then, when asked, the next one wrong. The next
	 * test starts its game from this one, as the daily test starts its next game.
	 */
	private static void play(int game, int level, boolean wrongToo) throws Exception {
		if (GameCanvas.state != 100 || GamePlay.game().gameMode != game) {
			GamePlay.start(game, level);
		}
		GamePlay.skipCountdown();
		GameScreen g = GamePlay.game();
		assertEquals(game, g.gameMode);
		GamePlay.answerEarly(true);
		assertTrue(g.lastGuessCorrect);
		Phone.waitUntil(() -> GameScreen.state != 2);
		assertEquals(1, g.successes);
		assertEquals(0, g.failures);
		if (wrongToo) {
			GamePlay.answerEarly(false);
			assertFalse(g.lastGuessCorrect);
		}
	}

	@Test
	public void game0FindsTheMissingTerm() throws Exception {
		// the way a player comes to a game: through the training menu
		GamePlay.train(0, 1);
		play(0, 1, true);
		// and back through the pause menu
		GamePlay.quit();
	}

	@Test
	public void game1CountsThePictures() throws Exception {
		play(1, 0, false);
	}

	@Test
	public void game2NamesTheTracedShape() throws Exception {
		play(2, 2, true);
	}

	@Test
	public void game3RecallsTheOrder() throws Exception {
		play(3, 0, false);
	}

	@Test
	public void game4RecallsTheNumber() throws Exception {
		play(4, 0, true);
	}

	@Test
	public void game5NamesTheShapeUnderTheSpotlight() throws Exception {
		play(5, 2, false);
	}

	@Test
	public void game6CountsTheBaskets() throws Exception {
		play(6, 0, false);
	}

	@Test
	public void game7AddsThePieces() throws Exception {
		play(7, 1, false);
	}

	@Test
	public void game8CountsTheArrows() throws Exception {
		play(8, 0, false);
	}

	/**
	 * Runs the game's last frames by hand until the frame on which its time is up, checks that
	 * this frame shows the time-up banner, then the results; the session is scored once.
	 */
	private static void timeUp(int game, Phone.Condition lastFrames) throws Exception {
		GamePlay.start(game, 0);
		GamePlay.skipCountdown();
		Profile profile = GameCanvas.profile;
		int plays = profile.playCounts[game];
		int sessions = profile.sessions;
		int score = profile.brainScore;
		GameScreen g = GamePlay.game();
		GamePlay.paused(() -> {
			lastFrames.holds();
			assertEquals(5, GameScreen.state);
			for (int i = 0; i < 20 && GameScreen.state != 3; i++) {
				GamePlay.frame(0);
			}
			return true;
		});
		GamePlay.leaveResults();
		assertEquals(plays + 1, profile.playCounts[game]);
		assertEquals(sessions + 1, profile.sessions);
		assertEquals(score + g.pointsValue, profile.brainScore);
	}

	@Test
	public void timeUpAsTheTracedPathEndsScoresOnce() throws Exception {
		timeUp(2, () -> {
			GameScreen g = GamePlay.game();
			// at the first level the dot moves 4 percent of a segment a frame
			while (GameScreen.state == 0 && !(g.stepsLeft == 1 && g.segmentProgress + 4 >= 100)) {
				GamePlay.frame(0);
			}
			assertEquals(0, GameScreen.state);
			g.delayCounter = 1;
			GamePlay.frame(0);
			assertTrue(g.finished);
			return true;
		});
	}

	@Test
	public void timeUpAsTheNumberIsTypedScoresOnce() throws Exception {
		timeUp(4, () -> {
			GameScreen g = GamePlay.game();
			assertEquals(0, GameScreen.state);
			GamePlay.frame('0' + g.secretCode[0]);
			g.delayCounter = 1;
			GamePlay.frame(0);
			assertEquals(1, g.entryText.length());
			return true;
		});
	}

	@Test
	public void timeUpAsTheParticlesStopScoresOnce() throws Exception {
		timeUp(15, () -> {
			GameScreen g = GamePlay.game();
			// the particles show for 200 frames
			while (GameScreen.state == 0 && g.idleTicks < 200) {
				GamePlay.frame(0);
			}
			assertEquals(0, GameScreen.state);
			g.delayCounter = 1;
			GamePlay.frame(0);
			return true;
		});
	}
}
