/**
 * Runs the per-tick logic of a puzzle board that plays a sequence of levels, each with its own
 * timed show phase followed by an answer phase. update is the single entry point: it first handles
 * the skip keys and the shared gameState phases (answering, result, paused, restart wait, ending),
 * then dispatches on mode and, inside that, on level to a level-specific handler. Most level
 * handlers end by setting gameState to 1, clearing input and resetting animFrame, which hands
 * control to the answer-reading branch on the next tick. That branch compares the player's input
 * with the expected value and calls evaluateResult. setupLevel must run before a level starts,
 * because it loads the level's time budget and resets gameState to 0.
 */
public final class BoardPanel {

    /**
     * Selects the outer branch in update: 0 to 3 share one set of per-level handlers, 5 handles
     * levels 16 and 17, 8 only calls updateState, and any other value does nothing after the
     * shared phase logic.
     */
    private int mode;
    private int level;
    /**
     * Delay chosen each tick by update: 4 normally, 2 while paused, 12 in state 4 and 0 in state
     * 5.
     */
    public int frameDelay;

    /**
     * Counts ticks inside the current shared phase and is reset to 0 whenever a phase advances, so
     * thresholds such as 20, 40 or 2 are counted from the last reset.
     */
    private int frameCounter;

    /**
     * Incremented instead of missedCount after a solved round, and overwritten from solveTargets
     * when the second skip key is used.
     */
    private int solvedCount;

    private int missedCount;
    private int roundCount;
    private boolean solved;
    /**
     * Phase shared by every level: 0 runs the level's show logic, 1 reads the answer, 2 plays the
     * result, 3 is the paused state that blocks the skip keys, 4 waits for a restart and 5 counts
     * down to endSession.
     */
    public static int gameState;

    /**
     * Countdown value loaded from timeBudget by setupLevel.
     */
    private int ticksLeft;

    /**
     * Per-level time budget chosen by setupLevel; levels outside 0 to 15 keep whatever value was
     * set before.
     */
    private int timeBudget;

    /**
     * Incremented on every tick regardless of state; state 4 restarts the level only on the tick
     * when it reaches exactly 50.
     */
    private int flashCount;

    /**
     * Digits the player has typed so far, compared character by character against the expected
     * value and parsed into playerAnswer or answers.
     */
    private String answerText;

    public static boolean inGame;

    private int boardHeight;
    private Sprite cardsModel;

    private Sprite[] actors;

    private int frames;

    private SpriteStrip[] blocks;

    private int textTop;

    private int shownScore;

    private int gapX;

    private int gapY;

    private int baseY2;

    private int starRank;

    private int fixedScore;

    private int resultPercent;

    /**
     * Expected digit sequence for level 4; its entries are concatenated into a string to compare
     * against answerText.
     */
    private int[] digits;

    /**
     * Typed digits for level 4, stored at the index of the last character typed, so the digit
     * typed at position 3 lands in index 2.
     */
    private int[] answers;

    private SpriteStrip[] answerSprites;

    private int cursorX;

    private int choiceCount;

    /**
     * Expected value for the answer phase; levels 9 and 10 compare it against maxValue + 1 or
     * playerAnswer after updateCellStates.
     */
    private int currentValue;

    /**
     * The player's chosen answer: a parsed number, a choice index from 0 to 3, Integer.MIN_VALUE
     * when nothing is typed, and -1 is checked as a special case on level 10.
     */
    private int playerAnswer;

    /**
     * Fill amount in fixed point with 8 fractional bits; level 16 ends its show phase when the
     * whole part reaches 12.
     */
    private int fillProgress;

    private int pickY;

    private int baseY;

    /**
     * Ticks spent in the current level phase, reset to 0 every time a level hands over to the
     * answer phase.
     */
    private int animFrame = 0;

    private int cellWidth;

    private int hiddenCount;

    private int lane;

    private int[] columns;

    /**
     * One x, y pair per path stop for level 5, rebuilt from coords in the order given by order and
     * offset by half the answer sprite's size.
     */
    private int[][] points;

    /**
     * Index of the start point of the segment being walked; it wraps to 0 at the end of the path.
     */
    private int queueHead;

