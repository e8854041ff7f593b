/*
 * Drives Build under Robolectric against a PuzzleServer whose URL is put in the puzzle.server
 * system property. It builds a board by tapping cells and test-plays it in a PlayUserPuzzle
 * created from Build's started intent. That play's result is fed back to Build. It then checks
 * that only a won, unchanged board is submitted, with its hints and the chosen name, that its id
 * lands in myLevels and that it shows in the player's list.
 */
package com.garvonex.boxslider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import puzzleserver.PuzzleServer;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	PuzzleServer server;
	ActivityController<Build> controller;
	Build build;

	@Before
	public void open() throws Exception {
		server = new PuzzleServer(0);
		// Set before the activity is built, so any server call in the test sees this server.
		System.setProperty("puzzle.server", server.url());
		controller = Robolectric.buildActivity(Build.class).create();
		build = controller.get();
		// The holder has to be in place before resume, because Build.onResume calls
		// board.resume().
		Boards.giveSurface(build.board);
		controller.start().resume().visible();
	}

	@After
	public void close() {
		// Finishes the activity before stopping the server and clearing the property, so the next
		// test starts fresh.
		controller.pause().stop().destroy();
		server.stop();
		System.clearProperty("puzzle.server");
	}

	/** Picks the red crate and places three in row 0: columns 0, 1 and 3. */
	void buildBoard() {
		build.findViewById(R.id.select).performClick();
		Boards.tap(build.board, 0, 0);
		build.findViewById(R.id.select).performClick();
		Boards.tap(build.board, 0, 0);
		Boards.tap(build.board, 1, 0);
		Boards.tap(build.board, 3, 0);
		Boards.tap(build.board, 5, 5);
		Boards.tap(build.board, 5, 5);
	}

	/** Test-plays the board: moves the crate at row 0, column 3 to column 2 and hands the result back. */
	void winTestPlay() {
		build.findViewById(R.id.test).performClick();
		// The same intent object is passed to receiveResult below, so the result matches this
		// request.
		Intent test = shadowOf(build).getNextStartedActivityForResult().intent;
		ActivityController<PlayUserPuzzle> play = Robolectric.buildActivity(PlayUserPuzzle.class, test).create();
		// As in open, the play's board gets its Surface between create and start.
		Boards.giveSurface(play.get().game);
		play.start().resume().visible();
		// A single move wins this board: the play is expected to finish with RESULT_OK right after
		// it.
		Boards.move(play.get().game, 0, 3, 0, 2);
		assertTrue(play.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(play.get()).getResultCode());
		// Delivers the result to Build.onActivityResult, which sets wonBoard and hints.
		shadowOf(build).receiveResult(test, Activity.RESULT_OK, shadowOf(play.get()).getResultIntent());
		play.pause().stop().destroy();
	}

	@Test
	public void aBoardWonInATestPlayIsSubmittedWithItsHintsAndListedInMyLevels() {
		buildBoard();
		// Thirteen characters cover the first seven comma-separated cells, with 1 at positions 0,
		// 1 and 3 for the three placed crates.
		assertEquals("1,1,0,1,0,0,0", build.board.getStr().substring(0, 13));
		winTestPlay();

		build.findViewById(R.id.submit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bob");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The post runs on its own thread, so the test polls, letting the main looper run the
		// handler's runnable, until myLevels is written or 20 s pass.
		long end = System.currentTimeMillis() + 20000;
		String mine;
		do {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			mine = RuntimeEnvironment.getApplication().getSharedPreferences("MyLevelsFile", Context.MODE_PRIVATE)
					.getString("myLevels", "");
		} while (mine.isEmpty());
		assertEquals("1", mine);

		Map<String, String> stored = server.puzzles.get(0);
		assertEquals("Bob", stored.get("name"));
		assertEquals(build.board.getStr(), stored.get("puzzle"));
		String[] hints = new String[12];
		for (int i = 0; i < 12; i++)
			hints[i] = stored.get(Build.HINT_FIELDS[i]);
		// The one move played was from x 3, y 0 to x 2, y 0. PlayUserPuzzle copies only the moves
		// played into a zeroed array, so the other two hints stay 0.
		assertArrayEquals(new String[] {"3", "0", "2", "0", "0", "0", "0", "0", "0", "0", "0", "0"}, hints);

		// Opens the player's levels through UserCreatedMenu and GameList, as a user would.
		UserCreatedMenu menu = Robolectric.buildActivity(UserCreatedMenu.class).setup().get();
		menu.myLevels.performClick();
		GameList list = Robolectric.buildActivity(GameList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		UserLevelsTest.waitForPage(list);
		assertEquals(1, list.list.getChildCount());
		assertEquals("Created by: Bob", UserLevelsTest.creator(list, 0));
	}

	@Test
	public void aBoardNotWonOrChangedSinceItsTestPlayIsNotSent() {
		buildBoard();
		build.findViewById(R.id.submit).performClick();
		// No dialog means submit returned before askName.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Win a test play of this board before submitting it.", ShadowToast.getTextOfLatestToast());

		winTestPlay();
		// Clearing changes the board string, so it no longer equals wonBoard.
		build.findViewById(R.id.clear).performClick();
		build.findViewById(R.id.submit).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, server.puzzles.size());
	}

	@Test
	public void eachGeneratorFillsTheBoardAndClearEmptiesIt() {
		// Taken before any generator has run, so it is the string for an empty board.
		String empty = build.board.getStr();
		for (int generator : new int[] {R.id.auto, R.id.auto2, R.id.auto3}) {
			build.findViewById(R.id.clear).performClick();
			assertEquals(empty, build.board.getStr());
			build.findViewById(generator).performClick();
			// Wrapping the string in commas lets the pattern match a whole cell of 1 to 6 at
			// either end as well as in the middle.
			assertTrue(("," + build.board.getStr() + ",").matches(".*,[1-6],.*"));
		}
	}
}
