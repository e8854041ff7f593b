package com.garvonex.boxslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

	ActivityController<Puzzle> controller;

	Puzzle open(int group, int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Puzzle.class)
				.putExtra("group", group).putExtra("level", level);
		controller = Robolectric.buildActivity(Puzzle.class, intent).create();
		Boards.giveSurface(controller.get().game);
		controller.start().resume().visible();
		return controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyLevelsFile", Context.MODE_PRIVATE);
	}

	@Test
	public void aWonLevelSavesProgressAndNextOpensTheNextLevel() {
		Puzzle puzzle = open(0, 0);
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
}
