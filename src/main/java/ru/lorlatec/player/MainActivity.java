/*
 * Builds the launcher screen: a ViewPager whose adapter creates a TodayFragment for position 0 and
 * an ArchiveFragment for any other position, with page titles taken from string resources. It also
 * inflates an options menu whose settings item starts SettingsActivity.
 */
package ru.lorlatec.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher activity: two pages, Today and Archive, and a menu that opens Settings.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// getCount returns 2, so position 1 is the only other position that reaches the
				// ArchiveFragment branch.
				return (position == 0) ? new TodayFragment() : new ArchiveFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString((position == 0) ? R.string.title_today : R.string.title_archive);
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible; its clicks arrive in
		// onOptionsItemSelected.
		return true;
	}


	//-------------------------------------------------------------------------
	// Пункт меню "Настройки".
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Any item other than settings goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
