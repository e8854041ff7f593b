/*
 * Shows a read-only preview of a 7×7 board as a square View, drawn from an int code per cell.
 * setGrid copies a caller's board into grid and requests a redraw. onMeasure sizes the view to a
 * third of the smaller available side. onDraw scales the cell bitmaps to one cell and hands off to
 * drawSquares, which maps each code to a bitmap and tint and then outlines every cell in black.
 * Touches only trigger a redraw and are not consumed.
 */
package com.garvonex.boxslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Thumbnail extends View {
	/**
	 * Fixes the board at 7 cells per side; setGrid's loops use a literal 7, so both must change
	 * together.
	 */
	final int SIZE = 7;
	/**
	 * The first index is the column (x = i * size) and the second the row (y = j * size); cells
	 * left at the default 0 draw as plain tiles.
	 */
	int[][] grid = new int[SIZE][SIZE];
	
	/**
	 * Field initializers run after the View constructor, so getResources() already works here;
	 * each bitmap is decoded at resource size once per Thumbnail and shrunk to cell size in
	 * onDraw.
	 */
	Bitmap tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
	Bitmap broken = BitmapFactory.decodeResource(getResources(), R.drawable.brokentile);
	Bitmap bomb = BitmapFactory.decodeResource(getResources(), R.drawable.bomb2);
	Bitmap crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
	Bitmap scrate = BitmapFactory.decodeResource(getResources(), R.drawable.starcrate);
	Bitmap mcrate = BitmapFactory.decodeResource(getResources(), R.drawable.magiccrate);
	Bitmap hcrate = BitmapFactory.decodeResource(getResources(), R.drawable.healcrate); 
	Bitmap eblock = BitmapFactory.decodeResource(getResources(), R.drawable.electric1); 
	
	/**
	 * Holds the tint built for the current cell in drawSquares and is replaced for every tinted
	 * cell.
	 */
	ColorFilter filter;

	public Thumbnail(Context context) {
		super(context);
	}
	
	public Thumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public Thumbnail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Square preview: a third of the available space, rounded down to whole cells
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthAllocatedSize = MeasureSpec.getSize(widthMeasureSpec);

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightAllocatedSize = MeasureSpec.getSize(heightMeasureSpec);

		final int widthToUse = chooseDimension(widthMode, widthAllocatedSize);
		final int heightToUse = chooseDimension(heightMode, heightAllocatedSize);

		final int chosenDimension = Math.min(widthToUse, heightToUse);

		// Rounding to whole cells happens before the division by 3, so the result need not split
		// evenly: 700 available stays 700 and becomes 233, and 233 / 7 = 33 px cells cover 231 px,
		// leaving a 2 px black strip on the right and bottom.
		int dimensionToUse = chosenDimension / SIZE * SIZE;
		dimensionToUse /= 3;

		setMeasuredDimension(dimensionToUse, dimensionToUse);
	}

	/**
	 * AT_MOST and EXACTLY both take the offered size as-is; any other mode falls back to the fixed
	 * preferred size.
	 */
	private int chooseDimension(int mode, int size) {
		if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
			return size;
		} else { // (mode == View.MeasureSpec.UNSPECIFIED)
			return getPreferredSize();
		}
	}

	// in case there is no size specified
	private int getPreferredSize() {
		return 300;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Uses the same width / SIZE as drawSquares, so each scaled bitmap fills exactly one cell
		// when drawn at i * size, j * size.
		int sized = this.getMeasuredWidth() / SIZE;
		scrate = Bitmap.createScaledBitmap(scrate,sized,sized, false);
		tile = Bitmap.createScaledBitmap(tile,sized,sized, false);
		broken = Bitmap.createScaledBitmap(broken, sized, sized, false);
		eblock = Bitmap.createScaledBitmap(eblock, sized, sized, false);
		crate = Bitmap.createScaledBitmap(crate, sized, sized, false);
		bomb = Bitmap.createScaledBitmap(bomb, sized, sized, false);
		mcrate = Bitmap.createScaledBitmap(mcrate, sized, sized, false);
		hcrate = Bitmap.createScaledBitmap(hcrate, sized, sized, false);

		// set color to green
		Paint red = new Paint();
	    red.setColor(0xFF00FF00);
		
	    //create background
	    canvas.drawColor(0xFF000000);

	    // The black fill stays visible wherever drawSquares draws nothing: cells whose code
	    // matches no branch and the leftover strip.
	    drawSquares(canvas);

	}

	private void drawSquares(Canvas canvas) {
		int size = this.getMeasuredWidth() / SIZE;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		//draw each square
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				//Check box grid location to which type of box to draw
				if (grid[i][j] == 100) {
					paint.setColorFilter(null);
					canvas.drawBitmap(tile, i * size, j * size, paint);
					canvas.drawBitmap(eblock, i * size, j * size, paint);
				}
				else if (grid[i][j] == 0) {
					paint.setColorFilter(null);
					canvas.drawBitmap(tile, i * size, j * size, paint);
				}
				else if (grid[i][j] == 1) {
					// DARKEN keeps, per channel, the darker of the crate pixel and the tint color,
					// so an opaque pure red tint leaves only the crate's red channel.
					filter = new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 11) {
					filter = new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 2) {
					filter = new PorterDuffColorFilter(0xFFFFFF00, PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 12) {
					filter = new PorterDuffColorFilter(0xFFFFFF00, PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 3) {
					filter = new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 13) {
					filter = new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 4) {
					filter = new PorterDuffColorFilter(0xFFFF00FF, PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 14) {
					filter = new PorterDuffColorFilter(0xFFFF00FF, PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 5) {
					filter = new PorterDuffColorFilter(Color.argb(255, 0, 100, 255), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 15) {
					filter = new PorterDuffColorFilter(Color.argb(255, 0, 100, 255), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 6) {
					filter = new PorterDuffColorFilter(Color.argb(255, 255, 153, 0), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 16) {
					filter = new PorterDuffColorFilter(Color.argb(255, 255, 153, 0), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(crate, i * size, j * size, paint);
				}
				else if (grid[i][j] % 10 == 8) {
					filter = new PorterDuffColorFilter(Color.argb(255, 153, 102, 0), PorterDuff.Mode.DARKEN);
					paint.setColorFilter(filter);
					canvas.drawBitmap(hcrate, i * size, j * size, paint);
				}
				else if (grid[i][j] % 10 == 9) {
					paint.setColorFilter(null);
					canvas.drawBitmap(mcrate, i * size, j * size, paint);
				}
				else if (grid[i][j] == 7) {
					paint.setColorFilter(null);
					canvas.drawBitmap(tile, i * size, j * size, paint);
					canvas.drawBitmap(bomb, i * size, j * size, paint);
				}
				else if (grid[i][j] == -1) {
					paint.setColorFilter(null);
					canvas.drawBitmap(broken, i * size, j * size, paint);
				}
				// Clears the tint after every cell so the outline pass after the loops draws
				// without a color filter.
				paint.setColorFilter(null);
			}
		}
		
		// The outlines are drawn after all bitmaps so the black borders sit on top of every cell.
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid.length; j++) {
				canvas.drawRect(i * size, j * size, (i + 1) * size, (j + 1) * size, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture unconsumed, so after ACTION_DOWN this view gets no
		// further events from it and the touch passes on to the parent.
		this.invalidate();
		
		return false;
	}
	
	public void setGrid(int[][] passedGrid) {
		// Copies values instead of keeping passedGrid, so later changes to the caller's array only
		// show after another setGrid call; passedGrid must be at least 7×7 or this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				grid[i][j] = passedGrid[i][j];
			}
		}
		this.invalidate();
	}

}