    /**
     * Index of the end point of the segment being walked, always kept one ahead of queueHead with
     * the same wrap.
     */
    private int endIndex;

    /**
     * Number of segments level 2 still has to walk; when it drops to 0 the walk is finished.
     */
    private int pairCount;

    private int[] order;

    /**
     * Step speed in fixed point with 8 fractional bits, rebuilt from 0 at every new segment.
     */
    private int speed;

    /**
     * Trail of recent positions stored as interleaved x, y pairs, with the newest pair at indices
     * 0 and 1.
     */
    private int[] trail;

    /**
     * Progress along the current segment, from 0 up to 100, at which point the walk moves to the
     * next segment.
     */
    private int segmentProgress;

    private boolean finished;

    /**
     * Two-slot scratch holding x and y of the moving item on levels 2 and 6, and the cursor cell
     * on levels 9 and 10.
     */
    private int[] positions;

    /**
     * Path points stored flat as x at index 2k and y at index 2k + 1, so the array holds
     * coords.length / 2 points.
     */
    private int[] coords;

    private boolean allDone;

    /**
     * Column being filled on level 6; allDone is set once it passes the last column.
     */
    private int dragX;
    private SpriteStrip[] buttonSprites;

    private static int screenHalfWidth;
    private int maxValue;

    /**
     * Per-cell mark state on levels 9 and 10: 0 means free, and the mark key sets 2.
     */
    private int[] cellStates;

    private int cursorIndex;

