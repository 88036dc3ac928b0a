package ru.lorlatec.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

//=====================================================================================================
//Базовый класс для парсеров RSS лент.
public abstract class BaseFeedParser {

	Context context;
	URL currentFeedUrl = null;

	/**
	 * On a malformed URL a toast is shown and currentFeedUrl stays null.
	 */
	protected BaseFeedParser(String feedUrl, Context context) {
		this.context = context;
		try {
			this.currentFeedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			showToast(e.toString());
		}
	}

	// Получение данных потока с сервера.
	protected InputStream getInputStream() {
		// Returns null after showing a toast if the connection fails, and null without a URL.
		// Callers must handle a null stream.
		InputStream inputStream = null;
		try {
			if (currentFeedUrl != null)
				inputStream = currentFeedUrl.openConnection().getInputStream();
		} catch (IOException e) {
			showToast(e.toString());
		}
		return inputStream;
	}

	// Parsing runs in a background task: the toast is shown on the main thread.
	private void showToast(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	
	// Минимальный набор фидов для поддержки лент RSS, RDF, ATOM.
	
    // ATOM
    static final String FEED = "feed";
    static final String ENTRY = "entry";
    // RSS
    static final String RSS = "rss";
    static final String CHANNEL = "channel";
    static final String ITEM = "item";
    // RDF
    static final String RDF = "rdf";
	// Different tags in different RSS formats:
	// RSS
	static final String TITLE = "title";
	static final String LINK = "link";
	static final String ENCLOSURE = "enclosure";
	static final String TYPE = "type";
	static final String CORRESPONDING_URL = "url";
	static final String DESCRIPTION = "description";
	static final String GUID = "guid";
	static final String PUB_DATE = "pubDate";
	// ATOM
	static final String SUMMARY = "summary";
	
	/**
	 * Codes for the root element found: 1 for rss, 2 for feed (Atom), 3 for rdf.
	 */
	static int TAG_RSS = 1;
	static int TAG_FEED = 2;
	static int TAG_RDF = 3;
}
