/*
 * Builds the per-round state for several board exercises and draws an equation status line.
 * initPhase branches on level and, steered by GameCanvas.difficulty, solvedCount and
 * GameCanvas.randomInt, fills the shared fields: candidate answers in choices, board shapes in
 * shapeIds, outlines, positions, velocities, colours and sprite arrays. loadShapes and readIntList
 * turn "shapeN.shp" resources into integer point lists. Callers must set level, solvedCount, shapeIds
 * (for level 2), cardsModel, auxPiece, boardWidth, boardHeight, scaleTable, colorPalette and the
 * three screen statics before initPhase runs. Later drawing code reads the fields initPhase leaves
 * behind.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Sets up and draws the board-style exercise screens.
 */
public final class BoardPanel
{
    public static final int[] levelModes;
    public static final int[] bonusLevels;

    /**
     * A 4x4 table that holds each value from 0 to 15 exactly once.
     */
    public static final int[][] tileGrid;


    private SpriteStrip[] cells;
    private SpriteStrip bannerSprite;

        /**
         * level selects which setup branch initPhase runs. solvedCount scales counts, gaps and speeds
         * inside a branch. cursorY cycles through shapeIds in level 2 and is reset to 0 in level
         * 14.
         */
        private int	level, frameCounter, solvedCount, missedCount;
    /**
     * Player-entered text that drawStatus puts in place of the hidden equation term; when it is
     * empty, two spaces are shown instead.
     */
    private String	answerText;
    private int		boardHeight, boardWidth;
    private Sprite	cardsModel;
    private Sprite auxPiece;
    private Sprite[] actors;
    private Sprite[] auxPieces;

    private int		frames;
    private SpriteStrip[]	blocks;
    private int		textTop, cursorX, cursorY;
    private int		choiceCount;

    private static String[] operatorSymbols;

        private int[] operands;

    private int			editMode;
    /**
     * Its meaning depends on the level. In levels 2 and 12 it is the index in choices that holds
     * the correct answer. In level 7 it is the budget nb in whole units. In level 14 it is the
     * shuffled side plus one.
     */
    private int        currentValue;
    private int			playerAnswer;

    private int cellWidth, cellHeight;
    private int colorMode;
    private int choice2;
    private int buyPrice;
    private int queueHead, endIndex, pairCount, speed;
    /**
     * Two slots per stage, all set to -1 by level 2 setup.
     */
    private int[] trail;
    private int segmentProgress;

    private boolean	finished;
    private int	choices[];

    /**
     * Per-choice offsets that loadShapes passes to offsetPoints. It needs at least choiceCount
     * entries.
     */
    private static int[] scaleTable;

              private int shapeIds[];
    /**
     * In level 12, x,y pairs per board shape in fixed point with 8 fractional bits. An x of 0
     * marks a slot that has not been placed yet.
     */
    private int positions[];
            private int offset[];

          /**
           * Outline points stored as interleaved x,y pairs, doubled and shifted by offset in
           * loadShapes.
           */
          private int coords[];

    /**
     * One raw point list per answer choice, indexed like choices.
     */
    private int[][] colorGrid;

    /**
     * In level 7, the sprite type (0 to 4) of each actor, in shuffled order.
     */
    private int[] spriteTypes;
    /**
     * In level 7 these are the costs of types 2, 3 and 4, measured against the budget in which
     * type 1 costs 256.
     */
    private static int screenHalfWidth;
    private static int screenHalfHeight;
    private static int screenDiagonal;
    /**
     * In level 12, an x,y velocity pair per board shape. A pair stays 0 for shapes beyond
     * movingCount.
     */
    private int[] motion;
    /**
     * In level 12, one colour per board shape, taken from colorPalette.
     */
    private int[] shapeColors;

    /**
     * In level 12, the point list of each board shape, scaled to the 24x24 cell.
     */
    private int[][] shapePoints;
            private static final int[] colorPalette;
    /**
     * Two rows of frame numbers for level 14. One row is a shuffle of a fixed block; the other
     * copies a prefix and ends with random entries.
     */
    private int[][] playerSequences;
    private int[] playerPhases;
    private int[] playerTimers;
    private int[] playerSteps;
    private int slotWidth, slotHeight;
    private int activePlayer = 0;

