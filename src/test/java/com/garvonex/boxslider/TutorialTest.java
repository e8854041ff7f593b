/*
 * Plays the five tutorial boards in a Tutorial activity built under Robolectric, using the moves
 * in SOLUTIONS. The tests check the hint and score panels between boards, the game-over panel at
 * the end, how a bad move and the restart button rebuild a board, and the points sent for cleared
 * runs. Cells are read column first through cell(), and Boards.settle waits for moves and board
 * changes to finish.
 */
package com.garvonex.boxslider;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	/** Each board's solution: row and column from, row and column to. */
	static final int[][][] SOLUTIONS = {
		{{3, 5, 3, 3}},
		{{3, 5, 3, 4}, {5, 5, 3, 1}},
		{{5, 3, 2, 3}},
		{{3, 3, 2, 4}, {1, 5, 1, 3}},
		{{5, 5, 6, 4}, {3, 5, 2, 2}},
	};

	ActivityController<Tutorial> controller;

	/**
	 * As in PuzzleTest, the game gets its surface between create and start.
	 */
	Tutorial open() {
		controller = Robolectric.buildActivity(Tutorial.class).create();
		Boards.giveSurface(controller.get().game);
		controller.start().resume().visible();
		return controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	@Test
	public void theFiveBoardsWithTheirHintPanelsLeadToTheEndPanel() {
		Tutorial tutorial = open();
		// The start button shows the first hint panel, and the hint panel's button must be pressed
		// before each board is played.
		tutorial.startBut.performClick();
		assertEquals(View.VISIBLE, tutorial.tutLayout.getVisibility());
		tutorial.tutButton.performClick();
		// The board index must equal the game's level. After each win's next button, every board
		// but the last shows its hint panel again. After the last board, the game-over panel shows
		// and the score panel is hidden.
		for (int board = 0; board < SOLUTIONS.length; board++) {
			assertEquals(board, tutorial.game.getLevel());
			for (int[] move : SOLUTIONS[board])
				Boards.move(tutorial.game, move[0], move[1], move[2], move[3]);
			assertEquals(View.VISIBLE, tutorial.scoreLayout.getVisibility());
			assertEquals("Tutorial " + (board + 1) + " Completed!", tutorial.levelCompleted.getText().toString());
			tutorial.nextButton.performClick();
			Boards.settle(tutorial.game);
			if (board < SOLUTIONS.length - 1) {
				assertEquals(View.VISIBLE, tutorial.tutLayout.getVisibility());
				tutorial.tutButton.performClick();
			}
		}
		assertEquals(View.VISIBLE, tutorial.gameOverLayout.getVisibility());
		assertEquals(View.GONE, tutorial.scoreLayout.getVisibility());
	}

	@Test
	public void aBadMoveAndTheRestartButtonBothRebuildTheBoard() {
		Tutorial tutorial = open();
		// Moving the crate at (3, 5) to column 0 clears nothing, and the board is rebuilt with the
		// crate back at (3, 5) and (0, 5) empty.
		Boards.move(tutorial.game, 3, 5, 0, 5);
		assertEquals(1, cell(tutorial, 3, 5));
		assertEquals(0, cell(tutorial, 0, 5));

		// nextLevel jumps to board 2. Its first solution move empties (3, 2), which holds 12 again
		// after the restart button.
		tutorial.game.nextLevel();
		Boards.move(tutorial.game, 3, 5, 3, 4);
		assertEquals(0, cell(tutorial, 3, 2));
		tutorial.refresh.performClick();
		assertEquals(12, cell(tutorial, 3, 2));
	}

	@Test
	public void threeMagicCratesClearAndARunOfFourScoresFourCells() {
		Tutorial tutorial = open();
		final List<Integer> points = new ArrayList<Integer>();
		// Messages with what 1 carry points in arg1 and are collected in order on the main looper.
		tutorial.game.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 1)
					points.add(msg.arg1);
			}
		});
		int[][] grid = (int[][]) Boards.get(tutorial.game, "grid");
		for (int[] column : grid)
			Arrays.fill(column, 0);
		// Row 6 gets 9s at columns 0, 1 and 3. Row 0 gets 1s at columns 0, 1 and 3, with another 1
		// at row 2, column 2.
		grid[0][6] = grid[1][6] = grid[3][6] = 9;
		grid[0][0] = grid[1][0] = grid[3][0] = grid[2][2] = 1;
		tutorial.game.updateElectric();
		// Sliding the 9 into column 2 joins three 9s for 9 points. Dropping the 1 from row 2 into
		// row 0 then completes four 1s at columns 0 to 3, worth 20 points.
		Boards.move(tutorial.game, 6, 3, 6, 2);
		assertEquals(-1, cell(tutorial, 6, 0));
		Boards.move(tutorial.game, 2, 2, 0, 2);
		assertEquals(-1, cell(tutorial, 0, 3));
		// (cells + combo) * cells: three, then four with a combo of one
		assertEquals(Arrays.asList(9, 20), points);
	}

	static int cell(Tutorial tutorial, int row, int column) {
		return ((int[][]) Boards.get(tutorial.game, "grid"))[column][row];
	}
}
