/*
 * Draws and animates a puzzle board laid out on a 128-pixel-wide MIDP Graphics area. It places
 * random marks into a grid, bounces filled polygon shapes inside the board, and shows two rows of
 * numbers beside a character sprite whose animation reflects which row's total is larger. It also
 * steps two players through frame sequences and drifts particles along a decaying sine path. The
 * update methods change shared arrays such as positions, motion, moveTable and playerSteps, and
 * the matching paint methods read them, so each update should run before its paint within a frame.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardPanel {
	public static final int[] levelModes = { 2, 1, 3, 1, 1, 0, 2, 3, 0, 1, 2, 0, 3, 2, 3, 0, 5, 5 };
	public static final int[] bonusLevels = { 17, 16 };
	private SpriteStrip bannerSprite;
	private SpriteStrip[] faceSprites;
	private int frames;
	/**
	 * Shared across instances; paintNumber draws the number frame only in states 1, 2 and 5, and
	 * paintPlayers shows faces in every state but 0.
	 */
	public static int gameState;
	private int codeLength;
	private int boardHeight;
	private int boardWidth;
	private int reserveA;
	private Sprite cardsModel;
	private Sprite[] actors;
	private Sprite[] auxPieces;
	private int reserveB;
	private SpriteStrip[] digitSprites;
	private SpriteStrip[] blocks1;
	private SpriteStrip[] blocks2;
	private SpriteStrip[] blocks3;
	private int starRank;
	private int missedCount;
	private int flashCount;
	private int reserveC;
	private int[] digits;
	private int currentValue;
	private int playerAnswer;
	private int clipHeight;
	private int animFrame = 0;
	private int cellWidth;
	private int cellHeight;
	private int[] bonuses;
	/**
	 * Indexed [row][column] with tileCount rows and tileColumns columns; any value above zero counts
	 * as a mark.
	 */
	private int[][] groupGrid;
	private boolean finished;
	private int[] shapeIds;
	/**
	 * Pairs of x,y per shape or particle: 8.8 fixed point for shapes, whole pixels in
	 * moveParticles.
	 */
	private int[] positions;
	private int tileCount;
	private int tileColumns;
	private int extra = 0;
	/**
	 * Pairs per item: 8.8 per-frame velocities for shapes, 8.8 sway and drift offsets for
	 * particles.
	 */
	private int[] motion;
	private int[] shapeColors;
	private int[][] shapePoints;
	/**
	 * Two rows compared by updateScoreState; -1 marks the slot that shows the pending value, and
	 * zero or negative entries add nothing to a total.
	 */
	private int[][] moveTable;
	private int activeRow;
	private int digitStride;
	private int digitHeight;
	/**
	 * Per player, a list of 1-based actor frame numbers; an entry of 0 draws no actor for that
	 * step.
	 */
	private int[][] playerSequences;
	private int[] playerPhases;
	private int[] playerTimers;
	/**
	 * Per-player index of the current step in playerSequences; reaching the length means that
	 * player is done.
	 */
	private int[] playerSteps;
	private int slotWidth;
	private int slotHeight;
	/**
	 * 0 or 1 selects the single player being stepped; 2 steps both.
	 */
	private int activePlayer = 0;
	private int particleCount;

	// Retries with random rows until a mark is placed in the first column that has too few marks.
	private boolean placeRandomMark() {
        boolean placed = false;
        boolean done = false;

        while(!done) {
            boolean found = false;
            int column = -1;
            // A new row and threshold are drawn on every pass, so a pass succeeds only when that
            // row is still empty in the chosen column.
            int row = GameCanvas.random(this.tileCount);
            // The threshold is at least 1, so a column with no marks always qualifies.
            int minCount = 1 + GameCanvas.random(this.extra);

            int col;
            // Only the first qualifying column, scanning left to right, is used.
            for(col = 0; col < this.tileColumns; ++col) {
                int marks = 0;

                for(int r = 0; r < this.tileCount; ++r) {
                    if(this.groupGrid[r][col] > 0) {
                        ++marks;
                    }
                }

                if(marks < minCount) {
                    found = true;
                    column = col;
                    break;
                }
            }

            if(found) {
                // The loop acts only when col equals column, so it fills groupGrid[row][column] if
                // that cell is still 0; otherwise the pass repeats.
                for(col = 0; col < this.tileColumns; ++col) {
                    if(this.groupGrid[row][col] == 0 && col == column) {
                        this.groupGrid[row][col] = 1;
                        done = true;
                        placed = true;
                        break;
                    }
                }
            }
        }

        // The loop exits only after placing a mark, so the result is true whenever the method
        // returns.
        return placed;
    }

	// Positions and velocities are 8.8 fixed point; shapes bounce off the board edges.
	private void bounceShapes() {
        // Parsed as (128 - boardWidth) >> 1, the left edge of a board centred on 128 pixels; a
        // board 100 wide gives left 14 and a right limit of 114.
        int left = 128 - this.boardWidth >> 1;

        for(int index = 0; index < this.shapeIds.length; ++index) {
            this.positions[index * 2] += this.motion[index * 2];
            this.positions[index * 2 + 1] += this.motion[index * 2 + 1];
            // The right test looks one step ahead, while the left test uses the previous position;
            // both clamp one pixel inside the edge and flip the velocity, so a large step cannot
            // carry a shape out.
            int nextX = this.positions[index * 2] + this.motion[index * 2];
            if((nextX >> 8) + this.cellWidth >= left + this.boardWidth) {
                this.positions[index * 2] = left + this.boardWidth - this.cellWidth - 1 << 8;
                this.motion[index * 2] = -this.motion[index * 2];
            } else if((this.positions[index * 2] - this.motion[index * 2] >> 8) <= left) {
                this.positions[index * 2] = left + 1 << 8;
                this.motion[index * 2] = -this.motion[index * 2];
            }

            // The top edge sits at y 8; 2304 is 9 << 8, one pixel below it in 8.8.
            if((this.positions[index * 2 + 1] - this.motion[index * 2 + 1] >> 8) <= 8) {
                this.positions[index * 2 + 1] = 2304;
                this.motion[index * 2 + 1] = -this.motion[index * 2 + 1];
            } else {
                int nextY = this.positions[index * 2 + 1] + this.motion[index * 2 + 1];
                // The bottom edge is 8 + boardHeight, tested one step ahead like the right edge.
                if((nextY >> 8) + this.cellHeight >= 8 + this.boardHeight) {
                    this.positions[index * 2 + 1] = 8 + this.boardHeight - this.cellHeight - 1 << 8;
                    this.motion[index * 2 + 1] = -this.motion[index * 2 + 1];
                }
            }
        }

    }

    private void paintShapes(Graphics g) {
        for(int shape = 0; shape < this.shapeIds.length; ++shape) {
            // shapePoints[shape] holds interleaved x,y offsets, so half its length is the point
            // count; each point is shifted by the whole-pixel part of the 8.8 position.
            int[] xs = new int[this.shapePoints[shape].length / 2];
            int[] ys = new int[this.shapePoints[shape].length / 2];

            for(int point = 0; point < xs.length; ++point) {
                xs[point] = this.shapePoints[shape][point * 2] + (this.positions[shape * 2] >> 8);
                ys[point] = this.shapePoints[shape][point * 2 + 1] + (this.positions[shape * 2 + 1] >> 8);
            }

            // shapeColors holds each shape's fill colour.
            g.setColor(this.shapeColors[shape]);
            GameCanvas.fillPolygon(g, xs, 0, ys, 0);
            // outline reuses the interleaved layout; the white edge is drawn at offsets (-1,0),
            // (0,0) and (-1,+1) so it is more than one pixel thick.
            int[] outline = new int[this.shapePoints[shape].length];

            int point;
            for(point = 0; point < outline.length / 2; ++point) {
                outline[point * 2] = xs[point] - 1;
                outline[point * 2 + 1] = ys[point];
            }

            drawOutline(g, outline, 16777215);

            for(point = 0; point < outline.length / 2; ++point) {
                outline[point * 2] = xs[point];
                outline[point * 2 + 1] = ys[point];
            }

            drawOutline(g, outline, 16777215);

            for(point = 0; point < outline.length / 2; ++point) {
                outline[point * 2] = xs[point] - 1;
                outline[point * 2 + 1] = ys[point] + 1;
            }

            drawOutline(g, outline, 16777215);
        }

    }

    private void scaleShape(int[] points, int x, int y) {
        // Each factor is 6144 (24 << 8) divided by the cell size in 8.8, so points scale by 24 /
        // cellWidth; with cellWidth 12 the factor is 2.0 and an x of 5 becomes 10.
        int scaleX = GameCanvas.fixedDiv(6144, this.cellWidth << 8);
        int scaleY = GameCanvas.fixedDiv(6144, this.cellHeight << 8);

        for(int point = 0; point < points.length / 2; ++point) {
            int scaledX = GameCanvas.fixedMul(scaleX, points[point * 2] << 8);
            int scaledY = GameCanvas.fixedMul(scaleY, points[point * 2 + 1] << 8);
            points[point * 2] = scaledX >> 8;
            points[point * 2 + 1] = scaledY >> 8;
        }

    }

	// Temporarily puts the pending value into the active row to compare both rows' totals.
	private void updateScoreState() {
        int firstSum = 0;
        int secondSum = 0;
        int slot = -1;
        int index;
        // Only a positive pending value is inserted, into the first -1 slot of the active row.
        if(this.playerAnswer > 0) {
            for(index = 0; index < this.moveTable[this.activeRow].length; ++index) {
                if(this.moveTable[this.activeRow][index] == -1) {
                    slot = index;
                    this.moveTable[this.activeRow][index] = this.playerAnswer;
                    break;
                }
            }
        }

        // Only positive entries count, so the -1 marker and empty zeros add nothing.
        for(index = 0; index < this.moveTable[0].length; ++index) {
            if(this.moveTable[0][index] > 0) {
                firstSum += this.moveTable[0][index];
            }
        }

        for(index = 0; index < this.moveTable[1].length; ++index) {
            if(this.moveTable[1][index] > 0) {
                secondSum += this.moveTable[1][index];
            }
        }

        // Animation 0 means equal totals, 1 means row 0 is larger and 2 means row 1 is larger;
        // rows {3,4} and {5,-1} with activeRow 1 and playerAnswer 2 give 7 against 7 and animation 0.
        if(firstSum == secondSum) {
            this.cardsModel.setAnimation(0);
        } else if(firstSum > secondSum) {
            this.cardsModel.setAnimation(1);
        } else if(firstSum < secondSum) {
            this.cardsModel.setAnimation(2);
        }

        // Restoring -1 leaves moveTable as it was, so the comparison can rerun every frame while
        // the pending value changes.
        if(this.playerAnswer > 0) {
            this.moveTable[this.activeRow][slot] = -1;
        }

    }

	/**
	 * Every slot but the last takes 1 + random(total - 1), kept only if something stays left, and
	 * the last takes the remainder; a rejected draw leaves that slot's old contents. For total 10
	 * over three parts, draws of 4 then 7 give parts[0] = 4, parts[1] unchanged (6 - 7 is not
	 * positive) and parts[2] = 6.
	 */
	private static void splitIntoParts(int total, int[] parts) {
        int remaining = total;

        for(int index = 0; index < parts.length; ++index) {
            int part;
            if(index == parts.length - 1) {
                part = remaining;
                parts[index] = remaining;
                remaining -= part;
            } else {
                part = 1 + GameCanvas.random(total - 1);
                if(remaining - part > 0) {
                    remaining -= part;
                    parts[index] = part;
                }
            }
        }

    }

	private void paintCharacter(Graphics g) {
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER.
        this.cardsModel.paint(g, 0, 0, 17);
    }

	// Single digits are drawn two per line, larger numbers one per line, moving upwards.
	private void paintNumbers(Graphics g, int row, int y, int side) {
        // column counts the single digits already on the current line; y moves up by digitHeight
        // each time a line fills.
        int column = 0;
        boolean wide = false;

        for(int slot = 0; slot < this.moveTable[row].length; ++slot) {
            int value = this.moveTable[row][slot];
            boolean selected = false;
            if(this.moveTable[row][slot] == -1) {
                value = this.currentValue;
                selected = true;
            }

            if(value > 0) {
                // wide is set when a value starts a line as the last slot or just before a 0 slot;
                // once set it stays true for the rest of the row, so every later value gets a line
                // to itself.
                if(slot == this.moveTable[row].length - 1 && column == 0) {
                    wide = true;
                } else if(slot + 1 < this.moveTable[row].length && column == 0 && value > 0 && this.moveTable[row][slot + 1] == 0) {
                    wide = true;
                }

                if(value < 10 && !wide) {
                    if(value > 0 && value < 10) {
                        // Two cells of width digitStride are centred in a 33-pixel span starting
                        // at 64 plus the animation's anchor offset; with digitStride 12 the
                        // centres land at 10 and 22 within it.
                        this.paintNumber(g, value, 64 + this.cardsModel.anchorOffsets[this.cardsModel.getAnimation()][side] + (33 - 2 * this.digitStride >> 1) + (this.digitStride >> 1) + column * this.digitStride, y, selected);
                        ++column;
                        if(column >= 2) {
                            column = 0;
                            y -= this.digitHeight;
                        }
                    }
                } else {
                    // Wide values and values of 10 or more are centred at 16 within the same span.
                    this.paintNumber(g, value, 64 + this.cardsModel.anchorOffsets[this.cardsModel.getAnimation()][side] + 16, y, selected);
                    y -= this.digitHeight;
                }
            }
        }

    }

    private void paintNumber(Graphics g, int value, int x, int y, boolean selected) {
        int middleCount = 1;

        // Values below 10 and values of 100 or more use blocks1 with one middle piece; 10–19 use
        // digitSprites with three, 20–29 blocks2 with three, and 30–99 blocks3 with four. font
        // follows the same bands.
        SpriteStrip[] strip = this.blocks1;
        int height = this.digitSprites[0].height;
        int font = 7;

        if (value >= 10 && value < 20) {
            strip = this.digitSprites;
            middleCount = 3;
            font = 8;
        } else if (value >= 20 && value < 30) {
            strip = this.blocks2;
            middleCount = 3;
            font = 9;
        } else if (value >= 30 && value < 100) {
            strip = this.blocks3;
            middleCount = 4;
            font = 10;
        }

        if (Prefs.settings[7] != 0)
            font = 4;

        // The width is two caps plus the middle pieces, measured with strip[0]; a width of 8 with
        // three middle pieces gives 40, so adjust is 20 and x + adjust is the centre.
        int width = (strip[0].width << 1) + middleCount * strip[0].width;
        int adjust = width >> 1;

        // Only in these states is x moved left by adjust, so in other states the text is centred
        // adjust pixels right of the x passed in. Pieces are spaced by digitSprites[0].width
        // whichever strip is drawn.
        if (gameState == 1 || gameState == 2 || gameState == 5) {
            x -= adjust;
            int offset = 0 * this.digitSprites[0].width;
            strip[0].draw(g, x + offset, y); //render left
            for (int i = 0; i < middleCount; i++) {
                offset = (i+1) * this.digitSprites[0].width;
                strip[1].draw(g, x + offset, y); //render middle
            }
            offset = (middleCount + 1) * this.digitSprites[0].width;
            strip[2].draw(g, x + offset, y); //render right
        }

        // A selected slot shows no text unless playerAnswer supplies it: always in state 2, and in
        // state 1 only when playerAnswer is positive.
        String str = "" + value;
        if (selected)
            str = "";

        if (gameState == 2 && selected)
            str = "" + this.playerAnswer;
        else if (gameState == 1 && selected && this.playerAnswer > 0)
            str = "" + this.playerAnswer;

        // The text is centred vertically in the height of digitSprites[0], whichever strip was
        // used.
        int textOffset = (height - GameCanvas.fontHeights[font]) >> 1;
        GameCanvas.drawString(font, g, str, x + adjust, y + textOffset, Graphics.TOP | Graphics.HCENTER);
    }

	private void updatePlayerStates() {
        boolean[] doneFlags = new boolean[2];

        for(int index = 0; index < doneFlags.length; ++index) {
            doneFlags[index] = false;
        }

        // speed is 8.8: 40704 is 159 << 8 and 46080 is 180 << 8, and any other setting leaves 0.
        // The 61440 (240 << 8) cap never applies to these values, and step >> 8 is the whole
        // number passed to update.
        int speed = 0;
        switch(GameCanvas.speedSetting) {
            case 0:
                speed = 40704;
                break;
            case 1:
                speed = 46080;
                break;
            case 2:
                speed = 46080;
        }

        int step = Math.min(speed, 61440);
        // 2 updates both players at once, otherwise only the current one
        int start = this.activePlayer == 2 ? 0 : this.activePlayer;

        for(int player = start; player < (this.activePlayer == 2 ? this.playerPhases.length : this.activePlayer + 1); ++player) {
            if(this.playerSteps[player] < this.playerSequences[player].length) {
                // Phases run 0 → 1 → 3 → 2 → 0: 0 starts animation 0, 1 plays it while playerTimers
                // grows by 256 per frame, 3 lasts one frame, and 2 plays animation 1 and then
                // advances the step.
                switch(this.playerPhases[player]) {
                    case 0:
                        this.playerTimers[player] = 0;
                        this.playerPhases[player] = 1;
                        this.auxPieces[player].startAnimation(0, 1);
                        break;
                    case 1:
                        this.playerTimers[player] += 256;
                        this.auxPieces[player].update(step >> 8);
                        if(this.auxPieces[player].animationDone) {
                            this.auxPieces[player].startAnimation(1, 1);
                            this.playerPhases[player] = 3;
                        }
                        break;
                    case 2:
                        this.auxPieces[player].update(step >> 8);
                        if(this.auxPieces[player].animationDone) {
                            this.playerPhases[player] = 0;
                            if(this.playerSteps[player] < this.playerSequences[player].length) {
                                ++this.playerSteps[player];
                            }

                            // When a sequence runs out, activePlayer flips between 0 and 1 so the
                            // other player takes over; in mode 2 it stays 2.
                            if(this.playerSteps[player] >= this.playerSequences[player].length) {
                                doneFlags[player] = true;
                                switch(this.activePlayer) {
                                    case 0:
                                        this.activePlayer = 1;
                                        break;
                                    case 1:
                                        this.activePlayer = 0;
                                }

                                this.playerPhases[player] = 0;
                            }
                        }
                        break;
                    case 3:
                        this.playerPhases[player] = 2;
                        this.playerTimers[player] = 0;
                }
            }
        }

        // finished is recomputed on every call and becomes true only when every player's step
        // index has reached its sequence length.
        this.finished = false;
        int doneCount = 0;

        for(int index = 0; index < this.playerPhases.length; ++index) {
            if(this.playerSteps[index] >= this.playerSequences[index].length) {
                ++doneCount;
            }
        }

        if(doneCount == this.playerSequences.length) {
            this.finished = true;
        }

    }

	private void paintPlayers(Graphics g) {
        for(int player = 0; player < this.playerSequences.length; ++player) {
            // An entry of 0 draws no actor, but the aux piece is always drawn.
            if(this.playerSteps[player] < this.playerSequences[player].length && this.playerSequences[player][this.playerSteps[player]] != 0) {
                // Slots start at x 28 and sit slotWidth + 10 apart; anchor 3 is HCENTER | VCENTER,
                // so with slotWidth 30 the centres are 43 and 83.
                this.actors[player].setPosition(28 + player * (this.slotWidth + 10) + (this.slotWidth >> 1), 43 + (this.slotHeight >> 1));
                this.actors[player].paintFrame(g, this.playerSequences[player][this.playerSteps[player]] - 1, 0, 0, 3);
            }

            this.auxPieces[player].setPosition(28 + player * (this.slotWidth + 10) + (this.slotWidth >> 1), 43 + (this.slotHeight >> 1));
            this.auxPieces[player].paint(g, 0, 0, 3);
        }

        int firstX = 28 + (this.slotWidth >> 1) - (this.faceSprites[0].width >> 1);
        int secondX = 28 + this.slotWidth + 10 + (this.slotWidth >> 1) - (this.faceSprites[0].width >> 1);
        int faceY = 43 + this.slotHeight + this.faceSprites[0].height - 10;
        // playerAnswer 1 shows only the first face, 2 only the second, and any other value both.
        if(gameState != 0) {
            if(this.playerAnswer == 1) {
                this.faceSprites[0].draw(g, firstX, faceY);
            } else if(this.playerAnswer == 2) {
                this.faceSprites[1].draw(g, secondX, faceY);
            } else {
                this.faceSprites[0].draw(g, firstX, faceY);
                this.faceSprites[1].draw(g, secondX, faceY);
            }
        }

    }

	// Horizontal offset swings along a sine wave whose amplitude slowly decays.
	private void moveParticles() {
        for(int i = 0; i < this.particleCount; ++i) {
            // With 768 as 3.0 in 8.8, the angle after the shift is animFrame * 3; animFrame is not
            // advanced here.
            int angle = GameCanvas.fixedMul(this.animFrame << 8, 768);
            int wave = GameCanvas.sin(angle >> 8);
            // bonuses[2i] is the sway amplitude, and bonuses[2i+1] is a vertical drift added to
            // motion[2i+1] every frame.
            this.motion[i << 1] = GameCanvas.fixedMul(this.bonuses[i << 1], wave << 8);
            this.motion[i * 2 + 1] += this.bonuses[i * 2 + 1];
            // Every 30th frame the amplitude steps toward zero by fixedDiv(1, 256), stopping once
            // its size is within fixedDiv(3, 256).
            if(this.animFrame % 30 == 0) {
                if(this.bonuses[i << 1] > GameCanvas.fixedDiv(3, 256)) {
                    this.bonuses[i << 1] -= GameCanvas.fixedDiv(1, 256);
                } else if(this.bonuses[i << 1] < -GameCanvas.fixedDiv(3, 256)) {
                    this.bonuses[i << 1] += GameCanvas.fixedDiv(1, 256);
                }
            }

            // Here positions are whole pixels and only the offsets are 8.8, unlike in
            // bounceShapes.
            this.actors[i].setPosition(this.positions[i << 1] + (this.motion[i << 1] >> 8), this.positions[i * 2 + 1] + (this.motion[i * 2 + 1] >> 8));
            this.actors[i].update(60);
        }

    }

	private void paintParticles(Graphics g) {
        // The clip covers the board from y 9 and stays set after return, so later drawing on g is
        // limited to it until it is reset.
        g.setClip(128 - this.boardWidth >> 1, 9, this.boardWidth, this.clipHeight);

        for(int i = 0; i < this.particleCount; ++i) {
            this.actors[i].paint(g, 0, 0, 3);
        }

    }

	private void paintPanel(Graphics g) {
        g.setColor(16777215);
        // The square grows by 5 pixels per digit and is centred across 128 pixels and within the
        // board below y 8; with 4 digits it is 70 wide at x 29.
        int size = 50 + this.digits.length * 5;
        g.fillRoundRect(128 - size >> 1, 8 + (this.boardHeight - size >> 1), size, size, 8, 8);
        g.setColor(8684164);
        g.drawRoundRect(128 - size >> 1, 8 + (this.boardHeight - size >> 1), size, size, 8, 8);
    }
}