   /**
    * Resets the round state for the current level. Levels other than 2, 7, 12 and 14 leave every
    * field untouched. A difficulty outside 0 to 2 keeps the defaults set before each difficulty
    * switch.
    */
   private void initPhase()
    {
        switch (this.level)
        {
            case 2:
            {
                this.speed = 0;
                this.segmentProgress = 0;
                this.cellWidth = 0;
                this.cellHeight = 0;
                // MIN_VALUE serves as an "unset" marker until the index of the correct answer is
                // stored below.
                this.currentValue = Integer.MIN_VALUE;
                this.playerAnswer = Integer.MIN_VALUE;

                this.choiceCount = 4;
                int trailLength = 0;
                // The random value survives only when difficulty is outside 0 to 2, because every
                // listed difficulty overwrites it. A value of 1 turns on the outline reversal
                // below.
                int reverseOutline = GameCanvas.randomInt( 0x2);
                switch (GameCanvas.difficulty)
                {
                    case 0:
                        this.choiceCount = 3;
                        reverseOutline = 0;
                        trailLength = 20;
                        break;

                    case 1:
                        this.choiceCount = 4;
                        reverseOutline = 0;
                        trailLength = 10;
                        break;

                    case 2:
                        this.choiceCount = 4;
                        reverseOutline = 1;
                        trailLength = 2;
                        break;
                }

                // Steps to the next target shape and wraps to 0 at the end, so shapeIds must be
                // non-empty.
                this.cursorY++;
                if (this.cursorY >= this.shapeIds.length)
                {
                    this.cursorY = 0;
                }

                int target = this.shapeIds[this.cursorY];

                this.finished = false;
                this.choices = new int[this.choiceCount];

                this.positions = new int[0x2];
                // The pool holds 1 to 25 without the target, which is 24 values. choiceCount is at
                // most 4, so the draws below never empty it and no distractor equals the target.
                Vector pool = new Vector();
                for (int j = 1; j <= 25; ++j)
                {
                    if (j != target)
                    {
                        pool.addElement("" + j);
                    }
                }

                int ix;
                // Draws without replacement, so all distractors are distinct.
                for (int j = 0; j < this.choices.length; ++j)
                {
                    ix = GameCanvas.randomInt( pool.size());

                    this.choices[j] = Integer.parseInt((String)pool.elementAt(ix));
                    pool.removeElementAt(ix);
                }

                // One random slot is overwritten with the target and its index is kept. For
                // example, choices {7,3,19} with ix=1 become {7,target,19} and currentValue=1.
                ix = GameCanvas.randomInt( this.choices.length);
                this.choices[ix] = target;
                this.currentValue = ix;

                // The offset has to be set before loadShapes, which adds it to every outline
                // point.
                this.offset = new int[0x2];
                this.offset[0] = 40;
                this.offset[1] = 40;

                this.loadShapes();

                // Copies the pairs from last to first so each x stays with its y. Points a,b,c
                // become c,b,a, which reverses the tracing direction.
                if (reverseOutline == 1)
                {// reverse the order of the outline points
                    int[] reversed = new int[this.coords.length];
                    int src = ((reversed.length >> 1) - 1);
                    int dst = 0;
                    while (src >= 0)
                    {

                        reversed[ (dst<< 1)] = this.coords[ (src << 1)];
                        reversed[ (dst<< 1)+1] = this.coords[ (src << 1)+1];
                        src--;
                        dst++;
                    }
                    for (int k = 0; k < reversed.length >> 1; k++)
                    {

                        this.coords[ (k << 1)] = reversed[ (k << 1)];
                        this.coords[ (k << 1)+1] = reversed[ (k << 1)+1];
                    }
                }
                // The length is twice trailLength: 40 on easy, 20 on medium and 4 on hard.
                this.trail = new int[ (trailLength << 1)];
                for (int j = 0; j < this.trail.length; ++j)
                {
                    this.trail[j] = -1;
                }
                // pairCount is the number of outline points. queueHead starts at a random point
                // below the last one and endIndex at the next point, so the starting segment lies
                // inside the outline.
                this.pairCount = this.coords.length >> 1;
                this.queueHead = GameCanvas.randomInt( this.pairCount - 1);
                this.endIndex = this.queueHead + 1;
                this.wrapText(GameCanvas.texts[250]);
                break;
            }

            case 7:
            {
                this.currentValue = 0;
                this.playerAnswer = Integer.MIN_VALUE;
                this.resetAnswer();

                int cost = 0;

                Vector types = new Vector();
                int budgetSpent = 0;
                // numSprites defaults to 3. Per difficulty it grows by one for every two solvedCount
                // steps and is then capped at 12. For example, medium with solvedCount=5 gives 4+2=6.
                int numSprites = 3;

                switch (GameCanvas.difficulty)
                {
                    case 0:
                        numSprites = 4 + (this.solvedCount >> 1);
                        this.colorMode = 1;
                        break;

                    case 1:
                                                 numSprites = 4 + (this.solvedCount >> 1);

                        this.colorMode = 2;
                        break;

                    case 2:
                                        numSprites = 5 + (this.solvedCount >> 1);
                        this.colorMode = 4;
                        break;
                }
                numSprites = Math.min(12, numSprites);
                // randomInt(n) yields an index below n, as its Vector uses show, so nb lies
                // between 1 and numSprites-1.
                int nb = 1 + GameCanvas.randomInt( numSprites - 1);

                this.colorMode = Math.min( this.colorMode, 4);

                nb = Math.min( 0xc, nb);
                // cursorX = 15 - min(20, solvedCount+10). That gives 5 at solvedCount=0 and -5 once solvedCount
                // reaches 10.
                this.cursorX = 15;
                this.cursorX -= Math.min( 0x14, this.solvedCount + 0xa);

                // The budget is nb units of 256. Each sprite's type spends its cost from it, and
                // the sprite costs must end up adding to exactly nb×256.
                int remaining = (nb << 0x8);
                int nextType = -1;
                for (int slot = 0; slot < numSprites; ++slot)
                {
                    // drawn and discarded
                    GameCanvas.randomInt(  this.colorMode);
                    int type;
                    // A forced type set by the last-two rule on the previous slot takes priority
                    // over a fresh random type.
                    if (nextType < 0)
                    {
                        type = 1 + GameCanvas.randomInt(  this.colorMode);
                    }
                    else
                    {
                        type = nextType;
                    }
                    if (nb == numSprites)
                    {
                        type = 1;
                        budgetSpent = 1;
                        types.addElement("" + 1);
                        remaining = 0;
                    }
                    else if (remaining <= 0)
                    {
                        type = 0;
                        budgetSpent = 1;
                        types.addElement("" + 0);
                        remaining = 0;
                    }
                    switch (type)
                    {
                        case 0:
                            cost = 0;
                            break;
                        case 1:
                            cost = 0x100;
                            break;
                        case 2:
                            cost = screenHalfWidth;
                            break;
                        case 3:
                            cost = screenHalfHeight;
                            break;
                        case 4:
                            cost = screenDiagonal;
                            break;
                    }
                    if (budgetSpent == 0)
                    {
                        // A type that costs more than what is left is not used; slot-- repeats the
                        // same slot with a new draw.
                        if (remaining - cost >= 0)
                        {
                            // On the second-to-last slot, if what is left after paying is at most
                            // 256, the last slot is forced to the type whose cost equals that
                            // remainder. For example, 512 left and cost=256 leaves 256, so nextType=1
                            // and the final slot ends the budget at 0.
                            if (slot == numSprites - 2)
                            {
                                if (remaining - cost <= 256)
                                {
                                    remaining -= cost;
                                    types.addElement(type + "");
                                    if (remaining == 256)
                                    {
                                        nextType = 1;
                                    }
                                    else if (remaining == screenHalfWidth)
                                    {
                                        nextType = 2;
                                    }
                                    else if (remaining == 0)
                                    {
                                        nextType = 0;
                                    }
                                    else if (remaining == screenHalfHeight)
                                    {
                                        nextType = 3;
                                    }
                                    else if (remaining == screenDiagonal)
                                    {
                                        nextType = 4;
                                    }
                                    continue;
                                }
                            }
                            // This is the ordinary path: it clears any forced type and records the
                            // slot.
                            if (budgetSpent == 0)
                            {
                                nextType = -1;
                                remaining -= cost;
                                types.addElement(type + "");
                            }
                        }

                        else
                        {
                            slot--;
                        }
                        cost = 0;
                    }
                }

                // Leftover budget is spent by upgrading already chosen types: 2 becomes 1 (paying
                // screenHalfWidth), 3 becomes 2 and 4 becomes 1 (each paying screenHalfHeight).
                // The passes repeat until remaining is exactly 0.
                if (remaining > 0)
                {
                    boolean balanced = false;
                    while (balanced == false)
                    {
                        for (int j = 0; j < types.size(); ++j)
                        {
                            int val = Integer.parseInt((String)types.elementAt(j));
                            if (val == 2)
                            {
                                if (remaining - screenHalfWidth >= 0)
                                {
                                    remaining -= screenHalfWidth;
                                    types.setElementAt("" + 1, j);
                                }
                            }
                            else if (val == 3)
                            {
                                if (remaining - screenHalfHeight >= 0)
                                {
                                    remaining -= screenHalfHeight;
                                    types.setElementAt("" + 2, j);
                                }
                            }
                            else if (val == 4 && remaining - screenHalfHeight >= 0)
                            {
                                remaining -= screenHalfHeight;
                                types.setElementAt("" + 1, j);
                            }
                            if (remaining == 0)
                            {
                                balanced = true;
                                break;
                            }
                        }
                    }
                }
                this.spriteTypes = new int[types.size()];
                this.actors = new Sprite[types.size()];
                // Types are drawn from the list without replacement, so the actors get the chosen types
                // in random order. Types 0 to 4 map to animations 4, 0, 2, 3 and 1.
                for (int i = 0; i < this.spriteTypes.length; i++)
                {
                                        if (!types.isEmpty())
                    {
                        int pick = GameCanvas.randomInt( types.size());
                        this.spriteTypes[i] = Integer.parseInt((String)types.elementAt(pick));
                        types.removeElementAt(pick);
                    }

                    switch (this.spriteTypes[i])
                    {
                        case 0:
                            this.actors[i] = new Sprite( this.cardsModel);
                            this.actors[i].setAnimation(4, 0);
                            break;
                        case 1:
                            this.actors[i] = new Sprite( this.cardsModel);
                            this.actors[i].setAnimation(0, 0);
                            break;
                        case 2:
                            this.actors[i] = new Sprite( this.cardsModel);
                            this.actors[i].setAnimation(2, 0);
                            break;

                        case 3:                             this.actors[i] = new Sprite(  this.cardsModel);
                            this.actors[i].setAnimation(3, 0);
                            break;

                        case 4:
                            this.actors[i] = new Sprite(  this.cardsModel);
                            this.actors[i].setAnimation(1, 0);
                            break;
                    }

                    // A random start frame keeps the sprites from animating in step.
                    this.actors[i].setFrame(GameCanvas.randomInt( this.actors[i].getFrameCount()));
                }

                this.cellWidth = this.cardsModel.getWidth();

                this.currentValue = nb;

                this.wrapText(GameCanvas.texts[254]);
                break;
            }

            case 12:
            {
                this.currentValue = Integer.MIN_VALUE;
                this.playerAnswer = Integer.MIN_VALUE;
                int shapeCount = 3;
                int speedRange = 0;
                this.choiceCount = 3;
                // Cells are 24x24. gap is the default spacing that difficulty may shrink.
                this.cellWidth = 0x18;
                this.cellHeight = 0x18;
                int gap = 0x18;
                int paletteCount = 1;
                int movingCount = 0;
                switch (GameCanvas.difficulty)
                {
                    case 0:
                    {
                        // limit is at least 3 for solvedCount ≥ 0, so easy always places 3 shapes.
                        int limit = 3 + (this.solvedCount >> 0x2);
                        gap = 0x18 - (this.solvedCount << 1);
                        shapeCount = Math.min(limit, 3);
                        paletteCount = colorPalette.length;
                        break;
                    }

                    case 1:
                        shapeCount = 3 + (this.solvedCount >> 1);
                        speedRange = Math.min(0x200, GameCanvas.fixedMul( screenHalfHeight, this.solvedCount << 2 << 8));
                        this.choiceCount += this.solvedCount >> 1;
                        gap = 0x18 - (this.solvedCount << 1);

                        paletteCount = colorPalette.length;
                        movingCount = 2;
                        break;

                    case 2:
                        shapeCount = 4 + (this.solvedCount >> 1);
                        speedRange = Math.min(0x300, GameCanvas.fixedMul( screenHalfHeight, this.solvedCount << 2 << 8));
                        this.choiceCount = 4;
                        gap = 0x18 - (this.solvedCount << 1);

                        paletteCount = colorPalette.length;
                        movingCount = shapeCount;
                        break;
                }

                this.choiceCount = Math.min(4, this.choiceCount);
                // The gap shrinks by 2 per solvedCount step but never below half a cell. For example,
                // solvedCount=8 gives gap 8, so minGap becomes 12.
                int minGap = Math.max(gap, this.cellWidth >> 1);
                shapeCount = Math.min(shapeCount, 0xc);
                // Max 24
                int maxId = Math.min(10 + this.solvedCount, 0x18);

                this.choices = new int[this.choiceCount];
                this.shapeIds = new int[shapeCount];

                this.positions = new int[this.shapeIds.length << 1];
                this.motion = new int[this.shapeIds.length << 1];
                this.shapeColors = new int[this.shapeIds.length];
                // The answer id is 2+solvedCount plus a random value below maxId-solvedCount, capped at 23.
                // At solvedCount=0 it falls between 2 and 11.
                this.currentValue = 2 + this.solvedCount;
                this.currentValue += GameCanvas.randomInt( maxId - this.solvedCount);
                this.currentValue = Math.min(this.currentValue, 0x17);
                Vector pool = new Vector();
                Vector nums = new Vector();
                // The answer id is left out of the pool, so it never appears among the board
                // shapes.
                for (int id = 2; id <= maxId; ++id)
                {
                    if (id != this.currentValue)
                    {
                        pool.addElement(id + "");
                    }
                }

                for (int k = 0; k < this.shapeIds.length; ++k)
                {
                    int pick = GameCanvas.randomInt( pool.size());

                    this.shapeIds[k] = Integer.parseInt((String)pool.elementAt(pick));
                    nums.addElement(this.shapeIds[k] + "");

                    pool.removeElementAt(pick);
                }

                // Distractors come only from shapes that are on the board. The correct choice is
                // therefore the one option absent from the board.
                for (int k = 0; k < this.choices.length; ++k)
                {
                    int pick = GameCanvas.randomInt( nums.size());

                    this.choices[k] = Integer.parseInt((String)nums.elementAt(pick));
                    nums.removeElementAt(pick);
                }

                int answerSlot = GameCanvas.randomInt( this.choiceCount);
                this.choices[answerSlot] = this.currentValue;
                this.currentValue = answerSlot;

                // For level 12, loadShapes skips the outline and only fills colorGrid from
                // choices.
                this.loadShapes();
                this.shapePoints = new int[this.shapeIds.length][];
                nums = new Vector();
                for (int k = 0; k < this.shapeIds.length; ++k)
                {
                    nums.removeAllElements();
                    // Like the outline in loadShapes, the board shape drops the last integer of
                    // the file.
                    nums = BoardPanel.readIntList(  "shape" + this.shapeIds[k] + ".shp");

                    this.shapePoints[k] = new int[nums.size() - 1];
                    for (int m = 0; m < this.shapePoints[k].length; ++m)
                    {
                        this.shapePoints[k][m] = Integer.parseInt((String)nums.elementAt(m));
                    }
                    this.scaleShape( this.shapePoints[k], 24, 24);
                }
                // These are set again because loadShapes also assigns them.
                this.cellWidth = 0x18;
                                this.cellHeight = 0x18;
                // place the shapes at random spots that keep at least minGap apart
                for (int k = 0; k < this.shapeIds.length; ++k)
                {
                    boolean placed = false;
                    while (placed == false)
                    {
                        // x is offset so the board is centred in a 128-wide area. For example,
                        // boardWidth 100 gives 16 + randomInt(74), which is 16 to 89. y starts at
                        // 9.
                        int x = 2 + ( (128 - this.boardWidth) >> 1);
                        x += GameCanvas.randomInt( this.boardWidth - this.cellWidth - 2);
                        int[] spot = new int[]
                            { x, 9 + GameCanvas.randomInt( this.boardHeight - this.cellHeight) };
                        // The first shape cannot collide with anything, so it is stored at once in
                        // fixed point.
                        if (k == 0)
                        {
                            this.positions[k << 1] = spot[0] << 8;
                            this.positions[ (k << 1) + 1] = spot[1] << 8;
                            placed = true;
                            continue;
                        }
                        boolean spotFree = true;
                        // A spot is rejected when it is within minGap on both axes of any stored
                        // position. Rejected spots are drawn again.
                        for (int other = 0; other < this.shapeIds.length; ++other)
                        {
                            int xx = this.positions[other << 1] >> 8;
                            int yy = this.positions[ (other << 1) + 1] >> 8;
                            if (spot[0] <= xx + minGap && spot[0] + minGap >= xx && spot[1] <= yy + minGap && spot[1] + minGap >= yy)
                            {
                                spotFree = false;
                                break;
                            }
                        }
                        if (spotFree)
                        {
                            // The spot goes into the first slot whose x is still 0.
                            for (int free = 0; free < this.shapeIds.length; ++free)
                            {
                                if (this.positions[free << 1] == 0)
                                {
                                    this.positions[free << 1] = spot[0] << 8;
                                    this.positions[ (free << 1) + 1] = spot[1] << 8;
                                    placed = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Only the first movingCount shapes get velocities. That means none on easy, two
                // on medium and all of them on hard.
                int handled = 0;
                int sharedColor = colorPalette[GameCanvas.randomInt(paletteCount)];
                for (int k = 0; k < this.shapeIds.length; ++k)
                {
                    if (handled < movingCount)
                    {
                        // Each axis speed is a random whole number below speedRange>>8, moved into
                        // fixed point, with a random sign.
                        this.motion[k << 1] = GameCanvas.fixedMul( 256, GameCanvas.randomInt( speedRange >> 8) << 8);
                        if (GameCanvas.randomInt( 0x2) == 1)
                        {
                            this.motion[k << 1] = -this.motion[k << 1];
                        }
                        this.motion[ (k << 1) + 1] = GameCanvas.fixedMul( 256, GameCanvas.randomInt( speedRange >> 8) << 8);
                        if (GameCanvas.randomInt( 0x2) == 1)
                        {
                            this.motion[ (k << 1) + 1] = -this.motion[ (k << 1) + 1];
                        }
                    }
                    // On easy, every shape shares one colour picked before the loop; other
                    // difficulties pick a colour per shape.
                    if (GameCanvas.difficulty == 0)
                    {
                        this.shapeColors[k] = sharedColor;
                    }
                    else
                    {
                        this.shapeColors[k] = colorPalette[GameCanvas.randomInt(paletteCount)];
                    }
                    ++handled;
                }

                this.wrapText(GameCanvas.texts[257]);
                break;
            }

            case 14:
            {
                this.currentValue = Integer.MIN_VALUE;
                this.playerAnswer = Integer.MIN_VALUE;

                this.actors = new Sprite[2];
                this.auxPieces = new Sprite[2];
                for (int k = 0; k < this.actors.length; ++k)
                {
                    this.actors[k] = new Sprite( this.cardsModel);
                    this.auxPieces[k] = new Sprite( this.auxPiece);
                    // Each aux piece starts animation 0 with the second argument 1, while the
                    // actors keep the model's default.
                    this.auxPieces[k].setAnimation(0, 1);
                }
                this.playerPhases = new int[2];
                this.playerTimers = new int[2];
                this.playerSteps = new int[2];

                int poolSize = 4;
                int seqLimit = 4;
                switch (GameCanvas.difficulty)
                {
                    case 0:
                        seqLimit = Math.min(4, 4);
                        this.activePlayer = 2;
                        break;

                    case 1:
                        poolSize = 5;
                        seqLimit = Math.min(poolSize, 5);
                        this.activePlayer = 2;
                        break;
                    case 2:
                        poolSize = 6;
                        seqLimit = Math.min(poolSize, 6);
                        this.activePlayer = 2;
                        break;
                }

// The frame pool is two larger than the sequence length, so the shuffled row and the copied row
// draw on different parts of it.
poolSize+=2;
                int seqLength = Math.min(seqLimit, this.cardsModel.cells.length >> 1);
                int frameTotal = this.cardsModel.cells.length;

                // framePool holds 2×pairTotal entries. Entry 0 stays 0 and the rest hold
                // frame numbers.
                int pairTotal = Math.min(poolSize, frameTotal >> 1);
                int[] framePool = new int[pairTotal << 1];
                framePool[0] = 0;
                Vector pool = new Vector();
                // pick distinct frame numbers from 1 to frameTotal
                for (int k = 1; k < framePool.length; ++k)
                {
                    boolean searching = true;
                    while (searching)
                    {
                        int frame = 1 + GameCanvas.randomInt( frameTotal);
                        if (!pool.isEmpty())
                        {
                            boolean taken = false;
                            for (int m = 0; m < pool.size(); ++m)
                            {
                                if (frame == Integer.parseInt((String)pool.elementAt(m)))
                                {
                                    taken = true;
                                    break;
                                }
                            }

                            if (!taken)
                            {
                                pool.addElement(frame + "");
                                searching = false;
                            }
                        }
                        else
                        {
                            pool.addElement(frame + "");
                            searching = false;
                        }
                    }
                }

                // Shuffles the collected numbers into slots 1 onward.
                for (int k = 1; k < framePool.length; ++k)
                {
                    int pick = GameCanvas.randomInt( pool.size());
                    framePool[k] = Integer.parseInt((String)pool.elementAt(pick));
                    pool.removeElementAt(pick);
                }

                int shuffledSide = GameCanvas.randomInt( 0x2);

                this.playerSequences = new int[0x2][];
                for (int k = 0; k < 0x2; ++k)
                {
                    this.playerSequences[k] = new int[seqLength];
                }

                pool.removeAllElements();
                int tailLength = 1 + GameCanvas.randomInt( 0x2);
                // The shuffled side gathers entries seqLength to 2×seqLength-1, which fit because
                // seqLength ≤ pairTotal. The other side copies entries 1 onward, except for the
                // last one or two. For example, seqLength 4 with tailLength 2 copies framePool[1]
                // and framePool[2], then picks two at random.
                for (int side = 0; side < 0x2; ++side)
                {
                    for (int m = 0; m < this.playerSequences[side].length; ++m)
                    {
                        if (side == shuffledSide)
                        {
                            pool.addElement(framePool[seqLength + m] + "");
                        }
                        else if (m < seqLength - tailLength)
                        {
                            this.playerSequences[side][m] = framePool[m + 1];
                        }
                        else if (GameCanvas.difficulty == 0)
                        {
                            this.playerSequences[side][m] = framePool[GameCanvas.randomInt( seqLength)];
                        }
                        else
                        {
                            this.playerSequences[side][m] = framePool[1 + GameCanvas.randomInt( seqLength - 1)];
                        }
                    }

                    this.playerPhases[side] = 0;
                    this.playerTimers[side] = 0;
                    this.playerSteps[side] = 0;
                }

                // Shuffles the gathered block into the chosen side's row.
                for (int m = 0; m < this.playerSequences[shuffledSide].length; ++m)
                {
                    int pick = GameCanvas.randomInt( pool.size());
                    this.playerSequences[shuffledSide][m] = Integer.parseInt((String)pool.elementAt(pick));
                    pool.removeElementAt(pick);
                }
                boolean allEmpty = true;

                int otherSide = shuffledSide == 0 ? 1 : 0;
                for (int m = 0; m < this.playerSequences[otherSide].length; ++m)
                {
                    if (this.playerSequences[otherSide][m] > 0)
                    {
                        allEmpty = false;
                        break;
                    }
                }
                // If every entry of the copied row came out 0, one random entry is set to a real
                // frame so the row is never empty of frames.
                if (allEmpty)
                {
                    this.playerSequences[otherSide][GameCanvas.randomInt( this.playerSequences[otherSide].length)] = framePool[1];
                }
                this.slotWidth = this.actors[0].getWidth();
                this.slotHeight = this.actors[0].getHeight();
                this.cursorY = 0;
                this.finished = false;
                // Stores 1 or 2 to record which row was shuffled.
                this.currentValue = shuffledSide + 1;
                this.wrapText(GameCanvas.texts[265]);
                break;
            }

        }
    }

    static
    {
        // Fixed tables built once when the class loads.
        levelModes = new int[]
            {
                2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5
            }
        ;
        bonusLevels = new int[]
            { 17, 16 } ;

        tileGrid = new int[][]
            { new int[]{ 15, 8, 5, 11 }, new int[]{ 4, 3, 9, 1 }, new int[]{ 10, 13, 6, 0 }, new int[]{ 14, 2, 7, 12 }
        };

    }

    /**
     * choice2 picks which of the three equation terms is replaced by the player's answer: 0 the
     * left operand, 1 the right operand, 2 the result. For example, operands {3,4}, label L,
     * buyPrice 7, choice2 1 and empty answerText draw "3" + L + "  =7". Other choice2 values draw
     * nothing.
     */
    private void drawStatus(Graphics graphics)
    {

        String str = "  ";

        switch (this.choice2)
        {
            case 0:
                if (this.answerText.length() > 0)
                {
                    str = this.answerText;
                }
                // Every case draws at the same anchor point (0x40, 0x1d) with the same style
                // arguments, so only the string changes.
                GameCanvas.drawText( 0x3, graphics, str + operatorSymbols[this.editMode] + "" + this.operands[1] + "=" + this.buyPrice, 0x40,
                    0x1d, 0x3);
                break;

            case 1:
                if (this.answerText.length() > 0)
                {
                    str = this.answerText;
                }
                GameCanvas.drawText( 0x3, graphics, this.operands[0] + operatorSymbols[this.editMode] + "" + str + "=" + this.buyPrice, 0x40,
                    0x1d, 0x3);
                break;

            case 2:
                if (this.answerText.length() > 0)
                {
                    str = this.answerText;
                }
                GameCanvas.drawText( 0x3, graphics, this.operands[0] + operatorSymbols[this.editMode] + "" + this.operands[1] + "=" + str, 0x40,
                    0x1d, 0x3);
                break;

        }
    }



    /**
     * Reads shapeIds[cursorY] in every level, so shapeIds and cursorY must be valid even for level
     * 12, where that list is not used. choices must hold choiceCount ids before the call.
     */
    private void loadShapes()
    {
        Vector nums = BoardPanel.readIntList(  "shape" + this.shapeIds[this.cursorY] + ".shp");

        int i;
        if (this.level != 12)
        {
            // The last integer of the file is left out of the outline, and each value is doubled
            // before the offset is added.
            this.coords = new int[nums.size() - 1];
            for (i = 0; i < this.coords.length; ++i)
            {
                this.coords[i] = Integer.parseInt((String)nums.elementAt(i)) << 1;
            }
            for (i = 0; i < this.coords.length >> 1; i++)
            {
                // Offset all the outline points
                this.coords[i << 1] += this.offset[0];
                this.coords[ (i << 1) + 1] += this.offset[1];
            }
        }

        this.colorGrid = new int[this.choiceCount][];
        this.cellWidth = 0x18;
        this.cellHeight = 0x18;
        for (i = 0; i < this.choiceCount; ++i)
        {
            nums.removeAllElements();
            nums = BoardPanel.readIntList(  "shape" + this.choices[i] + ".shp");

            // Choice lists keep every integer, unlike the outline, and are then shifted by that
            // choice's scaleTable entry.
            this.colorGrid[i] = new int[nums.size()];
            for (int m = 0; m < this.colorGrid[i].length; ++m)
            {
                this.colorGrid[i][m] = Integer.parseInt((String)nums.elementAt(m));
            }
            this.offsetPoints( this.colorGrid[i], scaleTable[i]);
        }
    }

    // Reads ints from the resource until the data runs out.
    private static Vector readIntList(String str)
    {
        // Values are read as big-endian 32-bit ints and stored as decimal strings; callers parse
        // them back. A trailing group of fewer than 4 bytes is dropped. A null buffer makes
        // ByteArrayInputStream throw before the try starts.
        Vector v = new Vector();
        byte[] buffer = GameCanvas.loadResource(str);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);

        int data;
        try
        {
            while (true)
            {
                data = dis.readInt();
                v.addElement(data + "");
            }
        }
        catch (Exception ex)
        {
            return v;
        }
    }

}
