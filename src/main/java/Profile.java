import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A player: open games, best scores and times, medals, play counts and one record per daily
 * test. There are three slots in profiles; GameCanvas.profile is the one playing, and
 * GameCanvas.writeRecord(1) saves all three through save.
 */
public final class Profile {
	// Games 0..15 in four categories plus the bonus game 16 (GameScreen.BONUS_GAMES), three levels
	private static final int GAMES = 17;
	private static final int LEVELS = 3;
	private static final int BONUS_GAME = 16;
	// A new profile has one open game per category, which GameCanvas.dealGames needs
	private static final int[] FIRST_GAMES = {4, 10, 14, 15};
	// Progress rule: each daily test opens the next category-1 reward (index 1..9 in order), and
	// every third daily test raises the level by one; level-up n gives category-2 reward n.
	private static final int TESTS_PER_LEVEL = 3;

	public static Profile[] profiles = {emptySlot(), emptySlot(), emptySlot()};

	public String name;
	public boolean empty;
	public boolean[][] unlocked = new boolean[GAMES][LEVELS];
	// One entry per bonus game (GameScreen.BONUS_GAMES)
	public boolean[] bonusUnlocked = new boolean[1];
	public int[][] medals = new int[GAMES][LEVELS];
	public int[] playCounts = new int[GAMES];
	public int sessions;
	public int brainScore;
	public int daysPlayed;
	public int level;
	public boolean leveledUp;
	public boolean greeted;
	public long seed;
	public Calendar today;
	// Best points per game and level; for the bonus game the best time in milliseconds
	private int[][] scores = new int[GAMES][LEVELS];
	// Drawn once per profile; seed adds today's date to it, so each day deals its own games
	private long seedBase;
	// One int[6] per daily test, in play order: the four category results (0..100), 1 when the
	// test raised the level (the calendar then shows the level mark), and the date
	private Vector tests = new Vector();

	public Profile(String name) {
		this.name = name;
		for (int g = 0; g < GAMES; g++) {
			for (int l = 0; l < LEVELS; l++) {
				medals[g][l] = -1;
			}
		}
		// Lowest time wins, so no time yet is the largest value
		for (int l = 0; l < LEVELS; l++) {
			scores[BONUS_GAME][l] = Integer.MAX_VALUE;
		}
		for (int i = 0; i < FIRST_GAMES.length; i++) {
			unlocked[FIRST_GAMES[i]][0] = true;
		}
		seedBase = System.currentTimeMillis();
		today = GameCanvas.currentCalendar();
		// Noon, so that skipDay's 24 hours never skip or repeat a date across a clock change
		today.set(Calendar.HOUR_OF_DAY, 12);
		updateSeed();
	}

	private static Profile emptySlot() {
		Profile slot = new Profile("");
		slot.empty = true;
		return slot;
	}

	public static void add(Profile profile) {
		profiles[GameCanvas.profileSlot] = profile;
	}

	public static void delete(int slot) {
		profiles[slot] = emptySlot();
	}

	/**
	 * A rename changes GameCanvas.profile in place, and its slot holds that same object, so
	 * nothing is left to do here; GameCanvas saves right after.
	 */
	public static void commit() {
	}

	/**
	 * Writes all three slots, free ones included: empty, name, seed base, greeted, level, brain
	 * score, sessions; per game its play count and per level unlocked, best score and medal; the
	 * bonus flags; then the number of daily tests and six ints for each.
	 */
	public static void save(DataOutputStream out) throws IOException {
		for (int i = 0; i < profiles.length; i++) {
			Profile p = profiles[i];
			out.writeBoolean(p.empty);
			out.writeUTF(p.name);
			out.writeLong(p.seedBase);
			out.writeBoolean(p.greeted);
			out.writeInt(p.level);
			out.writeInt(p.brainScore);
			out.writeInt(p.sessions);
			for (int g = 0; g < GAMES; g++) {
				out.writeInt(p.playCounts[g]);
				for (int l = 0; l < LEVELS; l++) {
					out.writeBoolean(p.unlocked[g][l]);
					out.writeInt(p.scores[g][l]);
					out.writeInt(p.medals[g][l]);
				}
			}
			for (int b = 0; b < p.bonusUnlocked.length; b++) {
				out.writeBoolean(p.bonusUnlocked[b]);
			}
			out.writeInt(p.tests.size());
			for (int t = 0; t < p.tests.size(); t++) {
				int[] record = (int[]) p.tests.elementAt(t);
				for (int k = 0; k < record.length; k++) {
					out.writeInt(record[k]);
				}
			}
		}
	}

	/**
	 * Reads what save wrote. today is the clock's date again.
	 */
	public static void load(DataInputStream in) throws IOException {
		for (int i = 0; i < profiles.length; i++) {
			boolean empty = in.readBoolean();
			Profile p = new Profile(in.readUTF());
			p.empty = empty;
			p.seedBase = in.readLong();
			p.greeted = in.readBoolean();
			p.level = in.readInt();
			p.brainScore = in.readInt();
			p.sessions = in.readInt();
			for (int g = 0; g < GAMES; g++) {
				p.playCounts[g] = in.readInt();
				for (int l = 0; l < LEVELS; l++) {
					p.unlocked[g][l] = in.readBoolean();
					p.scores[g][l] = in.readInt();
					p.medals[g][l] = in.readInt();
				}
			}
			for (int b = 0; b < p.bonusUnlocked.length; b++) {
				p.bonusUnlocked[b] = in.readBoolean();
			}
			p.daysPlayed = in.readInt();
			for (int t = 0; t < p.daysPlayed; t++) {
				int[] record = new int[6];
				for (int k = 0; k < record.length; k++) {
					record[k] = in.readInt();
				}
				p.tests.addElement(record);
			}
			p.updateSeed();
			profiles[i] = p;
		}
	}

