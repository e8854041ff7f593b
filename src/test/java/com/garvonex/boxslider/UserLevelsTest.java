/*
 * Exercises the player-puzzle screens against an in-memory PuzzleServer on a free local port,
 * whose address reaches the app through the puzzle.server system property. Tests add puzzles with
 * the same form fields the builder posts, then open GameList with a list type and ids. They wait
 * for its page, which arrives asynchronously. They check the menu's intents, paging by ten,
 * previews, the empty and offline cases, and that playing and rating a puzzle updates the server's
 * counters.
 */
package com.garvonex.boxslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import puzzleserver.PuzzleServer;

/** The user levels menu, browsing players' puzzles and playing one, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserLevelsTest {

	/** Group 1's first level, row by row: its hints below win it. */
	static final String BOARD = board(new Levels().getLevel(0, 0));
	/** Its hints as the server keeps them: from x (column), from y (row), to x, to y. */
	static final String[] HINTS = {"5", "1", "3", "1", "2", "4", "2", "3", "6", "5", "3", "5"};

	PuzzleServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which url() reports.
		server = new PuzzleServer(0);
		System.setProperty("puzzle.server", server.url());
	}

	@After
	public void stopServer() {
		// The property is cleared so that no later test reaches a stopped server.
		server.stop();
		System.clearProperty("puzzle.server");
	}

	/**
	 * Joins all cells row by row with commas and no mark between rows. For example, {{1,2},{3,4}}
	 * gives "1,2,3,4", and an empty 7-by-7 board gives 49 zeros.
	 */
	static String board(int[][] rows) {
		StringBuilder s = new StringBuilder();
		for (int[] row : rows)
			for (int cell : row)
				s.append(s.length() > 0 ? "," : "").append(cell);
		return s.toString();
	}

	/**
	 * Posts straight through GameList.post, pairing the first 12 names in Build.HINT_FIELDS with
	 * HINTS. The server numbers puzzles from 1 in the order they are added.
	 */
	void addPuzzle(String name, String puzzle) {
		ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("name", name));
		fields.add(new BasicNameValuePair("puzzle", puzzle));
		for (int i = 0; i < 12; i++)
			fields.add(new BasicNameValuePair(Build.HINT_FIELDS[i], HINTS[i]));
		GameList.post("addUserBox.php", fields);
	}

	static GameList browse(String type, String ids) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameList.class)
				.putExtra("type", type).putExtra("ids", ids).putExtra("title", "Puzzles");
		GameList list = Robolectric.buildActivity(GameList.class, intent).setup().get();
		waitForPage(list);
		return list;
	}

	/**
	 * Polls for up to 20 seconds until the page layout shows, idling the main looper so that
	 * results posted back from loading are applied. The final assert fails the test if time runs
	 * out.
	 */
	static void waitForPage(GameList list) {
		long end = System.currentTimeMillis() + 20000;
		while (list.pageLayout.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertEquals(View.VISIBLE, list.pageLayout.getVisibility());
	}

	static String creator(GameList list, int row) {
		// Each row is a LinearLayout whose second child holds the texts, with the creator line
		// first.
		LinearLayout texts = (LinearLayout) ((LinearLayout) list.list.getChildAt(row)).getChildAt(1);
		return ((TextView) texts.getChildAt(0)).getText().toString();
	}

	@Test
	public void theMenuOpensEachListAndTheBuilder() {
		// The ids saved under myLevels must be passed on unchanged as the ids extra when My Levels
		// is opened.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyLevelsFile", Context.MODE_PRIVATE)
				.edit().putString("myLevels", "4,7").commit();
		UserCreatedMenu menu = Robolectric.buildActivity(UserCreatedMenu.class).setup().get();
		int[] buttons = {R.id.button2, R.id.button4, R.id.button6, R.id.button7};
		String[] types = {"my", "top", "new", "diff"};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent opened = shadowOf(menu).getNextStartedActivity();
			assertEquals(GameList.class.getName(), opened.getComponent().getClassName());
			assertEquals(types[i], opened.getStringExtra("type"));
		}
		menu.myLevels.performClick();
		assertEquals("4,7", shadowOf(menu).getNextStartedActivity().getStringExtra("ids"));
		menu.build.performClick();
		assertEquals(Build.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theListPagesByTenAndDrawsEachPreviewAsItIsPlayed() throws Exception {
		// Twelve puzzles are added, the last with BOARD and the rest empty. The new list is sorted
		// by id, highest first, so Player 12 heads the first page of 10 and next is enabled.
		for (int i = 1; i <= 12; i++)
			addPuzzle("Player " + i, i == 12 ? BOARD : board(new int[7][7]));
		GameList list = browse("new", "");
		assertEquals(10, list.list.getChildCount());
		assertEquals("Created by: Player 12", creator(list, 0));
		assertTrue(list.next.isEnabled());
		// Runs the list's Runnable on its own thread and waits for it. Afterwards the first row's
		// Thumbnail holds BOARD's cells column first, for example 1 at column 5, row 1.
		Thread load = new Thread(list);
		load.start();
		load.join();
		assertEquals(10, list.list.getChildCount());
		Thumbnail preview = (Thumbnail) ((LinearLayout) list.list.getChildAt(0)).getChildAt(0);
		assertEquals(1, preview.grid[5][1]);
		assertEquals(2, preview.grid[2][4]);

		// Page 2 holds the two oldest puzzles, Player 2 and then Player 1, so next is disabled.
		list.next.performClick();
		waitForPage(list);
		assertEquals(2, list.list.getChildCount());
		assertEquals("Created by: Player 2", creator(list, 0));
		assertFalse(list.next.isEnabled());
		assertEquals("page 2", list.pageNumber.getText().toString());
	}

	@Test
	public void anEmptyPageOffersRefreshAndNoNetworkClosesTheList() {
		// With no ids, the my list matches nothing, so the page shows no rows and offers the
		// refresh button and text instead.
		GameList list = browse("my", "");
		assertEquals(0, list.list.getChildCount());
		assertEquals(View.VISIBLE, list.refresh.getVisibility());
		assertEquals(View.VISIBLE, list.refreshText.getVisibility());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, GameList finishes during create and shows a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameList.class)
				.putExtra("type", "top").putExtra("title", "Top Puzzles");
		GameList offline = Robolectric.buildActivity(GameList.class, intent).create().get();
		assertTrue(offline.isFinishing());
		assertEquals("No internet connection found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlayedPuzzleSendsItsMovesAndItsRating() {
		addPuzzle("Alice", BOARD);
		GameList list = browse("top", "");
		list.list.getChildAt(0).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();

		ActivityController<PlayUserPuzzle> controller = Robolectric.buildActivity(PlayUserPuzzle.class, started).create();
		PlayUserPuzzle play = controller.get();
		Boards.giveSurface(play.game);
		controller.start().resume().visible();
		assertEquals("Created by: Alice", play.levelText.getText().toString());

		// The hint plays the first of HINTS, column 5 to column 3 on row 1, which clears
		// grid[3][1]. Restart then resets the board before the three winning moves.
		assertTrue(play.game.useHint());
		Boards.settle(play.game);
		assertEquals(-1, ((int[][]) Boards.get(play.game, "grid"))[3][1]);
		play.refresh.performClick();
		Boards.move(play.game, 1, 5, 1, 3);
		Boards.move(play.game, 4, 2, 3, 2);
		Boards.move(play.game, 5, 6, 5, 3);
		assertEquals(View.VISIBLE, play.scoreLayout.getVisibility());

		// Submitting 4 stars finishes the activity, but the posts arrive later. The loop waits up
		// to 20 seconds, locking on server.puzzles as the server does, until s4 and attempts both
		// read 1.
		play.ratingBar.setRating(4);
		play.submitButton.performClick();
		assertTrue(play.isFinishing());
		Map<String, String> stored = server.puzzles.get(0);
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			synchronized (server.puzzles) {
				if ("1".equals(stored.get("s4")) && "1".equals(stored.get("attempts")))
					break;
			}
			assertTrue(System.currentTimeMillis() < end);
			Thread.yield();
		}
		// One play and one 4-star rating give starcount 1 and staravg 4 / 1 = 4.0. The hint and
		// restart before the winning moves still leave totalmoves at 3.
		assertEquals("1", stored.get("starcount"));
		assertEquals("3", stored.get("totalmoves"));
		assertEquals(4.0, Double.parseDouble(stored.get("staravg")), 0.001);
		controller.pause().stop().destroy();
	}
}
