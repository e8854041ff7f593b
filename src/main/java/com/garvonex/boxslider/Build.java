/*
 * Lays out a board on the BuildScreen view, test-plays it in PlayUserPuzzle and posts it to the
 * server under a player's name. The test button stores the board string in testedBoard and starts
 * the play with request code 1. onActivityResult promotes that string to wonBoard and keeps the
 * play's hints only when the result is RESULT_OK. Submit compares the current string with wonBoard
 * before asking for a name. The post runs on a worker thread, and handler brings the reply back to
 * the main thread to update the myLevels preference.
 */
package com.garvonex.boxslider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds a level on a BuildScreen. A board is sent to the server only once a test play of it
 * has been won, unchanged since; that play's first three moves become its hints.
 */
public class Build extends Activity {

	/**
	 * Server field names in the same order as hints: from x, from y, to x and to y for each of
	 * three moves. submit pairs HINT_FIELDS[i] with hints[i], and BuildTest reads the stored
	 * puzzle back by these names.
	 */
	static final String[] HINT_FIELDS = {"fx1", "fy1", "tx1", "ty1", "fx2", "fy2", "tx2", "ty2",
			"fx3", "fy3", "tx3", "ty3"};
	/**
	 * Preferences file holding myLevels, the comma-separated ids of submitted puzzles; the tests
	 * open the same file by name.
	 */
	public static final String PREFS_NAME = "MyLevelsFile";

	BuildScreen board;
	String testedBoard;	// the board given to the running test play
	String wonBoard;	// the board whose test play was won
	/**
	 * Twelve zeros until a won test play replaces the array with the one PlayUserPuzzle returns.
	 */
	int[] hints = new int[12];
	/**
	 * Built on the main thread with the activity; the board gets it through setHandler, and submit
	 * uses it to get back to the main thread.
	 */
	final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.build);

		board = (BuildScreen) findViewById(R.id.view1);
		board.setHandler(handler);

		((Button) findViewById(R.id.select)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				board.toggleSelection();
			}
		});
		((Button) findViewById(R.id.clear)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				board.clear();
			}
		});
		((Button) findViewById(R.id.auto)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				board.buildRandomLevel();
			}
		});
		((Button) findViewById(R.id.auto2)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				board.buildRandomLevelFour();
			}
		});
		((Button) findViewById(R.id.auto3)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				board.buildElectric();
			}
		});
		((Button) findViewById(R.id.test)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The play's result only says whether it was won, so the board string it was
				// started from is kept here for onActivityResult.
				testedBoard = board.getStr();
				Intent i = new Intent(Build.this, PlayUserPuzzle.class);
				// PlayUserPuzzle reads this array column by column into its 7×7 level.
				i.putExtra("test", board.getForTest());
				// Request code 1 is the only one onActivityResult acts on.
				startActivityForResult(i, 1);
			}
		});
		((Button) findViewById(R.id.submit)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// wonBoard is null until a test play is won, and equals(null) is false, so a board
				// never won always gets the toast. Clearing the board after a win also changes
				// getStr, as BuildTest checks.
				if (!board.getStr().equals(wonBoard)) {
					Toast.makeText(getApplicationContext(), "Win a test play of this board before submitting it.",
							Toast.LENGTH_LONG).show();
					return;
				}
				askName();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or lost play leaves wonBoard and hints as they were.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			wonBoard = testedBoard;
			hints = data.getIntArrayExtra("hints");
		}
	}

	private void askName() {
		final EditText name = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle("Your name")
				.setView(name)
				.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The name is sent as typed, empty or not.
						submit(name.getText().toString());
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Posts the board on a thread of its own; the id that comes back is added to "myLevels".
	 */
	private void submit(String name) {
		// Built on the main thread, before the worker starts, so the board and hints are read
		// there and the thread only gets this final list.
		final ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("name", name));
		fields.add(new BasicNameValuePair("puzzle", board.getStr()));
		for (int i = 0; i < 12; i++)
			fields.add(new BasicNameValuePair(HINT_FIELDS[i], "" + hints[i]));
		new Thread(new Runnable() {
			public void run() {
				// Runs off the main thread; a null id is treated below as a failed send.
				final String id = GameList.post("addUserBox.php", fields);
				// The toast and the preference write happen back on the main thread.
				handler.post(new Runnable() {
					public void run() {
						if (id == null) {
							Toast.makeText(getApplicationContext(), "The puzzle could not be sent.", Toast.LENGTH_LONG).show();
							return;
						}
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
						String ids = settings.getString("myLevels", "");
						// Appends with a comma only when the list already has ids: "" with id "7"
						// gives "7", then "7" with id "12" gives "7,12". trim drops whitespace
						// around the returned id.
						settings.edit().putString("myLevels", ids.length() == 0 ? id.trim() : ids + "," + id.trim()).commit();
						Toast.makeText(getApplicationContext(), "Puzzle submitted!", Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The board's drawing runs only while the activity is in the foreground.
		board.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		board.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with activityStart in onStart, so each visible period is reported once to the
		// analytics tracker.
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
}
