/*
 * Runs the play screen of a grid picture puzzle on a fixed 128-pixel display, where each row and
 * column clue lists the lengths of the filled runs in a hidden solution grid. loadLevel reads a
 * square solution from a resource, derives the clues and layout with computeClues, and allocates
 * off-screen buffers for the board, clue bars and thumbnail. update forwards each frame to
 * updateGame, which handles filling, crossing, cursor movement, zoom and scrolling, then steps a
 * solve animation: the grid shrinks, slides and fades, and a scaled solution picture is revealed
 * row by row. paint draws whatever scrMode selects and rebuilds a cached buffer only when its
 * dirty flag is set. Almost all state is static and shared by the instance update path and the
 * static paint path, and the drawing helpers use the Graphics captured on the first paint call, so
 * paint must run once before updateGame reaches SCR_GAME.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen{
////--------------------------------- INSTANCE VARS
		private GameCanvas game;	//--- Parent MIDP class
		private int key;	//--- -1 skips the first update, 0 lets updates run
		
////--------------------------------- CLASS VARS
		private static Graphics 
		/** 
		 * Parent graphics context 
		 */
		graphics;
		/**
		 * All four are assigned only in updateGame's SCR_INIT case; vcH is the height left after
		 * the first GameCanvas bar and two more pixels.
		 */
		private static int 
		/** 
		 * Current clip width available 
		 */
		cW, 
		/** 
		 * Current clip height available 
		 */
		cH, 
		/** 
		 * Screen width 
		 */
		scrW, 
		/** 
		 * Viewable  puzzle area clip height 
		 */
		vcH;
		
	private static int level = 0;
	private static boolean loadStarted = false;
	private static boolean loadPending = false;
	private static byte[] levelData;
	private static byte[] imageData;
	
	//animation states
	private final static int 
	AN_NONE = 0,		//Default State, player interaction possible
	AN_COMPLETED = 1,	//Player has completed the level, shrink the grid
	AN_INIT_TOSOL = 2,	//Initialise transformation to the solution image
	AN_TOSOL = 3,		//Move the grid and fade it to dark grid background
	AN_TOSOL_W8 = 4,	//Scale the solution image and show the results
	AN_SOL = 5;			//Reveal the solution row by row
	
	private static int animState = AN_NONE;	//Current animation state
	/**
	 * Percent toward black passed to blendColor; it rises by 4 per slide frame and is set to 100
	 * when the reveal starts.
	 */
	private static int fadePC = 0;	//current position within fade cycle
	private static int revealH = 0;	//revealed height of the solution image
	/**
	 * Reduced by 3 each frame, and the grid moves 3 px left and up while it stays non-negative.
	 */
	private static int slideLeft = 0;	//remaining distance the grid slides
	private static boolean fade = false;	//do background fading
	private static boolean solved = false;	//whether puzzle has been solved
	private static boolean failed = false;	//whether puzzle has failed
	
	//images and graphics objects for boards
	private static Image imgSideBar;
	private static Graphics gSideBar;
	private static Image imgRowBar;
	private static Graphics gRowBar;
	private static Image imgBoard;
	private static Graphics gBoard;
	/**
	 * Dirty flags: drawBoardMap rebuilds the matching buffer only while its flag is set, then
	 * clears it.
	 */
	private static boolean redrawImgBoard = true;
	private static boolean redrawImgRow = true;
	private static boolean redrawImgSide = true;
	
	/**
	 * Selects both what paint draws and what updateGame does; loadLevel sets SCR_INIT, and the
	 * next paint turns that into SCR_IDLE.
	 */
	public static int scrMode = 0;
	
	private static final int	
	SCR_INIT = 0,
	SCR_GAME = 2,
	SCR_SOLVED = 4,
	SCR_FAILED = 5,
	SCR_IDLE = 6,
	SCR_MENU = 7,
	SCR_SETUP = 8;
	/**
	 * Current cell size in pixels; a zoom changes it by one step per frame, and each change
	 * rebuilds layout and buffers through computeClues.
	 */
	private static int cellW = 0, cellH = 0;
	private static int baseCellSize = 0;	//cell size the level was loaded with
	/**
	 * Read at index levelType << 1, so only the even entries give a cell size.
	 */
	private static int[] cellSizes = GameCanvas.cellSizes;	//cell size by puzzle type
	private static int[] thumbSizes = GameCanvas.thumbSizes;	//thumbnail cell size by puzzle type
	private static int[] shrinkSizes = GameCanvas.shrinkSizes;	//scaled down size by puzzle type
	/**
	 * Screen position of the grid's top-left corner at zero scroll; the row bar sits clueW to its
	 * left and the column bar fills the space between bHeight and offY.
	 */
	private static int offX = 0, offY = 0;
	private static int viewWidth = 180, viewHeight = 180;	//Viewable board area in pixels
	private static int hCellsTot, vCellsTot;	//Total cells that can fit along horizontal/vertical
	private static int safeX, safeY;	//offset keeping the cursor centred
	private static int baseViewX, baseViewY;	//default max viewable coords
	private static int cursorX = 0, cursorY = 0;	//cursor position in pixels
	private static int cX = 0, cY = 0;			//cursor cell coords
	private static int viewX;
	private static int viewY = 0;	//current viewable coords
	/**
	 * Pixels the view moves per frame toward its target; updateGame sets it again each frame to a
	 * quarter or a half cell.
	 */
	private static int scrollStep = 2;
	/**
	 * Set by computeClues from the widest row clue text and the thumbnail width.
	 */
	private static int clueW = 0;				//Clue bar width
		
	private static int numCols, numRows;   //size of board
	/**
	 * Column runs listed from the bottom of the column upward, padded with zeros after the last
	 * run.
	 */
	private static int[][] colClues; //column run values
	/**
	 * Row runs from left to right, zero padded; a zero in slot 0 means the line has no filled
	 * cells.
	 */
	private static int[][] clues; //row run values
	private static boolean[] colComp; //array of complete columns
	private static boolean[] rowComp; //array of complete rows
	/**
	 * Per-line bit masks of clues shown as done: clue slot s uses bit s + 1, set by updateMarks
	 * and read by isMarked.
	 */
	private static byte[] colMarks;
	private static byte[] rowMarks;
	/**
	 * Both grids are indexed [column][row]. Player cells are 0 empty, 1 filled, 2 crossed; the
	 * solution holds only 0 or 1.
	 */
	private static int[][] playerGrid; //player grid
	private static int[][] puzzleGrid; //solution grid
	
	/**
	 * Clock value in milliseconds that the level timer counts from; shortcut 0 in updateGame moves
	 * it back to lengthen the measured time.
	 */
	public static long startTime;
	
	private static int mistakesLeft = 0; //Number of allowed mistakes
	/**
	 * getImageLevelID subtracts the per-type base from this id again to find the solution picture.
	 */
	private static int levelLoadID = 0; //resource of current level load
	private static int levelType = -1; //Level type
	private static int loadWorld = -1;
	private static int loadLevel = 0;
	/**
	 * Two entries per world: the even entry is the puzzle type and the odd entry an index that
	 * loadLevel multiplies by ten when it picks the resource.
	 */
	private static int[] loadByType = {
		2, 0, 1, 0,
		0, 0, 1, 1,
		3, 0, 0, 1,
		0, 2, 0, 3,
		3, 1, 0, 4,
		0, 5, 0, 6,
		3, 2, 0, 7,
		0, 8, 0, 9,
		3, 3, 0, 10
	};
	
	/**
	 * Solution pictures for the current type, indexed by getImageLevelID.
	 */
	private static SpriteStrip[] ani;
	/**
	 * Solution picture scaled to the current cell size by buildSolutionImage; paint clips it to
	 * revealH while it is revealed.
	 */
	private static Image cIMG;
	private static Graphics cIMGRaw;
	private static int hints = 0;
	private static int worldsPlay = 0;
	private static int worldsCross = 0;
	private static int modeReturn = 0;
	
	private static boolean sheet = false;
	private static String scrMsg;
	private static String[] drawMsg;
	private static int clueGap = 2;
	private static int gridOffsetBar = 1;
	/**
	 * Values of dragMode: 0 means no mode chosen yet, flagX crosses empty cells and flagBack
	 * clears crossed ones; flagX equals the crossed cell value 2.
	 */
	private static int flagMin = 0;
	private static int flagX = 2;
	private static int flagBack = 3;

	private static int dragMode = 0;	//drag mode while fire is held
	/**
	 * The starting value of 5 keeps the markers in their normal colour until the first mistake.
	 */
	private static int blinkFrames = 5;	//frames since the last mistake
	private static boolean blinkToggle = false;
	private static boolean fireHeld = false;
	private static int zoomStep = 1;
	/**
	 * Cell size the zoom steps toward; it equals cellW while no zoom runs.
	 */
	private static int targetZoom = cellW;
	private static int dbLow = 0;
	private static int lastX = -1, lastY = -1;
	/**
	 * Top margin above the column clue bar, set to 18 in SCR_INIT.
	 */
	private static int bHeight = 0;
	private static Image imgThumb;
	private static Graphics gThumb;
	/**
	 * Thumbnail pixels per cell, taken from thumbSizes by type.
	 */
	private static int cellImgW;
	private static int statSlots = 0;
	private static int settingsSlots = 1;
	private static int attemptCount = 0;
	private static int clearedCount = 0;
	private static int failedCount = 0;
	private static int totalMistakes = 0;
	private static int mistakes = 0;
	private static long chaptTime = 0L;
	private static long levelTime;
	private static boolean clearedBefore;	//level had been cleared before
	/**
	 * One short per type/index pair of loadByType, holding one cleared bit per level; saveTimes
	 * and saveMoves hold ten slots per pair, indexed world * 10 + level.
	 */
	private static short[] saveLevels = new short[loadByType.length/2];
	private static int[] saveTimes = new int[loadByType.length/2*10];
	private static int[] saveMoves = new int[loadByType.length/2*10];
	private static int moves = 0;
	private static int oldMove = 0;
	private static int dbHead = 0;
	private static int gridColor = 0xC7C7C7;
	private static int markerCol = 0xFFFF00;
	private static int zeroCol = 0;
	private static int xCol = 0xFF0000;
	/**
	 * Column indices into a palette row; every palette lookup in this class uses row 0.
	 */
	private static int pal = 0, pTileAlt = 1, pBarLine = 2, pThumbBg = 3, pThumbCell = 4, pCol = 7, pBg = 8;
	private static int[][] palette = {
		{0x81BBD5, 0xFFFFFF, 0x1A4A68, 0xFFFFFF, 0x81BBD5, 0x964E5F, 0x873759, 0x2E7A00, 0xFFFFFF},
		{0xC4FFA6, 0xFFFFFF, 0x54C49B, 0x54C49B, 0x275407, 0x54C49B, 0x2A9C94, 0x275407, 0xFFFFFF},
	    {0xFFB4DF, 0xFFFFFF, 0xDD6AAD, 0xF05281, 0x750F64, 0xFF71C0, 0xF05281, 0x750F64, 0xFFFFFF},
	    {0xB7FFFB, 0xFFFFFF, 0x0356CA, 0x53DAEE, 0x0356CA, 0x53DAEE, 0x0A86D1, 0x0356CA, 0xFFFFFF},
	    {0xEFDAFF, 0xFFFFFF, 0xBB81E6, 0xBB81E6, 0x6E366E, 0xBB81E6, 0x965CC1, 0x6E366E, 0xFFFFFF},
	    {0xE7E6C2, 0xFFFFFF, 0x868561, 0xB98B58, 0x704149, 0xB9B894, 0x868561, 0x704149, 0xFFFFFF},
		{0xE1E695, 0xFFFFFF, 0x7B9F42, 0xB9C664, 0x005B5B, 0xB9C664, 0x7B9F42, 0x005B5B, 0xFFFFFF},
		{0xB2F1FF, 0xFFFFFF, 0x0278C2, 0xB2F1FF, 0xFF4597, 0x87D3FF, 0x6BB8FF, 0xFF4597, 0xFFFFFF},
		{0xD6D6D6, 0xFFFFFF, 0x424242, 0xADADAD, 0x000000, 0xADADAD, 0x737373, 0x808080, 0xFFFFFF}
	};
	private static int[] aColor = {			// animation colours table
		0x9E9E9E, 0x7CC254,
	    0xFC9677, 0x8156BA,
	    0xFFFF99, 0x36A5E7,
	    0x44CC77, 0xFFFFFF,
	    0xFFFF99, 0x7385A8,
	    0x5AA84D, 0x43B7EC,
	    0xFFFF99, 0x1860B6,
	    0x7385A8, 0xC375FF,
	    0xFFFF99, 0xFFFF99
	};
	private static boolean soundOn = false;
	private static boolean soundPending = false;
	
	/**
	 * Runs one updateGame for the current scrMode, clears pending keys and sets key to -1 so the
	 * first update call does no game work.
	 */
	public PuzzleScreen(GameCanvas game){
		//load on startup
		this.game = game;
		updateGame();
		GameCanvas.clearKeys();
		key = -1;
	}
	
	/**
	 * Render game graphics
	 * @param g	Parent graphics context
	 */	
	public static void paint(Graphics g){
		// The first Graphics passed in is kept and reused by every drawing helper, including those
		// that updateGame calls.
		if(graphics == null)	graphics = g;
		//draw the current screen
		switch(scrMode){
			// Reached right after loadLevel: clears the load bookkeeping and parks the screen in
			// SCR_IDLE.
			case SCR_INIT:
				loadStarted = false;
				sheet = false;
				loadPending = false;
				levelData = null;
				imageData = null;
				scrMode = SCR_IDLE;
				return;
				
				case SCR_GAME:
				drawBoardMap();
				// During the solve animation the board is drawn first and the solution picture is
				// laid over it, showing only the rows above revealH.
				if(solved){
					switch(animState){
				
						case AN_TOSOL_W8:
						// The solution image is clipped to the revealed height, revealH.
						graphics.setClip(offX, offY, cellW*numCols, revealH);
						graphics.drawImage(cIMG, offX+1, offY, Graphics.TOP | Graphics.LEFT);
						break;
						case AN_SOL:
						graphics.setClip(offX, offY, cellW*numCols, revealH);
						graphics.drawImage(cIMG, offX+1, offY, Graphics.TOP | Graphics.LEFT);	//show solution
						break;
					}
					
					//fill bottom bar
					setBoardClip();
					// Repaints the bottom bar strip in the faded background colour so it darkens
					// along with the board; at fadePC 100 it is black.
					graphics.setColor(blendColor(palette[0][0], 0, fadePC));
					graphics.fillRect(0, cH-GameCanvas.bars[0].height, cW, GameCanvas.bars[0].height+1); 	
					return;
				}	
				break;
			
			///////////////////// Results screen
			case SCR_SOLVED:
			{
			setBoardClip();
			GameCanvas.drawPanel(g, 3, 3, 122, 118, 0xFFFFFF);
			// With cH 128 this is 128 / 7 = 18 shifted left once, so the picture starts 36 px
			// down; drawMessage places text below it from the same offset.
			int imageY = cH/7 << 1;
			setBoardClip();
			// cW - width >> 1 groups as (cW - width) / 2, which centres the picture.
			graphics.drawImage(cIMG, cW-cIMG.getWidth()>>1, imageY, Graphics.TOP | Graphics.LEFT);
			drawMessage();
			return;
			}
			
			//===================================== Failed
			case SCR_FAILED:
			GameCanvas.drawPanel(g, 3, 3, 122, 118, 0xFFFFFF);
			drawMessage();
			
			break;
			
			case SCR_IDLE:
			return;
			
			case SCR_MENU:
			drawBoardMap();
			return;
			
			case SCR_SETUP:
			drawBoardMap();
			return;
			
		}
	}
	
	/**
	 * key -1, set by the constructor, makes the first call only switch key to 0; after that each
	 * call runs updateGame.
	 */
	public final void update(){
		if(key != 0){
			if(key == -1){
				key = 0;
				return;
			}
			GameCanvas.waitTicks = 40;
			return;
		}
		updateGame();
	}
	
	/**
	 * Advances one frame for the current scrMode. In SCR_GAME input is read only while nothing is
	 * solved, failed or animating, and zoom, the solve state machine and scrolling run every frame
	 * after it. The game screen returns without a final repaint request except on failure, while
	 * the solved and failed screens request one.
	 */
	private void updateGame(){
		switch(scrMode){
			case SCR_INIT:
				// Fixed layout for a 128 x 128 screen; vcH is what remains above the first
				// GameCanvas bar, less two pixels.
				cW = 128;
				cH = 128;
				scrW = 127;
				vcH = 128-GameCanvas.bars[0].height-2;
				bHeight = 18;
				return;
			case SCR_GAME:
				// Uses the Graphics captured by paint, so paint must have run before the game
				// screen updates.
				setBoardClip();
				// Player input is ignored while any animation runs or the puzzle is solved or
				// failed.
				if(!solved && !failed && animState == AN_NONE){
					int step = cellW;
					//fill the cursor cell
					if(!fireHeld && GameCanvas.isKeyDown(16448)){
						if(getPlayerGrid(cX, cY) == 0){
							// A correct fill sets the cell and may finish its column or row, and a
							// finished line gets its clue bar redrawn.
							if(puzzleGrid[cX][cY] == 1){
								setPlayerGrid(cX, cY, 1);
								if(isLineComplete(cX, true)){
									colComp[cX] = true;
									redrawImgSide = true;
								}
								if(isLineComplete(cY, false)){
									rowComp[cY] = true;
									redrawImgRow = true;
								}
								drawThumbnail(false);
								// The puzzle counts as done when every solution cell is filled;
								// empty or crossed non-solution cells do not matter, and a wrong
								// fill never leaves a 1 behind because it becomes a cross.
								boolean complete = true;
								check:
								for(int c = 0; c < numCols; c++){
									for(int r = 0; r < numRows; r++){
										if(puzzleGrid[c][r] == 1 && playerGrid[c][r] != puzzleGrid[c][r]){
											complete = false;
											break check;
										}
									}
								}
								if(complete){
									animState = AN_COMPLETED;
									solved = true;
								}
							}
							else {
								//wrong cell: cross it and count a mistake
								setPlayerGrid(cX, cY, 2);
								Sound.vibrate(500);
								// fireHeld blocks filling and cursor movement until the fill keys
								// are released. Setting blinkFrames to 0 starts five frames of
								// blinking markers.
								fireHeld = true;
								blinkFrames = 0;
								mistakes++;
								// Example: with one mistake left the decrement gives 0, which is
								// below 1, so the level fails; resetting to 0 keeps the count from
								// going below zero.
								if(--mistakesLeft < 1){
									mistakesLeft = 0;
									failed = true;
								}
							}
							// Both the correct and the wrong fill refresh the done-clue marks of
							// the cursor row and column.
							updateMarks();
						}
					}
					// blinkToggle stays true for the five frames after a mistake, which colours
					// the cursor's clue tiles with xCol.
					if(blinkFrames < 5){
						blinkFrames++;
						blinkToggle = true;
					}
					else blinkToggle = false;
					// Releasing the fill keys lifts the block that a mistake set.
					if(fireHeld && !GameCanvas.isKeyDown(16448)){
						fireHeld = false;
					}
					//crossing or clearing cells while the key is held
					if(GameCanvas.isKeyDown(16)){
						if(dragMode == 0){
							if(getPlayerGrid(cX, cY) == 0){
								dragMode = flagX;
							}
							if(getPlayerGrid(cX, cY) == 2){
								dragMode = flagBack;
							}
						}
						else if(getPlayerGrid(cX, cY) != 1){
							if(dragMode == flagX){
								setPlayerGrid(cX, cY, 2);
								if(cX != lastX || cY != lastY){
									lastX = cX;
									lastY = cY;
								}
							}
							if(dragMode == flagBack){
								setPlayerGrid(cX, cY, 0);
							}
							updateMarks();
						}
					}
					// The mode resets on release, so the next hold chooses afresh.
					if(!GameCanvas.isKeyDown(16)){
						dragMode = 0;
					}
					//cursor movement
					if(!fireHeld){
						if(GameCanvas.isKeyPressed(4) || GameCanvas.isKeyRepeated(4)){
							if(cursorX > 0)	cursorX -= step;
							redrawImgSide = true;
						}
						else if(GameCanvas.isKeyPressed(8) || GameCanvas.isKeyRepeated(8)){
							if(cursorX < (numCols-1)*cellW)	cursorX += step;
							redrawImgSide = true;
						}
						else if(GameCanvas.isKeyPressed(1) || GameCanvas.isKeyRepeated(1)){
							if(cursorY > 0)	cursorY -= step;
							redrawImgRow = true;
						}
						else if(GameCanvas.isKeyPressed(2) || GameCanvas.isKeyRepeated(2)){
							if(cursorY < (numRows-1)*cellH)	cursorY += step;
							redrawImgRow = true;
						}
						else if(GameCanvas.isKeyPressed(256) || GameCanvas.isKeyRepeated(256)){
							if(cursorX > 0)	cursorX -= step;
							if(cursorY > 0)	cursorY -= step;
							redrawImgRow = true;
							redrawImgSide = true;
						}
						else if(GameCanvas.isKeyPressed(512) || GameCanvas.isKeyRepeated(512)){
							if(cursorX < (numCols-1)*cellW)	cursorX += step;
							if(cursorY > 0)	cursorY -= step;
							redrawImgRow = true;
							redrawImgSide = true;
						}
						else if(GameCanvas.isKeyPressed(1024) || GameCanvas.isKeyRepeated(1024)){
							if(cursorX > 0)	cursorX -= step;
							if(cursorY < (numRows-1)*cellH)	cursorY += step;
							redrawImgRow = true;
							redrawImgSide = true;
						}
						else if(GameCanvas.isKeyPressed(2048) || GameCanvas.isKeyRepeated(2048)){
							if(cursorX < (numCols-1)*cellW)	cursorX += step;
							if(cursorY < (numRows-1)*cellH)	cursorY += step;
							redrawImgRow = true;
							redrawImgSide = true;
						}
					}
				}
				//zoom the grid towards the target cell size
				if(targetZoom != cellW){
					// cellW < targetZoom - zoomStep is the same as cellW + zoomStep < targetZoom,
					// so this fires when the next step would pass the target; it stops the zoom
					// and restores baseCellSize. Example: zoomStep -2, target 8, cellW 9 gives 9 <
					// 10, so cellW snaps back to the base size.
					if(zoomStep < 0 && cellW < targetZoom - zoomStep){
						zoomStep = 0;
						cellW = baseCellSize;
						cellH = baseCellSize;
						targetZoom = cellW;
					}
					cellW += zoomStep;
					cellH += zoomStep;
					computeClues();
					cursorX = cX*cellW;
					cursorY = cY*cellH;
					centerView();
					markAllDirty();
				}
				// Shortcut 0 completes the puzzle at once and moves startTime back by 1800000 ms,
				// so the recorded time is thirty minutes longer.
				if(GameCanvas.isShortcut(0)){
					drawThumbnail(false);
					animState = AN_COMPLETED;
					solved = true;
					startTime -= 1800000L;
					return;
				}
				if(solved){
					switch(animState){
						// Shrinks the grid one pixel per frame, toward 5 px for 15-row puzzles and
						// otherwise toward the type's base size; the clue bar buffers are dropped
						// but the board buffer is kept.
						case AN_COMPLETED:
							terminateImages(true);
							zoomStep = -1;
							if(numRows == 15){
								targetZoom = 5;
							}
							else targetZoom = cellSizes[levelType << 1];
							// Runs once the target size is reached and records the clear before
							// moving on.
							if(cellW <= targetZoom){
								animState = AN_INIT_TOSOL;
								if(solved){
									// Bit 2 << loadLevel marks a cleared level. It is read before
									// it is set, so clearedBefore tells a replay apart from a first
									// clear.
									clearedBefore = (saveLevels[loadWorld] & 2 << loadLevel) != 0;
									saveLevels[loadWorld] |= 2 << loadLevel;
									clearedCount++;
									totalMistakes += mistakes;
									// levelTime is measured from startTime and also added to the
									// chapter total.
									levelTime = System.currentTimeMillis() - startTime;
									chaptTime += levelTime;
									Emulator.recordTime((int)levelTime);
									GameCanvas.clearKeys();
									Sound.play(3, 6);
									GameCanvas.currentTrack = -1;
								}
							}
							break;
						// Prepares the slide: the board becomes the exact solution, with crosses
						// removed, completion flags are reset, and slideLeft is how far offX must
						// move to centre the grid alone. Example: offX 40, cW 128 and 10 columns
						// of 8 px give 40 - (48 >> 1) = 16.
						case AN_INIT_TOSOL:
							colComp = new boolean[numCols];
							rowComp = new boolean[numRows];
							for(int r = 0; r < numRows; r++){
								for(int c = 0; c < numCols; c++){
									playerGrid[c][r] = puzzleGrid[c][r];
								}
							}
							fade = true;
							slideLeft = offX - (cW - numCols*cellW >> 1);
							cursorX = 0;
							cursorY = 0;
							animState = AN_TOSOL;
							break;
						case AN_TOSOL:
							// Each frame moves the grid 3 px left and up and adds 4 percent to the
							// fade while slideLeft stays non-negative. Example: slideLeft 16 gives
							// moves at 13, 10, 7, 4 and 1, and then -2 ends the slide.
							if((slideLeft -= 3) >= 0){
								offX -= 3;
								offY -= 3;
								fadePC += 4;
								break;
							}
							// The slide is done: the background is fully faded, the picture is
							// scaled to the current cell size and the reveal starts from zero
							// height.
							revealH = 0;
							fadePC = 100;
							buildSolutionImage(ani[getImageLevelID()], cellW);
							animState = AN_SOL;
							break;
						// Shrinks toward shrinkSizes[levelType] one pixel per frame and rebuilds
						// the picture at each size; in this state computeClues centres the grid
						// without the clue bar. When the target is reached, the results text is
						// built and the screen switches to SCR_SOLVED.
						case AN_TOSOL_W8:
							terminateImages(false);
							zoomStep = -1;
							targetZoom = shrinkSizes[levelType];
							cIMG = null;
							buildSolutionImage(ani[getImageLevelID()], cellW);
							if(cellW == targetZoom){
								if(levelType != 2 && levelType != 3){
									String timeLabel = new StringBuffer().append(GameCanvas.texts[306]).append(" ").toString();
									String mistakesLabel = new StringBuffer().append(GameCanvas.texts[307]).append(" ").toString();
									int slot = loadWorld*10 + loadLevel;
									//store a new best time
									if(!clearedBefore || levelTime < saveTimes[slot]){
										saveTimes[slot] = (int)levelTime;
										saveMoves[slot] = mistakesLeft;
									}
									String title = GameCanvas.texts[loadWorld*5 + 308 + loadLevel];
									// The title line is added only when the text for this world
									// and level is non-empty.
									setMessage(new StringBuffer().append(!"".equals(title)
											? new StringBuffer().append(title).append("\n").toString() : "")
											.append(GameCanvas.texts[303]).append("\n").append(timeLabel).append(formatTime(levelTime)).append("\n")
											.append(mistakesLabel).append(mistakesLeft).toString());
									GameCanvas.cursor = 0;
								}
								else {
									// Types 2 and 3 show only the plain result text and store no
									// time.
									setMessage(GameCanvas.texts[303]);
								}
								GameCanvas.requestRepaint();
								scrMode = SCR_SOLVED;
								Emulator.mode = 3;
								GameCanvas.requestRepaint();
							}
							break;
						case AN_SOL:
							// The visible part grows by one row per frame. Example: 10 rows of 8
							// px need revealH above 81, which takes 11 frames.
							if((revealH += cellH) > numRows*cellH + 1){
								animState = AN_TOSOL_W8;
							}
							break;
					}
				}
				// Cell coordinates follow from the pixel cursor; a zoom has already realigned the
				// cursor, so these stay on the same cell.
				cX = cursorX/cellW;
				cY = cursorY/cellH;
				//scroll the view towards the cursor
				if(viewX < getTargetViewX()){
					viewX += scrollStep;
				}
				if(viewX > getTargetViewX()){
					viewX -= scrollStep;
				}
				if(viewY < getTargetViewY()){
					viewY += scrollStep;
				}
				if(viewY > getTargetViewY()){
					viewY -= scrollStep;
				}
				// The slow quarter-cell step is used while at least two whole cells lie between
				// the cursor cell and every view edge, and a half cell otherwise. Example: cellW 8
				// gives 2 or 4 px.
				if(cursorX - viewWidth + cellW*3 <= viewX && cursorY - viewHeight + cellH*3 <= viewY && cursorX - (cellW << 1) >= viewX && cursorY - (cellH << 1) >= viewY){
					scrollStep = cellW/4;
				}
				else scrollStep = cellW/2;
				// These hard limits then keep the whole cursor cell inside the view whatever the
				// smooth scroll did, and the view never goes above or left of the board origin.
				if(cursorX - viewWidth + cellW > viewX){
					viewX = cursorX - viewWidth + cellW;
				}
				if(cursorX < viewX){
					viewX = cursorX;
				}
				if(cursorY - viewHeight + cellH > viewY){
					viewY = cursorY - viewHeight + cellH;
				}
				if(cursorY < viewY){
					viewY = cursorY;
				}
				if(viewX < 0){
					viewX = 0;
				}
				if(viewY < 0){
					viewY = 0;
				}
				// On failure: calls Sound.play, counts the failure except for type 2, shows the
				// failure text and breaks out so a repaint is requested.
				if(failed){
					Sound.play(3, 6);
					if(levelType != 2){
						failedCount++;
					}
					zoomStep = -2;
					targetZoom = baseCellSize;
					setMessage(GameCanvas.texts[304]);
					scrMode = SCR_FAILED;
					Sound.play(3, 1);
					GameCanvas.currentTrack = -1;
					Emulator.mode = 3;
					break;
				}
				return;
			case SCR_SOLVED:
				// Key 16 or 64 leaves the results for the menu screen, clearing solved and failed
				// first.
				if(GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(64)){
					solved = false;
					failed = false;
					GameCanvas.changeScreen(GameCanvas.menuScreen);
				}
				GameCanvas.requestRepaint();
				return;
			case SCR_FAILED:
				// The failed screen waits for key 16 or 64, then calls game.handleFailure and
				// returns to the menu screen.
				if(!GameCanvas.isKeyPressed(16) && !GameCanvas.isKeyPressed(64)){
					break;
				}
				this.game.handleFailure();
				GameCanvas.changeScreen(GameCanvas.menuScreen);
				break;
			case SCR_IDLE:
				return;
			case SCR_MENU:
				return;
			case SCR_SETUP:
				return;
			default:
				return;
		}
		GameCanvas.requestRepaint();
	}
		
	/**
	 * Resets the clip to the full cW x cH screen; drawing code calls it after narrowing the clip.
	 */
	private static void setBoardClip(){
		graphics.setClip(0, 0, cW, cH);
	}
	
	/**
	 * Marks all three buffers for rebuilding on the next drawBoardMap.
	 */
	private static void markAllDirty(){
		redrawImgBoard = true;
		redrawImgRow = true;
		redrawImgSide = true;
	}
	
	/**
	* Paint main game board
	*/
	private static void drawBoardMap(){
		// Paints the game screen in layers: background, the scrolled board buffer, the row and
		// column clue bars, the corner thumbnail, the outer border, the cursor frame and the HUD.
		setBoardClip();
			
		//Draw background
		graphics.setColor(palette[0][0]);
		if(fade == true)
			graphics.setColor(blendColor(palette[0][0], 0, fadePC));

		// The screen is filled only once solved, so the fading colour shows behind the shrinking
		// and sliding grid.
		if(solved)
			graphics.fillRect(0, 0, cW, cH);
	
		//Draw the main grid
		graphics.setClip(0, 0, cW, vcH);
		
		//Re draw the grid image if requested
		if(redrawImgBoard == true){
			// With no buffer the board is left as it is, and the flag still clears below.
			if(gBoard != null){
				Graphics board = gBoard;
				board.setColor(palette[0][pBg]);
				board.fillRect(0,0,cellW*numCols, cellH*numRows);
				
				// Every cell is repainted: filled cells in pCol and crossed cells as an X inset by
				// 2 px, then a grey line along each cell's left and top edge.
				int x = 0, y = 0;
				for(int r = 0; r < numRows; r++){
					for(int c = 0; c < numCols; c++){
						x = c*cellW;
						y = r*cellH;
						
						switch(getPlayerGrid(c, r)){
							//fill solid cell
							case 1:
							board.setColor(palette[0][pCol]);
							board.fillRect(x, y, cellW, cellH);
							break;
							//fill cross cell
							case 2:
							{
							board.setColor(xCol);
							board.drawLine(x+2, y+2, x+cellW-2, y+cellH-2);
							board.drawLine(x+cellW-2, y+2, x+2, y+cellH-2);
							break;
							}
						}
						
						//draw board lines
						board.setColor(gridColor);
						board.drawLine(x, 0, x, 0+cellH*numRows); 	//vertical line
					}
					//draw board lines
					board.setColor(gridColor);
					board.drawLine(0, y, 0+cellW*numCols, y);	//horizontal line
				}
				
				//darker line every 5 cells
				board.setColor(0);
				
				// Black lines mark every fifth cell, starting with the outer left and top edges;
				// the loops run to numCols and numRows inclusive so the far edge gets one when the
				// size is a multiple of 5, which is why the buffer is one pixel larger than the
				// grid.
				for(int r = 0; r < numRows+1; r++){
					
					for(int c = 0; c < numCols+1; c++){
						if(c%5 == 0){
							int x5 = c*cellW;
							board.drawLine(x5, 0, x5, 0+cellH*numRows); 	//vertical line
						}
					}
					if(r%5 == 0){
						int y5 = r*cellH;
						board.drawLine(0, y5, cellW*numCols, y5);	//horizontal line
					}
				}
			}
			redrawImgBoard = false;
		}
		
		// Offsetting by the view scroll puts only the part under the view on screen.
		if(imgBoard != null)
			graphics.drawImage(imgBoard, offX-viewX, offY-viewY, 0);	//then grid
		
		//Draw left row numbering
		//Re draw off-screen buffer if requested
		if(redrawImgRow == true){
			// Row tiles alternate between two palette colours, and the cursor row takes markerCol,
			// or xCol during the frames after a mistake.
			if(gRowBar != null){
				int f = 4; //font id
				int fontH = GameCanvas.fontHeights[f];
				// Going to numRows + 1 is harmless because rows at or past clues.length are
				// skipped.
				for(int y = 0; y < numRows+1; y++){
					if(y > -1 && y < clues.length){
						int rowY = y*cellH;
						if(y%2 == 0){
							gRowBar.setColor(palette[0][0]);
							if(fade == true)
								gRowBar.setColor(blendColor(palette[0][0], 0, fadePC));
						}
						else {
							gRowBar.setColor(palette[0][pTileAlt]);
							if(fade == true)
								gRowBar.setColor(blendColor(palette[0][pTileAlt], 0, fadePC));
						}
							
						if(isPlaying() && cY == y){
							if(blinkToggle)
								gRowBar.setColor(xCol);
							else	gRowBar.setColor(markerCol);
						}
						
					gRowBar.fillRect(0, rowY, clueW, cellH);	//draw tile
					gRowBar.setColor(palette[0][pBarLine]);
					
					if(fade == true)
						gRowBar.setColor(blendColor(palette[0][pBarLine], 0, fadePC));
					gRowBar.drawLine(clueW-1, 0, clueW-1, cellW*numCols);	//draw border

					// Font 4 is the normal clue font and font 14 the one for done clues; for
					// incomplete rows it is chosen again for each clue below.
					if(rowComp[y] == true){
						f = 14;	//dark grey font
					}
						
					if(fade == false){
						if(y >= numRows)	continue;
							
							int widthRef = 0;
							// Clues are drawn from the last slot backward: widthRef grows by each
							// text's width, so each clue sits left of the ones already placed and
							// the last run ends at the bar's right edge. Zero padding is skipped,
							// except that an empty row shows "0 ".
							for(int cv = clues[y].length-1; cv > -1; cv--){
								if(rowComp[y] == false){
									if(isMarked(rowMarks[y], cv))
										f = 14;
									else f = 4;
									//disable grey text on solution
									if(solved == true)
										f = 4;
								}
								if(clues[y][cv] != 0){
									String clueText = new StringBuffer().append(clues[y][cv]).append(" ").toString();
									widthRef += GameCanvas.stringWidth(f, clueText);
									// The text is centred vertically in the tile at rowY + (cellH
									// - fontH) / 2.
									GameCanvas.drawString(f, gRowBar, clueText, clueW-gridOffsetBar-widthRef, rowY+(cellH-fontH >> 1), Graphics.TOP | Graphics.LEFT);
								}	
								else {
									if(cv == 0){
										GameCanvas.drawString(f, gRowBar, "0 ", clueW-gridOffsetBar, rowY+(cellH-fontH >> 1), Graphics.TOP | Graphics.RIGHT);
									}
								}
							}	
					}
					
					}
					
				}
				
				}
			redrawImgRow = false;
			
		}

		//Draw top column numbering

		//Re draw off-screen buffer if requested
	if(redrawImgSide == true){
		if(gSideBar != null){
			drawSideBar(gSideBar);
		}
		redrawImgSide = false;
	}
	//show the clue bar images
	if(fade == false){
		// The clue bars are hidden during the fade; the row bar scrolls only vertically and the
		// column bar only horizontally.
		if(imgRowBar != null)
		graphics.drawImage(imgRowBar, offX-clueW, offY-viewY, Graphics.TOP | Graphics.LEFT);
		if(imgSideBar != null)
		graphics.drawImage(imgSideBar, offX-viewX, bHeight, Graphics.TOP | Graphics.LEFT);
	}
		
	//=====================================================
	//Draw Overlay Information
	//=====================================================
	setBoardClip();
	
	// Soft keys show during play and on the failed screen, but not once solved.
	if(scrMode != SCR_IDLE && scrMode != SCR_MENU && !solved){
		if(scrMode == SCR_FAILED)
		GameCanvas.drawSoftKeys(graphics, 2);
		else GameCanvas.drawSoftKeys(graphics, 36);
	}
	//draw corner id picture
	setBoardClip();
	// The thumbnail is centred in the top-left corner: horizontally within clueW and vertically
	// between bHeight and offY; id_offy is relative to bHeight, which is added when drawing.
	int id_offx = offX-clueW+((clueW - numCols*cellImgW) >> 1);
	int id_offy = (offY-bHeight-imgThumb.getHeight() >> 1);
	
	// Clips to the clue bars plus grid, so the corner fill starting at y 0 only shows below
	// bHeight.
	graphics.setClip(offX-clueW, bHeight, numCols*cellW+clueW, numRows*cellH + offY-bHeight);	
	graphics.setColor(palette[0][pTileAlt]);
	if(fade)
		graphics.setColor(blendColor(palette[0][pTileAlt], 0, fadePC));
	graphics.fillRect(offX-clueW, 0, clueW, offY);
	
	if(fade == false){
		graphics.drawImage(imgThumb, id_offx, id_offy+bHeight, Graphics.TOP | Graphics.LEFT);
	}
	
	//draw big border surrounding clue bars and grid
	graphics.setClip(0, 0, cW, vcH);
	graphics.setColor(0x000000);
	graphics.drawRect(offX-clueW, bHeight, numCols*cellW+clueW, numRows*cellH + offY-bHeight);
	
	setBoardClip();
	
	
	//cursor marker with shadow
	if(isPlaying()){
		// Cursor frame: a border sS = cellW / 5 thick around the cell, grown by sS on each side
		// and drawn as four bars, first in black shifted by bT and then in markerCol. Example:
		// cellW 10 gives sS 2 and a 14 px frame starting 2 px up and left of the cell, with a 2 px
		// shadow.
		int bULeftX = 0, bULeftY = 0;	
		bULeftX = offX+cursorX-viewX-(cellW/5);
		bULeftY = offY+cursorY-viewY-(cellH/5);
		int sS = cellW/5;
		int bT = 2;
		if(sS == 1)
			bT = 1;
		int bSize = cellW + (cellW/5 << 1);
		int bSizeY = cellH + (cellH/5 << 1);
		
		graphics.setColor(0);
		graphics.fillRect(bT+(bULeftX), bT+bULeftY, sS, bSizeY);	//draw left
		graphics.fillRect(bT+bULeftX+bSize-sS, bT+bULeftY, sS, bSizeY);	//draw right
		graphics.fillRect(bT+bULeftX+sS, bT+bULeftY, bSize-(sS<<1), sS);	//draw up
		graphics.fillRect(bT+bULeftX+sS, bT+bULeftY+bSizeY-sS, bSize-(sS<<1), sS);	//draw down
		
		graphics.setColor(markerCol);
		graphics.fillRect(bULeftX, bULeftY, sS, bSizeY);
		graphics.fillRect(bULeftX+bSize-sS, bULeftY,sS,bSizeY);
		graphics.fillRect(bULeftX+sS, bULeftY, bSize-(sS<<1), sS);
		graphics.fillRect(bULeftX+sS, bULeftY+bSizeY-sS, bSize-(sS<<1), sS);
	}
	
	graphics.setColor(markerCol);
	if(fade == true)
		graphics.setColor(blendColor(markerCol, 0, fadePC));
	
	int size = 1;
	
	//visible area frame on the thumbnail
	int frameX = 0, frameY = 0;
	// Viewport on the thumbnail: the first visible cell times cellImgW, outlined over hCellsTot by
	// vCellsTot cells.
	frameX = (viewX/cellW)*cellImgW;
	frameY = (viewY/cellH)*cellImgW;
	
	graphics.drawRect(id_offx+frameX-size, id_offy+frameY+bHeight-size, hCellsTot*cellImgW+size, vCellsTot*cellImgW+size);
	if(isPlaying()){
		graphics.setColor(markerCol);
		if(fade == true)
			graphics.setColor(blendColor(markerCol, 0, fadePC));
		// The cursor's cell is also filled on the thumbnail.
		graphics.fillRect(id_offx+cX*cellImgW, id_offy+cY*cellImgW+bHeight, cellImgW, cellImgW);	//marker
	}
	
	drawHud();
	}
