/*
 * Runs one timed session of a set of short observation, memory and arithmetic minigames on a MIDP
 * screen, choosing the game from screenType and gameMode. The constructor loads that game's
 * sprites and calls startRound, which builds a puzzle through initLayout and a setupCategory
 * method, or through setupGrid or setupSequence. Each update tick first advances the shared static
 * state (0 showing the puzzle, 1 taking input, 2 showing the verdict, 3 results, 4 opening
 * countdown, 5 time-up banner) and then the game's own update method. paint reads the same fields
 * to draw. checkAnswer moves a round to state 2, update then counts it and starts the next round,
 * and when delayCounter runs out scoreSession turns successes and failures into points, a rating and
 * profile entries before endGame shows the results that skipResults steps through.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every game keeps its working data in these shared fields, so fields such as stepIndex, positions,
 * offsets or answer mean different things depending on gameMode. Only the fields that the current
 * game's setup method fills are meaningful for that game.
 */
public final class GameScreen implements Screen {
    /**
     * The screenType of each game, by game index (GameCanvas.selectedItem).
     */
    public static final int[] SCREEN_TYPES = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    /**
     * Indexed first by GameCanvas.selectedItem and then by difficulty. scoreSession treats the value
     * as the number of correct rounds that earns a full score, and the cheat in update copies it
     * into successes. Example: game 2 at difficulty 1 gives a target of 14.
     */
    public static final int[][] ROUND_TARGETS = {
            {11, 10, 4},
            {12, 10, 10},
            {14, 14, 14},
            {11, 10, 7},
            {15, 11, 8},
            {10, 11, 12},
            {10, 5, 3},
            {15, 15, 10},
            {12, 12, 12},
            {8, 6, 6},
            {7, 8, 6},
            {8, 8, 7},
            {15, 12, 8},
            {8, 7, 5},
            {10, 10, 10},
            {18, 18, 18},
            {7, 5, 5},
            {3, 3, 3}
    };
    /**
     * The gameMode of each game, by game index; every game is its own mode.
     */
    public static final int[] GAME_MODES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * The category of each game, by game index; the bonus games have 7. In the daily test
     * scoreSession writes a game's result to this slot of GameCanvas.dailyResults, one per category.
     */
    public static final int[] CATEGORY_OF = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};
    /**
     * The game index of each bonus game.
     */
    public static final int[] BONUS_GAMES = {0x10};
    /**
     * Names of the bonus games. GameCanvas fills this and the other name tables from the loaded
     * texts.
     */
    public static String[] BONUS_NAMES;
    /**
     * The games of each category: row c lists the four games whose CATEGORY_OF entry is c.
     */
    public static final int[][] CATEGORY_GAMES = {
            {0x0F, 0x08, 0x05, 0x0B},
            {0x04, 0x03, 0x09, 0x01},
            {0x0A, 0x0D, 0x06, 0x00},
            {0x0E, 0x02, 0x07, 0x0C}};
    public static String[] INSTRUCTIONS;
    public static String[] CATEGORY_NAMES;
    public static String[] GAME_NAMES;
    private GameCanvas canvas;
    public Sprite background;
    public Sprite progressBar;
    public Sprite overlay;
    public Sprite[] verdictSprites;
    public Sprite[] buttonSprites;
    /**
     * Chooses the family of setup, update and draw methods. Types 0 to 3 go through initLayout,
     * updateState and drawState; type 5 goes through setupGrid, updateGrid and drawGridScreen;
     * type 8 goes through setupSequence, updateSequence and drawChoices.
     */
    public int screenType;
    /**
     * Selects the single game within a screenType. Most setup, update and draw switches branch on
     * this value, and a value with no case leaves that step empty.
     */
    public int gameMode;
    /**
     * The soft keys GameCanvas draws under the game, as a mask for its drawSoftkeys. Set by update
     * and paint for each state: 4 while playing, 2 on the results screen, 12 during the countdown,
     * and 0 on the time-up banner and while bonus mode 17 waits for input.
     */
    public int softKeys;
    /**
     * General tick counter that is reset at most state changes. Its meaning depends on the state:
     * the verdict length in state 2, the bar animation on the results screen, the delay per item
     * in showSequence, and the grace before a wrong typed prefix is judged.
     */
    public int phaseTimer;
    /**
     * Counted by update when a state 2 verdict ends. Setup methods read successes to make later
     * rounds harder, and scoreSession turns both counts into the session score.
     */
    public int successes;
    public int failures;
    /**
     * Incremented after each verdict. Zero marks the first round, which startRound opens with the
     * countdown state outside bonus mode.
     */
    public int roundCount;
    public boolean lastGuessCorrect;
    /**
     * Static, so every GameScreen instance shares it. update, updateState, paint and the draw
     * methods all switch on it, and setMessage reads it to choose the wrap width.
     */
    public static int state;
    public int entryLength;
    /**
     * Ticks left in the whole session, not in a single round. startTimer fills it from
     * timeLimit, and each tickDelay call takes one off; at zero the session is scored.
     */
    public int delayCounter;
    public int timeLimit;
    /**
     * Counts every update call since construction. The state 4 countdown is derived from it, and
     * startPlay runs when it equals exactly 50.
     */
    public int elapsedTicks;
    /**
     * One string per typed digit. resetEntries sizes the array at 3 for gameMode 13 and 12
     * otherwise, and collectInput joins the first entryLength strings into entryText.
     */
    public String[] entries;
    public String entryText;
    /**
     * Static; GameCanvas sets it while a bonus game is played. In bonus mode the countdown is
     * skipped, the timer bar and verdict icon are not drawn, and scoreSession stores bonusTime
     * as a best score instead of rating the play.
     */
    public static boolean bonusMode;
    /**
     * Size of the play panel. It is taken from background when that is set and is 128 wide by 115
     * high otherwise; most layouts centre on it.
     */
    private int panelHeight;
    private int panelWidth;
    public Sprite[] tileSprites;
    /**
     * Digit count of the code in gameMode 4. setupCategory1 sets it for the difficulty before
     * setupSequence reads it to size secretCode.
     */
    public int requiredLength;
    /**
     * The digits of the codes setupSequence draws in gameMode 4, appended as text; nothing reads
     * it.
     */
    public String codeDigits;
    /**
     * Number of slots picked in gameMode 9 or 10 that updateSlots has not yet settled. selectSlot
     * ignores new picks while two are pending.
     */
    public int pendingCount;
    public Sprite[] blockSprites;
    public int titleY;
    private int textY;
    private int offsetX;
    private int boardCenterY;
    /**
     * Points shown under the results bar while it fills. Once revealDone is set it equals
     * pointsValue.
     */
    private int revealedValue;
    private boolean revealDone;
    private boolean scoreRevealDone;
    /**
     * Starts at the profile total from before this session and counts up to the new total on the
     * results screen.
     */
    private int displayedTotal;
    private static int textOffset = 0;
    /**
     * The bonus game's time in milliseconds: in bonus mode it grows by 75 on each state 1 tick. It
     * is then shown as the title of mode 16 and stored by scoreSession; startTimer resets it
     * to 0.
     */
    public int bonusTime;
    /**
     * Session score from scoreSession: the final ratio times 1000, 2000 or 3000, depending on
     * difficulty.
     */
    public int pointsValue;
    /**
     * Percentage that scoreSession subtracts from the ratio; 100 removes a whole unit.
     */
    public int penaltyPercent;
    /**
     * -1 means no rating; 0, 1 and 2 are rising grades. endGame also uses it as an index into
     * GRADE_NAMES.
     */
    public int grade;
    public boolean newRecord;
    /**
     * Performance ratio from scoreSession in fixed point, where 256 means 1. It scales both the
     * points and the height of the results bar.
     */
    public int scoreRatio;
    /**
     * scoreRatio expressed as a percentage. It decides the sound, the grade and the daily-test
     * result, and it can exceed 100.
     */
    public int resultScore;
    /**
     * Names of the difficulty levels, and of the grades 0 to 2 that scoreSession gives.
     */
    public static String[] LEVEL_NAMES;
    public static String[] GRADE_NAMES;
    /**
     * The items of the current sequence or code. guessCode holds the player's entries in the same
     * positions, with -1 for a position not yet entered.
     */
    public int[] secretCode;
    public int[] guessCode;
    public Sprite[] itemSprites;
    public Sprite[] iconSprites;
    public Sprite[] choiceSprites;
    public Sprite[] resultBarSprites;
    /**
     * Length in ticks of a timed step. Its use differs by game: the time per shown item, the
     * viewing time before input, or the time a lane step stays lit.
     */
    public int timeout;
    /**
     * Reused counter. It is the shown item (starting at -1) and then the number of entries in the
     * sequence games, the index into shapeOrder in modes 2 and 5, the current step in gameMode 11,
     * and the position of the missing part in gameMode 13.
     */
    public int stepIndex;
    /**
     * The choice that drawChoices leaves out for one frame so that a pick visibly blinks;
     * drawChoices resets it to -1 after each draw.
     */
    public int selectedIndex = -1;
    public int optionCount;
    /**
     * Indexed by operatorIndex. The order matches the cases of generateOperands and computeAnswer:
     * 0 adds, 1 subtracts, 2 multiplies and 3 divides.
     */
    public static final String[] OPERATORS;
    public int[] operands;
    public int operatorIndex;
    /**
     * answer is what the round expects and guess is the player's value. Integer.MIN_VALUE in guess
     * means nothing has been entered yet, so isAnswerCorrect stays false while answer holds a real
     * value.
     */
    public int answer;
    public int guess;
    public int gridColumns;
    public int gridRows;
    /**
     * Matches the 12-pixel cells that renderGrid and drawCellNumbers use directly; drawCursor uses
     * this field.
     */
    public int cellSize = 12;
    /**
     * Per-cell arrays of the grid in row-major order, where a cell's index is col + row *
     * gridColumns. They hold the solution digit, the current digit (-1 when empty), a flag (2 for
     * given cells) and a lock value.
     */
    public int[] solution;
    public int[] cellValues;
    public int[] cellFlags;
    public int[] cellLocks;
    public int cursorCol;
    public int cursorRow;
    public boolean[] sectionDone;
    /**
     * Off-screen image of the board, drawn once by setupGrid. Digits the player types later are
     * drawn over it by drawCellNumbers rather than into it.
     */
    public Image gridImage;
    public Graphics gridGraphics;
    public int gridX;
    public int gridY;
    /**
     * Rectangle that initLayout sets to the panel. gameMode 5 places the spotlight and the shape
     * inside it.
     */
    public int areaLeft;
    public int areaTop;
    public int areaHeight;
    public int areaWidth;
    public int clipHeight;
    /**
     * Tick counter for the current phase of a game, reset when updateState moves to input. Arrow
     * sway, lane timing and the particle time limit all read it.
     */
    public int idleTicks = 0;
    public Sprite[] tileGrid;
    public int tilesX;
    public int tilesY;
    public int itemWidth;
    public int itemHeight;
    public int targetIndex;
    /**
     * In gameMode 1 it counts the tiles of the target kind. In gameMode 6 it counts the falling
     * items already past the basket line, and drawDrop recomputes it on every paint.
     */
    public int matchCount;
    public int itemCount;
    public int columnsCount;
    public int rowCount;
    /**
     * Which part of the equation the player types: 0 is the first operand, 1 the second operand
     * and 2 the result.
     */
    public int hiddenIndex;
    public int resultValue;
    public int chosenArrow;
    /**
     * Item count per basket group in gameMode 6. In gameMode 8 it holds the kind of each placed
     * arrow in row-major order.
     */
    public int[] counts;
    public int[] speeds;
    /**
     * In gameMode 8 these are 4 by 4 arrow kinds, with Integer.MIN_VALUE marking an empty cell. In
     * gameMode 11, grid is lanes by steps, with 1 marking a lit cell.
     */
    public int[][] grid;
    public int[][] gridValues;
    public int[][] pathPoints;
    public int fromIndex;
    public int toIndex;
    public int stepsLeft;
    public int[] pathOrder;
    public int speed;
    /**
     * Recent positions of the moving item in gameMode 2 as x,y pairs, newest first. -1 marks a
     * slot that has not been filled yet.
     */
    public int[] trail;
    public static final int[] SHAPE_IDS;
    public int segmentProgress;
    public boolean finished;
    public int[] choices;
    /**
     * Maps choice index k to the pad side on which offsetShape places that outline: choice 0 goes
     * left, 1 right, 2 on top and 3 below. updateState gives the same keys to those guesses, so a
     * key picks the outline on its side.
     */
    public static final int[] LAYOUT_ORDER;
    /**
     * Shape file numbers. Modes 2 and 5 cycle through them one per round; in gameMode 12 they are
     * the shapes shown on screen.
     */
    public int[] shapeOrder;
    /**
     * Reused position data: the spotlight's top-left corner in gameMode 5, the item centre in
     * gameMode 2, the falling column in gameMode 6, per-shape or per-particle x,y pairs in modes
     * 12 and 15, and the last picked slot in modes 9 and 10.
     */
    public int[] positions;
    public int[] offsets;
    /**
     * x,y pairs of the current shape, read from its file, doubled and moved to offsets.
     */
    public int[] shapePoints;
    public int[][] shapeLines;
    public boolean allDropped;
    public int groupIndex;
    public int hiddenGroup;
    public Sprite[] fallingSprites;
    public int[] pieces;
    public static final int HALF;
    public static final int QUARTER;
    public static final int THREE_QUARTERS;
    public int minValue;
    public int maxValue;
    /**
     * Slot states: 0 hidden, 2 just picked and waiting for updateSlots, 1 correct and shown, 3
     * wrong, and 12 wrong and about to be hidden again.
     */
    public int[] slotStates;
    public int[] slotValues;
    /**
     * Sprite frame used for every slot while state is 0: 0 is the open face, 1 the covered one.
     * updateMemoryPhase and updateSlots switch it between 1 and 0.
     */
    public int slotFrame;
    public int cursorIndex;
    /**
     * Number of slots in each row, in either the rectangular or the triangular layout. moveCursor
     * walks these lengths to find the cursor's row and column.
     */
    public int[] rowLengths;
    public int triangleLayout = 0;
    /**
     * Step of the show-and-hide sequence in updateMemoryPhase. gameMode 10 starts at 3, where the
     * equation is typed out; gameMode 9 starts at 5.
     */
    public int phase;
    public int laneCount;
    public int remainingCount;
    public int waitDelay;
    public int stepCount;
    public boolean revealing;
    public int maxPerStep = 0;
    public String[] messageLines;
    /**
     * Particle offsets in gameMode 15, in 1/256 pixel, which drawParticles adds to positions. In
     * gameMode 12 they are random velocities per shape.
     */
    public int[] drift;
    public int[] shapeColors;
    public int[][] shapeOutlines;
    private static final int[] COLORS;
    /**
     * Two stacks of parts that each add up to the same value. -1 marks the part the player must
     * type, and 0 marks an empty part that drawStack skips.
     */
    public int[][] stackValues;
    public int stackIndex;
    private int blockWidth;
    public int[][] sequences;
    /**
     * Per side of the shutter game: shutter state, cover height in 1/256 pixel, and the index of
     * the symbol shown now.
     */
    public int[] shutterStates;
    public int[] shutterHeights;
    public int[] sequencePositions;
    public int slotWidth;
    public int slotHeight;
    /**
     * 2 lets updateShutters move both shutters; 0 or 1 is the first shutter it moves.
     */
    public int activeShutter = 0;
    public int particleCount;
    public int[] particleKinds;
    public int[] kinds;

    static {
        OPERATORS = new String[]{"+", "-", "*", "/"};
        SHAPE_IDS = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        LAYOUT_ORDER = new int[]{2, 0, 3, 1};
        // fixed point values with 256 as one unit: 0.5, 0.25 and 0.75
        HALF = GameCanvas.divideFixed(256, 512);
        QUARTER = GameCanvas.divideFixed(256, 1024);
        THREE_QUARTERS = GameCanvas.scaleFixed(GameCanvas.divideFixed(256, 1024), 768);
        COLORS = new int[]{16744576, 16770688, 11075456, 8454016, 8442111, 9797887, 16744703};
    }

    /**
     * Creates an instance with no canvas, sprites or round; only the three-argument constructor
     * builds a round.
     */
    public GameScreen() {
    }

    /**
     * Loads the sprites the chosen game draws with, sizes the panel and starts the first round.
     * The sprites have to exist before startRound, because setup methods such as setupCategory0
     * and setupCategory2 read their widths and heights.
     */
    public GameScreen(GameCanvas canvas, int screenType, int gameMode) {
        this.canvas = canvas;
        BaseCanvas.playAudio(4, 4);
        // Replaces the shared random generator with a newly seeded one, so every GameCanvas.random
        // call in the setups draws from it.
        GameCanvas.random = new Random();
        this.screenType = screenType;
        this.gameMode = gameMode;
        titleY = 0;
        // Captured before scoreSession raises the profile total, so the results screen can count up
        // from the old value.
        displayedTotal = GameCanvas.profile.brainScore;
        // Modes 16 and 17 skip the timer frame and the verdict icons.
        if (gameMode != 17 && gameMode != 16) {
            progressBar = new Sprite(Resources.get(65560));
            // Frame 0 is shown for a correct answer and frame 1 for a wrong one in paint's state
            // 2.
            verdictSprites = new Sprite(Resources.get(65548)).split(2);
            offsetX = 0;
        }
        switch (screenType) {
            case 0:
                switch (gameMode) {
                    case 5:
                        itemSprites = new Sprite[1];
                        itemSprites[0] = new Sprite(Resources.get(65554));
                        // Fills shapeOrder before the first setupCategory0 call, which reads
                        // shapeOrder[stepIndex].
                        initShapeOrder();
                        loadButtons();
                        break;
                    case 8: {
                        // The four item sprites are variants of one arrow image, made with the
                        // Sprite constructor's second argument; drawArrow picks one by arrow kind.
                        Sprite arrow = new Sprite(Resources.get(65536));
                        itemSprites = new Sprite[4];
                        itemSprites[0] = arrow;
                        itemSprites[1] = new Sprite(arrow, 5);
                        itemSprites[2] = new Sprite(arrow, 3);
                        itemSprites[3] = new Sprite(arrow, 6);
                        iconSprites = new Sprite[1];
                        iconSprites[0] = new Sprite(Resources.get(65563));
                        break;
                    }
                    case 15:
                        try {
                            itemSprites = new Sprite[4];
                            itemSprites[0] = new Sprite(Resources.get(65551));
                            // Items 1 to 3 are the first image recoloured with three other
                            // resources, so particles of different kinds share one shape.
                            itemSprites[1] = new Sprite(GameCanvas.patchPalette(Resources.get(65551), Resources.get(65550)));
                            itemSprites[2] = new Sprite(GameCanvas.patchPalette(Resources.get(65551), Resources.get(65553)));
                            itemSprites[3] = new Sprite(GameCanvas.patchPalette(Resources.get(65551), Resources.get(65552)));
                        } catch (Exception exception) {
                        }
                        loadButtons();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (gameMode) {
                    case 1:
                        tileSprites = new Sprite(Resources.get(65556)).split(4);
                        // The icons and the tiles are the same array, so the target icon shown in
                        // state 1 is exactly the tile sprite being counted.
                        iconSprites = tileSprites;
                        break;
                    case 3:
                        iconSprites = new Sprite(Resources.get(65556)).split(4);
                        itemSprites = iconSprites;
                        // iconSprites and itemSprites name the same array, so each pass performs a
                        // single swap. Which sprite sits at which index therefore changes from
                        // session to session.
                        for (int k = 0; k < 4; k++) {
                            int swap = GameCanvas.randomBelow(4);
                            Sprite icon = iconSprites[k];
                            Sprite item = itemSprites[k];
                            iconSprites[k] = iconSprites[swap];
                            itemSprites[k] = itemSprites[swap];
                            iconSprites[swap] = icon;
                            itemSprites[swap] = item;
                        }
                        // choiceSprites is the same shuffled array, so drawChoices shows the items
                        // the sequence used.
                        choiceSprites = itemSprites;
                        loadButtons();
                        break;
                    case 4:
                        requiredLength = 2;
                        codeDigits = "";
                        break;
                    case 9:
                        iconSprites = new Sprite(Resources.get(65543)).split(2);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (gameMode) {
                    case 6:
                        itemSprites = new Sprite[1];
                        itemSprites[0] = new Sprite(Resources.get(65562));
                        iconSprites = new Sprite[1];
                        iconSprites[0] = new Sprite(Resources.get(65545));
                        break;
                    case 10:
                        iconSprites = new Sprite(Resources.get(65543)).split(2);
                        break;
                    case 13:
                        blockSprites = new Sprite(Resources.get(65549)).split(3);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (gameMode) {
                    case 2:
                        itemSprites = new Sprite[1];
                        itemSprites[0] = new Sprite(Resources.get(65557));
                        initShapeOrder();
                        loadButtons();
                        break;
                    case 7:
                        iconSprites = new Sprite(Resources.get(65544)).split(5);
                        break;
                    case 12:
                        loadButtons();
                        break;
                    case 14:
                        iconSprites = new Sprite(Resources.get(65546)).split(6);
                        buttonSprites = new Sprite(Resources.get(65542)).split(2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every layout centres on panelWidth and panelHeight. Without a background they fall back
        // to the 128 by 115 block that drawBackdrop paints.
        if (background != null) {
            panelHeight = background.height;
            panelWidth = background.width;
        } else {
            panelHeight = 115;
            panelWidth = 128;
        }
        // 17 is the panel's top edge throughout this class, and initLayout uses it as areaTop. For
        // gameMode 17 without a background, boardCenterY keeps its default of 0.
        if (gameMode != 17) {
            boardCenterY = 17 + (panelHeight >> 1);
        } else if (background != null) {
            boardCenterY = BaseCanvas.screenHeight >> 1;
        }
        // Messages begin at y 132, the line at which drawOverlay places the overlay.
        textY = 132;
        // With -1, endGame shows no rating unless scoreSession has set one.
        grade = -1;
        startRound();
    }

    /**
     * Rebuilds entryText from the digits typed so far, then stores a newly pressed digit key.
     * Because entryText is rebuilt before the new digit is stored, a digit reaches entryText on
     * the following call.
     */
    private void collectInput() {
        entryText = "";
        for (int i = 0; i < entryLength; i++) {
            entryText = entryText + entries[i];
        }
        // Key codes 48 to 57 are the digit keys, as digit = lastKeyCode - 48 shows. Input stops once
        // every slot of entries is filled.
        if (GameCanvas.lastKeyCode > 47 && GameCanvas.lastKeyCode < 58 && entryLength < entries.length) {
            phaseTimer = 0;
            int digit = GameCanvas.lastKeyCode - 48;
            // Clearing the keys means one press is stored only once, even though this runs every
            // tick. Zeroing phaseTimer restarts the grace period that updateState gives before it
            // judges a wrong prefix.
            GameCanvas.resetKeys();
            entries[Math.min(entries.length, entryLength)] = "" + digit;
            if (entryLength < entries.length) {
                entryLength++;
            }
        }
    }

    /**
     * Empties the typed input. gameMode 13 allows three digits and every other game allows twelve.
     */
    private void resetEntries() {
        entryLength = 0;
        entryText = "";
        if (gameMode == 13) {
            entries = new String[3];
        } else {
            entries = new String[12];
        }
        for (int i = 0; i < entries.length; i++) {
            entries[i] = "";
        }
    }

    /**
     * Builds the next puzzle for the current screenType and reopens state 0. It is called by the
     * constructor and by update after each verdict, so delayCounter keeps running across rounds.
     * On the first round outside bonus mode it switches to state 4 instead, where update runs the
     * countdown and startPlay then starts the timer.
     */
    private void startRound() {
        GameCanvas.resetKeys();
        phaseTimer = 0;
        switch (screenType) {
            case 0:
            case 1:
            case 2:
            case 3:
                initLayout();
                break;
            case 5:
                setupGrid();
                break;
            case 8:
                setupSequence();
                break;
            default:
                break;
        }
        state = 0;
        if (roundCount == 0) {
            if (bonusMode) {
                state = 0;
                return;
            }
            state = 4;
        }
    }

    /**
     * Draws s in font 1, centred horizontally at y 9.
     */
    public static void drawTitle(Graphics g, String s) {
        GameFont.draw(1, g, s, BaseCanvas.screenWidth >> 1, 9, 3);
    }

    /**
     * Sets the session length in ticks for gameMode and starts delayCounter full. Modes without a
     * case keep the previous timeLimit. Example: gameMode 14 gets the shortest session at 105
     * ticks, and gameMode 2 the longest at 960.
     */
    private void startTimer() {
        bonusTime = 0;
        switch (gameMode) {
            case 0:
                timeLimit = 500;
                break;
            case 1:
                timeLimit = 300;
                break;
            case 2:
                timeLimit = 960;
                break;
            case 3:
                timeLimit = 300;
                break;
            case 4:
                timeLimit = 900;
                break;
            case 5:
                timeLimit = 675;
                break;
            case 6:
                timeLimit = 150;
                break;
            case 7:
                timeLimit = 500;
                break;
            case 8:
                timeLimit = 300;
                break;
            case 9:
                timeLimit = 900;
                break;
            case 10:
                timeLimit = 150;
                break;
            case 11:
                timeLimit = 675;
                break;
            case 12:
                timeLimit = 800;
                break;
            case 13:
                timeLimit = 800;
                break;
            case 14:
                timeLimit = 105;
                break;
            case 15:
                timeLimit = 450;
                break;
            default:
                break;
        }
        delayCounter = timeLimit;
    }

    /**
     * Takes one tick off the session timer and scores the session when it runs out. update calls
     * it every state 1 tick outside bonus mode. Modes 2, 4, 5, 12 and 15 also call it in state 0,
     * so their viewing time uses up the session too.
     */
    private void tickDelay() {
        delayCounter--;
        if (delayCounter <= 0) {
            scoreSession();
        }
    }

    /**
     * Builds the four pad buttons from one two-frame image: frames 0 and 1 as they are, and two
     * variants of frame 0 made with the Sprite constructor's second argument. drawPad places
     * button 0 to the left of the pad centre, 1 to the right, 2 above and 3 below.
     */
    private void loadButtons() {
        Sprite[] frames = new Sprite(Resources.get(65542)).split(2);
        buttonSprites = new Sprite[4];
        buttonSprites[0] = frames[0];
        buttonSprites[1] = frames[1];
        buttonSprites[2] = new Sprite(frames[0], 5);
        buttonSprites[3] = new Sprite(frames[0], 6);
    }

    /**
     * Decides whether the round was won and moves to state 2, where update shows the verdict and
     * then counts it. The test depends on the game: isAnswerCorrect for typed or chosen values,
     * isCodeMatched for codes, and isGridSolved for the grid. An unknown screenType always counts
     * as correct.
     */
    private void checkAnswer() {
        GameCanvas.resetKeys();
        phaseTimer = 0;
        // In bonus mode only gameMode 16 reaches a verdict, and only while no entry of sectionDone
        // is set. Any other bonus game returns here without changing state.
        if (bonusMode) {
            switch (gameMode) {
                case 16:
                    for (int i = 0; i < sectionDone.length; i++) {
                        if (sectionDone[i]) {
                            return;
                        }
                    }
                    lastGuessCorrect = true;
                    state = 2;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (screenType) {
            case 0:
            case 2:
                lastGuessCorrect = isAnswerCorrect();
                state = 2;
                return;
            case 1:
                switch (gameMode) {
                    case 3:
                        lastGuessCorrect = isAnswerCorrect();
                        break;
                    case 4:
                        lastGuessCorrect = isCodeMatched();
                        break;
                    default:
                        lastGuessCorrect = isAnswerCorrect();
                        break;
                }
                state = 2;
                return;
            case 3:
                lastGuessCorrect = isAnswerCorrect();
                state = 2;
                return;
            case 5:
                lastGuessCorrect = isGridSolved();
                state = 2;
                return;
            case 8:
                lastGuessCorrect = isCodeMatched();
                state = 2;
                return;
            default:
                lastGuessCorrect = true;
                state = 2;
                return;
        }
    }

    /**
     * Ends the timed session. It turns successes and failures into scoreRatio, points, a percentage
     * and a grade, plays the matching sound, stores the outcome in the profile or in the daily-test
     * results, and switches to state 5. Example with target 10, 8 successes and 3 failures, taking
     * divideFixedSafe and mulFixed as 8.8 fixed point: the ratio 8/10 is about 204, the penalty
     * 3/15 is about 51, and scoreRatio ends at 153. That gives about 1195 points at difficulty 1 and a
     * resultScore of 59.
     */
    private void scoreSession() {
        GameCanvas.resetKeys();
        if (!bonusMode) {
            // fixed point share of successes against the level target
            scoreRatio = GameCanvas.divideFixedSafe(successes << 8,
                    ROUND_TARGETS[GameCanvas.selectedItem][GameCanvas.selectedRank] << 8);
            // 384 is 1.5 in the 256 scale, so the failure allowance is one and a half times the
            // target. A failure therefore costs less than a success earns: with a target of 10, it
            // takes 15 failures to remove a full ratio.
            int failureLimit = GameCanvas.scaleFixed(ROUND_TARGETS[GameCanvas.selectedItem][GameCanvas.selectedRank] << 8, 384);
            int failurePenalty = GameCanvas.divideFixedSafe(failures << 8, failureLimit);
            scoreRatio -= failurePenalty;
            // Turns the percentage in penaltyPercent into the 256 scale; for example, 25 removes 64.
            int percentPenalty = 256 * penaltyPercent / 100;
            scoreRatio -= percentPenalty;
            // The ratio never goes below zero, so a session with many failures scores 0 rather
            // than a negative number.
            scoreRatio = Math.max(0, scoreRatio);
            // The multipliers are 1000, 2000 and 3000 shifted left by 8, so a ratio of exactly 256
            // yields 1000, 2000 or 3000 points. More successes than the target push the ratio, and
            // the points, higher. An unlisted difficulty keeps the previous pointsValue.
            switch (GameCanvas.selectedRank) {
                case 0:
                    pointsValue = GameCanvas.mulFixed(scoreRatio, 256000) >> 8;
                    break;
                case 1:
                    pointsValue = GameCanvas.mulFixed(scoreRatio, 512000) >> 8;
                    break;
                case 2:
                    pointsValue = GameCanvas.mulFixed(scoreRatio, 768000) >> 8;
                    break;
                default:
                    break;
            }
            // 25600 is 100 in the same scale, so resultScore is the ratio as a whole percentage.
            resultScore = GameCanvas.mulFixed(scoreRatio, 25600) >> 8;
        }
        if (!bonusMode) {
            // Any score of 4 percent or more plays the better of the two sounds; currentSound
            // records which one is playing.
            if (resultScore >= 4) {
                BaseCanvas.playAudio(3, 6);
                GameCanvas.currentSound = 6;
            } else {
                BaseCanvas.playAudio(3, 1);
                GameCanvas.currentSound = 1;
            }
            // The grade thresholds are the percentage for target minus 2 and for target minus 4,
            // or minus 1 and minus 2 when the target is under 4. For a target of 10 they are 80
            // and 60, so the example above with 59 gets no rating. A score of 100 or more gets the
            // top grade.
            int target = ROUND_TARGETS[GameCanvas.selectedItem][GameCanvas.selectedRank];
            int goodLevel = target < 4 ? target - 1 : target - 2;
            int goodRatio = GameCanvas.divideFixedSafe(goodLevel << 8, target << 8);
            int goodScore = GameCanvas.mulFixed(goodRatio, 25600) >> 8;
            int fairLevel = target < 4 ? target - 2 : target - 4;
            int fairRatio = GameCanvas.divideFixedSafe(fairLevel << 8, target << 8);
            int fairScore = GameCanvas.mulFixed(fairRatio, 25600) >> 8;
            if (resultScore >= 100) {
                // Unlocks the next difficulty only outside the daily test, only below the top
                // difficulty, and only once; newlyUnlocked tells the menu which level was opened.
                if (GameCanvas.selectedRank < 2 && !GameCanvas.dailyTest
                        && !GameCanvas.profile.unlocked[GameCanvas.selectedItem][GameCanvas.selectedRank + 1]) {
                    GameCanvas.newlyUnlocked = GameCanvas.selectedRank + 1;
                    GameCanvas.profile.unlocked[GameCanvas.selectedItem][GameCanvas.selectedRank + 1] = true;
                }
                grade = 2;
            } else if (resultScore >= goodScore) {
                grade = 1;
            } else if (resultScore >= fairScore) {
                grade = 0;
            } else {
                grade = -1;
            }
        }
        if (!GameCanvas.dailyTest) {
            if (bonusMode) {
                // Bonus mode saves bonusTime as the best time and goes straight to the results
                // without the time-up banner.
                saveBestTime(bonusTime);
                endGame();
                BaseCanvas.playAudio(3, 6);
                GameCanvas.currentSound = 6;
            } else {
                // The record check runs before setScore stores the new points, so it compares
                // against the previous best.
                if (GameCanvas.beatsBest(pointsValue)) {
                    newRecord = true;
                }
                GameCanvas.profile.setRating(GameCanvas.selectedItem, grade);
                GameCanvas.profile.setScore(GameCanvas.selectedItem, GameCanvas.selectedRank, pointsValue);
                state = 5;
            }
        } else {
            // In the daily test the points add to a running total, and the percentage, capped at
            // 100, goes into this game's category slot. The whole array is saved after the last
            // game in chosenGames.
            GameCanvas.dailyTotal += pointsValue;
            GameCanvas.dailyResults[CATEGORY_OF[GameCanvas.selectedItem]] = Math.min(100, resultScore);
            if (GameCanvas.roundIndex == GameCanvas.chosenGames.length - 1) {
                GameCanvas.profile.setChallengeResults(GameCanvas.dailyResults);
            }
            state = 5;
        }
        // Zeroing here means the state 5 banner counts its 13 ticks from the start.
        phaseTimer = 0;
    }

    /**
     * Starts the play clock. update calls it when the state 4 countdown reaches tick 50, and
     * GameCanvas calls it to cut the countdown short; it fills delayCounter and opens state 0 of
     * the round startRound has already built.
     */
    public final void startPlay() {
        startTimer();
        softKeys = 4;
        state = 0;
    }

    /**
     * Advances one tick: first the optional cheat keys, then the shared state machine, then the
     * game's own update for the current state. When a verdict ends in startRound, state is already
     * 0 before the game update runs, so the new round takes its first step in the same tick.
     */
    public final void update() {
        elapsedTicks++;
        softKeys = 4;
        // With cheats on and the cheat key held, key 4096 scores the session at once. Key 8192
        // first sets successes to the target so the ratio reaches 1. Neither works on the results
        // screen or in gameMode 17.
        if (state != 3 && GameCanvas.cheatsEnabled && GameCanvas.isCheatProfile() && gameMode != 17) {
            if (GameCanvas.keyPressedFlag(4096)) {
                GameCanvas.resetKeys();
                scoreSession();
            } else if (GameCanvas.keyPressedFlag(8192)) {
                GameCanvas.resetKeys();
                successes = ROUND_TARGETS[GameCanvas.selectedItem][GameCanvas.selectedRank];
                scoreSession();
            }
        }
        switch (state) {
            case 1:
                // In bonus mode the timer does not run; instead bonusTime grows by 75 each
                // tick, which rewards a quick solve.
                if (!bonusMode) {
                    tickDelay();
                    break;
                }
                bonusTime += 75;
                break;
            case 2: {
                // checkAnswer zeroes phaseTimer, and the increment below runs on the first state 2
                // tick, so the sound and, for a miss, the vibration start on the second tick.
                if (phaseTimer == 1 && !bonusMode) {
                    if (lastGuessCorrect) {
                        BaseCanvas.playAudio(3, 4);
                        GameCanvas.currentSound = 4;
                    } else {
                        BaseCanvas.playAudio(3, 5);
                        GameCanvas.currentSound = 5;
                        BaseCanvas.vibrate(500);
                    }
                }
                phaseTimer++;
                boolean advance = false;
                // The verdict lasts until phaseTimer passes 20, or passes 3 when the game is 16.
                if (phaseTimer > 20 || GameCanvas.selectedItem == 16 && phaseTimer > 3) {
                    advance = true;
                }
                if (advance) {
                    phaseTimer = 0;
                    GameCanvas.resetKeys();
                    // In bonus mode 16 a finished grid ends the whole session instead of starting
                    // another round.
                    if (bonusMode && gameMode == 16) {
                        scoreSession();
                        return;
                    }
                    if (lastGuessCorrect) {
                        successes++;
                    } else {
                        failures++;
                    }
                    roundCount++;
                    startRound();
                }
                break;
            }
            // On the results screen phaseTimer drives the bar animation that paint draws.
            case 3:
                softKeys = 2;
                phaseTimer++;
                break;
            case 4:
                // The countdown runs until elapsedTicks is exactly 50, which is also where paint's
                // countdown reaches 1.
                softKeys = 12;
                if (elapsedTicks == 50) {
                    startPlay();
                }
                break;
            case 5:
                phaseTimer++;
                softKeys = 0;
                // The time-up banner stays for 13 ticks before endGame builds the results screen.
                if (phaseTimer >= 13) {
                    phaseTimer = 0;
                    GameCanvas.resetKeys();
                    endGame();
                }
                break;
            default:
                break;
        }
        // Screen types 5 and 8 return after their own update; types 0 to 3 share updateState.
        switch (screenType) {
            case 0:
            case 1:
            case 2:
            case 3:
                updateState();
                break;
            case 5:
                updateGrid();
                return;
            case 8:
                updateSequence();
                return;
            default:
                break;
        }
    }

    /**
     * Switches to the results screen in state 3. It releases the game's larger images and loads
     * the two frames of the results bar, which bonus mode does not need because its results are
     * text only. state is set first so that setMessage wraps 10 pixels narrower for the framed
     * panel.
     */
    private void endGame() {
        state = 3;
        GameCanvas.flushScreen();
        background = null;
        choiceSprites = null;
        iconSprites = null;
        verdictSprites = null;
        gridImage = null;
        if (!bonusMode) {
            resultBarSprites = new Sprite(Resources.get(65558)).split(2);
        }
        // The message names the player and the grade only outside the daily test and when a grade
        // exists; otherwise messageLines holds blank text.
        boolean hasRating = !GameCanvas.dailyTest && grade >= 0;
        if (hasRating) {
            setMessage(GameCanvas.formatText(209, new String[]{GameCanvas.profile.name, GRADE_NAMES[grade]}));
        }
        if (!hasRating) {
            setMessage("   ");
        }
    }

    /**
     * Stores a bonus game's time in milliseconds; the profile keeps the lowest.
     */
    private static void saveBestTime(int time) {
        GameCanvas.profile.setBestScore(GameCanvas.selectedItem, GameCanvas.selectedRank, time);
    }

    /**
     * Draws the timer frame, then a fill whose width falls from 109 pixels to 0 with delayCounter
     * divided by timeLimit (27904 is 109 in the 256 scale). Example: 150 of 300 ticks left gives
     * about 54 pixels.
     */
    private void drawTimer(Graphics g) {
        progressBar.drawDirect(g, 0, 0);
        int barWidth = GameCanvas.mulFixed(GameCanvas.divideFixedSafe(delayCounter << 8, timeLimit << 8), 27904) >> 8;
        g.setColor(3234130);
        g.fillRect(14, 5, barWidth, 8);
    }

    private void drawContent(Graphics g) {
        switch (screenType) {
            case 0:
            case 1:
            case 2:
            case 3:
                drawState(g);
                break;
            case 5:
                drawGridScreen(g);
                return;
            case 8:
                drawChoices(g);
                return;
            default:
                break;
        }
    }

    /**
     * Results for bonus mode 16: a label, bonusTime in the large font and a second label, each
     * a large line height plus 10 pixels apart around y 77.
     */
    private void drawResultScore(Graphics g) {
        int y = 77 - GameFont.heights[3] - 10;
        GameFont.draw(0, g, GameCanvas.texts[197], BaseCanvas.screenWidth >> 1, y, 3);
        y += GameFont.heights[3] + 10;
        GameFont.draw(3, g, GameCanvas.formatTime(bonusTime, true, true), BaseCanvas.screenWidth >> 1, y, 3);
        y += GameFont.heights[3] + 10;
        GameFont.draw(0, g, GameCanvas.texts[198], BaseCanvas.screenWidth >> 1, y, 3);
    }

    /**
     * Draws the frame for the current state. While playing it draws the panel, the timer and the
     * bonus-game title, then the game's own drawing through drawContent. It then adds the overlay for
     * the state: the flashing verdict icon in state 2, the outlined time-up text in state 5, the
     * results panel in state 3 or the countdown band in state 4.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if (bonusMode || state == 3) {
            GameCanvas.drawBackdrop(g);
        }
        if (bonusMode && gameMode == 17 && state == 1) {
            softKeys = 0;
        }
        if (state != 3) {
            // Subtraction binds tighter than the shift, so (BaseCanvas.screenWidth - panelWidth) >> 1
            // centres the panel. The same pattern is used throughout the class.
            drawPanel(g, BaseCanvas.screenWidth - panelWidth >> 1, 17);
            if (!bonusMode) {
                drawTimer(g);
            }
            if (bonusMode) {
                // The bonus-game title shows the difficulty name and the round number; mode 16 shows
                // bonusTime instead, and mode 17 shows nothing.
                String title = LEVEL_NAMES[GameCanvas.selectedRank] + " - " + GameCanvas.texts[199] + " " + (roundCount + 1);
                if (gameMode == 16) {
                    title = GameCanvas.formatTime(bonusTime, true, true);
                } else if (gameMode == 17) {
                    title = "";
                }
                GameFont.draw(0, g, title, BaseCanvas.screenWidth >> 1, titleY + 15, 3);
                if (state == 4 || state == 6) {
                    g.setClip(0, 0, BaseCanvas.screenWidth, 0);
                    GameCanvas.titleImage.drawDirect(g, 0, 0);
                    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                }
            }
        }
        switch (state) {
            case 0:
                drawContent(g);
                return;
            case 1:
            case 2:
            case 5:
                drawContent(g);
                if (state == 2 && !bonusMode) {
                    int icon = 0;
                    if (!lastGuessCorrect) {
                        icon = 1;
                    }
                    // The verdict icon is centred on screen and blinks on a six-tick cycle,
                    // visible for three ticks and hidden for three.
                    int x = BaseCanvas.screenWidth - verdictSprites[icon].width >> 1;
                    int y = BaseCanvas.screenHeight - verdictSprites[icon].height >> 1;
                    if (phaseTimer % 6 < 3) {
                        verdictSprites[icon].draw(g, x, y);
                    }
                    return;
                }
                if (state == 5) {
                    // The box is twice as wide as the text's estimated width and twice the
                    // character height, centred on boardCenterY.
                    int boxWidth = GameFont.charWidths[0] * GameCanvas.texts[216].length() << 1;
                    int boxHeight = GameFont.ascents[0] << 1;
                    GameCanvas.drawBox(g, (BaseCanvas.screenWidth >> 1) - (boxWidth >> 1), boardCenterY - (boxHeight >> 1),
                            boxWidth, boxHeight, 1722984);
                    // Drawing the text in font 0 at the centre and at four one-pixel offsets, then
                    // in font 2 on top, gives it an outline.
                    GameFont.draw(0, g, GameCanvas.texts[216], BaseCanvas.screenWidth >> 1, boardCenterY, 3);
                    GameFont.draw(0, g, GameCanvas.texts[216], (BaseCanvas.screenWidth >> 1) + 1, boardCenterY, 3);
                    GameFont.draw(0, g, GameCanvas.texts[216], BaseCanvas.screenWidth >> 1, boardCenterY + 1, 3);
                    GameFont.draw(0, g, GameCanvas.texts[216], BaseCanvas.screenWidth >> 1, boardCenterY - 1, 3);
                    GameFont.draw(0, g, GameCanvas.texts[216], (BaseCanvas.screenWidth >> 1) - 1, boardCenterY, 3);
                    GameFont.draw(2, g, GameCanvas.texts[216], BaseCanvas.screenWidth >> 1, boardCenterY, 3);
                }
                break;
            case 3: {
                GameCanvas.drawBox(g, 5, 3, BaseCanvas.screenWidth - 10, 149, 16777215);
                if (bonusMode) {
                    if (gameMode == 16) {
                        drawResultScore(g);
                        return;
                    }
                    break;
                }
                boolean hasRating = !GameCanvas.dailyTest && grade >= 0;
                int lineHeight = GameFont.heights[0];
                int y = 5 + lineHeight;
                String heading;
                // A new record outside the daily test takes precedence over the grade heading.
                if (newRecord && !GameCanvas.dailyTest) {
                    heading = GameCanvas.texts[201];
                } else if (grade == 2) {
                    heading = GameCanvas.texts[202];
                } else if (grade == 1) {
                    heading = GameCanvas.texts[203];
                } else if (grade == 0) {
                    heading = GameCanvas.texts[204];
                } else {
                    heading = GameCanvas.texts[205];
                }
                GameFont.draw(0, g, heading, BaseCanvas.screenWidth >> 1, y, 17);
                int barTop = y + (lineHeight + 2) + (lineHeight >> 1);
                resultBarSprites[0].draw(g, BaseCanvas.screenWidth - resultBarSprites[0].width >> 1, barTop);
                // fullHeight is the bar's usable height (sprite height minus 10) scaled by
                // scoreRatio. fillHeight rises to it over the first 13 ticks of state 3, since 3328
                // is 13 in the 256 scale; a ratio of 0.5 fills half the bar by tick 13.
                int fullHeight = GameCanvas.mulFixed(scoreRatio, resultBarSprites[0].height - 10 << 8);
                int fillHeight = GameCanvas.mulFixed(GameCanvas.divideFixedSafe(Math.min(13, phaseTimer) << 8, 3328), fullHeight) >> 8;
                // Once the bar is revealed it stays full, and outside the daily test the displayed
                // total then counts up by 121 per paint until it equals the profile total.
                if (revealDone) {
                    fillHeight = GameCanvas.mulFixed(GameCanvas.divideFixedSafe(3328, 3328), fullHeight) >> 8;
                    if (!GameCanvas.dailyTest) {
                        if (displayedTotal + 121 < GameCanvas.profile.brainScore) {
                            displayedTotal += 121;
                        } else {
                            displayedTotal = GameCanvas.profile.brainScore;
                        }
                    }
                }
                // The clip exposes only the lower fillHeight pixels of the full-bar frame, drawn
                // over the empty one, so the bar seems to fill from the bottom.
                g.setClip(0, barTop + resultBarSprites[0].height - fillHeight - 5, BaseCanvas.screenWidth, fillHeight);
                int percent = GameCanvas.mulFixed(GameCanvas.divideFixedSafe(fillHeight << 8, fullHeight), 25600) >> 8;
                if (percent > 0) {
                    resultBarSprites[1].draw(g, BaseCanvas.screenWidth - resultBarSprites[0].width >> 1, barTop);
                }
                // The shown points grow in proportion to the fill, and they jump to the exact
                // pointsValue when the fill reaches full height.
                if (!revealDone) {
                    revealedValue = pointsValue / 100 * percent;
                    if (fillHeight >= fullHeight >> 8) {
                        revealedValue = pointsValue;
                        revealDone = true;
                    }
                }
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                GameFont.draw(0, g, revealedValue + "", BaseCanvas.screenWidth >> 1, barTop + (resultBarSprites[0].height >> 1), 3);
                // Grey box with two white lines that lists successes, failures and, outside
                // the daily test, the profile total.
                int boxTop = barTop + ((lineHeight >> 1) + resultBarSprites[1].height);
                boxTop -= 2;
                g.setColor(14737632);
                int boxSize = lineHeight * 4 + 5;
                if (GameCanvas.dailyTest) {
                    boxSize = lineHeight * 3 + 5;
                }
                int boxHeight = boxSize - (lineHeight >> 1);
                g.fillRect(10, boxTop, BaseCanvas.screenWidth - 10 - 10, boxHeight);
                g.setColor(16777215);
                g.fillRect(10, boxTop + 1, BaseCanvas.screenWidth - 10 - 10, 1);
                g.fillRect(10, boxTop + boxHeight - 2, BaseCanvas.screenWidth - 10 - 10, 1);
                int lineY = boxTop + (lineHeight >> 1);
                GameFont.draw(0, g, GameCanvas.formatText(206, new String[]{"" + successes}), BaseCanvas.screenWidth >> 1, lineY, 17);
                String[] failureArgs = {"" + failures};
                lineY += lineHeight;
                GameFont.draw(0, g, GameCanvas.formatText(207, failureArgs), BaseCanvas.screenWidth >> 1, lineY, 17);
                if (!GameCanvas.dailyTest) {
                    // The left edge comes from the width of the final total, so the text does not
                    // shift sideways while the number counts up.
                    String bestText = GameCanvas.formatText(208, new String[]{"" + displayedTotal});
                    lineY += lineHeight;
                    int bestWidth = GameFont.width(0,
                            GameCanvas.formatText(208, new String[]{"" + GameCanvas.profile.brainScore}));
                    GameFont.draw(0, g, bestText, BaseCanvas.screenWidth - bestWidth >> 1, lineY, 20);
                }
                int messageY = lineY + (lineHeight + 3) + (lineHeight >> 1);
                // With a grade, the message starts one line lower; without one, it moves up 4
                // pixels.
                if (hasRating) {
                    messageY += lineHeight;
                    for (int k = 0; k < messageLines.length; k++) {
                        GameFont.draw(0, g, messageLines[k], BaseCanvas.screenWidth >> 1, messageY + k * GameFont.heights[0], 17);
                    }
                }
                if (!hasRating) {
                    messageY -= 4;
                    for (int k = 0; k < messageLines.length; k++) {
                        GameFont.draw(0, g, messageLines[k], BaseCanvas.screenWidth >> 1, messageY + k * GameFont.heights[0], 17);
                    }
                }
                return;
            }
            case 4: {
                // Shows 3 for ticks 0 to 15, 2 for ticks 16 to 31, and 1 from tick 32 until
                // startPlay at tick 50.
                int countdown = Math.max(1, 3 - elapsedTicks / 16);
                if (bonusMode && gameMode == 16) {
                    drawBoard(g);
                }
                int bandTop = (BaseCanvas.screenHeight >> 1) - GameFont.heights[3];
                int bandHeight = GameFont.heights[3] * 2;
                g.setColor(0);
                g.fillRect(0, bandTop - 1, BaseCanvas.screenWidth, bandHeight + 2);
                g.setColor(16777215);
                g.fillRect(0, bandTop, BaseCanvas.screenWidth, bandHeight);
                GameFont.draw(3, g, "" + countdown, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, 3);
                return;
            }
            case 6:
                // State 6 draws nothing more for gameMode 13 and draws the board in bonus mode 16.
                if (gameMode == 13) {
                    return;
                }
                if (bonusMode && gameMode == 16) {
                    drawBoard(g);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the same 128 by 115 block that the constructor uses as the panel size when there is no
     * background.
     */
    private static void drawBackdrop(Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, 128, 115);
    }

    /**
     * Paints the panel behind the game. With a background sprite it draws that sprite on a filled
     * column. Otherwise, outside bonus mode, it fills the whole screen and then a backdrop block
     * whose colour depends on the game. The overlay strip follows, outside bonus mode.
     */
    private void drawPanel(Graphics g, int x, int y) {
        if (background != null) {
            g.setColor(16777215);
            g.fillRect(x, y, 128, BaseCanvas.screenHeight);
            background.draw(g, x, y);
        } else if (!bonusMode) {
            g.setColor(16777215);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            switch (GameCanvas.selectedItem) {
                case 2:
                    drawBackdrop(g, 0, x, y);
                    break;
                case 11:
                    drawBackdrop(g, 0, x, y);
                    break;
                default:
                    drawBackdrop(g, 1722984, x, y);
                    break;
            }
        }
        if (!bonusMode) {
            drawOverlay(g);
        }
    }

    /**
     * drawRect covers w+1 by h+1 pixels, so a frame starting one pixel above and to the left of
     * x,y encloses the w by h fill exactly.
     */
    public static void drawFramedRect(Graphics g, int x, int y, int w, int h, int fillColor, int frameColor) {
        g.setColor(frameColor);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
    }

    /**
     * Creates a new sequence in which no item equals the one before it, and fills guessCode with
     * -1. Length grows and display time shrinks with successes. Example at difficulty 1 with 4
     * successes in round 5: length is min(6, 3 + 2) = 5, and the timeout of 15 + 5 - 2 - 5 = 13 is
     * raised to the minimum of 14.
     */
    private void setupSequence() {
        // Starting at -1 means showSequence moves to item 0 only after the first timeout ticks, so
        // an empty box shows first.
        stepIndex = -1;
        int length = 2;
        switch (GameCanvas.selectedRank) {
            case 0:
                optionCount = 3;
                length = Math.min(4, 2 + (successes >> 1));
                timeout = 15 + length - (successes >> 1) - roundCount;
                break;
            case 1:
                length = Math.min(6, 3 + (successes >> 1));
                timeout = 15 + length - (successes >> 1) - roundCount;
                optionCount = 4;
                break;
            case 2:
                length = Math.min(8, 5 + (successes >> 2));
                timeout = 15 + length - (successes >> 1) - roundCount;
                optionCount = 4;
                break;
            default:
                break;
        }
        timeout = Math.max(14, timeout);
        secretCode = new int[length];
        phaseTimer = 0;
        // gameMode 4 uses digits 0 to 9 and the length requiredLength. The other games use indices
        // below optionCount and the length computed above.
        if (gameMode == 4) {
            secretCode = new int[requiredLength];
            for (int j = 0; j < secretCode.length; j++) {
                secretCode[j] = GameCanvas.randomBelow(10);
                // Decrementing j makes the loop produce the same position again, so a digit equal
                // to its neighbour is drawn anew.
                if (j > 0 && secretCode[j] == secretCode[j - 1]) {
                    j--;
                }
                codeDigits = codeDigits + "" + secretCode[j];
            }
        } else {
            for (int k = 0; k < secretCode.length; k++) {
                secretCode[k] = GameCanvas.randomBelow(optionCount);
                if (k > 0 && secretCode[k] == secretCode[k - 1]) {
                    k--;
                }
            }
        }
        guessCode = new int[secretCode.length];
        for (int l = 0; l < secretCode.length; l++) {
            guessCode[l] = -1;
        }
    }

    /**
     * Steps the shown item every timeout ticks. After the last item it rewinds stepIndex to 0 so it
     * can count entries, sets the question text with targetIndex + 1, and opens state 1.
     */
    private void showSequence() {
        phaseTimer++;
        if (phaseTimer == timeout) {
            phaseTimer = 0;
            stepIndex++;
            if (stepIndex == secretCode.length) {
                stepIndex = 0;
                GameCanvas.resetKeys();
                setMessage(GameCanvas.formatText(223, new String[]{GameCanvas.ordinalSuffix(targetIndex + 1)}));
                state = 1;
            }
        }
    }

    /**
     * In state 0 this plays the sequence. In state 1 it stores one direction key per tick in
     * guessCode[stepIndex] until the code is complete or an entered item is wrong. A full match goes
     * straight to checkAnswer. A wrong or complete-but-wrong entry reaches checkAnswer on the tick
     * after its key, because the mistake is only detected at the top of the next call.
     */
    private void updateSequence() {
        switch (state) {
            case 0:
                showSequence();
                return;
            case 1: {
                boolean mistake = false;
                for (int k = 0; k < stepIndex; k++) {
                    if (guessCode[k] != secretCode[k]) {
                        mistake = true;
                    }
                }
                if (isCodeMatched()) {
                    stepIndex = guessCode.length;
                    checkAnswer();
                    return;
                }
                if (stepIndex != guessCode.length && !mistake) {
                    int pick = -1;
                    // Key 1 picks option 1, key 2 picks option 3, key 4 picks option 0 and key 8
                    // picks option 2; these match the pad sides that drawChoices uses. Key 2 is
                    // ignored when only three options exist.
                    if (GameCanvas.keyPressedFlag(1)) {
                        pick = 1;
                    } else if (GameCanvas.keyPressedFlag(2) && optionCount > 3) {
                        pick = 3;
                    } else if (GameCanvas.keyPressedFlag(4)) {
                        pick = 0;
                    } else if (GameCanvas.keyPressedFlag(8)) {
                        pick = 2;
                    }
                    if (pick != -1) {
                        selectedIndex = pick;
                        if (stepIndex < guessCode.length) {
                            guessCode[stepIndex] = pick;
                        }
                        GameCanvas.resetKeys();
                        stepIndex++;
                        if (stepIndex == guessCode.length) {
                            phaseTimer = 0;
                        }
                    }
                    break;
                }
                phaseTimer++;
                if (phaseTimer > 0) {
                    phaseTimer = 0;
                    checkAnswer();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Compares every position in order and stops at the first difference.
     */
    private boolean isCodeMatched() {
        boolean matched = true;
        for (int k = 0; k < guessCode.length; k++) {
            if (guessCode[k] != secretCode[k]) {
                matched = false;
                break;
            }
        }
        return matched;
    }

    private void drawChoices(Graphics g) {
        int centerX = BaseCanvas.screenWidth >> 1;
        switch (state) {
            case 0: {
                // In state 0 the box shows the current item of the sequence for gameMode 3; while
                // stepIndex is -1 it stays empty.
                int centerY = 17 + (panelHeight >> 1);
                g.setColor(16777215);
                int size = iconSprites[0].width + (iconSprites[0].width >> 1);
                g.fillRoundRect(BaseCanvas.screenWidth - size >> 1, centerY - (size >> 1), size, size, 8, 8);
                g.setColor(8684164);
                g.drawRoundRect(BaseCanvas.screenWidth - size >> 1, centerY - (size >> 1), size, size, 8, 8);
                if (stepIndex != -1) {
                    switch (gameMode) {
                        case 3: {
                            int half = iconSprites[secretCode[stepIndex]].width >> 1;
                            iconSprites[secretCode[stepIndex]].draw(g, centerX - half, centerY - half);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 1:
            case 2:
            case 5:
                drawPad(g);
                // Options 0 and 2 sit left and right of the pad at y 74, and options 1 and 3 sit
                // above and below it. The option in selectedIndex is skipped for this frame, so
                // the pick blinks out.
                for (int k = 0; k < optionCount; k++) {
                    if (k == 0 || k == 2) {
                        int x = centerX - 45 + (22 - choiceSprites[k].width >> 1) + 1;
                        if (k == 2) {
                            x = centerX + 45 - 11 - (choiceSprites[k].width >> 1) - 1;
                        }
                        if (selectedIndex != k) {
                            switch (gameMode) {
                                case 3:
                                    choiceSprites[k].draw(g, x, 74 - (choiceSprites[k].height >> 1));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (k == 1 || k == 3) {
                        int y = 29 + (22 - choiceSprites[k].width >> 1) - 2;
                        if (k == 3) {
                            y = 74 + choiceSprites[k].height + 2;
                        }
                        if (selectedIndex != k) {
                            switch (gameMode) {
                                case 3:
                                    choiceSprites[k].draw(g, BaseCanvas.screenWidth - choiceSprites[k].width >> 1, y);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                selectedIndex = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the input and draws a random operator. Only gameModes 0 and 10 then pick operands, so
     * answer is computed from those and is 0 in other modes.
     */
    private void setupEquation() {
        resetEntries();
        operands = new int[2];
        guess = Integer.MIN_VALUE;
        operatorIndex = GameCanvas.randomBelow(4);
        stepIndex = -1;
        timeout = 15 - roundCount;
        switch (gameMode) {
            case 0:
            case 10:
                generateOperands();
                break;
            default:
                break;
        }
        answer = computeAnswer();
    }

    /**
     * Chooses operands for operatorIndex with ranges set by difficulty and successes. Difficulty 0
     * allows only addition and subtraction, and gameMode 10 keeps values to two digits.
     */
    private void generateOperands() {
        int range = 0;
        int base = 0;
        int limit = 0;
        switch (GameCanvas.selectedRank) {
            case 0:
                operatorIndex = GameCanvas.randomBelow(2);
                // At difficulty 0 both the base and the range grow with successes. Example with 3
                // successes: the range is 13, so addends run from 3 to 15.
                range = 10 + successes;
                base = successes;
                limit = 50;
                break;
            case 1: {
                int raw = 20 + (successes << 1);
                operatorIndex = GameCanvas.randomBelow(4);
                base = 10;
                range = Math.min(raw, 35);
                limit = 100;
                break;
            }
            case 2:
                range = 30 + (successes << 1);
                base = 100;
                operatorIndex = GameCanvas.randomBelow(4);
                limit = 999;
                break;
            default:
                break;
        }
        if (gameMode == 10) {
            base = 10;
            limit = 99;
            // In gameMode 10, multiplication and division use a range divided by one plus the
            // difficulty and capped at 98.
            if (operatorIndex >= 2) {
                range = Math.min(range / (1 + GameCanvas.selectedRank), 98);
            }
        }
        switch (operatorIndex) {
            case 0: {
                // Addends come from at most 20 values above base and are capped at 499, or at 49
                // in gameMode 10.
                int span = Math.min(range, 20);
                operands[0] = base + GameCanvas.randomBelow(span);
                operands[1] = base + GameCanvas.randomBelow(span);
                operands[0] = Math.min(operands[0], 499);
                operands[1] = Math.min(operands[1], 499);
                if (gameMode == 10) {
                    operands[0] = Math.min(operands[0], 49);
                    operands[1] = Math.min(operands[1], 49);
                    return;
                }
                break;
            }
            case 1: {
                int span = Math.min(range, 60);
                operands[0] = base + GameCanvas.randomBelow(span * (1 + GameCanvas.selectedRank));
                // The second operand is drawn from random(operands[0] - 1), so it lies below the
                // first operand as drawn.
                operands[1] = GameCanvas.randomBelow(operands[0] - 1);
                operands[0] = Math.min(operands[0], 999);
                operands[1] = Math.min(operands[1], 999);
                if (gameMode == 10) {
                    operands[0] = Math.min(operands[0], 99);
                    operands[1] = Math.min(operands[1], 99);
                    return;
                }
                break;
            }
            case 2:
                // Both factors are drawn again until their product fits limit. Example at
                // difficulty 1: 9 × 12 = 108 exceeds 100, so the pair is rejected.
                do {
                    operands[0] = 1 + GameCanvas.randomBelow(range);
                    operands[1] = 1 + GameCanvas.randomBelow(range);
                } while (operands[0] * operands[1] > limit);
                return;
            case 3:
                operands[0] = 1;
                operands[1] = 1;
                // The outer loop rejects a divisor of 1 or one equal to the dividend. The inner
                // loop draws the divisor again while it leaves a remainder below limit, which
                // pushes the pair toward an exact quotient.
                while (operands[1] == 1 || operands[1] == operands[0]) {
                    operands[0] = base + GameCanvas.randomBelow(range * (1 + GameCanvas.selectedRank));
                    operands[1] = GameCanvas.randomBelow(range * (1 + GameCanvas.selectedRank)) + 1;
                    while (operands[0] % operands[1] != 0 && operands[0] % operands[1] < limit) {
                        operands[1] = GameCanvas.randomBelow(range * (1 + GameCanvas.selectedRank)) + 1;
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Uses Java integer arithmetic, so division truncates; in modes other than 0 and 10 the answer
     * is 0.
     */
    private int computeAnswer() {
        switch (gameMode) {
            case 0:
            case 10:
                switch (operatorIndex) {
                    case 0:
                        return operands[0] + operands[1];
                    case 1:
                        return operands[0] - operands[1];
                    case 2:
                        return operands[0] * operands[1];
                    case 3:
                        return operands[0] / operands[1];
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * True only when the player's value equals the expected one exactly.
     */
    private boolean isAnswerCorrect() {
        if (answer == guess) {
            return true;
        }
        return false;
    }

    /**
     * Wraps s in font 0 to 126 pixels, or to 116 on the results screen so it fits inside the
     * framed panel.
     */
    private void setMessage(String s) {
        int margin = 0;
        if (state == 3) {
            margin = 10;
        }
        messageLines = GameCanvas.wrapText(s, 126 - margin, 0);
    }

    /**
     * Draws the wrapped message from textY over the overlay. A single line is centred vertically
     * on its line. Several lines are drawn top-anchored, and s is appended only to the last one,
     * which is how typed digits follow the question.
     */
    private void drawMessage(Graphics g, String s) {
        if (messageLines == null) {
            return;
        }
        drawOverlay(g);
        String suffix = "";
        if (messageLines.length <= 1) {
            GameFont.draw(0, g, messageLines[0] + s, 2, textY + (GameFont.heights[0] - 1) + textOffset, 6);
            return;
        }
        for (int k = 0; k < messageLines.length; k++) {
            if (k == messageLines.length - 1) {
                suffix = s;
            }
            GameFont.draw(0, g, messageLines[k] + suffix, 2, textY + k * GameFont.heights[0] + textOffset, 20);
        }
    }

    /**
     * Builds a 9 by 9 number grid for gameMode 16 from one of five stored puzzles, fills in extra
     * cells until only maxHidden blanks remain, and renders the board once into gridImage.
     */
    private void setupGrid() {
        phaseTimer = 0;
        switch (gameMode) {
            case 16: {
                gridColumns = 9;
                gridRows = 9;
                solution = new int[gridColumns * gridColumns];
                cellValues = new int[solution.length];
                cellFlags = new int[solution.length];
                cellLocks = new int[solution.length];
                cursorCol = 0;
                cursorRow = 0;
                GameCanvas.randomBelow(5);
                // Cells are 12 pixels wide, so the board is centred horizontally. Vertically, 108
                // is nine cells, and the board is centred then moved down 6 pixels.
                int halfWidth = 12 * gridColumns >> 1;
                gridX = (BaseCanvas.screenWidth >> 1) - halfWidth;
                gridY = BaseCanvas.screenHeight - 108 >> 1;
                gridY += 6;
                byte[] data = Resources.get(65612 + GameCanvas.randomBelow(5));
                int hidden = 0;
                // Each of the 81 bytes holds one cell.
                for (int k = 0; k < 81; k++) {
                    // low nibble is the digit, the top bit marks a given cell
                    int value = data[k] & 0xf;
                    int given = (data[k] & 0xff) >> 7;
                    solution[k] = value;
                    if (given == 1) {
                        cellValues[k] = value;
                        cellFlags[k] = 2;
                        cellLocks[k] = 1;
                    } else {
                        hidden++;
                        cellValues[k] = -1;
                        cellLocks[k] = 0;
                    }
                }
                // The number of blanks grows with rounds. Example at difficulty 0 in round 6: 3 +
                // min(4, 2) = 5 blanks. Bonus mode leaves 15 or 30 blanks, and at difficulty 2 all
                // of the puzzle's blanks.
                int maxHidden = 10;
                if (!bonusMode) {
                    switch (GameCanvas.selectedRank) {
                        case 0:
                            maxHidden = 3 + Math.min(4, roundCount / 3);
                            break;
                        case 1:
                            maxHidden = 5 + Math.min(5, roundCount / 2);
                            break;
                        case 2:
                            maxHidden = 7 + Math.min(7, roundCount);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (GameCanvas.selectedRank) {
                        case 0:
                            maxHidden = 15;
                            break;
                        case 1:
                            maxHidden = 30;
                            break;
                        default:
                            break;
                    }
                }
                // Except in bonus mode at difficulty 2, random blank cells are filled with their
                // solution and marked given until at most maxHidden blanks remain. The count is
                // taken again after each pick, so picking a cell that is already filled simply
                // tries again.
                if (GameCanvas.selectedRank != 2 || !bonusMode) {
                    while (hidden > maxHidden) {
                        int cell = GameCanvas.randomBelow(cellValues.length);
                        if (cellValues[cell] == -1) {
                            cellFlags[cell] = 2;
                            cellValues[cell] = solution[cell];
                            cellLocks[cell] = 1;
                        }
                        hidden = 0;
                        for (int k = 0; k < cellValues.length; k++) {
                            if (cellValues[k] == -1) {
                                hidden++;
                            }
                        }
                    }
                }
                sectionDone = new boolean[2];
                for (int k = 0; k < sectionDone.length; k++) {
                    sectionDone[k] = false;
                }
                // The image is one pixel larger than the cells, so the last border line of
                // drawRect fits inside it.
                gridImage = Image.createImage(12 * gridColumns + 1, 12 * gridRows + 1);
                gridGraphics = gridImage.getGraphics();
                renderGrid(gridGraphics, cellValues);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Compares every cell with the solution, so an empty cell (-1) always fails.
     */
    private boolean isGridSolved() {
        for (int k = 0; k < solution.length; k++) {
            if (solution[k] != cellValues[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Update for screenType 5. gameMode 16 starts input at once and checks for a solved grid
     * before handling each tick's keys. gameMode 17 only moves to state 1. In state 2 the grid
     * still accepts input.
     */
    private void updateGrid() {
        switch (state) {
            case 0:
                switch (gameMode) {
                    case 16:
                        beginGridInput();
                        return;
                    case 17:
                        phaseTimer = 0;
                        GameCanvas.resetKeys();
                        state = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (gameMode) {
                    case 16:
                        if (isGridSolved()) {
                            checkAnswer();
                        }
                        handleGridInput();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                handleGridInput();
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the cursor across the edges; for example, moving left from column 0 lands in column 8.
     */
    private void wrapCursor() {
        if (cursorCol < 0) {
            cursorCol = gridColumns - 1;
        }
        if (cursorCol >= gridColumns) {
            cursorCol = 0;
        }
        if (cursorRow < 0) {
            cursorRow = gridRows - 1;
        }
        if (cursorRow >= gridRows) {
            cursorRow = 0;
        }
    }

    /**
     * Writes digits 1 to 9 into the cursor cell, or moves the cursor with the direction keys, then
     * wraps the cursor. Given cells (flag 2) ignore digits, and typing the digit already in the
     * cell returns at once.
     */
    private void handleGridInput() {
        phaseTimer++;
        // When operatorIndex is 1, this branch is taken even without a digit key; placing a digit
        // resets it to 0.
        if (gameMode == 16 && (operatorIndex == 1 || GameCanvas.lastKeyCode > 48 && GameCanvas.lastKeyCode < 58)) {
            if (GameCanvas.lastKeyCode > 48 && GameCanvas.lastKeyCode < 58 && cellFlags[cursorCol + cursorRow * gridColumns] != 2) {
                int digit = GameCanvas.lastKeyCode - 48;
                if (cellValues[cursorCol + cursorRow * gridColumns] == digit) {
                    return;
                }
                boolean open = false;
                for (int k = 0; k < sectionDone.length; k++) {
                    if (!sectionDone[k]) {
                        open = true;
                        break;
                    }
                }
                phaseTimer = 0;
                GameCanvas.clearKeys();
                // The digit is written only while some entry of sectionDone is false, and a
                // written cell loses any given flag by taking flag 0.
                if (open) {
                    switch (cellLocks[cursorCol + cursorRow * gridColumns]) {
                        case 0:
                        case 1:
                            cellValues[cursorCol + cursorRow * gridColumns] = digit;
                            operatorIndex = 0;
                            cellFlags[cursorCol + cursorRow * gridColumns] = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (GameCanvas.lastKeyCode <= 48 || GameCanvas.lastKeyCode >= 58) {
            // Key 1 moves the cursor up a row, key 2 down, key 8 right and key 4 left.
            if (GameCanvas.keyPressedFlag(1)) {
                cursorRow--;
            } else if (GameCanvas.keyPressedFlag(2)) {
                cursorRow++;
            } else if (GameCanvas.keyPressedFlag(8)) {
                cursorCol++;
            } else if (GameCanvas.keyPressedFlag(4)) {
                cursorCol--;
            }
            GameCanvas.clearKeys();
        }
        wrapCursor();
        // Cells locked at 2 or 3 take back lock 1 by using up one set entry of sectionDone.
        for (int k = 0; k < cellLocks.length; k++) {
            switch (cellLocks[k]) {
                case 2:
                case 3:
                    for (int m = 0; m < sectionDone.length; m++) {
                        if (sectionDone[m]) {
                            cellLocks[k] = 1;
                            sectionDone[m] = false;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        GameCanvas.clearKeys();
    }

    private void beginGridInput() {
        phaseTimer = 0;
        state = 1;
        GameCanvas.clearKeys();
    }

    /**
     * Draws the digits the player has typed over the pre-rendered board. Given cells are already
     * in the image, and empty cells fail the greater-than-zero test. Nothing is drawn after state
     * 1.
     */
    private void drawCellNumbers(Graphics g, int[] values) {
        if (state > 1) {
            return;
        }
        int startX = gridX;
        int x = startX;
        int y = gridY;
        g.setColor(16777215);
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridColumns; col++) {
                if (cellFlags[col + row * gridColumns] != 2 && values[row * gridColumns + col] > 0 && state != 4 && state != 6) {
                    GameFont.draw(0, g, "" + values[row * gridColumns + col], x + 6, y + 6 + 1, 3);
                }
                x += 12;
            }
            x = startX;
            y += 12;
        }
    }

    /**
     * Paints the whole board once. Cells with flag 0 get one fill and all others a second fill,
     * then come their digits and thin borders every 12 pixels, and finally dark borders every 36
     * pixels around each three-by-three block.
     */
    private void renderGrid(Graphics g, int[] values) {
        int x = 0;
        int y = 0;
        g.setColor(16777215);
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridColumns; col++) {
                if (cellFlags[row * gridColumns + col] == 0) {
                    g.setColor(16777215);
                } else {
                    g.setColor(12968956);
                }
                g.fillRect(x, y, 12, 12);
                if (values[row * gridColumns + col] > 0 && state != 4 && state != 6) {
                    GameFont.draw(0, g, "" + values[row * gridColumns + col], x + 6, y + 6 + 1, 3);
                }
                g.setColor(8502229);
                g.drawRect(x, y, 12, 12);
                x += 12;
            }
            x = 0;
            y += 12;
        }
        int blockX = 0;
        int blockY = 0;
        for (int row = 0; row < gridRows / 3; row++) {
            for (int col = 0; col < gridColumns / 3; col++) {
                g.setColor(0);
                g.drawRect(blockX, blockY, 36, 36);
                blockX += 36;
            }
            blockX = 0;
            blockY += 36;
        }
    }

    /**
     * Outlines the cursor cell only while input is open.
     */
    private void drawCursor(Graphics g) {
        if (state == 1) {
            int x = gridX + cursorCol * cellSize;
            int y = gridY + cursorRow * cellSize;
            g.setColor(12846363);
            g.drawRect(x, y, 12, 12);
        }
    }

    private void drawBoard(Graphics g) {
        if (gridImage != null) {
            g.drawImage(gridImage, gridX, gridY, 0);
        }
        drawCellNumbers(g, cellValues);
    }

    private void drawGridScreen(Graphics g) {
        switch (state) {
            case 0:
                switch (gameMode) {
                    case 16:
                        drawBoard(g);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
            case 2:
            case 5:
                switch (gameMode) {
                    case 16:
                        drawBoard(g);
                        drawCursor(g);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Handles a key on the results screen in up to three steps. First it finishes the points
     * count-up; then, outside the daily test, it jumps the displayed total to the profile total;
     * only then does it leave, to the menu or to the next game of the daily test after advancing
     * roundIndex.
     */
    public final void skipResults() {
        if (!revealDone && revealedValue < pointsValue) {
            revealDone = true;
            revealedValue = pointsValue;
            return;
        }
        if (!GameCanvas.dailyTest && !scoreRevealDone && displayedTotal < GameCanvas.profile.brainScore) {
            scoreRevealDone = true;
            displayedTotal = GameCanvas.profile.brainScore;
            return;
        }
        if (!GameCanvas.dailyTest) {
            canvas.resume(GameCanvas.homeMenu);
            return;
        }
        GameCanvas.roundIndex++;
        canvas.nextRound();
    }

    /**
     * Resets the play area to the panel (left 20, top 17, width of the screen minus 40) and clears
     * the shared input state before the category setup positions its items.
     */
    private void initLayout() {
        areaTop = 17;
        areaHeight = panelHeight;
        clipHeight = panelHeight - 1;
        areaLeft = 20;
        areaWidth = BaseCanvas.screenWidth - 40;
        GameCanvas.resetKeys();
        GameCanvas.textScroll = 0;
        idleTicks = 0;
        switch (screenType) {
            case 0:
                setupCategory0();
                return;
            case 1:
                setupCategory1();
                return;
            case 2:
                setupCategory2();
                return;
            case 3:
                setupCategory3();
                break;
            default:
                break;
        }
    }

    /**
     * Builds rounds for the hidden-term equation, the falling baskets, the number choice and the
     * two stacks.
     */
    private void setupCategory2() {
        switch (gameMode) {
            case 0:
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                setupEquation();
                resultValue = answer;
                // resultValue keeps the full result for display. answer becomes the hidden operand
                // when hiddenIndex is 0 or 1, and stays the result when it is 2.
                hiddenIndex = GameCanvas.randomBelow(3);
                if (hiddenIndex == 0) {
                    answer = operands[0];
                    return;
                }
                if (hiddenIndex == 1) {
                    answer = operands[1];
                    return;
                }
                break;
            case 6: {
                resetEntries();
                answer = 0;
                guess = Integer.MIN_VALUE;
                itemWidth = 26;
                itemHeight = 23;
                int total = 0;
                speed = 1024;
                int perGroup = 4;
                switch (GameCanvas.selectedRank) {
                    case 0: {
                        counts = new int[2];
                        // At difficulty 0 the total is 3 plus random(5), so between 3 and 7 items,
                        // capped at 8.
                        int raw = 3 + GameCanvas.randomBelow(4 * counts.length - 3);
                        total = Math.min(raw, 4 * counts.length);
                        break;
                    }
                    case 1: {
                        counts = new int[3];
                        perGroup = 5;
                        int raw = 5 + successes;
                        int limit = Math.min(raw, 5 * counts.length);
                        int reserve = 0;
                        // Near the top of the range, 4 is held back so the random total does not
                        // run straight into the cap.
                        if (limit >= 5 * counts.length - 4) {
                            reserve = 4;
                        }
                        int value = 4 + GameCanvas.randomBelow(limit - reserve);
                        total = Math.min(value, 5 * counts.length);
                        break;
                    }
                    case 2: {
                        counts = new int[4];
                        perGroup = 6;
                        int raw = 10 + successes;
                        int limit = Math.min(raw, 6 * counts.length);
                        int reserve = 0;
                        if (limit >= 6 * counts.length - 4) {
                            reserve = 4;
                        }
                        int value = 5 + GameCanvas.randomBelow(limit - reserve);
                        total = Math.min(value, 6 * counts.length);
                        break;
                    }
                    default:
                        break;
                }
                // Each group but the last takes about left divided by the group count plus up to
                // that much again, capped at perGroup; the last takes the rest. Example for total
                // 7 with two groups: the first group gets min(3 + random(3), 4), say 4, and the
                // second gets 3.
                int left = total;
                for (int k = 0; k < counts.length; k++) {
                    if (k == counts.length - 1) {
                        counts[k] = left;
                    } else {
                        int amount = Math.min(left / counts.length + GameCanvas.randomBelow(left / counts.length), perGroup);
                        counts[k] = amount;
                        if (left - amount >= 0) {
                            left -= amount;
                        } else {
                            left = 0;
                        }
                    }
                    answer += counts[k];
                }
                // If the last group still holds more than perGroup, one item moves to the first
                // group below perGroup, and answer is summed again.
                if (counts[counts.length - 1] > perGroup) {
                    counts[counts.length - 1]--;
                    for (int k = 0; k < counts.length - 1; k++) {
                        if (counts[k] < perGroup) {
                            counts[k]++;
                            break;
                        }
                    }
                    answer = 0;
                    for (int k = 0; k < counts.length; k++) {
                        answer += counts[k];
                    }
                }
                // The hidden group's basket is not drawn after the drop, so the player must recall
                // its count; answer is the total of the visible groups.
                hiddenGroup = GameCanvas.randomBelow(counts.length);
                answer -= counts[hiddenGroup];
                groupIndex = 0;
                prepareGroup(groupIndex);
                positions = new int[2];
                // Items start just above the play area and fall into it.
                positions[1] = areaTop - itemSprites[0].height;
                allDropped = false;
                matchCount = 0;
                finished = false;
                setMessage(GameCanvas.texts[221]);
                return;
            }
            case 10: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                setupEquation();
                hiddenIndex = 2;
                rowCount = 1;
                columnsCount = 3;
                // Grid size grows with successes. Example at difficulty 0 with 8 successes: one
                // row of min(6, 3 + 2) = 5 slots.
                switch (GameCanvas.selectedRank) {
                    case 0:
                        columnsCount += successes >> 2;
                        columnsCount = Math.min(6, columnsCount);
                        break;
                    case 1:
                        rowCount = 2;
                        columnsCount = 2;
                        columnsCount += successes >> 2;
                        columnsCount = Math.min(5, columnsCount);
                        break;
                    case 2:
                        rowCount = 2;
                        columnsCount = 2;
                        columnsCount += successes >> 1;
                        columnsCount = Math.min(6, columnsCount);
                        break;
                    default:
                        break;
                }
                timeout = 20;
                grid = new int[rowCount][columnsCount];
                slotStates = new int[rowCount * columnsCount];
                slotValues = new int[rowCount * columnsCount];
                Vector values = new Vector();
                values.addElement("" + answer);
                // Every slot except the answer's gets a distinct number up to 99 that differs from
                // answer. For mid-range answers the first half of the slots try answer - 10,
                // answer and answer + 10, then fall back to nearby values. Example for answer 35:
                // 25 and 45 are offered, and 35 is rejected by the check against answer.
                for (int k = 1; k < rowCount * columnsCount; k++) {
                    boolean searching = true;
                    while (searching) {
                        GameCanvas.randomBelow(100);
                        int candidate;
                        if (answer > 10 && answer < 90) {
                            if (k < (rowCount * columnsCount >> 1) + 1) {
                                candidate = answer - 10 + GameCanvas.randomBelow(3) * 10;
                                boolean used = false;
                                for (int m = 0; m < values.size(); m++) {
                                    if (candidate == Integer.parseInt((String) values.elementAt(m))) {
                                        used = true;
                                        break;
                                    }
                                }
                                if (used) {
                                    candidate = answer - (rowCount * columnsCount >> 1) + GameCanvas.randomBelow(rowCount * columnsCount + 2);
                                }
                            } else {
                                candidate = answer - (rowCount * columnsCount >> 1) + GameCanvas.randomBelow(rowCount * columnsCount + 2);
                            }
                        } else if (answer <= 10) {
                            candidate = 1 + GameCanvas.randomBelow(rowCount * columnsCount + 6);
                        } else {
                            candidate = 80 + GameCanvas.randomBelow(20);
                        }
                        int clamped = Math.min(99, candidate);
                        if (clamped != answer) {
                            boolean used = false;
                            for (int m = 0; m < values.size(); m++) {
                                if (clamped == Integer.parseInt((String) values.elementAt(m))) {
                                    used = true;
                                    break;
                                }
                            }
                            if (!used) {
                                values.addElement("" + clamped);
                                searching = false;
                            }
                        }
                    }
                }
                // Slots take the values in random order, so the answer's slot is random.
                for (int k = 0; k < rowCount * columnsCount; k++) {
                    int pick = GameCanvas.randomBelow(values.size());
                    int value = Integer.parseInt((String) values.elementAt(pick));
                    slotValues[k] = value;
                    values.removeElementAt(pick);
                    slotStates[k] = 0;
                }
                layoutSlots();
                positions = new int[2];
                positions[0] = 0;
                positions[1] = 0;
                cursorIndex = 0;
                finished = false;
                // Phase 3 first types out the equation through updateMemoryPhase.
                phase = 3;
                pendingCount = 0;
                slotFrame = 1;
                return;
            }
            // Builds two stacks that each add up to the same random half value, then blanks one
            // part of the chosen stack; the player types the missing part.
            case 13: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                stepIndex = 0;
                int range = 0;
                int stackSize = 2;
                resetEntries();
                stackValues = new int[2][];
                stackIndex = GameCanvas.randomBelow(2);
                optionCount = 4;
                int base = 1;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        range = 20;
                        stackSize = Math.min(2 + (successes >> 1), 2);
                        stackIndex = 0;
                        optionCount = 3;
                        base = 1 + successes;
                        break;
                    case 1:
                        range = 50;
                        stackSize = Math.min(2 + (successes >> 1), 3);
                        base = 20;
                        break;
                    case 2:
                        base = 40;
                        range = 100;
                        stackSize = Math.min(4 + (successes >> 1), 3);
                        break;
                    default:
                        break;
                }
                // Example at difficulty 1: base 20 plus random(49) gives a half value from 20 to
                // 68.
                int half = Math.min(base + GameCanvas.randomBelow(Math.min(range, 49)), 98);
                answer = half << 1;
                for (int k = 0; k < 2; k++) {
                    stackValues[k] = new int[stackSize];
                    splitValue(half, stackValues[k]);
                    GameCanvas.sortDesc(stackValues[k]);
                }
                // splitValue can leave zero parts, so a non-zero part is drawn as the hidden one.
                int picked;
                do {
                    picked = stackValues[stackIndex][GameCanvas.randomBelow(stackValues[stackIndex].length)];
                } while (picked == 0);
                if (picked > 0) {
                    for (int k = 0; k < stackValues[stackIndex].length; k++) {
                        if (stackValues[stackIndex][k] == picked) {
                            stackValues[stackIndex][k] = -1;
                            break;
                        }
                    }
                }
                // stepIndex marks the last position of the stack, and answer becomes the value that
                // was blanked.
                stepIndex = stackValues[stackIndex].length - 1;
                answer = picked;
                setMessage(GameCanvas.texts[233]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds rounds for the spotlight shape, the counted arrows, the lit lanes and the drifting
     * particles.
     */
    private void setupCategory0() {
        switch (gameMode) {
            case 5: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                positions = new int[2];
                offsets = new int[2];
                fromIndex = 0;
                toIndex = 1;
                // The spotlight starts at a random spot where its whole sprite fits inside the
                // area.
                positions[0] = areaLeft + GameCanvas.randomBelow(areaWidth - itemSprites[0].width);
                positions[1] = areaTop + GameCanvas.randomBelow(areaHeight - itemSprites[0].height);
                setPosition(positions[0], positions[1]);
                finished = false;
                // Steps to the next shape in shapeOrder and wraps at the end, so the first round
                // uses the second entry.
                if (++stepIndex >= shapeOrder.length) {
                    stepIndex = 0;
                }
                int shape = shapeOrder[stepIndex];
                itemWidth = 48;
                itemHeight = 48;
                // The 48 by 48 shape is placed inside the area so that the spotlight sprite still
                // fits around it.
                offsets[0] = areaLeft + GameCanvas.randomBelow(areaWidth - itemWidth - itemSprites[0].width);
                offsets[1] = areaTop + itemSprites[0].height
                        + GameCanvas.randomBelow(areaHeight - itemHeight - (itemSprites[0].height << 1));
                itemCount = 4;
                choices = new int[itemCount];
                // Three wrong choices come from the other shape numbers without repeats. A random
                // slot is then overwritten with the real shape, and its index becomes answer.
                Vector others = new Vector();
                for (int k = 1; k <= 10; k++) {
                    if (k != shape) {
                        others.addElement("" + k);
                    }
                }
                for (int k = 0; k < itemCount; k++) {
                    int pick = GameCanvas.randomBelow(others.size());
                    choices[k] = Integer.parseInt((String) others.elementAt(pick));
                    others.removeElementAt(pick);
                }
                int correct = GameCanvas.randomBelow(itemCount);
                choices[correct] = shape;
                answer = correct;
                optionCount = 4;
                loadShapes();
                // Each path point is a shape corner shifted by half the sprite size, so the
                // spotlight centres on it. Difficulty 0 follows the corners in order; higher
                // difficulties visit them in a shuffled order.
                pathPoints = new int[shapePoints.length >> 1][2];
                pathOrder = new int[shapePoints.length >> 1];
                shufflePath(pathOrder);
                switch (GameCanvas.selectedRank) {
                    case 0:
                        for (int k = 0; k < pathPoints.length; k++) {
                            pathPoints[k][0] = shapePoints[k * 2] - (itemSprites[0].width >> 1);
                            pathPoints[k][1] = shapePoints[k * 2 + 1] - (itemSprites[0].height >> 1);
                        }
                        break;
                    case 1:
                    case 2:
                        shufflePath(pathOrder);
                        for (int k = 0; k < pathPoints.length; k++) {
                            int point = pathOrder[k];
                            pathPoints[k][0] = shapePoints[point << 1] - (itemSprites[0].width >> 1);
                            pathPoints[k][1] = shapePoints[(point << 1) + 1] - (itemSprites[0].height >> 1);
                        }
                        break;
                    default:
                        break;
                }
                optionCount = 4;
                finished = false;
                setMessage(GameCanvas.texts[225]);
                return;
            }
            // Places a few arrows of random kinds on a 4 by 4 grid, some of them moving, and asks
            // how many share a randomly chosen kind.
            case 8: {
                resetEntries();
                rowCount = 4;
                columnsCount = 4;
                grid = new int[rowCount][columnsCount];
                gridValues = new int[rowCount][columnsCount];
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                for (int r = 0; r < rowCount; r++) {
                    for (int c = 0; c < columnsCount; c++) {
                        grid[r][c] = Integer.MIN_VALUE;
                        gridValues[r][c] = Integer.MIN_VALUE;
                    }
                }
                int kindsUsed = 0;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        itemCount = 2 + (successes >> 1);
                        kindsUsed = 2;
                        itemCount = Math.min(6, itemCount);
                        break;
                    case 1:
                        itemCount = 3 + (successes >> 1);
                        kindsUsed = Math.min(2 + (successes >> 2), 3);
                        itemCount = Math.min(8, itemCount);
                        break;
                    case 2:
                        itemCount = 3 + (successes >> 1);
                        kindsUsed = 2 + (successes >> 1);
                        itemCount = Math.min(8, itemCount);
                        break;
                    default:
                        break;
                }
                // The viewing time grows with the arrow count. Example: 4 arrows give 20 + 3 × 250
                // / 75 = 30 ticks.
                timeout = 20 + (itemCount - 1) * 250 / 75;
                int kindLimit = Math.min(4, kindsUsed);
                int placed = 0;
                // placeArrow always finds a free cell here, because at most 8 of the 16 cells are
                // used.
                for (int k = 0; k < itemCount; k++) {
                    if (placeArrow(GameCanvas.randomBelow(kindLimit))) {
                        placed++;
                    }
                }
                itemCount = placed;
                counts = new int[itemCount];
                speeds = new int[itemCount];
                int index = 0;
                int edgeMovers = 0;
                // counts and speeds follow row-major order, which is the same order drawArrows
                // uses to index speeds.
                for (int r = 0; r < rowCount; r++) {
                    for (int c = 0; c < columnsCount; c++) {
                        if (gridValues[r][c] >= 0) {
                            counts[index] = gridValues[r][c];
                            switch (GameCanvas.selectedRank) {
                                case 0:
                                    speeds[index] = 0;
                                    break;
                                case 1:
                                    // At difficulty 1, at most two arrows in the outer columns
                                    // move. At difficulty 2 every arrow moves, and the edge ones
                                    // can move faster.
                                    if (c != 0 && c != columnsCount - 1 || edgeMovers >= 2) {
                                        speeds[index] = 0;
                                        break;
                                    }
                                    speeds[index] = 60 + GameCanvas.randomBelow(100);
                                    edgeMovers++;
                                    break;
                                case 2:
                                    if (c != 0 && c != columnsCount - 1) {
                                        speeds[index] = 60 + GameCanvas.randomBelow(15);
                                        break;
                                    }
                                    speeds[index] = 60 + GameCanvas.randomBelow(100);
                                    break;
                                default:
                                    break;
                            }
                            index++;
                        }
                    }
                }
                // The kind is drawn from the placed arrows, so at least one arrow matches.
                chosenArrow = counts[GameCanvas.randomBelow(counts.length)];
                int amount = 0;
                for (int k = 0; k < counts.length; k++) {
                    if (counts[k] == chosenArrow) {
                        amount++;
                    }
                }
                answer = amount;
                return;
            }
            // Lights random lanes over several steps and asks for the total number of lit cells
            // across all steps.
            case 11: {
                resetEntries();
                int maxKinds = 2;
                waitDelay = 6;
                int fillCount = 4;
                stepCount = 4;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        maxKinds = 2;
                        laneCount = 12;
                        timeout = 22 - (successes >> 1);
                        fillCount = 4 + GameCanvas.randomBelow(laneCount);
                        maxPerStep = 5;
                        stepCount = 9;
                        break;
                    case 1:
                        maxKinds = 3;
                        laneCount = 16;
                        timeout = 20 - (successes >> 1);
                        fillCount = 4 + (1 + GameCanvas.randomBelow(successes + 6));
                        stepCount = 9;
                        maxPerStep = 8;
                        break;
                    case 2:
                        maxKinds = 5;
                        laneCount = 20;
                        timeout = 19 - (successes >> 1);
                        fillCount = 4 + (3 + GameCanvas.randomBelow(successes + 6));
                        stepCount = 7;
                        maxPerStep = 10;
                        break;
                    default:
                        break;
                }
                // The total is capped at maxPerStep times stepCount. Example at difficulty 0:
                // fillCount 4 + random(12) gives 4 to 15, well under the cap of 45.
                int total = Math.min(maxPerStep * stepCount, fillCount);
                int kindLimit = Math.min(maxKinds, 5);
                timeout = Math.max(15, timeout);
                stepIndex = 0;
                grid = new int[laneCount][stepCount];
                gridValues = new int[laneCount][1];
                for (int lane = 0; lane < laneCount; lane++) {
                    for (int step = 0; step < stepCount; step++) {
                        grid[lane][step] = 0;
                    }
                    gridValues[lane][0] = GameCanvas.randomBelow(kindLimit);
                }
                // fillLaneSlot loops until it lights a cell, so exactly total cells are lit.
                for (int k = 0; k < total; k++) {
                    for (boolean placed = false; !placed; placed = fillLaneSlot()) {
                        GameCanvas.randomBelow(laneCount);
                    }
                }
                revealing = false;
                idleTicks = 0;
                finished = false;
                answer = total;
                remainingCount = total;
                guess = Integer.MIN_VALUE;
                return;
            }
            // Scatters particles of two to four kinds and asks which kind is most common. The
            // kinds are dealt so that one kind tends to lead.
            case 15: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                int kindTotal = 2;
                particleCount = 5;
                int extraSpeed = 0;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        particleCount += (successes >> 1) * 2;
                        particleCount = Math.min(particleCount, 14);
                        break;
                    case 1:
                        particleCount = 7 + (successes >> 1) * 2;
                        extraSpeed = successes;
                        kindTotal = 3;
                        particleCount = Math.min(particleCount, 37);
                        break;
                    case 2:
                        particleCount = 10 + (successes << 1);
                        extraSpeed = successes * GameCanvas.selectedRank;
                        kindTotal = 4;
                        if (successes > 0) {
                            particleCount += successes + (successes >> 1);
                        }
                        break;
                    default:
                        break;
                }
                // The speed bonus is capped at 30 and the particle count at 42.
                int speedBonus = Math.min(extraSpeed, 30);
                int kindLimit = Math.min(kindTotal, 4);
                particleCount = Math.min(particleCount, 42);
                optionCount = kindLimit;
                particleKinds = new int[particleCount];
                kinds = new int[kindLimit];
                int[] kindCounts = new int[kindLimit];
                positions = new int[particleCount << 1];
                speeds = new int[particleCount << 1];
                drift = new int[particleCount << 1];
                for (int k = 0; k < kinds.length; k++) {
                    kinds[k] = k;
                }
                int startX = (BaseCanvas.screenWidth >> 1) - (panelWidth >> 1) + 20;
                int spriteHeight = itemSprites[0].height;
                int startY = 17 + itemSprites[0].width;
                int mostCommon = 0;
                int favored = GameCanvas.randomBelow(kindLimit);
                for (int p = 0; p < particleCount; p++) {
                    int swing = 3 + GameCanvas.randomBelow(20) + speedBonus;
                    // Horizontal swing is in 1/256 pixel and its sign is random. The vertical
                    // speed of 30 to 69 makes a particle sink about one pixel every four to eight
                    // ticks.
                    speeds[p << 1] = GameCanvas.divideFixed(swing << 8, 65536);
                    if (GameCanvas.randomBelow(2) == 1) {
                        speeds[p << 1] = -speeds[p << 1];
                    }
                    speeds[(p << 1) + 1] = GameCanvas.divideFixed(30 + GameCanvas.randomBelow(40) << 8, 65536);
                    positions[p << 1] = startX + speedBonus + GameCanvas.randomBelow(panelWidth - swing - speedBonus - 20 - spriteHeight);
                    positions[(p << 1) + 1] = startY + GameCanvas.randomBelow(panelHeight >> 1);
                    // If some kind trails the leader by exactly one, the last particle goes to the
                    // first leading kind so the lead widens; otherwise it takes a random kind.
                    if (p == particleCount - 1) {
                        boolean assigned = false;
                        int highest = 0;
                        int highestKind = 0;
                        for (int k = 0; k < kindCounts.length; k++) {
                            highest = Math.max(kindCounts[k], highest);
                        }
                        for (int k = 0; k < kindCounts.length; k++) {
                            if (kindCounts[k] == highest) {
                                highestKind = k;
                                break;
                            }
                        }
                        for (int k = 0; k < kindCounts.length; k++) {
                            if (kindCounts[k] == highest - 1) {
                                particleKinds[p] = kinds[highestKind];
                                assigned = true;
                                break;
                            }
                        }
                        if (!assigned) {
                            particleKinds[p] = kinds[GameCanvas.randomBelow(kindLimit)];
                        }
                    } else if (p < kinds.length) {
                        particleKinds[p] = kinds[p];
                    } else {
                        // With more than 10 particles, the favoured kind takes the particle while
                        // any other kind is within 2 of it, so it tends to stay at least 3 ahead.
                        boolean assigned = false;
                        if (particleCount > 10) {
                            for (int k = 0; k < kindLimit; k++) {
                                if (k != favored && Math.abs(kindCounts[favored] - kindCounts[k]) < 3) {
                                    assigned = true;
                                    particleKinds[p] = favored;
                                    break;
                                }
                            }
                        }
                        if (!assigned) {
                            particleKinds[p] = kinds[GameCanvas.randomBelow(kindLimit)];
                        }
                    }
                    for (int k = 0; k < kinds.length; k++) {
                        if (particleKinds[p] == kinds[k]) {
                            kindCounts[k]++;
                            break;
                        }
                    }
                    // The answer is the first kind with the highest count, so a tie goes to the
                    // lower index.
                    if (p == particleCount - 1) {
                        int highest = 0;
                        for (int k = 0; k < kindCounts.length; k++) {
                            highest = Math.max(kindCounts[k], highest);
                        }
                        for (int k = 0; k < kindCounts.length; k++) {
                            if (kindCounts[k] == highest) {
                                mostCommon = k;
                                break;
                            }
                        }
                    }
                }
                answer = mostCommon;
                finished = false;
                setMessage(GameCanvas.texts[225]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds rounds for the counted tiles, the sequence position, the code entry and the ordered
     * slots.
     */
    private void setupCategory1() {
        switch (gameMode) {
            case 1: {
                resetEntries();
                itemWidth = tileSprites[0].width;
                itemHeight = tileSprites[0].height;
                itemCount = 2;
                positions = new int[2];
                positions[0] = GameCanvas.randomBelow(2) == 0 ? 1 : -1;
                positions[1] = 0;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        itemCount = 2;
                        columnsCount = 2 + (successes >> 1);
                        rowCount = 2;
                        columnsCount = Math.min(6, columnsCount);
                        rowCount = Math.min(3, rowCount);
                        break;
                    case 1:
                        itemCount = 3;
                        columnsCount = 3 + (successes >> 1);
                        rowCount = 3 + successes / 8;
                        columnsCount = Math.min(6, columnsCount);
                        rowCount = Math.min(3, rowCount);
                        break;
                    case 2:
                        itemCount = 3 + (successes >> 2);
                        columnsCount = 4 + (successes >> 1);
                        rowCount = 3 + successes / 8;
                        columnsCount = Math.min(6, columnsCount);
                        rowCount = Math.min(4, rowCount);
                        break;
                    default:
                        break;
                }
                // The viewing time scales with the tile count and shrinks with successes, with a
                // minimum of 20. Example at difficulty 2 with 4 successes: 6 by 3 tiles and a pace
                // of 9 give 9 × 9 - 4 = 77 ticks.
                int pace = Math.max(6, 10 - (successes >> 2));
                timeout = (columnsCount * rowCount >> 1) * pace - successes;
                itemCount = Math.min(4, itemCount);
                timeout = Math.max(20, timeout);
                // The tile block is centred horizontally and on boardCenterY.
                tilesX = BaseCanvas.screenWidth - itemWidth * columnsCount >> 1;
                tilesY = boardCenterY - (itemHeight * rowCount >> 1);
                tileGrid = new Sprite[columnsCount * rowCount];
                targetIndex = GameCanvas.randomBelow(itemCount);
                matchCount = 0;
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                // Each tile takes a random kind. The last tile is forced to the target kind if
                // none matched, so answer is at least 1.
                for (int k = 0; k < columnsCount * rowCount; k++) {
                    int kind = GameCanvas.randomBelow(itemCount);
                    if (k == columnsCount * rowCount - 1 && matchCount == 0) {
                        kind = targetIndex;
                    }
                    tileGrid[k] = tileSprites[kind];
                    if (kind == targetIndex) {
                        matchCount++;
                    }
                }
                speed = 0;
                finished = false;
                idleTicks = 0;
                answer = matchCount;
                setMessage(GameCanvas.texts[236]);
                return;
            }
            case 3:
                setupSequence();
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                // The player is asked which item appeared at position targetIndex + 1.
                targetIndex = GameCanvas.randomBelow(secretCode.length);
                matchCount = 0;
                answer = secretCode[targetIndex];
                setMessage(GameCanvas.texts[219]);
                return;
            // requiredLength has to be set before setupSequence, which sizes secretCode from it.
            case 4:
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        requiredLength = 2 + (successes >> 1);
                        requiredLength = Math.min(requiredLength, 4);
                        break;
                    case 1:
                        requiredLength = 3 + (successes >> 1);
                        requiredLength = Math.min(requiredLength, 6);
                        break;
                    case 2:
                        requiredLength = 4 + (successes >> 1);
                        requiredLength = Math.min(requiredLength, 8);
                        break;
                    default:
                        break;
                }
                setupSequence();
                resetEntries();
                setMessage(GameCanvas.texts[230]);
                return;
            case 9: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                rowCount = 2;
                columnsCount = 2;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        rowCount = 2;
                        columnsCount = 2 + (successes >> 1);
                        rowCount = Math.min(2, rowCount);
                        columnsCount = Math.min(3, columnsCount);
                        timeout = 8 + columnsCount * rowCount;
                        break;
                    case 1:
                        rowCount = 2 + successes / 6;
                        columnsCount = 3 + (successes >> 2);
                        rowCount = Math.min(2, rowCount);
                        columnsCount = Math.min(4, columnsCount);
                        timeout = 8 + columnsCount * rowCount;
                        break;
                    case 2:
                        rowCount = 2;
                        columnsCount = 3 + successes / 3;
                        rowCount = Math.min(2, rowCount);
                        columnsCount = Math.min(4, columnsCount);
                        timeout = 8 + columnsCount * rowCount;
                        break;
                    default:
                        break;
                }
                slotValues = new int[rowCount * columnsCount];
                slotStates = new int[rowCount * columnsCount];
                Vector values = new Vector();
                // Slots hold the numbers 1 to rowCount × columnsCount in random order, and the
                // player must find them in ascending order starting from minValue.
                int first = Math.min(1, 50);
                for (int k = 0; k < rowCount * columnsCount; k++) {
                    values.addElement("" + (first + k));
                }
                minValue = Integer.parseInt((String) values.firstElement());
                maxValue = Integer.parseInt((String) values.lastElement());
                for (int k = 0; k < rowCount * columnsCount; k++) {
                    int pick = GameCanvas.randomBelow(values.size());
                    int value = Integer.parseInt((String) values.elementAt(pick));
                    slotValues[k] = value;
                    values.removeElementAt(pick);
                    slotStates[k] = 0;
                }
                answer = minValue;
                positions = new int[2];
                positions[0] = 0;
                positions[1] = 0;
                cursorIndex = 0;
                layoutSlots();
                finished = false;
                // Phase 5 waits briefly before the numbers are shown, as updateMemoryPhase steps
                // through.
                phase = 5;
                pendingCount = 0;
                slotFrame = 1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds rounds for the traced path, the fraction pieces, the missing shape and the two
     * shutters.
     */
    private void setupCategory3() {
        switch (gameMode) {
            case 2: {
                speed = 0;
                segmentProgress = 0;
                itemWidth = 0;
                itemHeight = 0;
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                optionCount = 4;
                int trailLength = 0;
                int reversed = GameCanvas.randomBelow(2);
                switch (GameCanvas.selectedRank) {
                    case 0:
                        optionCount = 3;
                        reversed = 0;
                        // Difficulty lowers the trail length from 20 to 2, and at difficulty 2 the
                        // path runs backwards.
                        trailLength = 20;
                        break;
                    case 1:
                        optionCount = 4;
                        reversed = 0;
                        trailLength = 10;
                        break;
                    case 2:
                        optionCount = 4;
                        reversed = 1;
                        trailLength = 2;
                        break;
                    default:
                        break;
                }
                if (++stepIndex >= shapeOrder.length) {
                    stepIndex = 0;
                }
                int shape = shapeOrder[stepIndex];
                finished = false;
                choices = new int[optionCount];
                positions = new int[2];
                Vector others = new Vector();
                for (int k = 1; k <= 10; k++) {
                    if (k != shape) {
                        others.addElement("" + k);
                    }
                }
                for (int k = 0; k < choices.length; k++) {
                    int pick = GameCanvas.randomBelow(others.size());
                    choices[k] = Integer.parseInt((String) others.elementAt(pick));
                    others.removeElementAt(pick);
                }
                int correct = GameCanvas.randomBelow(choices.length);
                choices[correct] = shape;
                answer = correct;
                offsets = new int[2];
                offsets[0] = BaseCanvas.screenWidth - 48 >> 1;
                offsets[1] = BaseCanvas.screenHeight - 48 >> 1;
                loadShapes();
                // Reverses the point pairs through a copy, so the item travels the outline in the
                // opposite direction.
                if (reversed == 1) {
                    int[] copy = new int[shapePoints.length];
                    int source = (copy.length >> 1) - 1;
                    int target = 0;
                    while (source >= 0) {
                        copy[target << 1] = shapePoints[source << 1];
                        copy[(target << 1) + 1] = shapePoints[(source << 1) + 1];
                        source--;
                        target++;
                    }
                    for (int k = 0; k < copy.length >> 1; k++) {
                        shapePoints[k << 1] = copy[k << 1];
                        shapePoints[(k << 1) + 1] = copy[(k << 1) + 1];
                    }
                }
                // -1 marks trail slots that drawTrail must not connect yet.
                trail = new int[trailLength << 1];
                for (int k = 0; k < trail.length; k++) {
                    trail[k] = -1;
                }
                // The item starts on a random segment and travels as many segments as the shape
                // has points, so it covers the whole outline once.
                stepsLeft = shapePoints.length >> 1;
                fromIndex = GameCanvas.randomBelow(stepsLeft - 1);
                toIndex = fromIndex + 1;
                setMessage(GameCanvas.texts[217]);
                return;
            }
            // Breaks a whole number target into pieces worth 0, 1, 1/2, 1/4 or 3/4 and asks the
            // player for the total.
            case 7: {
                answer = 0;
                guess = Integer.MIN_VALUE;
                resetEntries();
                int value = 0;
                Vector parts = new Vector();
                boolean forced = false;
                int maxPieces = 3;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        maxPieces = 4 + (successes >> 1);
                        itemCount = 1;
                        break;
                    case 1:
                        maxPieces = 4 + (successes >> 1);
                        itemCount = 2;
                        break;
                    case 2:
                        maxPieces = 5 + (successes >> 1);
                        itemCount = 4;
                        break;
                    default:
                        break;
                }
                timeout = 15 - Math.min(20, successes + 10);
                int pieceLimit = Math.min(12, maxPieces);
                // wanted comes from random(pieceLimit - 1), so the target is at least 1.
                int wanted = 1 + GameCanvas.randomBelow(pieceLimit - 1);
                itemCount = Math.min(itemCount, 4);
                int target = Math.min(12, wanted);
                boolean done = false;
                int nextKind = -1;
                // remaining amount in fixed point, 256 per unit
                int remaining = target << 8;
                // Each pass adds one piece: a random kind, or nextKind when the previous pass
                // chose the piece that exactly finishes the total.
                for (int k = 0; k < pieceLimit; k++) {
                    GameCanvas.randomBelow(itemCount);
                    int kind;
                    if (nextKind < 0) {
                        kind = 1 + GameCanvas.randomBelow(itemCount);
                    } else {
                        kind = nextKind;
                    }
                    // When target equals pieceLimit every piece is a whole. Once nothing remains,
                    // each remaining pass adds a zero piece.
                    if (target == pieceLimit) {
                        kind = 1;
                        forced = true;
                        parts.addElement("1");
                        done = true;
                        remaining = 0;
                    } else if (remaining <= 0) {
                        kind = 0;
                        forced = true;
                        parts.addElement("0");
                        done = true;
                        remaining = 0;
                    }
                    switch (kind) {
                        case 0:
                            value = 0;
                            break;
                        case 1:
                            value = 256;
                            break;
                        case 2:
                            value = HALF;
                            break;
                        case 3:
                            value = QUARTER;
                            break;
                        case 4:
                            value = THREE_QUARTERS;
                            break;
                        default:
                            break;
                    }
                    if (!done) {
                        if (remaining - value >= 0) {
                            // On the second-to-last pass, a piece is accepted only if at most one
                            // whole remains afterwards. nextKind is then set so that the last
                            // piece uses up the rest exactly.
                            if (k == pieceLimit - 2) {
                                if (remaining - value <= 256) {
                                    remaining -= value;
                                    parts.addElement("" + kind);
                                    if (remaining == 256) {
                                        nextKind = 1;
                                        continue;
                                    }
                                    if (remaining == HALF) {
                                        nextKind = 2;
                                        continue;
                                    }
                                    if (remaining == 0) {
                                        nextKind = 0;
                                        continue;
                                    }
                                    if (remaining == QUARTER) {
                                        nextKind = 3;
                                        continue;
                                    }
                                    if (remaining == THREE_QUARTERS) {
                                        nextKind = 4;
                                    }
                                    continue;
                                }
                            }
                            if (!forced) {
                                nextKind = -1;
                                remaining -= value;
                                parts.addElement("" + kind);
                            }
                        } else {
                            // A piece larger than what remains is refused, and the same position
                            // is drawn again.
                            k--;
                        }
                        value = 0;
                    }
                }
                // If value is still left after the loop, pieces are promoted: a half to a whole, a
                // quarter to a half, and three quarters to a whole. Promotion repeats until
                // nothing remains. Example: 1/4 left and one half piece: that piece becomes a
                // whole.
                if (remaining > 0) {
                    boolean settled = false;
                    while (!settled) {
                        for (int k = 0; k < parts.size(); k++) {
                            int part = Integer.parseInt((String) parts.elementAt(k));
                            if (part == 2) {
                                if (remaining - HALF >= 0) {
                                    remaining -= HALF;
                                    parts.setElementAt("1", k);
                                }
                            } else if (part == 3) {
                                if (remaining - QUARTER >= 0) {
                                    remaining -= QUARTER;
                                    parts.setElementAt("2", k);
                                }
                            } else if (part == 4 && remaining - QUARTER >= 0) {
                                remaining -= QUARTER;
                                parts.setElementAt("1", k);
                            }
                            if (remaining == 0) {
                                settled = true;
                                break;
                            }
                        }
                    }
                }
                // The pieces are shown in random order.
                pieces = new int[parts.size()];
                for (int k = 0; k < pieces.length; k++) {
                    if (!parts.isEmpty()) {
                        int pick = GameCanvas.randomBelow(parts.size());
                        pieces[k] = Integer.parseInt((String) parts.elementAt(pick));
                        parts.removeElementAt(pick);
                    }
                }
                itemWidth = iconSprites[0].width;
                answer = target;
                setMessage(GameCanvas.texts[222]);
                return;
            }
            // Scatters several shapes and offers choices from among them. The shape number kept
            // out of the shown set is placed in one choice slot, and that slot's index is the
            // answer.
            case 12: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                int shapeCount = 3;
                int maxSpeed = 0;
                optionCount = 3;
                itemWidth = 24;
                itemHeight = 24;
                int spacing = 24;
                int colorCount = 1;
                int movingCount = 0;
                switch (GameCanvas.selectedRank) {
                    case 0: {
                        int raw = 3 + (successes >> 2);
                        spacing = 24 - successes * 2;
                        shapeCount = Math.min(raw, 3);
                        colorCount = COLORS.length;
                        break;
                    }
                    case 1:
                        shapeCount = 3 + (successes >> 1);
                        maxSpeed = Math.min(512, GameCanvas.scaleFixed(QUARTER, successes << 2 << 8));
                        optionCount += successes >> 1;
                        spacing = 24 - successes * 2;
                        colorCount = COLORS.length;
                        movingCount = 2;
                        break;
                    case 2:
                        shapeCount = 4 + (successes >> 1);
                        maxSpeed = Math.min(768, GameCanvas.scaleFixed(QUARTER, successes << 2 << 8));
                        optionCount = 4;
                        spacing = 24 - successes * 2;
                        colorCount = COLORS.length;
                        movingCount = shapeCount;
                        break;
                    default:
                        break;
                }
                optionCount = Math.min(4, optionCount);
                int gap = Math.max(spacing, itemWidth >> 1);
                int count = Math.min(shapeCount, 7);
                // Shape numbers run from 2 to highestShape, which is at most 9, and the excluded
                // number is at most 8: 7 numbers are left to show, so count is capped at 7.
                int highestShape = Math.min(10 + successes, 9);
                choices = new int[optionCount];
                shapeOrder = new int[count];
                positions = new int[shapeOrder.length << 1];
                drift = new int[shapeOrder.length << 1];
                shapeColors = new int[shapeOrder.length];
                answer = 2 + successes + GameCanvas.randomBelow(highestShape - successes);
                answer = Math.min(answer, 8);
                Vector pool = new Vector();
                Vector shown = new Vector();
                for (int k = 2; k <= highestShape; k++) {
                    if (k != answer) {
                        pool.addElement("" + k);
                    }
                }
                for (int k = 0; k < shapeOrder.length; k++) {
                    int pick = GameCanvas.randomBelow(pool.size());
                    shapeOrder[k] = Integer.parseInt((String) pool.elementAt(pick));
                    shown.addElement("" + shapeOrder[k]);
                    pool.removeElementAt(pick);
                }
                for (int k = 0; k < choices.length; k++) {
                    int pick = GameCanvas.randomBelow(shown.size());
                    choices[k] = Integer.parseInt((String) shown.elementAt(pick));
                    shown.removeElementAt(pick);
                }
                int correct = GameCanvas.randomBelow(optionCount);
                choices[correct] = answer;
                answer = correct;
                loadShapes();
                shapeOutlines = new int[shapeOrder.length][];
                Vector data = new Vector();
                for (int k = 0; k < shapeOrder.length; k++) {
                    // Outlines are read unscaled and, like shapePoints, leave out the final value
                    // that readInts returns.
                    data = readInts("shape" + shapeOrder[k] + ".shp");
                    shapeOutlines[k] = new int[data.size() - 1];
                    for (int m = 0; m < shapeOutlines[k].length; m++) {
                        shapeOutlines[k][m] = Integer.parseInt((String) data.elementAt(m));
                    }
                }
                itemWidth = 24;
                itemHeight = 24;
                for (int k = 0; k < shapeOrder.length; k++) {
                    boolean placed = false;
                    while (!placed) {
                        // Shapes are placed at random inside the panel. Any place within gap
                        // pixels of a shape already placed is rejected.
                        int x = 2 + (BaseCanvas.screenWidth - panelWidth >> 1) + GameCanvas.randomBelow(panelWidth - itemWidth - 2);
                        int y = 18 + GameCanvas.randomBelow(panelHeight - offsetX - itemHeight);
                        if (k == 0) {
                            positions[k << 1] = x << 8;
                            positions[(k << 1) + 1] = y << 8;
                            placed = true;
                            continue;
                        }
                        boolean free = true;
                        for (int m = 0; m < shapeOrder.length; m++) {
                            int otherX = positions[m << 1] >> 8;
                            int otherY = positions[(m << 1) + 1] >> 8;
                            if (x <= otherX + gap && x + gap >= otherX && y <= otherY + gap && y + gap >= otherY) {
                                free = false;
                                break;
                            }
                        }
                        if (free) {
                            for (int m = 0; m < shapeOrder.length; m++) {
                                // A shape's slot is the first pair still at 0. This works because
                                // positions starts zeroed and shape 0 is placed directly.
                                if (positions[m << 1] == 0) {
                                    positions[m << 1] = x << 8;
                                    positions[(m << 1) + 1] = y << 8;
                                    placed = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The first movingCount shapes get random drift. At difficulty 0 all shapes share
                // one colour from COLORS.
                int moved = 0;
                int sharedColor = COLORS[GameCanvas.randomBelow(colorCount)];
                for (int k = 0; k < shapeOrder.length; k++) {
                    if (moved < movingCount) {
                        drift[k << 1] = GameCanvas.scaleFixed(256, GameCanvas.randomBelow(maxSpeed >> 8) << 8);
                        if (GameCanvas.randomBelow(2) == 1) {
                            drift[k << 1] = -drift[k << 1];
                        }
                        drift[(k << 1) + 1] = GameCanvas.scaleFixed(256, GameCanvas.randomBelow(maxSpeed >> 8) << 8);
                        if (GameCanvas.randomBelow(2) == 1) {
                            drift[(k << 1) + 1] = -drift[(k << 1) + 1];
                        }
                    }
                    if (GameCanvas.selectedRank == 0) {
                        shapeColors[k] = sharedColor;
                    } else {
                        shapeColors[k] = COLORS[GameCanvas.randomBelow(colorCount)];
                    }
                    moved++;
                }
                setMessage(GameCanvas.texts[225]);
                return;
            }
            // Fills two shutters with short symbol sequences. One side shows symbols the other
            // never uses, and the player picks that side.
            case 14: {
                answer = Integer.MIN_VALUE;
                guess = Integer.MIN_VALUE;
                shutterStates = new int[2];
                shutterHeights = new int[2];
                sequencePositions = new int[2];
                int symbolCount = 4;
                int sequenceLength = 4;
                switch (GameCanvas.selectedRank) {
                    case 0:
                        sequenceLength = Math.min(4, 4);
                        activeShutter = 2;
                        break;
                    case 1:
                        symbolCount = 5;
                        sequenceLength = Math.min(5, 5);
                        activeShutter = 2;
                        break;
                    case 2:
                        symbolCount = 6;
                        sequenceLength = Math.min(6, 6);
                        activeShutter = 2;
                        break;
                    default:
                        break;
                }
                symbolCount += 2;
                int length = Math.min(sequenceLength, 3);
                int poolSize = Math.min(symbolCount, 3);
                int[] symbols = new int[poolSize * 2];
                symbols[0] = 0;
                Vector pool = new Vector();
                // Draws distinct symbols from 1 to 6 for symbols[1..5]; symbols[0] stays 0, which
                // drawShutters shows as an empty slot.
                for (int k = 1; k < symbols.length; k++) {
                    boolean searching = true;
                    while (searching) {
                        int symbol = 1 + GameCanvas.randomBelow(6);
                        if (!pool.isEmpty()) {
                            boolean used = false;
                            for (int m = 0; m < pool.size(); m++) {
                                if (symbol == Integer.parseInt((String) pool.elementAt(m))) {
                                    used = true;
                                    break;
                                }
                            }
                            if (!used) {
                                pool.addElement("" + symbol);
                                searching = false;
                            }
                            continue;
                        }
                        pool.addElement("" + symbol);
                        searching = false;
                    }
                }
                for (int k = 1; k < symbols.length; k++) {
                    int pick = GameCanvas.randomBelow(pool.size());
                    symbols[k] = Integer.parseInt((String) pool.elementAt(pick));
                    pool.removeElementAt(pick);
                }
                int odd = GameCanvas.randomBelow(2);
                sequences = new int[2][];
                for (int k = 0; k < 2; k++) {
                    sequences[k] = new int[length];
                }
                pool.removeAllElements();
                int shared = 1 + GameCanvas.randomBelow(2);
                // The odd row collects symbols[length..] and is shuffled later. The other row
                // repeats the first symbols and fills its last shared positions at random from the
                // lower symbols. At difficulty 0 this can include 0.
                for (int row = 0; row < 2; row++) {
                    for (int k = 0; k < sequences[row].length; k++) {
                        if (row == odd) {
                            pool.addElement("" + symbols[length + k]);
                        } else if (k < length - shared) {
                            sequences[row][k] = symbols[1 + k];
                        } else if (GameCanvas.selectedRank != 0) {
                            sequences[row][k] = symbols[1 + GameCanvas.randomBelow(length - 1)];
                        } else {
                            sequences[row][k] = symbols[GameCanvas.randomBelow(length)];
                        }
                    }
                    shutterStates[row] = 0;
                    shutterHeights[row] = 0;
                    sequencePositions[row] = 0;
                }
                for (int k = 0; k < sequences[odd].length; k++) {
                    int pick = GameCanvas.randomBelow(pool.size());
                    sequences[odd][k] = Integer.parseInt((String) pool.elementAt(pick));
                    pool.removeElementAt(pick);
                }
                boolean empty = true;
                int other = odd == 0 ? 1 : 0;
                for (int k = 0; k < sequences[other].length; k++) {
                    if (sequences[other][k] > 0) {
                        empty = false;
                        break;
                    }
                }
                // If the other row came out all 0, one position gets symbols[1] so that row shows
                // something.
                if (empty) {
                    sequences[other][GameCanvas.randomBelow(sequences[other].length)] = symbols[1];
                }
                slotWidth = iconSprites[0].width;
                slotHeight = iconSprites[0].height;
                stepIndex = 0;
                finished = false;
                // Side 1 is the left shutter and side 2 the right one, matching the guesses set in
                // updateState.
                answer = odd + 1;
                setMessage(GameCanvas.texts[234]);
                break;
            }
            default:
                break;
        }
    }

    private void updateState() {
        // outer labels the state switch. A break outer skips the checkAnswer at the end of state
        // 1, while a plain break out of the gameMode switch reaches it.
        outer:
        switch (state) {
            case 0:
                switch (gameMode) {
                    case 0:
                        // State 0 runs each game's show phase and moves to input in state 1 once
                        // its time or condition is met, clearing keys so a held key is not read as
                        // an answer.
                        idleTicks++;
                        if (idleTicks > 5) {
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 1:
                        idleTicks++;
                        if (idleTicks > timeout) {
                            setMessage(GameCanvas.texts[229]);
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 2:
                        moveAlongPath();
                        tickDelay();
                        // The tracing game moves to input when the path is complete or key 16 is
                        // pressed, unless tickDelay has just ended the session.
                        if (state == 5 || !finished && !GameCanvas.keyPressedFlag(16)) {
                            break;
                        }
                        setMessage(GameCanvas.texts[231]);
                        finished = true;
                        state = 1;
                        GameCanvas.resetKeys();
                        idleTicks = 0;
                        return;
                    case 3:
                        updateSequence();
                        return;
                    case 4:
                        tickDelay();
                        collectInput();
                        // In gameMode 4 the first typed digit ends the display and is stored at
                        // its position in guessCode, unless tickDelay has just ended the session.
                        if (state != 5 && entryText.length() > 0) {
                            String last = entryText.charAt(entryText.length() - 1) + "";
                            guessCode[entryText.length() - 1] = Integer.parseInt(last);
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 5:
                        moveSpotlight();
                        tickDelay();
                        if (GameCanvas.keyPressedFlag(16)) {
                            finished = true;
                            state = 1;
                            setMessage(GameCanvas.texts[231]);
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 6:
                        updateDrop();
                        if (finished) {
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 7:
                        state = 1;
                        GameCanvas.resetKeys();
                        idleTicks = 0;
                        return;
                    case 8:
                        idleTicks++;
                        if (idleTicks > timeout) {
                            setMessage(GameCanvas.texts[229]);
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 9:
                        updateMemoryPhase();
                        if (finished) {
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 10:
                        idleTicks++;
                        updateMemoryPhase();
                        if (finished) {
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 11:
                        idleTicks++;
                        updateLanes();
                        if (finished) {
                            setMessage(GameCanvas.texts[228]);
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 12:
                        tickDelay();
                        if (GameCanvas.keyPressedFlag(16)) {
                            setMessage(GameCanvas.texts[232]);
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 13:
                        // For gameMode 13, swapGuess runs before input opens.
                        swapGuess();
                        state = 1;
                        GameCanvas.resetKeys();
                        idleTicks = 0;
                        return;
                    case 14:
                        idleTicks++;
                        updateShutters();
                        if (finished) {
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                    case 15:
                        idleTicks++;
                        updateParticles();
                        tickDelay();
                        // The particle display ends on key 16 or after 200 ticks, unless tickDelay,
                        // which runs the clock meanwhile, has just ended the session.
                        if (state == 5 || !GameCanvas.keyPressedFlag(16) && idleTicks <= 200) {
                            break;
                        }
                        state = 1;
                        setMessage(GameCanvas.texts[235]);
                        finished = true;
                        idleTicks = 0;
                        return;
                    default:
                        idleTicks++;
                        if (idleTicks > 50) {
                            state = 1;
                            GameCanvas.resetKeys();
                            idleTicks = 0;
                            return;
                        }
                        break;
                }
                break;
            case 1:
                idleTicks++;
                switch (gameMode) {
                    case 0:
                    case 1:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 13: {
                        phaseTimer++;
                        // Compares each typed digit with the same position of the answer's digits
                        // to detect a wrong prefix.
                        String expected = answer + "";
                        boolean wrong = false;
                        if (entryText.length() > 0) {
                            int checked = Math.min(expected.length(), entryText.length());
                            for (int k = 0; k < checked; k++) {
                                if (entryText.charAt(k) != expected.charAt(k)) {
                                    wrong = true;
                                }
                            }
                        }
                        // A correct value is accepted at once.
                        if (isAnswerCorrect()) {
                            if (gameMode == 13) {
                                swapGuess();
                            }
                            checkAnswer();
                            return;
                        }
                        // A wrong prefix is judged when phaseTimer reaches 2. collectInput resets
                        // phaseTimer on each digit, so the wrong digit is on screen for a tick
                        // first.
                        if (wrong && phaseTimer == 2) {
                            if (gameMode == 13) {
                                swapGuess();
                            }
                            checkAnswer();
                            return;
                        }
                        // guess follows the typed digits; an empty entry keeps Integer.MIN_VALUE,
                        // so nothing matches.
                        collectInput();
                        if (entryText.length() > 0) {
                            guess = Integer.parseInt(entryText);
                            return;
                        }
                        guess = Integer.MIN_VALUE;
                        break outer;
                    }
                    case 2:
                    case 5:
                    case 12:
                    case 15: {
                        boolean chosen = false;
                        // Key 4 picks choice 0 (left), key 8 choice 1 (right), key 1 choice 2
                        // (top) and key 2 choice 3 (bottom), as placed by LAYOUT_ORDER. Keys for
                        // options that are not present are ignored.
                        if (GameCanvas.keyPressedFlag(1) && optionCount >= 3) {
                            guess = 2;
                            chosen = true;
                        } else if (GameCanvas.keyPressedFlag(2) && optionCount == 4) {
                            guess = 3;
                            chosen = true;
                        } else if (GameCanvas.keyPressedFlag(8)) {
                            guess = 1;
                            chosen = true;
                        } else if (GameCanvas.keyPressedFlag(4)) {
                            guess = 0;
                            chosen = true;
                        }
                        GameCanvas.resetKeys();
                        // Both a right and a wrong pick end in checkAnswer; the correct path gets
                        // there through the call after the switch.
                        if (chosen) {
                            if (isAnswerCorrect()) {
                                break;
                            }
                            checkAnswer();
                            break outer;
                        }
                        return;
                    }
                    case 3: {
                        int pick = -1;
                        if (GameCanvas.keyPressedFlag(1)) {
                            pick = 1;
                        } else if (GameCanvas.keyPressedFlag(2) && optionCount > 3) {
                            pick = 3;
                        } else if (GameCanvas.keyPressedFlag(4)) {
                            pick = 0;
                        } else if (GameCanvas.keyPressedFlag(8)) {
                            pick = 2;
                        }
                        if (pick != -1) {
                            // In gameMode 3 a single pick decides the round.
                            guess = pick;
                            if (isAnswerCorrect()) {
                                break;
                            }
                            checkAnswer();
                            break outer;
                        }
                        return;
                    }
                    case 4: {
                        phaseTimer++;
                        String code = "";
                        for (int k = 0; k < secretCode.length; k++) {
                            code = code + secretCode[k] + "";
                        }
                        boolean wrong = false;
                        if (entryText.length() > 0) {
                            int checked = Math.min(code.length(), entryText.length());
                            for (int k = 0; k < checked; k++) {
                                if (code.charAt(k) != entryText.charAt(k)) {
                                    wrong = true;
                                }
                            }
                        }
                        // The code is judged once it matches or a typed digit differs from
                        // secretCode, so a single wrong digit ends the round.
                        if (isCodeMatched() || wrong && entryText.length() > 0) {
                            break;
                        }
                        collectInput();
                        if (entryText.length() > 0) {
                            String last = entryText.charAt(entryText.length() - 1) + "";
                            guessCode[entryText.length() - 1] = Integer.parseInt(last);
                            break outer;
                        }
                        return;
                    }
                    case 9:
                    case 10: {
                        int direction = -1;
                        if (GameCanvas.keyPressedFlag(1)) {
                            direction = 1;
                        } else if (GameCanvas.keyPressedFlag(2)) {
                            direction = 3;
                        } else if (GameCanvas.keyPressedFlag(4)) {
                            direction = 0;
                        } else if (GameCanvas.keyPressedFlag(8)) {
                            direction = 2;
                        } else if (GameCanvas.keyPressedFlag(16)) {
                            direction = 4;
                        }
                        GameCanvas.resetKeys();
                        // Keys 1, 2, 4 and 8 move the slot cursor, and key 16 selects the slot
                        // under it.
                        if (direction != -1) {
                            switch (direction) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    moveCursor(direction);
                                    break;
                                case 4:
                                    selectSlot();
                                    break;
                                default:
                                    break;
                            }
                        }
                        updateSlots();
                        // In gameMode 9 the round is won once answer has counted past maxValue;
                        // wrong picks there only flash and hide again.
                        if (gameMode == 9) {
                            if (answer == maxValue + 1) {
                                guess = answer;
                                break;
                            }
                            return;
                        }
                        // In gameMode 10 the first settled pick decides: the right slot sets guess
                        // to answer, and a wrong slot sets guess to -1.
                        boolean hit = false;
                        if (answer == guess) {
                            hit = true;
                        }
                        if (hit) {
                            checkAnswer();
                            return;
                        }
                        if (guess == -1) {
                            checkAnswer();
                        }
                        break outer;
                    }
                    case 14: {
                        int side = -1;
                        if (GameCanvas.keyPressedFlag(4)) {
                            side = 0;
                        } else if (GameCanvas.keyPressedFlag(8)) {
                            side = 2;
                        }
                        GameCanvas.resetKeys();
                        if (side != -1) {
                            // Key 4 answers the left side (1) and key 8 the right side (2).
                            switch (side) {
                                case 0:
                                    guess = 1;
                                    checkAnswer();
                                    return;
                                default:
                                    guess = 2;
                                    checkAnswer();
                                    return;
                            }
                        }
                        return;
                    }
                    default:
                        return;
                }
                checkAnswer();
                return;
            case 2:
                // During the verdict of gameMode 10, updateSlots keeps running so the picked slot
                // finishes its state change.
                switch (gameMode) {
                    case 10:
                        updateSlots();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the game for the current state. States 0 and 4 show the puzzle; states 1, 2 and 5 show
     * the input view, often with the typed digits after the question.
     */
    private void drawState(Graphics g) {
        switch (state) {
            case 0:
            case 4:
                switch (gameMode) {
                    case 0:
                        drawEquation(g);
                        break;
                    case 1:
                        drawTiles(g);
                        drawMessage(g, "");
                        break;
                    case 2:
                        drawTrail(g);
                        drawMessage(g, "");
                        break;
                    case 3:
                        drawChoices(g);
                        drawMessage(g, "");
                        break;
                    case 4: {
                        // Code digits climb in a staircase: each one is drawn a quarter of the
                        // digit height higher than the one before, around the panel centre.
                        int centerY = 17 + (panelHeight >> 1);
                        drawCodeBox(g);
                        drawMessage(g, "");
                        int digitHeight = GameFont.ascents[3];
                        int startX = BaseCanvas.screenWidth - GameFont.charWidths[3] * secretCode.length >> 1;
                        int startY = centerY + secretCode.length * (digitHeight >> 3);
                        for (int k = 0; k < secretCode.length; k++) {
                            GameFont.draw(3, g, secretCode[k] + "", startX + k * GameFont.charWidths[3],
                                    startY - k * (digitHeight / 4), 3);
                        }
                        break;
                    }
                    case 5:
                        drawSpotlight(g);
                        drawMessage(g, "");
                        break;
                    case 6:
                        drawDrop(g);
                        drawMessage(g, "");
                        break;
                    case 7:
                        drawPieces(g);
                        break;
                    case 8:
                        drawArrows(g);
                        break;
                    case 9:
                        drawSlots(g);
                        break;
                    case 10:
                        drawOverlay(g);
                        drawEntry(g);
                        drawSlots(g);
                        break;
                    case 11:
                        drawLanes(g);
                        break;
                    case 12:
                        drawShapes(g);
                        drawMessage(g, "");
                        break;
                    case 13:
                        break;
                    case 14:
                        drawShutters(g);
                        break;
                    case 15:
                        drawParticles(g);
                        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                        drawMessage(g, "");
                        break;
                    default:
                        break;
                }
                return;
            case 1:
            case 2:
            case 5:
                switch (gameMode) {
                    case 0:
                        drawEquation(g);
                        return;
                    case 1: {
                        Sprite target = iconSprites[targetIndex];
                        g.setColor(16777215);
                        int size = target.width + (target.width >> 1);
                        g.fillRoundRect(BaseCanvas.screenWidth - size >> 1, BaseCanvas.screenHeight - size >> 1, size, size, 8, 8);
                        g.setColor(8684164);
                        g.drawRoundRect(BaseCanvas.screenWidth - size >> 1, BaseCanvas.screenHeight - size >> 1, size, size, 8, 8);
                        target.draw(g, BaseCanvas.screenWidth - target.width >> 1,
                                (BaseCanvas.screenHeight - size >> 1) + (size >> 1) - (target.height >> 1));
                        drawMessage(g, " " + entryText);
                        return;
                    }
                    case 2:
                    case 5:
                        if (finished) {
                            drawPad(g);
                            drawShapeChoices(g);
                            drawMessage(g, "");
                            return;
                        }
                        if (state == 5 && gameMode == 5) {
                            drawSpotlight(g);
                            drawMessage(g, "");
                            return;
                        }
                        break;
                    case 3:
                        drawChoices(g);
                        drawMessage(g, "");
                        return;
                    case 4: {
                        int centerY = 17 + (panelHeight >> 1);
                        drawCodeBox(g);
                        GameFont.draw(3, g, entryText, BaseCanvas.screenWidth >> 1, centerY, 3);
                        // A one-pixel caret blinks every ten frames just after the centred typed
                        // text; shift binds looser than addition in its x position.
                        if (GameCanvas.frameCounter % 10 < 5) {
                            g.setColor(0);
                            g.fillRect((BaseCanvas.screenWidth >> 1)
                                            + (entryText.length() <= 0 ? 0
                                            : entryText.length() * GameFont.charWidths[3] + GameFont.charWidths[3] >> 1),
                                    centerY - (GameFont.heights[3] >> 1), 1, GameFont.heights[3]);
                            return;
                        }
                        break;
                    }
                    case 6:
                        drawBaskets(g);
                        drawMessage(g, " " + entryText);
                        return;
                    case 7:
                        drawPieces(g);
                        drawMessage(g, " " + entryText);
                        return;
                    case 8:
                        drawArrow(g, BaseCanvas.screenWidth >> 1, 17 + (panelHeight >> 1), chosenArrow);
                        drawMessage(g, " " + entryText);
                        return;
                    case 9:
                        drawSlots(g);
                        return;
                    case 10:
                        drawOverlay(g);
                        drawEntry(g);
                        drawSlots(g);
                        return;
                    case 11:
                        drawLanes(g);
                        drawMessage(g, " " + entryText);
                        return;
                    case 12:
                        drawPad(g);
                        drawShapeChoices(g);
                        drawMessage(g, "");
                        return;
                    case 13:
                        drawStacks(g);
                        drawMessage(g, " " + entryText);
                        return;
                    case 14:
                        drawShutters(g);
                        drawMessage(g, "");
                        return;
                    case 15:
                        if (finished) {
                            drawParticleChoices(g);
                            drawMessage(g, "");
                            return;
                        }
                        drawMessage(g, "");
                        drawParticles(g);
                        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the equation in the large font on a white band at y 58. The hidden part shows the
     * typed digits, or two spaces while nothing is typed.
     */
    private void drawEquation(Graphics g) {
        String shown = "  ";
        GameCanvas.drawBox(g, 0, 58 - GameFont.heights[3] / 2 - 3, BaseCanvas.screenWidth,
                GameFont.heights[3] + 6, 16777215);
        switch (hiddenIndex) {
            case 0:
                if (entryText.length() > 0) {
                    shown = entryText;
                }
                GameFont.draw(3, g, shown + OPERATORS[operatorIndex] + "" + operands[1] + "=" + resultValue,
                        BaseCanvas.screenWidth >> 1, 58, 3);
                return;
            case 1:
                if (entryText.length() > 0) {
                    shown = entryText;
                }
                GameFont.draw(3, g, "" + operands[0] + OPERATORS[operatorIndex] + "" + shown + "=" + resultValue,
                        BaseCanvas.screenWidth >> 1, 58, 3);
                return;
            case 2:
                if (entryText.length() > 0) {
                    shown = entryText;
                }
                GameFont.draw(3, g, "" + operands[0] + OPERATORS[operatorIndex] + "" + operands[1] + "=" + shown,
                        BaseCanvas.screenWidth >> 1, 58, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the current shape, doubled and moved to offsets, except in gameMode 12. Then it loads
     * one outline per choice at 24 by 24 and moves each onto its pad side through offsetShape.
     */
    private void loadShapes() {
        Vector data = readInts("shape" + shapeOrder[stepIndex] + ".shp");
        if (gameMode != 12) {
            // The final value read is left out of the point list.
            shapePoints = new int[data.size() - 1];
            for (int k = 0; k < shapePoints.length; k++) {
                shapePoints[k] = Integer.parseInt((String) data.elementAt(k)) * 2;
            }
            for (int k = 0; k < shapePoints.length >> 1; k++) {
                shapePoints[k << 1] += offsets[0];
                shapePoints[(k << 1) + 1] += offsets[1];
            }
        }
        shapeLines = new int[optionCount][];
        itemWidth = 24;
        itemHeight = 24;
        for (int k = 0; k < optionCount; k++) {
            data = readInts("shape" + choices[k] + ".shp");
            shapeLines[k] = new int[data.size()];
            for (int m = 0; m < shapeLines[k].length; m++) {
                shapeLines[k][m] = Integer.parseInt((String) data.elementAt(m));
            }
            offsetShape(shapeLines[k], LAYOUT_ORDER[k]);
        }
    }

    /**
     * Reads big-endian ints until readInt throws at the end of the data, then returns what it has
     * read as decimal strings. The exception ends the loop, so a short file simply yields fewer
     * values.
     */
    private static Vector readInts(String name) {
        Vector values = new Vector();
        byte[] data = Resources.getFile(name);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            // read until the end of the data ends the loop
            while (true) {
                int value = input.readInt();
                values.addElement("" + value);
            }
        } catch (Exception exception) {
            return values;
        }
    }

    /**
     * Puts the shape file numbers in their listed order into shapeOrder and sets stepIndex to 0 for
     * the first increment in setupCategory0 or setupCategory3.
     */
    private void initShapeOrder() {
        stepIndex = 0;
        shapeOrder = new int[SHAPE_IDS.length];
        for (int k = 0; k < shapeOrder.length; k++) {
            shapeOrder[k] = SHAPE_IDS[k];
        }
    }

    /**
     * Moves the traced item along the current segment and records the position in the trail.
     * segmentProgress is a percentage of the segment, and the step is a hundredth of the segment's
     * length. The difficulty adds 4, 6 or 8 percent per tick, so a segment takes 25, 17 or 13
     * ticks. When stepsLeft runs out, finished is set.
     */
    private void moveAlongPath() {
        int dx = shapePoints[toIndex << 1] - shapePoints[fromIndex << 1];
        int dy = shapePoints[(toIndex << 1) + 1] - shapePoints[(fromIndex << 1) + 1];
        int stepX;
        if (dx != 0) {
            stepX = GameCanvas.divideFixedSafe(dx << 8, 25600);
        } else {
            stepX = 0;
        }
        int stepY;
        if (dy != 0) {
            stepY = GameCanvas.divideFixedSafe(dy << 8, 25600);
        } else {
            stepY = 0;
        }
        int increment = 0;
        switch (GameCanvas.selectedRank) {
            case 0:
                increment = 4;
                break;
            case 1:
                increment = 6;
                break;
            case 2:
                increment = 8;
                break;
            default:
                break;
        }
        segmentProgress += increment;
        if (segmentProgress >= 100) {
            toIndex++;
            fromIndex++;
            stepsLeft--;
            // Indices wrap, so a path can start on any segment and still close the outline.
            if (toIndex >= shapePoints.length >> 1) {
                toIndex = 0;
            }
            if (fromIndex >= shapePoints.length >> 1) {
                fromIndex = 0;
            }
            if (stepsLeft <= 0) {
                finished = true;
                return;
            }
            segmentProgress = 0;
        }
        int x = shapePoints[fromIndex << 1] + (GameCanvas.scaleFixed(stepX, segmentProgress << 8) >> 8);
        int y = shapePoints[(fromIndex << 1) + 1] + (GameCanvas.scaleFixed(stepY, segmentProgress << 8) >> 8);
        positions[0] = x;
        positions[1] = y;
        // Shifts the trail back one pair, dropping the oldest, before storing the newest position
        // at the front.
        for (int k = (trail.length >> 1) - 1; k > 0; k--) {
            trail[k << 1] = trail[k - 1 << 1];
            trail[(k << 1) + 1] = trail[(k - 1 << 1) + 1];
        }
        trail[0] = x;
        trail[1] = y;
    }

    /**
     * Joins consecutive trail positions with lines and skips pairs not yet recorded, then draws
     * the item centred on its position.
     */
    private void drawTrail(Graphics g) {
        g.setColor(16777215);
        for (int k = 0; k < trail.length >> 1; k++) {
            if (k + 1 < trail.length >> 1 && trail[k << 1] != -1 && trail[k + 1 << 1] != -1) {
                g.drawLine(trail[k << 1], trail[(k << 1) + 1], trail[k + 1 << 1], trail[(k + 1 << 1) + 1]);
            }
        }
        itemSprites[0].draw(g, positions[0] - (itemSprites[0].width >> 1), positions[1] - (itemSprites[0].height >> 1));
    }

    /**
     * Moves outline points onto one side of the 90-pixel pad: side 0 right, 1 below, 2 left, 3
     * top. The 28-pixel terms centre the 24-pixel shape in the space beside the pad buttons.
     */
    private void offsetShape(int[] points, int side) {
        switch (side) {
            case 0:
                for (int k = 0; k < points.length >> 1; k++) {
                    points[k * 2] += (BaseCanvas.screenWidth >> 1) + 45 - (28 + itemWidth >> 1) - 2;
                    points[k * 2 + 1] += 29 + (90 - itemHeight >> 1);
                }
                return;
            case 1:
                for (int k = 0; k < points.length >> 1; k++) {
                    points[k * 2] += BaseCanvas.screenWidth - itemWidth >> 1;
                    points[k * 2 + 1] += 119 - (28 + itemHeight >> 1) + 1;
                }
                break;
            case 2:
                for (int k = 0; k < points.length >> 1; k++) {
                    points[k * 2] += (BaseCanvas.screenWidth >> 1) - 45 + (28 - itemWidth >> 1) + 2;
                    points[k * 2 + 1] += 29 + (90 - itemHeight >> 1);
                }
                return;
            case 3:
                for (int k = 0; k < points.length >> 1; k++) {
                    points[k * 2] += BaseCanvas.screenWidth - itemWidth >> 1;
                    points[k * 2 + 1] += 29 + (28 - itemHeight >> 1) - 2;
                }
                return;
            default:
                break;
        }
    }

    private static void drawOutline(Graphics g, int[] points, int color) {
        int next = 0;
        g.setColor(color);
        for (int k = 0; k < points.length >> 1; k++) {
            if (k == (points.length >> 1) - 1) {
                next = 0;
            } else {
                next++;
            }
            g.drawLine(points[k << 1], points[(k << 1) + 1], points[next << 1], points[(next << 1) + 1]);
        }
    }

    /**
     * Puts an arrow of the given kind into a random empty cell, trying again until one is found;
     * it always returns true.
     */
    private boolean placeArrow(int kind) {
        GameCanvas.randomBelow(columnsCount - 1);
        boolean placed = false;
        while (!placed) {
            int col = GameCanvas.randomBelow(columnsCount);
            int row = GameCanvas.randomBelow(rowCount);
            if (grid[row][col] < 0) {
                grid[row][col] = kind;
                gridValues[row][col] = kind;
                placed = true;
            }
        }
        return true;
    }

    /**
     * Draws the arrow grid clipped to the panel. Moving arrows drift outward horizontally in
     * proportion to their speed and idleTicks: left-half columns move left and the others right.
     * Each arrow also bobs vertically along a sine of idleTicks.
     */
    private void drawArrows(Graphics g) {
        int gridHeight = (rowCount - 1) * (iconSprites[0].height + 3);
        int gridWidth = (columnsCount - 1) * (iconSprites[0].width + 3);
        int top = 17 + (panelHeight - gridHeight >> 1);
        int left = BaseCanvas.screenWidth - gridWidth >> 1;
        int swayX = 0;
        int index = 0;
        g.setClip(BaseCanvas.screenWidth - panelWidth >> 1, 18, panelWidth, panelHeight);
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnsCount; c++) {
                if (gridValues[r][c] >= 0) {
                    int sway = GameCanvas.scaleFixed(GameCanvas.divideFixed(speeds[index] << 8, 65536), idleTicks << 8);
                    int bob = GameCanvas.scaleFixed(GameCanvas.sinOf(GameCanvas.scaleFixed(
                            GameCanvas.divideFixed(speeds[index] << 2 << 8, 65536), idleTicks << 3 << 8) >> 8), 512);
                    switch (GameCanvas.selectedRank) {
                        case 0:
                        case 1:
                            if (c < columnsCount >> 1) {
                                swayX = -sway;
                                break;
                            }
                            swayX = sway;
                            break;
                        case 2:
                            if (c < columnsCount >> 1) {
                                swayX = -sway;
                                break;
                            }
                            swayX = sway;
                            break;
                        default:
                            break;
                    }
                    drawArrow(g, left + c * (iconSprites[0].width + 3) + (iconSprites[0].width + 3 >> 1)
                                    - (iconSprites[0].width >> 1) + (swayX >> 8),
                            top + r * (iconSprites[0].height + 3) + (bob >> 8), gridValues[r][c]);
                    index++;
                }
            }
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Draws the arrow's backing icon and then the arrow of the given kind, both centred on x,y.
     */
    private void drawArrow(Graphics g, int x, int y, int kind) {
        iconSprites[0].draw(g, x - (iconSprites[0].width >> 1), y - (iconSprites[0].height >> 1));
        itemSprites[kind].draw(g, x - (itemSprites[kind].width >> 1), y - (itemSprites[kind].height >> 1));
    }

    private void setPosition(int x, int y) {
        positions[0] = x;
        positions[1] = y;
    }

    /**
     * Hides the shape outline except under the spotlight sprite: it fills the area, draws the
     * outline, then covers everything above, left of, right of and below the sprite's rectangle
     * before drawing the sprite.
     */
    private void drawSpotlight(Graphics g) {
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setColor(16777215);
        g.fillRect(0, areaTop, BaseCanvas.screenWidth, BaseCanvas.screenHeight - areaTop);
        drawOutline(g, shapePoints, 0);
        g.setColor(0);
        g.setClip(0, areaTop, BaseCanvas.screenWidth, areaHeight);
        g.fillRect(0, areaTop, BaseCanvas.screenWidth, positions[1] - areaTop);
        g.fillRect(0, positions[1], positions[0], itemSprites[0].height);
        g.fillRect(positions[0] + itemSprites[0].width, positions[1],
                BaseCanvas.screenWidth - (positions[0] + itemSprites[0].width), itemSprites[0].height);
        g.fillRect(0, positions[1] + itemSprites[0].height, BaseCanvas.screenWidth,
                BaseCanvas.screenHeight - (positions[1] + itemSprites[0].height));
        itemSprites[0].draw(g, positions[0], positions[1]);
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Moves the spotlight between path points with easing. Speed grows by 0.6 per tick up to 7,
     * and the whole part of speed is added to the percentage progress of the segment. At the end
     * of a segment speed drops to 0, and after a full lap higher difficulties shuffle the path
     * again.
     */
    private void moveSpotlight() {
        int dx = pathPoints[toIndex][0] - pathPoints[fromIndex][0];
        int dy = pathPoints[toIndex][1] - pathPoints[fromIndex][1];
        int stepX;
        if (dx != 0) {
            stepX = GameCanvas.divideFixedSafe(dx << 8, 25600);
        } else {
            stepX = 0;
        }
        int stepY;
        if (dy != 0) {
            stepY = GameCanvas.divideFixedSafe(dy << 8, 25600);
        } else {
            stepY = 0;
        }
        if (speed < 1792) {
            speed += GameCanvas.divideFixedSafe(1536, 2560);
        }
        segmentProgress += speed >> 8;
        if (segmentProgress >= 100) {
            toIndex++;
            fromIndex++;
            if (toIndex >= pathPoints.length) {
                toIndex = 0;
            }
            if (fromIndex >= pathPoints.length) {
                fromIndex = 0;
                switch (GameCanvas.selectedRank) {
                    case 1:
                    case 2:
                        shufflePath(pathOrder);
                        for (int k = 0; k < pathPoints.length; k++) {
                            int point = pathOrder[k];
                            pathPoints[k][0] = shapePoints[point << 1] - (itemSprites[0].width >> 1);
                            pathPoints[k][1] = shapePoints[(point << 1) + 1] - (itemSprites[0].height >> 1);
                        }
                        break;
                    default:
                        break;
                }
            }
            segmentProgress = 0;
            speed = 0;
        }
        int x = pathPoints[fromIndex][0] + (GameCanvas.scaleFixed(stepX, segmentProgress << 8) >> 8);
        setPosition(x, pathPoints[fromIndex][1] + (GameCanvas.scaleFixed(stepY, segmentProgress << 8) >> 8));
    }

    /**
     * Fills order from index 1 with random point indices, drawing again whenever a value equals
     * the one before it; index 0 keeps its previous value.
     */
    private void shufflePath(int[] order) {
        for (int k = 1; k < order.length; k++) {
            int point = GameCanvas.randomBelow(shapePoints.length >> 1);
            if (k > 0) {
                while (point == order[k - 1]) {
                    point = GameCanvas.randomBelow(shapePoints.length >> 1);
                }
            }
            order[k] = point;
        }
    }

    private void drawShapeChoices(Graphics g) {
        for (int k = 0; k < optionCount; k++) {
            drawOutline(g, shapeLines[k], 0);
        }
    }

    /**
     * Makes a column of identical falling sprites, one per item in the group.
     */
    private void prepareGroup(int group) {
        fallingSprites = new Sprite[counts[group]];
        for (int k = 0; k < fallingSprites.length; k++) {
            fallingSprites[k] = itemSprites[0];
        }
    }

    /**
     * Drops the current group straight down at speed / 256 pixels per tick (4 with speed 1024),
     * above its basket's column. Once drawDrop counts every item past the basket line, the next
     * group starts from the top.
     */
    private void updateDrop() {
        if (!allDropped) {
            positions[0] = BaseCanvas.screenWidth - counts.length * itemWidth - counts.length * 2 >> 1;
            positions[0] += groupIndex * itemWidth + groupIndex * 2 + (itemWidth >> 1);
            positions[1] += speed >> 8;
        }
        // matchCount is only recomputed by drawDrop, so the drop advances to the next group only
        // when paints happen between updates.
        if (matchCount >= fallingSprites.length && !allDropped) {
            groupIndex++;
            if (groupIndex >= counts.length) {
                allDropped = true;
            } else {
                positions[1] = areaTop - itemSprites[0].height;
                prepareGroup(groupIndex);
            }
        }
        if (allDropped) {
            finished = true;
        }
    }

    /**
     * Draws the falling items stacked 3 pixels apart. Items that have passed 10 pixels below the
     * basket line are not drawn but counted in matchCount. The baskets follow; after the drop the
     * hidden group's basket is left out.
     */
    private void drawDrop(Graphics g) {
        int left = BaseCanvas.screenWidth - counts.length * (itemWidth + 2) >> 1;
        int basketY = (BaseCanvas.screenHeight - itemHeight >> 1) + 20;
        g.setClip(0, 17, BaseCanvas.screenWidth, BaseCanvas.screenHeight - progressBar.height);
        matchCount = 0;
        if (!allDropped) {
            for (int k = 0; k < fallingSprites.length; k++) {
                if (positions[1] - k * (fallingSprites[k].height + 3) < basketY + 10) {
                    fallingSprites[k].draw(g, positions[0] - (fallingSprites[k].height >> 1),
                            positions[1] - k * (fallingSprites[k].height + 3));
                } else {
                    matchCount++;
                }
            }
        }
        for (int k = 0; k < counts.length; k++) {
            if (!allDropped) {
                iconSprites[0].draw(g, left + k * itemWidth + k * 2, basketY + 7);
            } else if (k != hiddenGroup) {
                iconSprites[0].draw(g, left + k * itemWidth + k * 2, basketY + 7);
            }
        }
    }

    /**
     * Draws the baskets in input state, leaving out the hidden group's basket so the player must
     * recall it.
     */
    private void drawBaskets(Graphics g) {
        int left = BaseCanvas.screenWidth - counts.length * itemWidth - counts.length * 2 >> 1;
        int basketY = (BaseCanvas.screenHeight - itemHeight >> 1) + 20;
        for (int k = 0; k < counts.length; k++) {
            if (k != hiddenGroup) {
                iconSprites[0].draw(g, left + k * itemWidth + k * 2, basketY + 7);
            }
        }
    }

    /**
     * Draws the tile grid clipped to the panel from the top-left corner that setupCategory1
     * centred.
     */
    private void drawTiles(Graphics g) {
        g.setClip(BaseCanvas.screenWidth - panelWidth >> 1, 17, panelWidth, clipHeight);
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnsCount; c++) {
                tileGrid[r * columnsCount + c].draw(g, tilesX + c * itemWidth, tilesY + r * itemHeight);
            }
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Draws each piece as its icon frame: kind 0 uses frame 0, 1 uses frame 4, 2 frame 2, 3 frame
     * 1 and 4 frame 3. Six pieces fit per row, and a second row starts at y 70.
     */
    private void drawPieces(Graphics g) {
        int x = 17;
        int y = 40;
        for (int k = 0; k < pieces.length; k++) {
            switch (pieces[k]) {
                case 0:
                    iconSprites[0].draw(g, x, y);
                    break;
                case 1:
                    iconSprites[4].draw(g, x, y);
                    break;
                case 2:
                    iconSprites[2].draw(g, x, y);
                    break;
                case 3:
                    iconSprites[1].draw(g, x, y);
                    break;
                case 4:
                    iconSprites[3].draw(g, x, y);
                    break;
                default:
                    break;
            }
            x += itemWidth + 9;
            if (k == 5) {
                y = 70;
                x = 17;
            }
        }
    }

    /**
     * Works out the screen position of every slot. A rectangular grid is the default. gameMode 9
     * above difficulty 0 uses a triangle when there are 6 or 10 slots, with row n holding n slots;
     * 6 slots give rows of 1, 2 and 3.
     */
    private void layoutSlots() {
        offsets = new int[rowCount * columnsCount << 1];
        itemWidth = iconSprites[0].width;
        itemHeight = iconSprites[0].height;
        int total = rowCount * columnsCount;
        int left = BaseCanvas.screenWidth - columnsCount * (itemWidth + 2) >> 1;
        int top = 17 + (panelHeight - rowCount * (itemHeight + 2) >> 1);
        if (total != 6 && total != 10 || GameCanvas.selectedRank == 0 || gameMode != 9) {
            triangleLayout = 0;
            rowLengths = new int[rowCount];
            int index = 0;
            for (int r = 0; r < rowCount; r++) {
                rowLengths[r] = columnsCount;
                for (int c = 0; c < columnsCount; c++) {
                    offsets[index << 1] = left + c * (itemWidth + 2);
                    offsets[(index << 1) + 1] = top + r * (itemHeight + 2);
                    index++;
                }
            }
            return;
        }
        // triangular layout: row n holds n slots
        triangleLayout = 1;
        int rowSize = 1;
        int counted = 0;
        int rows = 0;
        // Counts triangular rows until their sizes add up to total; for example, 10 slots give 4
        // rows.
        for (int k = 0; k < total; k++) {
            for (int m = 0; m < rowSize; m++) {
                counted++;
            }
            rowSize++;
            if (counted == total) {
                rows = k + 1;
                break;
            }
        }
        rowLengths = new int[rows];
        int length = 1;
        int index = 0;
        int rowTop = 17 + (panelHeight - rows * (itemHeight + 2) >> 1);
        for (int r = 0; r < rows; r++) {
            int rowLeft = BaseCanvas.screenWidth - length * (itemWidth + 2) >> 1;
            for (int c = 0; c < length; c++) {
                offsets[index << 1] = rowLeft + c * (itemWidth + 2);
                offsets[(index << 1) + 1] = rowTop + r * (itemHeight + 2);
                index++;
            }
            rowLengths[r] = length;
            length++;
        }
    }

    /**
     * Settles picked slots. A right pick is shown, and in gameMode 9 the next number becomes the
     * target; in gameMode 10 it sets guess and shows the full equation. A wrong pick sets guess to
     * -1. In gameMode 9 it is then hidden again after 10 more ticks, freeing its pending place.
     */
    private void updateSlots() {
        for (int k = 0; k < rowCount * columnsCount; k++) {
            switch (slotStates[k]) {
                case 2:
                    slotFrame = 0;
                    if (slotValues[k] == answer) {
                        slotStates[k] = 1;
                        if (gameMode == 9) {
                            answer++;
                            phaseTimer++;
                            pendingCount--;
                            break;
                        }
                        guess = answer;
                        entryText = "" + operands[0] + OPERATORS[operatorIndex] + operands[1] + "=" + answer;
                        break;
                    }
                    slotStates[k] = 3;
                    guess = -1;
                    phaseTimer = 0;
                    break;
                case 3:
                    if (gameMode == 9) {
                        phaseTimer++;
                        if (phaseTimer > 10) {
                            slotStates[k] = 12;
                        }
                    }
                    break;
                case 12:
                    slotStates[k] = 0;
                    pendingCount--;
                    slotFrame = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the cursor one slot in a direction: 0 left, 1 up, 2 right, 3 down. It first finds the
     * cursor's row and 1-based column by walking rowLengths. Rectangular grids wrap within the row
     * or column. Example for 2 by 3 with the cursor at 1: up wraps to 6 - 3 + 1 = 4.
     */
    private void moveCursor(int direction) {
        int counted = 0;
        int row = 0;
        int column = 0;
        for (int r = 0; r < rowLengths.length; r++) {
            column = 0;
            for (int c = 0; c < rowLengths[r]; c++) {
                counted++;
                if (counted == cursorIndex + 1) {
                    column = c + 1;
                    break;
                }
            }
            if (counted == cursorIndex + 1) {
                row = r;
                break;
            }
        }
        switch (direction) {
            case 0:
                // In the triangle, moving left from column 1 wraps to the row's end; a row of one
                // slot does not move.
                if (triangleLayout == 1) {
                    if (rowLengths[row] > 1) {
                        if (column - 2 < 0) {
                            cursorIndex += rowLengths[row] - 1;
                            return;
                        }
                        cursorIndex--;
                        return;
                    }
                    break;
                }
                if (--cursorIndex < row * columnsCount) {
                    cursorIndex = row * columnsCount + (columnsCount - 1);
                }
                break;
            case 1:
                // In the triangle, moving up from the top row jumps to the start of the bottom
                // row; otherwise the column decides whether the cursor drops back by the shorter
                // or the longer row length.
                if (triangleLayout == 1) {
                    if (row - 1 >= 0) {
                        if (column <= rowLengths[row] >> 1) {
                            cursorIndex -= rowLengths[row - 1];
                            return;
                        }
                        cursorIndex -= rowLengths[row];
                        return;
                    }
                    cursorIndex = rowCount * columnsCount - rowLengths[rowLengths.length - 1];
                    return;
                }
                if (cursorIndex - rowLengths[row] < 0) {
                    cursorIndex = rowCount * columnsCount - rowLengths[row] + (column - 1);
                    return;
                }
                cursorIndex -= rowLengths[row];
                return;
            case 2:
                if (triangleLayout == 1) {
                    if (column >= rowLengths[row]) {
                        cursorIndex -= rowLengths[row] - 1;
                        return;
                    }
                    cursorIndex++;
                    return;
                }
                if (++cursorIndex >= row * columnsCount + columnsCount) {
                    cursorIndex = row * columnsCount;
                    return;
                }
                break;
            case 3:
                if (triangleLayout == 1) {
                    if (row + 1 < rowLengths.length) {
                        if (column <= rowLengths[row] >> 1) {
                            cursorIndex += rowLengths[row];
                            return;
                        }
                        cursorIndex += rowLengths[row + 1];
                        return;
                    }
                    cursorIndex = 0;
                    return;
                }
                if (cursorIndex + rowLengths[row] >= columnsCount * rowCount) {
                    cursorIndex = column - 1;
                    return;
                }
                cursorIndex += rowLengths[row];
                return;
            default:
                break;
        }
    }

    /**
     * Draws the slots. In state 1 a white square marks the cursor. In state 0 every slot uses
     * frame slotFrame; later, slots that are picked or revealed use frame 0. Numbers appear
     * while phase is 0 or 1, or on slots in states 1 to 3.
     */
    private void drawSlots(Graphics g) {
        int frame = 1;
        if (state == 1) {
            int x = offsets[cursorIndex << 1];
            int y = offsets[(cursorIndex << 1) + 1];
            g.setColor(16777215);
            g.fillRect(x - 2, y - 2, itemWidth + 4, itemHeight + 4);
        }
        for (int k = 0; k < rowCount * columnsCount; k++) {
            if (state == 0) {
                frame = slotFrame;
            } else {
                switch (slotStates[k]) {
                    case 0:
                        frame = 1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 12:
                        frame = 0;
                        break;
                    default:
                        break;
                }
            }
            iconSprites[frame].draw(g, offsets[k << 1], offsets[(k << 1) + 1]);
            if (phase <= 1 || slotStates[k] >= 1 && slotStates[k] < 12) {
                GameFont.draw(0, g, slotValues[k] + "", offsets[k << 1] + (itemWidth >> 1) + 1,
                        offsets[(k << 1) + 1] + (itemHeight >> 1), 3);
            }
        }
    }

    /**
     * Draws the typed equation in the large font. Without an overlay, its left edge is where the
     * complete equation would start if centred, so the text types out in place.
     */
    private void drawEntry(Graphics g) {
        if (overlay != null) {
            GameFont.draw(3, g, entryText, 50, textY + 14, 6);
            return;
        }
        String equation = "" + operands[0] + OPERATORS[operatorIndex] + operands[1] + "=" + answer;
        GameFont.draw(3, g, entryText, BaseCanvas.screenWidth - GameFont.width(3, equation) >> 1, textY + 14, 6);
    }

    /**
     * Marks the slot under the cursor as picked when it is hidden and fewer than two picks are
     * waiting.
     */
    private void selectSlot() {
        if (pendingCount >= 2) {
            return;
        }
        if (slotStates[cursorIndex] == 0) {
            positions[0] = cursorIndex;
            positions[1] = cursorIndex;
            slotStates[cursorIndex] = 2;
            pendingCount++;
        }
    }

    private void drawOverlay(Graphics g) {
        if (overlay != null) {
            overlay.draw(g, 0, 132);
        }
    }

    /**
     * Runs the show-and-hide sequence of the slot games. Phase 5 waits 8 ticks, phase 4 leads into
     * phase 0, phase 0 shows the numbers for timeout ticks, phase 1 keeps them for 16 more, and
     * phase 2 ends the show with finished set. In gameMode 10, phase 3 first types the equation a
     * part every ten ticks.
     */
    private void updateMemoryPhase() {
        switch (phase) {
            case 0:
                slotFrame = 0;
                phaseTimer++;
                if (phaseTimer == timeout) {
                    phase = 1;
                    phaseTimer = 0;
                    return;
                }
                break;
            case 1:
                phaseTimer++;
                if (phaseTimer >= 16) {
                    slotFrame = 1;
                    phase = 2;
                    return;
                }
                break;
            case 2:
            case 4:
                slotFrame = 1;
                phaseTimer = 0;
                if (phase == 4) {
                    phase = 0;
                    return;
                }
                finished = true;
                return;
            case 3:
                // the equation is typed out step by step
                phaseTimer++;
                switch (phaseTimer) {
                    case 10:
                        entryText = "" + operands[0];
                        return;
                    case 20:
                        entryText = "" + operands[0] + OPERATORS[operatorIndex];
                        return;
                    case 30:
                        entryText = "" + operands[0] + OPERATORS[operatorIndex] + operands[1];
                        return;
                    case 40:
                        entryText = "" + operands[0] + OPERATORS[operatorIndex] + operands[1] + "=";
                        return;
                    case 45:
                        phase = 0;
                        phaseTimer = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                phaseTimer++;
                if (phaseTimer >= 8) {
                    phase = 4;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Alternates between lighting the current step for timeout ticks and a dark pause of waitDelay
     * ticks. Lit cells are taken from remainingCount as each step ends. Empty steps are skipped,
     * one per tick. When nothing remains, a 10-tick pause clears the grid and sets finished.
     */
    private void updateLanes() {
        int filled = 0;
        for (int lane = 0; lane < laneCount; lane++) {
            if (grid[lane][stepIndex] > 0) {
                filled++;
            }
            if (lane == laneCount - 1 && filled == 0 && stepIndex + 1 < stepCount) {
                stepIndex++;
            }
        }
        if (filled >= 0) {
            if (revealing) {
                if (idleTicks >= timeout) {
                    if (remainingCount > 0) {
                        for (int lane = 0; lane < laneCount; lane++) {
                            if (grid[lane][stepIndex] != 0) {
                                remainingCount--;
                            }
                        }
                    }
                    if (remainingCount <= 0) {
                        waitDelay = 10;
                        remainingCount = 0;
                    }
                    stepIndex++;
                    if (stepIndex >= stepCount) {
                        stepIndex = stepCount - 1;
                    }
                    idleTicks = 0;
                    revealing = false;
                    return;
                }
            } else if (idleTicks >= waitDelay) {
                if (remainingCount == 0) {
                    for (int lane = 0; lane < laneCount; lane++) {
                        for (int step = 0; step < stepCount; step++) {
                            grid[lane][step] = 0;
                        }
                    }
                    finished = true;
                    return;
                }
                revealing = true;
                idleTicks = 0;
            }
        }
    }

    /**
     * Draws the lanes as 14-pixel squares, four per row from y 31. A cell is lit only while
     * revealing and set in the current step.
     */
    private void drawLanes(Graphics g) {
        itemWidth = 14;
        itemHeight = 14;
        int left = BaseCanvas.screenWidth - 4 * itemWidth >> 1;
        int col = 0;
        int row = 0;
        for (int lane = 0; lane < laneCount; lane++) {
            if (grid[lane][stepIndex] != 0 && revealing) {
                g.setColor(16381447);
            } else {
                g.setColor(1722984);
            }
            g.fillRect(left + col * itemWidth, 31 + row * (itemHeight + 1), itemWidth, itemHeight);
            g.setColor(0);
            g.drawRect(left + col * itemWidth, 31 + row * (itemHeight + 1), itemWidth, itemHeight);
            if (++col >= 4) {
                col = 0;
                row++;
            }
        }
    }

    /**
     * Lights one cell in the first step that has fewer lit lanes than a random limit up to
     * maxPerStep. The lane is random, and if it is already lit in that step the attempt starts
     * over.
     */
    private boolean fillLaneSlot() {
        boolean filled = false;
        boolean done = false;
        while (!done) {
            boolean found = false;
            int step = -1;
            int lane = GameCanvas.randomBelow(laneCount);
            int limit = 1 + GameCanvas.randomBelow(maxPerStep);
            for (int k = 0; k < stepCount; k++) {
                int used = 0;
                for (int m = 0; m < laneCount; m++) {
                    if (grid[m][k] > 0) {
                        used++;
                    }
                }
                if (used < limit) {
                    found = true;
                    step = k;
                    break;
                }
            }
            if (found) {
                for (int k = 0; k < stepCount; k++) {
                    if (grid[lane][k] == 0 && k == step) {
                        grid[lane][k] = 1;
                        done = true;
                        filled = true;
                        break;
                    }
                }
            }
        }
        return filled;
    }

    /**
     * Fills each shape's outline moved to its position (stored in 1/256 pixel) in its colour, then
     * traces a white edge three times at small offsets to thicken it.
     */
    private void drawShapes(Graphics g) {
        for (int k = 0; k < shapeOrder.length; k++) {
            int[] xs = new int[shapeOutlines[k].length >> 1];
            int[] ys = new int[shapeOutlines[k].length >> 1];
            for (int m = 0; m < xs.length; m++) {
                xs[m] = shapeOutlines[k][m << 1] + (positions[k << 1] >> 8);
                ys[m] = shapeOutlines[k][(m << 1) + 1] + (positions[(k << 1) + 1] >> 8);
            }
            g.setColor(shapeColors[k]);
            PolygonRenderer.fill(g, xs, 0, ys, 0);
            int[] outline = new int[shapeOutlines[k].length];
            for (int m = 0; m < outline.length >> 1; m++) {
                outline[m << 1] = xs[m] - 1;
                outline[(m << 1) + 1] = ys[m];
            }
            drawOutline(g, outline, 16777215);
            for (int m = 0; m < outline.length >> 1; m++) {
                outline[m << 1] = xs[m];
                outline[(m << 1) + 1] = ys[m];
            }
            drawOutline(g, outline, 16777215);
            for (int m = 0; m < outline.length >> 1; m++) {
                outline[m << 1] = xs[m] - 1;
                outline[(m << 1) + 1] = ys[m] + 1;
            }
            drawOutline(g, outline, 16777215);
        }
    }

    /**
     * Writes guess into the empty part of the chosen stack and then puts -1 back, so the stack
     * ends unchanged.
     */
    private void swapGuess() {
        int slot = -1;
        if (guess > 0) {
            for (int k = 0; k < stackValues[stackIndex].length; k++) {
                if (stackValues[stackIndex][k] == -1) {
                    slot = k;
                    stackValues[stackIndex][k] = guess;
                    break;
                }
            }
        }
        if (guess > 0) {
            stackValues[stackIndex][slot] = -1;
        }
    }

    /**
     * Splits total into parts.length parts. Each part before the last is 1 to total - 1 and is
     * kept only if something stays left; otherwise it stays 0. The last part takes the rest, so
     * the parts always add up to total. Example: total 15 with two parts, where a first draw of 6
     * leaves 9 for the second.
     */
    private static void splitValue(int total, int[] parts) {
        int left = total;
        for (int k = 0; k < parts.length; k++) {
            if (k == parts.length - 1) {
                parts[k] = left;
            } else {
                int part = 1 + GameCanvas.randomBelow(total - 1);
                if (left - part > 0) {
                    left -= part;
                    parts[k] = part;
                }
            }
        }
    }

    /**
     * Draws the two stacks side by side about the screen centre, offset by -44 and 12, from a
     * common base line.
     */
    private void drawStacks(Graphics g) {
        blockWidth = 3 * blockSprites[0].width;
        drawStack(g, 0, -44, 17 + BaseCanvas.screenHeight >> 1);
        drawStack(g, 1, 12, 17 + BaseCanvas.screenHeight >> 1);
    }

    /**
     * Draws a stack from the bottom up. Values under 10 share a row two at a time; larger values,
     * or a single value that would otherwise sit alone, take a full row. The missing part is drawn
     * at answer's size, with its label left to drawBlock.
     */
    private void drawStack(Graphics g, int stack, int offset, int y) {
        int inRow = 0;
        boolean wide = false;
        for (int k = 0; k < stackValues[stack].length; k++) {
            int value = stackValues[stack][k];
            boolean hidden = false;
            if (stackValues[stack][k] == -1) {
                value = answer;
                hidden = true;
            }
            if (value > 0) {
                if (k == stackValues[stack].length - 1 && inRow == 0) {
                    wide = true;
                } else if (k + 1 < stackValues[stack].length && inRow == 0 && stackValues[stack][k + 1] == 0) {
                    wide = true;
                }
                if (value < 10 && !wide) {
                    if (value > 0 && value < 10) {
                        drawBlock(g, value, (BaseCanvas.screenWidth >> 1) + offset + (33 - 2 * blockWidth >> 1) + (blockWidth >> 1)
                                + inRow * blockWidth, y, hidden);
                        if (++inRow >= 2) {
                            inRow = 0;
                            y -= blockSprites[0].height;
                        }
                    }
                } else {
                    drawBlock(g, value, (BaseCanvas.screenWidth >> 1) + offset + 16, y, hidden);
                    y -= blockSprites[0].height;
                }
            }
        }
    }

    /**
     * Draws a block of a left cap, middle pieces and a right cap, centred on x. Values up to 9 get
     * one middle piece, 10 to 29 three, 30 to 99 four, and 100 or more one. The hidden block's
     * label is the player's guess during input and verdict and is blank otherwise.
     */
    private void drawBlock(Graphics g, int value, int x, int y, boolean hidden) {
        int segments = 1;
        Sprite[] parts = this.blockSprites;
        int blockHeight = this.blockSprites[0].height;
        if (value >= 10 && value < 20) {
            segments = 3;
        } else if (value >= 20 && value < 30) {
            segments = 3;
        } else if (value >= 30 && value < 100) {
            segments = 4;
        }
        int totalWidth = parts[0].width * 2 + segments * parts[0].width;
        if (state == 1 || state == 2 || state == 5) {
            x -= totalWidth >> 1;
            parts[0].draw(g, x, y);
            for (int k = 0; k < segments; k++) {
                parts[1].draw(g, x + (k + 1) * this.blockSprites[0].width, y);
            }
            parts[2].draw(g, x + (segments + 1) * this.blockSprites[0].width, y);
        }
        String label = "" + value;
        if (hidden) {
            label = "";
        }
        if (state == 2 && hidden) {
            label = "" + guess;
        } else if (state == 1 && hidden && guess > 0) {
            label = "" + guess;
        }
        GameFont.draw(0, g, label, x + (totalWidth >> 1) + 1, y + (blockHeight - GameFont.heights[0] >> 1) + 2 - 3, 17);
    }

    /**
     * Runs each shutter through a cycle: state 0 covers the slot, 1 uncovers it by 3 to 5 pixels
     * per tick, 3 turns straight to closing, and 2 covers it again. A full cover moves on to the
     * next symbol. When both sequences are done, finished is set and both slots are covered.
     */
    private void updateShutters() {
        // The shift binds looser than the addition, so the step is (3 + difficulty) pixels in
        // 1/256 units.
        int step = 3 + GameCanvas.selectedRank << 8;
        int first = activeShutter == 2 ? 0 : activeShutter;
        for (int k = first; k < shutterStates.length; k++) {
            if (sequencePositions[k] < sequences[k].length) {
                switch (shutterStates[k]) {
                    case 0:
                        shutterHeights[k] = slotHeight << 8;
                        shutterStates[k] = 1;
                        break;
                    case 1:
                        shutterHeights[k] -= step;
                        if (shutterHeights[k] >> 8 <= 0) {
                            shutterStates[k] = 3;
                        }
                        break;
                    case 2:
                        shutterHeights[k] += step;
                        if (shutterHeights[k] >> 8 >= slotHeight) {
                            shutterStates[k] = 0;
                            if (sequencePositions[k] < sequences[k].length) {
                                sequencePositions[k]++;
                            }
                            if (sequencePositions[k] >= sequences[k].length) {
                                switch (activeShutter) {
                                    case 0:
                                        activeShutter = 1;
                                        break;
                                    case 1:
                                        activeShutter = 0;
                                        break;
                                    default:
                                        break;
                                }
                                shutterStates[k] = 0;
                            }
                        }
                        break;
                    case 3:
                        shutterStates[k] = 2;
                        shutterHeights[k] = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        finished = false;
        int complete = 0;
        for (int k = 0; k < shutterStates.length; k++) {
            if (sequencePositions[k] >= sequences[k].length) {
                complete++;
            }
        }
        if (complete == sequences.length) {
            finished = true;
            shutterHeights[0] = slotHeight << 8;
            shutterHeights[1] = slotHeight << 8;
        }
    }

    /**
     * Draws each side's current symbol, then the black cover from the top at the shutter's height.
     * In input the two buttons are shown below, and after a pick only the chosen side's button
     * remains.
     */
    private void drawShutters(Graphics g) {
        for (int k = 0; k < sequences.length; k++) {
            if (sequencePositions[k] < sequences[k].length && sequences[k][sequencePositions[k]] != 0) {
                iconSprites[sequences[k][sequencePositions[k]] - 1].drawAnchored(g,
                        32 + k * (slotWidth + 10) + (slotWidth >> 1), 52 + (slotHeight >> 1), 3);
            }
            g.setColor(0);
            g.fillRect(32 + k * (slotWidth + 10), 52, slotWidth, shutterHeights[k] >> 8);
        }
        int leftX = 32 + (slotWidth >> 1) - (buttonSprites[0].width >> 1);
        int rightX = 32 + slotWidth + 10 + (slotWidth >> 1) - (buttonSprites[0].width >> 1);
        int buttonY = 52 + slotHeight + buttonSprites[0].height;
        if (state != 0) {
            if (guess == 1) {
                buttonSprites[0].draw(g, leftX, buttonY);
                return;
            }
            if (guess == 2) {
                buttonSprites[1].draw(g, rightX, buttonY);
                return;
            }
            buttonSprites[0].draw(g, leftX, buttonY);
            buttonSprites[1].draw(g, rightX, buttonY);
        }
    }

    /**
     * Sets each particle's horizontal offset from its swing times the sine of three times
     * idleTicks, and adds its vertical speed to the accumulated drop. Every 30 ticks a swing wider
     * than 3 shrinks by 1, so the motion calms down over time.
     */
    private void updateParticles() {
        for (int k = 0; k < particleCount; k++) {
            // horizontal swing follows a sine wave, vertical drift accumulates
            drift[k << 1] = GameCanvas.scaleFixed(speeds[k << 1],
                    GameCanvas.sinOf(GameCanvas.scaleFixed(idleTicks << 8, 768) >> 8) << 8);
            drift[(k << 1) + 1] += speeds[(k << 1) + 1];
            if (idleTicks % 30 == 0) {
                if (speeds[k << 1] > GameCanvas.divideFixed(3, 256)) {
                    speeds[k << 1] -= GameCanvas.divideFixed(1, 256);
                } else if (speeds[k << 1] < -GameCanvas.divideFixed(3, 256)) {
                    speeds[k << 1] += GameCanvas.divideFixed(1, 256);
                }
            }
        }
    }

    /**
     * Draws every particle at its start position plus its drift, clipped to the panel.
     */
    private void drawParticles(Graphics g) {
        g.setClip(BaseCanvas.screenWidth - panelWidth >> 1, 18, panelWidth, clipHeight);
        for (int k = 0; k < particleCount; k++) {
            itemSprites[particleKinds[k]].draw(g, positions[k << 1] + (drift[k << 1] >> 8),
                    positions[(k << 1) + 1] + (drift[(k << 1) + 1] >> 8));
        }
    }

    /**
     * Draws the answer pad with the particle kinds at its sides: kind 0 left, 1 right, and, when
     * present, 2 on top and 3 below, matching the keys updateState reads.
     */
    private void drawParticleChoices(Graphics g) {
        drawPad(g);
        itemSprites[0].draw(g, (BaseCanvas.screenWidth - 90 >> 1) + 11 - (itemSprites[0].width >> 1), 74 - (itemSprites[0].height >> 1));
        itemSprites[1].draw(g, (BaseCanvas.screenWidth >> 1) + 45 - 11 - (itemSprites[0].width >> 1), 74 - (itemSprites[0].height >> 1));
        if (kinds.length >= 3) {
            itemSprites[2].draw(g, BaseCanvas.screenWidth - itemSprites[0].width >> 1, 40 - (itemSprites[0].height >> 1) - 2);
        }
        if (kinds.length >= 4) {
            itemSprites[3].draw(g, BaseCanvas.screenWidth - itemSprites[0].width >> 1, 108 - (itemSprites[0].height >> 1));
        }
    }

    /**
     * Draws the 90-pixel framed pad from y 28 and the four buttons around the point 74, where the
     * choices are placed.
     */
    private void drawPad(Graphics g) {
        int centerX = BaseCanvas.screenWidth >> 1;
        drawFramedRect(g, BaseCanvas.screenWidth - 90 >> 1, 28, 90, 90, 16777215, 8684164);
        buttonSprites[0].draw(g, centerX - (buttonSprites[0].width + (buttonSprites[2].height >> 1)), 74 - (buttonSprites[0].height >> 1));
        buttonSprites[1].draw(g, centerX + (buttonSprites[2].height >> 1), 74 - (buttonSprites[1].height >> 1));
        buttonSprites[2].draw(g, centerX - (buttonSprites[2].width >> 1), 74 - buttonSprites[2].height);
        buttonSprites[3].draw(g, centerX - (buttonSprites[3].width >> 1), 74);
    }

    /**
     * Draws the rounded box behind the code; it grows by 3 pixels per code item from 50 and is
     * centred in the panel.
     */
    private void drawCodeBox(Graphics g) {
        int size = 50 + secretCode.length * 3;
        int top = 17 + (panelHeight - size >> 1);
        g.setColor(16777215);
        g.fillRoundRect(BaseCanvas.screenWidth - size >> 1, top, size, size, 8, 8);
        g.setColor(8684164);
        g.drawRoundRect(BaseCanvas.screenWidth - size >> 1, top, size, size, 8, 8);
    }
}
