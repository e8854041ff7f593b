package com.garvonex.boxslider;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Plays a player's puzzle from GameList (extra "data", its 27 fields): won, the moves are sent to
 * the server and the player can rate it. Build starts it in a test mode (extra "test", the board
 * from BuildScreen.getForTest): no server calls, and a won play hands back its first three moves
 * (extra "hints": from x, from y, to x, to y each) as the result.
 */
public class PlayUserPuzzle extends Activity {

	PuzzleScreenUser game;
	TextView levelText;
	TextView levelCompleted;
	RelativeLayout scoreLayout;
	RelativeLayout lossLayout;
	RatingBar ratingBar;
	Button submitButton;
	Button backButton;
	Button retryButton;
	Button lossUndoButton;
	Button lossBackButton;
	ImageView refresh;
	ImageView undoButton;
	ImageView hintButton;
	ImageView muteButton;
	boolean mute = false;
	String[] data;
	int[] test;
	/** The test play's moves so far, four cells each: from x, from y, to x, to y. */
	ArrayList<int[]> played = new ArrayList<int[]>();

	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3) { // won
				if (test != null) {
					int[] hints = new int[12];
					for (int i = 0; i < played.size() && i < 3; i++)
						System.arraycopy(played.get(i), 0, hints, i * 4, 4);
					setResult(RESULT_OK, new Intent().putExtra("hints", hints));
					finish();
					return;
				}
				send("updateUserBox.php", "moves", "" + game.getMoves());
				enableTools(false);
				levelCompleted.setText("Puzzle Completed in " + game.getMoves() + " moves!");
				scoreLayout.setVisibility(View.VISIBLE);
			} else if (msg.what == 5) { // lost
				enableTools(false);
				lossLayout.setVisibility(View.VISIBLE);
			} else if (msg.what == 8) { // a move was made
				played.add(new int[] {game.lastX, game.lastY, game.moveToX, game.moveToY});
				hintButton.setEnabled(false);
				hintButton.setAlpha(100);
				undoButton.setEnabled(true);
				undoButton.setAlpha(255);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.userpuzzle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		data = getIntent().getStringArrayExtra("data");
		test = getIntent().getIntArrayExtra("test");

		levelText = (TextView) findViewById(R.id.levelText);
		levelCompleted = (TextView) findViewById(R.id.levelCompleted);
		scoreLayout = (RelativeLayout) findViewById(R.id.scoreLayout);
		scoreLayout.setVisibility(View.GONE);
		lossLayout = (RelativeLayout) findViewById(R.id.LossLayout);
		lossLayout.setVisibility(View.GONE);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		submitButton = (Button) findViewById(R.id.submit);
		backButton = (Button) findViewById(R.id.levelSelect);
		retryButton = (Button) findViewById(R.id.tryAgain);
		lossUndoButton = (Button) findViewById(R.id.lossUndo);
		lossBackButton = (Button) findViewById(R.id.lossLevelSelect);
		refresh = (ImageView) findViewById(R.id.refresh);
		undoButton = (ImageView) findViewById(R.id.undo);
		undoButton.setEnabled(false);
		undoButton.setAlpha(100);
		hintButton = (ImageView) findViewById(R.id.hints);
		hintButton.setVisibility(View.GONE);
		muteButton = (ImageView) findViewById(R.id.mute);
		game = (PuzzleScreenUser) findViewById(R.id.view1);
		game.setHandler(handler);

		// The server's board is written row by row; the test board column by column.
		int[][] level = new int[7][7];
		if (test != null) {
			levelText.setText("Test Play");
			for (int i = 0; i < 49; i++)
				level[i % 7][i / 7] = test[i];
		} else {
			levelText.setText("Created by: " + data[1]);
			String[] cells = data[2].split(",");
			for (int i = 0; i < 49; i++)
				level[i / 7][i % 7] = Integer.parseInt(cells[i]);
			// Hint h is fx, fy, tx, ty in data[3 + 4h ..]: x is the column, y the row.
			for (int h = 0; h < 3; h++) {
				int i = 3 + h * 4;
				game.addHint(new Point(Integer.parseInt(data[i + 1]), Integer.parseInt(data[i])),
						new Point(Integer.parseInt(data[i + 3]), Integer.parseInt(data[i + 2])));
			}
		}
		game.buildLevel(level);

		submitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int stars = (int) ratingBar.getRating();
				if (stars > 0)
					send("rateUserBox.php", "stars", "" + stars);
				finish();
			}
		});

		OnClickListener close = new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		backButton.setOnClickListener(close);
		lossBackButton.setOnClickListener(close);

		retryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lossLayout.setVisibility(View.GONE);
				enableTools(true);
				restart();
			}
		});

		lossUndoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lossLayout.setVisibility(View.GONE);
				enableTools(true);
				undo();
				game.setPlaying(true);
			}
		});

		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				restart();
			}
		});

		undoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				undo();
			}
		});

		hintButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!game.useHint() || game.getHints() >= 3) {
					hintButton.setEnabled(false);
					hintButton.setAlpha(100);
				}
			}
		});

		muteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mute = !mute;
				game.setMute(mute);
				if (mute) {
					muteButton.setColorFilter(0xff6CA3F1, PorterDuff.Mode.MULTIPLY);
					muteButton.setImageBitmap(((BitmapDrawable) getResources()
							.getDrawable(R.drawable.mute2)).getBitmap());
				} else {
					muteButton.setColorFilter(null);
					muteButton.setImageBitmap(((BitmapDrawable) getResources()
							.getDrawable(R.drawable.mute1)).getBitmap());
				}
			}
		});
	}

	/**
	 * Posts the puzzle's id and one more field to a server page, on a thread of its own.
	 */
	private void send(final String page, String field, String value) {
		final ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("id", data[0]));
		fields.add(new BasicNameValuePair(field, value));
		new Thread(new Runnable() {
			public void run() {
				GameList.post(page, fields);
			}
		}).start();
	}

	/**
	 * A restart after a move costs an attempt; the hint button shows once getAttempts() is above
	 * 0, as in Puzzle, and never in a test play, which has no hints.
	 */
	private void restart() {
		if (game.getMoves() >= 1)
			game.addAttempt();
		game.reset();
		game.resetClick();
		played.clear();
		undoButton.setEnabled(false);
		undoButton.setAlpha(100);
		if (game.getAttempts() > 0 && test == null) {
			hintButton.setVisibility(View.VISIBLE);
			hintButton.setEnabled(true);
			hintButton.setAlpha(255);
		}
	}

	private void undo() {
		game.undo();
		if (!played.isEmpty())
			played.remove(played.size() - 1);
		if (game.getUndoSize() == 0) {
			undoButton.setEnabled(false);
			undoButton.setAlpha(100);
		}
	}

	/** Dims and disables the toolbar while a panel is shown, or restores it. */
	private void enableTools(boolean on) {
		int alpha = on ? 255 : 100;
		levelText.setTextColor(Color.argb(alpha, 255, 255, 255));
		for (ImageView tool : new ImageView[] {refresh, undoButton, muteButton}) {
			tool.setEnabled(on);
			tool.setAlpha(alpha);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		game.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		game.pause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
