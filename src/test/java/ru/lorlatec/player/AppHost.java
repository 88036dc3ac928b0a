package ru.lorlatec.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServer;

/**
 * What the phone does around the app under Robolectric: the stand-in servers (on a site folder
 * that each test fills), media info for every URL played, and the services that the app starts.
 */
final class AppHost {

	static final Path SITE;

	// One server for the whole run, whichever class loader reads this class (the launcher starts
	// its own on the sample site).
	static {
		try {
			String site = System.getProperty("stub.site");
			if (site == null) {
				site = Files.createTempDirectory("site").toString();
				new StubServer(Paths.get(site)).start();
				System.setProperty("stub.site", site);
			}
			SITE = Paths.get(site);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private AppHost() {
	}

	/** Puts a page on the stand-in server. */
	static void page(String host, String path, String text) throws IOException {
		Path file = SITE.resolve(host).resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	static void clear() throws IOException {
		try (java.util.stream.Stream<Path> files = Files.walk(SITE)) {
			files.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
		}
	}

	/** Runs the main looper until the condition holds (background tasks post to it). */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * Waits for the app to ask for the service, then builds it as the phone would; every URL plays
	 * 60 s.
	 */
	static ServiceController<StreamPlayerService> startedService() {
		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ServiceController<StreamPlayerService> service =
				Robolectric.buildService(StreamPlayerService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** The action of the last broadcast sent in the app. */
	static String lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}
}
