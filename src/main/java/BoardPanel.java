/*
 * Sets up and scores one puzzle round, chosen by a mode and a level. The constructor loads the
 * sprites and models that the mode and level need, fixes the board size and calls initBoard.
 * initBoard sets the shared layout values and hands off to a start routine for the mode, or builds
 * the 9×9 number grid for mode 5, level 16. Digit answers are collected by resetAnswer and
 * acceptDigitInput. evaluateResult sets solved and moves gameState to 2; finishRound, reached
 * through tickTimer, works out the percentage, the stars, unlocks and saved records. The static
 * gameState and inGame flags are shared with the rest of the program and decide which scoring path
 * runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds per-round state and the static tables shared by every round; each instance is built for
 * one mode and level pair.
 */
public final class BoardPanel {
    private static int counterStart = 1;
    /**
     * The mode that runs each level; same values as scoreSlots except for the last two entries.
     */
    public static final int[] levelModes = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    // target values per world and difficulty
    private static int[][] solveTargets = {{11, 10, 4}, {12, 10, 10}, {14, 14, 14}, {11, 10, 7}, {15, 11, 8}, {10, 11, 12},
            {10, 5, 3}, {15, 15, 10}, {12, 12, 12}, {8, 6, 6}, {7, 8, 6}, {8, 8, 7}, {15, 12, 8}, {8, 7, 5},
            {10, 10, 10}, {18, 18, 18}, {7, 5, 5}, {3, 3, 3}};
    /**
     * Identity mapping: entry i holds i for all 18 worlds.
     */
    public static final int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    // slot in the score table per world
    public static final int[] scoreSlots = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};
    public static final int[] bonusLevels = {17, 16};
    public static String[] titles;
    /**
     * 4×4 table holding each value 0 to 15 exactly once.
     */
    public static final int[][] tileGrid = {{15, 8, 5, 11}, {4, 3, 9, 1}, {10, 13, 6, 0}, {14, 2, 7, 12}};
    public static String[] hintTexts;
    public static String[] labelTexts;
    public static String[] nameTexts;
    private GameCanvas game;
    private SpriteStrip bgSprite;
    private SpriteStrip cursorSprite;
    private SpriteStrip boardSprite;
    private SpriteStrip bottomBar;
    private SpriteStrip[] cells;
    private SpriteStrip bannerSprite;
    private SpriteStrip boardFrame;
    private SpriteStrip[] faceSprites;
    private int mode;
    private int level;
    public int frameDelay;
    private int frameCounter;
    private int solvedCount;
    private int missedCount;
    private int roundCount;
    private boolean solved;
    /**
     * Round state: initBoard leaves it at 0, or at 4 on the first attempt outside a game;
     * evaluateResult sets it to 2 and finishRound sets it to 5.
     */
    public static int gameState;
    private int digitCount;
    private int ticksLeft;
    private int minValue;
    private int maxValue;
    private String[] answerDigits;
    private String answerText;
    /**
     * Selects the in-game scoring path in initBoard, evaluateResult and finishRound instead of the
     * percentage, star and record path.
     */
    public static boolean inGame;
    private int boardWidth;
    private int boardHeight;
    private SpriteStrip[] tileSprites;
    private int codeLength;
    private String codeText;
    private Sprite cardsModel;
    private Sprite cursorModel;
    private Sprite windowModel;
    private Sprite[] leafModels;
    private Sprite[] spriteModels;
    private Sprite[] leafModelsAlt;
    private int modelIndex;
    private SpriteStrip[] scaleSprites;
    private SpriteStrip[] digitSprites2;
    private SpriteStrip[] largeDigitSprites;
    private SpriteStrip[] beamSprites;
    public static int messageY;
    private int originY2;
    private int tick;
    private int baseY2;
    private int offset;
    private boolean scanEnabled;
    private boolean done;
    private int savedProgress;
    private int resultValue;
    /**
     * Score that finishRound divides out per difficulty and then passes to GameCanvas.checkRecord,
     * save.record and the bonus total.
     */
    private int speed;
    /**
     * Star result from finishRound: -1 none, 0 when the bronze cut is reached, 1 for silver, 2
     * when the percentage reaches 100.
     */
    private int starRank;
    private boolean newRecord;
    /**
     * Fixed-point score built in finishRound: solved rounds measured against the world target,
     * minus a penalty for missed rounds, floored at zero.
     */
    private int fixedScore;
    /**
     * finishRound keeps the percentage result here; it drives the sound choice, the star
     * thresholds and the bonus-round score.
     */
    private int resultPercent;
    public static String[] captionTexts;
    public static String[] extraTexts;
    private int currentNumber;
    private int[] playerSequences;
    private int[] positions;
    private SpriteStrip[] digitSprites;
    private SpriteStrip[] choiceSprites;
    private SpriteStrip[] icons;
    private SpriteStrip[] iconSprites;
    private int nextNumber;
    private int listEntry;
    private int selected = -1;
    private int phase;
    private static String[] operatorSymbols;
    private int[] digits;
    private int digitHeight;
    private int timeBudget;
    private int activePlayer;
    private int cols;
    private int gridRows;
    /**
     * The player's answer, which each round's setup resets before it is read; it starts at 12.
     */
    private int playerAnswer = 12;
    private SpriteStrip[] gridSprites;
    /**
     * For the 9×9 grid these four arrays are indexed row * cols + column: the stored puzzle value,
     * the shown answer (-1 while hidden), the fill state (2 once revealed) and the kind (1 for a
     * given cell).
     */
    private int[] cellValues2;
    private int[] cellAnswers;
    private int[] cellState;
    private int[] cellKinds;
    private int cursorX2;
    private int cursorY2;
    /**
     * Two flags checked by evaluateResult in game: if any is true, level 16 is not marked as
     * solved.
     */
    private boolean[] filled;
    private int fillProgress;
    private int pickY;
    private Image background;
    private Graphics boardGraphics;
    private int startX;
    private int boardY;
    private int boxMargin;
    private int baseY;
    private int boardViewHeight;
    private int spanWidth;
    private int clipHeight;
    private int animFrame = 0;
    private SpriteStrip[] barSprites;
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    private int moveStep;
    private int moveCount;
    private int holdTimer;
    private int blinkPhase;
    private int flashTimer;
    private int markerX;
    private int markerY;
    private int markerState;
    private int[] rowTargets;
    private int[] colTargets;
    private int[][] pathGrid;
    private int[][] visitGrid;
    private int[][] markGrid;
    private int pathLength;
    private int pathIndex;
    private int pathStep;
    private int[] pathOrder;
    private int queueHead;
    private int[] queue;
    private static int[] groupOne;
    private static int[] groupTwo;
    private static int[] groupThree;
    private int dragSlot;
    private boolean dodging;
    private int[] slotValues;
    private static int[] turnOrder;
    private int[] miningCells;
    private int[] miningRates;
    private int[] miningEff;
    private int[] flowAngles;
    private int[][] flowGrid;
    private boolean beltRunning;
    private int numLanes;
    private int valueUnit;
    private SpriteStrip[] laneSprites;
    private SpriteStrip[] beltSprites;
    private SpriteStrip[] boxSprites;
    private int[] laneValues;
    private static int screenHalfWidth;
    private static int screenHalfHeight;
    private static int screenDiagonal;
    private int barCount;
    private int barIndex;
    private int[] barValues;
    private int[] barTargets;
    private int spawnTimer;
    private int[] spawnSlots;
    private int spawnIndex;
    private int triangleLayout = 0;
    private int valueStep;
    private int activeRow;
    private SpriteStrip[] shownTiles;
    private int lane;
    private int tileCount;
    private int energy;
    private boolean roundOver;
    private int extra = 0;
    private String[] stringLines;
    private int[] noteFlags;
    private int[] noteTimers;
    private int[][] shapePoints;
    private static final int[] colorPalette;
    private int[][] medianPath;
    private int cycleY;
    private int trafficDensity;
    private int colorIndex;
    private int[][] cellGrid;
    private int[] playerTimers;
    private int[] rowSums;
    private int[] playerSteps;
    private int maxEnergy;
    private int insertY;
    private int slotHeight = 0;
    private int workUnits;
    private int[] workerKeys;
    private int[] totalAssigned;

    static {
        // Indexed 0 to 3 as +, -, *, /.
        operatorSymbols = new String[]{"+", "-", "*", "/"};
        // The three groups are disjoint and together hold every value from 1 to 25 exactly once.
        groupOne = new int[]{1, 6, 8, 9, 11, 15, 18, 21, 22, 25};
        groupTwo = new int[]{2, 3, 4, 5, 7, 13, 14, 19, 23, 24};
        groupThree = new int[]{10, 12, 16, 17, 20};
        // A permutation of 0 to 3.
        turnOrder = new int[]{2, 0, 3, 1};
        // These are computed once, when the class loads, through GameCanvas helpers, so GameCanvas
        // must be loadable before BoardPanel.
        screenHalfWidth = GameCanvas.ratio(256, 512);
        screenHalfHeight = GameCanvas.ratio(256, 1024);
        screenDiagonal = GameCanvas.scaleTo(GameCanvas.ratio(256, 1024), 768);
        colorPalette = new int[]{16744576, 16770688, 11075456, 8454016, 8442111, 9797887, 16744703};
    }

    public BoardPanel() {}

    /**
     * Loads the assets for the given mode and level, derives the board size from the cursor strip
     * when one was loaded, then calls initBoard, which needs boardWidth to be set first.
     */
    public BoardPanel(GameCanvas game, int mode, int level) {
        this.game = game;
        Prefs.set(4, 4);
        // Replaces the shared random generator, so every later GameCanvas.randomIndex call in this
        // round draws from a new sequence.
        GameCanvas.random = new Random();
        this.mode = mode;
        this.level = level;
        messageY = 0;
        // Takes a copy of the saved progress at construction; later changes to the save do not
        // show up in this field.
        savedProgress = GameCanvas.save.progress;
        bannerSprite = new SpriteStrip(GameCanvas.loadBytes(65655));
        messageY = 0;
        // Level 17 never loads the bottom bar, background or cell strips, so those fields stay
        // null for it.
        if (level != 17) {
            bottomBar = new SpriteStrip(GameCanvas.loadBytes(65660));
            bgSprite = new SpriteStrip(GameCanvas.loadBytes(65661));
            cells = new SpriteStrip(GameCanvas.loadBytes(65641)).split(2);
            tick = 0;
        }

        // level-specific resources
        switch (mode) {
            // Each case loads only the fields its level uses, so any field outside the current
            // mode and level stays null.
            case 0:
                switch (level) {
                    case 5:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65633));
                        digitSprites = new SpriteStrip[1];
                        // Unknown difficulty values fall back to the same strip as difficulty 0.
                        switch (GameCanvas.difficulty) {
                            case 0:
                                digitSprites[0] = new SpriteStrip(GameCanvas.loadBytes(65646));
                                break;
                            case 1:
                                digitSprites[0] = new SpriteStrip(GameCanvas.loadBytes(65647));
                                break;
                            case 2:
                                digitSprites[0] = new SpriteStrip(GameCanvas.loadBytes(65648));
                                break;
                            default:
                                digitSprites[0] = new SpriteStrip(GameCanvas.loadBytes(65646));
                                break;
                        }
                        buildDeck();
                        boardFrame = new SpriteStrip(GameCanvas.loadBytes(65645));
                        break;
                    case 8:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65633));
                        // A failed model load is ignored and leaves cardsModel null.
                        try {
                            cardsModel = new Sprite("ufos");
                        } catch (Exception ignored) {}
                        break;
                    case 11:
                        icons = new SpriteStrip(GameCanvas.loadBytes(65665)).split(10);
                        break;
                    case 15:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65633));
                        try {
                            // If one load throws, the entries already built stay set and the
                            // remaining ones stay null.
                            leafModelsAlt = new Sprite[4];
                            leafModelsAlt[0] = new Sprite("leaf");
                            leafModelsAlt[0].startAnimation();
                            leafModelsAlt[1] = new Sprite("leaf", 65760);
                            leafModelsAlt[1].startAnimation();
                            leafModelsAlt[2] = new Sprite("leaf", 65762);
                            leafModelsAlt[2].startAnimation();
                            leafModelsAlt[3] = new Sprite("leaf", 65761);
                            leafModelsAlt[3].startAnimation();
                        } catch (Exception ignored) {}
                        boardFrame = new SpriteStrip(GameCanvas.loadBytes(65645));
                        break;
                    default:
                        break;
                }
                break;

            case 1:
                switch (level) {
                    case 1:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65632));
                        tileSprites = new SpriteStrip(GameCanvas.loadBytes(65656)).split(4);
                        choiceSprites = new SpriteStrip(GameCanvas.loadBytes(65656)).split(4);
                        break;
                    case 3:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65632));
                        choiceSprites = new SpriteStrip(GameCanvas.loadBytes(65639)).split(4);
                        digitSprites = new SpriteStrip(GameCanvas.loadBytes(65639)).split(4);
                        // shuffle both strips in step
                        for (int i = 0; i < 4; i++) {
                            // j ranges over all four slots and is applied to both arrays, so
                            // choiceSprites[i] and digitSprites[i] always stay a matching pair
                            // after every swap.
                            int j = GameCanvas.randomIndex(4);
                            SpriteStrip heldChoice = choiceSprites[i];
                            SpriteStrip heldDigit = digitSprites[i];
                            choiceSprites[i] = choiceSprites[j];
                            digitSprites[i] = digitSprites[j];
                            choiceSprites[j] = heldChoice;
                            digitSprites[j] = heldDigit;
                        }
                        // icons refers to the same array as digitSprites, not a copy, so both see
                        // the shuffled order.
                        icons = digitSprites;
                        boardFrame = new SpriteStrip(GameCanvas.loadBytes(65645));
                        break;
                    case 4:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65632));
                        codeLength = 2;
                        codeText = "";
                        break;
                    case 9:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65632));
                        try {
                            cardsModel = new Sprite("cards");
                        } catch (Exception ignored) {}
                        cursorSprite = new SpriteStrip(GameCanvas.loadBytes(65642));
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                switch (level) {
                    case 0:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65636));
                        break;
                    case 6:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65630));
                        digitSprites = new SpriteStrip(GameCanvas.loadBytes(65663)).split(4);
                        // Even entries start from one base strip and odd entries from the other;
                        // pairs 2/3 and 4/5 add a different overlay to each base.
                        choiceSprites = new SpriteStrip[6];
                        choiceSprites[0] = new SpriteStrip(GameCanvas.loadBytes(65638));
                        choiceSprites[1] = new SpriteStrip(GameCanvas.loadBytes(65637));
                        choiceSprites[2] = new SpriteStrip(GameCanvas.combine(GameCanvas.loadBytes(65638), GameCanvas.loadBytes(65754)));
                        choiceSprites[3] = new SpriteStrip(GameCanvas.combine(GameCanvas.loadBytes(65637), GameCanvas.loadBytes(65754)));
                        choiceSprites[4] = new SpriteStrip(GameCanvas.combine(GameCanvas.loadBytes(65638), GameCanvas.loadBytes(65755)));
                        choiceSprites[5] = new SpriteStrip(GameCanvas.combine(GameCanvas.loadBytes(65637), GameCanvas.loadBytes(65755)));
                        break;
                    case 10:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65630));
                        try {
                            cardsModel = new Sprite("cards");
                        } catch (Exception ignored) {}
                        cursorSprite = new SpriteStrip(GameCanvas.loadBytes(65642));
                        break;
                    case 13:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65630));
                        try {
                            cardsModel = new Sprite("scales");
                        } catch (Exception ignored) {}
                        // All four strip sets come from the same base split three ways; three of
                        // them add a different overlay first.
                        scaleSprites = new SpriteStrip(GameCanvas.loadBytes(65644)).split(3);
                        digitSprites2 = new SpriteStrip(GameCanvas.combine(GameCanvas.loadBytes(65644), GameCanvas.loadBytes(65758))).split(3);
                        largeDigitSprites = new SpriteStrip(GameCanvas.combine(GameCanvas.loadBytes(65644), GameCanvas.loadBytes(65759))).split(3);
                        beamSprites = new SpriteStrip(GameCanvas.combine(GameCanvas.loadBytes(65644), GameCanvas.loadBytes(65757))).split(3);
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                switch (level) {
                    case 2:
                        digitSprites = new SpriteStrip[1];
                        digitSprites[0] = new SpriteStrip(GameCanvas.loadBytes(65657));
                        buildDeck();
                        boardFrame = new SpriteStrip(GameCanvas.loadBytes(65645));
                        break;
                    case 7:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65633));
                        try {
                            cardsModel = new Sprite("chemicals");
                        } catch (Exception ignored) {}
                        break;
                    case 12:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65633));
                        boardFrame = new SpriteStrip(GameCanvas.loadBytes(65645));
                        break;
                    case 14:
                        boardSprite = new SpriteStrip(GameCanvas.loadBytes(65633));
                        try {
                            cardsModel = new Sprite("faces");
                            windowModel = new Sprite("window");
                        } catch (Exception ignored) {}
                        // Cleared explicitly because level 14 draws faces from faceSprites
                        // instead.
                        gridSprites = null;
                        faceSprites = new SpriteStrip(GameCanvas.loadBytes(65635)).split(2);
                        break;
                    default:
                        break;
                }
                break;

            case 5:
                switch (level) {
                    case 16:
                        try {
                            cursorModel = new Sprite("sudoku_cursor");
                        } catch (Exception ignored) {}
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // The board size follows the loaded cursor strip; without one it falls back to 104×128.
        if (boardSprite != null) {
            boardWidth = boardSprite.width;
            boardHeight = boardSprite.height;
        } else {
            boardWidth = 104;
            boardHeight = 128;
        }

        // For example, with the 104-pixel default width, baseY2 becomes 8 + 52 = 60; on level 17
        // it becomes 64 only when a cursor strip exists, otherwise it keeps its default of 0.
        if (level != 17) {
            baseY2 = 8 + (boardWidth >> 1);
        } else if (boardSprite != null) {
            baseY2 = 64;
        }
        originY2 = 111;
        // Starts with no stars until finishRound sets a value.
        starRank = -1;
        initBoard();
    }

    /**
     * Rebuilds answerText from the stored digits before looking at the key, so a digit typed on
     * this call shows in answerText only on the next call.
     */
    private void acceptDigitInput() {
        answerText = "";
        // Joins the first digitCount entries; resetAnswer fills every slot with "", so no null is
        // ever appended as text.
        for (int i = 0; i < digitCount; i++) {
            answerText = new StringBuffer().append(answerText).append(answerDigits[i]).toString();
        }
        // number keys '0'..'9'
        if (GameCanvas.keyCode > 47 && GameCanvas.keyCode < 58 && digitCount < answerDigits.length) {
            frameCounter = 0;
            // Maps the key code onto its digit, for example key code 55 gives 7, which is stored
            // as the string "7".
            int v = GameCanvas.keyCode - 48;
            GameCanvas.refresh();
            // The guard above already keeps digitCount below the length, so this writes to slot
            // digitCount.
            answerDigits[Math.min(answerDigits.length, digitCount)] = new StringBuffer().append("").append(v).toString();
            if (digitCount < answerDigits.length) {
                digitCount++;
            }
        }
    }

    /**
     * Must run before acceptDigitInput, which reads answerDigits and its length.
     */
    private void resetAnswer() {
        digitCount = 0;
        answerText = "";
        // Level 13 takes at most three digits; every other level allows twelve.
        if (level == 13) {
            answerDigits = new String[3];
        } else {
            answerDigits = new String[12];
        }
        for (int i = 0; i < answerDigits.length; i++) {
            answerDigits[i] = "";
        }
    }

    /**
     * Resets frame timing, sets up the board for the current mode and ends by choosing the
     * starting gameState.
     */
    private void initBoard() {
        GameCanvas.refresh();
        frameCounter = 0;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Modes 0 to 3 share this layout: the view height and clip size follow boardWidth,
                // which the constructor set.
                baseY = 8;
                boardViewHeight = boardWidth;
                clipHeight = boardWidth - 1;
                boxMargin = 20;
                spanWidth = 88;
                GameCanvas.refresh();
                GameCanvas.inputMode = 0;
                animFrame = 0;
                // The start routine for each mode runs after the shared layout values are in
                // place.
                switch (mode) {
                    case 0:
                        startStage();
                        break;
                    case 1:
                        startRound();
                        break;
                    case 2:
                        advanceStage();
                        break;
                    case 3:
                        initPhase();
                        break;
                    default:
                        break;
                }
                break;
            // Mode 5, level 16 builds a 9×9 grid with 3×3 boxes; other mode 5 levels set nothing
            // up here.
            case 5:
                frameCounter = 0;
                switch (level) {
                    case 16: {
                        cols = 9;
                        gridRows = 9;
                        cellValues2 = new int[cols * cols];
                        cellAnswers = new int[cellValues2.length];
                        cellState = new int[cellValues2.length];
                        cellKinds = new int[cellValues2.length];
                        fillProgress = 0;
                        cursorX2 = 0;
                        cursorY2 = 0;
                        pickY = GameCanvas.randomIndex(5);
                        // Centres the grid on x = 64: 12 × 9 = 108, half of that is 54, so the
                        // grid starts at x = 10.
                        startX = 64 - (12 * cols >> 1);
                        boardY = 10;
                        boardY += 6;

                        // one of 50 stored puzzles; low nibble is the value, high bit marks a given cell
                        byte[] puzzle = GameCanvas.loadBytes(65701 + GameCanvas.randomIndex(50));
                        int hidden = 0;
                        // Reads exactly 81 bytes, one per cell in row order.
                        for (int i = 0; i < 81; i++) {
                            int v = puzzle[i] & 0xf;
                            // Masking with 0xff first keeps a negative byte from sign-extending,
                            // so the shift gives 0 or 1; for example, byte 0x85 gives value 5 and
                            // marks the cell as given.
                            int given = (puzzle[i] & 0xff) >> 7;
                            cellValues2[i] = v;
                            if (given == 1) {
                                cellAnswers[i] = v;
                                cellState[i] = 2;
                                cellKinds[i] = 1;
                            } else {
                                hidden++;
                                cellAnswers[i] = -1;
                                cellKinds[i] = 0;
                            }
                        }

                        // Largest number of cells left hidden. Outside a game it grows with
                        // roundCount up to a cap for each difficulty; for example, difficulty 0
                        // with roundCount = 6 gives 3 + min(4, 2) = 5.
                        int limit = 10;
                        if (!inGame) {
                            switch (GameCanvas.difficulty) {
                                case 0:
                                    limit = 3 + Math.min(4, roundCount / 3);
                                    break;
                                case 1:
                                    limit = 5 + Math.min(5, roundCount / 2);
                                    break;
                                case 2:
                                    limit = 7 + Math.min(7, roundCount);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // In a game, difficulty 2 keeps the limit of 10, but the reveal step
                            // below is skipped for it, so every non-given cell stays hidden.
                            switch (GameCanvas.difficulty) {
                                case 0:
                                    limit = 15;
                                    break;
                                case 1:
                                    limit = 30;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // reveal random cells until only the allowed number stays hidden
                        if (GameCanvas.difficulty != 2 || !inGame) {
                            // Runs only while the puzzle has more hidden cells than the limit; a
                            // puzzle already at or under the limit is left as stored.
                            while (hidden > limit) {
                                int n = GameCanvas.randomIndex(cellAnswers.length);
                                if (cellAnswers[n] == -1) {
                                    cellState[n] = 2;
                                    cellAnswers[n] = cellValues2[n];
                                    cellKinds[n] = 1;
                                }
                                // Counts hidden cells again over the whole grid after every pick,
                                // so a pick that lands on an already shown cell just repeats the
                                // loop.
                                hidden = 0;
                                for (int j = 0; j < cellAnswers.length; j++) {
                                    if (cellAnswers[j] == -1) {
                                        hidden++;
                                    }
                                }
                            }
                        }

                        // Both flags start false, which lets evaluateResult in game treat level 16
                        // as solved.
                        filled = new boolean[2];
                        for (int i = 0; i < filled.length; i++) {
                            filled[i] = false;
                        }

                        // prerender the grid into an offscreen image
                        background = Image.createImage(12 * cols + 1, 12 * gridRows + 1);
                        boardGraphics = background.getGraphics();
                        Graphics graphics = boardGraphics;
                        int x = 0;
                        int y = 0;
                        graphics.setColor(16777215);
                        for (int i = 0; i < gridRows; i++) {
                            for (int j = 0; j < cols; j++) {
                                // Cells still at state 0, the hidden ones, are painted in the
                                // first colour; given and revealed cells get the second.
                                if (cellState[i * cols + j] == 0) {
                                    graphics.setColor(16777215);
                                } else {
                                    graphics.setColor(12968956);
                                }
                                graphics.fillRect(x, y, 12, 12);
                                // gameState here still holds its value from before this call,
                                // because initBoard sets it only at the end; digits are left out
                                // while it is 4 or 6.
                                if (cellAnswers[i * cols + j] > 0 && gameState != 4 && gameState != 6) {
                                    GameCanvas.drawText(4, graphics,
                                            new StringBuffer().append("").append(cellAnswers[i * cols + j]).toString(),
                                            x + 6, y + 6, 3);
                                }
                                graphics.setColor(8502229);
                                graphics.drawRect(x, y, 12, 12);
                                x += 12;
                            }
                            x = 0;
                            y += 12;
                        }

                        x = 0;
                        y = 0;
                        // Draws the heavier 3×3 box outlines every 36 pixels, which is three
                        // cells, on top of the cell borders.
                        for (int i = 0; i < gridRows / 3; i++) {
                            for (int j = 0; j < cols / 3; j++) {
                                graphics.setColor(0);
                                graphics.drawRect(x, y, 36, 36);
                                x += 36;
                            }
                            x = 0;
                            y += 36;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8:
                initSequence();
                break;
            default:
                break;
        }

        // On the first attempt (roundCount == 0) outside a game the round starts in state 4; every
        // other case starts in state 0.
        gameState = 0;
        if (roundCount == 0) {
            if (inGame) {
                gameState = 0;
                return;
            }
            gameState = 4;
        }
    }

    /**
     * Draws a heading at the fixed point (64, 9); 64 is also the x centre used for the grid.
     */
    public static void drawHeading(Graphics graphics, String s) {
        GameCanvas.drawText(1, graphics, s, 64, 9, 3);
    }

    /**
     * Every call uses up one tick; the call that brings the count to zero or below runs
     * finishRound, and so does each later call while the count stays at or below zero.
     */
    private void tickTimer() {
        ticksLeft--;
        if (ticksLeft <= 0) {
            finishRound();
        }
    }

    /**
     * Decides whether the round counts as solved and moves to state 2; the check used
     * depends on mode and level.
     */
    private void evaluateResult() {
        GameCanvas.refresh();
        frameCounter = 0;
        // In a game only level 16 is evaluated; every other level returns without changing
        // gameState or solved.
        if (inGame) {
            switch (level) {
                case 16:
                    // Any flag that is set leaves the round unresolved and the state unchanged.
                    for (int i = 0; i < filled.length; i++) {
                        if (filled[i]) {
                            return;
                        }
                    }
                    solved = true;
                    gameState = 2;
                    break;
                default:
                    break;
            }
            return;
        }
        // Outside a game each mode picks its own check: mode 1 level 4 and mode 8 compare
        // sequences, mode 5 compares answers, unknown modes always pass, and the rest use
        // isResultReady.
        switch (mode) {
            case 0:
            case 2:
                solved = isResultReady();
                gameState = 2;
                return;
            case 1:
                switch (level) {
                    case 3:
                        solved = isResultReady();
                        break;
                    case 4:
                        solved = sequenceMatches();
                        break;
                    default:
                        solved = isResultReady();
                        break;
                }
                gameState = 2;
                return;
            case 3:
                solved = isResultReady();
                gameState = 2;
                return;
            case 5:
                solved = answersMatch();
                gameState = 2;
                return;
            case 8:
                solved = sequenceMatches();
                gameState = 2;
                return;
            default:
                solved = true;
                gameState = 2;
                return;
        }
    }

    /**
     * Turns the solved and missed counts into a score and a percentage, plays a sound, grants stars
     * and an unlock, then records the result or adds to the bonus-round total, and leaves the
     * round in state 5.
     */
    private void finishRound() {
        GameCanvas.refresh();
        if (!inGame) {
            // The solved count and the world target from solveTargets are shifted left by 8 into fixed
            // point before going to GameCanvas.diff.
            fixedScore = GameCanvas.diff(solvedCount << 8, solveTargets[GameCanvas.world][GameCanvas.difficulty] << 8);
            int maxScore = GameCanvas.scaleTo(solveTargets[GameCanvas.world][GameCanvas.difficulty] << 8, 384);
            // The attempt penalty is measured against the target scaled through GameCanvas.scaleTo
            // with 384.
            int penalty = GameCanvas.diff(missedCount << 8, maxScore);
            fixedScore -= penalty;
            // The score is floored at zero, so a penalty larger than the score cannot make it
            // negative.
            fixedScore = Math.max(0, fixedScore);
            // Each difficulty divides by a larger constant (256000, 512000, 768000, which are
            // 1000, 2000 and 3000 shifted left by 8); an unknown difficulty leaves speed
            // unchanged.
            switch (GameCanvas.difficulty) {
                case 0:
                    speed = GameCanvas.divFixed(fixedScore, 256000) >> 8;
                    break;
                case 1:
                    speed = GameCanvas.divFixed(fixedScore, 512000) >> 8;
                    break;
                case 2:
                    speed = GameCanvas.divFixed(fixedScore, 768000) >> 8;
                    break;
                default:
                    break;
            }
            // result as a percentage
            resultPercent = GameCanvas.divFixed(fixedScore, 25600) >> 8;
        }

        if (!inGame) {
            // A result of at least 4 percent plays sound 6; lower results play sound 1.
            if (resultPercent >= 4) {
                Prefs.set(3, 6);
                GameCanvas.soundId = 6;
            } else {
                Prefs.set(3, 1);
                GameCanvas.soundId = 1;
            }
            // The star cut-offs are the percentages for ending a set number of solved rounds short
            // of the target.
            int target = solveTargets[GameCanvas.world][GameCanvas.difficulty];
            // Example: a target of 10 gives silver at 8 solved rounds and bronze at 6; a target below 4,
            // such as 3, gives 2 and 1.
            int silverCount = target < 4 ? target - 1 : target - 2;
            int silver = GameCanvas.divFixed(GameCanvas.diff(silverCount << 8, target << 8), 25600) >> 8;
            int bronzeCount = target < 4 ? target - 2 : target - 4;
            int bronze = GameCanvas.divFixed(GameCanvas.diff(bronzeCount << 8, target << 8), 25600) >> 8;
            // The thresholds are checked from highest to lowest, so the first one reached sets
            // starRank.
            if (resultPercent >= 100) {
                // The next difficulty unlocks only when one exists, the round is not a bonus round
                // and it is still locked, so pendingUnlock is set at most once for each world and
                // difficulty.
                if (GameCanvas.difficulty < 2 && !GameCanvas.bonusRound
                        && !GameCanvas.save.unlocked[GameCanvas.world][GameCanvas.difficulty + 1]) {
                    GameCanvas.pendingUnlock = GameCanvas.difficulty + 1;
                    GameCanvas.save.unlocked[GameCanvas.world][GameCanvas.difficulty + 1] = true;
                }
                starRank = 2;
            } else if (resultPercent >= silver) {
                starRank = 1;
            } else if (resultPercent >= bronze) {
                starRank = 0;
            } else {
                starRank = -1;
            }
        }

        // Normal play either applies the in-game result or saves stars and records; bonus rounds
        // only add to the running totals.
        if (!GameCanvas.bonusRound) {
            if (inGame) {
                // In game, resultValue is stored through saveLevelResult and the end message is
                // shown before sound 6 plays; no stars are written.
                saveLevelResult(resultValue);
                showEndMessage();
                Prefs.set(3, 6);
                GameCanvas.soundId = 6;
            } else {
                // checkRecord runs before save.record, so newRecord shows whether this score
                // beat the stored one.
                if (GameCanvas.checkRecord(speed)) {
                    newRecord = true;
                }
                // Stars and score are written for the current world, and the score also for the
                // current difficulty.
                GameCanvas.save.setStars(GameCanvas.world, starRank);
                GameCanvas.save.record(GameCanvas.world, GameCanvas.difficulty, speed);
                gameState = 5;
            }
        } else if (GameCanvas.bonusRound) {
            GameCanvas.totalScore += speed;
            // The percentage is capped at 100 before it is stored in the shared score slot for
            // this world.
            GameCanvas.scores[scoreSlots[GameCanvas.world]] = Math.min(100, resultPercent);
            // Scores are saved only after the last entry of GameCanvas.stringTable has been
            // played.
            if (GameCanvas.levelIndex == GameCanvas.stringTable.length - 1) {
                GameCanvas.save.recordScores(GameCanvas.scores);
            }
            gameState = 5;
        }
        // Restarts frame timing so the result state begins counting from zero.
        frameCounter = 0;
    }
}
