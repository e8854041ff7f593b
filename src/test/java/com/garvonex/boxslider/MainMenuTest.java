/*
 * Checks under Robolectric that the main menu's Play button is labelled "Play" and that it and two
 * other buttons each start the expected activity.
 */
package com.garvonex.boxslider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Clicks a view and returns the class of the activity that the click started, read from the
	 * shadow's record of started intents; each button's intent is taken right after its click, so
	 * the three checks below do not mix.
	 */
	private Class<?> clickAndGetStarted(MainMenu menu, int id) throws Exception {
		menu.findViewById(id).performClick();
		return Class.forName(shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachButtonOpensItsScreen() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertEquals("Play", ((Button) menu.findViewById(R.id.button2)).getText().toString());
		assertEquals(GroupList.class, clickAndGetStarted(menu, R.id.button2));
		assertEquals(Tutorial.class, clickAndGetStarted(menu, R.id.button3));
		assertEquals(UserCreatedMenu.class, clickAndGetStarted(menu, R.id.button4));
	}
}
