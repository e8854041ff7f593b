/*
 * Runs one level screen of a sliding-box puzzle. It reads the level and group from the launching
 * intent and builds that level in the PuzzleScreen view. It gives the view a Handler, and the view
 * posts messages to it when a level is won or lost or a group is finished. Button and menu
 * listeners drive the view through next level, retry, undo, hint, skip and mute, and they dim or
 * light the toolbar icons to match. Progress is kept in SharedPreferences: the unlocked level
 * count for each group, the highest group reached, and the time of the last skip, which limits
 * skipping to once per DAY.
 */
package com.garvonex.boxslider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Random;

public class Puzzle extends Activity {

	boolean running = true;
	Random random = new Random();
	/**
	 * Zero-based index of the current level; the win handlers briefly hold it one higher so they
	 * can compare it with maxLevel.
	 */
	int lvl = 0;
	int hintMove = 0;
	PuzzleScreen game;
	TextView levelText;
	TextView levelCompleted;
	TextView skipTime;
	RelativeLayout gameLayout;
	RelativeLayout scoreLayout;
	RelativeLayout lossLayout;
	RelativeLayout skipLayout;
	RelativeLayout continueSkipLayout;
	RelativeLayout hintLayout;
	Chartboost cb;
	Button nextButton;
	Button hintContinue;
	Button backButton;
	Button retryButton;
	Button lossUndoButton;
	Button lossBackButton;
	Button skipLevelButton;
	Button skipContinueButton;
	Button noSkipButton;
	Button yesSkipButton;
	ImageView refresh;
	ImageView undoButton;
	ImageView hintButton;
	ImageView muteButton;
	/**
	 * Toggled by muteButton and copied into the view each time.
	 */
	boolean mute = false;
	/**
	 * Zero-based group index from the intent; message 6 moves it forward, which also changes the
	 * preference key used for levels.
	 */
	int group;
	/**
	 * Number of unlocked levels in this group, read from preferences with a default of 1, so the
	 * first level is always open.
	 */
	int maxLevel;
	/**
	 * Epoch milliseconds of the last skip, or 0 when none is stored, which lets the first skip
	 * through.
	 */
	long lastSkipTime;
	/**
	 * Keys in this file: "level" for group 0, "level" plus the group number for later groups, and
	 * also "maxGroup" and "lastSkipTime".
	 */
	public static final String PREFS_NAME = "MyLevelsFile";
	/**
	 * 86,400,000 ms, which still fits in an int before it widens to long.
	 */
	static final long DAY = 1000 * 60 * 60 * 24;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, the
	 * UI thread, so the view changes below run safely there even when the message is posted from
	 * elsewhere.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages 1 and 2 only go to the base class; no UI changes for them.
			if (msg.what == 1) {
				super.handleMessage(msg);

			}

			else if (msg.what == 2) {
				super.handleMessage(msg);
			} else if (msg.what == 3) {
				nextButton.setEnabled(false);
				refresh.setEnabled(false);
				levelText.setTextColor(Color.argb(100, 255, 255, 255));
				refresh.setAlpha(100);
				muteButton.setEnabled(false);
				muteButton.setAlpha(100);
				hintButton.setEnabled(false);
				hintButton.setAlpha(100);
				undoButton.setEnabled(false);
				undoButton.setAlpha(100);
				scoreLayout.setVisibility(View.VISIBLE);
				// arg2 is the finished level's index. With arg2 = 4: lvl becomes 5, the label
				// reads "- 4", and if maxLevel is 4 it rises to 5 and is saved.
				lvl = msg.arg2 + 1;
				levelCompleted.setText("Level " + (group + 1) + " - " + (lvl - 1)
						+ " Completed!");
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				String levelKey = "level";
				if (group > 0)
					levelKey = "level" + group;
				
				// maxLevel grows by at most one per win, and only when the level just beaten was
				// the last unlocked one.
				if (lvl > maxLevel) {
					maxLevel++;
					SharedPreferences.Editor settingsEditor = settings.edit();
					settingsEditor.putInt(levelKey, maxLevel);
					settingsEditor.commit();
				}
				// Puts lvl back to arg2 so the skip checks, which compare lvl + 1 with maxLevel,
				// see the finished level.
				lvl--;
				nextButton.setEnabled(true);
			}

