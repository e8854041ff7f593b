/*
 * Lists the built-in puzzle groups from Levels, with each group's progress read from the
 * MyLevelsFile preferences, and opens PuzzleList for a tapped group. buildList() rebuilds every
 * row. onCreate calls it once and onResume calls it again, so progress saved while another screen
 * was open shows on return. The stored maxGroup sets each row's state: groups before it are
 * finished, it is the current one, and later groups are locked.
 */
package com.garvonex.boxslider;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class GroupList extends Activity{
	
	/**
	 * Levels supplies the group names and each group's level count.
	 */
	Levels levels = new Levels();
	ArrayList<String> groups = new ArrayList();
	ScrollView sv;
	LinearLayout levelList;
	int maxGroup;
	ColorFilter filter;
	int x;
	
	/**
	 * Name of the preferences file that holds maxGroup and the progress of each group.
	 */
	public static final String PREFS_NAME = "MyLevelsFile";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.grouplist);
		
		sv = (ScrollView) findViewById(R.id.scrollView1);
		levelList = (LinearLayout) findViewById(R.id.levelList);
		
		groups = levels.getNames();

		// The bs2 view opens an external store page through an ACTION_VIEW intent.
		findViewById(R.id.bs2).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.garvonex.boxslider2")));
			}
		});

		
		buildList();
	}

	private void buildList(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// maxGroup defaults to 0, so with no saved progress only group 0 is open and every later
		// group is locked.
		maxGroup = settings.getInt("maxGroup", 0);
		
		// Clears the old rows so that a rebuild from onResume does not add them twice.
		levelList.removeAllViews();
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams pText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(5, 0, 15, 0);
		p.gravity = Gravity.CENTER_VERTICAL;
		pText.setMargins(0, 0, 0, 4);
		pText.gravity = Gravity.CENTER_VERTICAL;
		
		for(int i = 0; i < groups.size(); i++){
			final int x = i;

			LinearLayout ll = new LinearLayout(getApplicationContext());
			final LinearLayout main = new LinearLayout(getApplicationContext());
			main.setClickable(true);
			ll.setOrientation(LinearLayout.VERTICAL);

			ImageView image = new ImageView(getApplicationContext());
			TextView tv = new TextView(this), tv2 = new TextView(this);
			tv.setText(groups.get(x));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.level1));
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.level2));
			
			// Returning false lets the touch still reach the click listener. Down tints the row,
			// and up and cancel restore the stripe colour.
			main.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						filter = new PorterDuffColorFilter(0xFF00, PorterDuff.Mode.MULTIPLY);
						main.getBackground().setColorFilter(filter);
						main.setBackgroundColor(Color.argb(10, 0, 0, 0));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if(x%2==0){
							main.setBackgroundColor(Color.argb(40, 255, 255, 255));
						}else{
							main.setBackgroundColor(Color.argb(30, 255, 255, 255));
						}
						filter = null;
						break;
					}
					return false;
				}
			});

			main.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent myIntent = new Intent(GroupList.this, PuzzleList.class);
					// Passes the group's index to PuzzleList as "group".
					myIntent.putExtra("group", x);
					startActivity(myIntent);
				}
			});

			// A group's progress is stored under "level" for group 0 and under "level" plus the
			// index otherwise, e.g. "level3" for group 3. The stored value defaults to 1, and one
			// less is shown as completed: a stored 6 shows "Completed 5 of" the group's size.
			// Earlier groups get a green crate and the current one a yellow crate.
			if(x < maxGroup){
				String levelKey = "level";
				if(x>0) levelKey += (x);
				int maxLevel = settings.getInt(levelKey, 1);
				tv2.setText("Completed " + (maxLevel-1) + " of " + levels.getSize(x));
				image.setBackgroundDrawable(getResources().getDrawable(R.drawable.greencrate));
			}else if(x == maxGroup){
				String levelKey = "level";
				if(x>0) levelKey += (x);
				int maxLevel = settings.getInt(levelKey, 1);
				tv2.setText("Completed " + (maxLevel-1) + " of " + levels.getSize(x));
				image.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellowcrate));
			}else{
				// Groups past maxGroup show a red crate and "Locked" in grey, and the row is
				// disabled so it takes no touches or clicks.
				image.setBackgroundDrawable(getResources().getDrawable(R.drawable.redcrate));
				tv2.setText("Locked");
				tv.setTextColor(Color.argb(255, 100, 100, 100));
				tv2.setTextColor(Color.argb(255, 130, 130, 130));
				main.setEnabled(false);
			}
			
			// Even rows get alpha 40 and odd rows alpha 30, matching the colours the touch
			// listener restores.
			if(x%2==0){
				main.setBackgroundColor(Color.argb(40, 255, 255, 255));
			}else{
				main.setBackgroundColor(Color.argb(30, 255, 255, 255));
			}
			
			main.addView(image, p);
			ll.addView(tv);
			ll.addView(tv2);
			main.addView(ll, pText);
			main.setPadding(5,5,5,5);
			levelList.addView(main);
		}
	}
	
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
	    // Rebuilds on every resume, so the states reflect progress made in PuzzleList.
	    buildList();
	}

	
}