//[============================================LOAD PUZZLE=====================================================]
	public static void loadLevel(int world, int pLevel){
		// Loads a world and level into the shared state: picks the resource through loadByType,
		// parses the grid, sets sizes from the type, builds clues, layout and buffers, pre-crosses
		// empty lines, sets the mistake allowance and solution pictures, and ends in SCR_INIT. A
		// resource id is a per-type base plus ten times the world's index plus the level; example:
		// world 3 reads type 1 and index 1, giving 65763 + 10 + level.
		loadWorld = world;
		loadLevel = pLevel;
		oldMove = 0;
		
		int levelLoadIDHelp = 0;
		
		int type = loadByType[world+world];
		levelType = type;
		ani = null;
			
			switch(type){
				case 0:
				levelLoadIDHelp = 65768+loadByType[(world+world)+1]*10+pLevel;
				break;
				case 1:
				levelLoadIDHelp = 65763+loadByType[(world+world)+1]*10+pLevel;
				break;
				case 2:
				levelLoadIDHelp = 65773+loadByType[(world+world)+1]*10+pLevel;
				break;
			}
		
		levelLoadID = levelLoadIDHelp;
		markAllDirty();  //redraw
		// Every load counts as an attempt and restarts the mistake count.
		attemptCount++;
		mistakes = 0;
		//load level
		try{
			byte[] puzBuffer = GameCanvas.loadResource(levelLoadIDHelp);
			DataInputStream puzDIS = null;
			short height = 0, width = 0;
			puzDIS = new DataInputStream(new ByteArrayInputStream(puzBuffer));
		
			//width
			width = puzDIS.readShort();
			height = width;
			playerGrid = new int[width][height];
			puzzleGrid = new int[width][height];
			
			
			//allocate size
			numCols = playerGrid.length;
			numRows = playerGrid[0].length;
			
			//one bit mask per row, terminated by -1
			int rowCounter = 0 ;
			short rowMask = 0;
			while(true){
				rowMask = puzDIS.readShort();
				if(rowMask != -1){
					for(int w = 0; w < numCols; w++){
						// Example: mask 5 fills columns 0 and 2 of this row.
						if((rowMask & (1 << w)) == 1 << w){
							puzzleGrid[w][rowCounter] = 1;
						}
					}
					rowCounter++;
				
				}
				else {
					break;
				}
			}
			
			
			puzDIS.close();
			}
			catch(Exception e){
				System.out.println("LoadPuzzle error "+e);
			}
		// Animation state is reset before computeClues, which reads animState to place the grid.
		solved = false;
		fade = false;
		animState = AN_NONE;
		slideLeft = 0;
		revealH = 0;
		fadePC = 0;
		
		// The cell size comes from the type's even entry; cellImgW must be set before
		// computeClues, which sizes the clue bar from it.
		cellW = baseCellSize = cellSizes[levelType<<1];
		cellH = baseCellSize;
		targetZoom = cellW;
		
		cellImgW = thumbSizes[levelType];
		
		// The thumbnail starts blank in the background colour; drawThumbnail paints filled cells
		// later.
		imgThumb = Image.createImage(numCols*cellImgW, numRows*cellImgW);
		gThumb = imgThumb.getGraphics();
		gThumb.setColor(palette[0][pThumbBg]);
		gThumb.fillRect(0, 0, numCols*cellImgW, numRows*cellImgW);
		
		computeClues();
		
		// The cursor starts on the middle cell. Example: 10 columns of 8 px give cursorX 40, which
		// is cell 5.
		cursorX = numCols/2*cellW;
		cursorY = numRows/2*cellH;
		
		cX = cursorX/cellW;
		cY = cursorY/cellH;
		
		centerView();

		// Lines whose first clue is 0 have no filled cells, so they start fully crossed and
		// complete.
		colComp = new boolean[numCols];
		rowComp = new boolean[numRows];
		colMarks = new byte[numCols];
		rowMarks = new byte[numRows];
		
		for(int c = 0; c < colClues.length; c++){
			if(colClues[c][0] == 0){
				colComp[c] = true;
				
				//mark col
				for(int n = 0; n < numRows; n++){
					playerGrid[c][n] = 2;
				}
			}
		}
		
		for(int r = 0; r < clues.length; r++){
			if(clues[r][0] == 0){
				rowComp[r] = true;
				
				//mark row
				for(int n = 0; n < numCols; n++){
					playerGrid[n][r] = 2;
				}
			}
		}
		
		// Allowance: 9 mistakes in world 0, 8 in worlds 1 and 2, and 6 elsewhere.
		switch(loadWorld){
			case 0: mistakesLeft = 9; break;
				case 1: case 2: mistakesLeft = 8; break;
				default: mistakesLeft = 6; break;
			}
		
	moves = 0;
	blinkToggle = false;
	solved = false;
	failed = false;
	cIMG = null;
	cIMGRaw = null;
	
	// ani was cleared above, so each call loads the type's sprite strip and splits it into the
	// array that getImageLevelID indexes.
	int loadType = loadByType[loadWorld<<1];
	if(loadType != levelType || ani == null){
		switch(loadType){
			case 0:
			ani = new SpriteStrip(GameCanvas.loadResource(65653)).split(15, 15);
			break;
			
			case 1:
			ani = new SpriteStrip(GameCanvas.loadResource(65652)).split(10, 10);
			break;
			
			case 2:
			ani = new SpriteStrip(GameCanvas.loadResource(65654)).split(5, 5);
			break;
		}
	}	
	levelType = loadType;
	// SCR_INIT makes the next paint reset the load flags and go to SCR_IDLE.
	scrMode = SCR_INIT;
	}
	
	
	/**
	 * Removes the per-type resource base, which leaves ten times the world's index plus the level
	 * as the index into ani; type 3 uses the level alone. Example: type 1 with levelLoadID 65763 +
	 * 13 gives 13.
	 */
	private static int getImageLevelID(){
	int result = 0;
	switch(levelType){
	case 0:
	result = levelLoadID-65768; break;
	case 1:
	result = levelLoadID-65763; break;
	case 2:
	result = levelLoadID-65773; break;
	case 3:
	result = loadLevel; break;
	}
	return result;	
	}
	
	/**
	 * Derives the run lists from puzzleGrid, then sizes and places the clue bar, grid and view and
	 * recreates the buffers. Each list has length / 2 + 1 slots, which covers the most runs a line
	 * can hold: 5 cells allow 3. Row counts also use puzzleGrid.length, so the grid must be
	 * square.
	 */
	private static void computeClues(){
		//column clues, counted from the bottom up
		clues = new int[puzzleGrid.length][];
		for(int i = 0; i < puzzleGrid.length; i++){
			clues[i] = new int[puzzleGrid.length/2+1];
		}
		// The loop goes one index past the last column; getSolutionGrid returns -1 everywhere
		// there, so that pass writes nothing.
		for(int i = 0; i < puzzleGrid.length+1; i++){	
			int blob = 0;	//current run size
			int bundlePos = 0;
			// j runs from the bottom row to -1, and the off-board -1 closes a run that touches the
			// top. Example: a column 1,1,0,1 from top to bottom gives runs 1 then 2, stored bottom
			// first.
			for(int j = puzzleGrid[0].length-1; j > -2; j--){	
				if(getSolutionGrid(i,j) == 1){
					blob++;
				}
				else if(getSolutionGrid(i,j+1) == 1){
					clues[i][bundlePos] = blob;
					blob = 0;
					bundlePos++;
				}
			}
		}
		// The column clues move to colClues, and clues is reused for the rows.
		colClues = clues;

		//row clues
		clues = new int[puzzleGrid.length][];
		for(int i = 0; i < puzzleGrid.length; i++){
			clues[i] = new int[puzzleGrid.length/2+1];
		}
		for(int i = 0; i < puzzleGrid[0].length+1; i++){	
			int blob = 0;	//current run size
			int bundlePos = 0;
			// j runs one past the right edge, where -1 closes a run that touches it. Example: row
			// 1,0,1,1 gives clues 1 and 2.
			for(int j = 0; j < puzzleGrid.length+1; j++){	
				if(getSolutionGrid(j,i) == 1){
					blob++;
				}
				else if(getSolutionGrid(j-1,i) == 1){
					clues[i][bundlePos] = blob;
					blob = 0;
					bundlePos++;
				}
			}
		}
		
		//============================== Determine clue column width
		int maxTextW = 0, textW = 0;
		// The clue column width is the widest row clue text in font 4, padded by gridOffsetBar on
		// each side, but at least the thumbnail width plus 6.
		for(int v = 0; v < clues.length; v++){
			String text = "";
			for(int c = 0; c < clues[v].length; c++){
				if(clues[v][c] != 0){
					text = new StringBuffer().append(text).append(clues[v][c]).append(" ").toString();
				}	
				else {
					if(c == 0){
						text = "0 ";
					}
					break;
				}
			}	
			textW = GameCanvas.stringWidth(4, text);
			if(textW > maxTextW){
				maxTextW = textW;
			}
		}
		clueW = maxTextW+(gridOffsetBar << 1);
		
		clueW = Math.max(clueW, numCols*cellImgW+6);
			
		// When bar and grid fit within scrW they are centred together; otherwise the bar starts at
		// the left edge. Example: scrW 127, clueW 30 and 10 columns of 8 px give (17 >> 1) + 30 =
		// 38.
		if(clueW+(numCols*cellW) < scrW){
			offX = (scrW-(clueW+(numCols*cellW)) >> 1)+clueW;
		}
		else offX = clueW;
		
		if(animState == AN_TOSOL_W8){
			offX = (scrW-(numCols*cellW) >> 1);
		}
		
		// The column bar takes the tallest clue stack plus two gaps, or the thumbnail plus 6 if
		// that is taller, below bHeight.
		offY = Math.max(maxClueHeight()+(clueGap << 1)+bHeight, numRows*cellImgW+bHeight+6);
		
		viewWidth = scrW -offX;
		viewHeight = vcH - offY;
		
		// Cells in view, counting a partly visible one, capped at the board size. Example: 90 px
		// of 8 px cells gives 11 + 1 = 12.
		hCellsTot = (viewWidth/cellW) + ((viewWidth%cellW) > 0 ? 1 : 0);
		vCellsTot = (viewHeight/cellH) + ((viewHeight%cellH) > 0 ? 1 : 0);
		
		if(hCellsTot >= numCols){
			hCellsTot = numCols;
		}
	
		if(vCellsTot >= numRows){
			vCellsTot = numRows;
		}
		
		// Scroll offset that puts the cursor cell in the middle of the view. Example: an 80 px
		// view with 8 px cells gives 40 - 4 = 36.
		safeX = (viewWidth>>1)-(cellW >>1);
		safeY = (viewHeight>>1)-(cellH >>1);
		
		// Largest scroll that still fills the view, never negative.
		baseViewX = numCols*cellW-viewWidth;
		baseViewY = numRows*cellH-viewHeight;
		if(baseViewX < 0)
		baseViewX = 0;
		if(baseViewY < 0)
		baseViewY = 0;
		terminateImages(false);
		
		// Buffers are created only while unsolved, so the solve animation runs without the clue
		// bar buffers.
		if(!solved){
			imgBoard = Image.createImage(cellW*numCols+1, cellH*numRows+1);
			gBoard = imgBoard.getGraphics();
			
			//Create the left clue bar
			imgRowBar = Image.createImage(clueW, cellH*numRows);
			gRowBar = imgRowBar.getGraphics();
			//Create the top clue bar
			imgSideBar = Image.createImage(cellW*numCols+1, offY-bHeight);
			gSideBar = imgSideBar.getGraphics();
			
		}	
	}
	
	/**
	 * Release the off-screen buffers
	 */
	public static void terminateImages(boolean keepBoard){
		// Drops the clue bar buffers, and the board buffer too unless keepBoard is set; the dirty
		// flags are left unchanged.
		if(!keepBoard){
			imgBoard = null;
			gBoard = null;
		}
		imgRowBar = null;
		gRowBar = null;
		imgSideBar = null;
		gSideBar = null;
	}
	
	/**
	 * Target scroll that centres the cursor, clamped to 0 through baseViewX, and 0 when the board
	 * is narrower than the view.
	 */
	private static int getTargetViewX(){
		int x = cursorX - safeX;
		if(x <= 0){
			x = 0;
		}
		else if(x >= baseViewX){
			if(numCols*cellW < viewWidth)
				x = 0;
			else x = baseViewX;
		}
		return x;
	}
	
	private static int getTargetViewY(){
		int y = cursorY - safeY;
		if(y <= 0){
			y = 0;
		}
		else if(y >= baseViewY){
			if(numRows*cellH < viewHeight)
				y = 0;
			else y = baseViewY;
		}
		return y;
	}
	
	/**
	 * Snaps the view to the centred position at once, clamped like the scroll targets.
	 */
	private static void centerView(){
		viewX = cursorX - safeX;
		viewY = cursorY - safeY;
		if(viewX <= 0){
			viewX = 0;
		}
		else if(viewX >= baseViewX){
			viewX = baseViewX;
		}
		if(viewY <= 0){
			viewY = 0;
			return;
		}
		if(viewY >= baseViewY){
			viewY = baseViewY;
		}
	}
	
	/**
	 * Keeps the text with its lines wrapped to 100 px for drawMessage.
	 */
	private static void setMessage(String msg){
		scrMsg = msg;
		drawMsg = GameCanvas.wrapText(msg, 100, 0);
	}
	
	private static void drawMessage(){
		setBoardClip();
		int lineHeight = GameCanvas.fontHeights[0];
		int y;
		// Failed text starts at y 64; solved text goes 5 px below the picture, which sits at (cH /
		// 7) * 2.
		if(scrMode == SCR_FAILED){
			y = 64;
		}
		else y = (cH/7 << 1) + cIMG.getHeight() + 5;
		for(int i = 0; i < drawMsg.length; i++){
			GameCanvas.drawString(0, graphics, drawMsg[i], 64, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
		GameCanvas.drawSoftKeys(graphics, 2);
	}
	
	//draw everything in the top clue bar
	private static void drawSideBar(Graphics gBar){
		// Fills the column clue buffer: one tile per column in alternating colours with the cursor
		// column highlighted, a border along the bottom, and the clues stacked upward from it.
		// colClues is stored bottom first, so slot j is drawn j rows above the border, each row
		// one pixel taller than font 4.
		int rowHeight = GameCanvas.fontHeights[4]+1;
		int x;
		int f = 4; //font id
		int h = imgSideBar.getHeight();
		for(int i = 0; i < numCols+1; i++){
			if(i > -1 && i < colClues.length){
				x = i*cellW;
				if(i%2 == 0){
					gBar.setColor(palette[0][0]);
					if(fade == true)
						gBar.setColor(blendColor(palette[0][0], 0, fadePC));
				}
				else {
					gBar.setColor(palette[0][pTileAlt]);
					if(fade == true)
						gBar.setColor(blendColor(palette[0][pTileAlt], 0, fadePC));
				}
					
				if(isPlaying() && cX == i){
					if(blinkToggle)
						gBar.setColor(xCol);
					else
					gBar.setColor(markerCol);
					
				}
				
				gBar.fillRect(x, 0, cellW+1, h);	//draw tile
				gBar.setColor(palette[0][pBarLine]);
				if(fade == true)
					gBar.setColor(blendColor(palette[0][pBarLine], 0, fadePC));
				gBar.drawLine(0, h-1, cellW*numCols, h-1);	//draw border
				if(colComp[i] == true){
					f = 14; //dark grey
				}
						
				if(fade == false && i < numCols){
						for(int j = 0; j < colClues[i].length; j++){
							if(colComp[i] == false){
								if(isMarked(colMarks[i], j))
									f = 14;
								else f = 4;
								//disable grey text on solution
								if(solved == true)
									f = 4;
							}
							// Centred within the cell at (cellW - width) >> 1, measured in font 4
							// whichever font draws it.
							int xoff = cellW-GameCanvas.stringWidth(4, new StringBuffer().append("").append(colClues[i][j]).toString()) >> 1;
							if(colClues[i][j] != 0){
								GameCanvas.drawString(f, gBar, new StringBuffer().append("").append(colClues[i][j]).toString(), x+xoff, h-rowHeight-(j*rowHeight)-clueGap, Graphics.TOP | Graphics.LEFT);
							}	
							else {
								// A zero ends the list, and only an empty column shows 0.
								xoff = cellW-GameCanvas.stringWidth(4, "0") >> 1;
								if(j == 0){
									GameCanvas.drawString(f, gBar, "0", x+xoff, h-rowHeight-clueGap, Graphics.TOP | Graphics.LEFT);
								}
								break;
							}
						}	
				}
				
				}
				
		}
	}
	
	/**
	 * Cursor, row and column highlights show until the puzzle is solved; a failed puzzle still
	 * counts as playing.
	 */
	private static boolean isPlaying(){
		if(solved == true){
			return false;
		}
		return true;
	}
	
	//Get the player grid value, -1 outside the board
	private static int getPlayerGrid(int c, int r){
		if(c < 0 || r < 0 || c > numCols-1 || r > numRows-1){
			return -1;
		}
		return playerGrid[c][r];
	}
	
	//Get the solution grid value, -1 outside the board
	private static int getSolutionGrid(int c, int r){
		// computeClues relies on this -1 to close runs at the board edges.
		if(c < 0 || r < 0 || c > numCols-1 || r > numRows-1){
			return -1;
		}
		return puzzleGrid[c][r];
	}
	
	//Set the player grid value
	private static void setPlayerGrid(int c, int r, int n){
		// There is no bounds check, and callers pass the cursor cell; every change marks the board
		// buffer dirty.
		playerGrid[c][r] = n;
		redrawImgBoard = true;
	}
	
	//height needed by the tallest column clue
	private static int maxClueHeight(){
		
		// Each column needs one font-4 row plus one pixel per non-zero clue before its first zero.
		// Example: font height 7 and 3 clues give 24.
		int height = 0;
		int f = 4;
		int rowHeight = GameCanvas.fontHeights[f]+1;
		int maxHeight = 0;
		
		for(int i = 0; i < colClues.length; i++){

			for(int cn = 0; cn < colClues[i].length; cn++){
				if(colClues[i][cn] != 0){
					height = rowHeight*(cn+1);
					if(height > maxHeight){
						maxHeight = height;
					}
				}
				else break;
			}
		}
		return maxHeight;
	}
	
	//checks column number line when column is true, else row number line
	private static boolean isLineComplete(int line, boolean column){
	
		// A line is complete when every solution cell in it is filled; crosses and empty cells are
		// ignored, and a filled cell can only be a correct one.
		for(int n = 0; n < (column == true ? numRows : numCols); n++){
			if(column){
				if(puzzleGrid[line][n] == 1){
					if(playerGrid[line][n] != puzzleGrid[line][n]){
						return false;
					}
				}
			}
			else if(puzzleGrid[n][line] == 1){
				if(playerGrid[n][line] != puzzleGrid[n][line]){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The HUD text is the time label and time plus the mistakes label and mistakes left. Menu,
	 * idle and Emulator mode 4 show zero time; during play, Emulator mode 1 shows the live time
	 * and other modes show zero; once solved or failed the text is empty.
	 */
	public static void drawHud(){
		String scrMessage = "";

		if(scrMode == SCR_MENU || scrMode == SCR_IDLE
		|| Emulator.mode == 4){
			String timeLabel = new StringBuffer().append(GameCanvas.texts[306]).append(" ").toString();
			String timePart = new StringBuffer().append(timeLabel).append("0:00:00").toString();
			scrMessage = new StringBuffer().append(timePart).append(" - ").append(GameCanvas.texts[307]).append(" ").append(mistakesLeft).toString();
		}
		else if(!solved && !failed){
			
			if(Emulator.mode == 1){
				long time = System.currentTimeMillis()-startTime;
				
				String timeText = formatTime(time);
				
				String timePart = new StringBuffer().append(GameCanvas.texts[306]).append(" ").toString();
				
				timePart = new StringBuffer().append(timePart).append(timeText).toString();
				
				scrMessage = new StringBuffer().append(timePart).append(" - ").append(GameCanvas.texts[307]).append(" ").append(mistakesLeft).toString();
			}
			else {
				String timeText = "0:00:00";
				
				String timePart = new StringBuffer().append(GameCanvas.texts[306]).append(" ").toString();
				
				timePart = new StringBuffer().append(timePart).append(timeText).toString();
				scrMessage = new StringBuffer().append(timePart).append(" - ").append(GameCanvas.texts[307]).append(" ").append(mistakesLeft).toString();
			}
			

		}
		
		// Centred at x 64, four pixels below Emulator.hudY.
		GameCanvas.drawString(0, graphics, scrMessage, 128>>1, Emulator.hudY+1+3, 
		Graphics.VCENTER|Graphics.HCENTER);
		
	}
	
	
	/**
	 * Converts milliseconds to h:mm:ss with the hours unpadded. Example: 3725000 ms is 3725 s,
	 * giving 1:02:05.
	 */
	private static String formatTime(long time){
		time = time/1000;
		int h = (int)(time/(60*60));
		int m = (int)(time%(60*60))/60;
		int s = (int)((time%(60*60))%60);
		
		String mm = m < 10 ? 
		new StringBuffer().append("0").append(m).toString() : 
		new StringBuffer().append("").append(m).toString();
		
		String ss = s < 10 ? 
		new StringBuffer().append("0").append(s).toString() : 
		new StringBuffer().append("").append(s).toString();
		
		
		return new StringBuffer().append(h).append(":").append(mm).append(":").append(ss).toString();
	}
	
	//redraw the thumbnail of the player grid
	private static void drawThumbnail(boolean force){
		// The whole thumbnail is repainted, showing filled cells only, not crosses.
		gThumb.setColor(palette[0][pThumbBg]);
		gThumb.fillRect(0, 0, cellImgW*numCols, cellImgW*numRows);
		gThumb.setColor(palette[0][pThumbCell]);
		for(int c = 0; c < numCols; c++){
			for(int r = 0; r < numRows; r++){
				if(getPlayerGrid(c, r) == 1){
					gThumb.fillRect(c*cellImgW, r*cellImgW, cellImgW, cellImgW);
				}
			}
		}
	}
	
	//scale the solution sprite to the board size (16.16 fixed point steps)
	private static void buildSolutionImage(SpriteStrip sprite, int size){
		// Draws the sprite on white, then scales it nearest-neighbour in two passes: each target
		// column copies one source column through a one-pixel clip, then each target row copies
		// one row of that result. Positions step in 16.16 fixed point, starting half a step in so
		// samples fall on pixel centres. Example: a 15 px source to 80 px gives stepX 12288, and
		// target x 5 reads (6144 + 61440) >> 16 = column 1.
		int width = numCols*size;
		int height = numRows*size;
		Image source = Image.createImage(sprite.width, sprite.height);
		Graphics gSource = source.getGraphics();
		gSource.setColor(0xFFFFFF);
		gSource.fillRect(0, 0, sprite.width, sprite.height);
		sprite.draw(gSource, 0, 0);
		int srcW = source.getWidth();
		int srcH = source.getHeight();
		
		//stretch horizontally column by column
		Image stretched = Image.createImage(width, srcH);
		Graphics gStretched = stretched.getGraphics();
		int stepX = (srcW << 16)/width;
		int posX = stepX/2;
		for(int x = 0; x < width; x++){
			gStretched.setClip(x, 0, 1, srcH);
			// Drawing at x minus the source column lines that column up with the one-pixel clip.
			gStretched.drawImage(source, x-(posX >> 16), 0, Graphics.TOP | Graphics.LEFT);
			posX += stepX;
		}
		
		//stretch vertically line by line
		Image scaled = Image.createImage(width, height);
		Graphics gScaled = scaled.getGraphics();
		int stepY = (srcH << 16)/height;
		int posY = stepY/2;
		for(int y = 0; y < height; y++){
			gScaled.setClip(0, y, width, 1);
			gScaled.drawImage(stretched, 0, y-(posY >> 16), Graphics.TOP | Graphics.LEFT);
			posY += stepY;
		}
		cIMG = scaled;
	}
	
	//mix two colours, percent 0 gives from, 100 gives to
	private static int blendColor(int from, int to, int percent){
		// Blends each channel linearly, computing the fraction as 10 / (1000 / percent) in integer
		// steps. Example: 0x81 toward 0 at 50 percent gives 129 + (-1290 / 20) = 129 - 64 = 65.
		int r1 = from >> 16 & 0xff;
		int g1 = from >> 8 & 0xff;
		int b1 = from & 0xff;
		int r2 = to >> 16 & 0xff;
		int g2 = to >> 8 & 0xff;
		int b2 = to & 0xff;
		int r, gr, b;
		if(percent >= 100){
			r = r2;
			gr = g2;
			b = b2;
		}
		else if(percent <= 0){
			r = r1;
			gr = g1;
			b = b1;
		}
		else {
			r = r1 + (r2 - r1)*10/(1000/percent);
			gr = g1 + (g2 - g1)*10/(1000/percent);
			b = b1 + (b2 - b1)*10/(1000/percent);
		}
		return r << 16 | gr << 8 | b;
	}
	
	private static boolean isMarked(int marks, int index){
		// Mark bits start at bit 1: index 0 is the value 2 and index 2 is 8, matching note << slot
		// in updateMarks.
		if((marks & 2 << index) == 2 << index){
			return true;
		}
		return false;
	}
	
	//recalculate the finished clue marks of the cursor row and column
	private static void updateMarks(){
		
		// Recomputes which clues of the cursor row and column show as done; fills and drags change
		// only the cursor cell, so only these two lines need it. For each unfinished line, the
		// marked prefix from the start is matched against the clues in order, and the suffix from
		// the end against them in reverse; a matched clue sets bit slot + 1 as note << slot.
		int note = 2;
		
		//row
		int row = cY;
		if(!rowComp[row]){
			int countSets = 0;
			int runLen = 0;
			int slot = 0;
			byte oldMark = rowMarks[row];
			rowMarks[row] = 0;
			
			//marked cells from the left
			for(int i = 0; i < numCols; i++){
				if(playerGrid[i][row] != 0)
					countSets++;
				else break;
			}
			
			//drop a trailing filled run that is not closed by a cross
			if(countSets > 0){
				// countSets is first cut by one, which leaves out the prefix's last cell; the loop
				// cuts further while the cell at i is filled and its right neighbour is crossed.
				countSets--;
				for(int i = countSets; i > -1; i--){
					if((playerGrid[i][row] == 1) && (playerGrid[i+(i==numCols-1?0:1)][row] == 2)){
						countSets--;
					}
					else break;
				}
			}
			
			// Runs are counted over the kept prefix, and a clue matches when the run equals it and
			// the next cell is crossed or off the board. Example: clues 2,1 and cells 1,1,2,1,0,0:
			// the prefix of 4 is cut to 3, cells 0 and 1 form a run of 2 followed by a cross, so
			// slot 0 gets bit value 2, while the lone 1 in cell 3 is not matched.
			for(int i = 0; i < countSets; i++){
				if(playerGrid[i][row] == 1)
					runLen++;
				if(runLen == clues[row][slot]){
					if(i+1 >= numCols || playerGrid[(i+1)][row] == 2){
						rowMarks[row] |= note << slot;
						slot++;
						runLen = 0;
					}
				}
			}
			
			if(isLineComplete(row, false)){
				rowComp[row] = true;
			}
			
			if(!rowComp[row]){
			//marked cells from the right
			int newCount = 0;
			for(int i = 0; i < numCols; i++){
				if(playerGrid[numCols-1-i][row] != 0)
					newCount++;
				else break;
			}
			
			if(newCount > 0){
				newCount--;
				for(int i = newCount; i > -1; i--){
					if((playerGrid[numCols-1-i][row] == 1) && (playerGrid[(numCols-1-i)-(numCols-1-i==0?0:1)][row] == 2)){
						newCount--;
					}
					else break;
				}
			}
			// From the right, runs are matched from the last clue slot backward, and a clue is
			// marked as soon as a run equals it.
			int backRunLen = 0;
			int backSlot = countClueSlots(clues[row])-1;
			for(int i = 0; i < newCount; i++){
			
				if(playerGrid[numCols-1-i][row] == 1){
					backRunLen++;
				}
				
				if(backRunLen == clues[row][backSlot]){
					rowMarks[row] |= note << backSlot;
					backSlot--;
					backRunLen = 0;
				}
			}
			}
			
			//all runs marked but the line is not solved: clear the marks
			int slots = countClueSlots(clues[row]);
			// With 3 slots, (2 << 3) - 2 = 14 is bits 1 to 3, meaning every clue is marked.
			if(rowMarks[row] == (note<<slots)-(note)){
				if(!isLineComplete(row, false)){
					rowMarks[row] = 0;
				}
			}
			
			// A line with no empty cell left shows no marks.
			int nonEmpty = 0;
			for(int j = 0; j < numCols; j++){
				if(playerGrid[j][row] != 0)
					nonEmpty++;
			}
			if(nonEmpty == numCols)
				rowMarks[row] = 0;
			
			if(rowMarks[row] != oldMark){	//dont redraw if no update
				redrawImgRow = true;
			}
		}
		
		//column
		int col = cX;
		if(!colComp[col]){
			
			int countSets = 0;
			int runLen = 0;
			int done = 0;
			// lastSlot is the top-most run in this bottom-first list.
			int lastSlot = countClueSlots(colClues[col])-1;	//get final arr slot
			byte oldMark = colMarks[col];
			colMarks[col] = 0;
			
			//marked cells from the top
			for(int i = 0; i < numRows; i++){
				if(playerGrid[col][i] != 0)
					countSets++;
				else break;
			}
			
			//drop a trailing filled run that is not closed by a cross
			if(countSets > 0){
				countSets--;
				for(int i = countSets; i > -1; i--){
					if((playerGrid[col][i] == 1) && (playerGrid[col][i+(i==numRows-1?0:1)] == 2)){
						countSets--;
					}
					else break;
				}
			}
			
			//column clues are stored bottom first
			for(int i = 0; i < countSets; i++){
				if(playerGrid[col][i] == 1){
					runLen++;
				}
				
				// Column clues are stored bottom first, so a scan from the top matches the last
				// used slot first and walks down through lastSlot - done.
				if(runLen == colClues[col][lastSlot-done]){
					if(i+1 >= numRows || playerGrid[col][(i+1)] == 2){
						colMarks[col] |= note << lastSlot-done;
						done++;
						runLen = 0;
					}
				}
			}
			
			if(isLineComplete(col, true)){
				colComp[col] = true;
			}
			
			if(!colComp[col]){
			//marked cells from the bottom
			int newCount = 0;
			for(int i = 0; i < numRows; i++){
				if(playerGrid[col][numRows-1-i] != 0)
					newCount++;
				else break;
			}
			
			if(newCount > 0){
				newCount--;
				for(int i = newCount; i > -1; i--){
					if((playerGrid[col][numRows-1-i] == 1) && (playerGrid[col][(numRows-1-i)-(numRows-1-i==0?0:1)] == 2)){
						newCount--;
					}
					else break;
				}
			}
			
			int backRunLen = 0;
			// From the bottom the list is already in order, so slot counts up from 0.
			int slot = 0;
			for(int i = 0; i < newCount; i++){
				if(playerGrid[col][numRows-1-i] == 1){
					backRunLen++;
				}
				
				if(backRunLen == colClues[col][slot]){
					colMarks[col] |= note << slot;
					slot++;
					backRunLen = 0;
				}
			}
			}
			
			//all runs marked but the line is not solved: clear the marks
			int slots = countClueSlots(colClues[col]);
			if(colMarks[col] == (note<<slots)-(note)){
				if(!isLineComplete(col, true)){
					colMarks[col] = 0;
				}
					
			}
			
			int nonEmpty = 0;
			for(int j = 0; j < numRows; j++){
				if(playerGrid[col][j] != 0)
					nonEmpty++;
			}
			if(nonEmpty == numRows)
				colMarks[col] = 0;
				
			if(colMarks[col] != oldMark){	//dont redraw if no update
				redrawImgSide = true;
				
			}
		}
	}
	
	//number of clue values before the first zero
	private static int countClueSlots(int[] n){
		// Example: {3, 1, 0, 0} gives 2, and a list with no zero gives its length.
		int slots = 0;
		for(int i = 0; i < n.length; i++){
			if(n[i] == 0)
				return slots;
			slots++;
		}
		return slots;
	}
	
}
