import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

public class ProfileTest {
	private Profile player;

	@Before
	public void setUp() {
		// unlockReward reads its notice texts from GameCanvas.texts
		GameCanvas.texts = new String[253];
		for (int i = 0; i < GameCanvas.texts.length; i++) {
			GameCanvas.texts[i] = "text " + i;
		}
		GameCanvas.unlockPending = false;
		for (int i = 0; i < 3; i++) {
			Profile.delete(i);
		}
		// The checks below expect Ann in slot 1 and slots 0 and 2 empty.
		GameCanvas.profileSlot = 1;
		player = new Profile("Ann");
		Profile.add(player);
	}

	/**
	 * Returns null for a day with no daily test, as the asserts at the start and after skipDay
	 * show.
	 */
	private int[] todayRecord(Profile p) {
		return p.dayRecord(p.today.get(Calendar.DAY_OF_MONTH), p.today.get(Calendar.MONTH), p.today.get(Calendar.YEAR));
	}

	@Test
	public void saveAndLoadKeepEverySlot() throws Exception {
		player.setScore(4, 0, 1200);
		player.setBestScore(16, 1, 5400);
		GameCanvas.selectedRank = 2;
		// setRating takes the level from GameCanvas.selectedRank, so this stores rating 1 for game
		// 10 at level 2, which is read back as ratingFor(10, 2).
		player.setRating(10, 1);
		player.greeted = true;
		player.setChallengeResults(new int[]{10, 20, 30, 40});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Profile.save(new DataOutputStream(bytes));
		// Emptying slot 1 first means that everything read back can only have come from the saved
		// bytes.
		Profile.delete(1);
		Profile.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(3, Profile.profiles.length);
		assertTrue(Profile.profiles[0].empty);
		assertTrue(Profile.profiles[2].empty);
		assertEquals("", Profile.profiles[0].name);
		Profile loaded = Profile.profiles[1];
		assertFalse(loaded.empty);
		assertEquals("Ann", loaded.name);
		assertEquals(1200, loaded.scoreFor(4, 0));
		assertEquals(5400, loaded.scoreFor(16, 1));
		assertEquals(1, loaded.ratingFor(10, 2));
		// Only setScore adds to brainScore, so the 5400 of game 16 is not in it.
		assertEquals(1200, loaded.brainScore);
		assertEquals(1, loaded.sessions);
		assertEquals(1, loaded.playCounts[4]);
		assertTrue(loaded.greeted);
		assertTrue(loaded.unlocked[8][0]);
		assertEquals(1, loaded.daysPlayed);
		// Index 2 of the day record holds the third result given to setChallengeResults.
		assertEquals(30, todayRecord(loaded)[2]);
		assertEquals(player.seed, loaded.seed);
	}

	@Test
	public void bestScoresAndTimesAreKept() {
		player.setScore(4, 1, 900);
		player.setScore(4, 1, 1500);
		player.setScore(4, 1, 700);
		assertEquals(1500, player.scoreFor(4, 1));
		// Every score adds to brainScore, not only the best one: 900 + 1500 + 700 = 3100.
		assertEquals(3100, player.brainScore);
		assertEquals(3, player.playCounts[4]);

		// Game 16 keeps a time, where lower is better; before any time is set it reads
		// Integer.MAX_VALUE, so 45000 wins over 60000 and 50000.
		assertEquals(Integer.MAX_VALUE, player.scoreFor(16, 0));
		player.setBestScore(16, 0, 60000);
		player.setBestScore(16, 0, 45000);
		player.setBestScore(16, 0, 50000);
		assertEquals(45000, player.scoreFor(16, 0));
	}

	@Test
	public void dailyTestsMarkTheDayAndMoveThePlayerOn() {
		assertNull(todayRecord(player));
		player.setChallengeResults(new int[]{50, 60, 70, 80});
		int[] record = todayRecord(player);
		assertNotNull(record);
		assertEquals(80, record[3]);
		assertEquals(0, record[4]);
		assertEquals(1, player.daysPlayed);
		assertTrue(GameCanvas.unlockPending);
		assertTrue(player.unlocked[8][0] && player.unlocked[3][0]);
		assertEquals(0, player.level);
		assertFalse(player.leveledUp);

		// Each skipDay moves today on, so the next results fall on a new day; the third such day
		// raises the level from 0 to 1.
		player.skipDay();
		assertNull(todayRecord(player));
		player.setChallengeResults(new int[]{50, 60, 70, 80});
		player.skipDay();
		player.setChallengeResults(new int[]{50, 60, 70, 80});
		assertEquals(3, player.daysPlayed);
		assertEquals(1, player.level);
		assertTrue(player.leveledUp);
		assertTrue(player.bonusUnlocked[0]);
		assertEquals("text 63", GameCanvas.levelRewardText);
		assertTrue(todayRecord(player)[4] > 0);
	}

	@Test
	public void playDaysWithoutATestHaveNoData() {
		player.setChallengeResults(new int[]{20, 40, 60, 80});
		player.skipDay();
		player.setChallengeResults(new int[]{40, 40, 40, 40});

		// Rows are the four results and columns the days: the first day's 20 is at [0][0] and the
		// second day's last 40 at [3][1].
		int[][] history = player.history(7, 7);
		assertEquals(4, history.length);
		assertEquals(20, history[0][0]);
		assertEquals(40, history[3][1]);
		assertEquals(-1, history[0][2]);
		assertEquals(-1, history[3][6]);

		// Row 1 holds Ann's days, where 50 is the mean of 20, 40, 60 and 80; row 0, an empty slot,
		// holds -1.
		int[][] combined = Profile.combinedHistory(7, 7);
		assertEquals(3, combined.length);
		assertEquals(50, combined[1][0]);
		assertEquals(40, combined[1][1]);
		assertEquals(-1, combined[1][2]);
		assertEquals(-1, combined[0][0]);
	}

	@Test
	public void deleteFreesTheSlot() {
		Profile.delete(1);
		assertTrue(Profile.profiles[1].empty);
		// A freed slot keeps a name of "" rather than null.
		assertNotNull(Profile.profiles[1].name);
		assertEquals(0, Profile.profiles[1].daysPlayed);
	}
}
