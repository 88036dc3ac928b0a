/*
 * Drives ChannelReaderActivity against a feed served from the site folder. The tests cover listing
 * RSS and Atom items, starting StreamPlayerService for a tapped item, seeking within it, the back
 * button, switching items, reopening from Today, and the error messages. Before each test, setUp
 * clears the site and serves a two-item RSS feed and both audio files. Every open stores the new
 * activity in reader, so message() and the button lookups refer to the most recently opened one.
 */
package ru.lorlatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelReaderActivityTest {

	static final String BROADCASTER = "www.broadcaster.example";
	static final String RSS = "http://www.broadcaster.example/rss/a.xml";
	private ChannelReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		AppHost.clear();
		AppHost.page(BROADCASTER, "rss/a.xml", "<rss><channel><title>Канал</title><link>http://x.example/</link>"
				+ "<item><title>Первый</title><link>http://www.broadcaster.example/a1.wav</link></item>"
				+ "<item><title>Второй</title><guid>http://www.broadcaster.example/a2.wav</guid>"
				+ "<description>Описание</description></item></channel></rss>");
		AppHost.page(BROADCASTER, "a1.wav", "audio");
		AppHost.page(BROADCASTER, "a2.wav", "audio");
	}

	private ListView open(Intent intent) {
		reader = Robolectric.buildActivity(ChannelReaderActivity.class, intent).setup().get();
		return (ListView) reader.findViewById(R.id.list_view_a);
	}

	/**
	 * This overload waits for the background load to set an adapter. The Intent overload does not
	 * wait, so it suits cases where no adapter may ever be set.
	 */
	private ListView open(String url) {
		ListView list = open(new Intent(RuntimeEnvironment.getApplication(), ChannelReaderActivity.class)
				.putExtra(Constants.RSS_CHANNEL_URL, url));
		AppHost.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private String message() {
		return ((TextView) reader.findViewById(R.id.text_view_a)).getText().toString();
	}

	private ServiceController<StreamPlayerService> playSecondItem() {
		// Position 1 is the second item, whose only link is its guid, so the service is asked to
		// play a2.wav. The next-10 button becoming enabled marks playback as ready for seeking.
		open(RSS).performItemClick(null, 1, 1);
		ServiceController<StreamPlayerService> service = AppHost.startedService();
		AppHost.waitFor(() -> reader.findViewById(R.id.channel_button_next_10).isEnabled());
		return service;
	}

	@Test
	public void listsTheItemsOfRssAndAtomFeeds() throws Exception {
		ListView list = open(RSS);
		assertEquals("Канал", message());
		assertEquals(2, list.getAdapter().getCount());
		// A row is the item title and description joined by a newline.
		assertEquals("Второй\nОписание", list.getAdapter().getItem(1));

		AppHost.page(BROADCASTER, "atom.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Лента</title>"
				+ "<entry><title>Запись</title><link rel=\"alternate\" href=\"http://x.example/e.wav\"/></entry></feed>");
		list = open("http://www.broadcaster.example/atom.xml");
		assertEquals("Лента", message());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void playsTheTappedFileAndSeeksTenSecondsWithinIt() throws Exception {
		ServiceController<StreamPlayerService> service = playSecondItem();
		Intent played = service.getIntent();
		assertEquals("http://www.broadcaster.example/a2.wav", played.getStringExtra(Constants.STREAM_URL));
		assertEquals(Constants.TYPE_FILE, played.getStringExtra(Constants.STREAM_TYPE));
		assertEquals("Второй", message());

		// The player sits in a static field of the service, which is why field.get is passed null.
		Field field = StreamPlayerService.class.getDeclaredField("mp");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(null);
		// Every URL reports 60000 ms of media. Six forward steps of 10000 from 0 end at 50000, not
		// 60000, so the step that would reach the end is not taken. Going back from 40000, four
		// steps reach 0 and the fifth leaves it at 0.
		for (int i = 0; i < 6; i++) {
			reader.findViewById(R.id.channel_button_next_10).performClick();
			AppHost.waitFor(() -> true);
		}
		assertEquals(50000, player.getCurrentPosition());
		reader.findViewById(R.id.channel_button_back_10).performClick();
		AppHost.waitFor(() -> player.getCurrentPosition() == 40000);
		for (int i = 0; i < 5; i++) {
			reader.findViewById(R.id.channel_button_back_10).performClick();
			AppHost.waitFor(() -> true);
		}
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void backIsIgnoredWhilePlayingAndStopsAndClosesWhilePaused() {
		ServiceController<StreamPlayerService> service = playSecondItem();
		// Back is ignored while playing. After play toggles to pause, back makes the service stop
		// itself, and the reader finishes only once the service is destroyed.
		reader.onBackPressed();
		assertFalse(reader.isFinishing());

		reader.findViewById(R.id.channel_button_play).performClick();
		AppHost.waitFor(() -> !reader.findViewById(R.id.channel_button_next_10).isEnabled());
		assertEquals(reader.getString(R.string.button_play_text),
				reader.findViewById(R.id.channel_button_play).getContentDescription());
		reader.onBackPressed();
		AppHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		AppHost.waitFor(() -> reader.isFinishing());
	}

	@Test
	public void anotherItemTappedDuringPlaybackPlaysWithoutClosingTheReader() {
		ServiceController<StreamPlayerService> service = playSecondItem();
		((ListView) reader.findViewById(R.id.list_view_a)).performItemClick(null, 0, 0);
		AppHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals("http://www.broadcaster.example/a1.wav",
				AppHost.startedService().getIntent().getStringExtra(Constants.STREAM_URL));
		assertFalse(reader.isFinishing());
	}

	@Test
	public void todayReopensTheReaderAtThePlayingItem() {
		playSecondItem();
		// Opening MainActivity while the service plays makes Today start the reader again, with
		// STREAM_INDEX set to 1 for the playing item.
		Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra(Constants.STREAM_INDEX, -1));
		ListView list = open(intent);
		AppHost.waitFor(() -> list.getAdapter() != null);
		// At that index the message shows the item title, not the channel title.
		assertEquals("Второй", message());
	}

	@Test
	public void saysWhenTheChannelIsMissingOrUnreadable() {
		// Without RSS_CHANNEL_URL the reader shows the unavailable text at once and keeps play
		// disabled.
		open(new Intent(RuntimeEnvironment.getApplication(), ChannelReaderActivity.class));
		assertEquals("Новостной канал не доступен", message());
		assertFalse(reader.findViewById(R.id.channel_button_play).isEnabled());

		open(new Intent(RuntimeEnvironment.getApplication(), ChannelReaderActivity.class)
				.putExtra(Constants.RSS_CHANNEL_URL, "http://www.broadcaster.example/none.xml"));
		AppHost.waitFor(() -> message().equals("Нет данных"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("FileNotFoundException"));

		open(new Intent(RuntimeEnvironment.getApplication(), ChannelReaderActivity.class)
				.putExtra(Constants.RSS_CHANNEL_URL, "www.broadcaster.example/rss/a.xml"));
		AppHost.waitFor(() -> message().equals("Нет данных"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("MalformedURLException"));
	}
}
