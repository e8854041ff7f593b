/*
 * Home screen that sets the three buttons' labels in code and starts GroupList, Tutorial or
 * UserCreatedMenu from them. It runs the MainBG2 animation only while the screen is in the
 * foreground.
 */
package com.garvonex.boxslider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

//The launcher: the campaign, the tutorial and the user-created levels

public class MainMenu extends Activity {

	Button play;
	Button tutorial;
	Button userLevels;
	MainBG2 bg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		bg = (MainBG2) findViewById(R.id.background);
		play = (Button) findViewById(R.id.button2);
		tutorial = (Button) findViewById(R.id.button3);
		userLevels = (Button) findViewById(R.id.button4);

		// The labels set here replace whatever text the layout gives these buttons.
		play.setText("Play");
		tutorial.setText("Tutorial");
		userLevels.setText("User Levels");

		play.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Play leads to the group list, where a campaign group is chosen.
				startActivity(new Intent(MainMenu.this, GroupList.class));
			}
		});

		tutorial.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(MainMenu.this, Tutorial.class));
			}
		});

		userLevels.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(MainMenu.this, UserCreatedMenu.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the background's frame loop whenever the menu returns to the foreground.
		bg.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the background from scheduling further frames while the menu is hidden.
		bg.pause();
	}
	@Override
	public void onStop()
	{
	   super.onStop();
	   // Paired with activityStart, so the analytics tracker sees each visible period once.
	   EasyTracker.getInstance().activityStop(this);
	}
	@Override
	protected void onStart()
	{
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	}
}
