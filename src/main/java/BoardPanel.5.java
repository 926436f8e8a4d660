/*
 * Sets up and runs several numeric puzzle stages, chosen by `level`, on one shared set of fields.
 * `advanceStage` builds a stage's numbers and layout: the hidden column count for level 6, the
 * answer card grid for level 10, and the two part rows for level 13. For the level 16 grid,
 * `handleInput` moves the cursor and writes digits into `cellAnswers`, and `drawCellValues` paints
 * them. `update2` moves play on between screens. All of these work through `cols`/`gridRows`, the
 * `cell*` arrays, `currentValue` and the static `gameState`.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardPanel {
    /**
     * While this is 1, a digit key on level 16 writes into the grid even when `editMode` is not 1.
     */
    private static int easyMode = 1;
    /**
     * Both stage tables have 18 entries and differ only at indexes 16 and 17, which are the two
     * values listed in `bonusLevels`.
     */
    public static final int[] levelModes = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    public static final int[] scoreSlots = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};
    public static final int[] bonusLevels = {17, 16};
    public static String[] primaryTexts;
    public static String[] secondaryTexts;
    private GameCanvas game;
    private SpriteStrip boardSprite;
    private SpriteStrip overlaySprite;
    private int level;
    private int frameCounter;
    private int solvedCount;
    private int tick;
    public static int gameState;
    private int scrollX;
    private int scrollY;
    private int scrollStep;
    private Sprite cardsModel;
    private Sprite[] actors;
    private int frames;
    private SpriteStrip[] tileSprites;
    private int bonus;
    private int shownScore;
    private boolean scoreRevealed;
    private boolean paused;
    private int gapX;
    private int speed;
    private SpriteStrip[] answerSprites;
    private SpriteStrip[] choiceSprites;
    private int countdown;
    private int cursorX;
    private int choiceCount;
    private int[] operands;
    private int editMode;
    private int currentValue;
    private int playerAnswer;
    private int cols;
    private int gridRows;
    private int[] cellAnswers;
    private int[] cellState;
    private int[] cellKinds;
    private int cursorX2;
    private int cursorY2;
    private boolean[] filled;
    private Image background;
    private int backgroundX;
    private int boardY;
    private int baseY;
    private int cellWidth;
    private int cellHeight;
    private int hiddenCount;
    private int cols2;
    private int gridRows2;
    private int choice2;
    private int buyPrice;
    private int[] columns;
    private int[][] groupGrid;
    private int scaleFactor;
    private boolean finished;
    private int[] positions;
    private boolean allDone;
    private int dragX;
    private int dragY;
    private SpriteStrip[] iconSprites;
    private SpriteStrip[] dialSprites;
    private int[] cellStates;
    private int[] cellValues;
    private int cursorIndex;
    private int phase;
    private int[][] moveTable;
    private int activeRow;

    private void handleInput() {
        frameCounter++;
        // Key codes 49 to 57 are the characters '1' to '9', so the digit branch runs on level 16
        // in edit mode or for any digit key in easy mode.
        if (level == 16 && (editMode == 1 || easyMode == 1 && GameCanvas.lastKey > 48 && GameCanvas.lastKey < 58)) {
            // digit keys 1-9 write into the selected cell
            if (GameCanvas.lastKey > 48 && GameCanvas.lastKey < 58 && cellState[cursorX2 + cursorY2 * cols] != 2) {
                int digit = GameCanvas.lastKey - 48;
                // Typing the digit the cell already holds returns at once, which also skips the
                // cursor wrap and the kind conversion below for this call.
                if (cellAnswers[cursorX2 + cursorY2 * cols] == digit)
                    return;

                // A digit is only stored while at least one entry of `filled` is still false.
                boolean hasFree = false;

                for (int slot = 0; slot < filled.length; ++slot) {
                    if (!filled[slot]) {
                        hasFree = true;
                        break;
                    }
                }

                frameCounter = 0;
                GameCanvas.refresh();
                if (hasFree) {
                    // Only cells of kind 0 or 1 take a digit; storing one also leaves edit mode
                    // and sets the cell's state back to 0.
                    switch (cellKinds[cursorX2 + cursorY2 * cols]) {
                        case 0:
                        case 1:
                            cellAnswers[cursorX2 + cursorY2 * cols] = digit;
                            editMode = 0;
                            cellState[cursorX2 + cursorY2 * cols] = 0;
                    }
                }
            }
        } else if (easyMode != 1 || GameCanvas.lastKey <= 48 || GameCanvas.lastKey >= 58) {
            // The else-if chain moves at most one step per call: bit 1 goes up a row, 2 down, 8
            // right, 4 left.
            if (GameCanvas.keyHeld(1))
                --cursorY2;
            else if (GameCanvas.keyHeld(2))
                ++cursorY2;
            else if (GameCanvas.keyHeld(8))
                ++cursorX2;
            else if (GameCanvas.keyHeld(4))
                --cursorX2;

            GameCanvas.refresh();
        }

        // wrap the cursor around the board edges
        if (cursorX2 < 0)
            cursorX2 = cols - 1;
        if (cursorX2 >= cols)
            cursorX2 = 0;
        if (cursorY2 < 0)
            cursorY2 = gridRows - 1;
        if (cursorY2 >= gridRows)
            cursorY2 = 0;

        // On every call, each cell of kind 2 or 3 takes one true `filled` slot, clears it and
        // becomes kind 1. Once no slot is true, later cells keep their kind.
        for (int cell = 0; cell < cellKinds.length; ++cell) {
            switch (cellKinds[cell]) {
                case 2:
                case 3:
                    for (int slot = 0; slot < filled.length; ++slot) {
                        if (filled[slot]) {
                            cellKinds[cell] = 1;
                            filled[slot] = false;
                            break;
                        }
                    }
            }
        }

        GameCanvas.refresh();
    }

    /**
     * Draws the optional background image, then the grid numbers on a 12-pixel pitch starting from
     * the background's corner.
     */
    private void drawCellValues(Graphics graphics) {
        if (background != null)
            graphics.drawImage(background, backgroundX, boardY, 0);

        if (gameState <= 1) {
            int rowStartX;
            int x = rowStartX = backgroundX;
            int y = boardY;
            // 16777215 is 0xFFFFFF, so the numbers are drawn in white.
            graphics.setColor(16777215);

            for (int row = 0; row < gridRows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    // Locked cells and cells holding zero or less are left blank. Each number is
                    // centred 6 pixels into its cell, so column 2 of row 1 is drawn at
                    // `backgroundX + 30`, `boardY + 18`.
                    if (cellState[col + row * cols] != 2 && cellAnswers[row * cols + col] > 0 && gameState != 4 && gameState != 6)
                        GameCanvas.drawText(4, graphics, "" + cellAnswers[row * cols + col], x + 6, y + 6, 3);

                    x += 12;
                }

                x = rowStartX;
                y += 12;
            }
        }
    }

    /**
     * Each call takes exactly one branch. It first catches `shownScore` up to `speed`, then, when
     * the game has not started, catches `gapX` up to the stats level. Only after both are current
     * does it switch screen or advance the game.
     */
    public final void update2() {
        if (!scoreRevealed && shownScore < speed) {
            scoreRevealed = true;
            shownScore = speed;
        } else if (!GameCanvas.started && !paused && gapX < GameCanvas.stats.level) {
            paused = true;
            gapX = GameCanvas.stats.level;
        } else {
            if (!GameCanvas.started) {
                // A hint is shown and a coin added only when message 287 is non-empty, no choice
                // has been made (`lastChoice` is -1) and the step count is a multiple of 4.
                if (GameCanvas.messages[287].length() > 0 && GameCanvas.lastChoice == -1 && GameCanvas.stats.steps % 4 == 0) {
                    GameCanvas.showHint = true;
                    ++GameCanvas.stats.coins;
                }

                GameCanvas.setScreen(GameCanvas.nextScreen);
            } else {
                ++GameCanvas.ticks;
                game.advance();
            }
        }
    }

    /**
     * Builds a new problem for the current level; levels without a case here leave every field as
     * it was.
     */
    private void advanceStage() {
        switch (level) {
            case 0:
                // Both values are set to `Integer.MIN_VALUE` before `generateProblem`, and
                // `buyPrice` keeps whatever `currentValue` holds afterwards.
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;
                generateProblem();
                buyPrice = currentValue;
                // With `choice2` 0 or 1, the value to find becomes that operand; with 2 it stays
                // the generated value kept in `buyPrice`.
                choice2 = GameCanvas.randomInt(3);
                if (choice2 == 0) {
                    currentValue = operands[0];
                } else if (choice2 == 1) {
                    currentValue = operands[1];
                    return;
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 14:
            case 15:
            default:
                break;
            case 6:
                resetAnswer();
                currentValue = 0;
                playerAnswer = Integer.MIN_VALUE;
                // A cell is as wide as choice sprite 0 and as tall as sprites 0 and 1 stacked.
                cellWidth = choiceSprites[0].width;
                cellHeight = choiceSprites[0].height + choiceSprites[1].height;
                int total = 0;
                scaleFactor = 1024;
                int maxPerColumn = 4;
                // Difficulty sets the column count, the per-column cap and the total. On
                // difficulty 1 with `solvedCount` 6, `limit` is min(11, 15) = 11, which reaches 15 - 4,
                // so `reserve` is 4 and the total is min(4 + `randomInt(7)`, 15).
                switch (GameCanvas.difficulty) {
                    case 0:
                        columns = new int[2];
                        total = Math.min(3 + GameCanvas.randomInt(4 * columns.length - 3), 4 * columns.length);
                        break;
                    case 1: {
                        columns = new int[3];
                        maxPerColumn = 5;
                        int limit = Math.min(5 + solvedCount, 5 * columns.length);
                        int reserve = 0;
                        if (limit >= 5 * columns.length - 4)
                            reserve = 4;

                        total = Math.min(4 + GameCanvas.randomInt(limit - reserve), 5 * columns.length);
                        break;
                    }
                    case 2: {
                        columns = new int[4];
                        maxPerColumn = 6;
                        int limit = Math.min(10 + solvedCount, 6 * columns.length);
                        int reserve = 0;
                        if (limit >= 6 * columns.length - 4)
                            reserve = 4;

                        total = Math.min(5 + GameCanvas.randomInt(limit - reserve), 6 * columns.length);
                    }
                }

                // spread the total over the columns, the last one takes the rest
                int remaining = total;

                for (int col = 0; col < columns.length; ++col) {
                    if (col == columns.length - 1) {
                        columns[col] = remaining;
                    } else {
                        int share = Math.min(remaining / columns.length + GameCanvas.randomInt(remaining / columns.length), maxPerColumn);
                        columns[col] = share;
                        if (remaining - share >= 0)
                            remaining -= share;
                        else
                            remaining = 0;
                    }

                    currentValue += columns[col];
                }

                // Only the last column can pass the cap, since it takes the rest. One unit is
                // moved to the first column with room, and the sum is recounted because it drops
                // by one if no column had room.
                if (columns[columns.length - 1] > maxPerColumn) {
                    --columns[columns.length - 1];

                    for (int col = 0; col < columns.length - 1; ++col) {
                        if (columns[col] < maxPerColumn) {
                            ++columns[col];
                            break;
                        }
                    }

                    currentValue = 0;

                    for (int col = 0; col < columns.length; ++col)
                        currentValue += columns[col];
                }

                // One random column is hidden, and `currentValue` becomes the sum of the others.
                // For columns {4, 3} with column 1 hidden, it is 4.
                dragY = GameCanvas.randomInt(columns.length);
                currentValue -= columns[dragY];
                dragX = 0;
                fillPendingTiles(dragX);
                iconSprites = new SpriteStrip[columns.length];
                dialSprites = new SpriteStrip[columns.length];

                // Each column gets a matching pair of choice sprites: the even index is its icon
                // and the next odd index is its dial.
                for (int col = 0; col < columns.length; ++col) {
                    int kind = GameCanvas.randomInt(3);
                    iconSprites[col] = choiceSprites[kind << 1];
                    dialSprites[col] = choiceSprites[(kind << 1) + 1];
                }

                positions = new int[2];
                // The answer marker starts one answer-sprite height above `baseY`.
                positions[1] = baseY - answerSprites[0].height;
                allDone = false;
                hiddenCount = 0;
                finished = false;
                wrapText(GameCanvas.messages[253]);
                return;
            case 10:
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;
                generateProblem();
                choice2 = 2;
                gridRows2 = 1;
                cols2 = 3;
                switch (GameCanvas.difficulty) {
                    case 0:
                        // Difficulty 0 uses one row of 3 + `solvedCount`/4 cards, capped at 7.
                        // Difficulties 1 and 2 use two rows starting from 2 columns, capped at 5
                        // and 6; with `solvedCount` 9, difficulty 2 gives 2 + 4 = 6 columns.
                        cols2 += solvedCount >> 2;
                        cols2 = Math.min(7, cols2);
                        break;
                    case 1:
                        gridRows2 = 2;
                        cols2 = 2;
                        cols2 += solvedCount >> 2;
                        cols2 = Math.min(5, cols2);
                        break;
                    case 2:
                        gridRows2 = 2;
                        cols2 = 2;
                        cols2 += solvedCount >> 1;
                        cols2 = Math.min(6, cols2);
                }

                countdown = 20;
                groupGrid = new int[gridRows2][cols2];
                cellStates = new int[gridRows2 * cols2];
                cellValues = new int[gridRows2 * cols2];
                // The candidate list holds the answer first, as a string. Every decoy added must
                // differ from the answer and from all earlier entries, so the grid never shows a
                // value twice.
                Vector values = new Vector();
                values.addElement("" + currentValue);

                // fill the remaining cells with distinct decoy values
                for (int cell = 1; cell < gridRows2 * cols2; ++cell) {
                    boolean searching = true;
                    while (searching) {
                        GameCanvas.randomInt(100);
                        int candidate;
                        // For answers between 11 and 89, the first half of the decoys are tried at
                        // answer - 10 + 10·`randomInt(3)`. If that is taken, a value near the
                        // answer is used instead: with 6 cells and an answer of 45, that is 42 +
                        // `randomInt(8)`.
                        if (currentValue > 10 && currentValue < 90) {
                            if (cell < (gridRows2 * cols2 >> 1) + 1) {
                                candidate = currentValue - 10 + GameCanvas.randomInt(3) * 10;
                                boolean taken = false;

                                for (int index = 0; index < values.size(); ++index) {
                                    if (candidate == Integer.parseInt((String) values.elementAt(index))) {
                                        taken = true;
                                        break;
                                    }
                                }

                                if (taken)
                                    candidate = currentValue - (gridRows2 * cols2 >> 1) + GameCanvas.randomInt(gridRows2 * cols2 + 2);
                            } else {
                                candidate = currentValue - (gridRows2 * cols2 >> 1) + GameCanvas.randomInt(gridRows2 * cols2 + 2);
                            }
                        } else if (currentValue <= 10) {
                            // Answers of 10 or less draw decoys from 1 + `randomInt(cells + 6)`,
                            // and answers of 90 or more from 80 + `randomInt(20)`. Every candidate
                            // is capped at 99, and the loop repeats until a new value is found.
                            candidate = 1 + GameCanvas.randomInt(gridRows2 * cols2 + 6);
                        } else {
                            candidate = 80 + GameCanvas.randomInt(20);
                        }

                        candidate = Math.min(99, candidate);
                        if (candidate != currentValue) {
                            boolean taken = false;

                            for (int index = 0; index < values.size(); ++index) {
                                if (candidate == Integer.parseInt((String) values.elementAt(index))) {
                                    taken = true;
                                    break;
                                }
                            }

                            if (!taken) {
                                values.addElement("" + candidate);
                                searching = false;
                            }
                        }
                    }
                }

                // The list holds exactly one value per cell, so removing each random pick places
                // every value once, in shuffled order.
                for (int cell = 0; cell < gridRows2 * cols2; ++cell) {
                    int pick = GameCanvas.randomInt(values.size());
                    int value = Integer.parseInt((String) values.elementAt(pick));
                    cellValues[cell] = value;
                    values.removeElementAt(pick);
                    cellStates[cell] = 0;
                }

                // Each cell gets its own card sprite copied from `cardsModel`; the first card's
                // size sets the cell size used by `layoutCells`.
                actors = new Sprite[gridRows2 * cols2];

                for (int cell = 0; cell < gridRows2 * cols2; ++cell) {
                    actors[cell] = new Sprite(cardsModel);
                    actors[cell].setPosition(0, 1);
                }

                cellWidth = actors[0].getWidth();
                cellHeight = actors[0].getHeight();
                layoutCells();
                positions = new int[2];
                positions[0] = 0;
                positions[1] = 0;
                cursorIndex = 0;
                finished = false;
                phase = 3;
                frames = 0;
                return;
            case 13:
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;
                cursorX = 0;
                // Level 13 builds two rows of parts that each add up to the same half value, and
                // then hides one part of the active row.
                int range = 0;
                int partCount = 2;
                resetAnswer();
                moveTable = new int[2][];
                activeRow = GameCanvas.randomInt(2);
                choiceCount = 4;
                int minHalf = 1;
                // On difficulty 0, min(…, 2) always gives 2 parts, the active row is forced to 0
                // and there are 3 choices. Difficulty 2's min(4 + …, 3) always gives 3 parts.
                switch (GameCanvas.difficulty) {
                    case 0:
                        range = 20;
                        partCount = Math.min(2 + (solvedCount >> 1), 2);
                        activeRow = 0;
                        choiceCount = 3;
                        minHalf = 1 + solvedCount;
                        break;
                    case 1:
                        range = 50;
                        partCount = Math.min(2 + (solvedCount >> 1), 3);
                        minHalf = 20;
                        break;
                    case 2:
                        minHalf = 40;
                        range = 100;
                        partCount = Math.min(4 + (solvedCount >> 1), 3);
                }

                // On difficulty 1, if `randomInt(49)` gives 10, then `half` is 20 + 10 = 30 and
                // `currentValue` is 60. `half` is capped at 98.
                int half = Math.min(minHalf + GameCanvas.randomInt(Math.min(range, 49)), 98);
                currentValue = half << 1;
                // Each row is filled by `splitIntoParts` from the same `half` and then shuffled
                // separately, so the two rows hold the same sum in different orders.
                moveTable[0] = new int[partCount];
                splitIntoParts(half, moveTable[0]);
                GameCanvas.shuffle(moveTable[0]);
                moveTable[1] = new int[partCount];
                splitIntoParts(half, moveTable[1]);
                GameCanvas.shuffle(moveTable[1]);

                // Draws entries of the active row until it gets a non-zero one.
                int picked;
                do {
                    picked = moveTable[activeRow][GameCanvas.randomInt(moveTable[activeRow].length)];
                } while (picked == 0);

                // Only a positive pick is marked, by turning its first occurrence into -1, which
                // leaves a gap in the row.
                if (picked > 0) {
                    for (int index = 0; index < moveTable[activeRow].length; ++index) {
                        if (moveTable[activeRow][index] == picked) {
                            moveTable[activeRow][index] = -1;
                            break;
                        }
                    }
                }

                // The cursor starts on the last entry of the active row.
                cursorX = moveTable[activeRow].length - 1;
                cardsModel.setSize(64, 58);
                // The value to find is the removed part, which replaces the doubled sum set above.
                currentValue = picked;
                cardsModel.setFrame(0);
                wrapText(GameCanvas.messages[264]);
        }
    }
}
