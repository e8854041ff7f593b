/*
 * Plays campaign levels in a Puzzle activity built under Robolectric and checks what the player
 * sees and what is saved. Each test opens a group and level through intent extras and makes moves
 * with Boards.move on the activity's game. It reads cells back through cell(), which indexes the
 * grid column first. Winning, losing, undo, retry, the daily skip, hints, the back-key dialog,
 * menu items and direct grid edits are each checked against panel visibility, texts and the
 * MyLevelsFile preferences.
 */
package com.garvonex.boxslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

	ActivityController<Puzzle> controller;

	/**
	 * Group and level are zero-based indexes, shown one-based in the texts. The game gets its
	 * drawing surface between create and start, and only then is the activity started, resumed and
	 * made visible.
	 */
	Puzzle open(int group, int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Puzzle.class)
				.putExtra("group", group).putExtra("level", level);
		controller = Robolectric.buildActivity(Puzzle.class, intent).create();
		Boards.giveSurface(controller.get().game);
		controller.start().resume().visible();
		return controller.get();
	}

	/**
	 * Only the controller from the most recent open() is closed here, so a test that opens more
	 * than one activity must close the earlier ones itself.
	 */
	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/**
	 * Progress is kept in the app's private MyLevelsFile preferences. The keys checked below are
	 * level for group 0, level plus the group number for later groups, maxGroup and lastSkipTime.
	 */
	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyLevelsFile", Context.MODE_PRIVATE);
	}

	@Test
	public void aWonLevelSavesProgressAndNextOpensTheNextLevel() {
		Puzzle puzzle = open(0, 0);
		// Group 1, level 1 is won in three moves. The score panel stays hidden until the last
		// move, and the win stores 2 under level, the next level to unlock.
		Boards.move(puzzle.game, 1, 5, 1, 3);
		Boards.move(puzzle.game, 4, 2, 3, 2);
		assertEquals(View.GONE, puzzle.scoreLayout.getVisibility());
		Boards.move(puzzle.game, 5, 6, 5, 3);
		assertEquals(View.VISIBLE, puzzle.scoreLayout.getVisibility());
		assertEquals("Level 1 - 1 Completed!", puzzle.levelCompleted.getText().toString());
		assertEquals(2, prefs().getInt("level", 1));

		puzzle.nextButton.performClick();
		assertEquals(1, puzzle.game.getLevel());
		assertEquals("Level 1 - 2", puzzle.levelText.getText().toString());
		assertEquals(View.GONE, puzzle.scoreLayout.getVisibility());
	}

	@Test
	public void aMoveThatClearsNothingLosesAndUndoOrTryAgainResumes() {
		Puzzle puzzle = open(0, 0);
		// Moving the crate at row 1, column 5 one cell left clears nothing. This counts as a loss
		// and shows both the loss panel and the skip button.
		Boards.move(puzzle.game, 1, 5, 0, 5);
		assertEquals(View.VISIBLE, puzzle.lossLayout.getVisibility());
		assertEquals(View.VISIBLE, puzzle.skipLevelButton.getVisibility());
		puzzle.lossUndoButton.performClick();
		assertEquals(View.GONE, puzzle.lossLayout.getVisibility());
		// Undo puts the crate back at (1, 5). A cell reading -1 after a move is a cleared cell.
		assertEquals(1, cell(puzzle, 1, 5));
		Boards.move(puzzle.game, 1, 5, 1, 3);
		assertEquals(-1, cell(puzzle, 1, 3));

		Boards.move(puzzle.game, 4, 2, 4, 3);
		puzzle.retryButton.performClick();
		// Try again rebuilds the starting board, putting back the 1 at (1, 1) and the 2 at (4, 2)
		// that the earlier moves had changed.
		assertEquals(1, cell(puzzle, 1, 1));
		assertEquals(2, cell(puzzle, 4, 2));

		Boards.move(puzzle.game, 1, 5, 0, 5);
		puzzle.lossBackButton.performClick();
		assertTrue(puzzle.isFinishing());
	}

	@Test
	public void theDailySkipOpensTheNextLevelOnceADay() {
		Puzzle puzzle = open(0, 0);
		Boards.move(puzzle.game, 1, 5, 0, 5);
		// Confirming the skip moves to level index 1, unlocks level 2 and stores a positive
		// lastSkipTime. A second skip on the same day only shows the skip panel with its
		// one-skip-per-day text and leaves the level as it is.
		puzzle.skipLevelButton.performClick();
		assertEquals(View.VISIBLE, puzzle.continueSkipLayout.getVisibility());
		puzzle.yesSkipButton.performClick();
		assertEquals(1, puzzle.game.getLevel());
		assertEquals(2, prefs().getInt("level", 1));
		assertTrue(prefs().getLong("lastSkipTime", 0) > 0);

		Boards.move(puzzle.game, 3, 6, 0, 6);
		puzzle.skipLevelButton.performClick();
		assertEquals(View.VISIBLE, puzzle.skipLayout.getVisibility());
		assertTrue(puzzle.skipTime.getText().toString().startsWith("One skip per day."));
		assertEquals(1, puzzle.game.getLevel());
	}

	@Test
	public void hintsAppearAfterFailedAttemptsAndPlayTheFirstMove() {
		Puzzle puzzle = open(0, 0);
		// Each attempt is a losing move followed by try again. The hint panel stays hidden through
		// the first three and shows only after the fourth.
		for (int attempt = 0; attempt < 4; attempt++) {
			assertEquals(View.GONE, puzzle.hintLayout.getVisibility());
			Boards.move(puzzle.game, 1, 5, 0, 5);
			puzzle.retryButton.performClick();
		}
		assertEquals(View.VISIBLE, puzzle.hintLayout.getVisibility());
		puzzle.hintContinue.performClick();
		assertEquals(View.VISIBLE, puzzle.hintButton.getVisibility());
		puzzle.hintButton.performClick();
		// settle lets the hinted move finish before the cell is read. The hint plays the same
		// first move as the winning line, clearing (1, 3).
		Boards.settle(puzzle.game);
		assertEquals(-1, cell(puzzle, 1, 3));
	}

	@Test
	public void everyCampaignLevelIsWonByItsHintsAndEachGroupOpensTheNext() {
		Levels levels = new Levels();
		for (int group = 0; group < levels.getNames().size(); group++) {
			// Closes the previous group's activity, since open() replaces the controller field and
			// the @After method closes only the last one.
			if (controller != null)
				close();
			Puzzle puzzle = open(group, 0);
			for (int level = 0; level < levels.getSize(group); level++) {
				for (int hint = 0; hint < 3; hint++) {
					assertTrue(puzzle.game.useHint());
					Boards.settle(puzzle.game);
				}
				assertEquals(View.VISIBLE, puzzle.scoreLayout.getVisibility());
				assertEquals("Level " + (group + 1) + " - " + (level + 1) + " Completed!",
						puzzle.levelCompleted.getText().toString());
				puzzle.nextButton.performClick();
				// Runs work posted by the next button before the next level's hints are used.
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Group Completed!", puzzle.levelCompleted.getText().toString());
			assertEquals(group + 1, prefs().getInt("maxGroup", 0));
			assertEquals(levels.getSize(group) + 1, prefs().getInt(group == 0 ? "level" : "level" + group, 1));
		}
	}

	static int cell(Puzzle puzzle, int row, int column) {
		// The grid is indexed column first, so the row and column arguments are swapped here.
		return ((int[][]) Boards.get(puzzle.game, "grid"))[column][row];
	}

	@Test
	public void theBackKeyAsksAndTheMenuRestartsOrSkipsACompletedLevel() {
		// With level 3 already saved, level index 0 counts as completed. The skip item below
		// therefore moves on with a toast and leaves lastSkipTime at 0.
		ListsTest.save("level", 3);
		Puzzle puzzle = open(0, 0);
		puzzle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(puzzle.isFinishing());
		// The back key only opens a quit dialog. Its positive button finishes the activity once
		// the main looper has run.
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(puzzle.isFinishing());

		// A finishing activity is not destroyed until the controller does it, so the same board
		// still takes a move and menu items.
		Boards.move(puzzle.game, 1, 5, 1, 3);
		shadowOf(puzzle).clickMenuItem(R.id.refresh);
		assertEquals(1, cell(puzzle, 1, 1));
		shadowOf(puzzle).clickMenuItem(R.id.skip);
		assertEquals(1, puzzle.game.getLevel());
		assertEquals("Level already completed. Moving to next.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, prefs().getLong("lastSkipTime", 0));
	}
	@Test
	public void threeMagicCratesInARowClear() {
		Puzzle puzzle = open(0, 0);
		int[][] grid = (int[][]) Boards.get(puzzle.game, "grid");
		for (int[] column : grid)
			java.util.Arrays.fill(column, 0);
		// Row 0 gets value 9 at columns 0, 1 and 3 on an otherwise empty grid. updateElectric is
		// called after this direct edit. Sliding the 9 at column 3 into column 2 makes a run of
		// three, and columns 0 to 2 become -1.
		grid[0][0] = 9;
		grid[1][0] = 9;
		grid[3][0] = 9;
		puzzle.game.updateElectric();
		Boards.move(puzzle.game, 0, 3, 0, 2);
		for (int column = 0; column < 3; column++)
			assertEquals(-1, cell(puzzle, 0, column));
	}

	@Test
	public void undoBringsBackABlastedSparkAndItsBeam() {
		Puzzle puzzle = open(2, 1);
		// This is group 3, level 2. The move blasts the 100 at row 4, column 3 down to 0. Undo
		// restores the 100 and also closes the path finder's closed[3][2] again.
		Boards.move(puzzle.game, 5, 5, 5, 3);
		assertEquals(0, cell(puzzle, 4, 3));
		puzzle.undoButton.performClick();
		assertEquals(100, cell(puzzle, 4, 3));
		pathFinderClassic pathFinder = (pathFinderClassic) Boards.get(puzzle.game, "pathFinder");
		assertTrue(pathFinder.closed[3][2]);
	}
}