    /**
     * Same values as scoreSlots except for the last two entries, which are 5 here and 7 there.
     */
    public static final int[] levelModes = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};
    /**
     * Identity order of the 18 slots, 0 through 17.
     */
    public static final int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    public static final int[] scoreSlots = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};


    public static String[] labelsA;
    public static String[] labelsB;
    public static String[] helpTexts2;

    private GameCanvas game;
    private SpriteStrip bgSprite;
    private SpriteStrip boardSprite;
    private SpriteStrip bannerSprite;

    /**
     * Sets the time budget of the current level and puts the state machine
     * back to its first state.
     */
    public final void setupLevel() {
        // Clears the vertical offset that state 1 grows by 60 per tick while inGame is set.
        gapY = 0;
        switch (level) {
            case 0:
                timeBudget = 500;
                break;
            case 1:
                timeBudget = 300;
                break;
            case 2:
                timeBudget = 960;
                break;
            case 3:
                timeBudget = 300;
                break;
            case 4:
                timeBudget = 900;
                break;
            case 5:
                timeBudget = 675;
                break;
            case 6:
                timeBudget = 100;
                break;
            case 7:
                timeBudget = 500;
                break;
            case 8:
                timeBudget = 300;
                break;
            case 9:
                timeBudget = 900;
                break;
            case 10:
                timeBudget = 100;
                break;
            case 11:
                timeBudget = 150;
                break;
            case 12:
                timeBudget = 800;
                break;
            case 13:
                timeBudget = 800;
                break;
            case 14:
                timeBudget = 105;
                break;
            case 15:
                timeBudget = 450;
                break;
            default:
                break;
        }
        // the countdown starts from the level's budget
        ticksLeft = timeBudget;
        frameDelay = 4;
        gameState = 0;
    }

    /** One tick of the board's logic. */
    public final void update() {
        flashCount++;
        frameDelay = 4;
        // the two skip keys end the round, except while paused or on level 17
        if (gameState == 3 || !GameCanvas.isInputReady()) {
            // not interruptible here
        } else if (level == 17) {
            // level 17 does not allow interruption
        } else if (GameCanvas.isPressed(4096)) {
            GameCanvas.clearInput();
            finishRound();
        } else if (GameCanvas.isPressed(16384)) {
            GameCanvas.clearInput();
            // The second skip key sets solvedCount to the target in solveTargets at the canvas cursor
            // before ending the round.
            solvedCount = solveTargets[GameCanvas.cursorRow][GameCanvas.cursorCol];
            finishRound();
        }
        switch (gameState) {
            // Outside a game the answer phase also consumes the time budget; inside a game it only
            // scrolls gapY by 60 per tick.
            case 1:
                if (!inGame) {
                    tickTimer();
                    break;
                }
                gapY += 60;
                break;
            // paused: no logic, only the counter runs
            case 3:
                // The faster delay and the counter still run, but no level logic does, because the
                // level handlers act only in states 0 and 1.
                frameDelay = 2;
                frameCounter++;
                break;
            case 2:
                // first tick of this phase starts the music
                if (frameCounter == 1 && !inGame) {
                    if (solved) {
                        Prefs.playSound(3, 4);
                        GameCanvas.musicTrack = 4;
                    } else {
                        Prefs.playSound(3, 5);
                        GameCanvas.musicTrack = 5;
                        Prefs.setDelay(500);
                    }
                }
                frameCounter++;
                int resultDone = 0;
                // Ends the result phase after 21 ticks, or after 4 ticks when the cursor row is
                // 16: with frameCounter 4 and cursorRow 16 both conditions of the second test
                // hold.
                if (frameCounter > 20 || (GameCanvas.cursorRow == 16 && frameCounter > 3)) {
                    resultDone = 1;
                }
                if (resultDone != 0) {
                    frameCounter = 0;
                    GameCanvas.clearInput();
                    // Inside a game, level 16 ends the whole round here instead of counting an
                    // attempt and starting the next round.
                    if (inGame && level == 16) {
                        finishRound();
                        return;
                    }
                    // Only one of solvedCount and missedCount grows per round, chosen by whether the
                    // round was solved, while roundCount counts every round.
                    if (solved) {
                        solvedCount++;
                    } else {
                        missedCount++;
                    }
                    roundCount++;
                    nextRound();
                }
                break;
            case 4:
                // The restart waits for the tick-wide flashCount to hit 50; setupLevel then sets
                // gameState to 0.
                frameDelay = 12;
                if (flashCount == 50) {
                    setupLevel();
                }
                break;
            case 5:
                frameCounter++;
                // After 40 ticks in this state the session ends; frameCounter is reset first so
                // the count does not carry over.
                frameDelay = 0;
                if (frameCounter >= 40) {
                    frameCounter = 0;
                    GameCanvas.clearInput();
                    endSession();
                }
                break;
            default:
                break;
        }
        // The label lets answer branches leave the whole dispatch at once and skip the shared
        // evaluateResult call that follows the level switch.
        modeSwitch:
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3: {
                switch (gameState) {
                    // running the level
                    case 0:
                        switch (level) {
                            case 0:
                                animFrame++;
                                if (animFrame > 5) {
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            case 1:
                                animFrame++;
                                // Level 1 shows its message and moves on once animFrame passes
                                // cursorX.
                                if (animFrame > cursorX) {
                                    wrapText(GameCanvas.messages[260]);
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            case 2: {
                                // Segment vector from the current start point to the end point,
                                // read from the interleaved coords array.
                                int dx = coords[endIndex << 1] - coords[queueHead << 1];
                                int dy = coords[(endIndex << 1) + 1] - coords[(queueHead << 1) + 1];
                                // Components are shifted left by 8 into fixed point, and a zero
                                // component skips the randomRange call and stays 0.
                                int velX = dx != 0 ? GameCanvas.randomRange(dx << 8, 25600) : 0;
                                int velY = dy != 0 ? GameCanvas.randomRange(dy << 8, 25600) : 0;
                                int step = 0;
                                // Walk speed follows the canvas cursor column: 4, 6 or 8 progress
                                // units per tick, so a segment of 100 units takes 25, 17 or 13
                                // ticks, and other columns add nothing.
                                switch (GameCanvas.cursorCol) {
                                    case 0:
                                        step = 4;
                                        break;
                                    case 1:
                                        step = 6;
                                        break;
                                    case 2:
                                        step = 8;
                                        break;
                                    default:
                                        break;
                                }
                                segmentProgress += step;
                                int posX = 0;
                                int posY = 0;
                                advance:
                                {
                                    // move on to the next pair of points once this one is walked
                                    if (segmentProgress >= 100) {
                                        endIndex++;
                                        queueHead++;
                                        pairCount--;
                                        if (endIndex >= (coords.length >> 1)) {
                                            endIndex = 0;
                                        }
                                        if (queueHead >= (coords.length >> 1)) {
                                            queueHead = 0;
                                        }
                                        if (pairCount > 0) {
                                            segmentProgress = 0;
                                        } else {
                                            finished = true;
                                            break advance;
                                        }
                                    }
                                    // Position is the segment start plus the fixed-point vector
                                    // scaled by progress, then shifted right by 8 back to pixels.
                                    posX = coords[queueHead << 1] + (GameCanvas.scale(velX, segmentProgress << 8) >> 8);
                                    posY = coords[(queueHead << 1) + 1] + (GameCanvas.scale(velY, segmentProgress << 8) >> 8);
                                    positions[0] = posX;
                                    positions[1] = posY;
                                    // shift history one slot toward the oldest entry
                                    for (int k = (trail.length >> 1) - 1; k > 0; k--) {
                                        trail[k << 1] = trail[(k - 1) << 1];
                                        trail[(k << 1) + 1] = trail[((k - 1) << 1) + 1];
                                    }
                                    trail[0] = posX;
                                    trail[1] = posY;
                                }
                            }
                            // The time budget runs every tick of this level, and the level ends
                            // either when the walk finishes or when the canvas reports it is
                            // finished, unless tickTimer has just ended the round.
                            tickTimer();
                            if (gameState != 5 && (finished || GameCanvas.isFinished())) {
                                wrapText(GameCanvas.messages[262]);
                                finished = true;
                                gameState = 1;
                                GameCanvas.clearInput();
                                animFrame = 0;
                                return;
                            }
                            break;
                            case 3:
                                updateState();
                                return;
                            case 4: {
                                tickTimer();
                                acceptDigitInput();
                                // A typed digit goes into answers at its position, and any input
                                // at all ends the show phase, unless tickTimer has just ended
                                // the round.
                                if (gameState != 5 && answerText.length() > 0) {
                                    String s = answerText.charAt(answerText.length() - 1) + "";
                                    answers[answerText.length() - 1] = Integer.parseInt(s);
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            }
                            case 5: {
                                int dx = points[endIndex][0] - points[queueHead][0];
                                int dy = points[endIndex][1] - points[queueHead][1];
                                int velX = dx != 0 ? GameCanvas.randomRange(dx << 8, 25600) : 0;
                                int velY = dy != 0 ? GameCanvas.randomRange(dy << 8, 25600) : 0;
                                // Speed grows by a randomRange amount each tick until it reaches
                                // 1792 (7 in whole units); the whole part is added to progress, so
                                // steps grow from small values up to about 7 or more per tick.
                                if (speed < 1792) {
                                    speed += GameCanvas.randomRange(1536, 2560);
                                }
                                segmentProgress += speed >> 8;
                                // At the end of a segment both indices advance and progress and
                                // speed reset, so each segment starts slowly again.
                                if (segmentProgress >= 100) {
                                    endIndex++;
                                    queueHead++;
                                    if (endIndex >= points.length) {
                                        endIndex = 0;
                                    }
                                    if (queueHead >= points.length) {
                                        queueHead = 0;
                                        // reshuffle the path on a full lap
                                        switch (GameCanvas.cursorCol) {
                                            case 1:
                                            case 2:
                                                randomizeNoRepeat(order);
                                                for (int k = 0; k < points.length; k++) {
                                                    int idx = order[k];
                                                    points[k][0] = coords[idx << 1] - (answerSprites[0].width >> 1);
                                                    points[k][1] = coords[(idx << 1) + 1] - (answerSprites[0].height >> 1);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    segmentProgress = 0;
                                    speed = 0;
                                }
                                int px = points[queueHead][0] + (GameCanvas.scale(velX, segmentProgress << 8) >> 8);
                                int py = points[queueHead][1] + (GameCanvas.scale(velY, segmentProgress << 8) >> 8);
                                setCursorPos(px, py);
                            }
                            tickTimer();
                            if (GameCanvas.isFinished()) {
                                finished = true;
                                gameState = 1;
                                wrapText(GameCanvas.messages[262]);
                                GameCanvas.clearInput();
                                animFrame = 0;
                                return;
                            }
                            break;
                            case 6: {
                                if (!allDone) {
                                    // Centres the row of columns in a 128-pixel width, then moves
                                    // to the middle of column dragX; with 4 columns of width 20
                                    // the row is 88 wide, the left edge is 20, and dragX 1 gives
                                    // 20 + 20 + 2 + 10 = 52.
                                    positions[0] = 128 - ((columns.length * cellWidth) + (columns.length << 1)) >> 1;
                                    positions[0] += dragX * cellWidth + (dragX << 1) + (cellWidth >> 1);
                                    // The falling item drops by the whole part of speed each tick
                                    // while filling is still going.
                                    positions[1] += speed >> 8;
                                }
                                // once the current column is filled, go on to the next one
                                if (hiddenCount >= buttonSprites.length && !allDone) {
                                    dragX++;
                                    if (dragX >= columns.length) {
                                        allDone = true;
                                    } else {
                                        positions[1] = baseY - answerSprites[0].height;
                                        fillPendingTiles(dragX);
                                    }
                                }
                                if (allDone) {
                                    finished = true;
                                }
                            }
                            if (finished) {
                                gameState = 1;
                                GameCanvas.clearInput();
                                animFrame = 0;
                                return;
                            }
                            break;
                            case 7:
                                gameState = 1;
                                GameCanvas.clearInput();
                                animFrame = 0;
                                return;
                            case 8:
                                animFrame++;
                                moveCursor(0);
                                // After cursorX ticks of moving, level 8 resets the cards model to
                                // frame 0 at x 64 and half the board height below y 8 before
                                // asking for the answer.
                                if (animFrame > cursorX) {
                                    wrapText(GameCanvas.messages[260]);
                                    cardsModel.setFrame(lane, 0);
                                    cardsModel.setPosition(64, 8 + (boardHeight >> 1));
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            case 9:
                                updatePhase();
                                if (finished) {
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            case 10:
                                animFrame++;
                                updatePhase();
                                if (finished) {
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            case 11:
                                animFrame++;
                                updateLevel();
                                if (finished) {
                                    wrapText(GameCanvas.messages[259]);
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            case 12:
                                bounceShapes();
                                tickTimer();
                                if (GameCanvas.isFinished()) {
                                    wrapText(GameCanvas.messages[263]);
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            case 13:
                                // Level 13 updates its score state once and goes straight to the
                                // answer phase without a timed show.
                                updateScoreState();
                                gameState = 1;
                                GameCanvas.clearInput();
                                animFrame = 0;
                                return;
                            case 14:
                                animFrame++;
                                updatePlayerStates();
                                if (finished) {
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            case 15:
                                animFrame++;
                                moveParticles();
                                tickTimer();
                                // ends on timeout or after 200 frames, unless tickTimer has
                                // just ended the round
                                if (gameState != 5 && (GameCanvas.isFinished() || animFrame > 200)) {
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    wrapText(GameCanvas.messages[266]);
                                    finished = true;
                                    animFrame = 0;
                                    return;
                                }
                                break;
                            default:
                                // Levels without their own handler show for 51 ticks.
                                animFrame++;
                                if (animFrame > 50) {
                                    gameState = 1;
                                    GameCanvas.clearInput();
                                    animFrame = 0;
                                    return;
                                }
                                break;
                        }
                        break;
                    // reading the player's answer
                    case 1:
                        animFrame++;
                        switch (level) {
                            case 0:
                            case 1:
                            case 6:
                            case 7:
                            case 8:
                            case 11:
                            case 13: {
                                frameCounter++;
                                // Compares the typed text with the expected number digit by digit
                                // over the shorter length; for an expected 42, typing 5 gives a
                                // difference.
                                String shown = currentValue + "";
                                boolean hasDiff = false;
                                if (answerText.length() > 0) {
                                    int n = Math.min(shown.length(), answerText.length());
                                    for (int i = 0; i < n; i++) {
                                        if (answerText.charAt(i) != shown.charAt(i)) {
                                            hasDiff = true;
                                        }
                                    }
                                }
                                // A ready result is judged at once; a wrong digit is judged only
                                // when frameCounter is exactly 2, and otherwise the typed text is
                                // committed and parsed, with Integer.MIN_VALUE marking an empty
                                // answer.
                                if (isResultReady()) {
                                    if (level == 13) {
                                        updateScoreState();
                                    }
                                    evaluateResult();
                                } else if (hasDiff && frameCounter == 2) {
                                    if (level == 13) {
                                        updateScoreState();
                                    }
                                    evaluateResult();
                                } else {
                                    acceptDigitInput();
                                    if (answerText.length() > 0) {
                                        playerAnswer = Integer.parseInt(answerText);
                                    } else {
                                        playerAnswer = Integer.MIN_VALUE;
                                    }
                                }
                                // Level 8 returns here, so it does not reach the cursor move that
                                // only level 7 does.
                                if (level == 8) {
                                    cardsModel.setDelay(60);
                                    return;
                                }
                                if (level == 7) {
                                    moveCursor(cursorX);
                                }
                                break modeSwitch;
                            }
                            case 2:
                            case 5:
                            case 12:
                            case 15: {
                                int chosen = -1;
                                // Choice 2 is offered only with at least 3 choices and choice 3
                                // only with exactly 4; the other two keys always give 1 or 0.
                                if (GameCanvas.isPressed(1) && choiceCount >= 3) {
                                    playerAnswer = 2;
                                    chosen = 1;
                                } else if (GameCanvas.isPressed(2) && choiceCount == 4) {
                                    playerAnswer = 3;
                                    chosen = 1;
                                } else if (GameCanvas.isPressed(8)) {
                                    playerAnswer = 1;
                                    chosen = 1;
                                } else if (GameCanvas.isPressed(4)) {
                                    playerAnswer = 0;
                                    chosen = 1;
                                }
                                GameCanvas.clearInput();
                                // When the result is not ready, evaluateResult runs here and the
                                // dispatch is left; when it is ready, the break reaches the shared
                                // evaluateResult call after the level switch.
                                if (chosen == 1) {
                                    if (!isResultReady()) {
                                        evaluateResult();
                                        break modeSwitch;
                                    }
                                    break;
                                }
                                return;
                            }
                            case 3: {
                                int match = -1;
                                // Maps the four key bits to choice indices 1, 3, 0 and 2; choice 3
                                // needs more than 3 choices.
                                if (GameCanvas.isPressed(1)) {
                                    match = 1;
                                } else if (GameCanvas.isPressed(2) && choiceCount > 3) {
                                    match = 3;
                                } else if (GameCanvas.isPressed(4)) {
                                    match = 0;
                                } else if (GameCanvas.isPressed(8)) {
                                    match = 2;
                                }
                                if (match != -1) {
                                    playerAnswer = match;
                                    if (!isResultReady()) {
                                        evaluateResult();
                                        break modeSwitch;
                                    }
                                    break;
                                }
                                return;
                            }
                            case 4: {
                                frameCounter++;
                                String answerStr = "";
                                // Builds the expected digit string; with digits 3, 0, 7 the string
                                // is 307, and typing 308 stops at the first mismatch at position
                                // 2.
                                for (int i = 0; i < digits.length; i++) {
                                    answerStr += digits[i] + "";
                                }
                                boolean mismatch = false;
                                if (answerText.length() > 0) {
                                    int compareLen = Math.min(answerStr.length(), answerText.length());
                                    for (int compPos = 0; compPos < compareLen; compPos++) {
                                        if (answerStr.charAt(compPos) != answerText.charAt(compPos)) {
                                            mismatch = true;
                                            break;
                                        }
                                    }
                                }
                                // A full match or any wrong digit is judged; otherwise the newest
                                // typed digit is stored in answers at its position.
                                if (sequenceMatches()) {
                                    evaluateResult();
                                } else if (mismatch && answerText.length() > 0) {
                                    evaluateResult();
                                } else {
                                    acceptDigitInput();
                                    if (answerText.length() > 0) {
                                        answers[answerText.length() - 1] = Integer.parseInt(answerText.charAt(answerText.length() - 1) + "");
                                    }
                                }
                                // Both this break and the return leave update, since nothing runs
                                // after the dispatch.
                                if (frameCounter > 2) {
                                    break modeSwitch;
                                }
                                return;
                            }
                            case 9:
                            case 10: {
                                // The first four key bits become moves 1, 3, 0 and 2 for
                                // moveSelection, and bit 16 becomes the mark action.
                                int key = -1;
                                if (GameCanvas.isPressed(1)) {
                                    key = 1;
                                } else if (GameCanvas.isPressed(2)) {
                                    key = 3;
                                } else if (GameCanvas.isPressed(4)) {
                                    key = 0;
                                } else if (GameCanvas.isPressed(8)) {
                                    key = 2;
                                } else if (GameCanvas.isPressed(16)) {
                                    key = 4;
                                }
                                GameCanvas.clearInput();
                                if (key != -1) {
                                    switch (key) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                            moveSelection(key);
                                            break;
                                        case 4:
                                            // mark the cell under the cursor, at most two times
                                            if (frames < 2 && cellStates[cursorIndex] == 0) {
                                                positions[0] = cursorIndex;
                                                positions[1] = cursorIndex;
                                                cellStates[cursorIndex] = 2;
                                                actors[cursorIndex].setFrame(0, 1);
                                                frames++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                updateCellStates();
                                // Level 9 is done only when currentValue equals maxValue + 1; it
                                // then copies that value into playerAnswer and reaches the shared
                                // evaluateResult call.
                                if (level == 9) {
                                    if (currentValue == maxValue + 1) {
                                        playerAnswer = currentValue;
                                        break;
                                    }
                                    return;
                                }
                                boolean fullReady = false;
                                // Level 10 is judged when currentValue matches the answer, or when
                                // playerAnswer holds -1.
                                if (currentValue == playerAnswer) {
                                    fullReady = true;
                                }
                                if (fullReady) {
                                    evaluateResult();
                                    return;
                                }
                                if (playerAnswer == -1) {
                                    evaluateResult();
                                }
                                break modeSwitch;
                            }
                            case 14: {
                                int choice = -1;
                                // Level 14 accepts only two keys: bit 8 answers 2, and bit 4
                                // answers 1.
                                if (GameCanvas.isPressed(4)) {
                                    choice = 0;
                                } else if (GameCanvas.isPressed(8)) {
                                    choice = 2;
                                }
                                GameCanvas.clearInput();
                                if (choice != -1) {
                                    if (choice == 2) {
                                        playerAnswer = 2;
                                    } else {
                                        playerAnswer = 1;
                                    }
                                    evaluateResult();
                                }
                                return;
                            }
                            default:
                                return;
                        }
                        evaluateResult();
                        return;
                    case 2:
                        // While the result plays, level 10 keeps its cell states updating.
                        if (level == 10) {
                            updateCellStates();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 5: {
                switch (gameState) {
                    case 0:
                        switch (level) {
                            case 16:
                                // Adds 1.0 of fill per tick in fixed point, or screenHalfWidth
                                // when pickY is 4; at 256 per tick the 12 tiles take 12 ticks,
                                // after which the sound stops and the answer phase begins.
                                if (pickY == 4) {
                                    fillProgress += screenHalfWidth;
                                } else {
                                    fillProgress += 256;
                                }
                                int filledTiles = fillProgress >> 8;
                                if (filledTiles >= 12) {
                                    frameCounter = 0;
                                    gameState = 1;
                                    GameCanvas.stopSound();
                                }
                                return;
                            case 17:
                                // Level 17 has no show phase: it goes straight to state 1 and
                                // records the start time of the timed part.
                                frameCounter = 0;
                                GameCanvas.clearInput();
                                gameState = 1;
                                // start of the timed part
                                PuzzleScreen.startTime = System.currentTimeMillis();
                                break;
                            default:
                                break;
                        }
                        break modeSwitch;
                    case 1:
                        switch (level) {
                            case 16:
                                // Level 16 judges as soon as the scene reports it is finished, but
                                // the scene keeps updating in the same tick either way.
                                if (isSceneFinished()) {
                                    evaluateResult();
                                }
                                updateScene();
                                return;
                            case 17:
                                // Level 17 hands the answer phase to the game's screen each tick.
                                game.screen.start();
                                break;
                            default:
                                break;
                        }
                        break modeSwitch;
                    case 2:
                        updateScene();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 8:
                // Mode 8 skips the level dispatch, so only the shared phase logic and updateState
                // run for it.
                updateState();
                return;
            default:
                break;
        }
    }
}
