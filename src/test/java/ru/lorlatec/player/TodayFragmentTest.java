/*
 * Tests the Today page, the first fragment of MainActivity. The page reads the station page for
 * what is on air and the timetable, shifts programme times into the phone's zone, handles a
 * missing network or an unreadable page, and controls the live stream through StreamPlayerService.
 * Each test starts from an empty site folder with the default zone set to GMT+05:00, and the old
 * zone is restored afterwards. station() serves a page with the on-air cell and appends the given
 * timetable markup, so an empty string gives a page without a timetable.
 */
package ru.lorlatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TodayFragmentTest {

	static final String STATION = "www.radio-station.example";
	/**
	 * The default zone from before the test, so that tearDown can restore it for later test
	 * classes.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Context app = RuntimeEnvironment.getApplication();
	private View today;

	@Before
	public void setUp() throws Exception {
		AppHost.clear();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Stored in a field so that message() and the button lookups use the view of the latest
		// launch.
		today = main.get().getSupportFragmentManager().getFragments().get(0).getView();
		return main;
	}

	private String message() {
		return ((TextView) today.findViewById(R.id.text_view)).getText().toString();
	}

	private void station(String timetable) throws Exception {
		AppHost.page(STATION, "index.html", "<html><head><title>Эфир</title></head><body><table><tr>"
				+ "<td class=\"block_main\"><table><tr><td>Сейчас</td><td>Концерт</td></tr></table></td>"
				+ "</tr></table>" + timetable + "</body></html>");
	}

	@Test
	public void showsOnAirAndTheProgrammesStillToComeInLocalTime() throws Exception {
		// Moscow is UTC+3, the phone UTC+5: 23:59 there is 01:59 here (02:00 across a minute).
		station("<div id=\"shd\"><table><tr><td>00:00</td><td>Ночь</td></tr>"
				+ "<tr><td>23:59</td><td>Полночь</td></tr></table></div>");
		ActivityController<MainActivity> main = launch();
		// The message starts with the on-air text only after the background load has finished.
		AppHost.waitFor(() -> message().startsWith(app.getString(R.string.in_air_is)));
		assertEquals(app.getString(R.string.in_air_is) + " Концерт", message());
		ListView list = (ListView) today.findViewById(R.id.list_view);
		// Only one programme is expected as still to come. Its time is shown in the phone's zone,
		// and the pattern accepts either of two adjacent minutes.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().matches("(01:59|02:00) Полночь"));

		// Two loads at once, after quick resumes, still list each programme once.
		main.pause().resume().pause().resume();
		// AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so the wait can also require
		// that no load is running or queued before the rows are counted.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		AppHost.waitFor(() -> message().startsWith(app.getString(R.string.in_air_is))
				&& tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		// Overlapping loads must replace the list rather than append to it, leaving one row.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void listsTheWholeTimetableWhenTheTimeServerGivesNoTime() throws Exception {
		// The time page holds no time, so no programme is dropped and both timetable rows are
		// listed.
		AppHost.page("www.time100.ru", "index.html", "<html><body>Нет времени</body></html>");
		station("<div id=\"shd\"><table><tr><td>00:00</td><td>Ночь</td></tr>"
				+ "<tr><td>23:59</td><td>Полночь</td></tr></table></div>");
		launch();
		AppHost.waitFor(() -> message().startsWith(app.getString(R.string.in_air_is)));
		assertEquals(2, ((ListView) today.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	@Test
	public void reportsNoNetworkAndAnUnreadablePage() throws Exception {
		// A page with no timetable gives the server-unavailable message. With no active network
		// the message is already set when launch returns, so no wait is needed.
		station("");
		launch();
		AppHost.waitFor(() -> !message().equals(app.getString(R.string.loading_data)));
		assertEquals(app.getString(R.string.server_lorlatec_unavailable), message());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		assertEquals(app.getString(R.string.no_internet_connection), message());
	}

	@Test
	public void playsPausesResumesAndStopsTheLiveStreamAtTheSavedSpeed() throws Exception {
		// The stored speed selects which stream URL the service receives, as checked below.
		app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putInt("stream_speed", 2).commit();
		AppHost.page("stream.audio-host.example", "live", "audio");
		launch();
		ImageButton play = (ImageButton) today.findViewById(R.id.button_play);
		ImageButton stop = (ImageButton) today.findViewById(R.id.button_stop);
		play.performClick();
		ServiceController<StreamPlayerService> service = AppHost.startedService();
		assertEquals("http://stream.audio-host.example:8010/live",
				service.getIntent().getStringExtra(Constants.STREAM_URL));
		assertTrue(stop.isEnabled());
		// While playing, stop is enabled and play shows the gray pause image. Each later press of
		// play toggles between pause and resume, confirmed by the service's last broadcast.
		assertEquals(R.drawable.btn_pause_gray, shadowOf(play.getDrawable()).getCreatedFromResId());

		play.performClick();
		AppHost.waitFor(() -> AppHost.lastBroadcast().equals(Constants.ACTION_SERVICE_HAS_BEEN_PAUSED));
		assertEquals(R.drawable.btn_play_gray, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		AppHost.waitFor(() -> AppHost.lastBroadcast().equals(Constants.ACTION_SERVICE_HAS_BEEN_STARTED));

		stop.performClick();
		// Stop makes the service stop itself. The page disables stop and shows the play image
		// again only after the service is destroyed.
		AppHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		AppHost.waitFor(() -> !stop.isEnabled());
		assertEquals(R.drawable.btn_play_gray, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anUnreachableStreamShowsTheErrorAndStartsNoService() throws Exception {
		// Nothing is served for the stream host here.
		launch();
		today.findViewById(R.id.button_play).performClick();
		AppHost.waitFor(() -> app.getString(R.string.stream_read_error).equals(ShadowToast.getTextOfLatestToast()));
		// No service start was requested.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
