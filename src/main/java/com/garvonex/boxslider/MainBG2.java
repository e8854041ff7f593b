/*
 * Paints a dark fill and, on top of it, CRATES translucent crate bitmaps, each tinted with one of
 * six colours, that fall at their own speed and wrap back to the top. onSizeChanged scales the
 * bitmap and scatters the crates. onDraw draws each crate and, while running, advances it and
 * schedules the next frame FRAME ms later. resume sets running and starts that loop; pause stops
 * it from rescheduling.
 */
package com.garvonex.boxslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * The menus' animated background: crates drawn with the game's crate bitmap drift slowly down the
 * screen. resume() starts the animation and pause() stops it.
 */
public class MainBG2 extends View {

	static final int CRATES = 12;
	static final int FRAME = 40; // ms between frames
	/**
	 * c[3] indexes this array, so it holds values 0 to 5.
	 */
	int[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.MAGENTA,
			Color.argb(255, 0, 100, 255), Color.argb(255, 255, 153, 0)};
	Bitmap crate = BitmapFactory.decodeResource(getResources(), R.drawable.scrate2);
	Bitmap sized; // the crate scaled to a sixth of the width
	/**
	 * The colour index is stored as a float and cast back to int in onDraw.
	 */
	float[][] crates = new float[CRATES][4]; // x, y, speed, colour
	Paint paint = new Paint();
	Random r = new Random();
	boolean running = false;

	public MainBG2(Context context) {
		super(context);
	}

	public MainBG2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainBG2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Math.max keeps the size at least 1, because createScaledBitmap and nextInt both throw on
		// zero. A 720-pixel-wide view gives 120-pixel crates.
		sized = Bitmap.createScaledBitmap(crate, Math.max(w / 6, 1), Math.max(w / 6, 1), false);
		for (float[] c : crates) {
			c[0] = r.nextInt(Math.max(w, 1));
			c[1] = r.nextInt(Math.max(h, 1));
			// Speed lies between 1 and 3 pixels per frame.
			c[2] = 1 + r.nextFloat() * 2;
			c[3] = r.nextInt(colors.length);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.argb(255, 14, 8, 0));
		// Before the first layout nothing is scaled yet, so only the fill is drawn.
		if (sized == null)
			return;
		int size = sized.getWidth();
		for (float[] c : crates) {
			paint.setColorFilter(new PorterDuffColorFilter(colors[(int) c[3]], PorterDuff.Mode.DARKEN));
			paint.setAlpha(120);
			// c[0] is the crate's horizontal centre and c[1] its bottom edge.
			canvas.drawBitmap(sized, c[0] - size / 2, c[1] - size, paint);
			if (running) {
				c[1] += c[2];
				// Wraps only once the top edge is below the view. Setting y to 0 puts the bottom
				// edge at the top, so the crate slides back in from above.
				if (c[1] - size > getHeight())
					c[1] = 0;
			}
		}
		// After pause, a frame already scheduled still draws once, without moving and without
		// scheduling another.
		if (running)
			postInvalidateDelayed(FRAME);
	}

	public void resume() {
		running = true;
		// invalidate triggers the first onDraw that starts the frame loop.
		invalidate();
	}

	public void pause() {
		running = false;
	}
}
