/*
 * Launches MainActivity with the launcher intent and checks the whole path. Both pager fragments
 * must exist, be resumed and have views; the single menu item must start SettingsActivity; and a
 * colour theme saved there must reach Today's play button after MainActivity restarts.
 */
package ru.lorlatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsBothPagesAndSettingsThemeReachesToday() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity main = controller.get();
		List<Fragment> pages = main.getSupportFragmentManager().getFragments();
		assertEquals(2, pages.size());
		assertTrue(pages.get(0) instanceof TodayFragment && pages.get(1) instanceof ArchiveFragment);
		for (Fragment page : pages) {
			assertTrue(page.isResumed() && page.getView() != null);
		}

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		// Back from Settings with the colour theme saved: Today's buttons follow it.
		controller.pause().stop();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		((Spinner) activity.findViewById(R.id.spinner_theme)).setSelection(1);
		activity.findViewById(R.id.settings_save_button).performClick();
		controller.restart().resume();
		ImageButton play = (ImageButton) pages.get(0).getView().findViewById(R.id.button_play);
		// getCreatedFromResId reports which resource the drawable was loaded from.
		assertEquals(R.drawable.btn_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}
}
