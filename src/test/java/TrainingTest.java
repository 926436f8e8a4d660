import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training end to end, as a player meets it: the categories, a locked game and a locked level,
 * the game's page, the countdown and its skip, the pause menu, a session of rounds up to the
 * level's target, time up, the results stepped through, the new level it opens, and a second
 * visit whose page names the record holder, left through the pause menu.
 */
public class TrainingTest {
	/** The text of the current page, its wrapped lines joined again. */
	private static String page() {
		return String.join(" ", GameCanvas.currentMenu.items);
	}

	/** A private field of the running game, read to follow the results screen's steps. */
	private static int field(String name) throws Exception {
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(GamePlay.game());
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
	}

	/** Selects through the game's page until the game runs its countdown. */
	private static void start() throws Exception {
		for (int i = 0; i < 20 && GameCanvas.state != 100; i++) {
			Phone.press(Phone.SELECT);
		}
		Phone.waitUntil(() -> GameCanvas.state == 100 && GameScreen.state == 4);
	}

	@Test
	public void trainingEndToEnd() throws Exception {
		Phone.start();
		Phone.toProfiles();
		Phone.newProfile("2233");
		Profile player = GameCanvas.profile;
		// Equal Stacks (13), quick to answer, opened as the second daily test would open it
		player.unlocked[13][0] = true;

		// The categories; a locked game shows its notice, and back returns
		Phone.choose(GameCanvas.texts[4]);
		assertEquals(GameCanvas.texts[4], GameCanvas.currentMenu.title);
		assertArrayEquals(GameScreen.CATEGORY_NAMES, GameCanvas.currentMenu.items);
		Phone.choose(GameScreen.CATEGORY_NAMES[1]);
		Phone.choose(GameScreen.GAME_NAMES[9]);
		assertEquals(GameCanvas.texts[60], GameCanvas.currentMenu.title);
		assertEquals(GameCanvas.formatText(61, new String[] {GameScreen.GAME_NAMES[9]}), page());
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.gameMenu, GameCanvas.currentMenu);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.categoryMenu, GameCanvas.currentMenu);

		// An open game; its second level is locked
		Phone.choose(GameScreen.CATEGORY_NAMES[2]);
		Phone.choose(GameScreen.GAME_NAMES[13]);
		assertSame(GameCanvas.levelMenu, GameCanvas.currentMenu);
		assertArrayEquals(GameScreen.LEVEL_NAMES, GameCanvas.currentMenu.items);
		Phone.choose(GameScreen.LEVEL_NAMES[1]);
		assertEquals(GameCanvas.texts[60], GameCanvas.currentMenu.title);
		assertEquals(GameCanvas.formatText(62, new String[] {GameScreen.LEVEL_NAMES[1]}), page());
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.levelMenu, GameCanvas.currentMenu);

		// The first level: the page tells how to play, no record yet; the countdown is skipped
		Phone.choose(GameScreen.LEVEL_NAMES[0]);
		assertEquals(GameScreen.INSTRUCTIONS[13], page());
		start();
		assertEquals(12, GamePlay.game().softKeys);
		GamePlay.skipCountdown();
		GameScreen g = GamePlay.game();

		// The pause menu: help for this game, sound, quit refused, resume
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
		assertArrayEquals(new String[] {GameCanvas.texts[17], GameCanvas.texts[5], GameCanvas.texts[35], GameCanvas.texts[3]},
				GameCanvas.currentMenu.items);
		Phone.choose(GameCanvas.texts[35]);
		assertEquals(GameCanvas.texts[35], GameCanvas.currentMenu.title);
		assertEquals(GameScreen.INSTRUCTIONS[13], page());
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
		Phone.choose(GameCanvas.texts[5]);
		assertSame(GameCanvas.soundMenu, GameCanvas.currentMenu);
		boolean sound = GameCanvas.soundOn;
		Phone.press(Phone.SELECT);
		assertEquals(!sound, GameCanvas.soundOn);
		Thread.sleep(400);
		Phone.press(Phone.SELECT);
		assertEquals(sound, GameCanvas.soundOn);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
		Phone.choose(GameCanvas.texts[3]);
		assertSame(GameCanvas.exitConfirm, GameCanvas.currentMenu);
		assertEquals(GameCanvas.texts[32], GameCanvas.currentMenu.items[GameCanvas.currentMenu.selection]);
		Phone.press(Phone.SELECT);
		assertSame(GameCanvas.pauseMenu, GameCanvas.currentMenu);
		Phone.choose(GameCanvas.texts[17]);
		Phone.waitUntil(() -> GameCanvas.state == 100);
		assertSame(g, GamePlay.game());

		// As many rounds right as the level's target, then time up
		int target = GameScreen.ROUND_TARGETS[13][0];
		for (int round = 0; round < target; round++) {
			GamePlay.awaitInput();
			GamePlay.answer(true);
			assertTrue(g.lastGuessCorrect);
			Phone.waitUntil(() -> GameScreen.state != 2);
		}
		assertEquals(target, g.successes);
		GamePlay.awaitInput();
		GamePlay.paused(() -> {
			g.delayCounter = 1;
			return true;
		});
		Phone.waitUntil(() -> GameScreen.state == 5);
		Phone.waitUntil(() -> GameScreen.state == 3);
		assertEquals(100, g.resultScore);
		assertEquals(2, g.grade);
		assertEquals(1000, g.pointsValue);
		assertEquals(g.pointsValue, player.scoreFor(13, 0));
		assertEquals(2, player.ratingFor(13, 0));
		// a good result opens the next level
		assertTrue(player.unlocked[13][1]);

		// Select first shows the whole points, then the whole total, then leaves; the steps are
		// checked while the screen has not shown them on its own yet
		// the results screen shows its soft key
		Phone.waitUntil(() -> g.softKeys == 2);
		if (field("revealDone") == 0) {
			Phone.press(Phone.SELECT);
			assertEquals(g.pointsValue, field("revealedValue"));
			assertEquals(3, GameScreen.state);
		}
		if (field("displayedTotal") + 500 < player.brainScore) {
			Phone.press(Phone.SELECT);
			assertEquals(player.brainScore, field("displayedTotal"));
			assertEquals(3, GameScreen.state);
		}
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> GameCanvas.state == 10);
		assertEquals(GameCanvas.texts[77], GameCanvas.currentMenu.title);
		assertTrue(page(), page().contains(GameCanvas.formatText(76,
				new String[] {GameScreen.LEVEL_NAMES[1], GameScreen.GAME_NAMES[13]})));
		Phone.pageThrough();
		assertSame(GameCanvas.homeMenu, GameCanvas.currentMenu);

		// Again: the page names the record holder; quit from the pause menu, with its confirm
		Phone.choose(GameCanvas.texts[4]);
		Phone.choose(GameScreen.CATEGORY_NAMES[2]);
		Phone.choose(GameScreen.GAME_NAMES[13]);
		Phone.choose(GameScreen.LEVEL_NAMES[0]);
		String record = GameCanvas.formatText(150, new String[] {player.name, "1000"}).trim();
		assertTrue(page(), page().contains(record));
		start();
		GamePlay.quit();
		assertEquals(1000, player.scoreFor(13, 0));
	}
}
