/*
 * Shows one page of user-made puzzles fetched from the game server and opens a chosen puzzle in
 * PlayUserPuzzle. Each load shows a progress dialog and starts a thread on this activity's own
 * run(). That thread posts type, ids and page, parses the JSON reply into 27-field string arrays
 * in games, and then signals handler, which rebuilds the rows on the UI thread. onResume starts
 * the first load and a reload after each return from play, and the back and next buttons change
 * page before reloading. The fields page, games and pd are shared by the buttons, the worker
 * thread and the handler.
 */
package com.garvonex.boxslider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameList extends Activity implements Runnable{
	
	Dialog dialog;
	ScrollView scroll;
	LinearLayout list, notlist, overlist;
	ListView scoreList;
	
	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	/**
	 * Each String[] in games is one puzzle row as filled in run(): 0 id, 1 creator name, 2 the
	 * puzzle grid, 15 the time, 21 star count, 24 star average, and 25 and 26 total moves and
	 * attempts.
	 */
	ArrayList<String[]> games = new ArrayList(), notgames = new ArrayList(), overgames = new ArrayList();
	ArrayList<String> goMessages = new ArrayList<String>();
	
	AlertDialog.Builder builder;
	OnClickListener cl;
	int id, counted;
	int quitId = -1, quitRanked = -1;
	
	String type, myLevels, name, result;
	String[] shit;
	boolean newGameRun = false, quit = false;
	boolean myExist, overExist, theirExist;
	
	ProgressDialog pd;
	TextView titleText, refreshText, pageNumber;
	Button refresh, back, next, newGame;
	RelativeLayout pageLayout;
	ColorFilter filter;
	
	String title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.gamelist);
		
		refreshText = (TextView) findViewById(R.id.refreshText);
		// The refresh button and its text stay hidden until a load comes back with no puzzles.
		refreshText.setVisibility(View.GONE);
		
		refresh = (Button) findViewById(R.id.refresh);
		refresh.setVisibility(View.GONE);
		// Retries the current page. Any open progress dialog is dismissed first so only one is on
		// screen, and nothing loads while offline.
		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(pd!=null){
					pd.dismiss();
				}
				if(isOnline()){
					pd = ProgressDialog.show(GameList.this, "", 
			                "Loading Puzzles. Please wait...", true);
			                Thread thread = new Thread(GameList.this);
			                thread.start();
				}
			}
		});
		
		// The launching intent must carry "type" and "ids", which run() posts as type and my, and
		// "title", which the handler shows with the page number.
		Bundle b = getIntent().getExtras();
		type = b.getString("type");
		myLevels = b.getString("ids");
		title = b.getString("title");
		
		// finish() only marks the activity to close, so the rest of the setup below still runs.
		if(!isOnline()){
			this.finish();
		}
		
		if(pd!=null){
			pd.dismiss();
		}
		
		titleText = (TextView) findViewById(R.id.titleText);
		
		pageNumber = (TextView) findViewById(R.id.page);
		
		pageLayout = (RelativeLayout) findViewById(R.id.pageLayout);
		pageLayout.setVisibility(View.GONE);
		
		scroll = (ScrollView) findViewById(R.id.scrollView1);
		list = (LinearLayout) findViewById(R.id.list);
		back = (Button) findViewById(R.id.back);
		next = (Button) findViewById(R.id.next);
		// Page 0 is the first page, so back starts disabled.
		back.setEnabled(false);

		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Moves back one page and reloads, then checks again so back is disabled on the
				// first page. Example: on page 1 this goes to page 0, and the second check turns
				// back off.
				if (page - 1 >= 0) {
					page--;
					pageLayout.setVisibility(View.GONE);
					if(pd!=null){
						pd.dismiss();
					}
					if(isOnline()){
						pd = ProgressDialog.show(GameList.this, "", 
				                "Loading Puzzles. Please wait...", true);
				                Thread thread = new Thread(GameList.this);
				                thread.start();
					}
					if (page - 1 >= 0) {
						back.setEnabled(true);
					} else {
						back.setEnabled(false);
					}
				}
			}
		});

		next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (page >= 0) {
					// Moving forward always leaves the page at 1 or more, so back is enabled at
					// once. Whether next stays enabled is decided by the handler once the new rows
					// arrive.
					page++;
					pageLayout.setVisibility(View.GONE);
					if(pd!=null){
						pd.dismiss();
					}
					if(isOnline()){
						pd = ProgressDialog.show(GameList.this, "", 
				                "Loading Puzzles. Please wait...", true);
				                Thread thread = new Thread(GameList.this);
				                thread.start();
					}
					back.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Runs on the worker thread. Every path ends with handler.sendEmptyMessage(0), so the dialog
	 * is dismissed and the list rebuilt even when the post or the parsing fails.
	 */
	public void run() {
		String result = "";
		// Each load starts with an empty list. If the request or parse fails it stays empty, and
		// the handler then shows the refresh button.
		games = new ArrayList();
		// Views may only be changed on the UI thread, so removing the old rows is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				list.removeAllViewsInLayout();
			}
		});
		nameValuePairs.add(new BasicNameValuePair("type", type));
		nameValuePairs.add(new BasicNameValuePair("my", myLevels));
		// page counts from 0, and the server receives that same number.
		nameValuePairs.add(new BasicNameValuePair("page", "" + page));

		// http post
		InputStream is = null;
		// If the post throws, is stays null. The read below then throws and is logged, result
		// stays empty, and parsing an empty string fails, leaving games empty.
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serverUrl("getUserBoxes.php"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
		}
		// convert response to string
		try {
			// Reads the body line by line as ISO-8859-1 and puts back the newline that readLine
			// strips. The text is kept both in the local result and in the field.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			result = sb.toString();
			this.result = result;
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		// parse data
		try {
			// JSONObject.getString throws when a key is missing. That ends the loop, and only the
			// rows added before it are kept.
			JSONArray jArray = new JSONArray(result);
			JSONObject json_data = null;
			for (int i = 0; i < jArray.length(); i++) {
				String[] tempGame = new String[27];
				json_data = jArray.getJSONObject(i);
				tempGame[0] = json_data.getString("id");
				tempGame[1] = json_data.getString("name");
				tempGame[2] = json_data.getString("puzzle");
				tempGame[3] = json_data.getString("fx1");
				tempGame[4] = json_data.getString("fy1");
				tempGame[5] = json_data.getString("tx1");
				tempGame[6] = json_data.getString("ty1");
				tempGame[7] = json_data.getString("fx2");
				tempGame[8] = json_data.getString("fy2");
				tempGame[9] = json_data.getString("tx2");
				tempGame[10] = json_data.getString("ty2");
				tempGame[11] = json_data.getString("fx3");
				tempGame[12] = json_data.getString("fy3");
				tempGame[13] = json_data.getString("tx3");
				tempGame[14] = json_data.getString("ty3");
				tempGame[15] = json_data.getString("time");
				tempGame[16] = json_data.getString("s1");
				tempGame[17] = json_data.getString("s2");
				tempGame[18] = json_data.getString("s3");
				tempGame[19] = json_data.getString("s4");
				tempGame[20] = json_data.getString("s5");
				tempGame[21] = json_data.getString("starcount");
				tempGame[22] = json_data.getString("totalmoves");
				tempGame[23] = json_data.getString("attempts");
				tempGame[24] = json_data.getString("staravg");
				// Slots 25 and 26 repeat totalmoves and attempts, and the handler reads these
				// copies for the average moves.
				tempGame[25] = json_data.getString("totalmoves");
				tempGame[26] = json_data.getString("attempts");
				games.add(tempGame);
			}
		} catch (JSONException e1) {
			Log.e("log_tag", "Error parsing data " + e1.toString());
		}
		handler.sendEmptyMessage(0);
	}

	/**
	 * page counts from 0, and the title and page label show page + 1.
	 */
	int page = 0, overcount = 0;

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread. It dismisses the dialog
	 * and redraws the list from games.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(pd!=null){
				pd.dismiss();
			}
			refresh.setVisibility(View.GONE);
			refreshText.setVisibility(View.GONE);
			list.removeAllViews();
			titleText.setText(title + " - " + (page + 1));
			
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams pText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			p.setMargins(5, 5, 10, 5);
			p.gravity = Gravity.CENTER_VERTICAL;
			pText.setMargins(0, 0, 0, 4);
			pText.gravity = Gravity.CENTER_VERTICAL;
			
			// At most 10 rows are drawn, so next is enabled only when 11 or more come back, which
			// means a further page exists. Example: 11 rows show 10 and enable next, while 7 rows
			// show all 7 and disable it.
			if(games.size()<11){
				next.setEnabled(false);
			}else{
				next.setEnabled(true);
			}
			
			for(int i = 0; i < games.size() && i<10; i++){
				final int x = i;
				// A puzzle with a star count of 0 or below shows zero stars, whatever staravg
				// holds.
				double starAvg = Double.parseDouble(games.get(i)[24]);
				if(Integer.parseInt(games.get(i)[21])<=0){
					starAvg = 0;
				}
				// The time is split as "year-month-day rest"; only the date part is used and it is
				// shown as month/day/year. A value without that shape throws here.
				String[] date = games.get(i)[15].split(" ");
				String[] date2 = date[0].split("-");
				int year = Integer.parseInt(date2[0]);
				int month = Integer.parseInt(date2[1]);
				int day = Integer.parseInt(date2[2]);
				
				// Each row is horizontal: the thumbnail, then a vertical column with the creator,
				// the date and average moves, and the rating bar with its count.
				final LinearLayout main = new LinearLayout(getApplicationContext());
				LinearLayout ll2 = new LinearLayout(getApplicationContext());
				main.setOrientation(LinearLayout.HORIZONTAL);
				ll2.setOrientation(LinearLayout.VERTICAL);
				
				main.setClickable(true);
				// Returning false lets the touch still reach the click listener. Down tints the
				// row, and up or cancel restore the stripe colour chosen by the row's index.
				main.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()){
						case MotionEvent.ACTION_DOWN:
							filter = new PorterDuffColorFilter(0xFF00, PorterDuff.Mode.MULTIPLY);
							main.getBackground().setColorFilter(filter);
							main.setBackgroundColor(Color.argb(10, 0, 0, 0));
							break;
						case MotionEvent.ACTION_UP:
							main.getBackground().setColorFilter(null);
							if(x%2==0){
								main.setBackgroundColor(Color.argb(40, 255, 255, 255));
							}else{
								main.setBackgroundColor(Color.argb(30, 255, 255, 255));
							}
							filter = null;
							break;
						case MotionEvent.ACTION_CANCEL:
							main.getBackground().setColorFilter(null);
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
				
				// Even rows get alpha 40 and odd rows alpha 30, giving alternating stripes.
				if(i%2==0){
					main.setBackgroundColor(Color.argb(40, 255, 255, 255));
				}else{
					main.setBackgroundColor(Color.argb(30, 255, 255, 255));
				}
				
				// x is a final copy of i, so each listener opens the row it was built for.
				main.setOnClickListener(new OnClickListener(){
					public void onClick(View arg0) {
						startGame(games.get(x));
					}
				});
				
				Thumbnail tg = new Thumbnail(getApplicationContext());
				// The puzzle string holds 49 comma-separated integers, read row by row into a 7x7
				// grid indexed [column][row], as Thumbnail draws it. Fewer than 49 throws here, and
				// any extra values are ignored.
				String[] puzzle = games.get(i)[2].split(",");
				int[][] grid = new int[7][7];
				int c = 0;
				for(int row = 0; row < 7; row++){
					for(int col = 0; col < 7; col++){
						grid[col][row] = Integer.parseInt(puzzle[c]);
						c++;
					}
				}
				tg.setGrid(grid);
				main.addView(tg, p);
				
				TextView tv = new TextView(getApplicationContext());
				TextView tv2 = new TextView(getApplicationContext());
				TextView tv3 = new TextView(getApplicationContext());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.level2));
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.details));
				tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.details));
				tv.setText("Created by: " + games.get(x)[1]);
				tv2.setText("  ("+Integer.parseInt(games.get(i)[21])+")");
				String avgMoves = "0";
				// Average moves is the integer division of total moves by attempts, and "0" when
				// there are no attempts. Example: 25 moves over 4 attempts shows 6.
				if(Integer.parseInt(games.get(i)[26])>0)
					avgMoves = ""+Integer.parseInt(games.get(i)[25])/Integer.parseInt(games.get(i)[26]);
				tv3.setText(month+"/"+day+"/"+year+"      Avg Moves: "+avgMoves);

				RatingBar rating = new RatingBar(getApplicationContext(), null, android.R.attr.ratingBarStyleSmall);
				rating.setRating((float) starAvg);
				// A step of 0.1 lets the bar show fractional averages such as 3.4 stars.
				rating.setStepSize(0.1f);
				LinearLayout ratingLayout = new LinearLayout(getApplicationContext());
				ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
				ratingLayout.addView(rating, pText);
				ratingLayout.addView(tv2, pText);

				ll2.addView(tv, pText);
				ll2.addView(tv3, pText);
				ll2.addView(ratingLayout, p);

				main.addView(ll2, pText);
				
				list.addView(main);
			}
			// An empty page, which is also what a failed load leaves, shows the refresh button and
			// its text.
			if(games.size()==0){
				refresh.setVisibility(View.VISIBLE);
				refreshText.setVisibility(View.VISIBLE);
			}
			pageLayout.setVisibility(View.VISIBLE);
			pageNumber.setText("page "+(page+1));
			
			// Scrolls to the top so a new page starts at its first row.
			scroll.fullScroll(View.FOCUS_UP);
		}
	};

	/**
	 * Passes the whole 27-field row to PlayUserPuzzle as "data". When that activity closes,
	 * onResume reloads the current page.
	 */
	private void startGame(String[] data) {
		Intent myIntent = new Intent(getApplicationContext(),
				PlayUserPuzzle.class);
		myIntent.putExtra("data", data);
		startActivityForResult(myIntent, 2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reloads the current page on every resume. This covers both the first display after onCreate
	 * and the return from a played puzzle.
	 */
	public void onResume() {
		super.onResume();
		if(pd!=null){
			pd.dismiss();
		}
		if(isOnline()){
			pd = ProgressDialog.show(GameList.this, "", 
	                "Loading Puzzles. Please wait...", true);
	                Thread thread = new Thread(GameList.this);
	                thread.start();
		}
	}

	/**
	 * The game server's address for a page: the system property puzzle.server, or the game's own.
	 */
	static String serverUrl(String page) {
		return System.getProperty("puzzle.server", "http://www.puzzles.example/hax2/words/") + page;
	}

	/**
	 * Posts a form to a page of the game server and answers the reply's body, or null when the
	 * post fails. Call it off the UI thread.
	 */
	static String post(String page, ArrayList<NameValuePair> fields) {
		try {
			HttpPost httppost = new HttpPost(serverUrl(page));
			httppost.setEntity(new UrlEncodedFormEntity(fields));
			// Any failure, including an I/O error while reading the body, is logged and gives
			// null.
			return EntityUtils.toString(new DefaultHttpClient().execute(httppost).getEntity());
		} catch (Exception e) {
			Log.e("log_tag", "Error in http connection " + e.toString());
			return null;
		}
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
	   super.onStop();
	   // activityStop here pairs with activityStart in onStart for each period the activity is
	   // visible.
	   EasyTracker.getInstance().activityStop(this);
	}
	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}

	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Counts as online only when there is an active network that is both available and connected.
	 * Otherwise it also shows a toast, so each caller that finds no network shows one.
	 */
	public boolean isOnline() {
	    boolean isOnline = true;
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(cm.getActiveNetworkInfo() == null || !(cm.getActiveNetworkInfo().isAvailable() && 
	    		cm.getActiveNetworkInfo().isConnected())) {
	    	Toast.makeText(getApplicationContext(), "No internet connection found!", Toast.LENGTH_LONG).show();
	        isOnline = false;
	    }
	    return isOnline;
	}
}
