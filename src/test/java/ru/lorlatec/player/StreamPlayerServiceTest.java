/*
 * Exercises StreamPlayerService through StreamPlayerController and broadcasts. The tests cover its
 * foreground notification, the status it reports, pausing on network loss or a ringing call and
 * resuming afterwards, wake lock release, destruction while connecting, and its behaviour once
 * left without a player. play() asks the controller to play a served file and then builds the
 * service from the intent that was requested. status() sends ACTION_IS_SERVICE_STARTED and takes
 * the action of the last broadcast as the answer.
 */
package ru.lorlatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<StreamPlayerService> service;

	@Before
	public void setUp() throws Exception {
		AppHost.page("www.broadcaster.example", "f.wav", "audio");
	}

	private void play() {
		// The controller only requests the start. AppHost.startedService picks up that intent and
		// creates the service with 60 s of media.
		new StreamPlayerController(app, null).play(null, "http://www.broadcaster.example/f.wav", "Передача", 3);
		service = AppHost.startedService();
	}

	/** Asks the service for its state, as the pages do, and returns its answer. */
	private String status() {
		app.sendBroadcast(new Intent(Constants.ACTION_IS_SERVICE_STARTED));
		// Idling lets the service's receiver handle the query and send its reply before the last
		// broadcast is read.
		AppHost.waitFor(() -> true);
		return AppHost.lastBroadcast();
	}

	@Test
	public void notifiesWithTheTitleOpeningMainAndAnswersStatusQueries() {
		play();
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Передача", shadowOf(notification).getContentText());
		// The notification's content intent opens MainActivity.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		// A playing service answers HAS_BEEN_STARTED and a paused one HAS_BEEN_PAUSED.
		assertEquals(Constants.ACTION_SERVICE_HAS_BEEN_STARTED, status());

		new StreamPlayerController(app, null).pause();
		AppHost.waitFor(() -> true);
		assertEquals(Constants.ACTION_SERVICE_HAS_BEEN_PAUSED, status());
	}

	@Test
	public void stopsWithTheNetworkAndPlaysAgainWhenItReturns() {
		play();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the change broadcast pauses playback but the service does not
		// stop itself. Restoring the network and broadcasting again resumes playback.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(Constants.ACTION_SERVICE_HAS_BEEN_PAUSED, status());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitFor(() -> true);
		assertEquals(Constants.ACTION_SERVICE_HAS_BEEN_STARTED, status());
	}

	@Test
	public void pausesForARingingCallAndResumesAfterIt() {
		// The permission is granted before the service starts. With it, a ringing call pauses
		// playback and an idle state resumes it.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		play();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+70000000000");
		assertEquals(Constants.ACTION_SERVICE_HAS_BEEN_PAUSED, status());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(Constants.ACTION_SERVICE_HAS_BEEN_STARTED, status());
	}

	@Test
	public void aSecondStartKeepsOneWakeLockAndNoStartAsksForARestart() {
		play();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// A repeat onStartCommand with the same intent returns START_NOT_STICKY. After destroy,
		// the wake lock taken at the first start is no longer held.
		assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(service.getIntent(), 0, 1));
		service.destroy();
		assertFalse(first.isHeld());
	}

	@Test
	public void stoppedWhileConnectingItShowsNoErrorLater() {
		// In Robolectric's MediaInfo the second value is the preparation delay, so the player is
		// still preparing when the service is destroyed. Idling 34 s of main-looper time then lets
		// any delayed callback run, and no read-error toast may appear.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 60000));
		Robolectric.buildService(StreamPlayerService.class, new Intent(app, StreamPlayerService.class)
				.putExtra(Constants.STREAM_URL, "http://www.broadcaster.example/f.wav")).create().startCommand(0, 1).destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
		assertNotEquals(app.getString(R.string.stream_read_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutAPlayerItAnswersNoQueryAndIgnoresStart() {
		play();
		service.destroy();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// The service is rebuilt while there is no network, which per the test name leaves it
		// without a player, and restoring the network does not give it one. Neither the status
		// query nor the start request then gets a reply, so the last broadcast is the test's own
		// ACTION_START_SERVICE.
		service = Robolectric.buildService(StreamPlayerService.class, service.getIntent()).create().startCommand(0, 1);
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(Constants.ACTION_IS_SERVICE_STARTED));
		app.sendBroadcast(new Intent(Constants.ACTION_START_SERVICE));
		AppHost.waitFor(() -> true);
		assertEquals(Constants.ACTION_START_SERVICE, AppHost.lastBroadcast());
	}
}
