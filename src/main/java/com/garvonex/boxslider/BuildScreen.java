/*
 * Runs a 7x7 crate-matching board on a SurfaceView. A background thread started by resume() loops
 * in run(), drawing the board on each pass and, while moving is set, calling move() to slide the
 * selected piece along path by one cell per pass. When a slide ends, checkGame() clears runs of
 * three or more, keeps pathFinder's open and closed cells in step with grid, and reports points,
 * remaining counts and game over to the Handler as messages with what 1, 2 and 3. Touches either
 * pick a piece from selectGrid while selecting is on, or toggle the picked piece into a board
 * cell, so grid is written by both the UI thread and the drawing thread. Boards come from fixed
 * templates in buildLevel or from the random builders, which reserve combo slots and use their own
 * pathFinderClassic to place the last crate of each combo far from the other two. setHandler must
 * be called before anything that sends a message, which includes forceNext, checkGame, score,
 * gameOver and init for levels 2 to 4.
 */
package com.garvonex.boxslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Implements Runnable so that this same object is the body of the drawing thread that resume()
 * creates.
 */
public final class BuildScreen extends SurfaceView
implements Runnable
{

	/**
	 * One filter object is reassigned for each tinted cell in drawSquares and drawSelecting, and
	 * the Paint is then pointed at it.
	 */
	ColorFilter filter;
	
	/**
	 * gameOver() sets this to false. onTouchEvent then ignores board touches and run() draws the
	 * dimming overlay. nextLevel() sets it back to true.
	 */
	boolean playing = true;
	
	
	/**
	 * Streak counter for consecutive good moves. checkGame and score increment it on a match and
	 * reset it to 0 on a miss. In checkGame its value after the increment picks the points tier.
	 */
	int baseScore = 0;
	
	
	/**
	 * While true, run() calls move() once per pass and onTouchEvent ignores board touches. move()
	 * sets it back to false when the path runs out.
	 */
	boolean moving = false;
	/**
	 * Destination cell of the current slide. checkGame reads grid at these coordinates to decide
	 * whether a heal crate has arrived.
	 */
	int moveToX = -1;
	int moveToY = -1;
	
	int lastX = -1;
	int lastY = -1;
	
	/**
	 * Palette cell picked in getSelect. drawSelecting outlines it in yellow. Both start at 0, so
	 * the outline sits on the top-left cell until a pick is made.
	 */
	int selectX;
	int selectY;
	
	/**
	 * Cells of the current slide. Each Vertex name holds the x digit at character 1 and the y
	 * digit at character 2, which drawPath and move parse, so both coordinates must be single
	 * digits.
	 */
	List<Vertex> path;
	/**
	 * Reset to 0 when move() finishes a slide.
	 */
	int frame = 0;
	
	
	/**
	 * Board edge length. Literal 6 and 49 elsewhere in this class equal SIZE - 1 and SIZE * SIZE,
	 * so they depend on this value.
	 */
	final int SIZE = 7;
	
	
	final int LEVELS = 10;
	/**
	 * Index into path of the cell the piece last reached. move() increments it before reading, so
	 * a slide starts by moving to path[1].
	 */
	int current = 0;
    
    /**
     * Created fresh by each resume() call and joined by pause().
     */
    Thread thread;
    SurfaceHolder surfaceHolder;
    /**
     * Board width in pixels. On the first drawn frame run() sets it to the measured width rounded
     * down to a multiple of SIZE, so width / SIZE is an exact cell size.
     */
    int width;
    
    /**
     * Shared Paint used by the heal animation and the game-over overlay. Both run on the drawing
     * thread.
     */
    private Paint paint = new Paint();
    int magicColor = 1;
    
    /**
     * Frames left in the heal animation. run() counts it down from 20 while heal is non-empty,
     * then restores 20 and clears heal.
     */
    int healAni = 20;
    /**
     * Each entry is {x, y} of a broken tile repaired by a heal crate in checkGame. run() animates
     * these cells.
     */
    ArrayList<int[]> heal = new ArrayList<int[]>();
    /**
     * Shared generator for the heal sparkles and the random board builders. addNew, addRandom,
     * forceNext and setRemaining create their own instead.
     */
    Random r = new Random();
    
    /**
     * Receives what 1 with arg1 as points, what 2 with arg1 as the remaining count, and what 3
     * with arg1 -1 on game over. It must be set before any method that calls obtainMessage on it.
     */
    Handler handler;
    /**
     * Flipped by toggleSelection(). While true, taps choose a palette piece through getSelect and
     * run() draws the palette over the board.
     */
    boolean selecting = false;
    
    // Controls the game loop
    volatile boolean running = true;
    
    boolean over = false;
    
    String TAG = "WTFMATE";
    
    /**
     * Grid data: 0 empty, -1 broken tile, 1-6 crates, 11-16 star crates,
     * 7 bomb, x8 heal crate, x9 magic crate, 100 electric block
     */
    private int[][] grid = new int[SIZE][SIZE];
    
    /**
     * Per-cell points from the last clear. A cleared cell is set to 100 and then raised to the
     * tier value. touch, forceNext and buildLevel reset it to 0.
     */
    private int[][] pointsGrid = new int[SIZE][SIZE];
    /**
     * Cells flagged true get a small cyan dot in drawSquares.
     */
    private boolean[][] possibleMoves = new boolean[SIZE][SIZE];
    
    /**
     * Chooses the template in buildLevel and the case in init(). nextLevel() increments it.
     */
    int level = 0;
	
	/** Currently selected square */
	int selectedX = 1;
	/**
	 * Position of the piece being moved. move() updates it on each step, and -1 means no
	 * selection, so no ring is drawn.
	 */
	int selectedY = 1;
    
	/**
	 * Crates still to be queued. forceNext and setRemaining subtract each batch they queue, and
	 * the value is reported with what 2.
	 */
	int remaining = 0;
	/**
	 * Piece value that touch() writes into a tapped cell. It is set from the palette in getSelect
	 * or directly through setPlacing.
	 */
	int placing = 1;
	
	/** Pieces offered in selection mode */
	private int[][] selectGrid = new int[][]{
	//    0  1  2  3  4  5  6
			{1, 2, 3, 4, 5, 6, 9},		// 0
			{11, 12, 13, 14, 15, 16, 0},		// 1
			{7, 8, 100, 0, -1, -1, -1},		// 2
			{-1, -1, -1, -1, -1, -1, -1},		// 3
			{-1, -1, -1, -1, -1, -1, -1},		// 4
			{-1, -1, -1, -1, -1, -1, -1},		// 5
			{-1, -1, -1, -1, -1, -1, -1},		// 6
	};
	
	/**PathFinder**/
	pathFinderClassic pathFinder = new pathFinderClassic();
	
	/**
	 * Colors waiting to be dropped on the board by forceNext. It is refilled in batches by
	 * forceNext and setRemaining.
	 */
	ArrayList<Integer> nextList = new ArrayList<Integer>();
	
	/**
	 * Decoded at native size in the constructors. initBmps replaces each bitmap with a copy scaled
	 * to one cell once width is known.
	 */
	Bitmap tile;
	Bitmap broken;
	Bitmap crate;
	Bitmap scrate;
	Bitmap bomb;
	Bitmap mcrate;
	Bitmap hcrate;
	Bitmap healing;
	Bitmap eblock;
	
	/**
	 * True until initBmps has run on the first frame with a valid surface. This keeps the scaling
	 * to a single time, because each pass rescales the previously scaled bitmap.
	 */
	boolean first = true;
	
/**
 * Bitmaps are loaded unscaled because the view has not been measured yet. init() runs while level
 * is still 0, so its switch matches no case and sends no message before a Handler exists.
 */
public BuildScreen(Context context) {
        super(context);
        
        /** Load bitmaps */
        tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
        broken = BitmapFactory.decodeResource(getResources(), R.drawable.brokentile);
        crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
        scrate = BitmapFactory.decodeResource(getResources(), R.drawable.starcrate);
        bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb2);
        mcrate = BitmapFactory.decodeResource(getResources(), R.drawable.magiccrate);
        hcrate = BitmapFactory.decodeResource(getResources(), R.drawable.healcrate);
        healing = BitmapFactory.decodeResource(getResources(), R.drawable.healing);
        eblock = BitmapFactory.decodeResource(getResources(), R.drawable.electric1);

        first = true;
        
        // run() locks and posts canvases through this holder.
        surfaceHolder = getHolder();
        
        init();
    }
    
    /**
     * Constructor used when the view is inflated from layout XML. It takes the same steps as the
     * one-argument constructor.
     */
    public BuildScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        /** Load bitmaps */
        tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
        broken = BitmapFactory.decodeResource(getResources(), R.drawable.brokentile);
        crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
        scrate = BitmapFactory.decodeResource(getResources(), R.drawable.starcrate);
        bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb2);
        mcrate = BitmapFactory.decodeResource(getResources(), R.drawable.magiccrate);
        hcrate = BitmapFactory.decodeResource(getResources(), R.drawable.healcrate);
        healing = BitmapFactory.decodeResource(getResources(), R.drawable.healing);
        eblock = BitmapFactory.decodeResource(getResources(), R.drawable.electric1);

        first = true;
        
        surfaceHolder = getHolder();
        
        init();
    }

    /**
     * Constructor for inflation with a default style attribute. It takes the same steps as the
     * other constructors.
     */
    public BuildScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        /** Load bitmaps */
        tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
        broken = BitmapFactory.decodeResource(getResources(), R.drawable.brokentile);
        crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
        scrate = BitmapFactory.decodeResource(getResources(), R.drawable.starcrate);
        bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb2);
        mcrate = BitmapFactory.decodeResource(getResources(), R.drawable.magiccrate);
        hcrate = BitmapFactory.decodeResource(getResources(), R.drawable.healcrate);
        healing = BitmapFactory.decodeResource(getResources(), R.drawable.healing);
        eblock = BitmapFactory.decodeResource(getResources(), R.drawable.electric1);

        first = true;
        
        surfaceHolder = getHolder();
        
        init();
    }
    
    /**
     * Sets up level-specific cells for levels 1 to 4. Any other level falls through the switch
     * unchanged. Case 1 writes three crates directly, cases 2 and 3 also load the template through
     * buildLevel, and cases 2 to 4 report the remaining count with what 2.
     */
    public void init() {
		
		switch(this.level) {
			case 1:
				this.grid[0][0] = 1;
				this.grid[0][1] = 1;
				this.grid[0][3] = 1;
			break;
		
		case 2: {
			
			// Block out unusable spaces
			grid[0][0] = -1;
			grid[6][6] = -1;
			grid[6][0] = -1;
			grid[0][6] = -1;
			grid[3][3] = -1;			
			
			// Mirrors each blocked grid cell into pathFinder, so path searches treat it as closed.
			pathFinder.closeSpace(0, 0);
			pathFinder.closeSpace(6, 0);
			pathFinder.closeSpace(0, 6);
			pathFinder.closeSpace(6, 6);
			pathFinder.closeSpace(3, 3);
			
			// buildLevel first zeroes grid and reopens every pathFinder cell, then loads the
			// template for this level.
			this.buildLevel(this.level);
			// Needs handler to be set. Otherwise obtainMessage is called on null.
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = remaining;
			handler.sendMessage(msg);
		break;
		}
		
		case 3: {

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
			
			this.buildLevel(this.level);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = remaining;
			handler.sendMessage(msg);
			
		break;
		}
		case 4: {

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
			
			// Unlike cases 2 and 3, this case does not call buildLevel, so the cells written above
			// stay on the board.
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = remaining;
			handler.sendMessage(msg);
			
		break;
		}
			
		}
		
    }
        
    /**
     * Scales every bitmap to one cell, for example a 700 px width gives 100 px cells. The heal
     * sparkle is scaled to a third of that, 33 px. With filter false, createScaledBitmap uses
     * nearest-neighbour sampling rather than bilinear filtering.
     */
    private void initBmps() {
    	
		int sized = width / SIZE;
		
    	tile = Bitmap.createScaledBitmap(tile, sized, sized, false);
		broken = Bitmap.createScaledBitmap(broken, sized, sized, false);
		crate = Bitmap.createScaledBitmap(crate, sized, sized, false);
		eblock = Bitmap.createScaledBitmap(eblock, sized, sized, false);
		bomb = Bitmap.createScaledBitmap(bomb, sized, sized, false);
		mcrate = Bitmap.createScaledBitmap(mcrate, sized, sized, false);
		hcrate  = Bitmap.createScaledBitmap(hcrate, sized, sized, false);
		healing = Bitmap.createScaledBitmap(healing, sized / 3, sized / 3, false);
		scrate  = Bitmap.createScaledBitmap(scrate, sized, sized, false);

		// Clearing the flag stops run() from calling this again and rescaling already scaled
		// bitmaps.
		first = false;
		
    }
    
    /**
     * Drops one crate of the given color on a random empty cell and closes that cell in
     * pathFinder. The loop only ends when it finds a 0 cell, so callers must ensure one exists,
     * which forceNext does by requiring more open cells than queued colors.
     */
    public void addNew(int color) {
		
		Random r = new Random();
		
		int x = 0;
		int y = 0;
		
		// Pick random cells until an empty one is found
		do {
	
	        x = r.nextInt(SIZE);
	        y = r.nextInt(SIZE);
			
	        if(this.grid[x][y] == 0) {
	        	this.grid[x][y] = color;
	        	pathFinder.closeSpace(x, y);	    
	        	return;                                           			            	
	        }
		
		} while(true);
		
    }
    
	/**
	 * Writes a random value 0, 1 or 2 into a random empty cell. The search has the same
	 * requirement as addNew: it keeps trying until it hits a 0 cell.
	 */
	public void addRandom() {

		
		Random r = new Random();
		
		int x = 0;
		int y = 0;
		
		// Pick random cells until an empty one is found
		do {

	        x = r.nextInt(SIZE);
	        y = r.nextInt(SIZE);
			
	        if(this.grid[x][y] == 0) {
	        	break;
	        }
		
		} while(true);
		
		int color = r.nextInt(3);
		
		this.grid[x][y] = color;
		// A color of 0 leaves the cell empty and open.
		if(color != 0) {
			pathFinder.closeSpace(x, y);
		}
		

	}
    
    /**
     * Keeps the view square by using the smaller of the two chosen sides. For example, EXACTLY
     * 1080 wide and AT_MOST 1500 high gives 1080 x 1080.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int chosenWidth = chooseDimension(widthMode, widthSize);
        final int chosenHeight = chooseDimension(heightMode, heightSize);

        final int chosenDimension = Math.min(chosenWidth, chosenHeight);

        setMeasuredDimension(chosenDimension, chosenDimension);
    }

    /**
     * AT_MOST and EXACTLY both take the offered size. UNSPECIFIED falls back to getPreferredSize,
     * which is 300 px.
     */
    private int chooseDimension(final int mode, final int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return getPreferredSize();
        }
    }

    // in case there is no size specified
    private int getPreferredSize() {
        return 300;
    }
    
	private void drawBG(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
	}
	
	/**
	 * Shades every cell on path in cyan at alpha 50 of 255, so tiles stay visible beneath.
	 * setAlpha follows setColor because setColor also replaces the alpha.
	 */
	private void drawPath(Canvas canvas) {
		
		Paint paint = new Paint();
		
		paint.setColor(Color.CYAN);
		paint.setAlpha(50);
		int gap = width / SIZE;
		
		if(path != null) {
			for(int i = 0; i < path.size(); i++) {
				
				// Single-character substrings limit the coordinates to 0-9, which covers a board
				// of size 7.
				int x = Integer.parseInt(path.get(i).name.substring(1, 2));
				int y = Integer.parseInt(path.get(i).name.substring(2, 3));
				
				canvas.drawRect(x * gap, y * gap, (x + 1) * gap, (y + 1) * gap, paint);
 			}
		}
		
		
	}


	
	/**
	 * Paints each cell at column i and row j, since grid is indexed [x][y]. Exact values are
	 * tested before the % 10 tests, so 8, 18 and other x8 values get the heal crate and x9 values
	 * the magic crate. Java's remainder keeps the sign, so -1 % 10 is -1 and broken tiles do not
	 * fall into those branches. Values matching no branch, such as 17, draw nothing over the black
	 * background.
	 */
	private void drawSquares(Canvas canvas) {
		
		int gap = width / SIZE;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
					
				if(grid[i][j] == 100) {
					
					paint.setColorFilter(null);
					canvas.drawBitmap(tile, gap * i, gap * j, paint);
					canvas.drawBitmap(eblock, gap * i, gap * j, paint);
					
        		}
        		else if(grid[i][j] == 0){
        			paint.setColorFilter(null);
					canvas.drawBitmap(tile, gap * i, gap * j, paint);
        		}
        		else if(grid[i][j] == 1) {
            	    // DARKEN keeps the darker of each channel between the bitmap and the tint, so
            	    // the light parts of the crate take on the crate's color.
            	    filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}
        		else if(grid[i][j] == 11) {
            	    filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		}  
        		else if(grid[i][j] == 2) {
            	    filter = new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}
        		else if(grid[i][j] == 12) {
            	    filter = new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		} 
        		else if(grid[i][j] == 3) {
            	    filter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}  
        		else if(grid[i][j] == 13) {
            	    filter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		} 
        		else if(grid[i][j] == 4) {
            	    filter = new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}         		
        		else if(grid[i][j] == 14) {
            	    filter = new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		}
        		else if(grid[i][j] == 5) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 0, 100, 255), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}  
        		else if(grid[i][j] == 15) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 0, 100, 255), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		}     
        		else if(grid[i][j] == 6) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 255, 153, 0), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		} 
        		else if(grid[i][j] == 16) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 255, 153, 0), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		}      		
        		else if(grid[i][j] % 10 == 8) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 153, 102, 0), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
        			canvas.drawBitmap(hcrate, gap * i, gap * j, paint);
        		}
        		else if(grid[i][j] == 7) {
            		// The bomb bitmap is drawn on top of a plain tile, as the electric block is
            		// for value 100.
            		paint.setColorFilter(null);
        			canvas.drawBitmap(tile, gap * i, gap * j, paint);
        			canvas.drawBitmap(bomb, gap * i, gap * j, paint);
        		} 
        		else if(grid[i][j] % 10 == 9) {
        			paint.setColorFilter(null);
        			canvas.drawBitmap(mcrate, gap * i, gap * j, paint);
        		}
        		else if(grid[i][j] == -1) {
            		paint.setColorFilter(null);
        			canvas.drawBitmap(broken, gap * i, gap * j, paint);
        		}
				
    			// Cleared here so the selection ring and move dots are drawn in plain cyan, not
    			// through the last crate tint.
    			paint.setColorFilter(null);
				if(i == selectedX && j == selectedY) {

					// setColor comes before setAlpha because it resets the alpha to the color's
					// own value, 255 for CYAN.
					paint.setColor(Color.CYAN);
					paint.setAlpha(75);
					canvas.drawCircle(i * gap + gap / 2, j * gap + gap / 2, gap / 5, paint);
					paint.setAlpha(255);
				}
				if(possibleMoves[i][j]) {
					paint.setAlpha(100);
					paint.setColor(Color.CYAN);
					canvas.drawCircle(i * gap + gap / 2, j * gap + gap / 2, gap / 15, paint);
					paint.setAlpha(255);
				}
			}
		}
		
	}
	
	/**
	 * Outlines every cell three times: a 7 px dark orange stroke, then a 3 px brighter orange one,
	 * then a 1 px black line. Each later stroke is centered on the same edges, so the result is a
	 * layered border with a black core.
	 */
	private void drawGrid(Canvas canvas) {
		Paint paint = new Paint();
		
		paint.setStrokeWidth(7);
		paint.setStyle(Paint.Style.STROKE);
		int gap = width / SIZE;
		
		paint.setColor(Color.argb(255, 175, 95, 0));
		
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				
				if(grid[i][j] != -1) {
					canvas.drawRect(gap * i, gap * j, (i + 1) * gap, (j + 1) * gap, paint);	
				} else {						
					canvas.drawRect(gap * i, gap * j, (i + 1) * gap, (j + 1) * gap, paint);	
				}
							
			}
		}
		
		paint.setStrokeWidth(3);
		paint.setColor(Color.argb(255, 255, 130, 0));
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				canvas.drawRect(gap * i, gap * j, (i + 1) * gap, (j + 1) * gap, paint);	
			}
		}
		
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				canvas.drawRect(gap * i, gap * j, (i + 1) * gap, (j + 1) * gap, paint);	
			}
		}
		
	}

	/**
	 * Moves the piece one cell along path for each call from run(). When current passes the end of
	 * path, i stays -1 and the slide ends: the selection is cleared, checkGame scores the result
	 * at moveToX/moveToY, and current, frame and path are reset for the next slide.
	 */
	private void move() {
		
		int i = -1;
		int j = -1;
		
		current++;
		
		if(current < path.size()) {
			i = Integer.parseInt(path.get(current).name.substring(1, 2));
			j = Integer.parseInt(path.get(current).name.substring(2, 3));
		}
		
		if(i == -1 || j == -1) {
			selectedX = -1;
			selectedY = -1;
			// checkGame must run before path.clear() and the counter resets, and with the piece
			// already sitting on its last path cell.
			checkGame();
			moving = false;
			current = 0;
			frame = 0;
			path.clear();
		} else {
			// Copies the moving value forward and empties the cell it left, so exactly one cell
			// holds the piece at any time.
			grid[i][j] = grid[selectedX][selectedY];
			grid[selectedX][selectedY] = 0;
			selectedX = i;
			selectedY = j;
		}
		
	}
	
	/**
	 * Works on tempGrid, a copy of grid, so every run test reads the board as it was before this
	 * move while clears collect in the copy. The copy is written back at the end. A heal crate
	 * (exactly 8) at the destination skips run scanning. Otherwise horizontal and vertical runs
	 * are cleared. Points, the streak and game-over checks follow.
	 */
	public void checkGame() {
				
		
		int score = 0;
		boolean goodMove = false;
		
		int[][] tempGrid = new int[SIZE][SIZE];
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				
				tempGrid[i][j] = grid[i][j];
				
			}
		}
		
		// A heal crate is consumed, and each orthogonal neighbour that is a broken tile becomes
		// empty and open again. The bounds checks use 0 and 6, the board edges. Repaired cells are
		// queued in heal for the run() animation.
		if(grid[moveToX][moveToY] == 8) {
			
			// Heal crate repairs the broken tiles next to it
			goodMove = true;
			tempGrid[moveToX][moveToY] = 0;
			pathFinder.openSpace(moveToX, moveToY);
			if(moveToX > 0 && grid[moveToX - 1][moveToY] == -1) {
				tempGrid[moveToX - 1][moveToY] = 0;
				pathFinder.openSpace(moveToX - 1, moveToY);
				heal.add(new int[]{moveToX - 1, moveToY});
			}
			if(moveToY > 0 && grid[moveToX][moveToY - 1] == -1) {
				tempGrid[moveToX][moveToY - 1] = 0;
				pathFinder.openSpace(moveToX, moveToY - 1);
				heal.add(new int[]{moveToX, moveToY - 1});
			}
			if(moveToX < 6 && grid[moveToX + 1][moveToY] == -1) {
				tempGrid[moveToX + 1][moveToY] = 0;
				pathFinder.openSpace(moveToX + 1, moveToY);
				heal.add(new int[]{moveToX + 1, moveToY});
			}
			if(moveToY < 6 && grid[moveToX][moveToY + 1] == -1) {
				tempGrid[moveToX][moveToY + 1] = 0;
				pathFinder.openSpace(moveToX, moveToY + 1);
				heal.add(new int[]{moveToX, moveToY + 1});
			}
			
		}
		else {
			// Horizontal runs of three, magic crates (x9) match any color
			for(int i = 0; i < grid.length - 2; i++) {
				for(int j = 0; j < grid.length; j++) {
					
					if(grid[i][j] != 0 && grid[i][j] != -1) {
						// Colors are compared with % 10, so a star crate (11-16) matches the plain
						// crate of its color. The four clauses accept A A A, A 9 A, A A 9 and 9 A
						// A with a non-empty A, where 9 is any magic crate. For example, 2 9 2
						// matches by the second clause and 19 3 3 by the last.
						if(grid[i][j] % 10 == grid[i + 1][j] % 10 && grid[i][j] % 10 == grid[i + 2][j] % 10 || (grid[i][j] % 10 == grid[i + 2][j] % 10 && (grid[i + 1][j] % 10 == 9))
						|| (grid[i][j] % 10 == grid[i + 1][j] % 10 && (grid[i + 2][j] % 10 == 9)) || (grid[i][j] % 10 == 9 && grid[i + 1][j] != 0 && (grid[i + 1][j] % 10 == grid[i + 2][j] % 10))) {
				    		
							goodMove = true;
				    		
							int x = i;
							// A run that starts on a magic crate takes the color of its second
							// cell, so 9 3 3 extends while cells are 3 or magic.
							int color = grid[i][j] % 10;
							
							if(color == 9) {
								color = grid[i + 1][j] % 10;
							}
							
				    		// The run extends past three while cells hold that color or a magic
				    		// crate, up to the board edge. score counts every cell cleared. By
				    		// value / 10, values 1-9 (including a plain magic 9) leave a broken
				    		// tile, and 11-19 leave an empty cell.
				    		do {
				    			// A cell already cleared by an earlier run is not counted again.
				    			if(tempGrid[x][j] == grid[x][j]) {
				    				score++;
				    			}
				    			// Plain crates leave a broken tile, star crates leave an empty one
				    			if(grid[x][j] / 10 == 0) {
				    				pointsGrid[x][j] = 100;
				    				// The cleared plain crate becomes a broken tile and is closed
				    				// to path searches.
				    				tempGrid[x][j] = -1;
				    				pathFinder.closeSpace(x, j);
				    			}
				    			else {
					    			pointsGrid[x][j] = 100;
				    				tempGrid[x][j] = 0;
				    				// The cleared star crate becomes an empty cell and is reopened
				    				// for path searches.
				    				pathFinder.openSpace(x, j);
				    			}
								x++;
				    		} while(x < grid.length && (grid[x][j] % 10 == color || grid[x][j] % 10 == 9));

						}	
						
					}
					
					
				}
			}
			
			
			// Vertical runs of three
			for(int i = 0; i < grid.length; i++) {
				for(int j = 0; j < grid.length - 2; j++) {
					
					if(grid[i][j] != 0 && grid[i][j] != -1) {
						// Same four match patterns as the horizontal scan, tested down a column.
						// Here j is the starting row, and x walks downward.
						if(grid[i][j] % 10 == grid[i][j + 1] % 10 && grid[i][j] % 10 == grid[i][j + 2] % 10 || (grid[i][j] % 10 == grid[i][j + 2] % 10 && grid[i][j + 1] % 10 == 9)
							|| (grid[i][j] % 10 == grid[i][j + 1] % 10 && grid[i][j + 2] % 10 == 9) || (grid[i][j] % 10 == 9 && grid[i][j + 1] != 0 && (grid[i][j + 1] % 10 == grid[i][j + 2] % 10))) {
							goodMove = true;
							
							int x = j;
							int color = grid[i][j] % 10;
							
							if(color == 9) {
								color = grid[i][j + 1] % 10;
							}							
							
				    		do {
				    			// A cell already cleared by an earlier run is not counted again.
				    			if(tempGrid[i][x] == grid[i][x]) {
				    				score++;
				    			}
				    			if(grid[i][x] / 10 == 0) {
				    				pointsGrid[i][x] = 100;
				    				tempGrid[i][x] = -1;
				    				pathFinder.closeSpace(i, x);
				    			}
				    			else {
				    				pointsGrid[i][x] = 100;
				    				tempGrid[i][x] = 0;
				    				pathFinder.openSpace(i, x);
				    			}
								x++;
				    		} while(x < grid.length && (grid[i][x] % 10 == color || grid[i][x] % 10 == 9));
				    		
						}	
						
					}
					
					
				}
			}
			
		}
		// Applies all clears at once after both scans have read the unchanged grid.
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				grid[i][j] = tempGrid[i][j];
			}
		}	
		
		
		// Holds the number of distinct cells cleared before score is replaced by the tier value
		// below.
		int count = score;
		
		
		
		if(goodMove) {
			score += baseScore;
			
			baseScore++;
			
			
			
			if(path != null && path.size() > 0) {
				path.clear();
			}
			// After the increment, the streak picks points per cell: 100 for the first good move,
			// then 125, 150, 175, and 200 from the fifth on. For example, 3 cells cleared on a
			// second consecutive good move report 3 x 125 = 375. A heal move clears no run cells,
			// so it reports 0.
			switch(baseScore) {
				case 1:
					score = 100;
					break;
				case 2:
					score = 125;
					// Raises each cell cleared in this move from the base 100 to the tier value.
					for(int i = 0; i < grid.length; i++) {
						for(int j = 0; j < grid.length; j++) {
							if(pointsGrid[i][j] == 100) {
								pointsGrid[i][j] = 125;
							}
						}
					}
					break;	
				case 3:
					score = 150;
					for(int i = 0; i < grid.length; i++) {
						for(int j = 0; j < grid.length; j++) {
							if(pointsGrid[i][j] == 100) {
								pointsGrid[i][j] = 150;
							}
						}
					}
					break;
				case 4:
					score = 175;
					for(int i = 0; i < grid.length; i++) {
						for(int j = 0; j < grid.length; j++) {
							if(pointsGrid[i][j] == 100) {
								pointsGrid[i][j] = 175;
							}
						}
					}
					break;
				default:
					score = 200;
					for(int i = 0; i < grid.length; i++) {
						for(int j = 0; j < grid.length; j++) {
							if(pointsGrid[i][j] == 100) {
								pointsGrid[i][j] = 200;
							}
						}
					}
					break;
			}
			
			Message msg = handler.obtainMessage();
    		msg.what = 1;
    		msg.arg1 = count * score;
    		handler.sendMessage(msg);
			
			// Waits 500 ms on the calling thread, which is the drawing thread when called through
			// move(), unless a heal animation is queued and should start at once.
			if(heal.size() == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Counts cells that are empty or broken. 49 of them means no crate of any kind is
			// left.
			int c = 0;
			for(int i = 0; i < grid.length; i++) {
				for(int j = 0; j < grid.length; j++) {
					if(grid[i][j] == 0 || grid[i][j] == -1) {
						c++;
					}
				}
			}
			
			// No crates left on the board
        	if(c == 49) {
        		this.gameOver();
        	}
			
		}
		else {
			// A move with no match ends the streak, pauses 150 ms and rebuilds the current level
			// from its template through reset().
			baseScore = 0;
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.reset();
		}
		
	}
	
	/** TOUCH EVENT */
	
	 @Override
	 public boolean onTouchEvent(MotionEvent event) {
         switch (event.getAction()) {
             case MotionEvent.ACTION_DOWN: {
                 float x = event.getX();
                 float y = event.getY();
                 
                 if(selecting) {
                	 this.getSelect(x, y);
                 } else {
                	 // Board taps are ignored during a slide and after game over.
                	 if(!moving && playing) {
                		 this.touch(x, y);
                	 }
                 }
                
                 break;
             }
             case MotionEvent.ACTION_MOVE: {
                 float x = event.getX();
                 float y = event.getY();
                 break;
             }
          	
         }

         return true;
     }
	
	 /**
	  * Clears pointsGrid, maps the touch point to a cell, and toggles the current placing value
	  * there. For example, with width 700 the gap is 100, and x = 250 passes the 100 and 200
	  * boundaries, giving column 2. A point exactly on a boundary belongs to the left or upper
	  * cell, and anything past the last cell is clamped to 6.
	  */
	 private void touch(float x, float y) {
		 
			for(int i = 0; i < grid.length; i++) {
				for(int j = 0; j < grid.length; j++) {
					pointsGrid[i][j] = 0;
				}
			}
			
			int i = 0;
			int j = 0;
			
			int gap = (int) Math.round((double) width / grid.length);
			
			float gaps = gap;
			while(x > gaps) {
				gaps += gap;
				i++;
			}
			
			if(i >= SIZE) {
				i = 6;
			}
			
			gaps = gap;
			while(y > gaps) {
				gaps += gap;
				j++;
			}
			
			if(j >= SIZE) {
				j = 6;
			}
			
			int value = grid[i][j];
			value++;
			
			if(value > 19) {
			} else if(value == 5) {
			} else if(value == 15) {
				
			}
			
			// Toggle the touched cell between the placing piece and empty
			if(grid[i][j] == placing) {
				grid[i][j] = 0;
			} else {
				grid[i][j] = placing;
			}
			
	 }
	 
	
	/** Grid Control */
	
	/**
	 * Builds level based on the argument
	 * Levels without a predefined board leave the grid empty
	 * 
	 * @param l
	 */
	public void buildLevel(int l) {
		
		/** Reset variables */
		selectedX = -1;
		selectedY = -1;
		
		// Reopens every pathFinder cell and zeroes grid and pointsGrid, so no state from the
		// previous board survives.
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				
				pathFinder.openSpace(i, j);
				
				grid[i][j] = 0;
				pointsGrid[i][j] = 0;
								
			}
		}	
		
		// temp starts as all zeros, so level 0 and any level above 10 load an empty board.
		int[][] temp = new int[SIZE][SIZE];

		/** If the level does not exceed defined levels */
		switch(l) {	
			case 1:
				temp = new int[][] {
	//			   0  1  2  3  4  5  6				
				{0, 1, 1, -1, 9, 13, 1},		// 0
				{0, 0, 0, -1, -1, -1, 14},		// 1
				{2, 2, 0, -1, 0, 0, 0},		// 2
				{0, 0, 0, -1, 0, -1, -1},		// 3
				{0, 3, 3, -1, 0, 0, 0},		// 4
				{0, 0, 0, -1, -1, -1, 0},		// 5
				{4, 4, 0, 0, 0, 0, 0}		// 6
					
				};
				
			break;	
				
			case 2:
				temp = new int[][] {
	//			   0  1  2  3  4  5  6				
				{1, 0, 1, 0, 1, 0, 1},		// 0
				{0, 1, 0, 1, 0, 1, 0},		// 1
				{1, 0, 1, 0, 1, 0, 1},		// 2
				{0, 1, 0, 0, 0, 1, 0},		// 3
				{1, 0, 1, 0, 1, 0, 1},		// 4
				{0, 1, 0, 1, 0, 1, 0},		// 5
				{1, 0, 1, 0, 1, 0, 1}		// 6
					
				};
				break;
			case 3:
				temp = new int[][] {
	//			   0  1  2  3  4  5  6				
				{0, 0, 1, 0, 0, 0, 0},		// 0
				{3, 2, 4, 0, 0, 0, 0},		// 1
				{0, 0, 4, 0, 0, 0, 0},		// 2
				{0, 0, 0, 0, 0, 3, 0},		// 3
				{2, 2, 4, 0, 3, 0, 3},		// 4
				{0, 0, 0, 0, 3, 0, 3},		// 5
				{0, 0, 0, 0, 1, 0, 1}		// 6
					
				};
				break;
			case 4:
				temp = new int[][] {
				//  0  1  2  3  4  5  6				
					{4, 0, 0, -1, 4, 4, 0},		// 0
					{2, 2, 0, 12, 2, 0, 2},		// 1
					{0, -1, 3, 0, -1, 0, 0},		// 2
					{0, -1, 3, 11, 0, 0, 0},		// 3
					{0, 1, 0, 1, -1, 4, 0},		// 4						
					{0, -1, 0, 0, 0, 0, 4},		// 5
					{12, -1, 0, 0, 0, 4, 3}		// 6
						
					};
			break;		
			case 5:
				temp = new int[][] {
					{1, 0, 2, 0, 1, 0, 2},
					{0, 0, 2, 0, 1, 0, 0},
					{13, 3, 0, 13, 0, 4, 14},
					{0, 0, 14, -1, 11, 0, 0},
					{1, 1, 0, 12, 0, 2, 12},
					{0, 0, 4, 0, 3, 0, 0},
					{3, 0, 14, 0, 3, 0, 4}
					
				};
			break;
			case 6:
				temp = new int[][] {
					{0, 0, 0, -1, 0, 8, 2},
					{1, 0, 0, -1, 0, 0, 0},
					{0, 0, 0, -1, 0, 0, 2},
					{0, 0, 0, -1, -1, -1, -1},
					{0, 0, 0, -1, 0, 0, 1},
					{2, 0, 0, -1, 0, 0, -1},
					{0, 0, 0, -1, 0, 8, 1}
					
				};
			break;
			// The templates for levels 7 to 10 are all zeros and give the same empty board as an
			// unknown level.
			case 7:
				temp = new int[][] {
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0}
					
				};
			break;
			case 8:
				temp = new int[][] {
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0}
					
				};
			break;
			case 9:
				temp = new int[][] {
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0}
					
				};
			break;
			case 10:
				temp = new int[][] {
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0, 0}
					
				};
			break;
		}
		
		// build grid (board literals are written row by row, so transpose)
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				// Each literal row is a screen row. For example, level 1's first row {0, 1, 1, -1,
				// ...} puts -1 into grid[3][0], column 3 of the top row.
				grid[i][j] = temp[j][i];
				if(grid[i][j] != 0) {
					// Every non-zero cell is closed, including broken tiles, electric blocks and
					// bombs.
					pathFinder.closeSpace(i, j);
				}
			}
		}
		
	}
	
	/**
	 * Drops the queued colors onto the board, queues the next batch and then checks for runs
	 * through score(). An empty queue, a board with no crates, or too few empty cells ends the
	 * game instead. The remaining count is reported with what 2 on every path.
	 */
	public void forceNext() {
		if(nextList.size() > 0) {
			
			int total = 0;
			int open = 0;
			
			for(int i = 0; i < grid.length; i++) {
				for(int j = 0; j < grid.length; j++) {
					pointsGrid[i][j] = 0;
				}
			}
			
			for(int i = 0; i < grid.length; i++) {
				for(int j = 0; j < grid.length; j++) {
					if(grid[i][j] == 0) {
						open++;
					}
					if(grid[i][j] == 0 || grid[i][j] == -1) {
						total++;
					}
				}
			}

			
			if(total == 49) {
        		this.gameOver();
        	} else if(open > nextList.size()){
				for(int i = 0; i < nextList.size(); i++) {
					addNew(nextList.get(i));
				}
				
				nextList.clear();
				
				Random r = new Random();
				
				// The next batch holds 2 to 4 crates. It is cut to 2 when fewer than 10 cells are
				// occupied and to 1 when fewer than 6 are, then capped by remaining. For example,
				// with 7 occupied cells and remaining 1, the count drops to 2 and then to 1.
				int count = r.nextInt(3) + 2;
				boolean[] avail = new boolean[5];
				Arrays.fill(avail, false);
				int closed = 0;
				
				for(int i = 0; i < grid.length; i++) {
					for(int j = 0; j < grid.length; j++) {
						if(grid[i][j] != -1) {
							// avail is indexed by the cell value itself; only colors 0 to 4 are
							// marked.
							if(grid[i][j] < avail.length) {
								avail[grid[i][j]] = true;
							}
							if(grid[i][j] != 0) {
								// Counts every cell that is neither empty nor broken, including
								// x8, x9, bombs and electric blocks.
								closed++;
							}
						}
					}
				}
				
				if(closed < 10) {
					count = 2;
				}
				if(closed < 6) {
					count = 1;
				}
				
				if(count > remaining) {
					count = remaining;
				}
				
				// The batch is taken from remaining before it is filled, so remaining never drops
				// below zero here.
				remaining -= count;
				// Only offer colors already on the board
				for(int i = 0; i < count; i++) {
					int colorPick;
					do {
						colorPick = r.nextInt(4) + 1;
					} while(!avail[colorPick]);
					nextList.add(colorPick);
				}
			} else {
        		this.gameOver();
        	}
		} else {
    		this.gameOver();
		}
		
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = remaining;
		handler.sendMessage(msg);
		
		// Runs after the message, so the what 2 update goes out before any points message for
		// crates that happened to land in a row.
		score();
	}
	
	/**
	 * Clears runs formed by dropped crates. Unlike checkGame, values must be exactly equal, so
	 * star crates and magic crates do not pair with other values. Every cleared cell becomes empty
	 * and open rather than broken.
	 */
	private void score() {
		int score = 0;
		boolean goodMove = false;
		
		int[][] tempGrid = new int[SIZE][SIZE];
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				tempGrid[i][j] = grid[i][j];
			}
		}
		

		
		for(int i = 0; i < grid.length - 2; i++) {
			for(int j = 0; j < grid.length; j++) {
									
				if(grid[i][j] != 0 && grid[i][j] != -1 && grid[i][j] == grid[i + 1][j] && grid[i][j] == grid[i + 2][j]) {
		    		
    				goodMove = true;
					int x = i;
					int color = grid[i][j];										
		    		do {		    			
		    			// A cell already cleared by an earlier run is not counted again.
		    			if(tempGrid[x][j] == grid[x][j]) {
		    				score++;
		    			}
		    			pointsGrid[x][j] = 100;
	    				tempGrid[x][j] = 0;				    				
	    				pathFinder.openSpace(x, j);
		    								    			
						x++;
		    		} while(x < grid.length && grid[x][j] == color);
    				
				}				
			}
		}
		
		
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length - 2; j++) {
				
				if(grid[i][j] != 0 && grid[i][j] != -1 && grid[i][j] == grid[i][j + 1] && grid[i][j] == grid[i][j + 2]) {
		    		
    				goodMove = true;
					int x = j;
					int color = grid[i][j];										
		    		do {		    			
		    			// A cell already cleared by an earlier run is not counted again.
		    			if(tempGrid[i][x] == grid[i][x]) {
		    				score++;
		    			}
		    			pointsGrid[i][x] = 100;
	    				tempGrid[i][x] = 0;				    				
	    				pathFinder.openSpace(i, x);
		    								    			
						x++;
		    		} while(x < grid.length && grid[i][x] == color);
    				
				}				
			}
		}
		
		
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				grid[i][j] = tempGrid[i][j];
			}
		}	
		
		int count = score;
		
		if(goodMove) {
			// Here the tier comes from the cleared count plus the streak before its increment. For
			// example, 3 cells with streak 0 make 3, giving 100 points each (300). 4 cells with
			// streak 1 make 5, giving 150 each (600). Anything above 6 gives 200.
			score += baseScore;
			
			baseScore++;
			
			if(path != null && path.size() > 0) {
				path.clear();
			}

			switch(score) {
				case 3:
					score = 100;
					break;
				case 4:
					score = 125;
					for(int i = 0; i < grid.length; i++) {
						for(int j = 0; j < grid.length; j++) {
							if(pointsGrid[i][j] == 100) {
								pointsGrid[i][j] = 125;
							}
						}
					}
					break;	
				case 5:
					score = 150;
					for(int i = 0; i < grid.length; i++) {
						for(int j = 0; j < grid.length; j++) {
							if(pointsGrid[i][j] == 100) {
								pointsGrid[i][j] = 150;
							}
						}
					}
					break;
				case 6:
					score = 175;
					for(int i = 0; i < grid.length; i++) {
						for(int j = 0; j < grid.length; j++) {
							if(pointsGrid[i][j] == 100) {
								pointsGrid[i][j] = 175;
							}
						}
					}
					break;
				default:
					score = 200;
					for(int i = 0; i < grid.length; i++) {
						for(int j = 0; j < grid.length; j++) {
							if(pointsGrid[i][j] == 100) {
								pointsGrid[i][j] = 200;
							}
						}
					}
					break;
			}

			Message msg = handler.obtainMessage();
    		msg.what = 1;
    		msg.arg1 = count * score;
    		handler.sendMessage(msg);
    		
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			int total = 0;
			
			for(int i = 0; i < grid.length; i++) {
				for(int j = 0; j < grid.length; j++) {
					if(grid[i][j] == 0 || grid[i][j] == -1) {
						total++;
					}
				}
			}
			
        	// When the board is empty of crates, waits a further 750 ms so the last clear stays
        	// visible, then ends the game.
        	if(total == 49) {
        		try {
					Thread.sleep(750);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		
        		this.gameOver();
        	}

		}
		else {
			// No run formed: the streak resets and, after 250 ms, the remaining count is reported
			// again.
			baseScore = 0;
			
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = remaining;
			handler.sendMessage(msg);
            
		}
		
	}
	
	public int getRemaining() {
				
		return remaining;
		
	}
	
	/**
	 * Sets the remaining counter and fills the first queued batch with the same sizing rules as
	 * forceNext. For example, a board holding only colors 1 and 3 can only queue 1s and 3s.
	 */
	public void setRemaining(int amt) {
		
		remaining = amt;
		nextList.clear();
		
		Random r = new Random();
		
		int count = r.nextInt(3) + 2;
		boolean[] avail = new boolean[5];
		Arrays.fill(avail, false);
		int closed = 0;
		
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				if(grid[i][j] != -1) {
					if(grid[i][j] < avail.length) {
						avail[grid[i][j]] = true;
					}
					if(grid[i][j] != 0) {
						closed++;
					}
				}
			}
		}
		
		if(closed < 10) {
			count = 2;
		}
		
		if(closed < 6) {
			count = 1;
		}
		
		if(count > remaining) {
			count = remaining;
		}
		
		// With no color 1-4 on the board there is none to queue.
		if(!(avail[1] || avail[2] || avail[3] || avail[4])) {
			count = 0;
		}
		
		remaining -= count;
		for(int i = 0; i < count; i++) {
			int colorPick;
			do {
				colorPick = r.nextInt(4) + 1;
			} while(!avail[colorPick]);
			nextList.add(colorPick);
		}
	}
	
	/**
	 * Draws one frame per pass while running is true, then advances any slide outside the canvas
	 * lock. Draw order matters: background, cells, then either the path shading or the heal
	 * animation, then grid lines, then the game-over dimming, and last the palette, which paints
	 * over everything.
	 */
	@Override
	public void run() {
        while (running ) {
        		        		
    		// With selectedX at -1, the selection ring in drawSquares is not drawn during this
    		// pass.
    		selectedX = -1;
			
        	// Make sure the drawing surface is ready before drawing
        	if (surfaceHolder.getSurface().isValid()) {        		

            	// Lock the canvas
                Canvas canvas = surfaceHolder.lockCanvas();
                
                if(first) {
                	width = getMeasuredWidth();
                	// Rounds the width down to a whole number of cells, for example 1080 becomes
                	// 1078, giving 154 px cells with no remainder.
                	width = width / SIZE * SIZE;
                	initBmps();
                }
                
                drawBG(canvas);    
                
                drawSquares(canvas);
                
                if(moving) {
                	drawPath(canvas);
                } else {
                	
                	// Healing animation over repaired tiles
                	if(heal.size() > 0) {
                		
            			if(healAni > 0) {

            		    	for(int z = 0; z < heal.size(); z++) {
            		    		
                		    	int gap = width / SIZE;				
                		    	
                    			int x = heal.get(z)[0];
                    			int y = heal.get(z)[1];     		

                    			// The dark cover fades as healAni counts down. At 20 the alpha is
                    			// 150 - 7.5 = 142, at 2 it is 75, and at 1 it is 0, so the
                    			// repaired tile brightens over the animation.
                    			int alpha = (int)(150.0F - (150.0F / healAni));
                    			
                				paint.setColor(Color.BLACK);
                				paint.setAlpha(alpha);
                    			
                    			canvas.drawRect(x * gap, y * gap, (x + 1) * gap, (y + 1) * gap, paint);
                				
                    			paint.setAlpha(255);            		    		
                		    	
                    			// Draws healAni sparkles at random offsets within two thirds of
                    			// the cell across and three quarters down. With a 154 px cell that
                    			// is up to 101 px and 114 px, so the sparkles thin out as the
                    			// countdown runs.
                    			for(int i = 0; i < healAni; i++) {
                        			canvas.drawBitmap(healing, gap * x + r.nextInt(gap * 2/ 3), gap * y + r.nextInt((gap * 3 / 4)), paint);
                    			}
                    			
            		    	}
            		    	
                			healAni--;
                			
	            			try {
								// This sleep happens before unlockCanvasAndPost, so each animation
								// frame appears about 25 ms later. Twenty frames take roughly half
								// a second plus drawing time.
								Thread.sleep(25);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
        				
            			} else {
            				healAni = 20;
            				heal.clear();
            			}
            		}
                }
                
                drawGrid(canvas);
                

                if(!playing) {
                	drawGameOver(canvas);
                }
                
                if(selecting) {
                	this.drawSelecting(canvas);
                }

                // Release the canvas
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        	
        	// The step runs after the frame is posted, so each drawn frame shows the piece before
        	// it advances. The 25 ms sleep sets the slide speed.
        	if(moving) {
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
	 * Replaces the board view with the palette from selectGrid, using the same branch order as
	 * drawSquares. It then draws the grid lines and outlines the chosen piece.
	 */
	private void drawSelecting(Canvas canvas) {
				
				
		canvas.drawColor(Color.BLACK);
		int gap = width / SIZE;
		
		// This is a reference to selectGrid, not a copy. Cell [i][j] is drawn at column i, row j,
		// so each literal row of selectGrid appears on screen as a column.
		int[][] temp = selectGrid;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		for(int i = 0; i < this.grid.length; i++) {
			for(int j = 0; j < this.grid.length; j++) {
					
				if(temp[i][j] == 100) {
					
					paint.setColorFilter(null);
					canvas.drawBitmap(tile, gap * i, gap * j, paint);
					canvas.drawBitmap(eblock, gap * i, gap * j, paint);
					
        		}
        		else if(temp[i][j] == 0){
        			paint.setColorFilter(null);
					canvas.drawBitmap(tile, gap * i, gap * j, paint);
        		}
        		else if(temp[i][j] == 1) {
            	    filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}
        		else if(temp[i][j] == 11) {
            	    filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		}  
        		else if(temp[i][j] == 2) {
            	    filter = new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}
        		else if(temp[i][j] == 12) {
            	    filter = new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		} 
        		else if(temp[i][j] == 3) {
            	    filter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}  
        		else if(temp[i][j] == 13) {
            	    filter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		} 
        		else if(temp[i][j] == 4) {
            	    filter = new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}         		
        		else if(temp[i][j] == 14) {
            	    filter = new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		}
        		else if(temp[i][j] == 5) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 0, 100, 255), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		}  
        		else if(temp[i][j] == 15) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 0, 100, 255), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		}     
        		else if(temp[i][j] == 6) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 255, 153, 0), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(crate, gap * i, gap * j, paint);
        		} 
        		else if(temp[i][j] == 16) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 255, 153, 0), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
            	    canvas.drawBitmap(scrate, gap * i, gap * j, paint);
        		}      		
        		else if(temp[i][j] % 10 == 8) {
            	    filter = new PorterDuffColorFilter(Color.argb(255, 153, 102, 0), PorterDuff.Mode.DARKEN);
            	    paint.setColorFilter(filter);  
        			canvas.drawBitmap(hcrate, gap * i, gap * j, paint);
        		}
        		else if(temp[i][j] == 7) {
            		paint.setColorFilter(null);
        			canvas.drawBitmap(tile, gap * i, gap * j, paint);
        			canvas.drawBitmap(bomb, gap * i, gap * j, paint);
        		} 
        		else if(temp[i][j] % 10 == 9) {
        			paint.setColorFilter(null);
        			canvas.drawBitmap(mcrate, gap * i, gap * j, paint);
        		}
        		else if(temp[i][j] == -1) {
            		paint.setColorFilter(null);
        			canvas.drawBitmap(broken, gap * i, gap * j, paint);
        		}
				
    			paint.setColorFilter(null);
			}
		}
		
		drawGrid(canvas);
		
		// Outline the chosen piece
		paint.setColor(Color.YELLOW);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(selectX * gap, selectY * gap, (selectX + 1) * gap, (selectY + 1) * gap, paint);

	}
	
	/**
	 * Uses the same pixel-to-cell mapping as touch(). It then records the cell for the outline and
	 * makes its selectGrid value the piece to place. Picking a 0 or -1 palette cell lets later
	 * taps write empty cells or broken tiles.
	 */
	private void getSelect(float x, float y) {
					
		int i = 0;
		int j = 0;
		
		int gap = (int) Math.round((double) width / grid.length);
		
		float gaps = gap;
		while(x > gaps) {
			gaps += gap;
			i++;
		}
		
		if(i >= SIZE) {
			i = 6;
		}
		
		gaps = gap;
		while(y > gaps) {
			gaps += gap;
			j++;
		}
		
		if(j >= SIZE) {
			j = 6;
		}
		
		
		selectX = i;
		selectY = j;
		
		placing = selectGrid[i][j];
				
	}
	
	/**
	 * Covers the whole view with black at alpha 150 of 255, then restores opaque alpha so the
	 * shared Paint does not carry the dimming into the next frame.
	 */
	private void drawGameOver(Canvas canvas) {
    	 
    	paint.setColor(Color.BLACK);
        paint.setAlpha(150);
        
        // Dim the board
        canvas.drawRect(
                0, 0, getMeasuredWidth(),
                getMeasuredHeight(), paint);
        
        paint.setAlpha(255);

	}
    
    /**
     * Starts a new drawing thread on each call. It must be paired with pause(), or a second call
     * leaves two threads drawing.
     */
    public void resume() {
    	running = true;
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Stops the loop and waits for the thread to finish. If the join is interrupted it retries, so
     * this returns only after run() has exited.
     */
    public void pause() {
        running = false;
        boolean retry = true;
        while(retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }        
    }
    
    public void setHandler(Handler newHandler) {
    	this.handler = newHandler;
    }
    
    /**
     * Sends what 3 with arg1 -1. The flag change stops board taps and adds the overlay on the next
     * frame.
     */
    public void gameOver() {
    	
    	playing = false;
    	
		Message msg = handler.obtainMessage();
  	  	msg.what = 3;
  	  	msg.arg1 = -1;
  	  	handler.sendMessage(msg);
    	
    }
    
    /**
     * Reloads the current level's template, discarding the board's current state.
     */
    public void reset() {
		buildLevel(level);
    }
    
    /**
     * Advances to the next template and allows play again after a game over.
     */
    public void nextLevel() {
    	level++;
    	buildLevel(level);
    	playing = true;
    }

	public void setPlacing(int i) {

		this.placing  = i;
		
	}

	public void toggleSelection() {
		selecting = !selecting;
	}
	
	/**
	 * Flattens grid column by column, so cell [x][y] lands at index x * 7 + y. For example,
	 * grid[2][3] is at index 17.
	 */
	public int[] getForTest() {
		
		int[] test = new int[49];
		int c = 0;
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				test[c] = grid[i][j];
				c++;
			}
		}		
		
		return test;
	}
	
	/**
	 * Writes rows top to bottom, each left to right, which is the layout of the buildLevel
	 * templates. The output can therefore be pasted into a template to recreate the board. The
	 * final substring drops the trailing comma.
	 */
	public String getStr() {
		String str = "";
		
		// Row by row, comma separated
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				str += "" + grid[j][i];
				str += ",";
			}
		}
		
		return str.substring(0, str.length() - 1);
	}

	public void clear() {
		for(int i = 0; i < grid.length; i++) {
			for(int j = 0; j < grid.length; j++) {
				grid[i][j] = 0;
			}
		}
	}
	
	/**
	 * Builds a random board from three-crate combos. Up to 10 slots of three adjacent empty cells
	 * are reserved as -1. Then, for each slot, the cell with the largest findMax result is
	 * emptied, the other two get a color, and a third crate of that color goes to getMaxPoint's
	 * cell. Uses a local pathFinderClassic, so the field pathFinder is left unchanged.
	 */
	public void buildRandomLevel() {
		
		int[][] bGrid = new int[SIZE][SIZE];		
		
		ArrayList<Point> verticals = new ArrayList<Point>();
		ArrayList<Point> horizontals = new ArrayList<Point>();
		
		pathFinderClassic pathFinder = new pathFinderClassic();
		
		int comboIndex = 0;
		
		int comboCount = 10;
		
		// Reserve free slots for three-in-a-row combos
		for(int i = 0; i < comboCount; i++) {
			
			// A vertical slot is a column with start row 0-3 and gets up to 30 tries. A horizontal
			// slot is a row with start column 0-3 and gets up to 10. A slot that finds no free
			// cells in its tries is skipped, so fewer than 10 may be reserved. Slots never reach
			// index 6, because the start plus 2 is at most 5.
			boolean vertical = r.nextBoolean();
			
			int c = 0;
			boolean okay = true;
			if(vertical) {
												
				do  {
					
					comboIndex = r.nextInt(SIZE);
					int gIndex = r.nextInt(4);
					
					c++;
					if(c > 30) {
						okay = false;
					}
					
					if(okay && bGrid[comboIndex][gIndex] == 0 
						  && bGrid[comboIndex][gIndex + 1] == 0 
						  && bGrid[comboIndex][gIndex + 2] == 0) {
						verticals.add(new Point(comboIndex, gIndex));
						bGrid[comboIndex][gIndex] = -1;
						bGrid[comboIndex][gIndex + 1] = -1;
						bGrid[comboIndex][gIndex + 2] = -1;
						break;
					}
					
				} while(okay);
				
			
			} else {

								
				do  {
					
					comboIndex = r.nextInt(4);
					int gIndex = r.nextInt(SIZE);
					
					c++;
					if(c > 10) {
						okay = false;
					}
					
					if(okay && bGrid[comboIndex][gIndex] == 0 
							  && bGrid[comboIndex + 1][gIndex] == 0 
							  && bGrid[comboIndex + 2][gIndex] == 0) {
						horizontals.add(new Point(comboIndex, gIndex));
						bGrid[comboIndex][gIndex] = -1;
						bGrid[comboIndex + 1][gIndex] = -1;
						bGrid[comboIndex + 2][gIndex] = -1;
						break;
					}
					
				} while(okay);
				
			}
			
		}		
		
		// Reserved cells are closed so the distance search routes around every combo.
		for(int k = 0; k < SIZE; k++) {
			for(int l = 0; l< SIZE; l++) {
				if(bGrid[k][l] == -1) {
					pathFinder.closeSpace(k, l);
				}
			}
		}
		
		
		int color = 1;
		int minDistance = 10;
		
		// Move one crate of each combo as far away as possible, relaxing the distance each round
		do {
			
			for(int i = 0; i < horizontals.size(); i++) {
				
				int startX = horizontals.get(i).x;
				int startY = horizontals.get(i).y;
							
				int maxed = 0;
				int max = 0;
				// The strict comparison keeps the earliest of equal results, for example 6, 9, 9
				// picks the middle cell.
				for(int n = 0; n < 3; n++) {

					pathFinder.setStart(startX + n, startY);
					int dist = pathFinder.findMax();
					
					if(dist > max) {
						max = dist;
						maxed = n;
					}
				}
				
				// Restarts the finder at the chosen cell before getMaxPoint is read for the far
				// crate.
				pathFinder.setStart(startX + maxed, startY);
				
				if(max > minDistance) {
										
					switch(maxed) {
					
						case 0:
							bGrid[startX][startY] = 0;
							bGrid[startX + 1][startY] = color;
							bGrid[startX + 2][startY] = color;
							
							Point pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);
							pathFinder.openSpace(startX, startY);
						break;
					
						case 1:
							bGrid[startX][startY] = color;
							bGrid[startX + 1][startY] = 0;
							bGrid[startX + 2][startY] = color;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX + 1, startY);
						break;
	
						case 2:
							bGrid[startX][startY] = color;
							bGrid[startX + 1][startY] = color;
							bGrid[startX + 2][startY] = 0;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX + 2, startY);
						break;
										
					}
					
					// Colors cycle 1 to 6, so the seventh placed combo reuses color 1.
					color++;
					if(color > 6) {
						color = 1;
					}

					// Removing the combo keeps later, lower-threshold rounds from placing it
					// again.
					horizontals.remove(i);
					
				}
				
			}
		
			
			for(int i = 0; i < verticals.size(); i++) {
				
				int startX = verticals.get(i).x;
				int startY = verticals.get(i).y;
							 		
				int maxed = 0;
				int max = 0;
				for(int n = 0; n < 3; n++) {
					pathFinder.setStart(startX, startY + n);
					int dist = pathFinder.findMax();
					
					if(dist > max) {
						max = dist;
						maxed = n;
					}
				}
				
				pathFinder.setStart(startX, startY + maxed);
				
				if(max > minDistance) {
					
					switch(maxed) {
					
						case 0:
							bGrid[startX][startY] = 0;
							bGrid[startX][startY + 1] = color;
							bGrid[startX][startY + 2] = color;
							
							Point pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);
							pathFinder.openSpace(startX, startY);
						break;
					
						case 1:
							bGrid[startX][startY] = color;
							bGrid[startX][startY + 1] = 0;
							bGrid[startX][startY + 2] = color;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX, startY + 1);
						break;
	
						case 2:
							bGrid[startX][startY] = color;
							bGrid[startX][startY + 1] = color;
							bGrid[startX][startY + 2] = 0;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX, startY + 2);
						break;
										
					}
					
					color++;
					if(color > 6) {
						color = 1;
					}
					
					verticals.remove(i);
					
				}
								
			}
			
			minDistance--;
			
		} while((verticals.size() > 0 || horizontals.size() > 0) && minDistance > 0);
		
		// Only now is the built board copied into grid.
		for(int k = 0; k < SIZE; k++) {
			for(int l = 0; l< SIZE; l++) {
				grid[k][l] = bGrid[k][l];
			}
		}
		
	}
	
	/**
	 * Works like buildRandomLevel but first reserves two four-cell slots with start index 0-2,
	 * then seven three-cell slots. For a four-cell combo only its two inner cells can be emptied,
	 * so the far crate completes a run of four. The rounds stop once both three-cell lists are
	 * empty, so four-cell combos still unplaced then keep their -1 cells.
	 */
	public void buildRandomLevelFour() {
		
		int[][] bGrid = new int[SIZE][SIZE];		
		
		ArrayList<Point> verticals = new ArrayList<Point>();
		ArrayList<Point> horizontals = new ArrayList<Point>();
		ArrayList<Point> verticals3 = new ArrayList<Point>();
		ArrayList<Point> horizontals3 = new ArrayList<Point>();
		
		pathFinderClassic pathFinder = new pathFinderClassic();
		
		int comboIndex = 0;
		
		int comboCount = 2;
		int comboCount3 = 7;
		
		// Reserve free slots for four-in-a-row combos
		for(int i = 0; i < comboCount; i++) {
			
			boolean vertical = r.nextBoolean();
			
			int c = 0;
			boolean okay = true;
			if(vertical) {
												
				do  {
					
					comboIndex = r.nextInt(SIZE);
					int gIndex = r.nextInt(3);
					
					c++;
					if(c > 30) {
						okay = false;
					}
					
					if(okay && bGrid[comboIndex][gIndex] == 0 
						  && bGrid[comboIndex][gIndex + 1] == 0 
						  && bGrid[comboIndex][gIndex + 2] == 0
						  && bGrid[comboIndex][gIndex + 3] == 0) {
						verticals.add(new Point(comboIndex, gIndex));
						bGrid[comboIndex][gIndex] = -1;
						bGrid[comboIndex][gIndex + 1] = -1;
						bGrid[comboIndex][gIndex + 2] = -1;
						bGrid[comboIndex][gIndex + 3] = -1;
						break;
					}
					
				} while(okay);
				
			
			} else {

								
				do  {
					
					comboIndex = r.nextInt(3);
					int gIndex = r.nextInt(SIZE);
					
					c++;
					if(c > 10) {
						okay = false;
					}
					
					if(okay && bGrid[comboIndex][gIndex] == 0 
							  && bGrid[comboIndex + 1][gIndex] == 0 
							  && bGrid[comboIndex + 2][gIndex] == 0
							  && bGrid[comboIndex + 3][gIndex] == 0) {
						horizontals.add(new Point(comboIndex, gIndex));
						bGrid[comboIndex][gIndex] = -1;
						bGrid[comboIndex + 1][gIndex] = -1;
						bGrid[comboIndex + 2][gIndex] = -1;
						bGrid[comboIndex + 3][gIndex] = -1;
						break;
					}
					
				} while(okay);
				
			}
			
		}		
		
		// Reserve free slots for three-in-a-row combos
		for(int k = 0; k < comboCount3; k++) {
			
			boolean vertical = r.nextBoolean();
			
			int c = 0;
			boolean okay = true;
			if(vertical) {
												
				do  {
					
					comboIndex = r.nextInt(SIZE);
					int gIndex = r.nextInt(4);
					
					c++;
					if(c > 30) {
						okay = false;
					}
					
					if(okay && bGrid[comboIndex][gIndex] == 0 
						  && bGrid[comboIndex][gIndex + 1] == 0 
						  && bGrid[comboIndex][gIndex + 2] == 0) {
						verticals3.add(new Point(comboIndex, gIndex));
						bGrid[comboIndex][gIndex] = -1;
						bGrid[comboIndex][gIndex + 1] = -1;
						bGrid[comboIndex][gIndex + 2] = -1;
						break;
					}
					
				} while(okay);
				
			
			} else {

								
				do  {
					
					comboIndex = r.nextInt(4);
					int gIndex = r.nextInt(SIZE);
					
					c++;
					if(c > 10) {
						okay = false;
					}
					
					if(okay && bGrid[comboIndex][gIndex] == 0 
							  && bGrid[comboIndex + 1][gIndex] == 0 
							  && bGrid[comboIndex + 2][gIndex] == 0) {
						horizontals3.add(new Point(comboIndex, gIndex));
						bGrid[comboIndex][gIndex] = -1;
						bGrid[comboIndex + 1][gIndex] = -1;
						bGrid[comboIndex + 2][gIndex] = -1;
						break;
					}
					
				} while(okay);
				
			}
			
		}		
		
		for(int k = 0; k < SIZE; k++) {
			for(int l = 0; l< SIZE; l++) {
				if(bGrid[k][l] == -1) {
					pathFinder.closeSpace(k, l);
				}
			}
		}
		
		
		int color = 1;
		int minDistance = 10;
		
		do {
			
			for(int i = 0; i < horizontals.size(); i++) {
				
				int startX = horizontals.get(i).x;
				int startY = horizontals.get(i).y;
							
				int maxed = 0;
				int max = 0;
				// Only offsets 1 and 2 are tried, so the emptied cell is never at either end of
				// the four.
				for(int n = 1; n <= 2; n++) {

					pathFinder.setStart(startX + n, startY);
					int dist = pathFinder.findMax();
					
					if(dist > max) {
						max = dist;
						maxed = n;
					}
				}
				
				pathFinder.setStart(startX + maxed, startY);
				
				if(max > minDistance) {
										
					switch(maxed) {
					
						case 1:
							bGrid[startX][startY] = color;
							bGrid[startX + 1][startY] = 0;
							bGrid[startX + 2][startY] = color;
							bGrid[startX + 3][startY] = color;
							
							Point pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX + 1, startY);
						break;
	
						case 2:
							bGrid[startX][startY] = color;
							bGrid[startX + 1][startY] = color;
							bGrid[startX + 2][startY] = 0;
							bGrid[startX + 3][startY] = color;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX + 2, startY);
						break;
										
					}
					
					color++;
					if(color > 6) {
						color = 1;
					}

					horizontals.remove(i);
					
				}
				
			}
		
			
			for(int i = 0; i < verticals.size(); i++) {
				
				int startX = verticals.get(i).x;
				int startY = verticals.get(i).y;
							 		
				int maxed = 0;
				int max = 0;
				for(int n = 1; n <= 2; n++) {
					pathFinder.setStart(startX, startY + n);
					int dist = pathFinder.findMax();
					
					if(dist > max) {
						max = dist;
						maxed = n;
					}
				}
				
				pathFinder.setStart(startX, startY + maxed);
				
				if(max > minDistance) {
					
					switch(maxed) {
					
						case 1:
							bGrid[startX][startY] = color;
							bGrid[startX][startY + 1] = 0;
							bGrid[startX][startY + 2] = color;
							bGrid[startX][startY + 3] = color;
							
							Point pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX, startY + 1);
						break;
	
						case 2:
							bGrid[startX][startY] = color;
							bGrid[startX][startY + 1] = color;
							bGrid[startX][startY + 2] = 0;
							bGrid[startX][startY + 3] = color;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX, startY + 2);
						break;
										
					}
					
					color++;
					if(color > 6) {
						color = 1;
					}
					
					verticals.remove(i);
					
				}
								
			}
			
			
			
			for(int i = 0; i < horizontals3.size(); i++) {
				
				int startX = horizontals3.get(i).x;
				int startY = horizontals3.get(i).y;
							
				int maxed = 0;
				int max = 0;
				for(int n = 0; n < 3; n++) {

					pathFinder.setStart(startX + n, startY);
					int dist = pathFinder.findMax();
					
					if(dist > max) {
						max = dist;
						maxed = n;
					}
				}
				
				pathFinder.setStart(startX + maxed, startY);
				
				if(max > minDistance) {
										
					switch(maxed) {
					
						case 0:
							bGrid[startX][startY] = 0;
							bGrid[startX + 1][startY] = color;
							bGrid[startX + 2][startY] = color;
							
							Point pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);
							pathFinder.openSpace(startX, startY);
						break;
					
						case 1:
							bGrid[startX][startY] = color;
							bGrid[startX + 1][startY] = 0;
							bGrid[startX + 2][startY] = color;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX + 1, startY);
						break;
	
						case 2:
							bGrid[startX][startY] = color;
							bGrid[startX + 1][startY] = color;
							bGrid[startX + 2][startY] = 0;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX + 2, startY);
						break;
										
					}
					
					color++;
					if(color > 6) {
						color = 1;
					}

					horizontals3.remove(i);
					
				}
				
			}
		
			
			for(int i = 0; i < verticals3.size(); i++) {
				
				int startX = verticals3.get(i).x;
				int startY = verticals3.get(i).y;
							 		
				int maxed = 0;
				int max = 0;
				for(int n = 0; n < 3; n++) {
					pathFinder.setStart(startX, startY + n);
					int dist = pathFinder.findMax();
					
					if(dist > max) {
						max = dist;
						maxed = n;
					}
				}
				
				pathFinder.setStart(startX, startY + maxed);
				
				if(max > minDistance) {
					
					switch(maxed) {
					
						case 0:
							bGrid[startX][startY] = 0;
							bGrid[startX][startY + 1] = color;
							bGrid[startX][startY + 2] = color;
							
							Point pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);
							pathFinder.openSpace(startX, startY);
						break;
					
						case 1:
							bGrid[startX][startY] = color;
							bGrid[startX][startY + 1] = 0;
							bGrid[startX][startY + 2] = color;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX, startY + 1);
						break;
	
						case 2:
							bGrid[startX][startY] = color;
							bGrid[startX][startY + 1] = color;
							bGrid[startX][startY + 2] = 0;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX, startY + 2);
						break;
										
					}
					
					color++;
					if(color > 6) {
						color = 1;
					}
					
					verticals3.remove(i);
					
				}
								
			}
			
			minDistance--;
			
		} while((verticals3.size() > 0 || horizontals3.size() > 0) && minDistance > 0);
		
		for(int k = 0; k < SIZE; k++) {
			for(int l = 0; l< SIZE; l++) {
				grid[k][l] = bGrid[k][l];
			}
		}
		
	}
	

	
	/**
	 * Places 1 to 3 pairs of electric blocks (100), then builds three-crate combos around them the
	 * same way buildRandomLevel does. Electric cells are already non-zero, so combo slots avoid
	 * them, and they are closed in the local finder.
	 */
	public void buildElectric() {
						
		int[][] bGrid = new int[SIZE][SIZE];
				
		pathFinderClassic pathFinder = new pathFinderClassic();	
		
		int eCount = r.nextInt(3) + 1;
		
		// Place pairs of electric blocks on the same column or row
		for(int i = 0; i < eCount; i++) {
			
			boolean eVert = r.nextBoolean();
			
			if(eVert) {
				int x = 0;
				int yStart;
				int yEnd;
				
				do {
					x = r.nextInt(SIZE);					
					// yStart is 0-2 and yEnd is drawn from yStart + 1 up to 6. For example, yStart
					// 2 gives nextInt(4) + 3, a row from 3 to 6. The pair always shares the
					// column, with at least one cell between its ends only when the draw allows
					// it.
					yStart = r.nextInt(3);
					yEnd = r.nextInt(SIZE - yStart - 1) + yStart + 1;
					
					if(bGrid[x][yStart] == 0 && bGrid[x][yEnd] == 0) {
						break;
					}
				} while(true);
									
				
				bGrid[x][yStart] = 100;
				bGrid[x][yEnd] = 100;				
				
				pathFinder.closeSpace(x, yStart);
				pathFinder.closeSpace(x, yEnd);
				
				
			} else {
				
				int y;
				int xStart = 0;
				int xEnd = 0;
				
				do {
					y = r.nextInt(SIZE);					
					xStart = r.nextInt(3);
					// The horizontal pair uses the same rule along a row: xStart 0-2 and xEnd
					// anywhere after it up to column 6.
					xEnd = r.nextInt(SIZE - xStart - 1) + xStart + 1;
					
					if(bGrid[xStart][y] == 0 && bGrid[xEnd][y] == 0) {
						break;
					}
				} while(true);
									
				
				bGrid[xStart][y] = 100;
				bGrid[xEnd][y] = 100;				
				
				pathFinder.closeSpace(xStart, y);
				pathFinder.closeSpace(xEnd, y);
				
			}
			
		}
		
		ArrayList<Point> verticals = new ArrayList<Point>();
		ArrayList<Point> horizontals = new ArrayList<Point>();
		
		int comboIndex = 0;
		
		int comboCount = 10;
		
		for(int i = 0; i < comboCount; i++) {
			
			boolean vertical = r.nextBoolean();
			
			int c = 0;
			boolean okay = true;
			if(vertical) {
												
				do  {
					
					comboIndex = r.nextInt(SIZE);
					int gIndex = r.nextInt(4);
					
					c++;
					if(c > 30) {
						okay = false;
					}
					
					if(okay && bGrid[comboIndex][gIndex] == 0 
						  && bGrid[comboIndex][gIndex + 1] == 0 
						  && bGrid[comboIndex][gIndex + 2] == 0) {
						verticals.add(new Point(comboIndex, gIndex));
						bGrid[comboIndex][gIndex] = -1;
						bGrid[comboIndex][gIndex + 1] = -1;
						bGrid[comboIndex][gIndex + 2] = -1;
						break;
					}
					
				} while(okay);
				
			
			} else {

								
				do  {
					
					comboIndex = r.nextInt(4);
					int gIndex = r.nextInt(SIZE);
					
					c++;
					if(c > 10) {
						okay = false;
					}
					
					if(okay && bGrid[comboIndex][gIndex] == 0 
							  && bGrid[comboIndex + 1][gIndex] == 0 
							  && bGrid[comboIndex + 2][gIndex] == 0) {
						horizontals.add(new Point(comboIndex, gIndex));
						bGrid[comboIndex][gIndex] = -1;
						bGrid[comboIndex + 1][gIndex] = -1;
						bGrid[comboIndex + 2][gIndex] = -1;
						break;
					}
					
				} while(okay);
				
			}
			
		}		
		
		// Closes the combo slots as well, so the distance search routes around both combos and
		// electric blocks.
		for(int k = 0; k < SIZE; k++) {
			for(int l = 0; l< SIZE; l++) {
				if(bGrid[k][l] == -1) {
					pathFinder.closeSpace(k, l);
				}
			}
		}
		
		
		int color = 1;
		int minDistance = 10;
		
		do {
			
			for(int i = 0; i < horizontals.size(); i++) {
				
				int startX = horizontals.get(i).x;
				int startY = horizontals.get(i).y;
							
				int maxed = 0;
				int max = 0;
				for(int n = 0; n < 3; n++) {

					pathFinder.setStart(startX + n, startY);
					int dist = pathFinder.findMax();
					
					if(dist > max) {
						max = dist;
						maxed = n;
					}
				}
				
				pathFinder.setStart(startX + maxed, startY);
				
				if(max > minDistance) {
										
					switch(maxed) {
					
						case 0:
							bGrid[startX][startY] = 0;
							bGrid[startX + 1][startY] = color;
							bGrid[startX + 2][startY] = color;
							
							Point pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);
							pathFinder.openSpace(startX, startY);
						break;
					
						case 1:
							bGrid[startX][startY] = color;
							bGrid[startX + 1][startY] = 0;
							bGrid[startX + 2][startY] = color;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX + 1, startY);
						break;
	
						case 2:
							bGrid[startX][startY] = color;
							bGrid[startX + 1][startY] = color;
							bGrid[startX + 2][startY] = 0;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX + 2, startY);
						break;
										
					}
					
					color++;
					if(color > 6) {
						color = 1;
					}

					horizontals.remove(i);
					
				}
				
			}
		
			
			for(int i = 0; i < verticals.size(); i++) {
				
				int startX = verticals.get(i).x;
				int startY = verticals.get(i).y;
							 		
				int maxed = 0;
				int max = 0;
				for(int n = 0; n < 3; n++) {
					pathFinder.setStart(startX, startY + n);
					int dist = pathFinder.findMax();
					
					if(dist > max) {
						max = dist;
						maxed = n;
					}
				}
				
				pathFinder.setStart(startX, startY + maxed);
				
				if(max > minDistance) {
					
					switch(maxed) {
					
						case 0:
							bGrid[startX][startY] = 0;
							bGrid[startX][startY + 1] = color;
							bGrid[startX][startY + 2] = color;
							
							Point pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);
							pathFinder.openSpace(startX, startY);
						break;
					
						case 1:
							bGrid[startX][startY] = color;
							bGrid[startX][startY + 1] = 0;
							bGrid[startX][startY + 2] = color;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX, startY + 1);
						break;
	
						case 2:
							bGrid[startX][startY] = color;
							bGrid[startX][startY + 1] = color;
							bGrid[startX][startY + 2] = 0;
							
							pos = pathFinder.getMaxPoint();
							bGrid[pos.x][pos.y] = color;
							pathFinder.closeSpace(pos.x, pos.y);	
							pathFinder.openSpace(startX, startY + 2);
						break;
										
					}
					
					color++;
					if(color > 6) {
						color = 1;
					}
					
					verticals.remove(i);
					
				}
								
			}
			
			minDistance--;
			
		} while((verticals.size() > 0 || horizontals.size() > 0) && minDistance > 0);
		
		// The finished board, electric blocks included, is copied into grid in one pass.
		for(int k = 0; k < SIZE; k++) {
			for(int l = 0; l< SIZE; l++) {
				grid[k][l] = bGrid[k][l];
			}
		}
									
		
	}

}
