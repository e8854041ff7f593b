/*
 * Checks GroupList and PuzzleList against progress saved in the MyLevelsFile preferences: which
 * rows show as completed, open or locked, what they start when tapped, and their text size. save
 * writes the maxGroup, level and levelN values before each activity is built. status reads a row's
 * second text.
 */
package com.garvonex.boxslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Choosing a group (GroupList) and a level (PuzzleList) from the saved progress. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * Each row's child 1 is a layout of texts; child 0 is the row's title, as the size test shows,
	 * and child 1 its status line.
	 */
	static String status(LinearLayout list, int row) {
		LinearLayout texts = (LinearLayout) ((LinearLayout) list.getChildAt(row)).getChildAt(1);
		return ((TextView) texts.getChildAt(1)).getText().toString();
	}

	static void save(String key, int value) {
		// commit writes synchronously, so the activity built next already sees the value.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyLevelsFile", Context.MODE_PRIVATE)
				.edit().putInt(key, value).commit();
	}

	@Test
	public void onlyReachedGroupsOpenAndShowTheirProgress() {
		GroupList groups = Robolectric.buildActivity(GroupList.class).setup().get();
		assertEquals(3, groups.levelList.getChildCount());
		// With nothing saved, group 0 is open with six levels and the other groups are locked.
		assertEquals("Completed 0 of 6", status(groups.levelList, 0));
		assertEquals("Locked", status(groups.levelList, 1));
		assertFalse(groups.levelList.getChildAt(1).isEnabled());

		groups.levelList.getChildAt(0).performClick();
		Intent opened = shadowOf(groups).getNextStartedActivity();
		assertEquals(PuzzleList.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, opened.getIntExtra("group", -1));

		save("maxGroup", 1);
		save("level", 7);
		// A new GroupList is built so that it reads the values just saved.
		groups = Robolectric.buildActivity(GroupList.class).setup().get();
		assertEquals("Completed 6 of 6", status(groups.levelList, 0));
		assertEquals("Completed 0 of 6", status(groups.levelList, 1));
		assertTrue(groups.levelList.getChildAt(1).isEnabled());
		assertEquals("Locked", status(groups.levelList, 2));
	}

	@Test
	public void theSequelButtonOpensItsStorePage() {
		GroupList groups = Robolectric.buildActivity(GroupList.class).setup().get();
		groups.findViewById(R.id.bs2).performClick();
		Intent store = shadowOf(groups).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The sequel button opens a market: URI with ACTION_VIEW.
		assertEquals("market", store.getData().getScheme());
	}

	@Test
	public void levelsShowTheirStateAndAnOpenOneStartsThePuzzle() {
		save("level1", 3);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleList.class).putExtra("group", 1);
		PuzzleList levels = Robolectric.buildActivity(PuzzleList.class, intent).setup().get();
		// With level1 at 3, group 1's row 1 reads Completed, row 2 Unlocked and row 3 Locked.
		assertEquals("Completed", status(levels.levelList, 1));
		assertEquals("Unlocked", status(levels.levelList, 2));
		assertEquals("Locked", status(levels.levelList, 3));
		assertFalse(levels.levelList.getChildAt(3).isEnabled());

		levels.levelList.getChildAt(2).performClick();
		Intent play = shadowOf(levels).getNextStartedActivity();
		assertEquals(Puzzle.class.getName(), play.getComponent().getClassName());
		// The level extra is the tapped row's index, passed along with the group.
		assertEquals(2, play.getIntExtra("level", -1));
		assertEquals(1, play.getIntExtra("group", -1));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void rowTextIsSizedForTheScreensDensityOnce() {
		GroupList groups = Robolectric.buildActivity(GroupList.class).setup().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleList.class).putExtra("group", 0);
		PuzzleList levels = Robolectric.buildActivity(PuzzleList.class, intent).setup().get();
		for (LinearLayout list : new LinearLayout[] {groups.levelList, levels.levelList}) {
			LinearLayout texts = (LinearLayout) ((LinearLayout) list.getChildAt(0)).getChildAt(1);
			// getTextSize returns pixels; the 0.5 tolerance absorbs rounding.
			assertEquals(40, ((TextView) texts.getChildAt(0)).getTextSize(), 0.5);
			assertEquals(28, ((TextView) texts.getChildAt(1)).getTextSize(), 0.5);
		}
	}
}