	// month is 0-based, as Calendar.MONTH
	private static int dateKey(int day, int month, int year) {
		return year * 10000 + month * 100 + day;
	}

	private void updateSeed() {
		seed = seedBase + dateKey(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR));
	}

	/**
	 * Cheat "sleep": moves today on by one day, so a new daily test can be taken.
	 */
	public void skipDay() {
		today.setTime(new Date(today.getTime().getTime() + 86400000L));
		updateSeed();
	}

	/**
	 * The record of the daily test taken that day (month 0-based): entries 0..3 the category
	 * results, 4 positive when the test raised the level. null when no test was taken.
	 */
	public int[] dayRecord(int day, int month, int year) {
		int key = dateKey(day, month, year);
		for (int i = 0; i < tests.size(); i++) {
			int[] record = (int[]) tests.elementAt(i);
			if (record[5] == key) {
				return record;
			}
		}
		return null;
	}

	// The record of play-day index (0 = first daily test), null past either end
	private int[] testAt(int index) {
		if (index < 0 || index >= tests.size()) {
			return null;
		}
		return (int[]) tests.elementAt(index);
	}

	/**
	 * The four category results (rows) of the play-days days - cols + 1 .. days, counted from 1
	 * (columns); -1 where that play-day has not been played.
	 */
	public int[][] history(int days, int cols) {
		int[][] table = new int[4][cols];
		for (int col = 0; col < cols; col++) {
			int[] record = testAt(days - cols + col);
			for (int c = 0; c < 4; c++) {
				table[c][col] = record == null ? -1 : record[c];
			}
		}
		return table;
	}

	/**
	 * One row per slot over the same play-days as history: the mean of that day's four results,
	 * -1 where the profile has no such play-day (free slots have none).
	 */
	public static int[][] combinedHistory(int days, int cols) {
		int[][] table = new int[profiles.length][cols];
		for (int p = 0; p < profiles.length; p++) {
			for (int col = 0; col < cols; col++) {
				int[] record = profiles[p].testAt(days - cols + col);
				table[p][col] = record == null ? -1 : (record[0] + record[1] + record[2] + record[3]) / 4;
			}
		}
		return table;
	}

	/**
	 * Best points, or for the bonus game the best time in milliseconds (Integer.MAX_VALUE when
	 * none).
	 */
	public int scoreFor(int game, int level) {
		return scores[game][level];
	}

	public int ratingFor(int game, int level) {
		return medals[game][level];
	}

	/**
	 * Keeps the best grade (-1..2) of the game at the level being played.
	 */
	public void setRating(int game, int grade) {
		if (grade > medals[game][GameCanvas.selectedRank]) {
			medals[game][GameCanvas.selectedRank] = grade;
		}
	}

	/**
	 * A finished practice game: keeps the best points, adds the points to the brain score and
	 * counts the play.
	 */
	public void setScore(int game, int level, int points) {
		if (points > scores[game][level]) {
			scores[game][level] = points;
		}
		brainScore += points;
		playCounts[game]++;
		sessions++;
	}

	/**
	 * The bonus game's time in milliseconds; the lowest is kept.
	 */
	public void setBestScore(int game, int level, int ms) {
		if (ms < scores[game][level]) {
			scores[game][level] = ms;
		}
	}

	/**
	 * Records today's daily test (four category results, 0..100) and moves the player on by the
	 * rule above. A category-1 reward is shown after the results (unlockPending); on a level-up
	 * levelRewardText holds the category-2 text, or "" when there is none.
	 */
	public void setChallengeResults(int[] results) {
		int[] record = new int[6];
		System.arraycopy(results, 0, record, 0, 4);
		record[5] = dateKey(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR));
		tests.addElement(record);
		daysPlayed++;
		if (GameCanvas.unlockReward(this, 1, daysPlayed)) {
			GameCanvas.unlockPending = true;
		}
		if (daysPlayed % TESTS_PER_LEVEL == 0) {
			level++;
			leveledUp = true;
			record[4] = 1;
			GameCanvas.levelRewardText = "";
			GameCanvas.unlockReward(this, 2, level);
		}
	}

	/**
	 * The scores page (type 13, a paged list): per category, each game with its best points per
	 * level, then the bonus games with their best times.
	 */
	public Menu createScoresMenu() {
		StringBuffer body = new StringBuffer();
		for (int c = 0; c < GameScreen.CATEGORY_GAMES.length; c++) {
			body.append(GameScreen.CATEGORY_NAMES[c]).append("\n");
			for (int i = 0; i < GameScreen.CATEGORY_GAMES[c].length; i++) {
				int game = GameScreen.CATEGORY_GAMES[c][i];
				body.append(GameScreen.GAME_NAMES[game]).append("\n");
				for (int l = 0; l < LEVELS; l++) {
					body.append(GameScreen.LEVEL_NAMES[l]).append(": ").append(scores[game][l]).append("\n");
				}
			}
		}
		for (int i = 0; i < GameScreen.BONUS_GAMES.length; i++) {
			body.append(GameScreen.BONUS_NAMES[i]).append("\n");
			for (int l = 0; l < LEVELS; l++) {
				int time = scores[GameScreen.BONUS_GAMES[i]][l];
				body.append(GameScreen.LEVEL_NAMES[l]).append(": ")
						.append(time == Integer.MAX_VALUE ? "-" : GameCanvas.formatTime(time, true, true)).append("\n");
			}
		}
		return new Menu(GameCanvas.texts[11], GameCanvas.wrapText(body.toString().trim(), Menu.widths[13], Menu.fonts[13]), 13);
	}
}
