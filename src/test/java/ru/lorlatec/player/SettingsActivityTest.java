/*
 * Checks SettingsActivity. Each test builds a fresh activity, reads its theme and stream spinners
 * and the preferences file named "preferences", presses save or cancel, and inspects what was
 * stored.
 */
package ru.lorlatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	private final Spinner theme = (Spinner) settings.findViewById(R.id.spinner_theme);
	private final Spinner stream = (Spinner) settings.findViewById(R.id.spinner_stream);
	private final SharedPreferences preferences = settings.getSharedPreferences("preferences", Context.MODE_PRIVATE);

	@Test
	public void saveStoresTheChosenThemeAndSpeedAndCloses() {
		// The spinners start at theme 0 and stream speed 1.
		assertEquals(0, theme.getSelectedItemPosition());
		assertEquals(1, stream.getSelectedItemPosition());
		theme.setSelection(1);
		stream.setSelection(3);
		settings.findViewById(R.id.settings_save_button).performClick();
		assertTrue(settings.isFinishing());
		// Save writes both spinner positions as ints. For theme 1 it also stores the resource ids
		// of the five button drawables under the Constants keys.
		assertEquals(1, preferences.getInt("theme", -1));
		assertEquals(3, preferences.getInt("stream_speed", -1));
		assertEquals(R.drawable.btn_play, preferences.getInt(Constants.RES_ID_PLAY, -1));
		assertEquals(R.drawable.btn_pause, preferences.getInt(Constants.RES_ID_PAUSE, -1));
		assertEquals(R.drawable.btn_stop, preferences.getInt(Constants.RES_ID_STOP, -1));
		assertEquals(R.drawable.btn_back, preferences.getInt(Constants.RES_ID_BACK, -1));
		assertEquals(R.drawable.btn_next, preferences.getInt(Constants.RES_ID_NEXT, -1));
	}

	@Test
	public void cancelClosesAndStoresNothing() {
		theme.setSelection(1);
		settings.findViewById(R.id.settings_cancel_button).performClick();
		assertTrue(settings.isFinishing());
		// Cancel finishes without writing anything. Robolectric gives each test a fresh
		// preferences store, so any stored key would fail this check.
		assertTrue(preferences.getAll().isEmpty());
	}
}
