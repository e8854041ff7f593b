package com.garvonex.boxslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.Point;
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
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 
 * Main game class where everything takes place behind the scenes.
 * Thread is used as the main game loop to constantly redraw the canvas and recalculate movements 
 * as well as draw the path when a piece is moving. 
 * 
 * Most image size calculation is done in here as it depends on the screen size of the phone, so 
 * graphics will be scaled appropriately.
 * The game sends a message back to the handler to update the UI with the new score. 
 * 
 * Implemented:
 * pathfinderClassic to allow movement around obstacles - used in moving pieces as well as drawing the path 
 * 
 * SoundPool - for sound effects during game play
 *
 */
public class PuzzleScreenUser extends SurfaceView implements Runnable{
	
	
	Handler handler;	// used to send messages to the UI (score etc.)
	int width;			// width of the canvas
	
	Levels levels = new Levels();
	float volume = 0F;						// used to save current volume for sound effects
	boolean playing = true;					// true while the player can make moves
	int baseScore = 0;						// score used for the current match - can get a combo for multiple crates matched/exploded
	boolean moving = false;					// true when a crate is moving - prevents more than 1 crate from being moved
	int moveToX = -1;						// the x for the box to move to - used when moving the crate
	int moveToY = -1;						// the y for where the box is moving to - used when moving the crate
	int lastX = -1;
	int lastY = -1;
	long sleepTime;							// drawing is skipped until the system time passes this value
	int frame = 0;
	SurfaceHolder surfaceHolder;			// holds the surface and allows us to lock/unlock the canvas for drawing
	final int LEVELS = 10;
	int current = 0;				// Keeps track of the current step along our path when moving. (what step of the way are we?)
	private Paint paint = new Paint();				// Used to draw squares etc.
	ColorFilter filter;
	int magicColor = 1;
	int healAni = 10;						// Used to run the heal box animation
	int boomAni = 5;						// Used to run the explosion box animation
	ArrayList <int[]> heal = new ArrayList <int[]>();		// An arraylist of the heal boxes for animation
	ArrayList <int[]> boom = new ArrayList <int[]>();		// An arraylist of the exploding boxes for animation
	ArrayList <int[]> electricBlock = new ArrayList <int[]>();
	Random r = new Random();

	Thread thread;	
	List <Vertex> path;

	volatile boolean running = true;		//game is currently running
	boolean over = false; 
	
	public static final int SOUND_EXPLOSION = 1;
	public static final int SOUND_HEAL = 2;
	public static final int SOUND_CLICK1 = 3;
	public static final int SOUND_CLICK2 = 4;
	public static final int SOUND_WIN = 5;
	public static final int SOUND_LOSE = 6;
	public static final int SOUND_RESET = 7;
	public static final int SOUND_UNDO = 8;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	public PuzzleScreenUser(Context context) 
	{ 
		super(context);
		surfaceHolder = getHolder();
		init();
	}
	public PuzzleScreenUser(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		surfaceHolder = getHolder();
		init();
	}

	public PuzzleScreenUser(Context context, AttributeSet attrs, int defStyle) 
	{ 
		super(context, attrs, defStyle); 
		surfaceHolder = getHolder();
		init();
	}
	
	public void init()
	{
		initSounds();
	}

	/**
	 * Each bitmap is replaced by its scaled copy, so this must run only once; first is cleared
	 * here. It runs on the first frame because the measured width is only known after layout.
	 */
	private void initBmps()
	{
		int gap = width / SIZE;
		tile = Bitmap.createScaledBitmap(tile, gap, gap, false);
		broken = Bitmap.createScaledBitmap(broken, gap, gap, false);

		eblock = Bitmap.createScaledBitmap(eblock, gap, gap, false);
		crate = Bitmap.createScaledBitmap(crate, gap, gap, false);
		bomb = Bitmap.createScaledBitmap(bomb, gap, gap, false);
		mcrate = Bitmap.createScaledBitmap(mcrate, gap, gap, false);
		hcrate = Bitmap.createScaledBitmap(hcrate, gap, gap, false);
		healing = Bitmap.createScaledBitmap(healing, gap/3, gap/3, false);
		explosion = Bitmap.createScaledBitmap(explosion, gap/3, gap/3, false);
		scrate = Bitmap.createScaledBitmap(scrate, gap, gap, false);
		
		first = false;
	}

