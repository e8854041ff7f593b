package com.garvonex.boxslider;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Does the device's part for a board view under Robolectric, which gives a SurfaceView no
 * Surface: hands it a real one once it is laid out, taps its cells and waits for its thread.
 */
final class Boards {

	/** Gives the board a holder whose Surface turns valid once the board has been measured. */
	static void giveSurface(final View board) {
		final Surface surface = new Surface(new SurfaceTexture(0));
		final Surface none = new Surface(new SurfaceTexture(0));
		none.release();
		set(board, "surfaceHolder", new SurfaceHolder() {
			public Surface getSurface() {
				return board.getMeasuredWidth() > 0 ? surface : none;
			}
			public Canvas lockCanvas() {
				return surface.lockCanvas(null);
			}
			public void unlockCanvasAndPost(Canvas canvas) {
				surface.unlockCanvasAndPost(canvas);
			}
			public void addCallback(Callback callback) {}
			public void removeCallback(Callback callback) {}
			public boolean isCreating() { return false; }
			public void setType(int type) {}
			public void setFixedSize(int width, int height) {}
			public void setSizeFromLayout() {}
			public void setFormat(int format) {}
			public void setKeepScreenOn(boolean screenOn) {}
			public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
			public Rect getSurfaceFrame() { return new Rect(0, 0, board.getWidth(), board.getHeight()); }
		});
	}

	/** Taps the cell at column x, row y, once the board's first frame has set its width. */
	static void tap(View board, int x, int y) {
		waitFor(board, "first", false);
		int gap = (Integer) get(board, "width") / 7;
		MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
				x * gap + gap / 2, y * gap + gap / 2, 0);
		board.onTouchEvent(down);
		down.recycle();
	}

	/** Moves the crate at row r1, column c1 to row r2, column c2 and lets the move finish. */
	static void move(View board, int r1, int c1, int r2, int c2) {
		tap(board, c1, r1);
		tap(board, c2, r2);
		settle(board);
	}

	/** Waits until no crate is moving, then runs the messages the board posted. */
	static void settle(View board) {
		waitFor(board, "moving", false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(View board, String field, boolean value) {
		long end = System.currentTimeMillis() + 20000;
		while (!get(board, field).equals(value)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(field + " never became " + value);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static Field field(View board, String name) {
		for (Class<?> c = board.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	static Object get(View board, String name) {
		try {
			return field(board, name).get(board);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(View board, String name, Object value) {
		try {
			field(board, name).set(board, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