			else if (msg.what == 5) {
				// Level lost: locks the toolbar and opens the loss panel, whose skip button
				// appears only for the frontier level.
				levelText.setTextColor(Color.argb(100, 255, 255, 255));
				refresh.setEnabled(false);
				refresh.setAlpha(100);
				muteButton.setEnabled(false);
				muteButton.setAlpha(100);
				hintButton.setEnabled(false);
				hintButton.setAlpha(100);
				undoButton.setEnabled(false);
				undoButton.setAlpha(100);
				skipLevelButton.setEnabled(true);
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				String levelKey = "level";
				if (group > 0)
					levelKey = "level" + group;
				int maxGroup = settings.getInt("maxGroup", 0);
				// The skip is offered only on the highest unlocked level of the highest group
				// reached; for example, lvl 6 with maxLevel 7 shows it, while replaying lvl 2
				// hides it.
				if (lvl + 1 == maxLevel && group == maxGroup )
				{
					skipLevelButton.setVisibility(View.VISIBLE);
					
				}
				else
				{
					skipLevelButton.setVisibility(View.GONE);
				}
				lossLayout.setVisibility(View.VISIBLE);

			}

			else if (msg.what == 6) { // Group Over
				// Group finished: saves the new highest group and turns the next button into an
				// exit; with the back button hidden, Continue is the only way out.
				nextButton.setEnabled(false);
				refresh.setEnabled(false);
				levelText.setTextColor(Color.argb(100, 255, 255, 255));
				refresh.setAlpha(100);
				muteButton.setEnabled(false);
				muteButton.setAlpha(100);
				hintButton.setEnabled(false);
				hintButton.setAlpha(100);
				undoButton.setEnabled(false);
				undoButton.setAlpha(100);
				scoreLayout.setVisibility(View.VISIBLE);
				levelCompleted.setText("Group Completed!");
				// group now points at the following group, so any later "level" key uses that
				// group's number.
				group++;
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				int maxGroup = settings.getInt("maxGroup", 0);
				
				if (group > maxGroup) {
				    SharedPreferences.Editor settingsEditor = settings.edit();
				    settingsEditor.putInt("maxGroup", group);
				    settingsEditor.commit();
				}

				
				nextButton.setText("Continue");
				nextButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						finish();
					}

				});
				backButton.setVisibility(View.GONE);

				nextButton.setEnabled(true);
			}

			else if (msg.what == 8) { // Show Undo
				// Undo becomes available and the hint button is locked while it is.
				hintButton.setEnabled(false);
				hintButton.setAlpha(100);
				undoButton.setEnabled(true);
				undoButton.setAlpha(255);
			}
			
			else if (msg.what == 9) {
				// Handled exactly as message 3.
				nextButton.setEnabled(false);
				refresh.setEnabled(false);
				levelText.setTextColor(Color.argb(100, 255, 255, 255));
				refresh.setAlpha(100);
				muteButton.setEnabled(false);
				muteButton.setAlpha(100);
				hintButton.setEnabled(false);
				hintButton.setAlpha(100);
				undoButton.setEnabled(false);
				undoButton.setAlpha(100);
				scoreLayout.setVisibility(View.VISIBLE);
				lvl = msg.arg2 + 1;
				levelCompleted.setText("Level " + (group + 1) + " - " + (lvl - 1)
						+ " Completed!");
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				String levelKey = "level";
				if (group > 0)
					levelKey = "level" + group;
				
				if (lvl > maxLevel) {
					maxLevel++;
					SharedPreferences.Editor settingsEditor = settings.edit();
					settingsEditor.putInt(levelKey, maxLevel);
					settingsEditor.commit();
				}
				lvl--;
				nextButton.setEnabled(true);
			}
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.puzzle);
		
		// An interstitial is cached now so the nextButton listener can show it on every fifth
		// level without waiting.
		cb = Chartboost.sharedChartboost();
		String appId = "YOUR_CHARTBOOST_APP_ID";
		String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
		cb.onCreate(this, appId, appSignature, null);
		cb.cacheInterstitial();
		
		// The launching intent must carry extras; getInt returns 0 for a missing "level" or
		// "group".
		Bundle extras = getIntent().getExtras();
		lvl = extras.getInt("level");
		group = extras.getInt("group");
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		String levelKey = "level";
		if (group > 0)
			levelKey = "level" + group;
		maxLevel = settings.getInt(levelKey, 1);
		lastSkipTime = settings.getLong("lastSkipTime", 0);
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		skipContinueButton = (Button) findViewById(R.id.Button01);
		skipTime = (TextView) findViewById(R.id.skipTime);
		refresh = (ImageView) findViewById(R.id.refresh);
		muteButton = (ImageView) findViewById(R.id.mute);
		hintContinue = (Button) findViewById(R.id.hintContinue);
		hintButton = (ImageView) findViewById(R.id.hints);
		// Hidden until a retry or refresh counts at least one attempt.
		hintButton.setVisibility(View.GONE);
		undoButton = (ImageView) findViewById(R.id.undo);
		// Locked until the view posts message 8.
		undoButton.setEnabled(false);
		undoButton.setAlpha(100);
		lossUndoButton = (Button) findViewById(R.id.lossUndo);
		skipLevelButton = (Button) findViewById(R.id.skipLevel);
		skipLayout = (RelativeLayout) findViewById(R.id.RelativeLayout05);
		skipLayout.setVisibility(View.GONE);
		continueSkipLayout = (RelativeLayout) findViewById(R.id.RelativeLayout06);
		continueSkipLayout.setVisibility(View.GONE);
		yesSkipButton = (Button) findViewById(R.id.yesSkip);
		noSkipButton = (Button) findViewById(R.id.noSkip);
		levelText = (TextView) findViewById(R.id.levelText);
		levelCompleted = (TextView) findViewById(R.id.levelCompleted);
		gameLayout = (RelativeLayout) findViewById(R.id.gameLayout);
		scoreLayout = (RelativeLayout) findViewById(R.id.scoreLayout);
		scoreLayout.setVisibility(View.GONE);
		lossLayout = (RelativeLayout) findViewById(R.id.LossLayout);
		lossLayout.setVisibility(View.GONE);
		hintLayout = (RelativeLayout) findViewById(R.id.RelativeLayout02);
		hintLayout.setVisibility(View.GONE);
		nextButton = (Button) findViewById(R.id.nextButton);
		backButton = (Button) findViewById(R.id.levelSelect);
		retryButton = (Button) findViewById(R.id.tryAgain);
		lossBackButton = (Button) findViewById(R.id.lossLevelSelect);
		// The view gets its group and handler before buildLevel, so the level it builds, and the
		// messages it later posts, match this screen.
		game = (PuzzleScreen) findViewById(R.id.view1);
		game.setGroup(group);
		game.setHandler(handler);
		// The label is one-based: group 0, lvl 0 reads "Level 1 - 1".
		levelText.setText("Level " + (group + 1) + " - " + (lvl + 1));
		game.buildLevel(lvl);

		
		
		// Restores the toolbar, moves the view to its next level with attempts cleared, and
		// relabels from the view's own level index.
		nextButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				levelText.setTextColor(Color.argb(255, 255, 255, 255));
				refresh.setEnabled(true);
				refresh.setAlpha(255);
				muteButton.setEnabled(true);
				muteButton.setAlpha(255);
				hintButton.setEnabled(true);
				hintButton.setAlpha(255);
				hintButton.setVisibility(View.GONE);
				undoButton.setEnabled(false);
				undoButton.setAlpha(100);
				game.nextLevel();
				game.resetAttempts();
				levelText.setText("Level " + (group + 1) + " - "
						+ (game.getLevel() + 1));
				scoreLayout.setVisibility(View.GONE);
				// Shows an interstitial when the new index is a multiple of 5; for example, going
				// from index 4 to 5 shows one.
				if ((game.getLevel()) % 5 == 0)
					cb.showInterstitial();
				
			}

		});

		// Closes the skip-wait panel and returns to the loss panel.
		skipContinueButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				skipLayout.setVisibility(View.GONE);
				lossLayout.setVisibility(View.VISIBLE);
			}

		});

		backButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});

		lossBackButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});

		// Either opens the skip confirmation panel or, inside the daily limit, shows how long
		// remains and locks this button until the next loss re-enables it.
		skipLevelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				
				if (System.currentTimeMillis() > lastSkipTime + DAY) {
				
				
					lossLayout.setVisibility(View.GONE);
					continueSkipLayout.setVisibility(View.VISIBLE);
				}
				else 
				{
					


					// Integer division rounds down: 5.5 hours left is 19,800,000 ms, which gives 5
					// hours.
					long remaining = (lastSkipTime + DAY) - System.currentTimeMillis();
					remaining = remaining / 1000 / 60 / 60;
					if  (remaining > 0)
					{
						skipTime.setText("One skip per day.\n" + remaining + " hours until your next skip!");
					}
					else
					{

						// Under one hour the hour count is 0, so minutes are shown instead; for
						// example, 40 minutes left reads "40 minutes".
						remaining = ((lastSkipTime + DAY) - System.currentTimeMillis()) / 1000 / 60;
						skipTime.setText("One skip per day.\n" + remaining + " minutes until your next skip!");
					}
					skipLayout.setVisibility(View.VISIBLE);
					lossLayout.setVisibility(View.GONE);
					skipLevelButton.setEnabled(false);
				}
				
				
				
			}

		});

		noSkipButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				lossLayout.setVisibility(View.VISIBLE);
				continueSkipLayout.setVisibility(View.GONE);
			}

		});

		// Confirmed skip: moves to the next level and, only when that level was still locked,
		// unlocks it and stamps the skip time. With lvl 6 and maxLevel 7, lvl becomes 7, 8 > 7, so
		// maxLevel becomes 8 and lastSkipTime is set.
		yesSkipButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				game.nextLevel();
				lvl++;
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				String levelKey = "level";
				if (group > 0)
					levelKey = "level" + group;
				
				// The field and the stored value both take the new time, so this screen and later
				// screens enforce the same daily limit.
				if (lvl + 1 > maxLevel) {
					maxLevel++;
					SharedPreferences.Editor settingsEditor = settings.edit();
					settingsEditor.putInt(levelKey, maxLevel);
					settingsEditor.putLong("lastSkipTime", System.currentTimeMillis());
					Puzzle.this.lastSkipTime = System.currentTimeMillis();
					settingsEditor.commit();
				}
				levelText.setTextColor(Color.argb(255, 255, 255, 255));
				refresh.setEnabled(true);
				refresh.setAlpha(255);
				muteButton.setEnabled(true);
				muteButton.setAlpha(255);
				hintButton.setEnabled(true);
				hintButton.setAlpha(255);
				hintButton.setVisibility(View.GONE);
				undoButton.setEnabled(false);
				undoButton.setAlpha(100);
				game.resetAttempts();
				levelText.setText("Level " + (group + 1) + " - "
						+ (game.getLevel() + 1));
				lossLayout.setVisibility(View.GONE);
				continueSkipLayout.setVisibility(View.GONE);
				lossBackButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						finish();
					}

				});
			}

		});

		// Takes back the losing move and resumes play from the loss panel; undo stays lit only
		// while the view still has moves to undo.
		lossUndoButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				game.undo();

				game.setPlaying(true);
				lossLayout.setVisibility(View.GONE);
				levelText.setTextColor(Color.argb(255, 255, 255, 255));
				refresh.setAlpha(255);
				refresh.setEnabled(true);
				muteButton.setEnabled(true);
				muteButton.setAlpha(255);
				hintButton.setEnabled(true);
				hintButton.setAlpha(255);
				if (game.getUndoSize() > 0) {
					undoButton.setEnabled(true);
					undoButton.setAlpha(255);
				} else {
					undoButton.setEnabled(false);
					undoButton.setAlpha(100);
				}
				// After any counted attempt the hint button is shown, but it stays locked here.
				int hints = game.getAttempts();
				if (hints > 0) {
					hintButton.setVisibility(View.VISIBLE);
					hintButton.setEnabled(false);
					hintButton.setAlpha(100);
				} else
					hintButton.setVisibility(View.GONE);
			}

		});

		// Undoes one move and locks itself once the view's undo stack is empty.
		undoButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				game.undo();
				if (game.getUndoSize() > 0) {
					undoButton.setEnabled(true);
					undoButton.setAlpha(255);
				} else {
					undoButton.setEnabled(false);
					undoButton.setAlpha(100);
				}
			}

		});

		hintButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// useHint reports whether a hint could be given; if not, the button locks.
				boolean used = game.useHint();
				
				if (!used) {
					hintButton.setEnabled(false);
					hintButton.setAlpha(100);
				}
				// At most three hints are allowed; the button locks once getHints reaches 3.
				if (game.getHints() >= 3) {
					hintButton.setEnabled(false);
					hintButton.setAlpha(100); 
				}
	

			}

		});

		// Dismisses the hint panel opened by retry or refresh, unlocks the toolbar and lets the
		// view accept moves again.
		hintContinue.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				refresh.setAlpha(255);
				refresh.setEnabled(true);
				muteButton.setEnabled(true);
				muteButton.setAlpha(255);
				hintButton.setEnabled(true);;
				hintLayout.setVisibility(View.GONE); 
				game.setPlaying(true);
			}

		});

		// Retry after a loss: resets the board and counts one attempt.
		retryButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				lossLayout.setVisibility(View.GONE);
				levelText.setTextColor(Color.argb(255, 255, 255, 255));
				refresh.setAlpha(255);
				refresh.setEnabled(true);
				muteButton.setEnabled(true);
				muteButton.setAlpha(255);
				hintButton.setEnabled(true);
				hintButton.setAlpha(255);
				undoButton.setEnabled(false);
				undoButton.setAlpha(100);
				game.reset();
				game.addAttempt();
				int hints = game.getAttempts();
				// When the count is exactly 1 after this retry, the hint panel opens and play
				// pauses. The extra addAttempt comes after hints was read, so the visibility test
				// below still uses 1.
				if (hints == 1) {
					refresh.setEnabled(false);
					refresh.setAlpha(100);
					muteButton.setEnabled(false);
					muteButton.setAlpha(100);
					hintButton.setEnabled(false);
					hintLayout.setVisibility(View.VISIBLE);
					game.setPlaying(false);
					game.addAttempt();
				}
				if (hints > 0)
					hintButton.setVisibility(View.VISIBLE);
				else
					hintButton.setVisibility(View.GONE);
			}

		});

		// Restarts the level from the toolbar, using the same hint-panel rule as retry.
		refresh.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				hintButton.setEnabled(true);
				hintButton.setAlpha(255);
				undoButton.setEnabled(false);
				undoButton.setAlpha(100);
				// A restart counts as an attempt only if a move was made, so refreshing an
				// untouched board is free.
				if (game.getMoves() >= 1)
					game.addAttempt();
				game.reset();
				game.resetClick();
				
				if (game.getHints() >= 3) {
					hintButton.setEnabled(false);
					hintButton.setAlpha(100); 
				}
				int hints = game.getAttempts();
				if (hints == 1) {
					refresh.setEnabled(false);
					refresh.setAlpha(100);
					muteButton.setEnabled(false);
					muteButton.setAlpha(100);
					hintButton.setEnabled(false);
					hintLayout.setVisibility(View.VISIBLE);
					game.setPlaying(false);
					game.addAttempt();
				}
				if (hints > 0)
					hintButton.setVisibility(View.VISIBLE);
				else
					hintButton.setVisibility(View.GONE);
			}

		});

		// Shows a pressed image with a blue tint while touched and restores it on release;
		// returning false leaves the event unconsumed, so the click listener still fires.
		refresh.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent me) {

				switch (me.getAction()) {

				case MotionEvent.ACTION_DOWN:
					refresh.setImageBitmap(((BitmapDrawable) getResources()
							.getDrawable(R.drawable.refresh2)).getBitmap());
					refresh.setColorFilter(0xff6CA3F1, PorterDuff.Mode.MULTIPLY);
					break;

				case MotionEvent.ACTION_UP:
					refresh.setImageBitmap(((BitmapDrawable) getResources()
							.getDrawable(R.drawable.refresh)).getBitmap());
					refresh.setColorFilter(null);
					break;
				}
				return false;
			}
		});

		// Flips the mute flag, passes it to the view and swaps the icon to match.
		muteButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mute = !mute;
				game.setMute(mute);
				if (mute) {
					muteButton.setColorFilter(0xff6CA3F1,
							PorterDuff.Mode.MULTIPLY);
					muteButton
							.setImageBitmap(((BitmapDrawable) getResources()
									.getDrawable(R.drawable.mute2)).getBitmap());

				} else {
					muteButton.setColorFilter(null);
					muteButton
							.setImageBitmap(((BitmapDrawable) getResources()
									.getDrawable(R.drawable.mute1)).getBitmap());
				}
			}

		});
	}
	
	@Override
	protected void onDestroy() {
	  // Lifecycle calls are passed on to the ad library and the analytics tracker in matching
	  // pairs.
	  super.onDestroy();
	  cb.onDestroy(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		cb.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		cb.onStop(this);
	}
	
	/**
	 * The view pauses and resumes with the activity; game is set in onCreate, which runs before
	 * either call.
	 */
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
	
	/**
	 * The back key first goes to the ad library; if it does not handle it, a confirmation dialog
	 * decides whether to leave.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean check = true;
		
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	
	    	
	    	// When the ad library reports the press as handled, no dialog is shown.
	    	if (cb.onBackPressed())
	    		return check; 
	    	
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage("Are you sure you wish to quit this puzzle?")
	    	       .setCancelable(true)
	    	       .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                Puzzle.this.finish();
	    	           }
	    	       })
	    	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                
	    	           }
	    	       });
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    	// Consume the key so the dialog decides whether to quit
	    	return check;
	    	}
        check = super.onKeyDown(keyCode, event);
        return check;
        
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }
    
    /**
     * Every item returns true, so selections never fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Unlike the refresh icon, this menu restart also clears the attempt count.
        case R.id.refresh:
        	game.reset();
            game.resetAttempts();
            return true;
        case R.id.back:
        	finish();
            return true;
        // Menu skip, with the same frontier test and daily limit as the loss panel's skip button.
        case R.id.skip:
        	
        	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    		String levelKey = "level";
    		if (group > 0)
    			levelKey = "level" + group;
    		int maxGroup = settings.getInt("maxGroup", 0);
    		
        	// On levels already beaten, or in earlier groups, the skip is free and changes no
        	// stored progress.
        	if (lvl + 1 == maxLevel && group == maxGroup )
        	{
        		if (System.currentTimeMillis() > lastSkipTime + DAY) {
        			
        			
        			// 1. Instantiate an AlertDialog.Builder with its constructor
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);

        			// 2. Chain together various setter methods to set the dialog characteristics
        			builder.setMessage("You can only skip one level within 24 hours!\n\nWould you like to continue?")
        			       .setTitle("Are you sure you wish to skip this puzzle?")
        			
        			       .setCancelable(true)
        			       .setPositiveButton("Skip!", new DialogInterface.OnClickListener() {
        			    	   
        			    	   // Repeats the yesSkipButton steps so both skip routes unlock and
        			    	   // stamp the same way.
        			    	   public void onClick(DialogInterface dialog, int id) {
        			    	      game.nextLevel();
        			    	      lvl++;
        			    	      SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        			    	      String levelKey = "level";
        			    	      if (group > 0)
        			    	    	  levelKey = "level" + group;
        			    	    	      			    	      
        			    	      if (lvl + 1 > maxLevel) {
        			    	    	  	maxLevel++;
        			    	    	  	SharedPreferences.Editor settingsEditor = settings.edit();
        			    	    	  	settingsEditor.putInt(levelKey, maxLevel);
        			    	    	  	settingsEditor.putLong("lastSkipTime", System.currentTimeMillis());
        			    	    	  	Puzzle.this.lastSkipTime = System.currentTimeMillis();
        			    	    	  	settingsEditor.commit();
        			    	      }
        			    	      levelText.setTextColor(Color.argb(255, 255, 255, 255));
        			    	      refresh.setEnabled(true);
        			    	      refresh.setAlpha(255);
        			    	      muteButton.setEnabled(true);
        			    	      muteButton.setAlpha(255);
        			    	      hintButton.setEnabled(true);
        			    	      hintButton.setAlpha(255);
        			    	      hintButton.setVisibility(View.GONE);
        			    	      undoButton.setEnabled(false);
        			    	      undoButton.setAlpha(100);
        			    	      game.resetAttempts();
        			    	      levelText.setText("Level " + (group+1) + " - " + (game.getLevel()+1));
        			    	      lossLayout.setVisibility(View.GONE);
        			    	      continueSkipLayout.setVisibility(View.GONE);
        			    	      lossBackButton.setOnClickListener(new OnClickListener()  {

        			    	    	     public void onClick(View v) {
        			    	    	          finish();
        			    	    	     }

        			    	    	  });
        			    	   }
        			       })
        			       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        			           public void onClick(DialogInterface dialog, int id) {
        			                
        			           }
        			       });
        			AlertDialog alert = builder.create();
        			alert.show();
        			
        			
        		}
        		else
        		{
        			// Same rounding as the loss-panel message; the result is shown as a toast
        			// instead of a panel.
        			long remaining = ((lastSkipTime + DAY) - System.currentTimeMillis()) / 1000 / 60 / 60;
        			String text = "";
        			if  (remaining > 0)
        			{
        				text = "One skip per day.\n" + remaining + " hours until your next skip!";
        			}
        			else
        			{

        				remaining = ((lastSkipTime + DAY) - System.currentTimeMillis()) / 1000 / 60;
        				text = "One skip per day.\n" + remaining + " minutes until your next skip!";
        			}

            		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
            		toast.show();
        		}
        		
        	}
        	else
        	{
        		// lvl and the view advance together so later frontier checks use the new level.
        		lvl++;
        		Toast toast = Toast.makeText(getApplicationContext(), "Level already completed. Moving to next.", Toast.LENGTH_LONG);
        		toast.show();
        		game.nextLevel();
        		levelText.setText("Level " + (group+1) + " - " + (game.getLevel()+1));
        	}
            return true;
        default:
            return true;
        }
    }

}
