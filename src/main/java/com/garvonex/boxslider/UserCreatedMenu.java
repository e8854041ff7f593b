/*
 * Presents a full-screen menu for user-made puzzles with five buttons. Four of them open GameList,
 * telling it which list to show through a "type" extra ("my", "top", "new" or "diff") and a
 * "title"; My Levels also forwards an id string kept in shared preferences. Build opens the Build
 * activity. The background view is resumed and paused with the activity, and EasyTracker is
 * started and stopped with it.
 */
package com.garvonex.boxslider;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

//Menu for user-created levels

public class UserCreatedMenu extends Activity {

	Button topButton;
	Button newButton;
	Button hardButton;

	Button build;
	Button myLevels;
	MainBG2 bg;
	/**
	 * Same string as Tutorial's constant, so both name the same shared preferences file.
	 */
	public static final String PREFS_NAME = "MyLevelsFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.usermenu);

		bg = (MainBG2) findViewById(R.id.background);
		myLevels = (Button) findViewById(R.id.button2);
		build = (Button) findViewById(R.id.button3);
		topButton = (Button) findViewById(R.id.button4);
		newButton = (Button) findViewById(R.id.button6);
		hardButton = (Button) findViewById(R.id.button7);

		// Labels set here replace any text the layout gives these buttons.
		myLevels.setText("My Levels");
		build.setText("Build a Level");
		topButton.setText("Top Levels");
		newButton.setText("Newest Levels");
		hardButton.setText("Hardest Levels");

		myLevels.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				SharedPreferences settings = getApplicationContext()
						.getSharedPreferences(PREFS_NAME, 0);
				// Empty when no string was ever saved under "myLevels"; the value is passed on
				// unchanged as "ids".
				String idStr = settings.getString("myLevels", "");
				
				Intent i = new Intent(UserCreatedMenu.this, GameList.class);
				i.putExtra("type", "my");
				i.putExtra("ids", idStr);
				i.putExtra("title", "My Puzzles");
				startActivity(i);
			}
		});
		
		build.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {				
				Intent i = new Intent(UserCreatedMenu.this, Build.class);
				startActivity(i);
			}
		});

		topButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Top, Newest and Hardest send only type and title; "ids" is added only for My
				// Levels.
				Intent i = new Intent(UserCreatedMenu.this, GameList.class);
				i.putExtra("type", "top");
				i.putExtra("title", "Top Puzzles");
				startActivity(i);
			}
		});

		newButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(UserCreatedMenu.this, GameList.class);
				i.putExtra("type", "new");
				i.putExtra("title", "New Puzzles");
				startActivity(i);
			}
		});

		hardButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i = new Intent(UserCreatedMenu.this, GameList.class);
				i.putExtra("type", "diff");
				i.putExtra("title", "Hardest Puzzles");
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bg is resumed here and paused in onPause, so it only runs while this menu is in the
		// foreground.
		bg.resume();
	}

	//Called when activity is paused (left)
	@Override
	protected void onPause() {
		super.onPause();
		bg.pause();
	}
	@Override
	public void onStop()
	{
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
	}
	@Override
	protected void onStart()
	{
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	}
}