	/**
	 * Set the size of the view
	 */
	@Override 
	protected void onMeasure(int widthMeasureSpecs, int heightMeasureSpecs) 
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpecs);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpecs);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpecs);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpecs);
		final int chosenWidth = chooseDimension(widthMode, widthSize);
		final int chosenHeight = chooseDimension(heightMode, heightSize);
		// The view is square at the smaller side. An unspecified mode falls back to 300 px.
		final int chosenDimension = Math.min(chosenWidth, chosenHeight);
		setMeasuredDimension(chosenDimension, chosenDimension);
	}

	private int chooseDimension(int mode, int size) 
	{
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else { // (mode == MeasureSpec.UNSPECIFIED)
			return getPreferredSize();
		}
	}
	private int getPreferredSize() 
	{
		return 300;
	}

	/**
	 * Fills the background with a dark brown colour.
	 */
	private void drawBG(Canvas canvas)
	{
		canvas.drawColor(Color.argb(255, 14,8,0)); // fill the background
	}
	
	private void drawPath(Canvas canvas)
	{
		Paint tmpP = new Paint();
		tmpP.setColor(Color.CYAN);
		tmpP.setAlpha(50);
		int gap = width / SIZE;

		if (path != null)
		{
			for (int i = 0; i < path.size(); i++)
			{
				// Vertex names hold x as the character at index 1 and y at index 2, one digit
				// each. This parsing only works while SIZE stays at 10 or below.
				int x = Integer.parseInt(path.get(i).name.substring(1,2));	// Get the current x in the path
				int y = Integer.parseInt(path.get(i).name.substring(2,3));	// Get the current y in the path
				canvas.drawRect(x*gap, y*gap, (x+1)*gap, (y+1)*gap, tmpP);	// colour in the box
			}
		}
	}
	
	Bitmap tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
	Bitmap broken = BitmapFactory.decodeResource(getResources(), R.drawable.brokentile);
	Bitmap bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb2);
	Bitmap crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
	Bitmap scrate = BitmapFactory.decodeResource(getResources(), R.drawable.starcrate);
	Bitmap mcrate = BitmapFactory.decodeResource(getResources(), R.drawable.magiccrate);
	Bitmap hcrate = BitmapFactory.decodeResource(getResources(), R.drawable.healcrate);
	Bitmap eblock = BitmapFactory.decodeResource(getResources(), R.drawable.electric1);
	Bitmap healing = BitmapFactory.decodeResource(getResources(), R.drawable.healing);
	Bitmap explosion = BitmapFactory.decodeResource(getResources(), R.drawable.explosion);
	boolean first = true;
	/**
	 * Cell codes: 0 empty, -1 broken, 1-6 crates by colour, 11-16 star crates, 7 bomb, values
	 * ending in 8 healing, ending in 9 magic, 100 electric. Exact values are tested before the %
	 * 10 checks. In Java -1 % 10 is -1, so broken tiles never reach those branches.
	 */
	private void drawSquares(Canvas canvas)
	{
		int gap = width / SIZE;
		Paint tmpP = new Paint();
		tmpP.setAntiAlias(true);

		
		for (int i = 0; i < grid.length; i++)
		{
			for (int j = 0; j < grid.length; j++)
			{
				if (grid[i][j] == 100)
				{
					tmpP.setColorFilter(null);
					canvas.drawBitmap(tile,gap*i, gap*j, tmpP);
					canvas.drawBitmap(eblock,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == 0)
				{
					tmpP.setColorFilter(null);
					canvas.drawBitmap(tile,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == 1)
				{
					filter = new PorterDuffColorFilter(Color.RED,PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(crate,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == 11)
				{
					filter = new PorterDuffColorFilter(Color.RED,PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(scrate,gap*i,gap*j,tmpP);

				}
				else if (grid[i][j] == 2)
				{
					filter = new PorterDuffColorFilter(Color.YELLOW,PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(crate,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == 12)
				{
					filter = new PorterDuffColorFilter(Color.YELLOW,PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(scrate,gap*i,gap*j,tmpP);

				}
				else if (grid[i][j] == 3)
				{
					filter = new PorterDuffColorFilter(Color.GREEN,PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(crate,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == 13)
				{
					filter = new PorterDuffColorFilter(Color.GREEN,PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(scrate,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == 4)
				{
					
					filter = new PorterDuffColorFilter(Color.MAGENTA,PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(crate,gap*i,gap*j,tmpP);

				}
				else if (grid[i][j] == 14)
				{
					
					filter = new PorterDuffColorFilter(Color.MAGENTA,PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(scrate,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == 5)
				{
					
					filter = new PorterDuffColorFilter(Color.argb(255, 0, 100, 255),PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(crate,gap*i,gap*j,tmpP);

				}
				else if (grid[i][j] == 15)
				{
					filter = new PorterDuffColorFilter(Color.argb(255, 0, 100, 255),PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(scrate,gap*i,gap*j,tmpP);

				}
				else if (grid[i][j] == 6)
				{
					
					filter = new PorterDuffColorFilter(Color.argb(255, 255, 153, 0),PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(crate,gap*i,gap*j,tmpP);

				}
				else if (grid[i][j] == 16)
				{
					filter = new PorterDuffColorFilter(Color.argb(255, 255, 153, 0),PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(scrate,gap*i,gap*j,tmpP);

				}
				else if (grid[i][j]%10 == 8)	// healing crate
				{
					filter = new PorterDuffColorFilter(Color.argb(255, 153, 102, 0),PorterDuff.Mode.DARKEN);
					tmpP.setColorFilter(filter);
					canvas.drawBitmap(hcrate,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j]%10 == 9)	// magic crate
				{
					tmpP.setColorFilter(null);
					canvas.drawBitmap(mcrate,gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == 7)	// bomb
				{
					tmpP.setColorFilter(null);
					canvas.drawBitmap(tile,gap*i,gap*j,tmpP);
					canvas.drawBitmap(bomb, gap*i,gap*j,tmpP);
				}
				else if (grid[i][j] == -1)
				{
					tmpP.setColorFilter(null);
					canvas.drawBitmap(broken, gap*i,gap*j,tmpP);
				}
				tmpP.setColorFilter(null);
				if (i == selectedX && j == selectedY) // mark the selected crate
				{
					tmpP.setColor(Color.CYAN);
					tmpP.setAlpha(75);
					canvas.drawCircle(gap*i + (gap/2), gap*j+ (gap/2), gap/5, tmpP);

					tmpP.setAlpha(255);
				}
				// possibleMoves is filled in touch() when a crate is selected.
				if (possibleMoves[i][j]) // mark the reachable empty spaces
				{
					tmpP.setAlpha(100);

					tmpP.setColor(Color.CYAN);
					
					canvas.drawCircle(gap*i + (gap/2), gap*j+ (gap/2), gap/15, tmpP);
					tmpP.setAlpha(255);

				}
			}
		}
	}
	
	private void drawGrid(Canvas canvas)
	{
		Paint tmpP = new Paint();
		
		// Three passes from thick to thin stroke layer the cell border.
		tmpP.setStrokeWidth(7);
		tmpP.setStyle(Paint.Style.STROKE);;
		int gap = width / SIZE;

		tmpP.setColor(Color.argb(255, 175, 95, 0));	

		for (int x = 0; x < grid.length; x++)
		{
			for (int y = 0; y < grid.length; y++)
			{
				if (grid[x][y] != -1)
				{
					canvas.drawRect(gap*x, gap*y, (x+1)*gap, (y+1)*gap, tmpP);	// draw a square
				}
				else
					canvas.drawRect(gap*x, gap*y, (x+1)*gap, (y+1)*gap, tmpP);	// draw a square

			}
		}
		tmpP.setStrokeWidth(3);

		tmpP.setColor(Color.argb(255, 255, 130, 0));	

		for (int x = 0; x < grid.length; x++)
		{
			for (int y = 0; y < grid.length; y++)
			{
				canvas.drawRect(gap*x, gap*y, (x+1)*gap, (y+1)*gap, tmpP);	// draw a square
			}
		}
		tmpP.setStrokeWidth(1);
		tmpP.setColor(Color.BLACK);

		for (int x = 0; x < grid.length; x++)
		{
			for (int y = 0; y < grid.length; y++)
			{
				canvas.drawRect(gap*x, gap*y, (x+1)*gap, (y+1)*gap, tmpP);	// draw a square
			}
		}		
	}
	
	private void move()
	{
		// Incremented before use, so index 0 (the crate's start cell) is skipped. Each tick moves
		// the crate one cell along the path. Past the end the move finishes and checkGame runs. A
		// null path just stops the move without a check.
		current++;
		
		if (path == null)
		{
			moving = false;
		}
		else
		{
			int nextX = -1;
			int nextY = -1;
			if (current < path.size())
			{
				nextX = Integer.parseInt(path.get(current).name.substring(1,2));
				nextY = Integer.parseInt(path.get(current).name.substring(2,3));
			}
			
			if (nextX != -1 && nextY != -1)
			{
			grid[nextX][nextY] = grid[selectedX][selectedY];
			grid[selectedX][selectedY] = 0;
			selectedX = nextX;
			selectedY = nextY;
			}
			else
			{
				selectedX = -1;
				selectedY = -1;
				checkGame();
				frame = 0;
				current = 0;
				path.clear();
				moving = false;
			}
		}
	}
	
	public void checkGame()
	{
			int score = 0;
			boolean goodMove = false;
			int [][] newGrid;
			// Changes go into a copy so that both scans read the board as it was after the move.
			// Clearing a row first cannot hide a column that crosses it.
			int [][] tmp = new int[SIZE][SIZE];
			for (int i = 0; i < grid.length; i++)
			{
				for (int j = 0; j < grid.length; j++)
				{
					tmp[i][j] = grid[i][j];
				}
			}
			
			// The crate just moved now sits at the target. Only an exact 8 heals: the crate
			// vanishes and repairs broken tiles on its four sides.
			if (grid[moveToX][moveToY] == 8) //Healing Crate
			{
				goodMove = true;
				tmp[moveToX][moveToY] = 0;
				pathFinder.openSpace(moveToX, moveToY);
				if (moveToX > 0 && grid[moveToX-1][moveToY] == -1)
				{
					tmp[moveToX-1][moveToY] = 0;
					pathFinder.openSpace(moveToX-1, moveToY);
					heal.add(new int[] {moveToX-1,moveToY});
				}
				if (moveToY > 0 && grid[moveToX][moveToY-1] == -1)
				{
					tmp[moveToX][moveToY-1] = 0;
					pathFinder.openSpace(moveToX, moveToY-1);
					heal.add(new int[] {moveToX,moveToY-1});
				}
				// 6 is SIZE - 1, the last index.
				if (moveToX < 6 && grid[moveToX+1][moveToY] == -1)
				{
					tmp[moveToX+1][moveToY] = 0;
					pathFinder.openSpace(moveToX+1, moveToY);
					heal.add(new int[] {moveToX+1,moveToY});
				}
				if (moveToY < 6 && grid[moveToX][moveToY+1] == -1)
				{
					tmp[moveToX][moveToY+1] = 0;
					pathFinder.openSpace(moveToX, moveToY+1);
					heal.add(new int[] {moveToX,moveToY+1});
				}
			}
			else if (grid[moveToX][moveToY] == 7) // Bomb hit
			{
				// A moved bomb leaves a broken tile. Each neighbour inside the board toggles: an
				// empty tile breaks, and anything else except a broken tile (electric blocks
				// included) is cleared to empty.
				goodMove = true;
				tmp[moveToX][moveToY] = -1;
				boom.add(new int[] {moveToX,moveToY});
				if (moveToX > 0)
				{
					if (grid[moveToX-1][moveToY] == 0) // space was empty
					{
						tmp[moveToX-1][moveToY] = -1;
						pathFinder.closeSpace(moveToX-1, moveToY);
					}				
					else if (grid[moveToX-1][moveToY] != -1) // space was a box or on fire
					{
						tmp[moveToX-1][moveToY] = 0;
						pathFinder.openSpace(moveToX-1, moveToY);
					}
					boom.add(new int[] {moveToX-1,moveToY});
	
				}
				if (moveToY > 0)
				{
					if (grid[moveToX][moveToY-1] == 0) // space was empty
					{
						tmp[moveToX][moveToY-1] = -1;
						pathFinder.closeSpace(moveToX, moveToY-1);
					}				
					else if (grid[moveToX][moveToY-1] != -1) // space was a box or on fire
					{
						tmp[moveToX][moveToY-1] = 0;
						pathFinder.openSpace(moveToX, moveToY-1);
					}
					boom.add(new int[] {moveToX,moveToY-1});
	
				}
				if (moveToX < 6)
				{
					if (grid[moveToX+1][moveToY] == 0) // space was empty
					{
						tmp[moveToX+1][moveToY] = -1;
						pathFinder.closeSpace(moveToX+1, moveToY);
					}				
					else if (grid[moveToX+1][moveToY] != -1) // space was a box or on fire
					{
						tmp[moveToX+1][moveToY] = 0;
						pathFinder.openSpace(moveToX+1, moveToY);
					}
					boom.add(new int[] {moveToX+1,moveToY});
					
				}
				if (moveToY < 6)
				{
					if (grid[moveToX][moveToY+1] == 0) // space was empty
					{
						tmp[moveToX][moveToY+1] = -1;
						pathFinder.closeSpace(moveToX, moveToY+1);
					}				
					else if (grid[moveToX][moveToY+1] != -1) // space was a box or on fire
					{
						tmp[moveToX][moveToY+1] = 0;
						pathFinder.openSpace(moveToX, moveToY+1);
					}
					boom.add(new int[] {moveToX,moveToY+1});
					
				}
				
			}
			else
			{
				int x;
				// Stops two short so i+1 and i+2 stay in range. A run matches when three cells
				// share a colour (value % 10), or when a magic crate (9) stands in for one of
				// them. For example, 3, 9, 3 and 9, 13, 3 both match.
				for (int i = 0; i < grid.length-2; i++)
				{
					for (int j = 0; j < grid.length; j++)
					{
						if (grid[i][j] != 0 && grid[i][j] != 7 && // Box
								grid[i][j] < 100 && grid[i][j] != -1)
						{
						if ((grid[i][j]%10==grid[i+1][j]%10 && grid[i][j]%10==grid[i+2][j]%10)
								|| ((grid[i][j]%10==grid[i+2][j]%10) && (grid[i+1][j]%10 == 9))
								|| ((grid[i][j]%10==grid[i+1][j]%10) && (grid[i+2][j]%10 == 9))
								|| ((grid[i][j]%10==9) && grid[i+1][j] != 0 && 
										grid[i+1][j] != -1 && (grid[i+1][j]%10==grid[i+2][j]%10)))
						{
							goodMove = true;
							int color = grid[i][j]%10;
							x = i;
							// a magic crate takes the colour of the crate next to it
							if (color == 9)
							{
								color = grid[i+1][j]%10;
							}
							// The run extends past three through every same-coloured or magic
							// crate. Each removed cell adds one to score.
							do
							{
								// A cell already cleared by an earlier run is not counted again.
								if (tmp[x][j] == grid[x][j])
									score++;
								// A tens digit of 0 (plain or magic crate) leaves a broken tile.
								// Star crates (11-16) leave an empty, walkable tile.
								if (grid[x][j]/10 == 0)
								{
									pointsGrid[x][j] = 100;
									tmp[x][j] = -1;
									boom.add(new int[] {x,j});
									pathFinder.closeSpace(x, j);
								}
								else
								{
									boom.add(new int[] {x,j});
									pointsGrid[x][j] = 100;
									tmp[x][j] = 0;
									pathFinder.openSpace(x, j);
						
								}
	
								x++;
							}
							while (x < grid.length && (grid[x][j]%10 == color || grid[x][j]%10==9));
						}
					}
					}
				}
				for (int i = 0; i < grid.length; i++)
				{
					for (int j = 0; j < grid.length-2; j++)
					{
						if (grid[i][j] != 0 && grid[i][j] != 7 &&  grid[i][j] < 100
								&& grid[i][j] != -1) // don't check for 7 or empty spaces
						{
							if ((grid[i][j]%10==grid[i][j+1]%10 && grid[i][j]%10==grid[i][j+2]%10)
								|| ((grid[i][j]%10==grid[i][j+2]%10) && (grid[i][j+1]%10 == 9))
								|| ((grid[i][j]%10==grid[i][j+1]%10) && (grid[i][j+2]%10 == 9))
								|| ((grid[i][j]%10==9) && grid[i][j+1] != 0 && 
										grid[i][j+1] != -1 && (grid[i][j+1]%10==grid[i][j+2]%10)))
						{
							goodMove = true;
							int color = grid[i][j]%10;
							x = j;
							// a magic crate takes the colour of the crate next to it
							if (color == 9)
							{
								color = grid[i][j+1]%10;
							}
							do
							{
								// A cell already cleared by an earlier run is not counted again.
								if (tmp[i][x] == grid[i][x])
									score++;
								
								if (grid[i][x]/10 == 0)
								{
									tmp[i][x] = -1;
									pointsGrid[i][x] = 100; 
									boom.add(new int[] {i,x});
									pathFinder.closeSpace(i, x);
								}
								else
								{
									boom.add(new int[] {i,x});
									tmp[i][x] = 0;
									pointsGrid[i][x] = 100; 
									pathFinder.openSpace(i, x);
								}

								x++;
							}
							while (x < grid.length && (grid[i][x]%10 == color || grid[i][x]%10==9));
						}
					}
					}
				}
				
				
			}
			newGrid = tmp;
			
			for (int i = 0; i < grid.length; i++)
			{
				for (int j= 0; j < grid.length; j++)
				{
					grid[i][j] = newGrid[i][j];
				}
			}
			
			if (goodMove)
			{
				int count = score;
				score += baseScore;
				
				baseScore++;
				if (path != null && path.size() > 0)
				{
					path.clear();
				}
				
				// Handler codes used here: 1 score, 3 won (arg2 is the next level number), 5 lost,
				// 8 move made.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				// Points are (cells + baseScore) * cells, and baseScore grows by one per
				// consecutive good move. Three cells then three more give 9, then 12. Heal and
				// bomb moves clear no counted cells, so they send 0 but still grow the chain.
				msg.arg1 = score*count;
				handler.sendMessage(msg);
				if ((heal.size() == 0) && (boom.size() == 0)) // pause briefly when there is no animation to show
					sleep(500);
				
				// At this point, boxes have been removed if we made a match or have been blown up	
				
				int c = 0;
				for (int i = 0; i < grid.length; i++)
				{
					for (int j = 0; j < SIZE; j++)
					{
						if (grid[i][j] == 0 || grid[i][j] == -1 || grid[i][j] == 100) // empty spot or fire or electric
							c++;
					}
				}
				updateElectric();
				// 49 is SIZE * SIZE. The level is won once every cell is empty, broken or
				// electric.
				if (c == 49)
				{					
					gameOver();
				}

			}
			else
			{
				// A move that neither matches nor triggers a bomb or healing crate ends the game
				// as lost and resets the combo chain.
				baseScore = 0;
				sleep(150);
				lose();
				playing = false;
				// Send a message to the UI
				Message msg = handler.obtainMessage();
				msg.what = 5;
				handler.sendMessage(msg);
			}
	}
	
	
	/**
	 * This method finds the grid reference for where we have clicked on screen and then changes the array appropriately. 
	 */
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		
		int action = event.getAction();
	     switch (action) {
	          case MotionEvent.ACTION_DOWN:
	                float x = event.getX();
	                float y = event.getY();
	                if (!moving && playing)
	                	touch(x,y);
	            break;
	          case MotionEvent.ACTION_UP:
	            break;
	        case MotionEvent.ACTION_MOVE:
	            x = event.getX();
	            y = event.getY();
	            break;

	    }
		return (true);
	}
	
	/**
	 * Once the screen has been touched, this method finds the touched crate in the grid and moves it if it is an empty grid point
	 * @param x the screen coordinate that has been touched
	 * @param y the screen coordinate that has been touched
	 */
	private void touch(float x, float y)
	{		
		int i = 0;
		int j = 0;
		
		for (i = 0; i < grid.length; i++)
		{
			for (j = 0; j < grid.length; j++)
			{
				pointsGrid[i][j] = 0;
			}
		}
		// Calculate the grid reference
		i = 0;
		j = 0;
		// width is a multiple of 7, so this division is exact. A touch on a boundary belongs to
		// the cell left of or above it. Touches past the last boundary (the view can be up to 6 px
		// wider than width) are clamped to index 6. With gap 154, x = 200 gives column 1.
		int gap = (int)Math.round((double) width/grid.length); // find the square width of each point
		float gaps = gap;
		while (x > gaps)	// Find the index of the xth column 
		{
			gaps += gap;
			i++;
		}
		if (i >= SIZE)
			i = 6;	// last block
		gaps = gap;
		while (y > gaps)	// Find the index of the yth row
		{
			gaps += gap;
			j++;
		}
		if (j >= SIZE)
			j = 6;	// last block
		
		// Move the crate to the grid reference specified (if space - this allows us to use the method to move the cursor if required)
		if (	selectedX != -1 && selectedY != -1 && grid[selectedX][selectedY] != 0 && grid[selectedX][selectedY] != -1 && grid[i][j] == 0)
		{
			
			// let's get rid of any animations we have going on
			if (boom.size() > 0 || heal.size() > 0)
			{
				// Pending animations are dropped so they do not play over the new move.
				// The drawing thread reads the lists under this lock.
				synchronized (heal)
				{
					boom.clear();
					heal.clear();
					boomAni = 5;
					healAni = 10;
				}
			}
			
			// Reached only with a selected cell that is neither empty nor broken, and an empty
			// target.
			lastX = selectedX;	// the moving crate's start cell, read before the thread moves it
			lastY = selectedY;
			path = pathFinder.setEnd(i, j);	// move the crate
			// A distance above 100 is treated as unreachable. The move is dropped, with no undo
			// snapshot, move count or sound.
			if (pathFinder.getDistance(i, j) > 100.0)
			{
				moving = false;
				
			}
			else
			{
				int [][] newGrid = new int[SIZE][SIZE];
				for (int ii= 0; ii < grid.length; ii++)
				{
					for (int jj = 0; jj < SIZE; jj++)
					{
						newGrid[ii][jj] = grid[ii][jj];
					}
				}
				// A full copy of the board before the move. Only the two latest are kept, so at
				// most two undos in a row.
				undoList.add(newGrid);
				if (undoList.size() > 2)
					undoList.remove(0);
				moves++;
				Message msg = handler.obtainMessage();
				msg.what = 8;
				handler.sendMessage(msg);
				allowHint = false;
				click2();
				moveToX = i;
				moveToY = j;
				
				// The pathfinder takes the final position now, while move() shifts the crate in
				// the grid one step per tick.
				pathFinder.closeSpace(i, j);
				pathFinder.openSpace(selectedX, selectedY);
				moving = true;	// flag that we are moving a crate
				for (int ii = 0; ii < grid.length; ii++)
				{
					for (int jj = 0; jj < grid.length; jj++)
					{
						possibleMoves[ii][jj] = false;
					}
				}
				
			}
		}
		else if (selectedX == i && selectedY == j) // unselect the last point we clicked;
		{
				click1();
				selectedX = -1;
				selectedY = -1;
				for (int ii = 0; ii < grid.length; ii++)
				{
					for (int jj = 0; jj < grid.length; jj++)
					{
						possibleMoves[ii][jj] = false;
					}
				}
			
		}
		else	
		{
			// Tapping an empty, broken or electric cell clears the selection.
			if (grid[i][j] == 0 || grid[i][j] == -1 || grid[i][j] == 100)
			{
				selectedX = -1;
				selectedY = -1;
				for (int ii = 0; ii < grid.length; ii++)
				{
					for (int jj = 0; jj < grid.length; jj++)
					{
						possibleMoves[ii][jj] = false;
					}
				}
			}
			else // Select the next point to move
			{
				click1();
				pathFinder.setStart(i, j);
				for (int ii = 0; ii < grid.length; ii++)
				{
					for (int jj = 0; jj < grid.length; jj++)
					{
						possibleMoves[ii][jj] = false;
					}
				}
				
				
				selectedX = i;	// grid reference x
				selectedY = j;	// grid reference y
				for (int ii = 0; ii < grid.length; ii++)
				{
					for (int jj = 0; jj < grid.length; jj++)
					{
						// Only reachable empty cells get a dot.
						if (pathFinder.getDistance(ii, jj) < 100 && grid[ii][jj] == 0)
						{
							possibleMoves[ii][jj] = true;
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method is used to clear the grid and load a level grid
	 * @param level - 2D array of color numbers to be load for the level
	 */
	public void buildLevel(int [][] level)
	{
		selectedX = -1;
		selectedY = -1;
		for (int y = 0; y < grid.length; y++)
		{
			for (int z = 0; z < grid.length; z++)
			{
				savedLevel[y][z]= level[y][z];
				pathFinder.openSpace(y, z); 
				grid[y][z] = 0;
				pointsGrid[y][z] = 0;
			}
		}
		
		for (int y = 0; y < grid.length; y++)
		{
			for (int z = 0; z < grid.length; z++)
			{
				// Level arrays are indexed [row][column] while grid is [x][y], so this transposes
				// them. savedLevel keeps the untransposed copy, so reset() can pass it back
				// through the same transpose.
				grid[y][z]= level[z][y];
				if (grid[y][z] != 0)
				pathFinder.closeSpace(y, z); 
				if (grid[y][z] == 100)
					electricBlock.add(new int[] {y,z});
			}
		}
		updateElectric();
	}
	
	/**
	 * Main game loop that continually updates and redraws the game screen 
	 */
	@Override
	public void run() 
	{
		while (running) 
        {	
			if (surfaceHolder.getSurface().isValid())	// If the surface is valid then we can perform canvas operations
			{
				Canvas canvas = surfaceHolder.lockCanvas(); // get the canvas so we can draw everything
				if (first) 
				{				
					// Rounds width down to a multiple of SIZE so every cell is a whole number of
					// pixels. For example, 1080 gives 154 per cell and a width of 1078.
					width = getMeasuredWidth() / SIZE;
					width = (width)*SIZE;	// make each block a perfect square
					initBmps();
				}
				
				if (System.currentTimeMillis() > sleepTime)
				{
					drawBG(canvas);
					drawSquares(canvas);
					if (moving)
						drawPath(canvas);
					
					// The UI thread cuts the animations short under the same lock, so the
					// lists are not cleared while a frame reads them.
					synchronized (heal)
					{
						if (heal.size() > 0)
						{
							// The sound plays only on the first frame of each animation.
							if (healAni == 10)
								heal();
							if (healAni > 0)
							{
								for (int z = 0; z < heal.size(); z++)
								{
									int gap = width / SIZE;
									int x = heal.get(z)[0];
									int y = heal.get(z)[1];
									// Overlay alpha falls as healAni counts down: 150 - 150/10 = 135
									// on the first frame, 0 on the last.
									int a = (int) (150F-(150F/healAni));

									paint.setColor(Color.BLACK);
									paint.setAlpha(a);
								
									canvas.drawRect(gap*x, gap*y, (x+1)*gap, (y+1)*gap, paint);	// grey box
								
									paint.setAlpha(150);
							
									for (int q = 0; q < healAni; q++)
									{
									canvas.drawBitmap(healing,(gap*x + (r.nextInt((gap*2)/3))),gap*y + r.nextInt((gap*3)/4),paint);
									canvas.drawBitmap(healing,(gap*x + (r.nextInt((gap*2)/3))),gap*y + r.nextInt((gap*3)/4),paint);
									canvas.drawBitmap(healing,(gap*x + (r.nextInt((gap*2)/3))),gap*y + r.nextInt((gap*3)/4),paint);
									canvas.drawBitmap(healing,(gap*x + (r.nextInt((gap*2)/3))),gap*y + r.nextInt((gap*3)/4),paint);
									}
								}
							
								healAni--;
								// Paces the animation while the canvas is still locked, 25 ms per
								// frame.
								sleep(25);
							
							}
							else
							{
								healAni = 10;
								heal.clear();
							}
						}
					
						if (boom.size() > 0)
						{
							if (boomAni == 5)
								explode();
							if (boomAni > 0)
							{
								for (int z = 0; z < boom.size(); z++)
								{
									int gap = width / SIZE;
									int x = boom.get(z)[0];
									int y = boom.get(z)[1];
									// 30 particles per cell on the first frame, down to 6 on the
									// fifth.
									for (int q = 0; q < boomAni*6; q++)
									canvas.drawBitmap(explosion,(gap*x + (r.nextInt((gap*9)/12))),gap*y + r.nextInt((gap*9)/12),paint);
								}
							
								boomAni--;
								sleep(25);
							
							}
							else
							{
								boomAni = 5;
								boom.clear();
							}

						 
						}
					}

						// Drawn after the animations so cell outlines stay on top.
						drawGrid(canvas);
						
					drawElectric(canvas);
					if (!playing)
					{
						drawGameOver(canvas);
					}
				}
				surfaceHolder.unlockCanvasAndPost(canvas);	// set the canvas
			}
			// Crate steps happen after the frame is posted, one per loop, with a 25 ms pause.
			if (moving)
			{
				move();
				sleep(25);
			}
		}
	}
	
	/**
	 * Rebuilds the pathfinder's open/closed state from the grid, then closes each beam. A beam
	 * runs down or right from an electric block to the next electric block in that line. Any crate
	 * (1 to 99) in between stops it, while empty and broken tiles do not. For example, blocks at
	 * (2,1) and (2,4) with empties between close (2,1) through (2,4).
	 */
	public void updateElectric()
	{
		electricBlock.clear();
		for (int i = 0; i < grid.length; i++)
		{
			for (int j = 0; j < grid.length; j++)
			{
				pathFinder.openSpace(i, j); 
				if (grid[i][j] != 0)
					pathFinder.closeSpace(i, j); 
				if (grid[i][j] == 100)
				{
					electricBlock.add(new int[] {i,j});
				}			}
		}	
				for (int i = 0; i < electricBlock.size(); i++)
				{
					boolean found = false;

					int x = electricBlock.get(i)[0]; // Needs to keep starting point
					int y = electricBlock.get(i)[1];
					while (y < 6 && !found)
					{
						y++;

						if (grid[x][y] > 0 && grid[x][y] < 100)
							found = true;
						else if (grid[x][y] == 100)
						{
							found = true;
							// Walks back to the starting block, closing every cell of the beam
							// including both ends.
							while (y >= electricBlock.get(i)[1]) // needs to reach top point
							{
								pathFinder.closeSpace(x, y);
								y--;
							}
						}
					}
					
					found = false;
					x = electricBlock.get(i)[0]; // Needs to keep starting point
					y = electricBlock.get(i)[1];
					while (x < 6 && !found)
					{
						x++;
						if (grid[x][y] > 0 && grid[x][y] < 100)
							found = true;
						else if (grid[x][y] == 100)
						{
							found = true;
														
							while (x >= electricBlock.get(i)[0]) // needs to reach top point
							{
								pathFinder.closeSpace(x, y);
								
								x--;
							}
						}
					}
				}
	}
	
	private void drawElectric(Canvas canvas)
	{
		int gap = width / SIZE;
		Paint tmpP2 = new Paint();
		// A new random segment length and deviation every frame makes the lines flicker.
		paint.setPathEffect(new DiscretePathEffect(3+r.nextFloat(), 3+r.nextFloat()));
		tmpP2.setPathEffect(new DiscretePathEffect(3+r.nextFloat(), 3+r.nextFloat()));
		
		paint.setColor(Color.CYAN);
		tmpP2.setColor(Color.BLUE);

		paint.setAlpha(100);
		tmpP2.setAlpha(50);
		paint.setStrokeWidth(5);
		tmpP2.setStrokeWidth(3);

		// Uses the same search as updateElectric, so the drawn beams match the closed cells.
		for (int i = 0; i < electricBlock.size(); i++)
		{
			boolean found = false;

			int x = electricBlock.get(i)[0]; // Needs to keep starting point
			int y = electricBlock.get(i)[1];
			while (y < 6 && !found)
			{
				y++;

				if (grid[x][y] > 0 && grid[x][y] < 100)
					found = true;
				else if (grid[x][y] == 100)
				{
					found = true;
					canvas.drawLine((electricBlock.get(i)[0]*gap) + gap/2, (electricBlock.get(i)[1]*gap) + gap/2,
							(x*gap) + gap/2, (y*gap) + gap/2, paint);
					canvas.drawLine((electricBlock.get(i)[0]*gap) + gap/2, (y*gap) + gap/2,
								(x*gap) + gap/2, (electricBlock.get(i)[1]*gap) + gap/2, tmpP2);
				}
			}
			
			found = false;
			x = electricBlock.get(i)[0]; // Needs to keep starting point
			y = electricBlock.get(i)[1];
			while (x < 6 && !found)
			{
				x++;
				if (grid[x][y] > 0 && grid[x][y] < 100)
					found = true;
				else if (grid[x][y] == 100)
				{
					found = true;
					canvas.drawLine((electricBlock.get(i)[0]*gap) + gap/2, (electricBlock.get(i)[1]*gap) + gap/2,
							(x*gap) + gap/2, (y*gap) + gap/2, paint);						
					canvas.drawLine(
							(x*gap) + gap/2, (electricBlock.get(i)[1]*gap) + gap/2,
							(electricBlock.get(i)[0]*gap) + gap/2, (y*gap) + gap/2,tmpP2);
				}
			}
		}
	}
	
	private void drawGameOver(Canvas canvas)
	{
		paint.setColor(Color.BLACK);
		paint.setPathEffect(null);
		paint.setAlpha(150);
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);	// grey box
		paint.setAlpha(255);

	}
	boolean mute;
	/**
	 * A new Thread is made each time because a finished Thread cannot be started again.
	 */
	public void resume()	// resume the game after a pause
	{
		running = true;
		thread = new Thread(this);
		thread.start();
	}
	/**
	 * Retries the join after an interrupt, so pause() never returns while the loop may still use
	 * the surface.
	 */
	public void pause()		// pause the game and wait for the game loop to quit
	{
		running = false;		
		boolean retry = true;
		while (retry)
		{
			try 
			{
				thread.join();	// join the game thread
				retry = false;
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Set the handler for the custom UI so we can receive messages from the game 
	 * @param handle the Handler for the custom UI
	 */
	public void setHandler(Handler handle)
	{
		handler = handle;
	}
	
	/**
	 * pauses the game as the game is over
	 */
	public void gameOver()
	{
		win();
		playing = false;
		Message msg = handler.obtainMessage();
		msg.what = 3;
		msg.arg1 = -1;
		msg.arg2 = level+1;
		handler.sendMessage(msg);
	}
	
	public void nextLevel()
	{
	}
	
	public void setPlaying(boolean play)
	{
		playing = play;
	}
	
	private int[][] savedLevel = new int[SIZE][SIZE];
	private int[][] grid = new int[SIZE][SIZE];
	private int[][] pointsGrid = new int[SIZE][SIZE];
	private boolean [][] possibleMoves = new boolean[SIZE][SIZE];
	int level = 0;
	int selectedX = 1;
	int selectedY = 1;
	int remaining = 0;
	static final int SIZE = 7; // GRID SIZE IS SIZE X SIZE SQUARES
	
	public void reset() 
	{
		if (!moving)
		{
			hint = 0;
			playing = true;
			selectedX = -1;
			selectedY = -1;
			possibleMoves = new boolean[SIZE][SIZE];
	
			// Skipped while a crate is moving. The level is rebuilt from savedLevel.
			buildLevel(savedLevel);
		}
	}
	
	pathFinderClassic pathFinder = new pathFinderClassic();
	ArrayList <Integer> nextList = new ArrayList<Integer>();
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		soundPool.release();	// the view is discarded with its screen
	}

	private void initSounds()
	{
		// Up to 4 sounds at once. Sounds load in the background, and playing one before it has
		// loaded gives no sound.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();

		soundPoolMap.put(SOUND_EXPLOSION, soundPool.load(getContext(), R.raw.boom, 1));
		soundPoolMap.put(SOUND_HEAL, soundPool.load(getContext(), R.raw.heal, 1));
		soundPoolMap.put(SOUND_CLICK1, soundPool.load(getContext(), R.raw.plop2, 1));
		soundPoolMap.put(SOUND_CLICK2, soundPool.load(getContext(), R.raw.boom6, 1));
		soundPoolMap.put(SOUND_WIN, soundPool.load(getContext(), R.raw.win, 1));
		soundPoolMap.put(SOUND_LOSE, soundPool.load(getContext(), R.raw.lose, 1));
		soundPoolMap.put(SOUND_RESET, soundPool.load(getContext(), R.raw.reset2, 1));
		soundPoolMap.put(SOUND_UNDO, soundPool.load(getContext(), R.raw.undo, 1));


		AudioManager mgr = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Effects use half the current music-stream level. For example, 10 of 15 gives 0.33.
		volume = streamVolumeCurrent / streamVolumeMax;
		volume /= 2F;
	}
	public void playSound(int sound) {
		if (!mute)
		{
				// Rate 2 plays each effect at double speed, once, at priority 1.
				soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 2);
		}
	}
	public void explode()
	{
		playSound(SOUND_EXPLOSION);
	}
	public void click1()
	{
		playSound(SOUND_CLICK1);
	}
	public void click2()
	{
		playSound(SOUND_CLICK2);
	}
	public void win()
	{
		playSound(SOUND_WIN);
	}
	public void lose()
	{
		playSound(SOUND_LOSE);
	}
	public void resetClick()
	{
		playSound(SOUND_RESET);
	}
	public void heal()
	{
		// Healing plays at a quarter of the stream level, then the shared volume is restored.
		float oldV = volume;
		volume /= 2F;
		playSound(SOUND_HEAL);
		volume = oldV;
	}
	public void undoSound()
	{
		playSound(SOUND_UNDO);
	}
	ArrayList <int[][]> undoList = new ArrayList<int[][]>();
	ArrayList <Point> hintsFrom = new ArrayList<Point>();
	ArrayList <Point> hintsTo = new ArrayList<Point>();

	public void setMute(boolean m)
	{
		mute = m;
	}
	String TAG = "WTFMATE";
	
	int hint = 0;
	boolean allowHint = true;

	/**
	 * Hints are stored as (column, row) Points, so y is the grid x. At least hint+1 hints must
	 * have been added. A hint move is neither saved for undo nor counted in moves, and only the
	 * first three hints can be used.
	 */
	public boolean useHint()
	{
		
		allowHint = true;
		if (hint < 3 && !moving && allowHint)
		{
			// FROM
			Point from = hintsFrom.get(hint);
			Point to = hintsTo.get(hint);
			
			pathFinder.setStart(from.y, from.x);
			
			selectedX = from.y;	// grid reference x
			selectedY = from.x;	// grid reference y

			//TO
			path = pathFinder.setEnd(to.y, to.x);	// move the crate
			click2();
			moveToX = to.y;
			moveToY = to.x;
			
			pathFinder.closeSpace(to.y, to.x);
			pathFinder.openSpace(selectedX, selectedY);
			moving = true;	// flag that we are moving a crate
			for (int ii = 0; ii < grid.length; ii++)
			{
				for (int jj = 0; jj < grid.length; jj++)
				{
					possibleMoves[ii][jj] = false;
				}
			}
		
			hint++;
			return true;
		}
		if (hint >= 3 || !moving || !allowHint)
		{
				return false;
		}
		return true;
	}
	int attempts = 0;
	public void addAttempt()
	{
		attempts++;
	}
	public void resetAttempts()
	{
		attempts = 0;
	}
	public int getAttempts()
	{
		// The first three attempts are free: 5 attempts give 2.
		if (attempts < 4)
			return 0;
		else
			return attempts-3;
	}
	public int getHints()
	{
		// Any manual move clears allowHint, so this then reports all hints as used.
		if (!allowHint)
			return 3;
		else
			return hint;
	}
	int moves = 0;
	public int getMoves()
	{
		return moves;
	}
	public int getUndoSize()
	{
		return undoList.size();
	}
	/**
	 * Only the grid is restored; moves, score and hint counts are kept.
	 */
	public void undo()
	{
		
		if (undoList.size() > 0)
		{
			selectedX = -1;
			selectedY = -1;
			undoSound();
			for (int i = 0; i < grid.length; i++)
			{
				for (int j = 0; j < grid.length; j++)
				{
					possibleMoves[i][j] = false;

					pathFinder.openSpace(i, j);
					grid[i][j] = 0;
					pointsGrid[i][j] = 0;
				}
			}
			int newGrid[][]; 
			newGrid = undoList.get(undoList.size()-1);
			undoList.remove(undoList.size()-1);
			for (int i = 0; i < grid.length; i++)
			{
				for (int j = 0; j < grid.length; j++)
				{
					grid[i][j] = newGrid[i][j];
					if (grid[i][j] != 0)
						pathFinder.closeSpace(i, j);
					else
						pathFinder.openSpace(i, j);
				}
			}
			// closes the restored beams and lists the restored electric blocks
			updateElectric();
		}
	}
	public void addHint(Point from, Point to)
	{
		hintsFrom.add(from);
		hintsTo.add(to);
	}
	
	
	private void sleep(int time)
	{
			try
			{
				Thread.sleep(time);

			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		
	}
}
