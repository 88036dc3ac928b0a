/*
 * Checks the Archive page, the second fragment of MainActivity. The page lists a fixed archive
 * feed row followed by links read from the broadcaster page, opens ChannelReaderActivity with the
 * tapped feed's URL, and shows no list without a network.
 */
package ru.lorlatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private ListView launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return (ListView) main.getSupportFragmentManager().getFragments().get(1).getView()
				.findViewById(R.id.list_view_archive);
	}

	@Test
	public void listsTheArchiveFeedFirstThenThePageLinksAndOpensTheTappedFeed() throws Exception {
		// The page holds three links, but only two become rows: the expected rows leave out the
		// relative link and cut the leading "Подкаст-лента программы " from the first title. Each
		// row ends in a newline and five spaces.
		AppHost.page("www.broadcaster.example", "1392385495078565.html", "<html><body><div id=\"mainff\">"
				+ "<a href=\"http://www.broadcaster.example/rss/a.xml\">Подкаст-лента программы Альфа</a>"
				+ "<a href=\"/rss/local.xml\">Местная</a>"
				+ "<a href=\"http://www.broadcaster.example/rss/b.xml\">Бета</a></div></body></html>");
		ListView list = launch();
		AppHost.waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.archive_rss_feed) + "\n     ", list.getAdapter().getItem(0));
		assertEquals("Альфа\n     ", list.getAdapter().getItem(1));
		assertEquals("Бета\n     ", list.getAdapter().getItem(2));

		// Position 0 is the fixed archive row, so position 1 is the first page link, and its
		// absolute URL goes to the reader as RSS_CHANNEL_URL.
		list.performItemClick(null, 1, 1);
		Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChannelReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("http://www.broadcaster.example/rss/a.xml", reader.getStringExtra(Constants.RSS_CHANNEL_URL));
	}

	@Test
	public void showsNoListWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		ListView list = launch();
		// A condition that is already true just idles the main looper once, so any work the launch
		// posted has run before the null check.
		AppHost.waitFor(() -> true);
		assertNull(list.getAdapter());
	}
}
