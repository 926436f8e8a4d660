/*
 * Builds the random layout and the expected answer for one round of several board mini-games,
 * chosen by the level field: startStage handles levels 5, 8, 11 and 15, and startRound handles
 * levels 1, 3, 4 and 9. Each branch reads GameCanvas.difficulty and solvedCount to size the round, draws
 * values with GameCanvas.nextInt, and fills the shared fields (grids, actor sprites, position and bonus
 * arrays). Each branch ends with currentValue holding the value the round is judged against. The
 * sprite models (answerSprites, tileSprites, cardsModel, leafModelsAlt, blocks) and shapeIds must
 * be assigned before either method runs. Both methods also call helpers such as resetAnswer,
 * initSequence, loadShapes, tryPlaceBlock, layoutCells and wrapText.
 */
import java.util.Vector;

public final class BoardPanel {
    public static final int[] levelModes = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};

    public static final int[] bonusLevels = {17, 16};

    public static String[] labelsA;

    private SpriteStrip bannerSprite;

    private int level;
    private int frameCounter;
    private int solvedCount;
    private int missedCount;
    private int stepCount;
    private int boardHeight;
    private int boardWidth;

    private SpriteStrip[] tileSprites;
    private int targetCount;
    private Sprite cardsModel;
    private Sprite[] actors; // card sprites or leaf sprites
    private Sprite[] leafModelsAlt;

    private int frames;
    private SpriteStrip[] iconStrips;
    private int codeLength;
    private int boardCenterY;
    private int digitCount;
    private int[] digits;
    private SpriteStrip[] answerSprites;
    private SpriteStrip[] blocks;

    private int cursorX;
    private int cursorY;
    private int choiceCount;
    /**
     * Each setup leaves the round's target here, such as a choice slot, a count, a sprite kind or
     * the first number to find, and holds Integer.MIN_VALUE until that branch computes it.
     */
    private int currentValue;
    /**
     * Both setup methods only ever reset this to Integer.MIN_VALUE.
     */
    private int playerAnswer;

    private int boxMargin;
    private int baseY;
    private int boardViewHeight;
    private int spanWidth;

    private int animFrame = 0;
    private SpriteStrip[] digitSprites2;

    private int offsetX;
    private int offsetY;
    private int cellWidth;
    private int cellHeight;
    private int choice;
    private int hiddenCount;
    private int colorMode;
    private int cols2;
    private int gridRows2;
    private int targetKind;
    private int[] cardKinds;
    /**
     * Level 8 stores one bonus per card. Level 15 stores two fixed-point velocity components per
     * sprite, at [2i] and [2i+1].
     */
    private int[] bonuses;
    /**
     * The index order depends on the level: [row][col] in levels 8 and 9, but [column][row] in
     * level 11.
     */
    private int[][] groupGrid;
    private int[][] cardIndexGrid;
    private int[][] points;
    private int queueHead;
    private int endIndex;
    private int[] order;
    private int speed;

    private boolean finished;
    private int[] choices;
    private int[] shapeIds;
    /**
     * Holds x,y pairs packed as [2i] for x and [2i+1] for y. Levels 5 and 9 use a single pair, and
     * level 15 uses one pair per sprite.
     */
    private int[] positions;
    private int[] offset;
    private int[] coords;

    private int minValue;
    private int maxValue;

    private int[] cellStates;
    private int[] cellValues;

    private int cursorIndex;
    private int valueStep;
    private int phase;
    private int columnCount;
    private SpriteStrip[] columnBlocks;
    private int blockCount;
    private int fallSpeed;
    private int rowCount;
    private boolean done;
    private int startRows = 0;
    private int[] motion;
    private int spriteCount;
    private int[] particleTypes;
    private int[] noteFlags;

    /**
     * Only levels 5, 8, 11 and 15 are set up here. Any other level falls through and changes no
     * state.
     */
    private void startStage() {
        switch (level) {
            case 5: {
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;

                // positions is the cursor's random start, and offset is the top-left corner of a
                // 48x48 target box. Each holds one x,y pair.
                positions = new int[2];
                offset = new int[2];
                queueHead = 0;
                endIndex = 1;

                //获取随机位置
                positions[0] = boxMargin + GameCanvas.nextInt(spanWidth - answerSprites[0].width);
                // The nextInt bounds are reduced by the answer sprite's size, so the sprite starts
                // inside the horizontal span given by spanWidth and the vertical span given by
                // boardViewHeight.
                positions[1] = baseY + GameCanvas.nextInt(boardViewHeight - answerSprites[0].height);
                setCursorPos(positions[0], positions[1]);

                finished = false;
                // Steps to the next entry of shapeIds and wraps around. For example, with three
                // ids the index goes 1, 2, 0, so rounds cycle through the list in order.
                cursorY++;
                if (cursorY >= shapeIds.length) {
                    cursorY = 0;
                }
                int answer = shapeIds[cursorY];
                cellWidth = 48;
                cellHeight = 48;
                offset[0] = boxMargin + GameCanvas.nextInt(spanWidth - cellWidth - answerSprites[0].width);
                // The box's y starts one sprite height below baseY, and the random range is
                // reduced by two sprite heights plus the box height, which keeps that margin at
                // both top and bottom.
                offset[1] = baseY + answerSprites[0].height + GameCanvas.nextInt(boardViewHeight - cellHeight - (answerSprites[0].height << 1));
                colorMode = 4;

                choices = new int[colorMode];
                // Candidates are the numbers 1 to 25 except the answer, stored as strings and
                // parsed back when drawn.
                Vector candidates = new Vector();
                for (int i = 1; i <= 25; i++) {
                    if (i == answer) {
                        continue;
                    }
                    candidates.addElement(new StringBuffer().append("").append(i).toString());
                }
                // Removing each drawn element keeps the four distractors distinct. The list
                // always holds at least 24 entries, so four draws always find an element.
                for (int i = 0; i < colorMode; i++) {
                    int j = GameCanvas.nextInt(candidates.size());
                    choices[i] = Integer.parseInt((String) candidates.elementAt(j));
                    candidates.removeElementAt(j);
                }
                // One random slot is overwritten with the answer. currentValue records the slot
                // index, not the number. For example, if slot is 2, choices[2] becomes the answer and
                // currentValue becomes 2.
                int slot = GameCanvas.nextInt(colorMode);
                choices[slot] = answer;
                currentValue = slot;
                choiceCount = 4;
                loadShapes();
                // coords is read as packed x,y pairs, so it holds half as many points as entries.
                // For example, ten coords give five points.
                points = new int[coords.length >> 1][2];
                order = new int[coords.length >> 1];
                randomizeNoRepeat(order);
                // Every point is shifted by half the sprite's width and height, so each sprite is
                // centred on its coordinate. Difficulty 0 keeps the coordinate order. Difficulties
                // 1 and 2 reshuffle order and read coordinates through it.
                switch (GameCanvas.difficulty) {
                    case 0:
                        for (int i = 0; i < points.length; i++) {
                            points[i][0] = coords[i << 1] - (answerSprites[0].width >> 1);
                            points[i][1] = coords[(i << 1) + 1] - (answerSprites[0].height >> 1);
                        }
                        break;
                    case 1:
                    case 2:
                        int i = 0;
                        randomizeNoRepeat(order);
                        while (i < points.length) {
                            int index = order[i];
                            points[i][0] = coords[index << 1] - (answerSprites[0].width >> 1);
                            points[i][1] = coords[(index << 1) + 1] - (answerSprites[0].height >> 1);
                            i++;
                        }
                        break;
                    default:
                        break;
                }

                choiceCount = 4;
                finished = false;
                wrapText(GameCanvas.messages[257]);
                return;
            }
            // Sets up a 4x4 board where cards of a few kinds are scattered. The answer is how many
            // cards share one randomly picked kind. Both grids use Integer.MIN_VALUE to mark an
            // empty cell.
            case 8: {
                resetAnswer();
                gridRows2 = 4;
                cols2 = 4;
                groupGrid = new int[gridRows2][cols2];
                cardIndexGrid = new int[gridRows2][cols2];
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;
                for (int row = 0; row < gridRows2; row++) {
                    for (int col = 0; col < cols2; col++) {
                        groupGrid[row][col] = Integer.MIN_VALUE;
                        cardIndexGrid[row][col] = Integer.MIN_VALUE;
                    }
                }
                int maxKind = 0;
                // colorMode is the number of cards and grows every two values of solvedCount. maxKind
                // bounds how many kinds appear. For example, at difficulty 1 with solvedCount 5,
                // colorMode is 3+2=5 and maxKind is min(1+2>>2... which is min(1+1,2)=2.
                switch (GameCanvas.difficulty) {
                    case 0:
                        colorMode = 2 + (solvedCount >> 1);
                        maxKind = 1;
                        colorMode = Math.min(6, colorMode);
                        break;
                    case 1:
                        colorMode = 3 + (solvedCount >> 1);
                        maxKind = Math.min(1 + (solvedCount >> 2), 2);
                        colorMode = Math.min(8, colorMode);
                        break;
                    case 2:
                        colorMode = 3 + (solvedCount >> 1);
                        maxKind = 1 + (solvedCount >> 1);
                        colorMode = Math.min(8, colorMode);
                        break;
                    default:
                        break;
                }
                // The integer arithmetic runs left to right. For example, with colorMode 5 it
                // computes 4*250=1000, then 1000/60=16, giving cursorX 36.
                cursorX = 20 + (colorMode - 1) * 250 / 60;
                int kindLimit = Math.min(3, maxKind);
                int placedCount = 0;
                for (int n = 0; n < colorMode; n++) {
                    // Kinds are drawn from 0 to kindLimit inclusive, and kindLimit never exceeds
                    // 3.
                    int kind = GameCanvas.nextInt(kindLimit + 1);
                    GameCanvas.nextInt(cols2 - 1);
                    // 随机找一个空格放入卡片
                    boolean placed = false;
                    // Random empty cells are tried until one is free. colorMode is at most 8 while
                    // the board has 16 cells, so a free cell always exists and the loop ends.
                    while (!placed) {
                        int col = GameCanvas.nextInt(cols2);
                        int row = GameCanvas.nextInt(gridRows2);
                        if (groupGrid[row][col] < 0) {
                            groupGrid[row][col] = kind;
                            cardIndexGrid[row][col] = kind;
                            placed = true;
                        }
                    }
                    placedCount++;
                }
                colorMode = placedCount;
                cardKinds = new int[colorMode];
                actors = new Sprite[colorMode];
                bonuses = new int[colorMode];
                int cardIndex = 0;
                int edgeBonuses = 0;
                // Cards are numbered in row-major scan order. cardKinds, actors and bonuses
                // therefore share that index, rather than the order in which cards were placed.
                for (int row = 0; row < gridRows2; row++) {
                    for (int col = 0; col < cols2; col++) {
                        if (cardIndexGrid[row][col] >= 0) {
                            cardKinds[cardIndex] = cardIndexGrid[row][col];
                            actors[cardIndex] = new Sprite(cardsModel);
                            actors[cardIndex].setSequence(cardKinds[cardIndex], 0);
                            // Each card starts on a random frame of its kind's sequence.
                            actors[cardIndex].setFrame(GameCanvas.nextInt(actors[cardIndex].getFrameCount()));
                            // Difficulty 0 gives no bonus. Difficulty 1 gives 50 to 79 to at most
                            // two cards in the first or last column. Difficulty 2 gives every card
                            // a bonus: 50 to 64 for inner columns and 50 to 79 for edge columns.
                            switch (GameCanvas.difficulty) {
                                case 0:
                                    bonuses[cardIndex] = 0;
                                    break;
                                case 1:
                                    // && binds tighter than ||, so a card gets no bonus when it is
                                    // not on an edge column, or when two edge bonuses have already
                                    // been handed out.
                                    if (col != 0 && col != cols2 - 1 || edgeBonuses >= 2) {
                                        bonuses[cardIndex] = 0;
                                        break;
                                    }
                                    bonuses[cardIndex] = 50 + GameCanvas.nextInt(30);
                                    edgeBonuses++;
                                    break;
                                case 2:
                                    if (col != 0 && col != cols2 - 1) {
                                        bonuses[cardIndex] = 50 + GameCanvas.nextInt(15);
                                        break;
                                    }
                                    bonuses[cardIndex] = 50 + GameCanvas.nextInt(30);
                                    break;
                                default:
                                    break;
                            }
                            cardIndex++;
                        }
                    }
                }
                // The target kind is drawn from the placed cards, so at least one card matches and
                // the count stored in currentValue is always at least 1.
                targetKind = cardKinds[GameCanvas.nextInt(cardKinds.length)];
                int matchCount = 0;
                for (int n = 0; n < cardKinds.length; n++) {
                    if (cardKinds[n] == targetKind) {
                        matchCount++;
                    }
                }
                currentValue = matchCount;
                return;
            }
            // Sets up columns of blocks, each column having one random kind. blocksToPlace blocks
            // are added through tryPlaceBlock, and that total becomes the starting count.
            case 11: {
                resetAnswer();
                int kinds = 2;
                fallSpeed = 6;
                int fillCount = 4;
                rowCount = 4;
                // For example, at difficulty 1 with solvedCount 4: 3 kinds, 16 columns, cursorX 18,
                // fillCount from 5 to 14, 9 rows and startRows 8.
                switch (GameCanvas.difficulty) {
                    case 0:
                        kinds = 2;
                        columnCount = 12;
                        cursorX = 22 - (solvedCount >> 1);
                        fillCount = 4 + GameCanvas.nextInt(columnCount);
                        startRows = 5;
                        rowCount = 9;
                        break;
                    case 1:
                        kinds = 3;
                        columnCount = 16;
                        cursorX = 20 - (solvedCount >> 1);
                        fillCount = 4 + (1 + GameCanvas.nextInt(solvedCount + 6));
                        rowCount = 9;
                        startRows = 8;
                        break;
                    case 2:
                        kinds = 5;
                        columnCount = 20;
                        cursorX = 19 - (solvedCount >> 1);
                        fillCount = 4 + (3 + GameCanvas.nextInt(solvedCount + 6));
                        rowCount = 7;
                        startRows = 10;
                        break;
                    default:
                        break;
                }
                // The fill is capped at startRows times rowCount. For example, difficulty 0 allows
                // at most 5*9=45 blocks.
                int blocksToPlace = Math.min(startRows * rowCount, fillCount);
                int kindLimit = Math.min(kinds, 5);
                cursorX = Math.max(15, cursorX);
                cursorY = 0;
                columnBlocks = new SpriteStrip[columnCount];
                // groupGrid is indexed [column][row] and cleared to 0. cardIndexGrid keeps one
                // kind per column, and columnBlocks caches that kind's strip, so blocks must have
                // at least kindLimit entries.
                groupGrid = new int[columnCount][rowCount];
                cardIndexGrid = new int[columnCount][1];
                for (int column = 0; column < columnCount; column++) {
                    for (int row = 0; row < rowCount; row++) {
                        groupGrid[column][row] = 0;
                    }
                    cardIndexGrid[column][0] = GameCanvas.nextInt(kindLimit);
                    columnBlocks[column] = blocks[cardIndexGrid[column][0]];
                }
                for (int n = 0; n < blocksToPlace; n++) {
                    // Each block retries tryPlaceBlock until it returns true. This loop ends only
                    // when every attempt eventually succeeds.
                    for (boolean placed = false; !placed; placed = tryPlaceBlock()) {
                        GameCanvas.nextInt(columnCount);
                    }
                }
                done = false;
                animFrame = 0;
                finished = false;
                // currentValue and blockCount both start at the number of blocks placed.
                currentValue = blocksToPlace;
                blockCount = blocksToPlace;
                playerAnswer = Integer.MIN_VALUE;
                return;
            }
            // Sets up falling sprites of kindCount kinds. Kind counts are steered so that one
            // kind is most common, and that kind's index becomes the answer. The value extraSpeed is
            // added to horizontal speed and to the spawn offset.
            case 15: {
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;
                int kindCount = 2;
                spriteCount = 5;
                int extraSpeed = 0;

                // For example, at difficulty 2 with solvedCount 3: spriteCount is 10+6=16, plus 3+1,
                // giving 20. extraSpeed is 3*2=6, and there are 4 kinds.
                switch (GameCanvas.difficulty) {
                    case 0:
                        spriteCount += (solvedCount >> 1) << 1;
                        spriteCount = Math.min(spriteCount, 14);
                        break;
                    case 1:
                        spriteCount = 7 + ((solvedCount >> 1) << 1);
                        extraSpeed += solvedCount;
                        kindCount = 3;
                        spriteCount = Math.min(spriteCount, 37);
                        break;
                    case 2:
                        spriteCount = 10 + (solvedCount << 1);
                        extraSpeed += solvedCount * GameCanvas.difficulty;
                        kindCount = 4;
                        if (solvedCount > 0) {
                            spriteCount += solvedCount + (solvedCount >> 1);
                        }
                        break;
                    default:
                        break;
                }
                // Caps apply after the difficulty branch: extraSpeed at most 30, kinds at most 4, and
                // sprites at most 42.
                extraSpeed = Math.min(extraSpeed, 60 >> 1);
                kindCount = Math.min(kindCount, 4);
                spriteCount = Math.min(spriteCount, 42);
                choiceCount = kindCount;
                particleTypes = new int[spriteCount];
                noteFlags = new int[kindCount];
                int[] kindCounts = new int[kindCount]; // 每种精灵已出现的次数
                positions = new int[spriteCount << 1];
                bonuses = new int[spriteCount << 1];
                motion = new int[spriteCount << 1];
                // noteFlags maps each slot to its own kind index, so kindCounts[m] counts the
                // sprites of kind m.
                for (int m = 0; m < noteFlags.length; m++) {
                    noteFlags[m] = m;
                }
                // For example, with a boardWidth of 100, sprites start from x = 64-50+20 = 34.
                int leftX = 64 - (boardWidth >> 1) + 20;
                int spriteHeight = leafModelsAlt[0].getHeight();
                int topY = leafModelsAlt[0].getWidth() + 8;
                int topKind = 0;
                actors = new Sprite[spriteCount];
                // One kind is chosen once per stage, and later sprites lean toward it.
                int favouredKind = GameCanvas.nextInt(kindCount);
                for (int fall = 0; fall < spriteCount; fall++) {
                    // Horizontal speed is 3 to 22 plus extraSpeed. It is converted with GameCanvas.fixedDiv
                    // and its sign is flipped at random to set the drift direction.
                    int speedX = 3 + GameCanvas.nextInt(20) + extraSpeed;
                    bonuses[fall << 1] = GameCanvas.fixedDiv(speedX << 8, 65536);
                    if ((GameCanvas.nextInt(2)) == 1) {
                        bonuses[fall << 1] = -bonuses[fall << 1];
                    }
                    bonuses[(fall << 1) + 1] = GameCanvas.fixedDiv((30 + GameCanvas.nextInt(40)) << 8, 65536);
                    // The x range is reduced by speedX, extraSpeed, 20 and the sprite height.
                    // boardWidth must exceed that sum to give nextInt a positive bound.
                    positions[fall << 1] = leftX + extraSpeed + GameCanvas.nextInt(boardWidth - speedX - extraSpeed - 20 - spriteHeight);
                    positions[(fall << 1) + 1] = topY + GameCanvas.nextInt(boardHeight >> 1);
                    // For the last sprite, n is the top count and bestIndex the first kind that
                    // reaches it. If any kind sits at n-1, the last sprite joins bestIndex, which
                    // lifts that kind to n+1 as the single leader. Otherwise a random kind is
                    // used.
                    if (fall == spriteCount - 1) {
                        int n = 0;
                        for (int m = 0; m < kindCounts.length; m++) {
                            n = Math.max(kindCounts[m], n);
                        }
                        int bestIndex = 0;
                        for (int m = 0; m < kindCounts.length; m++) {
                            if (kindCounts[m] == n) {
                                bestIndex = m;
                                break;
                            }
                        }
                        boolean assigned = false;
                        for (int m = 0; m < kindCounts.length; m++) {
                            if (kindCounts[m] != n - 1) {
                                continue;
                            }
                            particleTypes[fall] = noteFlags[bestIndex];
                            assigned = true;
                            break;
                        }
                        if (!assigned) {
                            particleTypes[fall] = noteFlags[GameCanvas.nextInt(kindCount)];
                        }
                    } else if (fall < noteFlags.length) {
                        particleTypes[fall] = noteFlags[fall];
                    } else {
                        boolean assigned = false;
                        // With more than 10 sprites, the favoured kind is chosen while any other
                        // kind's count is within 2 of its count. Otherwise a random kind is drawn.
                        if (spriteCount > 10) {
                            for (int k = 0; k < kindCount; k++) {
                                if (k == favouredKind || Math.abs(kindCounts[favouredKind] - kindCounts[k]) >= 3) {
                                    continue;
                                }
                                assigned = true;
                                particleTypes[fall] = favouredKind;
                                break;
                            }
                        }
                        if (!assigned) {
                            particleTypes[fall] = noteFlags[GameCanvas.nextInt(kindCount)];
                        }
                    }
                    // Adds the chosen kind to its running count, which the last-sprite logic
                    // relies on.
                    for (int m = 0; m < noteFlags.length; m++) {
                        if (particleTypes[fall] != noteFlags[m]) {
                            continue;
                        }
                        kindCounts[m]++;
                        break;
                    }

                    actors[fall] = new Sprite(leafModelsAlt[particleTypes[fall]]);
                    actors[fall].setSequence(GameCanvas.nextInt(2), 0);
                    actors[fall].setFrame(GameCanvas.nextInt(actors[fall].getFrameCount()));
                    // After the last sprite, topKind is the first kind with the highest count, and
                    // it is stored as the answer.
                    if (fall == spriteCount - 1) {
                        int n = 0;
                        for (int m = 0; m < kindCounts.length; m++) {
                            n = Math.max(kindCounts[m], n);
                        }
                        for (int m = 0; m < kindCounts.length; m++) {
                            if (kindCounts[m] == n) {
                                topKind = m;
                                break;
                            }
                        }
                    }
                }
                currentValue = topKind;
                finished = false;
                wrapText(GameCanvas.messages[257]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only levels 1, 3, 4 and 9 are set up here. Other levels leave state unchanged.
     */
    private void startRound() {
        switch (level) {
            case 1: {
                resetAnswer();

                cellWidth = tileSprites[0].width;
                cellHeight = tileSprites[0].height;
                colorMode = 2;

                positions = new int[2];
                // positions[0] is a random direction, either 1 or -1, and positions[1] starts at
                // 0.
                positions[0] = GameCanvas.nextInt(2) == 0 ? 1 : -1;
                positions[1] = 0;

                // For example, at difficulty 2 with solvedCount 8: colorMode 5, which is later capped
                // to 4. cols2 is 8, capped to 6, and gridRows2 is 4.
                switch (GameCanvas.difficulty) {
                    case 0:
                        colorMode = 2;
                        cols2 = 2 + (solvedCount >> 1);
                        gridRows2 = 2;
                        cols2 = Math.min(6, cols2);
                        gridRows2 = Math.min(3, gridRows2);
                        break;
                    case 1:
                        colorMode = 3;
                        cols2 = 3 + (solvedCount >> 1);
                        gridRows2 = 3 + (solvedCount) / 8;
                        cols2 = Math.min(6, cols2);
                        gridRows2 = Math.min(3, gridRows2);
                        break;
                    case 2:
                        colorMode = 3 + (solvedCount >> 2);
                        cols2 = 4 + (solvedCount >> 1);
                        gridRows2 = 3 + (solvedCount) / 8;
                        cols2 = Math.min(6, cols2);
                        gridRows2 = Math.min(4, gridRows2);
                        break;
                    default:
                        break;
                }
                // cursorX gives half the cell count times a per-cell factor that shrinks with
                // solvedCount, with a floor of 6. For example, a 6x4 grid at solvedCount 8 gives 12*8-8 =
                // 88, and the result is never below 20.
                int perCell = Math.max(6, 10 - (solvedCount >> 2));
                cursorX = (cols2 * gridRows2 >> 1) * perCell - solvedCount;

                colorMode = Math.min(4, colorMode);
                cursorX = Math.max(20, cursorX);

                // Centres the grid horizontally in a width of 128, and vertically around
                // boardCenterY.
                offsetX = (128 - cellWidth * cols2) >> 1;
                offsetY = boardCenterY - (cellHeight * gridRows2 >> 1);

                digitSprites2 = new SpriteStrip[cols2 * gridRows2];
                // choice is the target tile kind. hiddenCount counts how many cells receive it and
                // becomes the answer.
                choice = GameCanvas.nextInt(colorMode);
                hiddenCount = 0;

                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;

                for (int cell = 0; cell < (cols2 * gridRows2); cell++) {
                    int value = GameCanvas.nextInt(colorMode);
                    // 保证至少有一个目标格
                    if (cell == (cols2 * gridRows2) - 1 && hiddenCount == 0) {
                        value = choice;
                    }
                    digitSprites2[cell] = tileSprites[value];
                    if (value == choice) {
                        hiddenCount++;
                    }
                }
                speed = 0;
                finished = false;
                animFrame = 0;
                currentValue = hiddenCount;
                wrapText(GameCanvas.messages[267]);
                return;
            }
            case 3:
                initSequence();
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;
                // A random entry of digits becomes the answer. initSequence must leave digits
                // non-empty.
                choice = GameCanvas.nextInt(digits.length);
                hiddenCount = 0;
                currentValue = digits[choice];
                wrapText(GameCanvas.messages[251]);
                return;
            case 4:
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;
                // targetCount grows every two values of solvedCount, capped at 4, 6 or 8 by difficulty.
                // It is set before initSequence and resetAnswer run.
                switch (GameCanvas.difficulty) {
                    case 0:
                        targetCount = 2 + (solvedCount >> 1);
                        targetCount = Math.min(targetCount, 4);
                        break;
                    case 1:
                        targetCount = 3 + (solvedCount >> 1);
                        targetCount = Math.min(targetCount, 6);
                        break;
                    case 2:
                        targetCount = 4 + (solvedCount >> 1);
                        targetCount = Math.min(targetCount, 8);
                        break;
                    default:
                        break;
                }
                initSequence();
                resetAnswer();
                wrapText(GameCanvas.messages[261]);
                return;
            // Sets up a grid of cards carrying the numbers 1 to n in shuffled order. currentValue
            // starts at the smallest number, the first one expected.
            case 9: {
                currentValue = Integer.MIN_VALUE;
                playerAnswer = Integer.MIN_VALUE;
                gridRows2 = 2;
                cols2 = 2;
                valueStep = 1;
                // gridRows2 always ends at 2 because of the min. cursorX is 8 plus the cell count.
                // For example, difficulty 1 with solvedCount 4 gives a 2x4 grid and cursorX 16.
                switch (GameCanvas.difficulty) {
                    case 0:
                        gridRows2 = 2;
                        cols2 = 2 + (solvedCount >> 1);
                        gridRows2 = Math.min(2, gridRows2);
                        cols2 = Math.min(3, cols2);
                        cursorX = 8 + cols2 * gridRows2;
                        break;
                    case 1:
                        gridRows2 = 2 + (solvedCount) / 6;
                        cols2 = 3 + (solvedCount >> 2);
                        gridRows2 = Math.min(2, gridRows2);
                        cols2 = Math.min(4, cols2);
                        cursorX = 8 + cols2 * gridRows2;
                        break;
                    case 2:
                        gridRows2 = 2;
                        cols2 = 3 + (solvedCount) / 3;
                        gridRows2 = Math.min(2, gridRows2);
                        cols2 = Math.min(4, cols2);
                        cursorX = 8 + cols2 * gridRows2;
                        break;
                    default:
                        break;
                }
                groupGrid = new int[gridRows2][cols2];
                cellValues = new int[gridRows2 * cols2];
                cellStates = new int[gridRows2 * cols2];
                Vector values = new Vector();
                // firstValue is always 1 and valueStep is 1, so the values run from 1 to the
                // cell count. For example, a 2x3 grid gets 1 to 6.
                int firstValue = Math.min(1, 50);
                for (int i = 0; i < gridRows2 * cols2; i++) {
                    int value = (firstValue + i) * valueStep;
                    values.addElement(new StringBuffer().append(value).toString());
                }
                minValue = Integer.parseInt((String) values.firstElement());
                maxValue = Integer.parseInt((String) values.lastElement());
                // 打乱数值顺序
                for (int i = 0; i < gridRows2 * cols2; i++) {
                    int m = GameCanvas.nextInt(values.size());
                    int value = Integer.parseInt((String) values.elementAt(m));
                    cellValues[i] = value;
                    values.removeElementAt(m);
                    cellStates[i] = 0;
                }
                currentValue = minValue;
                positions = new int[2];
                positions[0] = 0;
                positions[1] = 0;
                cursorIndex = 0;

                actors = new Sprite[gridRows2 * cols2];
                for (int m = 0; m < gridRows2 * cols2; m++) {
                    actors[m] = new Sprite(cardsModel);
                }
                // The cell size comes from the card model and is set before layoutCells runs.
                cellWidth = actors[0].getWidth();
                cellHeight = actors[0].getHeight();
                layoutCells();
                finished = false;
                phase = 5;
                frames = 0;
                break;
            }
            default:
                break;
        }
    }
}
