/*
 * Draws one 128×128 frame of a puzzle board and keeps the state that drawing reads. paintScreen
 * picks a scene by nesting three switches: mode first, then the shared static gameState, then
 * level; each scene draws sprites, text and grids from the fields below. showEndMessage moves
 * gameState to 3, drops the board sprites, loads the end-screen bar sprites and wraps the final
 * message text. Most scenes centre content with (128 - width) >> 1 and put back the full-screen
 * clip after any narrowed drawing, so later drawing is not cut off.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardPanel 
{
    /**
     * Eighteen entries that match scoreSlots in the first sixteen places and differ only in the last
     * two.
     */
    public static final int[] levelModes = 
    {
        2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5
    };

    /**
     * The identity sequence 0 to 17, the same length as the two tables around it.
     */
    public static final int[] levelOrder = 
    {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
    };

    public static final int[] scoreSlots = 
    {
        2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 7, 7
    };

    public static String[] labelsA;
    private SpriteStrip boardSprite;
    private SpriteStrip[] cells;
    private SpriteStrip bannerSprite;
    private SpriteStrip boardFrame;
    private int mode;
    private int level;
    private int frameCounter;
    private int missedCount;
    private int roundCount;
    /**
     * Static, so every BoardPanel shares it; paintScreen groups it as 0/4 and 1/2/5, and
     * showEndMessage sets it to 3.
     */
    public static int gameState;
    private int digitCount;
    private int ticksLeft;
    private int timeBudget;
    private int flashCount;
    private String answerText;
    private int boardHeight;
    private int boardWidth;
    private int codeLength;
    private Sprite cardsModel;
    private Sprite cursorModel;
    private Sprite[] actors;
    private int frames;
    private SpriteStrip[] digitSprites;
    private SpriteStrip[] blocks;
    private int starRank;
    /**
     * Indexed by starRank in showEndMessage, so any non-negative starRank must be below its
     * length.
     */
    public static String[] stringTableF;
    private int[] digits;
    private SpriteStrip[] answerSprites;
    private SpriteStrip[] choiceSprites;
    private SpriteStrip[] icons;
    private SpriteStrip[] barSprites;
    /**
     * In mode 5 this is also the pixel pitch between cells, so cursorX2 and cursorY2 are
     * multiplied by it.
     */
    private int cellPitch = 12;
    private int cursorX2;
    private int cursorY2;
    private int boardX;
    private int boardY;
    private int clipHeight;
    private int animFrame = 0;
    private SpriteStrip[] tileSprites;
    private int tileOriginX;
    private int tileOriginY;
    private int tileStepX;
    private int tileStepY;
    private int choice;
    private int cols2;
    private int gridRows2;
    /**
     * Indexed by the packed card counter in level 8, so it needs one entry per non-negative cell
     * of cardIndexGrid, not per grid slot.
     */
    private int[] bonuses;
    /**
     * A negative entry marks an empty slot that level 8 skips without using up an actor.
     */
    private int[][] cardIndexGrid;
    /**
     * Flat x,y pairs; -1 in a point's x entry marks a gap, so no line is drawn to or from that
     * point.
     */
    private int[] trail;
    private boolean finished;
    /**
     * Entries 0 and 1 are the centre point where answerSprites[0] is drawn in level 2.
     */
    private int[] positions;
    private boolean flagged;
    private String[] textLines;
    private int digitStride;
    private int digitHeight;
    /**
     * Only its length is read here: three or more entries also draw actors[2], four or more also
     * draw actors[3].
     */
    private int[] noteFlags;

    private void showEndMessage() 
    {
        // State 3 matches no case in paintScreen, so the board scenes stop drawing once this is
        // set.
        gameState = 3;
        GameCanvas.clearResources();
        // These references are cleared before loading the bar sprites, so the old sprites can be
        // freed first.
        boardSprite = null;
        icons = null;
        choiceSprites = null;
        cells = null;
        cardsModel = null;
        actors = null;

        barSprites = new SpriteStrip(GameCanvas.loadResource(65658)).split(2);
        
        // The personal result message is shown only outside practice mode and when starRank is
        // a valid index; otherwise the record message is used.
        boolean personal = !GameCanvas.practiceMode && starRank >= 0;

        if (personal) 
            wrapText(GameCanvas.formatText(233, new String[] {GameCanvas.player.name, stringTableF[starRank]}));
        
        if (!personal) 
        {
            // A record value of 0 chooses the text with no arguments; otherwise the holder's name
            // and the value, turned into a string with + "", fill text 153.
            if (GameCanvas.getRecordValue() == 0)
                wrapText(GameCanvas.getText(152));
            else
                wrapText(GameCanvas.formatText(153, new String[] {GameCanvas.getRecordHolder(), GameCanvas.getRecordValue() + ""}));
        }
    }

    /**
     * Stores value for the current GameCanvas.stage and GameCanvas.difficulty through
     * GameCanvas.player.saveLevel; nothing is shown.
     */
    public static void saveLevelResult(int value) 
    {
        GameCanvas.player.saveLevel(GameCanvas.stage, GameCanvas.difficulty, value);
    }

    /**
     * Modes 0 to 3 share one level table; mode 8 only draws the choices; mode 5 draws only level
     * 16. Any other mode, state or level leaves the frame undrawn.
     */
    private void paintScreen(Graphics graphics) 
    {
        int textY = 0;
        
        switch (mode) 
        {
            case 0:
            case 1:
            case 2:
            case 3:
                switch (gameState) 
                {
                    case 0:
                    case 4:
                        switch (level) 
                        {
                            case 3:
                                // The empty string makes drawWrappedText draw the wrapped lines
                                // with no extra answer text; the 1/2/5 branch passes " " +
                                // answerText instead.
                                drawWrappedText(graphics, "");
                                drawChoices(graphics);
                                return;

                            case 9:
                                paintCells(graphics);
                                return;

                            case 10:
                                paintMessage(graphics);
                                paintCells(graphics);
                                return;

                            case 11:
                                paintTiles(graphics);
                                return;

                            case 0:
                                drawStatus(graphics);
                                return;

                            case 1:
                                // The clip is centred horizontally and starts at y 8, so tiles
                                // that scroll outside the board area are cut off.
                                graphics.setClip((128 - boardWidth) >> 1, 8, boardWidth, clipHeight);
                                
                                // Tiles are stored row by row, so tileSprites needs at least
                                // gridRows2 × cols2 entries.
                                for (int i = 0; i < gridRows2; i++)
                                    for (int j = 0; j < cols2; j++)
                                        tileSprites[i * cols2 + j].draw(graphics, tileOriginX + j * tileStepX, tileOriginY + i * tileStepY);
                                
                                graphics.setClip(0, 0, 128, 128);
                                drawWrappedText(graphics, "");
                                return;

                            case 4:
                                // textY is the vertical middle of the board area, which starts at
                                // y 8.
                                textY = 8 + (boardHeight >> 1);
                                paintPanel(graphics);
                                drawWrappedText(graphics, "");
                                
                                int fontHeight = GameCanvas.fontHeights[6];
                                // The digit row is centred using the width of font 6. Each later
                                // digit is raised by a quarter of the font height, starting from a
                                // base set lower by an eighth per digit. For height 16 and 4
                                // digits, the y values are textY+8, +4, +0, -4.
                                int digitsX = (128 - GameCanvas.fontWidths[6] * digits.length) >> 1;
                                int digitsY = textY + digits.length * (fontHeight >> 3);
                                
                                for (int i = 0; i < digits.length; i++)
                                    GameCanvas.drawText(6, graphics, digits[i] + "", digitsX + i * GameCanvas.fontWidths[6], digitsY - i * (fontHeight / 4), 3);
                                
                                return;

                            case 5:
                                paintBoard(graphics);
                                drawWrappedText(graphics, "");
                                return;

                            case 12:
                                paintShapes(graphics);
                                drawWrappedText(graphics, "");
                                return;

                            case 13:
                                if (gameState == 4)
                                    paintCharacter(graphics);
                                return;

                            case 15:
                                drawWrappedText(graphics, "");
                                paintParticles(graphics);
                                graphics.setClip(0, 0, 128, 128);
                                return;

                            case 2:
                                drawWrappedText(graphics, "");
                                graphics.setColor(0xffffff);
                                
                                // Each pass joins point i to point i+1; the last point starts no
                                // segment, and a -1 at either end skips it. With 6 entries (3
                                // points), only segments 0–1 and 1–2 can be drawn.
                                for (int i = 0; i < trail.length >> 1; i++)                                
                                    if (!((i + 1) >= (trail.length >> 1) || trail[i << 1] == -1 || trail[(i + 1) << 1] == -1)) graphics.drawLine(trail[i << 1], trail[1 + (i << 1)], trail[(i + 1) << 1], trail[1 + ((i + 1) << 1)]);
                                
                                answerSprites[0].draw(graphics, positions[0] - (answerSprites[0].width >> 1), positions[1] - (answerSprites[0].height >> 1));
                                return;

                            case 14:
                                paintPlayers(graphics);
                                return;

                            case 6:
                                paintNumberRow(graphics);
                                drawWrappedText(graphics, "");
                                return;

                            case 7:
                                paintMenu(graphics);
                                return;

                            case 8:
                                // Both values are the span between the first and last cell
                                // origins, with a 2-pixel gap per step, so centring on them lines
                                // up the cell origins rather than the outer edges.
                                int totalHeight   = (gridRows2 - 1) * (actors[0].getHeight() + 2);
                                int totalWidth  = (cols2 - 1) * (actors[0].getWidth() + 2);
                                int gridTop = 8 + ((boardHeight - totalHeight) >> 1);
                                int gridLeft  = (128 - totalWidth) >> 1;
                                
                                // This counts only drawn cards, so actors and bonuses are indexed
                                // by position among occupied cells in row order, not by i * cols2
                                // + j.
                                int cardIndex   = 0;
                                int swayX      = 0;
                                graphics.setClip(((128 - boardWidth) >> 1),  9, boardWidth, boardHeight);
                                
                                for (int i = 0; i < gridRows2; i++) 
                                {
                                    for (int j = 0; j < cols2; j++) 
                                    {
                                        if (cardIndexGrid[i][j] < 0) 
                                            continue;
                                        
                                        // cards sway sideways and bob up and down with the animation frame
                                        int sway     = GameCanvas.mul(GameCanvas.div(bonuses[cardIndex] << 8, 65536), animFrame << 8);
                                        // The vertical offset comes from GameCanvas.sin of a phase built
                                        // from the same bonus and animFrame; like sway, it is
                                        // shifted right by 8 when applied as pixels.
                                        int bob      = GameCanvas.mul(GameCanvas.sin(GameCanvas.mul(GameCanvas.div(bonuses[cardIndex] << 2 << 8, 65536), animFrame << 3 << 8) >> 8), 512);
                                        
                                        switch (GameCanvas.difficulty)
                                        {
                                            case 0:
                                            case 1:
                                                // Columns left of the middle get the negated offset,
                                                // so the two halves of the grid move in opposite
                                                // directions.
                                                if (j < (cols2 >> 1)) 
                                                    swayX = -sway;
                                                 else 
                                                    swayX =  sway;
                                                
                                                break;

                                            case 2:
                                                if (j < (cols2 >> 1)) 
                                                    swayX = -sway;
                                                else 
                                                    swayX = sway;

                                                break;
                                        }
                                        
                                        // Adding half the slot width (w + 2) and subtracting half
                                        // the card width centres each card in its slot; for width
                                        // 20 that is 11 - 10 = 1 pixel.
                                        actors[cardIndex].setPosition(gridLeft + j * (actors[cardIndex].getWidth() + 2) + ((actors[cardIndex].getWidth() + 2) >> 1) - (actors[cardIndex].getWidth() >> 1) + (swayX >> 8), gridTop + i * (actors[cardIndex].getHeight() + 2) + (bob >> 8));
                                        actors[cardIndex].paint(graphics, 0, 0);
                                        cardIndex++;
                                    }
                                }

                                // Puts back the full-screen clip set narrower above, so later
                                // drawing is not cut off.
                                graphics.setClip(0, 0, 128, 128);
                                return;
                        }
                        return;

                    case 1:
                    case 2:
                    case 5:
                        switch (level) 
                        {
                            case 1:
                                SpriteStrip choiceSprite = choiceSprites[choice];
                                graphics.setColor(0xffffff);
                                
                                // The box is 1.5 times the sprite's width; a 32-pixel sprite gets
                                // a 48-pixel box at (40, 40), with the sprite centred vertically
                                // inside it.
                                int boxSize = choiceSprite.width + (choiceSprite.width >> 1);
                                graphics.fillRoundRect((128 - boxSize) >> 1, (128 - boxSize) >> 1, boxSize, boxSize, 8, 8);
                                graphics.setColor(0x848284);
                                graphics.drawRoundRect((128 - boxSize) >> 1, (128 - boxSize) >> 1, boxSize, boxSize, 8, 8);
                                choiceSprite.draw(graphics, ((128 - choiceSprite.width) >> 1), ((128 - boxSize) >> 1) + (boxSize >> 1) - (choiceSprite.height >> 1));
                                drawWrappedText(graphics, " " + answerText);
                                return;

                            case 12:
                                // Shift binds more loosely than minus, so this is (128 - width) >>
                                // 1, which centres the frame horizontally.
                                boardFrame.draw(graphics, 128 - boardFrame.width >> 1, 16);
                                drawWrappedText(graphics, "");
                                paintOutlines(graphics);
                                return;

                            case 6:
                                paintRows(graphics);
                                drawWrappedText(graphics, " " + answerText);
                                return;

                            case 0:
                                drawStatus(graphics);
                                return;

                            case 8:
                                cardsModel.paintAnchored(graphics, 0, 0, 1);
                                drawWrappedText(graphics, " " + answerText);
                                return;

                            case 14:
                                paintPlayers(graphics);
                                drawWrappedText(graphics, "");
                                return;

                            case 15:
                                if (finished) 
                                {
                                    boardFrame.draw(graphics, 128 - boardFrame.width >> 1, 16);
                                    actors[0].setFrame(0);
                                    // Actors 0 and 1 are centred on the left and right edges of
                                    // the frame, 16 pixels in from each side, at the frame's
                                    // vertical middle.
                                    actors[0].setPosition(64 - (boardFrame.width >> 1) + 14 + 2, 16 + (boardFrame.height >> 1));
                                    actors[0].paintAnchored(graphics, 0, 0, 3);
                                    actors[1].setFrame(0);
                                    actors[1].setPosition(64 + (boardFrame.width >> 1) - 14 - 2, 16 + (boardFrame.height >> 1));
                                    actors[1].paintAnchored(graphics, 0, 0, 3);
                                    
                                    if (noteFlags.length >= 3) 
                                    {
                                        actors[2].setFrame(0);
                                        actors[2].setPosition(64, 32);
                                        actors[2].paintAnchored(graphics, 0, 0, 3);
                                    }
                                    
                                    if (noteFlags.length >= 4) 
                                    {
                                        actors[3].setFrame(0);
                                        actors[3].setPosition(64, 16 + boardFrame.height - 14 - 2);
                                        actors[3].paintAnchored(graphics, 0, 0, 3);
                                    }
                                    
                                    drawWrappedText(graphics, "");
                                    return;
                                }

                                drawWrappedText(graphics, "");
                                paintParticles(graphics);
                                graphics.setClip(0, 0, 128, 128);
                                return;

                            case 4:
                                textY = 8 + (boardHeight >> 1);
                                paintPanel(graphics);
                                GameCanvas.drawText(13, graphics, answerText, 64, textY, 3);
                                return;

                            case 2:
                            case 5:
                                if (finished) 
                                {
                                    textY = 0;
                                    boardFrame.draw(graphics, 128 - boardFrame.width >> 1, 16);
                                    drawWrappedText(graphics, "");
                                    paintOutlines(graphics);
                                    return;
                                }

                                // In this branch a board is drawn only for level 5 in gameState 5;
                                // level 2 draws nothing when not finished.
                                if (gameState == 5 && !finished && level == 5) 
                                {
                                    paintBoard(graphics);
                                    drawWrappedText(graphics, "");
                                    return;
                                }

                                return;

                            case 3:
                                drawWrappedText(graphics, "");
                                drawChoices(graphics);
                                return;

                            case 9:
                                paintCells(graphics);
                                return;

                            case 10:
                                paintMessage(graphics);
                                paintCells(graphics);
                                return;

                            case 13:
                                paintCharacter(graphics);
                                // These fields are set from the first digit sprite on every frame,
                                // just before the two paintNumbers calls that follow.
                                digitStride = 3 * digitSprites[0].width;
                                digitHeight = digitSprites[0].height;
                                // The two rows are placed from entries 3 and 1 of the current
                                // frame's frameData, offset by 58 plus half the card and digit
                                // heights.
                                paintNumbers(graphics, 0, cardsModel.frameData[cardsModel.getFrame()][3] + 58 + (cardsModel.getHeight() >> 1) + (digitHeight >> 1) - 1, 3);
                                paintNumbers(graphics, 1, cardsModel.frameData[cardsModel.getFrame()][1] + 58 + (cardsModel.getHeight() >> 1) + (digitHeight >> 1) - 1, 1);
                                drawWrappedText(graphics, " " + answerText);
                                return;

                            case 7:
                                paintMenu(graphics);
                                drawWrappedText(graphics, " " + answerText);
                                return;

                            case 11:
                                paintTiles(graphics);
                                drawWrappedText(graphics, " " + answerText);
                                break;
                        }
                        break;
                }
                break;

            case 8:
                drawChoices(graphics);
                return;

            case 5:
                switch (gameState) 
                {
                    case 1:
                    case 2:
                    case 5:
                        switch (level) 
                        {
                            case 16:
                                drawCellValues(graphics);
                                
                                // The cursor appears only in gameState 1, centred over the
                                // 12-pixel cell: (width - 12) >> 1 is 2 for a 16-pixel cursor.
                                if (gameState == 1) 
                                {
                                    int cursorX = boardX + cursorX2 * cellPitch;
                                    int cursorY = boardY + cursorY2 * cellPitch;
                                    cursorModel.setPosition(cursorX - (cursorModel.getWidth() - 12 >> 1), cursorY - (cursorModel.getHeight() - 12 >> 1));
                                    cursorModel.paint(graphics, 0, 0);
                                }
                                
                                return;
                        }
                        break;

                    case 0:
                        switch (level) 
                        {
                            case 16:
                                drawCellValues(graphics);
                                return;
                        }
                        break;
                }
                break;
        }
    }
}
