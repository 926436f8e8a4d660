/*
 * Draws and runs a timed memory and arithmetic board on a fixed 128x128 screen, with the static
 * gameState choosing what render and updateState do each frame. initSequence builds a random
 * target sequence in digits and a matching answers array of -1 entries. updateState then shows one
 * step of that sequence every cursorX frames (state 0), and afterwards reads direction keys into
 * answers (state 1) until the entries match or a wrong entry ends the round through
 * evaluateResult. generateProblem picks two operands and an operation for levels 0 and 10 and
 * stores the expected result in currentValue, which isResultReady compares with playerAnswer. render
 * layers the backdrop, header, board and per-state overlays such as the results panel with its
 * rising fill bar and the countdown box.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardPanel {

	// Shared puzzle data
	public static final int[] levelModes = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};

	/**
	 * Identity mapping over the 18 positions used by the pattern tables.
	 */
	public static final int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

	/**
	 * Same length as levelModes and equal to it except for the last two entries.
	 */
	public static final int[] scoreSlots = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};

	/**
	 * Indexes of the last two positions (17 and 16) of the 18-entry tables.
	 */
	public static final int[] bonusLevels = {17, 16};

	public static String[] labelsA;

	public static String[] helpTexts;

	public static String[] helpTexts2;


	private SpriteStrip bgSprite;

	private SpriteStrip cursorSprite;

	private SpriteStrip boardSprite;

	private SpriteStrip bottomBar;

	private SpriteStrip[] cells;

	private SpriteStrip bannerSprite;

	private SpriteStrip boardFrame;

	/**
	 * Selects level-specific branches: 3 draws choice icons, 4 builds a digit code of codeLength digits,
	 * 0 and 10 generate arithmetic, and 13, 16 and 17 get special rendering.
	 */
	private int level;

	/**
	 * render forces this to 0 while level 17 is in input state 1.
	 */
	public int frameDelay;

	/**
	 * Frame ticks: in state 0 it counts up to cursorX per sequence step, and on the results screen
	 * it drives the fill bar, which counts only its first 40 frames.
	 */
	private int frameCounter;

	/**
	 * Raises sequence length and number ranges as it grows, and is shown in the results text.
	 */
	private int solvedCount;

	/**
	 * Shown on the results panel through string 231.
	 */
	private int missedCount;

	/**
	 * Subtracted from the step period, so each increase shortens how long a step stays on screen;
	 * the header shows it 1-based.
	 */
	private int roundCount;

	private boolean solved;

	public static int gameState;

	private int digitCount;

	/**
	 * Numerator of the ratio that sets the width of the top progress strip; timeBudget is the
	 * denominator.
	 */
	private int ticksLeft;

	private int timeBudget;

	/**
	 * Drives the countdown digit: 0..15 shows 3, 16..31 shows 2, and 32 or more stays at 1.
	 */
	private int flashCount;

	public static boolean inGame;


	private int boardHeight;

	/**
	 * Used to centre the board horizontally as (128 - boardWidth) >> 1.
	 */
	private int boardWidth;

	private int codeLength;

	private String codeText;

	private Sprite[] actors;

	private SpriteStrip[] blocks;

	public static int messageY;

	/**
	 * Top y at which drawWrappedText places its lines.
	 */
	private int textTop;

	/**
	 * Score shown on the results screen, counting up toward baseY2 as the bar fills.
	 */
	private int shownScore;

	/**
	 * Latched true once the bar reaches its cap; after that the score stops animating and gapX
	 * starts climbing.
	 */
	private boolean scoreRevealed;

	/**
	 * Value for string 232, raised by 121 per frame after the reveal and clamped at
	 * roundInfo.limit.
	 */
	private int gapX;

	private int gapY;

	private int baseY2;

	/**
	 * Chooses the results tip text; a negative value turns hasStars off.
	 */
	private int starRank;

	private boolean newRecord;

	/**
	 * Upper cap in 8.8 fixed point for the bar height, further limited by the sprite height minus
	 * 10.
	 */
	private int fixedScore;

	public static String[] bannerTexts;

	private int barHeight;

	private int[] digits;

	/**
	 * Player entries aligned with digits; -1 marks a slot not yet filled.
	 */
	private int[] answers;

	private SpriteStrip[] answerSprites;

	private SpriteStrip[] choiceSprites;

	private SpriteStrip[] icons;

	private SpriteStrip[] barSprites;

	/**
	 * Frames per displayed sequence step, never below 14.
	 */
	private int cursorX;

	/**
	 * -1 before the first step is shown; afterwards the index of the step being shown or of the
	 * next input slot.
	 */
	private int cursorY;

	/**
	 * Key chosen this frame; drawChoices skips that icon once and then resets it to -1.
	 */
	private int selected = -1;

	private int choiceCount;

	private int[] operands;

	/**
	 * Operation selector: 0 adds, 1 subtracts, 2 multiplies, 3 divides the two operands.
	 */
	private int editMode;

	private int currentValue;

	/**
	 * Reset to Integer.MIN_VALUE by generateProblem, so isResultReady stays false until it is
	 * assigned a result.
	 */
	private int playerAnswer;

	private int[] cellValues2;

	private int[] cellAnswers;

	private int choice;

	private String[] textLines;

	/**
	 * Layers are drawn in a fixed order: backdrop, header strip, board panel, then the overlay for
	 * the current gameState. Several states return early once their overlay is done.
	 */
	public final void render(Graphics g) {
		g.setClip(0, 0, 128, 128);
		if (inGame || gameState == 3) {
			GameCanvas.drawBackdrop(g);
		}
		if (inGame && level == 17 && gameState != 3) {
			PuzzleScreen.paint(g);
			if (gameState == 1) {
				frameDelay = 0;
			}
		}
		if (inGame && gameState != 3) {
			// Strip height is the first font's height plus 4 px above and 1 px below.
			barHeight = 4 + GameCanvas.fontHeights[0] + 1;
			g.setClip(0, 0, 128, barHeight);
			GameCanvas.formatScore(gapY, true, true);
			g.setClip(0, 0, 128, 128);
		}
		if (gameState != 3) {
			// The minus binds before the shift, so this is (128 - boardWidth) / 2.
			int panelX = 128 - boardWidth >> 1;
			// An optional sprite replaces the plain colour fill of the panel area.
			if (boardSprite != null) {
				g.setColor(16777215);
				g.fillRect(panelX, 8, 128, 128);
				boardSprite.draw(g, panelX, 8);
			} else if (!inGame) {
				g.setColor(16777215);
				g.fillRect(0, 0, 128, 128);
				switch (GameCanvas.cellStyle) {
					case 2:
						fillPanel(g, 0, panelX, 8);
						break;
					case 11:
						fillPanel(g, 0, panelX, 8);
						break;
					default:
						fillPanel(g, 1722984, panelX, 8);
						break;
				}
			}
			if (!inGame) {
				bottomBar.drawAt(g, 0, 0);
				// The ratio ticksLeft/timeBudget is taken in 8.8 fixed point and capped at 101
				// px (25856 >> 8) before being drawn at x 19.
				int sx = GameCanvas.minFixed(GameCanvas.scaleFixed(ticksLeft << 8, timeBudget << 8), 25856) >> 8;
				g.setColor(3234130);
				g.fillRect(19, 3, sx, 2);
			}
			if (inGame) {
				if (bannerSprite != null) {
					bannerSprite.drawAt(g, 128 - bannerSprite.width >> 1, messageY);
				}
				// Default header is the difficulty banner, string 223 and the 1-based attempt;
				// level 16 swaps in the score, and level 17 blanks it and lets PuzzleScreen draw
				// its own HUD.
				String headerText = new StringBuffer().append(bannerTexts[GameCanvas.difficulty]).append(" - ").append(GameCanvas.strings[223]).append(" ").append(roundCount + 1).toString();
				if (inGame && level == 16) {
					headerText = GameCanvas.formatScore(gapY, true, true);
				} else if (inGame && level == 17) {
					headerText = "";
					PuzzleScreen.drawHud();
				}
				GameCanvas.drawText(0, g, headerText, 64, messageY + 4, 3);
				if (gameState == 4 || gameState == 6) {
					g.setClip(0, 0, 128, 0);
					GameCanvas.logoSprite.drawAt(g, 0, 0);
					g.setClip(0, 0, 128, 128);
				}
			}
		}
		if (gameState == 3 && GameCanvas.isFinalRound) {
			GameCanvas.getText(234, new String[]{new StringBuffer().append("").append(GameCanvas.roundIndex + 1).toString()});
		}
		switch (gameState) {
			case 0:
				paintScreen(g);
				return;
			case 1:
			case 2:
			case 5:
				paintScreen(g);
				// The status sprite blinks, visible on 3 of every 6 frames; solved picks
				// cells[0], otherwise cells[1].
				if (gameState == 2 && !inGame) {
					int displayMode = 0;
					if (!solved) {
						displayMode = 1;
					}
					int statusX = 128 - cells[displayMode].width >> 1;
					int statusY = 128 - cells[displayMode].height >> 1;
					if (frameCounter % 6 < 3) {
						cells[displayMode].draw(g, statusX, statusY);
					}
					return;
				}
				if (gameState == 5) {
					GameCanvas.playTone(3);
					GameCanvas.playTone(3);
					bgSprite.draw(g, 128 - bgSprite.width >> 1, 128 - bgSprite.height >> 1);
					GameCanvas.drawText(0, g, GameCanvas.strings[249], 64, 74, 3);
				}
				break;
			case 3:
				GameCanvas.fillArea(g, 3, 3, 122, 118, 16777215);
				if (inGame) {
					if (level == 16) {
						int instructY = 62 - GameCanvas.fontHeights[3] - 10;
						GameCanvas.drawText(0, g, GameCanvas.strings[221], 64, instructY, 3);
						int scoreY = instructY + (GameCanvas.fontHeights[3] + 10);
						GameCanvas.drawText(3, g, GameCanvas.formatScore(gapY, true, true), 64, scoreY, 3);
						int hintY = scoreY + (GameCanvas.fontHeights[3] + 10);
						GameCanvas.drawText(0, g, GameCanvas.strings[222], 64, hintY, 3);
						return;
					}
					PuzzleScreen.paint(g);
					return;
				}
				// Text rows below the panel are pushed down one extra line when this is true.
				boolean hasStars = !GameCanvas.isFinalRound && starRank >= 0;
				int sizeBase = GameCanvas.fontHeights[0] - 3;
				int stepY = sizeBase + 5;
				String tipText = null;
				// Tip priority: a new record outside the final round first, then starRank
				// 2, 1 and 0, and any other value falls through to string 229.
				if (newRecord && !GameCanvas.isFinalRound) {
					tipText = GameCanvas.strings[225];
				} else if (starRank == 2) {
					tipText = GameCanvas.strings[226];
				} else if (starRank == 1) {
					tipText = GameCanvas.strings[227];
				} else if (starRank == 0) {
					tipText = GameCanvas.strings[228];
				} else {
					tipText = GameCanvas.strings[229];
				}
				GameCanvas.drawText(0, g, tipText, 64, stepY, 17);
				// Rows are stacked sizeBase apart below the tip line, with half a row of padding
				// above the bar.
				int boardY = stepY + sizeBase;
				int offsetY = boardY + (sizeBase >> 1);
				GameCanvas.numberWidth(3, new StringBuffer().append("").append(baseY2).toString());
				barSprites[0].draw(g, 128 - barSprites[0].width >> 1, offsetY);
				// Fill bar grows with the frame counter (fixed-point 8.8)
				int maxWidth = GameCanvas.minFixed(fixedScore, barSprites[0].height - 10 << 8);
				// 10240 is 40 << 8, the same 40-frame cap applied to frameCounter, so the bar
				// grows for 40 frames and is limited by maxWidth.
				int progress = GameCanvas.minFixed(GameCanvas.scaleFixed(Math.min(40, frameCounter) << 8, 10240), maxWidth) >> 8;
				if (scoreRevealed) {
					// After the reveal the bar is pinned at full scale every frame, so the gapX
					// increment below repeats each frame until it reaches the limit.
					progress = GameCanvas.minFixed(GameCanvas.scaleFixed(10240, 10240), maxWidth) >> 8;
					if (!GameCanvas.isFinalRound) {
						if (gapX + 121 < GameCanvas.roundInfo.limit) {
							gapX += 121;
						} else {
							gapX = GameCanvas.roundInfo.limit;
						}
					}
				}
				// Clipping to the bottom progress rows, 5 px above the sprite's base, makes the
				// filled sprite appear to rise from below.
				g.setClip(0, offsetY + barSprites[0].height - progress - 5, 128, progress);
				barSprites[1].draw(g, 128 - barSprites[0].width >> 1, offsetY);
				// rating is capped at 100 (25600 >> 8); shownScore divides before multiplying, so
				// baseY2 1234 at rating 50 gives 12 * 50 = 600.
				int rating = GameCanvas.minFixed(GameCanvas.scaleFixed(progress << 8, maxWidth), 25600) >> 8;
				if (!scoreRevealed) {
					shownScore = baseY2 / 100 * rating;
					// progress is in pixels, so the cap is shifted down to compare; reaching it
					// snaps shownScore to the exact baseY2, undoing the truncation above.
					if (progress >= maxWidth >> 8) {
						shownScore = baseY2;
						scoreRevealed = true;
					}
				}
				g.setClip(0, 0, 128, 128);
				GameCanvas.drawText(12, g, new StringBuffer().append(shownScore).append("").toString(), 64, offsetY + (barSprites[0].height >> 1), 3);
				int infoY = offsetY + ((sizeBase >> 1) + barSprites[1].height);
				g.setColor(14737632);
				// Subtracting -5 adds 5: four rows plus padding, or three in the final round,
				// where the bet line is left out.
				int infoHeight = (sizeBase << 2) - -5;
				if (GameCanvas.isFinalRound) {
					infoHeight = sizeBase * 3 - -5;
				}
				g.fillRect(8, infoY, 112, infoHeight - (sizeBase >> 1));
				g.setColor(16777215);
				g.fillRect(8, infoY + 1, 112, 1);
				g.fillRect(8, infoY + infoHeight - (sizeBase >> 1) - 2, 112, 1);
				GameCanvas.drawText(0, g, GameCanvas.getText(230, new String[]{new StringBuffer().append("").append(solvedCount).toString()}), 64, infoY + (sizeBase >> 1), 17);
				String[] statusArgs = {new StringBuffer().append("").append(missedCount).toString()};
				int attemptsY = infoY + ((sizeBase >> 1) + sizeBase);
				GameCanvas.drawText(0, g, GameCanvas.getText(231, statusArgs), 64, attemptsY, 17);
				if (!GameCanvas.isFinalRound) {
					String betText = GameCanvas.getText(232, new String[]{new StringBuffer().append("").append(gapX).toString()});
					attemptsY += sizeBase;
					// The x is where text built with the limit value would sit when centred, so
					// the line does not shift sideways as gapX grows.
					GameCanvas.drawText(0, g, betText, 128 - GameCanvas.numberWidth(0, GameCanvas.getText(232, new String[]{new StringBuffer().append("").append(GameCanvas.roundInfo.limit).toString()})) >> 1, attemptsY, 20);
				}
				int textY = attemptsY + (sizeBase + 3) + (sizeBase >> 1);
				if (hasStars) {
					textY += sizeBase;
					for (int i = 0; i < textLines.length; i++) {
						GameCanvas.drawText(0, g, textLines[i], 64, textY + i * GameCanvas.fontHeights[0], 17);
					}
				}
				if (hasStars == false) {
					for (int i = 0; i < textLines.length; i++) {
						GameCanvas.drawText(0, g, textLines[i], 64, textY + i * GameCanvas.fontHeights[0], 17);
					}
				}
				return;
			case 4:
				// Example: flashCount 20 gives 3 - 1 = 2; values of 48 and above would go below 1
				// and are held at 1.
				int countdown = Math.max(1, 3 - flashCount / 16);
				if (level == 13) {
					paintScreen(g);
				} else if (inGame && level == 16) {
					drawCellValues(g);
				}
				// The black rect is drawn 1 px larger before the white box, leaving a 1-px border
				// around a box twice the font height, centred on y 64.
				int boxY = 64 - GameCanvas.fontHeights[3];
				int boxH = GameCanvas.fontHeights[3] << 1;
				g.setColor(0);
				g.fillRect(0, boxY - 1, 128, boxH + 2);
				g.setColor(16777215);
				g.fillRect(0, boxY, 128, boxH);
				GameCanvas.drawText(3, g, new StringBuffer().append("").append(countdown).toString(), 64, 64, 3);
				return;
			case 6:
				if (level == 13) {
					paintScreen(g);
					return;
				}
				if (inGame && level == 16) {
					drawCellValues(g);
					return;
				}
				break;
		}
	}

	/**
	 * Fills a 128x104 area whose top-left corner is (panelX, panelY) with colour c.
	 */
	private static void fillPanel(Graphics g, int c, int panelX, int panelY) {
		g.setColor(c);
		g.fillRect(panelX, panelY, 128, 104);
	}

	/**
	 * The outline spans x-1..x+17, and the 17-wide fill then covers its inside, leaving a 1-px
	 * border on all four sides.
	 */
	public static void drawFramedRect(Graphics g, int x, int y, int width, int height, int fillColor, int textColor) {
		g.setColor(0);
		g.drawRect(x - 1, y - 1, 18, 1 + height);
		g.setColor(fillColor);
		g.fillRect(x, y, 17, height);
	}

	/**
	 * Example for difficulty 1 with solvedCount 4 and roundCount 0: length min(6, 3 + 2) = 5 and cursorX
	 * = 5 + 15 - 2 - 0 = 18, which passes the floor of 14.
	 */
	private void initSequence() {
		cursorY = -1;
		int sequenceLength = 2;
		switch (GameCanvas.difficulty) {
			case 0:
				choiceCount = 3;
				sequenceLength = Math.min(4, 2 + (solvedCount >> 1));
				cursorX = sequenceLength + 15 - (solvedCount >> 1) - roundCount;
				break;
			case 1:
				sequenceLength = Math.min(6, 3 + (solvedCount >> 1));
				cursorX = sequenceLength + 15 - (solvedCount >> 1) - roundCount;
				choiceCount = 4;
				break;
			case 2:
				sequenceLength = Math.min(8, 5 + (solvedCount >> 2));
				cursorX = sequenceLength + 15 - (solvedCount >> 1) - roundCount;
				choiceCount = 4;
				break;
		}
		cursorX = Math.max(14, cursorX);
		digits = new int[sequenceLength];
		frameCounter = 0;
		// Level 4 ignores the difficulty length and instead uses codeLength digits drawn from ten
		// values, each also appended to codeText.
		if (level == 4) {
			digits = new int[codeLength];
			for (int i = 0; i < digits.length; i++) {
				digits[i] = GameCanvas.randomInt(10);
				if (i > 0 && digits[i] == digits[i - 1]) {
					i--;
				}
				codeText = new StringBuffer().append(codeText).append("").append(digits[i]).toString();
			}
		} else {
			for (int i = 0; i < digits.length; i++) {
				digits[i] = GameCanvas.randomInt(choiceCount);
				// Stepping i back makes the next pass redraw the same slot, so neighbouring values
				// always differ.
				if (i > 0 && digits[i] == digits[i - 1]) {
					i--;
				}
			}
		}
		// Every slot starts at -1 so unfilled entries can be told apart from real choices.
		answers = new int[digits.length];
		for (int i = 0; i < digits.length; i++) {
			answers[i] = -1;
		}
	}

	/**
	 * State 0 plays the sequence back and state 1 collects and checks input; other states are not
	 * advanced here.
	 */
	private void updateState() {
		switch (gameState) {
			case 0:
				frameCounter++;
				if (frameCounter == cursorX) {
					frameCounter = 0;
					cursorY++;
					// After the last step the index wraps to 0 to become the input cursor, pending
					// input is cleared, and the prompt text is prepared before input starts.
					if (cursorY == digits.length) {
						cursorY = 0;
						GameCanvas.clearInput();
						wrapText(GameCanvas.getText(255, new String[]{GameCanvas.numberText(choice + 1)}));
						gameState = 1;
					}
				}
				return;
			case 1:
				boolean mistake = false;
				// Checks only the slots filled so far, so one wrong entry ends the input phase
				// early.
				for (int i = 0; i < cursorY; i++) {
					if (answers[i] != digits[i]) {
						mistake = true;
					}
				}
				// A full match is evaluated at once, and cursorY is set to the end.
				if (sequenceMatches()) {
					cursorY = answers.length;
					evaluateResult();
					return;
				}
				// Key mapping: held key 1 gives choice 1, 2 gives 3 (only when there are four
				// choices), 4 gives 0, and 8 gives 2.
				if (cursorY != answers.length && !mistake) {
					int key = -1;
					if (GameCanvas.isKeyHeld(1)) {
						key = 1;
					} else if (GameCanvas.isKeyHeld(2) && choiceCount > 3) {
						key = 3;
					} else if (GameCanvas.isKeyHeld(4)) {
						key = 0;
					} else if (GameCanvas.isKeyHeld(8)) {
						key = 2;
					}
					if (key != -1) {
						selected = key;
						if (cursorY < answers.length) {
							answers[cursorY] = key;
						}
						GameCanvas.clearInput();
						cursorY++;
						if (cursorY == answers.length) {
							frameCounter = 0;
						}
					}
				} else if (++frameCounter > 0) {
					frameCounter = 0;
					evaluateResult();
					return;
				}
				return;
		}
	}

	/**
	 * Compares every slot and stops at the first difference.
	 */
	private boolean sequenceMatches() {
		boolean matched = true;
		for (int i = 0; i < answers.length; i++) {
			if (answers[i] != digits[i]) {
				matched = false;
				break;
			}
		}
		return matched;
	}

	/**
	 * State 0 draws a rounded panel and, for level 3, the sprite of the step being shown. The
	 * input states draw the frame with icons 0 and 2 at the sides and 1 and 3 at the top and
	 * bottom.
	 */
	private void drawChoices(Graphics g) {
		int uiHeight = boardFrame != null ? boardFrame.height : 64;
		switch (gameState) {
			case 0:
				int actualY = 8 + (boardHeight >> 1);
				g.setColor(8421504);
				if (choiceSprites != null) {
					g.setColor(16777215);
					int panelSize = choiceSprites[0].width + (choiceSprites[0].width >> 1);
					g.fillRoundRect(128 - panelSize >> 1, actualY - (panelSize >> 1), panelSize, panelSize, 8, 8);
					g.setColor(8684164);
					g.drawRoundRect(128 - panelSize >> 1, actualY - (panelSize >> 1), panelSize, panelSize, 8, 8);
				}
				if (cursorY != -1) {
					switch (level) {
						case 3:
							int spriteHalf = choiceSprites[digits[cursorY]].width >> 1;
							choiceSprites[digits[cursorY]].draw(g, 64 - spriteHalf, actualY - spriteHalf);
							break;
					}
					return;
				}
				break;
			case 1:
			case 2:
			case 5:
				boardFrame.draw(g, 128 - boardFrame.width >> 1, 16);
				for (int i = 0; i < choiceCount; i++) {
					if (i == 0 || i == 2) {
						int gridLeft = 64 - (boardFrame.width >> 1) + (28 - icons[i].width >> 1) + 1;
						if (i == 2) {
							gridLeft = 64 + (boardFrame.width >> 1) - 14 - (icons[i].width >> 1) - 1;
						}
						// The icon matching the key just pressed is left out for one frame as
						// press feedback.
						if (selected != i) {
							switch (level) {
								case 3:
									icons[i].draw(g, gridLeft, 16 + (uiHeight >> 1) - (icons[i].height >> 1));
									break;
							}
						}
					}
					if (i == 1 || i == 3) {
						int gridTop = 16 + (28 - icons[i].width >> 1) + 1;
						if (i == 3) {
							gridTop = 16 + boardFrame.height - 28 - 1;
						}
						if (selected != i) {
							switch (level) {
								case 3:
									icons[i].draw(g, 128 - icons[i].width >> 1, gridTop);
									break;
							}
						}
					}
				}
				// Clearing here means the skipped icon reappears on the next frame.
				selected = -1;
				break;
		}
	}

	/**
	 * Ranges widen with difficulty and solvedCount, and level 10 clamps operands toward two digits.
	 * Example: difficulty 1, solvedCount 5 gives operand min(30, 35) = 30 and minNumber 10, so addition
	 * draws 10 + randomInt(20) for each side.
	 */
	private void generateProblem() {
		resetAnswer();
		operands = new int[2];
		playerAnswer = Integer.MIN_VALUE;
		editMode = GameCanvas.randomInt(4);
		cursorY = -1;
		cursorX = 15 - roundCount;
		switch (level) {
			case 0:
			case 10:
				int operand = 0;
				int minNumber = 0;
				int maxProduct = 0;
				switch (GameCanvas.difficulty) {
					case 0:
						editMode = GameCanvas.randomInt(2);
						operand = 10 + solvedCount;
						minNumber = solvedCount;
						maxProduct = 50;
						break;
					case 1:
						operand = 20 + (solvedCount << 1);
						editMode = GameCanvas.randomInt(4);
						minNumber = 10;
						operand = Math.min(operand, 35);
						maxProduct = 100;
						break;
					case 2:
						operand = 30 + (solvedCount << 1);
						minNumber = 100;
						editMode = GameCanvas.randomInt(4);
						maxProduct = 999;
						break;
				}
				if (level == 10) {
					minNumber = 10;
					maxProduct = 99;
					if (editMode >= 2) {
						// For multiplication and division on level 10, the operand range is
						// divided by difficulty + 1 and held at 98 or less.
						operand = Math.min(operand / (1 + GameCanvas.difficulty), 98);
					}
				}
				switch (editMode) {
					case 0:
						int addRange = Math.min(operand, 20);
						operands[0] = minNumber + GameCanvas.randomInt(addRange);
						operands[1] = minNumber + GameCanvas.randomInt(addRange);
						operands[0] = Math.min(operands[0], 499);
						operands[1] = Math.min(operands[1], 499);
						if (level == 10) {
							operands[0] = Math.min(operands[0], 49);
							operands[1] = Math.min(operands[1], 49);
						}
						break;
					case 1:
						int subRange = Math.min(operand, 60);
						operands[0] = minNumber + GameCanvas.randomInt(subRange * (1 + GameCanvas.difficulty));
						operands[1] = GameCanvas.randomInt(operands[0] - 1);
						operands[0] = Math.min(operands[0], 999);
						operands[1] = Math.min(operands[1], 999);
						if (level == 10) {
							operands[0] = Math.min(operands[0], 99);
							operands[1] = Math.min(operands[1], 99);
						}
						break;
					case 2:
						// Pairs are redrawn until their product is at most maxProduct.
						do {
							operands[0] = 1 + GameCanvas.randomInt(operand);
							operands[1] = 1 + GameCanvas.randomInt(operand);
						} while (operands[0] * operands[1] > maxProduct);
						break;
					case 3:
						operands[0] = 1;
						operands[1] = 1;
						while (operands[1] == 1 || operands[1] == operands[0]) {
							operands[0] = minNumber + GameCanvas.randomInt(operand * (1 + GameCanvas.difficulty));
							operands[1] = 1 + GameCanvas.randomInt(operand * (1 + GameCanvas.difficulty));
							// The divisor is redrawn while the remainder is non-zero and below
							// maxProduct; the outer loop also rejects a divisor of 1 or one equal
							// to the dividend.
							for (; operands[0] % operands[1] != 0 && operands[0] % operands[1] < maxProduct;
								 operands[1] = 1 + GameCanvas.randomInt(operand * (1 + GameCanvas.difficulty))) {
							}
						}
						break;
				}
				break;
		}
		int value = 0;
		switch (level) {
			case 0:
			case 10:
				switch (editMode) {
					case 0:
						value = operands[0] + operands[1];
						break;
					case 1:
						value = operands[0] - operands[1];
						break;
					case 2:
						value = operands[0] * operands[1];
						break;
					case 3:
						// Integer division truncates toward zero.
						value = operands[0] / operands[1];
						break;
				}
				break;
		}
		currentValue = value;
	}

	private boolean isResultReady() {
		boolean ready = false;
		if (currentValue == playerAnswer) {
			ready = true;
		}
		return ready;
	}

	/**
	 * Lines wrap at 120 px, or 114 px on the results screen, whose panel is inset.
	 */
	private void wrapText(String text) {
		int width = 120;
		if (gameState == 3) {
			width -= 6;
		}
		textLines = GameCanvas.wrapLines(text, width, 0);
	}

	/**
	 * With one line the text uses anchor 6 and is offset by one font height; otherwise each line
	 * is drawn at textTop plus its index times the font height, and only the last line gets
	 * the suffix.
	 */
	private void drawWrappedText(Graphics g, String suffix) {
		if (textLines == null) {
			return;
		}
		String appendSuffix = "";
		if (textLines.length <= 1) {
			GameCanvas.drawText(0, g, new StringBuffer().append(textLines[0]).append(suffix).toString(), 3, textTop + GameCanvas.fontHeights[0] - 1, 6);
			return;
		}
		for (int i = 0; i < textLines.length; i++) {
			if (i == textLines.length - 1) {
				appendSuffix = suffix;
			}
			GameCanvas.drawText(0, g, new StringBuffer().append(textLines[i]).append(appendSuffix).toString(), 3, textTop + i * GameCanvas.fontHeights[0], 20);
		}
	}

	/**
	 * Walks cellValues2's length, so cellAnswers must be at least as long; returns true for empty
	 * arrays.
	 */
	private boolean answersMatch() {
		for (int i = 0; i < cellValues2.length; i++) {
			if (cellValues2[i] != cellAnswers[i]) {
				return false;
			}
		}
		return true;
	}

}
