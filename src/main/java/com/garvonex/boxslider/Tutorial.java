/*
 * Runs the tutorial levels in a TutorialScreen view, wrapped in a start screen, a hint overlay, a
 * completion panel and a game-over panel. The game view reports progress by sending Messages to
 * handler: code 3 marks a level complete, stores the next tutorial number in lvl and shows the
 * completion panel, and code 4 shows game over. The Next button advances the view and uses lvl to
 * choose the hint image and text for tutorials 2 to 5. Resume and pause are forwarded to the game
 * view, and start and stop to EasyTracker.
 */
package com.garvonex.boxslider;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Random;

public class Tutorial extends Activity {

	boolean running = true;
	TutorialScreen game;
	RelativeLayout gameOverLayout;
	RelativeLayout scoreLayout;
	RelativeLayout gameLayout;
	RelativeLayout startLayout;
	RelativeLayout tutLayout;
	TextView tutText;
	TextView levelText;
	TextView levelCompleted;
	Button nextButton;
	Button backButton;
	Button back;
	Button tutButton;
	Button startBut;
	ImageView refresh;
	ImageView tutImage;
	Random r = new Random();
	/**
	 * Tutorial number, counted from 1, of the level the Next button leads to; 0 until the first
	 * level is completed.
	 */
	int lvl = 0;
	/**
	 * Same string as UserCreatedMenu's constant, so both name the same shared preferences file.
	 */
	public static final String PREFS_NAME = "MyLevelsFile";
	/**
	 * The handler changes views directly, which Android allows only on the UI thread that builds
	 * the activity.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes 1 and 2 do nothing beyond the base Handler.
			if (msg.what == 1) {

				super.handleMessage(msg);
			} else if (msg.what == 2) {

				super.handleMessage(msg);
			} else if (msg.what == 3) {
				//Set level class variables - update score views
				nextButton.setEnabled(false);
				// Refresh stays disabled and darkened with a translucent black multiply until a
				// Next click clears both.
				refresh.setEnabled(false);
				refresh.setColorFilter(0x88000000, PorterDuff.Mode.MULTIPLY);
				scoreLayout.setVisibility(View.VISIBLE);
				// arg2 is the finished level's number from 1. lvl holds the next one's, and the Next
				// button's switch reads it.
				lvl = msg.arg2 + 1;
				// Finishing tutorial 2 sends arg2 = 2, so lvl becomes 3, the panel reads "Tutorial
				// 2 Completed!" and the next Next click shows the case 3 hint.
				levelCompleted.setText("Tutorial " + (lvl - 1) + " Completed!");
				
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    		int completed = settings.getInt("level", 0);
				if (lvl > completed) {
					int reached = lvl;
				}
				
				nextButton.setEnabled(true);
			} else if (msg.what == 4) {
				//Game over - show game over view
				super.handleMessage(msg);
				// The score panel is hidden so only the game-over panel shows.
				game.setOver();
				scoreLayout.setVisibility(View.GONE);
				gameOverLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		
		//Set class variables
		tutText = (TextView) findViewById(R.id.TextView02);
		tutImage = (ImageView) findViewById(R.id.tutImage);
		// The hint overlay starts hidden; startBut reveals it as it leaves the start screen, and
		// tutButton hides it again.
		tutLayout = (RelativeLayout) findViewById(R.id.tutLayout); tutLayout.setVisibility(View.GONE);
		startLayout = (RelativeLayout) findViewById(R.id.RelativeLayout04);
		startBut = (Button) findViewById(R.id.Button01);
		tutButton = (Button) findViewById(R.id.tutButton);
		tutButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tutLayout.setVisibility(View.GONE);
			}
		});
		//Set volume control for game
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		refresh = (ImageView) findViewById(R.id.imageView1);
		levelText = (TextView) findViewById(R.id.levelText);
		levelCompleted = (TextView) findViewById(R.id.levelCompleted);
		gameLayout = (RelativeLayout) findViewById(R.id.gameLayout);
		gameOverLayout = (RelativeLayout) findViewById(R.id.gameOverLayout);
		scoreLayout = (RelativeLayout) findViewById(R.id.scoreLayout);
		scoreLayout.setVisibility(View.GONE); gameOverLayout.setVisibility(View.GONE);
		nextButton = (Button) findViewById(R.id.nextButton);
		backButton = (Button) findViewById(R.id.levelSelect);
		back = (Button) findViewById(R.id.Back);
		//Get tutorial screen view
		game = (TutorialScreen) findViewById(R.id.view1);
		//Set handler for updating score views
		game.setHandler(handler);
		
		lvl = 0;
		levelText.setText("Tutorial " + (lvl+1) );
		// The view counts levels from 0 while the labels count from 1.
		game.buildLevel(lvl);
		
		//Set on-click for next level button
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Undoes the disabled, darkened state set on message 3.
				refresh.setEnabled(true);
				refresh.setColorFilter(null);
				game.nextLevel();
				// The label follows the view's own level after nextLevel, not lvl.
				levelText.setText("Tutorial " + (game.getLevel() + 1));
				scoreLayout.setVisibility(View.GONE);

				// lvl was set by message 3 to the number of the level now starting; any value
				// without a case keeps the previous hint image and text.
				switch (lvl) {
					case 2:
						tutImage.setImageResource(R.drawable.tutt2);
						tutText.setText("'Star' boxes will be destroyed but leave the space open.");
						break;
					case 3:
						tutImage.setImageResource(R.drawable.tutt3);
						tutText.setText("Bombs will destroy boxes in all adjacent spaces. If a space is empty, the path will be destroyed.");
						break;
					case 4:
						tutImage.setImageResource(R.drawable.tutt4);
						tutText.setText("'Repair Boxes' will repair all adjacent spaces that have been destroyed.");
						break;
					case 5:
						tutImage.setImageResource(R.drawable.tutt5);
						tutText.setText("No boxes can cross the electricity. 'Electric Spawners' may be destroyed with Bombs.");
						break;
				}
				// Uses the same range as the switch cases, so the overlay only reopens right after
				// its content was replaced.
				if (lvl > 1 && lvl <= 5) {
					tutLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		// Both back buttons just finish, returning to the activity below this one on the back
		// stack.
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				//Go back to level select screen
				finish();
			}
		});
		startBut.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				//Hide start screen and show tutorial hint
				startLayout.setVisibility(View.GONE);
				tutLayout.setVisibility(View.VISIBLE);
			}
		});
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				//Go back to level select screen
				finish();
			}
		});

		//Set on-click for refresh button
		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Restarts the current level in the game view.
				game.reset();				
			}
		});

		//Set on-touch for refresh button
		refresh.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				//If touching button
				case MotionEvent.ACTION_DOWN:
					//Switch to depressed button image and switch color to blue-ish
					refresh.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.refresh2)).getBitmap());
					refresh.setColorFilter(0xFF6CA3F1,PorterDuff.Mode.MULTIPLY);
					break;
					//If released button
				case MotionEvent.ACTION_UP:
					//Switch to normal button image and remove color
					refresh.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.refresh)).getBitmap());
					refresh.setColorFilter(null);
					break;
				}
				// Returning false lets the ImageView handle the touch as usual, so the click
				// listener above still fires on release.
				return false;
			}
		});
	}

	//Called when activity is resumed (entered)
	@Override
	protected void onResume() {
		super.onResume();
		game.resume();
	}

	//Called when activity is paused (left)
	@Override
	protected void onPause() {
		super.onPause();
		game.pause();
	}
	@Override
	public void onStop()
	{
	   super.onStop();
	   // Paired with activityStart in onStart, so the analytics tracking spans the time this
	   // activity is started.
	   EasyTracker.getInstance().activityStop(this);
	}
	@Override
	protected void onStart()
	{
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	}
}
