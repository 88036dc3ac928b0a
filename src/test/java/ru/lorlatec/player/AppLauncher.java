/*
 * Starts MainActivity with the launcher intent under Robolectric, serves the stubs/site folder
 * through its own StubServer, waits until both pages have loaded, and prints the Today message and
 * rows and the Archive rows to standard output. It asserts nothing beyond the wait succeeding.
 */
package ru.lorlatec.player;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * Starts the app as its launcher would, under Robolectric, against the stand-in server with the
 * sample site of stubs/, and prints what the Today and Archive pages show (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Path site = Paths.get("stubs/site").toAbsolutePath();
		StubServer server = new StubServer(site).start();
		// AppHost's static block reuses the folder named by stub.site when the property is set.
		// Setting it here, before waitFor first loads AppHost, stops AppHost from creating a
		// temporary folder and a second server.
		System.setProperty("stub.site", site.toString());
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		List<Fragment> pages = main.getSupportFragmentManager().getFragments();
		TextView message = (TextView) pages.get(0).getView().findViewById(R.id.text_view);
		ListView today = (ListView) pages.get(0).getView().findViewById(R.id.list_view);
		ListView archive = (ListView) pages.get(1).getView().findViewById(R.id.list_view_archive);
		// Today counts as loaded once its message no longer reads the loading text, and Archive
		// once its list has an adapter. waitFor throws AssertionError after about 500 rounds of
		// idling.
		AppHost.waitFor(() -> archive.getAdapter() != null
				&& !message.getText().toString().equals(main.getString(R.string.loading_data)));
		System.out.println("== " + main.getString(R.string.title_today) + " ==\n" + message.getText());
		print(today.getAdapter());
		System.out.println("== " + main.getString(R.string.title_archive) + " ==");
		print(archive.getAdapter());
		server.stop();
	}

	private static void print(ListAdapter rows) {
		// A list that never got an adapter prints no rows instead of failing.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			System.out.println("  " + rows.getItem(i).toString().trim());
		}
	}
}
