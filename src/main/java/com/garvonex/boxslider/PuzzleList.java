/*
 * Lists the levels of one group, read from the "group" extra of the launching intent, and marks
 * each row as completed, unlocked or locked from progress saved in shared preferences. The list is
 * built in onCreate and built again in onResume, so it shows progress saved while a level was
 * being played. Tapping an enabled row opens Puzzle for that level and group. Analytics tracking
 * starts and stops with the activity.
 */
package com.garvonex.boxslider;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class PuzzleList extends Activity {
	
	ScrollView sv;
	LinearLayout levelList;

	public static final String PREFS_NAME = "MyLevelsFile";

	ColorFilter filter;

	/**
	 * One-based number of the furthest unlocked level. It defaults to 1, so only the first level
	 * is open until progress is saved.
	 */
	int maxLevel = 1;
	int levelCount, x, group;

	Levels levels = new Levels();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);        

		setContentView(R.layout.puzzlelist);

		sv = (ScrollView)findViewById(R.id.scrollView1);
		levelList = (LinearLayout)findViewById(R.id.levelList);
		// The launching intent must carry extras that include the group int.
		group = getIntent().getExtras().getInt("group");
		buildList(group);
	}

	private void buildList (int group){
		levelCount = levels.getSize(group);

		//This handles retrieving the saved level progress
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		String levelKey = "level";
		// Group 0 reads the key "level" and every other group adds its number, so group 2 reads
		// "level2".
		if (group > 0) levelKey = "level" + group;
        maxLevel = settings.getInt(levelKey , 1); //1 is a default value

		// Clears the old rows first, so that a rebuild from onResume does not add the rows a
		// second time.
		levelList.removeAllViews();
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParamsText = new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);

		layoutParams.setMargins(5, 0, 15, 0);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParamsText.setMargins(0, 0, 0, 4);
        layoutParamsText.gravity = Gravity.CENTER_VERTICAL;
        
		for(int i = 0; i < levelCount; i++){
			LinearLayout ll = new LinearLayout(getApplicationContext());
			final LinearLayout main = new LinearLayout(getApplicationContext());
			main.setClickable(true);
			ll.setOrientation(LinearLayout.VERTICAL);
			ImageView view = new ImageView(getApplicationContext());
			final TextView t1 = new TextView(this);
			final TextView t2 = new TextView(this);
			t1.setText("Level " + (i+1) + "");
			t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.level1));
			t2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.level2));
			// Keeps each row's own index in a final copy for the listeners, because the loop
			// variable changes.
			final int x = i;
			final int groupX = group;
			main.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// While the row is pressed, its background is replaced with a faint dark
						// overlay.
						filter = new PorterDuffColorFilter(0x00FF00, PorterDuff.Mode.MULTIPLY);
						main.getBackground().setColorFilter(filter);
						main.setBackgroundColor(Color.argb(10, 0, 0, 0));
		                break;
					case MotionEvent.ACTION_UP:
					// Release and cancel restore the same alternating stripe that the build loop
					// uses, based on the row's index.
					case MotionEvent.ACTION_CANCEL:
						//Reset color
						if(x%2 == 0) main.setBackgroundColor(Color.argb(40, 255, 255, 255));
						else main.setBackgroundColor(Color.argb(30, 255, 255, 255));

						filter = null;
						break;
					}
					// Returning false leaves the touch unconsumed, so the click listener still
					// receives the tap.
					return false;
				}});

			main.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(PuzzleList.this, Puzzle.class);
					// The level index is zero-based, so the row labelled "Level 1" sends 0.
					intent.putExtra("level", x);
					intent.putExtra("group", groupX);
					startActivity(intent);
				}
			});

			//Set appropriate level image
			if (i<maxLevel-1){
				// Rows below maxLevel-1 are completed. For example, maxLevel 3 marks indices 0 and
				// 1 as completed, index 2 as unlocked and all later rows as locked.
				t2.setText("Completed");
				view.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.greencrate));
			}
			else if (i==maxLevel-1){
				t2.setText("Unlocked");
				view.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.yellowcrate));
			}
			else {//Locked
				view.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.redcrate));
				t2.setText("Locked");
				t1.setTextColor(Color.argb(255, 100, 100, 100));
				t2.setTextColor(Color.argb(255, 130, 130, 130));
				// A disabled row does not deliver clicks, so locked levels cannot be opened.
				main.setEnabled(false); // Can't be clicked yet!
			}

			//Set every other cell in list to have a specified color
			if(i%2 == 0) main.setBackgroundColor(Color.argb(40, 255, 255, 255));
			else main.setBackgroundColor(Color.argb(30, 255, 255, 255));

			main.addView(view, layoutParams);
			ll.addView(t1);
			ll.addView(t2);
			main.addView(ll, layoutParamsText);	
			main.setPadding(5, 5, 5, 5);
			levelList.addView(main);	
		}
	}
	//Google analytics tracking
	@Override
	public void onStop() {
	 super.onStop();
	 EasyTracker.getInstance().activityStop(this);
	}
	@Override
	 protected void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	 }
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here shows any progress that changed after the user left and came back to
		// this screen.
		buildList(group);
	}
}
