/*
 * Runs a 7×7 crate-sliding tutorial board as a SurfaceView whose own thread both renders frames
 * and advances moves. Touches on the UI thread select a crate and ask the path finder for a route
 * to an empty cell. The drawing thread then walks the crate along that route one cell per frame,
 * and at the end checkGame clears matched lines, fires heal or bomb crates, and either reports
 * points or rebuilds the level. The grid array is the shared state: buildLevel fills it from the
 * Levels tutorial table, and updateElectric rebuilds the path finder's open and closed cells from
 * it. Results leave as Handler messages, so setHandler must be called before anything that sends
 * one; resume and pause start and join the drawing thread.
 */
package com.garvonex.boxslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Cell values drive every method: as drawSquares renders them, 0 is an empty tile, -1 a broken
 * tile, 1 to 6 coloured crates, 11 to 16 their star variants, 7 a bomb, values ending in 8 a heal
 * crate, values ending in 9 a magic crate, and 100 an electric block.
 */
public class TutorialScreen extends SurfaceView implements Runnable {

	final int LEVELS = 10;
	/**
	 * Indexed [column][row]: drawSquares paints grid[i][j] at x = i*gap, y = j*gap.
	 */
	private int[][] grid;
	/**
	 * Marks cells cleared by a match with 100; score() raises them to its tier value, and touch
	 * and forceNext zero the whole array.
	 */
	private int[][] pointsGrid;
	/**
	 * Cells reachable from the selected crate, drawn as small cyan dots; rebuilt by touch on each
	 * selection and cleared once a move starts.
	 */
	private boolean[][] possibleMoves;
	private Paint paint = new Paint();
	/**
	 * Route returned by the path finder; each vertex name carries the column and row as its second
	 * and third characters, one digit each, and index 0 is the start cell.
	 */
	List<Vertex> path;
	Bitmap tile, broken, bomb, crate, mcrate, hcrate, eblock, healing, explosion, scrate;
	/**
	 * Frame countdowns for the heal and blast animations; run() plays the sound when a countdown
	 * is at its start value and resets it once it reaches 0.
	 */
	int magicColor = 1, healAni = 10, boomAni = 5;
	/**
	 * Cell coordinates queued for the heal and blast animations; the heal list object also serves
	 * as the lock that run() and onTouchEvent share for both lists.
	 */
	ArrayList<int[]> heal = new ArrayList<int[]>();
	ArrayList<int[]> boom = new ArrayList<int[]>();
	/**
	 * Electric blocks found by the last updateElectric call; drawElectric reuses the list so the
	 * beams drawn match the cells closed in the path finder.
	 */
	ArrayList<int[]> electricBlock = new ArrayList<int[]>();
	Random r = new Random();
	Levels levels = new Levels();
	int width; // width of matrix
	/**
	 * first stays true until bitmaps are scaled to the cell size, moving is true while a crate
	 * walks its path, and playing turns false after gameOver or setOver, which blocks touches and
	 * draws the dark overlay.
	 */
	boolean over, first, moving, playing = true;
	// Read by the drawing thread's loop and cleared by pause() on the UI thread.
	volatile boolean running = true;

	String TAG = "WTFMATE";
	/**
	 * Several checks use the literals 6 and 49, which equal SIZE - 1 and SIZE * SIZE.
	 */
	static final int SIZE = 7;
	/**
	 * selectedX and selectedY are -1 when nothing is selected; moveToX and moveToY hold the
	 * destination that checkGame inspects; baseScore is the streak of consecutive scoring moves.
	 */
	int selectedX = 1, selectedY = 1, baseScore = 0, moveToX = -1, moveToY = -1;
	/**
	 * remaining counts crates still to be queued; setRemaining and forceNext subtract what they
	 * put into nextList.
	 */
	int level = 0, remaining;
	int lastX = -1, lastY = -1;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	/**
	 * current indexes path; move() increments it before reading, so the start vertex is skipped.
	 */
	int frame = 0, current = 0;
	pathFinderClassic pathFinder = new pathFinderClassic();
	Handler handler;
	SurfaceHolder surfaceHolder;
	/**
	 * Colours (1 to 4) that forceNext will drop onto random empty cells.
	 */
	ArrayList<Integer> nextList = new ArrayList<Integer>();
	Thread thread;
	ColorFilter filter;

