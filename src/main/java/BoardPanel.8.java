/*
 * Runs a number-memory board on a 128 by 128 screen, drawn with MIDP Graphics: cells are laid out,
 * shown face up, turned over, and then picked with a cursor until the value matching currentValue
 * is found. layoutCells must run before moveCursor, because it fills rowLengths and sets the
 * triangleLayout flag that decides between grid and triangle navigation. updatePhase drives the
 * timed reveal and hide of all cells, while updateCellStates animates single picks; both advance
 * one step per call. actors, cellStates and cellValues share one cell index, and paintCells,
 * paintMessage and the other paint methods only read this state, except paintTiles, which
 * overwrites cellWidth and cellHeight.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BoardPanel {

    public static final int[] levelModes = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5};

    public static final int[] scoreSlots = {2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7};

    private SpriteStrip cursorSprite;

    private SpriteStrip bottomBar;

    private SpriteStrip panelStrip;

    private SpriteStrip boardFrame;

    /**
     * Level number; at 9 a correct pick moves the target on by valueStep, and layoutCells may
     * choose the triangle layout.
     */
    private int level;

    /**
     * Call counter shared by updatePhase's timed phases and bumped by each correct pick at level
     * 9; phases reset it when they hand over, except phase 5, which counts on from whatever it
     * holds.
     */
    private int frameCounter;

    private int roundIndex;

    private int roundTotal;

    public static int gameState;

    private int digitCount;

    private int timeBudget;

    private int ticksLeft;

    /**
     * The equation text shown on the board, built up from the operands.
     */
    private String answerText;

    /**
     * The height of the grid area of the board.
     */
    private int boardHeight;

    /**
     * Board cells, one per index; cell i is positioned, drawn and animated through actors[i], and
     * its state and value sit in cellStates[i] and cellValues[i]. The last entry's ended flag is
     * read as the sign that the shared animation has finished.
     */
    private Sprite[] actors;

    /**
     * Decremented when a level 9 pick is correct and when a cell finishes turning back.
     */
    private int frames;

    private int textTop;

    private int tick;

    private int originY2;

    private int shownScore;

    private int gapX;

    private int gapY;

    private SpriteStrip[] answerSprites;

    private SpriteStrip[] tileSprites;

    /**
     * Number of calls updatePhase waits in phase 0 after the reveal, and the animFrame threshold
     * updateLevel checks while done is set.
     */
    private int cursorX;

    /**
     * Column of groupGrid that updateLevel and paintTiles work on; buildDeck resets it to 0, and
     * updateLevel keeps it below tileColumns.
     */
    private int cursorY;

    private int choiceCount;

    private static String[] operatorSymbols;

    private int[] operands;

    private int editMode;

    private int currentValue;

    /**
     * The value of the last correct pick, or -1 after a wrong one.
     */
    private int playerAnswer;

    /**
     * The starting y-position to draw the board.
     */
    private int baseY;

    /**
     * The height of the board's clipping area.
     */
    private int boardViewHeight;

    /**
     * Step counter checked by updateLevel.
     */
    private int animFrame = 0;

    private int cellWidth;

    private int cellHeight;

    /**
     * Recounted on every paintNumberRow call as the pending icons that sat too low to be drawn.
     */
    private int hiddenCount;

    /**
     * Columns of the plain grid; gridRows2 * cols2 is the cell count used by every per-cell loop.
     */
    private int cols2;

    private int gridRows2;

    /**
     * Its length sets how many columns paintNumberRow and paintRows draw and the range of random
     * sprite picks; columns[i] sets how many icons fillPendingTiles makes for column i.
     */
    private int[] columns;

    /**
     * Indexed [tile][column], sized tileCount by tileColumns; a nonzero entry makes the tile count
     * for that column in updateLevel and highlights it in paintTiles.
     */
    private int[][] groupGrid;

    /**
     * Only element 0 of each row is read, as the base index into tileSprites.
     */
    private int[][] cardIndexGrid;

    private static int[] easyIds;

    private static int[] mediumIds;

    private static int[] hardIds;

    private boolean finished;

    private int[] shapeIds;

    /**
     * 2-element array of the x- and y-position of the cursor.
     */
    private int[] positions;

    /**
     * Points of the outline drawn by paintBoard, as x, y pairs.
     */
    private int[] coords;

    private int[][] colorGrid;

    private boolean allDone;

    /**
     * Column index that paintRows always skips and paintNumberRow skips once allDone is set.
     */
    private int dragY;

    private SpriteStrip[] iconSprites;

    private SpriteStrip[] icons;

    private SpriteStrip[] dialSprites;

    private int[] spriteTypes;

    /**
     * The state for each selection cell on the board.
     */
    private int[] cellStates;

    private int[] cellValues;

    /**
     * Index of the cell under the cursor, counted row by row through rowLengths.
     */
    private int cursorIndex;

    /**
     * The number of cells in each row of the board.
     */
    private int[] rowLengths;

    /**
     * Step added to currentValue after each correct pick at level 9.
     */
    private int valueStep;

    /**
     * 1 when layoutCells chose the triangle layout, 0 for the plain grid; moveCursor branches on
     * it.
     */
    private int triangleLayout = 0;

    /**
     * Step of the updatePhase state machine: 3 spells out the equation, 0 reveals, 1 holds, 2
     * hides and sets finished, 5 waits, and 4 hides and goes back to 0.
     */
    private int phase;

    /**
     * Number of tiles updateLevel and paintTiles walk; the first dimension of groupGrid.
     */
    private int tileCount;

    private SpriteStrip[] shownTiles;

    /**
     * Count that updateLevel lowers by the nonzero tiles in each column it passes; reaching 0 lets
     * the level finish.
     */
    private int marksLeft;

    private int stepDelay;

    /**
     * Number of groupGrid columns; cursorY stays below it.
     */
    private int tileColumns;

    /**
     * Set while updateLevel is showing a column's highlight, and cleared when it moves on.
     */
    private boolean done;

    /**
     * Picks random shape ids from the easy, medium and hard pools, as many of
     * each as the current mode asks for.
     */
    private void buildDeck() {
        // The pools are copied into Vectors so picked ids can be removed, which makes every draw
        // within a pool unique; each pool must hold at least as many ids as the mode asks for.
        cursorY = 0;

        Vector easyPool = new Vector();
        Vector mediumPool = new Vector();
        Vector hardPool = new Vector();
        Vector picked = new Vector();

        int i;
        for (i = 0; i < easyIds.length; i++) {
            easyPool.addElement(new StringBuffer().append("").append(easyIds[i]).toString());
        }
        for (i = 0; i < mediumIds.length; i++) {
            mediumPool.addElement(new StringBuffer().append("").append(mediumIds[i]).toString());
        }
        for (i = 0; i < hardIds.length; i++) {
            hardPool.addElement(new StringBuffer().append("").append(hardIds[i]).toString());
        }

        // Mode 0 takes 3 easy, 2 medium and 2 hard ids (7 in all); mode 1 takes 2 easy, every
        // medium and 2 hard; mode 2 takes 2 easy and every medium and hard id. Any other mode
        // leaves shapeIds empty.
        switch (GameCanvas.mode) {
            case 0:
                for (i = 0; i < 3; i++) {
                    int pick = GameCanvas.nextRandom(easyPool.size());
                    int id = Integer.parseInt((String) easyPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    easyPool.removeElementAt(pick);
                }

                for (i = 0; i < 2; i++) {
                    int pick = GameCanvas.nextRandom(mediumPool.size());
                    int id = Integer.parseInt((String) mediumPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    mediumPool.removeElementAt(pick);
                }

                for (i = 0; i < 2; i++) {
                    int pick = GameCanvas.nextRandom(hardPool.size());
                    int id = Integer.parseInt((String) hardPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    hardPool.removeElementAt(pick);
                }

                break;

            case 1:
                for (i = 0; i < 2; i++) {
                    int pick = GameCanvas.nextRandom(easyPool.size());
                    int id = Integer.parseInt((String) easyPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    easyPool.removeElementAt(pick);
                }

                for (i = 0; i < mediumIds.length; i++) {
                    int pick = GameCanvas.nextRandom(mediumPool.size());
                    int id = Integer.parseInt((String) mediumPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    mediumPool.removeElementAt(pick);
                }

                for (i = 0; i < 2; i++) {
                    int pick = GameCanvas.nextRandom(hardPool.size());
                    int id = Integer.parseInt((String) hardPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    hardPool.removeElementAt(pick);
                }

                break;

            case 2:
                for (i = 0; i < 2; i++) {
                    int pick = GameCanvas.nextRandom(easyPool.size());
                    int id = Integer.parseInt((String) easyPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    easyPool.removeElementAt(pick);
                }

                for (i = 0; i < mediumIds.length; i++) {
                    int pick = GameCanvas.nextRandom(mediumPool.size());
                    int id = Integer.parseInt((String) mediumPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    mediumPool.removeElementAt(pick);
                }

                for (i = 0; i < hardIds.length; i++) {
                    int pick = GameCanvas.nextRandom(hardPool.size());
                    int id = Integer.parseInt((String) hardPool.elementAt(pick));
                    picked.addElement(new StringBuffer().append("").append(id).toString());
                    hardPool.removeElementAt(pick);
                }

                break;
        }

        // Ids keep their pool order, easy first, then medium, then hard, and are shuffled only
        // within each pool.
        shapeIds = new int[picked.size()];
        for (i = 0; i < shapeIds.length; i++) {
            shapeIds[i] = Integer.parseInt((String) picked.elementAt(i));
        }
    }

    /**
     * Offsets the points by the specified alignment offset.
     *
     * @param shape the points to offset, as x, y pairs.
     * @param alignment  the alignment case, 0 to 3.
     */
    private void offsetPoints(int[] shape, int alignment) {
        // Precedence matters here: "128 - cellWidth >> 1" shifts the whole difference, so with
        // cellWidth 20 each x gains (128 - 20) >> 1 = 54. Cases 0 and 2 mirror each other about x
        // 64 to the right and left edges of boardFrame, while cases 1 and 3 centre horizontally, 1
        // at the bottom and 3 at the top; any other case leaves the points as they were.
        switch (alignment) {
            case 0:
                for (int j = 0; j < shape.length >> 1; j++) {
                    shape[j << 1] += 64 + (boardFrame.width >> 1) - (28 + cellWidth >> 1) - 2;
                    shape[(j << 1) + 1] += 16 + (boardFrame.height - cellHeight >> 1);
                }

                break;

            case 1:
                for (int j = 0; j < shape.length >> 1; j++) {
                    shape[j << 1] += 128 - cellWidth >> 1;
                    shape[(j << 1) + 1] += 16 + boardFrame.height - (28 + cellHeight >> 1) - 2;
                }

                break;

            case 2:
                for (int j = 0; j < shape.length >> 1; j++) {
                    shape[j << 1] += 64 - (boardFrame.width >> 1) + (28 - cellWidth >> 1) + 2;
                    shape[(j << 1) + 1] += 16 + (boardFrame.height - cellHeight >> 1);
                }

                break;

            case 3:
                for (int j = 0; j < shape.length >> 1; j++) {
                    shape[j << 1] += 128 - cellWidth >> 1;
                    shape[(j << 1) + 1] += 16 + (28 - cellHeight >> 1) + 2;
                }

                break;
        }
    }

    /**
     * Draws lines between the x, y pairs of the given points.
     */
    private static void drawOutline(Graphics graphics, int[] shape, int color) {
        // next is the index of the next point and wraps to 0 on the last one, so the shape is closed:
        // for three points the lines are 0 to 1, 1 to 2 and 2 to 0. A single point draws a
        // zero-length line to itself.
        int next = 0;
        graphics.setColor(color);
        for (int i = 0; i < shape.length >> 1; i++) {
            if (i == (shape.length >> 1) - 1) {
                next = 0;
            } else {
                next++;
            }
            graphics.drawLine(shape[i << 1], shape[(i << 1) + 1], shape[next << 1], shape[(next << 1) + 1]);
        }
    }

    /**
     * Steps every actor by 60 - i, e.g. i 20 gives 40, against the plain 60 that the other update
     * methods use.
     */
    private void advanceCells(int i) {
        for (int j = 0; j < actors.length; j++) {
            actors[j].advance(60 - i);
        }
    }

    /**
     * Stores the point that paintBoard windows and that paintNumberRow uses to anchor the pending
     * icons.
     */
    private void setCursorPos(int x, int y) {
        positions[0] = x;
        positions[1] = y;
    }

    /**
     * Clears the board area above bottomBar to white, outlines coords in black, then inside the
     * board clip paints black everywhere except an answerSprites[0]-sized window at positions.
     * With baseY 10, positions (40, 50) and a 20 by 20 sprite, the strips cover y 10 to 50, x 0 to
     * 40, x 60 to 128, and y 70 down to bottomBar.
     */
    private void paintBoard(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, baseY, 128, 128 - bottomBar.height - baseY);
        drawOutline(graphics, coords, 0x000000);
        graphics.setColor(0x000000);
        graphics.setClip(0, baseY, 128, boardViewHeight);
        // Black out everything around the sprite at the cursor
        graphics.fillRect(0, baseY, 128, positions[1] - baseY);
        graphics.fillRect(0, positions[1], positions[0], answerSprites[0].height);
        graphics.fillRect(positions[0] + answerSprites[0].width, positions[1], 128 - (positions[0] + answerSprites[0].width), answerSprites[0].height);
        graphics.fillRect(0, positions[1] + answerSprites[0].height, 128, 128 - bottomBar.height - (positions[1] + answerSprites[0].height));
        answerSprites[0].draw(graphics, positions[0], positions[1]);
        // Restores the full-screen clip so later paint calls are not cut to the board view.
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Fills the array from index 1 with random point indices, no two
     * neighbours equal.
     */
    private void randomizeNoRepeat(int[] indices) {
        // indices[0] is left as the caller set it and only acts as the neighbour for indices[1]; each draw
        // is repeated until it differs from the previous entry, so more than one possible draw is
        // needed.
        int i = 0;
        for (i = 1; i < indices.length; i++) {
            int j = GameCanvas.nextRandom(coords.length >> 1);
            if (i > 0) {
                for (; j == indices[i - 1]; j = GameCanvas.nextRandom(coords.length >> 1)) {
                }
            }
            indices[i] = j;
        }

    }

    /**
     * Outlines the first choiceCount point sets of colorGrid as closed black shapes.
     */
    private void paintOutlines(Graphics graphics) {
        for (int i = 0; i < choiceCount; i++) {
            drawOutline(graphics, colorGrid[i], 0x000000);
        }

    }

    /**
     * Picks random sprites for the pending column, never four equal ones in a
     * row.
     */
    private void fillPendingTiles(int column) {
        // A fresh icons array is built on each call, with each entry taken from answerSprites by a
        // random index, so answerSprites needs at least columns.length entries.
        icons = new SpriteStrip[columns[column]];
        int[] picks = new int[icons.length];

        for (int j = 0; j < picks.length; j++) {
            int pick = GameCanvas.nextRandom(columns.length);
            // From the fourth pick on, repeats counts how many of the three previous picks equal picks[j -
            // 3]; if all three do, as in 2, 2, 2, the new pick is redrawn until it is not 2.
            if (j >= 3) {
                int repeats = 0;
                for (int m = j - 3; m < j; m++) {
                    if (picks[m] == picks[j - 3]) {
                        repeats++;
                    }
                }

                if (repeats == 3) {
                    for (; pick == picks[j - 3]; pick = GameCanvas.nextRandom(columns.length)) {
                    }
                }
            }
            picks[j] = pick;
            icons[j] = answerSprites[picks[j]];
        }

    }

    private void paintNumberRow(Graphics graphics) {
        // Centres the row of columns, each cellWidth wide with a 2 pixel gap: with 4 columns of
        // width 20, the left edge is (128 - 88) >> 1 = 20 and column k sits at 20 + 22k.
        int left = (128 - columns.length * (cellWidth + 2)) >> 1;
        int top = ((128 - cellHeight) >> 1) + 20;
        graphics.setClip(0, 8, 128, 128 - bottomBar.height);
        // Reset here so the count reflects only this paint.
        hiddenCount = 0;
        for (int k = 0; k < columns.length; k++) {
            if (!allDone) {
                iconSprites[k].draw(graphics, left + k * cellWidth + (k << 1), top);
            } else if (k != dragY) {
                iconSprites[k].draw(graphics, left + k * cellWidth + (k << 1), top);
            }
        }

        if (!allDone) {
            // Pending icons stack upward from positions[1], each height + 3 pixels above the last;
            // an icon is drawn only while its top is above the bottom of the column icons, and
            // otherwise it is counted in hiddenCount.
            for (int l = 0; l < icons.length; l++) {
                if (positions[1] - l * (icons[l].height + 3) < top + iconSprites[0].height) {
                    icons[l].draw(graphics, positions[0] - (icons[l].height >> 1), positions[1] - l * (icons[l].height + 3));
                } else {
                    hiddenCount++;
                }
            }

        }
        // Dials sit directly below the column icons and follow the same dragY skip rule.
        for (int k = 0; k < columns.length; k++) {
            if (!allDone) {
                dialSprites[k].draw(graphics, left + k * cellWidth + (k << 1), top + iconSprites[0].height);
            } else if (k != dragY) {
                dialSprites[k].draw(graphics, left + k * cellWidth + (k << 1), top + iconSprites[0].height);
            }
        }

    }

    /**
     * Same layout as paintNumberRow, since 128 - n * cw - 2n equals 128 - n * (cw + 2), but
     * without the clip or pending icons, and the dragY column is skipped whether or not allDone is
     * set.
     */
    private void paintRows(Graphics graphics) {
        int left = (128 - columns.length * cellWidth - (columns.length << 1)) >> 1;
        int top = ((128 - cellHeight) >> 1) + 20;
        for (int k = 0; k < columns.length; k++) {
            if (k != dragY) {
                iconSprites[k].draw(graphics, left + k * cellWidth + (k << 1), top);
                dialSprites[k].draw(graphics, left + k * cellWidth + (k << 1), top + iconSprites[0].height);
            }
        }

    }

    /**
     * Places one actor per spriteTypes entry from (18, 33), stepping right by cellWidth + 9; after
     * the sixth (k 5) it starts a second row at y 66. With cellWidth 10, the first row falls at x
     * 18, 37, 56, 75, 94, 113.
     */
    private void paintMenu(Graphics graphics) {
        int x = 18;
        int y = 33;
        for (int k = 0; k < spriteTypes.length; k++) {
            actors[k].setPosition(x, y);
            actors[k].draw(graphics, 0, 0, 20);
            x += cellWidth + 9;
            if (k == 5) {
                y = 66;
                x = 18;
            }
        }

    }

    /**
     * Places the cells either in a plain grid or, for 6 or 10 cells at level 9
     * outside mode 0, in a triangle whose n-th row holds n cells.
     */
    private void layoutCells() {
        // left and top centre a cols2 by gridRows2 block of cells with 2 pixel
        // gaps, horizontally on the screen and vertically in boardHeight below y 8.
        int cellCount = gridRows2 * cols2;
        int left = (128 - cols2 * (cellWidth + 2)) >> 1;
        int top = 8 + ((boardHeight - gridRows2 * (cellHeight + 2)) >> 1);
        if ((cellCount == 6 || cellCount == 10) && GameCanvas.mode != 0 && level == 9) {
            triangleLayout = 1;
        } else {
            triangleLayout = 0;
        }
        if (triangleLayout == 1) {
            // Adds row lengths 1, 2, 3, and so on until the running sum hits cellCount exactly, giving rowCount
            // rows: 6 cells give 3 rows (1 + 2 + 3) and 10 give 4.
            int rowLength = 1;
            int placed = 0;
            int rowCount = 0;
            for (int row = 0; row < cellCount; row++) {
                for (int m = 0; m < rowLength; m++) {
                    placed++;
                }

                rowLength++;
                if (placed == cellCount) {
                    rowCount = row + 1;
                    break;
                }
            }

            rowLengths = new int[rowCount];
            rowLength = 1;
            int cell = 0;
            top = 8 + ((boardHeight - rowCount * (cellHeight + 2)) >> 1);
            // Each triangle row is centred on its own, so rows shift by half a cell: with
            // cellWidth 20, rows of 1, 2 and 3 start at x 53, 42 and 31.
            for (int row = 0; row < rowCount; row++) {
                left = (128 - rowLength * (cellWidth + 2)) >> 1;
                for (int col = 0; col < rowLength; col++) {
                    actors[cell].setPosition(left + col * (cellWidth + 2), top + row * (cellHeight + 2));
                    cell++;
                }

                rowLengths[row] = rowLength;
                rowLength++;
            }

        } else {
            // In the plain grid every row holds cols2 cells, so moveCursor can rely on row * cols2
            // as a row start.
            rowLengths = new int[gridRows2];
            for (int row = 0; row < gridRows2; row++) {
                rowLengths[row] = cols2;
                for (int col = 0; col < cols2; col++) {
                    actors[row * cols2 + col].setPosition(left + col * (cellWidth + 2), top + row * (cellHeight + 2));
                }

            }
        }
    }

    /**
     * Advances each cell's pick state by one call; it is expected to run once per update together
     * with paintCells.
     */
    private void updateCellStates() {
        for (int i = 0; i < gridRows2 * cols2; i++) {
            switch (cellStates[i]) {
                // State 2 is a cell being turned over; when its animation ends it shows its value,
                // becoming state 1 on a match or starting the wrong-pick count at 3.
                case 2:
                    actors[i].advance(60);
                    if (actors[i].ended) {
                        actors[i].setFrame(2);
                        actors[i].setValue(cellValues[i]);
                        if (cellValues[i] == currentValue) {
                            cellStates[i] = 1;
                            if (level == 9) {
                                // The target moves on, so with currentValue 3 and valueStep 3
                                // the next correct pick must show 6.
                                currentValue += valueStep;
                                frameCounter++;
                                frames--;
                            } else {
                                playerAnswer = currentValue;
                                answerText = new StringBuffer().append("").append(operands[0]).append(operatorSymbols[editMode]).append(operands[1]).append("=").append(currentValue).toString();
                            }
                        } else {
                            cellStates[i] = 3;
                            playerAnswer = -1;
                        }
                    }
                    break;

                // State 12 is the turn-back animation started by the counter below; when it ends
                // the cell is face down again at state 0.
                case 12:
                    actors[i].advance(60);
                    if (actors[i].ended) {
                        actors[i].setFrame(0);
                        cellStates[i] = 0;
                        frames--;
                    }
                    break;
            }
            // States 3 to 11 count up after a wrong pick; at 12 the cell turns back
            if (cellStates[i] >= 3 && cellStates[i] < 12) {
                // The increment runs in the same call that set state 3, so a wrong cell reads 4
                // after that call and reaches 12 eight calls later, when the turn-back animation
                // is started for case 12 to play on later calls.
                cellStates[i]++;
                if (cellStates[i] == 12) {
                    actors[i].setAnimation(1, 1);
                }
            }
        }

    }

    /**
     * Moves the cursor, wrapping around the board.
     *
     * @param direction the direction: 0 left, 1 up, 2 right, 3 down.
     */
    private void moveCursor(int direction) {
        // When cursorIndex lies outside the rows, row and pos stay 0.
        int counted = 0;
        int row = 0;
        int pos = 0;
        // Find the cursor's row and its 1-based position in that row (pos)
        for (int r = 0; r < rowLengths.length; r++) {
            pos = 0;
            for (int c = 0; c < rowLengths[r]; c++) {
                counted++;
                if (counted == cursorIndex + 1) {
                    pos = c + 1;
                    break;
                }
            }

            if (counted == cursorIndex + 1) {
                row = r;
                break;
            }
        }

        // In the grid, left and right wrap within the row: with cols2 4, moving left from index 4
        // gives 3, which lies before the row start 4, so the cursor goes to 7. In the triangle,
        // left from the first cell jumps to the row end, and a one-cell row does not move.
        switch (direction) {
            case 0:
                if (triangleLayout == 1) {
                    if (rowLengths[row] > 1) {
                        if (pos - 2 < 0) {
                            cursorIndex += rowLengths[row] - 1;
                        } else {
                            cursorIndex--;
                        }
                    }
                } else {
                    cursorIndex--;

                    if (cursorIndex < row * cols2) {
                        cursorIndex = row * cols2 + (cols2 - 1);
                    }
                }
                break;
            case 2:
                if (triangleLayout == 1) {
                    if (pos >= rowLengths[row]) {
                        cursorIndex -= rowLengths[row] - 1;
                    } else {
                        cursorIndex++;
                    }
                } else {
                    cursorIndex++;
                    if (cursorIndex >= row * cols2 + cols2) {
                        cursorIndex = row * cols2;
                    }
                }
                break;
            // Triangle rows are centred, so each cell sits between two cells of the next row: from
            // a row of indices 1, 2 above a row of 3, 4, 5, cell 1 (pos 1) goes to 3 and cell 2 goes
            // to 5. From the last row the cursor returns to the apex at 0, and the grid wraps to
            // the same column in row 0.
            case 3:
                if (triangleLayout == 1) {
                    if (row + 1 < rowLengths.length) {
                        if (pos <= rowLengths[row] >> 1) {
                            cursorIndex += rowLengths[row];
                        } else {
                            cursorIndex += rowLengths[row + 1];
                        }
                    } else {
                        cursorIndex = 0;
                    }
                } else {
                    if (cursorIndex + rowLengths[row] >= cols2 * gridRows2) {
                        cursorIndex = pos - 1;
                    } else {
                        cursorIndex += rowLengths[row];
                    }
                }
                break;
            // Up mirrors down: from the row 3, 4, 5, cells 3 and 4 both go to 1 and cell 5 goes to
            // 2. The inner break keeps the wrap, from the apex to the first cell of the last row,
            // for row 0 only.
            case 1:
                if (triangleLayout == 1) {
                    if (row - 1 >= 0) {
                        if (pos <= rowLengths[row] >> 1) {
                            cursorIndex -= rowLengths[row - 1];
                        } else {
                            cursorIndex -= rowLengths[row];
                        }
                        break;
                    }
                    cursorIndex = gridRows2 * cols2 - rowLengths[rowLengths.length - 1];
                } else {
                    if (cursorIndex - rowLengths[row] < 0) {
                        cursorIndex = gridRows2 * cols2 - rowLengths[row] + (pos - 1);
                    } else {
                        cursorIndex -= rowLengths[row];
                    }
                }
                break;
        }
    }

    /**
     * Values are printed only after the last actor's animation has ended, and only in phases 0 and
     * 1 or for cells in states 1 to 11; the cursor is drawn only while gameState is 1.
     */
    private void paintCells(Graphics graphics) {
        for (int i = 0; i < gridRows2 * cols2; i++) {
            actors[i].draw(graphics, 0, 0, 20);
            if ((phase <= 1 || cellStates[i] >= 1 && cellStates[i] < 12) && actors[actors.length - 1].ended) {
                GameCanvas.drawText(4, graphics, new StringBuffer().append(cellValues[i]).append("").toString(), actors[i].getX() + (actors[i].getWidth() >> 1), actors[i].getY() + (actors[i].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (gameState == 1) {
            int x = actors[cursorIndex].getX() + (cellWidth >> 1);
            int y = actors[cursorIndex].getY() + (cellHeight >> 1);
            cursorSprite.draw(graphics, x, y);
        }

    }

    private void paintMessage(Graphics graphics) {
        // Centred on the width of the full equation
        String s = new StringBuffer().append("").append(operands[0]).append(operatorSymbols[editMode]).append(operands[1]).append("=").append(currentValue).toString();

        GameCanvas.drawText(3, graphics, answerText, (128 - GameCanvas.textWidth(3, s)) >> 1, textTop + 9, 6);
    }

    /**
     * Advances the whole-board reveal and hide by one call; finished is set only when phase 2
     * ends.
     */
    private void updatePhase() {
        switch (phase) {
            case 0:
                for (int i = 0; i < gridRows2 * cols2; i++) {
                    actors[i].advance(60);
                }

                // Once all cells have flipped, their values are set on every call, and
                // frameCounter counts calls until it equals cursorX.
                if (actors[actors.length - 1].ended) {
                    for (int j = 0; j < gridRows2 * cols2; j++) {
                        actors[j].setFrame(2);
                        actors[j].setValue(cellValues[j]);
                    }

                    frameCounter++;
                    if (frameCounter == cursorX) {
                        phase = 1;
                        frameCounter = 0;
                    }
                }
                break;
            case 1:
                frameCounter++;
                if (frameCounter >= 16) {
                    for (int k = 0; k < gridRows2 * cols2; k++) {
                        actors[k].setAnimation(1, 1);
                    }

                    phase = 2;
                }
                break;

            case 2:
            case 4:
                for (int l = 0; l < gridRows2 * cols2; l++) {
                    actors[l].advance(60);
                }

                // Both hides end face down with frameCounter reset; phase 4 then replays the
                // reveal, while phase 2 ends the round.
                if (actors[actors.length - 1].ended) {
                    for (int i = 0; i < gridRows2 * cols2; i++) {
                        actors[i].setFrame(0);
                    }

                    frameCounter = 0;
                    if (phase == 4) {
                        phase = 0;
                    } else {
                        finished = true;
                    }
                }
                break;

            case 3:
                // Builds the equation text up piece by piece
                frameCounter++;
                // With these thresholds the equation gains a piece every 10 calls and hands over
                // to phase 0 at call 45.
                switch (frameCounter) {
                    case 10:
                        answerText = new StringBuffer().append("").append(operands[0]).toString();
                        break;

                    case 20:
                        answerText = new StringBuffer().append("").append(operands[0]).append(operatorSymbols[editMode]).toString();
                        break;

                    case 30:
                        answerText = new StringBuffer().append("").append(operands[0]).append(operatorSymbols[editMode]).append(operands[1]).toString();
                        break;

                    case 40:
                        answerText = new StringBuffer().append("").append(operands[0]).append(operatorSymbols[editMode]).append(operands[1]).append("=").toString();
                        break;

                    case 45:
                        phase = 0;
                        frameCounter = 0;
                        break;
                }
                break;
            // frameCounter is not reset on entering this phase, so the wait can be shorter than 8
            // calls.
            case 5:
                frameCounter++;
                if (frameCounter >= 8) {
                    phase = 4;
                }
                break;
        }
    }

    private void updateLevel() {
        int marked = 0;
        // marked counts tiles marked in column cursorY; if none are, cursorY moves on one column per
        // call, but not past tileColumns - 1.
        for (int j = 0; j < tileCount; j++) {
            if (groupGrid[j][cursorY] > 0) {
                marked++;
            }
            if (j == tileCount - 1 && marked == 0 && cursorY + 1 < tileColumns) {
                cursorY++;
            }
        }

        if (marked >= 0) {
            // animFrame is only reset here, never increased, so the timing depends on updates made
            // elsewhere.
            if (done) {
                if (animFrame >= cursorX) {
                    if (marksLeft > 0) {
                        // Each marked tile in the current column uses up one of marksLeft: with
                        // marksLeft 5, a column with 3 marks leaves 2, and a next column with 2
                        // leaves 0, which sets stepDelay to 10.
                        for (int k = 0; k < tileCount; k++) {
                            if (groupGrid[k][cursorY] != 0) {
                                marksLeft--;
                            }
                        }

                    }
                    if (marksLeft <= 0) {
                        stepDelay = 10;
                        marksLeft = 0;
                    }
                    cursorY++;
                    if (cursorY >= tileColumns) {
                        cursorY = tileColumns - 1;
                    }
                    animFrame = 0;
                    done = false;
                }
            } else if (animFrame >= stepDelay) {
                // With no marks left, the grid is cleared and the level ends; otherwise the next
                // column is highlighted.
                if (marksLeft == 0) {
                    for (int tile = 0; tile < tileCount; tile++) {
                        for (int column = 0; column < tileColumns; column++) {
                            groupGrid[tile][column] = 0;
                        }

                    }

                    finished = true;
                } else {
                    done = true;
                    animFrame = 0;
                }
            }
        }

    }

    private void paintTiles(Graphics graphics) {
        // This overwrites the shared cellWidth and cellHeight that the other layout and paint
        // methods use, taking the size from the sprite held in slot 0 before this loop replaces
        // it.
        cellWidth = shownTiles[0].width;
        cellHeight = shownTiles[0].height;
        // Four tiles per row, centred: with width 24 the row starts at (128 - 96) >> 1 = 16, and
        // tiles sit at 16, 40, 64 and 88, with rows starting at y 24.
        int left = (128 - 4 * cellWidth) >> 1;
        int col = 0;
        int row = 0;
        for (int tile = 0; tile < tileCount; tile++) {
            // The highlighted variant of a sprite sits 5 places further on
            if (groupGrid[tile][cursorY] != 0 && done) {
                shownTiles[tile] = tileSprites[cardIndexGrid[tile][0] + 5];
            } else {
                shownTiles[tile] = tileSprites[cardIndexGrid[tile][0]];
            }
            shownTiles[tile].draw(graphics, left + col * cellWidth, 24 + row * cellHeight);
            col++;
            if (col >= 4) {
                col = 0;
                row++;
            }
        }

    }
}