	/**
	 * Decodes every bitmap at full resource size; initBmps scales them once the board width is
	 * known. Since level is 0 here, init only sets up sounds.
	 */
	public TutorialScreen(Context context) {
		super(context);
		grid = new int[SIZE][SIZE];
		pointsGrid = new int[SIZE][SIZE];
		possibleMoves = new boolean[SIZE][SIZE];
		tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
		broken = BitmapFactory.decodeResource(getResources(),
				R.drawable.brokentile);
		bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb2);
		crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
		scrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.starcrate);
		mcrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.magiccrate);
		hcrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.healcrate);
		eblock = BitmapFactory.decodeResource(getResources(),
				R.drawable.electric1);
		healing = BitmapFactory.decodeResource(getResources(),
				R.drawable.healing);
		explosion = BitmapFactory.decodeResource(getResources(),
				R.drawable.explosion);
		first = true;
		surfaceHolder = getHolder();
		init();
	}

	/**
	 * Same setup as the single-argument constructor, used when the view is inflated from a layout.
	 */
	public TutorialScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		grid = new int[SIZE][SIZE];
		pointsGrid = new int[SIZE][SIZE];
		possibleMoves = new boolean[SIZE][SIZE];
		tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
		broken = BitmapFactory.decodeResource(getResources(),
				R.drawable.brokentile);
		bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb2);
		crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
		scrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.starcrate);
		mcrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.magiccrate);
		hcrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.healcrate);
		eblock = BitmapFactory.decodeResource(getResources(),
				R.drawable.electric1);
		healing = BitmapFactory.decodeResource(getResources(),
				R.drawable.healing);
		explosion = BitmapFactory.decodeResource(getResources(),
				R.drawable.explosion);
		first = true;
		surfaceHolder = getHolder();
		init();
	}

	/**
	 * Same setup as the other constructors, with a default style attribute.
	 */
	public TutorialScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		grid = new int[SIZE][SIZE];
		pointsGrid = new int[SIZE][SIZE];
		possibleMoves = new boolean[SIZE][SIZE];
		tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
		broken = BitmapFactory.decodeResource(getResources(),
				R.drawable.brokentile);
		bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb2);
		crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
		scrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.starcrate);
		mcrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.magiccrate);
		hcrate = BitmapFactory.decodeResource(getResources(),
				R.drawable.healcrate);
		eblock = BitmapFactory.decodeResource(getResources(),
				R.drawable.electric1);
		healing = BitmapFactory.decodeResource(getResources(),
				R.drawable.healing);
		explosion = BitmapFactory.decodeResource(getResources(),
				R.drawable.explosion);
		first = true;
		surfaceHolder = getHolder();
		init();
	}

	/**
	 * Sets up sounds, then applies a preset for levels 1 to 4; level 0 only loads sounds.
	 */
	public void init() {
		initSounds();

		// preset broken tiles for the current level
		switch (level) {
		case 1:
			grid[0][0] = 1;
			grid[0][1] = 1;
			grid[0][3] = 1;
			break;
		case 2:
			grid[0][0] = -1;
			grid[6][6] = -1;
			grid[6][0] = -1;
			grid[0][6] = -1;
			grid[3][3] = -1;
			pathFinder.closeSpace(0, 0);
			pathFinder.closeSpace(6, 0);
			pathFinder.closeSpace(0, 6);
			pathFinder.closeSpace(6, 6);
			pathFinder.closeSpace(3, 3);
			buildLevel(level);
			// Message what 2 reports the remaining count, so the handler must already be set for
			// these levels.
			Message msg2 = handler.obtainMessage();
			msg2.what = 2;
			msg2.arg1 = remaining;
			handler.sendMessage(msg2);
			break;
		case 3:
			grid[0][0] = -1;
			grid[6][6] = -1;
			grid[6][0] = -1;
			grid[0][6] = -1;
			grid[3][3] = -1;
			grid[2][3] = -1;
			grid[3][2] = -1;
			grid[4][3] = -1;
			grid[3][4] = -1;
			pathFinder.closeSpace(0, 0);
			pathFinder.closeSpace(6, 0);
			pathFinder.closeSpace(0, 6);
			pathFinder.closeSpace(6, 6);
			pathFinder.closeSpace(3, 3);
			pathFinder.closeSpace(2, 3);
			pathFinder.closeSpace(3, 2);
			pathFinder.closeSpace(4, 3);
			pathFinder.closeSpace(3, 4);
			buildLevel(level);
			Message msg3 = handler.obtainMessage();
			msg3.what = 2;
			msg3.arg1 = remaining;
			handler.sendMessage(msg3);
			break;
		case 4:
			grid[0][0] = -1;
			grid[6][6] = -1;
			grid[6][0] = -1;
			grid[0][6] = -1;
			grid[0][3] = -1;
			grid[1][3] = -1;
			grid[5][3] = -1;
			grid[6][3] = -1;
			grid[3][0] = -1;
			grid[3][1] = -1;
			grid[3][5] = -1;
			grid[3][6] = -1;
			pathFinder.closeSpace(0, 0);
			pathFinder.closeSpace(6, 0);
			pathFinder.closeSpace(0, 6);
			pathFinder.closeSpace(6, 6);
			pathFinder.closeSpace(3, 0);
			pathFinder.closeSpace(3, 1);
			pathFinder.closeSpace(3, 5);
			pathFinder.closeSpace(3, 6);
			pathFinder.closeSpace(0, 3);
			pathFinder.closeSpace(1, 3);
			pathFinder.closeSpace(5, 3);
			pathFinder.closeSpace(6, 3);
			Message msg4 = handler.obtainMessage();
			msg4.what = 2;
			msg4.arg1 = remaining;
			handler.sendMessage(msg4);
			break;
		}

	}

	/**
	 * Scales each tile bitmap to one cell (width / 7) and the particle sprites to a third of a
	 * cell; with width 700 tiles become 100 px and sprites 33 px. Clearing first stops run() from
	 * scaling again each frame.
	 */
	private void initBmps() {
		int sized = width / SIZE;
		tile = Bitmap.createScaledBitmap(tile, sized, sized, false);
		broken = Bitmap.createScaledBitmap(broken, sized, sized, false);
		eblock = Bitmap.createScaledBitmap(eblock, sized, sized, false);
		crate = Bitmap.createScaledBitmap(crate, sized, sized, false);
		bomb = Bitmap.createScaledBitmap(bomb, sized, sized, false);
		mcrate = Bitmap.createScaledBitmap(mcrate, sized, sized, false);
		hcrate = Bitmap.createScaledBitmap(hcrate, sized, sized, false);
		healing = Bitmap.createScaledBitmap(healing, sized / 3, sized / 3, false);
		explosion = Bitmap.createScaledBitmap(explosion, sized / 3, sized / 3,
				false);
		scrate = Bitmap.createScaledBitmap(scrate, sized, sized, false);
		first = false;
	}

	/**
	 * Picks random cells until it hits an empty one, so at least one empty cell must exist or the
	 * loop never ends; forceNext checks this before calling.
	 */
	public void addNew(int color) {
		int x, y;
		Random r = new Random();
		x = r.nextInt(SIZE);
		y = r.nextInt(SIZE);
		while (grid[x][y] != 0) {
			x = r.nextInt(SIZE);
			y = r.nextInt(SIZE);
		}
		// set color
		grid[x][y] = color;
		// close off space from pathFinder
		pathFinder.closeSpace(x, y);
	}

	/**
	 * Like addNew but with a random value of 0, 1 or 2.
	 */
	public void addRandom() {
		int x, y, color;
		Random r = new Random();
		x = r.nextInt(SIZE);
		y = r.nextInt(SIZE);
		while (grid[x][y] != 0) {
			x = r.nextInt(SIZE);
			y = r.nextInt(SIZE);
		}
		color = r.nextInt(3);
		// set color
		grid[x][y] = color;
		// close off space from pathFinder; a colour of 0 leaves the cell empty and open
		if (color != 0) {
			pathFinder.closeSpace(x, y);
		}
	}

	/**
	 * Makes the view square, using the smaller of the two offered dimensions; for example, 1080
	 * wide by 1500 high gives 1080 × 1080.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int chosenWidth = chooseDimension(
				MeasureSpec.getMode(widthMeasureSpec),
				MeasureSpec.getSize(widthMeasureSpec));
		int chosenHeight = chooseDimension(
				MeasureSpec.getMode(heightMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));

		int chosenDimension = Math.min(chosenWidth, chosenHeight);

		setMeasuredDimension(chosenDimension, chosenDimension);
	}

	/**
	 * AT_MOST and EXACTLY both take the offered size; UNSPECIFIED falls back to the preferred 300
	 * px.
	 */
	private int chooseDimension(int mode, int size) {
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else { // (mode == MeasureSpec.UNSPECIFIED)
			return getPreferredSize();
		}
	}

	// in case there's no size specified
	private int getPreferredSize() {
		return 300;
	}

	private void drawBG(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
	}

	/**
	 * Shades every cell on the current path in translucent cyan; a vertex whose second and third
	 * characters are 3 and 4 shades column 3, row 4.
	 */
	private void drawPath(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.CYAN);
		paint.setAlpha(50);
		int gap = width / SIZE;
		if (path != null) {
			for (int i = 0; i < path.size(); i++) {
				int x = Integer.parseInt(path.get(i).name.substring(1, 2));
				int y = Integer.parseInt(path.get(i).name.substring(2, 3));
				canvas.drawRect(x * gap, y * gap, x * gap + gap, y * gap + gap,
						paint);
			}
		}
	}

	/**
	 * Exact values are tested before the % 10 branches, so 100 never reaches them, and Java's %
	 * keeps the sign, so -1 % 10 is -1 and broken tiles reach their own branch.
	 */
	private void drawSquares(Canvas canvas) {
		int gap;
		gap = width / SIZE;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				// build tile colors
				if (grid[i][j] == 100) {
					paint.setColorFilter(null);
					canvas.drawBitmap(tile, i * gap, j * gap, paint);
					canvas.drawBitmap(eblock, i * gap, j * gap, paint);
				} else if (grid[i][j] == 0) {
					paint.setColorFilter(null);
					canvas.drawBitmap(tile, i * gap, j * gap, paint);
				} else if (grid[i][j] == 1) {
					filter = new PorterDuffColorFilter(Color.RED,
							PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 11) {
					filter = new PorterDuffColorFilter(Color.RED,
							PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(scrate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 2) {
					filter = new PorterDuffColorFilter(Color.YELLOW,
							PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 12) {
					filter = new PorterDuffColorFilter(Color.YELLOW,
							PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(scrate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 3) {
					filter = new PorterDuffColorFilter(Color.GREEN,
							PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 13) {
					filter = new PorterDuffColorFilter(Color.GREEN,
							PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(scrate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 4) {
					filter = new PorterDuffColorFilter(Color.MAGENTA,
							PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 14) {
					filter = new PorterDuffColorFilter(Color.MAGENTA,
							PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(scrate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 5) {
					filter = new PorterDuffColorFilter(Color.argb(255, 0, 100,
							255), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 15) {
					filter = new PorterDuffColorFilter(Color.argb(255, 0, 100,
							255), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(scrate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 6) {
					filter = new PorterDuffColorFilter(Color.argb(255, 255,
							153, 0), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 16) {
					filter = new PorterDuffColorFilter(Color.argb(255, 255,
							153, 0), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(scrate, i * gap, j * gap, paint);
				} else if (grid[i][j] % 10 == 8) {
					filter = new PorterDuffColorFilter(Color.argb(255, 153,
							102, 0), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(hcrate, i * gap, j * gap, paint);
				} else if (grid[i][j] % 10 == 9) {
					paint.setColorFilter(null);
					canvas.drawBitmap(mcrate, i * gap, j * gap, paint);
				} else if (grid[i][j] == 7) {
					paint.setColorFilter(null);
					canvas.drawBitmap(tile, i * gap, j * gap, paint);
					canvas.drawBitmap(bomb, i * gap, j * gap, paint);
				} else if (grid[i][j] == -1) {
					paint.setColorFilter(null);
					canvas.drawBitmap(broken, i * gap, j * gap, paint);
				}
				// Clears the tint so the selection circle and move dots are not darkened by the
				// crate's filter.
				paint.setColorFilter(null);
				// draw selection circle
				if (i == selectedX && j == selectedY) {
					paint.setColor(Color.CYAN);
					paint.setAlpha(75);
					canvas.drawCircle(i * gap + gap / 2, j * gap + gap / 2, gap
							/ 5, paint);
					paint.setAlpha(255);
				}
				// draw cyan dots
				if (possibleMoves[i][j]) {
					paint.setAlpha(100);
					paint.setColor(Color.CYAN);
					canvas.drawCircle(i * gap + gap / 2, j * gap + gap / 2, gap
							/ 15, paint);
					paint.setAlpha(255);
				}
			}
		}
	}

	/**
	 * Draws each cell outline three times, 7 px dark orange, then 3 px bright orange, then a 1 px
	 * black line, which layers into a bevelled border.
	 */
	private void drawGrid(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStrokeWidth(7);
		paint.setStyle(Paint.Style.STROKE);
		int gap = width / SIZE;
		paint.setColor(Color.argb(255, 175, 95, 0));
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				if (grid[i][j] != -1) {
					canvas.drawRect(i * gap, j * gap, i * gap + gap, j * gap
							+ gap, paint);
				} else {
					canvas.drawRect(i * gap, j * gap, i * gap + gap, j * gap
							+ gap, paint);
				}
			}
		}
		paint.setStrokeWidth(3);
		paint.setColor(Color.argb(255, 255, 130, 0));
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				canvas.drawRect(i * gap, j * gap, i * gap + gap, j * gap + gap,
						paint);
			}
		}
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				canvas.drawRect(i * gap, j * gap, i * gap + gap, j * gap + gap,
						paint);
			}
		}
	}

	/**
	 * Called once per frame by run() while moving; each call shifts the crate one vertex along
	 * path, and once the path is used up it ends the move and scores it.
	 */
	private void move() {
		int nextX = -1, nextY = -1;
		current++;
		if (path == null) {
			moving = false;
		} else {
			if (current < path.size()) {
				nextX = Integer.parseInt(path.get(current).name.substring(1, 2));
				nextY = Integer.parseInt(path.get(current).name.substring(2, 3));
			}
			// nextX stays -1 when current has passed the last vertex, which selects the finishing
			// branch.
			if (nextX != -1 && nextY != -1) {
				// Copies the crate value forward and empties the cell it left, so the crate keeps
				// its exact value, star or magic variants included.
				grid[nextX][nextY] = grid[selectedX][selectedY];
				grid[selectedX][selectedY] = 0;
				selectedX = nextX;
				selectedY = nextY;
			} else {
				selectedX = -1;
				selectedY = -1;
				// Runs on the drawing thread, so the sleeps inside checkGame pause rendering too.
				checkGame();
				frame = 0;
				current = 0;
				path.clear();
				moving = false;
			}
		}
	}

	/**
	 * Scores the finished move at moveToX, moveToY: a heal crate repairs neighbours, a bomb blasts
	 * them, and anything else is checked for lines of three; a move that does none of these
	 * restarts the level.
	 */
	public void checkGame() {
		int count = 0, score = 0, c = 0;
		boolean goodMove = false;
		// Runs are detected on grid but written into newGrid, so clearing one run cannot hide a
		// crossing run that shares a cell.
		int[][] newGrid = new int[SIZE][SIZE];
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				newGrid[i][j] = grid[i][j];
			}
		}
		// check for heal blocks
		if (grid[moveToX][moveToY] == 8) {
			goodMove = true;
			newGrid[moveToX][moveToY] = 0;
			pathFinder.openSpace(moveToX, moveToY);
			// check left
			if (moveToX > 0 && grid[moveToX - 1][moveToY] == -1) {
				newGrid[moveToX - 1][moveToY] = 0;
				pathFinder.openSpace(moveToX - 1, moveToY);
				heal.add(new int[] { moveToX - 1, moveToY });
			}
			// check up
			if (moveToY > 0 && grid[moveToX][moveToY - 1] == -1) {
				newGrid[moveToX][moveToY - 1] = 0;
				pathFinder.openSpace(moveToX, moveToY - 1);
				heal.add(new int[] { moveToX, moveToY - 1 });
			}
			// check right
			if (moveToX < 6 && grid[moveToX + 1][moveToY] == -1) {
				newGrid[moveToX + 1][moveToY] = 0;
				pathFinder.openSpace(moveToX + 1, moveToY);
				heal.add(new int[] { moveToX + 1, moveToY });
			}
			// check down
			if (moveToY < 6 && grid[moveToX][moveToY + 1] == -1) {
				newGrid[moveToX][moveToY + 1] = 0;
				pathFinder.openSpace(moveToX, moveToY + 1);
				heal.add(new int[] { moveToX, moveToY + 1 });
			}
		} else if (grid[moveToX][moveToY] == 7) {
			goodMove = true;
			// set bomb tile
			newGrid[moveToX][moveToY] = -1;
			boom.add(new int[] { moveToX, moveToY });
			// blast the neighbouring squares
			if (moveToX > 0) {
				if (grid[moveToX - 1][moveToY] == 0) {
					newGrid[moveToX - 1][moveToY] = -1;
					pathFinder.closeSpace(moveToX - 1, moveToY);
				} else if (grid[moveToX - 1][moveToY] != -1) {
					newGrid[moveToX - 1][moveToY] = 0;
					pathFinder.openSpace(moveToX - 1, moveToY);
				}
				boom.add(new int[] { moveToX - 1, moveToY });
			}
			if (moveToY > 0) {
				if (grid[moveToX][moveToY - 1] == 0) {
					newGrid[moveToX][moveToY - 1] = -1;
					pathFinder.closeSpace(moveToX, moveToY - 1);
				} else if (grid[moveToX][moveToY - 1] != -1) {
					newGrid[moveToX][moveToY - 1] = 0;
					pathFinder.openSpace(moveToX, moveToY - 1);
				}
				boom.add(new int[] { moveToX, moveToY - 1 });
			}
			if (moveToX < 6) {
				if (grid[moveToX + 1][moveToY] == 0) {
					newGrid[moveToX + 1][moveToY] = -1;
					pathFinder.closeSpace(moveToX + 1, moveToY);
				} else if (grid[moveToX + 1][moveToY] != -1) {
					newGrid[moveToX + 1][moveToY] = 0;
					pathFinder.openSpace(moveToX + 1, moveToY);
				}
				boom.add(new int[] { moveToX + 1, moveToY });
			}
			if (moveToY < 6) {
				if (grid[moveToX][moveToY + 1] == 0) {
					newGrid[moveToX][moveToY + 1] = -1;
					pathFinder.closeSpace(moveToX, moveToY + 1);
				} else if (grid[moveToX][moveToY + 1] != -1) {
					newGrid[moveToX][moveToY + 1] = 0;
					pathFinder.openSpace(moveToX, moveToY + 1);
				}
				boom.add(new int[] { moveToX, moveToY + 1 });
			}
		} else {
			// check horizontally
			for (int i = 0; i < grid.length - 2; i++) {
				for (int j = 0; j < grid.length; j++) {
					// count matching squares
					if (grid[i][j] != 0 && grid[i][j] < 100 && grid[i][j] != -1) {
						// With a, b and c as the three cells' values % 10, a match is a = b = c,
						// or a = c with b magic, or a = b with c magic, or a magic with b
						// non-empty and b = c; for example 2, 19, 2 matches through the magic
						// middle cell.
						if ((grid[i][j] % 10) == (grid[i + 1][j] % 10)
								&& (grid[i][j] % 10) == (grid[i + 2][j] % 10)
								|| (grid[i][j] % 10) == (grid[i + 2][j] % 10)
								&& (grid[i + 1][j] % 10) == 9
								|| (grid[i][j] % 10) == (grid[i + 1][j] % 10)
								&& (grid[i + 2][j] % 10) == 9
								|| ((grid[i][j] % 10) == 9 && grid[i + 1][j] != 0)
								&& (grid[i + 1][j] % 10) == (grid[i + 2][j] % 10)) {
							goodMove = true;
							int x = i;
							// A leading magic crate takes b's colour, so 9, 3, 3 is treated as a
							// run of colour 3.
							int color = grid[i][j] % 10;
							// a magic crate takes the colour of the next crate
							if (color == 9) {
								color = grid[i + 1][j] % 10;
							}
							// The run extends while cells match the colour or are magic; with 3,
							// 3, 3, 3 from i = 0, the first pass clears four cells and scores 4,
							// and the later starts at i = 1 score nothing new.
							do {
								// A cell already cleared by an earlier run is not counted again.
								if (newGrid[x][j] == grid[x][j]) {
									score++;
								}
								// Single-digit values (1 to 9) leave a broken tile and close the
								// cell; star crates (11 and up) leave an empty tile and open it.
								if (grid[x][j] / 10 == 0) {
									pointsGrid[x][j] = 100;
									newGrid[x][j] = -1;
									boom.add(new int[] { x, j });
									pathFinder.closeSpace(x, j);
								} else {
									boom.add(new int[] { x, j });
									pointsGrid[x][j] = 100;
									newGrid[x][j] = 0;
									pathFinder.openSpace(x, j);
								}
								x++;
							} while (x < grid.length && (grid[x][j] % 10 == color || grid[x][j] % 10 == 9));
						}
					}
				}
			}
			// check vertically
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid.length - 2; j++) {
					// count matching squares
					if (grid[i][j] != 0 && grid[i][j] < 100 && grid[i][j] != -1) {
						if ((grid[i][j] % 10) == (grid[i][j + 1] % 10)
								&& (grid[i][j] % 10) == (grid[i][j + 2] % 10)
								|| (grid[i][j] % 10) == (grid[i][j + 2] % 10)
								&& (grid[i][j + 1] % 10) == 9
								|| (grid[i][j] % 10) == (grid[i][j + 1] % 10)
								&& (grid[i][j + 2] % 10) == 9
								|| ((grid[i][j] % 10) == 9 && grid[i][j + 1] != 0)
								&& (grid[i][j + 1] % 10) == (grid[i][j + 2] % 10)) {
							goodMove = true;
							int x = j;
							int color = grid[i][j] % 10;
							// a magic crate takes the colour of the next crate
							if (color == 9) {
								color = grid[i][j + 1] % 10;
							}
							do {
								// A cell already cleared by an earlier run is not counted again.
								if (newGrid[i][x] == grid[i][x]) {
									score++;
								}
								if (grid[i][x] / 10 == 0) {
									pointsGrid[i][x] = 100;
									newGrid[i][x] = -1;
									boom.add(new int[] { i, x });
									pathFinder.closeSpace(i, x);
								} else {
									boom.add(new int[] { i, x });
									pointsGrid[i][x] = 100;
									newGrid[i][x] = 0;
									pathFinder.openSpace(i, x);
								}
								x++;
							} while (x < grid.length && (grid[i][x] % 10 == color || grid[i][x] % 10 == 9));
						}
					}
				}
			}
		}
		// update grid
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				grid[i][j] = newGrid[i][j];
			}
		}
		// on a good move, send the points and check for game over
		if (goodMove) {
			count = score;
			score = score + baseScore;
			baseScore++;
			if (path != null && path.size() > 0) {
				path.clear();
			}

			// send points to handler to be updated
			Message msg1 = handler.obtainMessage();
			msg1.what = 1;
			msg1.arg1 = score * count;
			handler.sendMessage(msg1);


			// The 500 ms pause applies only when no heal or blast animation is queued.
			if (heal.size() == 0 && boom.size() == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// check for game over
			c = 0;
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid.length; j++) {
					if (grid[i][j] == 0 || grid[i][j] == -1
							|| grid[i][j] == 100) {
						c++;
					}
				}
			}
			// refresh electric barriers
			updateElectric();
			if (c == 49) {
				gameOver();
			}

		} else {
			baseScore = 0;
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lose();
			reset();
		}

	}

	/**
	 * Touches are handled only on ACTION_DOWN; every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new tap cuts running animations short and restores their counters to their start
			// values.
			if (boom.size() > 0 || heal.size() > 0) {
				// The drawing thread reads the lists under this lock.
				synchronized (heal) {
					boom.clear();
					heal.clear();
					boomAni = 5;
					healAni = 10;
				}
			}
			// get touch point
			float x = event.getX();
			float y = event.getY();
			// handle the touched square
			if (!moving && playing) {
				touch(x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// get touch point
			x = event.getX();
			y = event.getY();
			break;
		}
		return true;
	}

	/**
	 * Clears point marks, maps the tap to a cell, then starts a move, toggles the selection or
	 * selects a new crate depending on what is already selected and what was tapped.
	 */
	private void touch(float x, float y) {
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				pointsGrid[i][j] = 0;
			}
		}
		// Steps one cell width at a time: with width 700 the gap is 100, and x = 250 passes 100
		// and 200 before stopping at 300, giving column 2; taps beyond the board are clamped to 6.
		int column = 0, row = 0, gap = (int) Math.round((double) width / grid.length);
		float gaps = gap;
		// get square number clicked
		while (x > gaps) {
			gaps += gap;
			column++;
		}
		if (column >= SIZE) {
			column = 6;
		}
		gaps = gap;
		while (y > gaps) {
			gaps += gap;
			row++;
		}
		if (row >= SIZE) {
			row = 6;
		}
		// if square has color and destination no color, find a path
		if (selectedX != -1
				&& selectedY != -1
				&& grid[selectedX][selectedY] != 0
				&& grid[selectedX][selectedY] != -1
				&& grid[column][row] == 0) {
			// Sets the route from the start given in an earlier setStart to the tapped cell.
			path = pathFinder.setEnd(column, row);
			// check distance
			if (pathFinder.getDistance(column, row) > 100) {
				moving = false;
			} else {
				click2();
				moveToX = column;
				moveToY = row;
				// The path finder is updated to the crate's final position before the animation
				// runs, so later route queries already see it.
				pathFinder.closeSpace(column, row);
				pathFinder.openSpace(selectedX, selectedY);
				moving = true;
				// clear possible moves
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid.length; j++) {
						possibleMoves[i][j] = false;
					}
				}
			}

		} else {
			// if clicked selected tile again
			if (selectedX == column && selectedY == row) {
				selectedX = -1;
				selectedY = -1;
				click1();
				// clear possible moves
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid.length; j++) {
						possibleMoves[i][j] = false;
					}
				}
			} else {
				// Only crates and bombs can be selected; empty, broken and electric cells clear
				// the selection instead.
				if (grid[column][row] != 0 && grid[column][row] != -1
						&& grid[column][row] != 100) {
					click1();
					// tell pathFinder this is the start square
					pathFinder.setStart(column, row);
					// clear possible moves
					for (int i = 0; i < grid.length; i++) {
						for (int j = 0; j < grid.length; j++) {
							possibleMoves[i][j] = false;
						}
					}
					// set selected square for highlighting
					selectedX = column;
					selectedY = row;
					// highlight possible moves
					for (int i = 0; i < grid.length; i++) {
						for (int j = 0; j < grid.length; j++) {
							// The distances read here are taken after setStart above, so they are
							// measured from the newly selected crate.
							if (pathFinder.getDistance(i, j) < 100
									&& grid[i][j] == 0) {
								possibleMoves[i][j] = true;
							}
						}
					}
				} else {
					selectedX = -1;
					selectedY = -1;
					// clear possible moves
					for (int i = 0; i < grid.length; i++) {
						for (int j = 0; j < grid.length; j++) {
							possibleMoves[i][j] = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Empties the grid and reopens every cell, then loads the tutorial layout for the level and
	 * closes every non-empty cell.
	 */
	public void buildLevel(int level) {
		selectedX = -1;
		selectedY = -1;
		this.level = level;
		// reset grid
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				pathFinder.openSpace(i, j);
				grid[i][j] = 0;
				pointsGrid[i][j] = 0;
			}
		}
		int[][] newGrid = levels.getTutorial(level);
		// set up grid
		if (!first) {
			initBmps();
		}
		pathFinder.setSize(SIZE);
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				// invert matrix, fixes columns and rows for some reason
				grid[i][j] = newGrid[j][i];
				if (grid[i][j] != 0) {
					pathFinder.closeSpace(i, j);
				}
			}
		}
		// Adds the beams between electric blocks to the closed cells.
		updateElectric();
	}

	// place the queued blocks and pick the next ones
	public void forceNext() {
		// Drops the queued colours onto random empty cells, picks the next batch from colours
		// still on the board, then reports remaining and scores any lines the drops made. An empty
		// queue, a board with no crates left, or too few empty cells for the queue ends the game.
		if (nextList.size() > 0) {
			int total = 0, open = 0;
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid.length; j++) {
					pointsGrid[i][j] = 0;
				}
			}

			// check for game over once before adding new
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid.length; j++) {
					// check for empty spaces
					if (grid[i][j] == 0) {
						open++;
					}
					// check for empty and broken for total
					if (grid[i][j] == 0 || grid[i][j] == -1) {
						total++;
					}
				}
			}
			if (total == 49) {
				gameOver();
			} else {
				// Requires strictly more empty cells than queued colours, which also guarantees
				// addNew finds a free cell every time.
				if (open > nextList.size()) {
					// add the queued blocks
					for (int i = 0; i < nextList.size(); i++) {
						// add nextColor
						addNew(nextList.get(i));
					}
					nextList.clear();

					// update next list with news
					Random r = new Random();
					// Picks 2 to 4 colours, but 2 when fewer than 10 cells are occupied and 1 when
					// fewer than 6, capped by remaining; with 8 occupied cells and remaining 1,
					// count becomes 1.
					int count = r.nextInt(3) + 2;
					boolean[] avail = new boolean[5];
					Arrays.fill(avail, false);
					int closed = 0;
					// get nextList
					for (int i = 0; i < grid.length; i++) {
						for (int j = 0; j < grid.length; j++) {
							if (grid[i][j] != -1) {
								// avail is indexed by the cell value; only 0..4 are marked.
								if (grid[i][j] < avail.length) {
									avail[grid[i][j]] = true;
								}
								if (grid[i][j] != 0) {
									closed++;
								}
							}
						}
					}
					// reduce count if not much space left
					if (closed < 10) {
						count = 2;
					}
					if (closed < 6) {
						count = 1;
					}
					if (count > remaining) {
						count = remaining;
					}
					remaining -= count;
					for (int i = 0; i < count; i++) {
						int c = 0;
						// Redraws until it hits a colour from 1 to 4 that is already on the board.
						do {
							c = r.nextInt(4) + 1;
						} while (!avail[c]);
						nextList.add(c);
					}
				} else {
					gameOver();
				}
			}
		} else {
			gameOver();
		}
		// Runs on every path through the method, including after gameOver.
		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = remaining;
		handler.sendMessage(msg2);
		score();

	}

	/**
	 * Like the line check in checkGame but with exact values and no magic wildcard, and every
	 * cleared cell becomes an empty tile.
	 */
	private void score() {
		int count = 0, score = 0;
		boolean goodMove = false;
		int[][] newGrid = new int[SIZE][SIZE];
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				newGrid[i][j] = grid[i][j];
			}
		}
		// check horizontally
		for (int i = 0; i < grid.length - 2; i++) {
			for (int j = 0; j < grid.length; j++) {
				// count matching squares
				if (grid[i][j] != 0 && grid[i][j] != -1
						&& grid[i][j] == grid[i + 1][j]
						&& grid[i][j] == grid[i + 2][j]) {
					goodMove = true;
					int x = i;
					int color = grid[i][j];
					do {
						// A cell already cleared by an earlier run is not counted again.
						if (newGrid[x][j] == grid[x][j]) {
							score++;
						}
						pointsGrid[x][j] = 100;
						newGrid[x][j] = 0;
						pathFinder.openSpace(x, j);
						x++;
					} while (x < grid.length && grid[x][j] == color);
				}
			}
		}
		// check vertically
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length - 2; j++) {
				// count matching squares
				if (grid[i][j] != 0 && grid[i][j] != -1
						&& grid[i][j] == grid[i][j + 1]
						&& grid[i][j] == grid[i][j + 2]) {
					goodMove = true;
					int x = j;
					int color = grid[i][j];
					do {
						// A cell already cleared by an earlier run is not counted again.
						if (newGrid[i][x] == grid[i][x]) {
							score++;
						}
						pointsGrid[i][x] = 100;
						newGrid[i][x] = 0;
						pathFinder.openSpace(i, x);
						x++;
					} while (x < grid.length && grid[i][x] == color);
				}
			}
		}
		// update grid
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				grid[i][j] = newGrid[i][j];
			}
		}
		// on a match, send the points and check for game over
		if (goodMove) {
			count = score;
			score = score + baseScore;
			baseScore++;
			if (path != null && path.size() > 0) {
				path.clear();
			}
			// score based upon connections
			switch (score) {
			case 3:
				score = 100;
				break;
			case 4:
				score = 125;
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid.length; j++) {
						if (pointsGrid[i][j] == 100) {
							pointsGrid[i][j] = 125;
						}
					}
				}
				break;
			case 5:
				score = 150;
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid.length; j++) {
						if (pointsGrid[i][j] == 100) {
							pointsGrid[i][j] = 150;
						}
					}
				}
				break;
			case 6:
				score = 175;
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid.length; j++) {
						if (pointsGrid[i][j] == 100) {
							pointsGrid[i][j] = 175;
						}
					}
				}
				break;
			default:
				score = 200;
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid.length; j++) {
						if (pointsGrid[i][j] == 100) {
							pointsGrid[i][j] = 200;
						}
					}
				}
				break;
			}

			// send points to handler to be updated
			Message msg1 = handler.obtainMessage();
			msg1.what = 1;
			msg1.arg1 = score * count;
			handler.sendMessage(msg1);
			// wait for tiles to animate before continuing score and ai
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// check for game over
			int total = 0;
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid.length; j++) {
					if (grid[i][j] == 0 || grid[i][j] == -2) {
						total++;
					}
				}
			}
			if (total == 49) {
				// match animation
				try {
					Thread.sleep(750);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				gameOver();
			}

		} else {
			baseScore = 0;
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message msg2 = handler.obtainMessage();
			msg2.what = 2;
			msg2.arg1 = remaining;
			handler.sendMessage(msg2);
		}
	}

	public int getRemaining() {
		return remaining;
	}

	/**
	 * Sets the crate budget and refills nextList with the same sizing rule as forceNext; with no
	 * colour 1 to 4 on the board nothing is queued, so the draw loop below never spins.
	 */
	public void setRemaining(int remaining) {
		this.remaining = remaining;
		nextList.clear();

		// update next list with news
		Random r = new Random();
		int count = r.nextInt(3) + 2;
		boolean[] avail = new boolean[5];
		Arrays.fill(avail, false);
		int closed = 0;
		// set up next list
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				if (grid[i][j] != -1) {
					if (grid[i][j] < avail.length) {
						avail[grid[i][j]] = true;
					}
					if (grid[i][j] != 0) {
						closed++;
					}
				}
			}
		}
		// reduce count if not much space left
		if (closed < 10) {
			count = 2;
		}
		if (closed < 6) {
			count = 1;
		}
		if (count > remaining) {
			count = remaining;
		}
		// With no colour 1..4 on the board there is none to queue.
		if (!(avail[1] || avail[2] || avail[3] || avail[4])) {
			count = 0;
		}
		this.remaining -= count;
		for (int i = 0; i < count; i++) {
			int c = 0;
			do {
				c = r.nextInt(4) + 1;
			} while (!avail[c]);
			nextList.add(c);
		}
	}

	/**
	 * The drawing thread: each pass draws one frame when the surface is valid, then advances a
	 * moving crate by one step, so a move takes about 25 ms per cell plus drawing time.
	 */
	@Override
	public void run() {
		while (running) {
			if (surfaceHolder.getSurface().isValid()) {
				Canvas canvas = surfaceHolder.lockCanvas();

				// Rounds the measured width down to a multiple of 7 so cells have whole-pixel
				// sizes; 1000 becomes 142 × 7 = 994.
				if (first) {
					width = getMeasuredWidth() / SIZE;
					width *= SIZE;
					initBmps();
				}
				// draw background first
				drawBG(canvas);
				// draw squares
				drawSquares(canvas);
				// draw cool path
				if (moving) {
					drawPath(canvas);
				}

				// draw heal particles
				// The UI thread cuts the animations short under the same lock, so the
				// lists are not cleared while a frame reads them.
				synchronized (heal) {
					if (heal.size() > 0) {
						if (healAni == 10) {
							heal();
						}
						if (healAni > 0) {
							for (int z = 0; z < heal.size(); z++) {
								int gap, x, y;
								gap = width / SIZE;
								x = heal.get(z)[0];
								y = heal.get(z)[1];
								// The dark overlay fades out as the countdown falls: healAni 10
								// gives alpha 135, 5 gives 120 and 1 gives 0.
								int alpha = (int) (150f - (150f / healAni));
								paint.setColor(Color.BLACK);
								paint.setAlpha(alpha);
								canvas.drawRect(x * gap, y * gap, x * gap + gap, y
										* gap + gap, paint);
								paint.setAlpha(255);
								// Scatters 2 × healAni sparkles per healed cell at random offsets,
								// thinning as the animation ends.
								for (int q = 0; q < (healAni); q++) {
									canvas.drawBitmap(
											healing,
											gap * x + r.nextInt(gap * 2 / 3), gap
													* y + r.nextInt(gap * 3 / 4),
											paint);
									canvas.drawBitmap(
											healing,
											gap * x + r.nextInt(gap * 2 / 3), gap
													* y + r.nextInt(gap * 3 / 4),
											paint);
								}
							}
							healAni--;
							try {
								Thread.sleep(25);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							healAni = 10;
							heal.clear();
						}
					}
					// draw boom particles
					if (boom.size() > 0) {
						if (boomAni == 5) {
							explode();
						}
						if (boomAni > 0) {
							for (int z = 0; z < boom.size(); z++) {
								int gap, x, y;
								gap = width / SIZE;
								x = boom.get(z)[0];
								y = boom.get(z)[1];
								// Draws 6 × boomAni explosion sprites per cell within the cell's
								// first three quarters, from 30 on the first frame down to 6.
								for (int q = 0; q < (boomAni * 6); q++) {
									canvas.drawBitmap(
											explosion,
											gap * x + r.nextInt(gap * 9 / 12), gap
													* y + r.nextInt(gap * 9 / 12),
											paint);
								}
							}
							boomAni--;
							try {
								Thread.sleep(25);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							boomAni = 5;
							boom.clear();
						}
					}
				}
				// draw grid
				drawGrid(canvas);
				// draw electrics
				drawElectric(canvas);
				// game over fade out
				if (!playing) {
					drawGameOver(canvas);
				}
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
			// Stepping the move after posting the frame lets each path step show on screen before
			// the next.
			if (moving) {
				move();
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds every open or closed cell in the path finder from grid, then closes the beam
	 * between each electric block and the next one below it or to its right. Empty and broken
	 * cells let the beam through; any value from 1 to 99 blocks it.
	 */
	public void updateElectric() {
		int x, y;
		boolean done;
		electricBlock.clear();

		// add all electric blocks to an arraylist
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				pathFinder.openSpace(i, j);
				// close squares
				if (grid[i][j] != 0) {
					pathFinder.closeSpace(i, j);
				}
				if (grid[i][j] == 100) {
					electricBlock.add(new int[] { i, j });
				}
			}
		}
		// run the electricity
		for (int i = 0; i < electricBlock.size(); i++) {
			done = false;
			x = electricBlock.get(i)[0];
			y = electricBlock.get(i)[1];
			// check down
			while (y < 6 && !done) {
				y++;
				if (grid[x][y] > 0 && grid[x][y] < 100) {
					done = true;
				} else if (grid[x][y] == 100) {
					done = true;
					// Closes both ends and every cell between; blocks at (2, 1) and (2, 4) with
					// empty cells between close (2, 1) to (2, 4).
					for (int z = y; z >= electricBlock.get(i)[1]; z--) {
						pathFinder.closeSpace(x, z);
					}
				}
			}
			done = false;
			x = electricBlock.get(i)[0];
			y = electricBlock.get(i)[1];// check right
			while (x < 6 && !done) {
				x++;
				if (grid[x][y] > 0 && grid[x][y] < 100) {
					done = true;
				} else if (grid[x][y] == 100) {
					done = true;
					for (int z = x; z >= electricBlock.get(i)[0]; z--) {
						pathFinder.closeSpace(z, y);
					}
				}
			}
		}
	}

	/**
	 * Repeats the scan from updateElectric so that drawn beams match closed cells, drawing each
	 * beam as two jittered lines.
	 */
	private void drawElectric(Canvas canvas) {
		boolean done;
		int gap, x, y;
		gap = width / SIZE;
		Paint paint2 = new Paint();
		// Sets a fresh random jitter on the shared paint field each frame, which makes the beams
		// flicker.
		paint.setPathEffect(new DiscretePathEffect(3.0f + r.nextFloat(),
				3.0f + r.nextFloat()));
		paint2.setPathEffect(new DiscretePathEffect(3.0f + r.nextFloat(),
				3.0f + r.nextFloat()));
		paint.setColor(Color.CYAN);
		paint2.setColor(Color.BLUE);
		paint.setAlpha(100);
		paint2.setAlpha(50);
		paint.setStrokeWidth(5);
		paint2.setStrokeWidth(3);
		for (int i = 0; i < electricBlock.size(); i++) {
			done = false;
			x = electricBlock.get(i)[0];
			y = electricBlock.get(i)[1];
			while (y < 6 && !done) {
				y++;
				if (grid[x][y] > 0 && grid[x][y] < 100) {
					done = true;
				} else if (grid[x][y] == 100) {
					done = true;
					canvas.drawLine(electricBlock.get(i)[0] * gap + gap / 2,
							electricBlock.get(i)[1] * gap + gap / 2, x * gap
									+ gap / 2, y * gap + gap / 2, paint);
					// The second line runs across the same span with the other coordinate swapped
					// and its own jitter, giving a second strand in blue.
					canvas.drawLine(electricBlock.get(i)[0] * gap + gap / 2, y
							* gap + gap / 2, x * gap + gap / 2, electricBlock
							.get(i)[1] * gap + gap / 2, paint2);
				}
			}
			done = false;
			x = electricBlock.get(i)[0];
			y = electricBlock.get(i)[1];// check right
			while (x < 6 && !done) {
				x++;
				if (grid[x][y] > 0 && grid[x][y] < 100) {
					done = true;
				} else if (grid[x][y] == 100) {
					done = true;
					canvas.drawLine(electricBlock.get(i)[0] * gap + gap / 2,
							electricBlock.get(i)[1] * gap + gap / 2, x * gap
									+ gap / 2, y * gap + gap / 2, paint);
					canvas.drawLine(x * gap + gap / 2, electricBlock.get(i)[1]
							* gap + gap / 2, electricBlock.get(i)[0] * gap
							+ gap / 2, y * gap + gap / 2, paint2);
				}
			}
		}
	}

	// darken the board once play has stopped
	private void drawGameOver(Canvas canvas) {
		// Clears the path effect drawElectric left on the shared paint so the overlay is a plain
		// rectangle.
		paint.setColor(Color.BLACK);
		paint.setPathEffect(null);
		paint.setAlpha(150);
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
		paint.setAlpha(255);
	}

	/**
	 * Starts a new drawing thread; call once after each pause.
	 */
	public void resume() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stops the loop and waits for the drawing thread to finish, retrying the join if interrupted,
	 * so no frame is drawn after it returns.
	 */
	public void pause() {
		running = false;
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Plays the win sound, stops input and sends what 3 with the next level number in arg2.
	 */
	public void gameOver() {
		// notify user game over
		win();
		playing = false;
		Message msg4 = handler.obtainMessage();
		msg4.what = 3;
		msg4.arg1 = -1;
		msg4.arg2 = level + 1;
		handler.sendMessage(msg4);
	}

	public void reset() {
		buildLevel(level);
	}

	/**
	 * After the last tutorial level it sends what 4 and wraps to level 0; with five tutorial
	 * levels, level 4 is followed by level 0.
	 */
	public void nextLevel() {
		level++;
		if (level > levels.getTutSize() - 1) {
			// notify tutorial completed
			Message msg4 = handler.obtainMessage();
			msg4.what = 4;
			msg4.arg1 = -1;
			handler.sendMessage(msg4);
			level = 0;
		}
		buildLevel(level);
		playing = true;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Stops input and darkens the board without sending any message.
	 */
	public void setOver() {
		playing = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases the sound pool together with the view.
		super.onDetachedFromWindow();
		// the view is discarded with its screen
		soundPool.release();
	}

	private void initSounds() {
		// Allows up to four sounds at once on the music stream; each load returns the sample id
		// stored in soundPoolMap.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(SOUND_EXPLOSION,
				soundPool.load(getContext(), R.raw.boom, 1));
		soundPoolMap.put(SOUND_HEAL,
				soundPool.load(getContext(), R.raw.heal, 1));
		soundPoolMap.put(SOUND_CLICK1,
				soundPool.load(getContext(), R.raw.plop2, 1));
		soundPoolMap.put(SOUND_CLICK2,
				soundPool.load(getContext(), R.raw.boom6, 1));
		soundPoolMap.put(SOUND_WIN,
				soundPool.load(getContext(), R.raw.win, 1));
		soundPoolMap.put(SOUND_LOSE,
				soundPool.load(getContext(), R.raw.lose, 1));
		AudioManager mgr = (AudioManager) getContext().getSystemService(
				Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Plays at half the music stream's relative volume: current 8 of maximum 16 gives 0.5,
		// then 0.25.
		volume = streamVolumeCurrent / streamVolumeMax;
		volume = volume / 2f;
	}

	// constants
	public static final int SOUND_EXPLOSION = 1, SOUND_HEAL = 2,
			SOUND_CLICK1 = 3, SOUND_CLICK2 = 4, SOUND_WIN = 5, SOUND_LOSE = 6;

	// methods to be called w/o passing params
	public void explode() {
		// Triggered by run() on the first frame of each blast animation.
		playSound(SOUND_EXPLOSION);
	}

	public void click1() {
		playSound(SOUND_CLICK1);
	}

	public void click2() {
		playSound(SOUND_CLICK2);
	}

	public void win() {
		playSound(SOUND_WIN);
	}

	public void lose() {
		playSound(SOUND_LOSE);
	}

	// play the heal sound at half the current volume
	public void heal() {
		// Halves the volume only for this call and then restores it: 0.25 plays the heal sound at
		// 0.125.
		float temp = volume;
		volume = volume / 2f;
		playSound(SOUND_HEAL);
		volume = temp;
	}

	float volume = 0;

	public void playSound(int sound) {
		// Plays once with priority 1 and no loop, at rate 2, which doubles the playback speed.
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 2f);
	}

}
