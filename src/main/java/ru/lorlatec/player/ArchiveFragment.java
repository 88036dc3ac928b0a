/*
 * Lists the station's podcast feeds and opens the one the user taps. On every resume, if a network
 * is up, a background task downloads one HTML page with jsoup. It keeps each absolute link inside
 * the element with id "mainff" and strips a fixed prefix from the link text. It then puts the
 * archive feed first, and on the UI thread the result becomes the list rows. A tap starts
 * ChannelReaderActivity with the chosen feed URL, and a static field keeps the tapped row so the
 * next load can select it again.
 */
package ru.lorlatec.player;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArchiveFragment extends Fragment {
	
	/**
	 * Assigned only after a successful load, in the same order as the row labels, so a row
	 * position indexes straight into it.
	 */
	private ArrayList<Hyperlink> hyperlinks = null;
	
	private ConnectivityManager connMgr;
	private Context context;

	/**
	 * Static, so the last tapped row outlives this fragment instance and is selected again when a
	 * later load finishes.
	 */
	private static int listViewPosition = 0;
	
	private ListView lv;
	private ArrayAdapter<String> listAdapter;
	private String[] items;
	private Connection rssLinksConnection;
	private Document rssLinksDocument;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_archive,
				container, false);

		// Находим список
		lv = (ListView) rootView.findViewById(R.id.list_view_archive);
		
		return rootView;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		context = this.getContext();
		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (isConnected()) {
			// Only configures the request with a 5000 ms timeout; the download itself happens in
			// the background task's get().
			rssLinksConnection = Jsoup.connect(Constants.allRssChannels).timeout(5000);
			if (rssLinksConnection != null) {
				RssLinksLoader rll = new RssLinksLoader();
				// A new task starts on every resume, and each one fills its own list.
				rll.execute();
			}
		}
	}


	//-------------------------------------------------------------------------
	// Метод проверяет наличие доступа к интернету
	private boolean isConnected() {
		boolean b = false;
		// A null result means no active network and counts as disconnected.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			b = true;
		}
		return b;
	}

	
	//-------------------------------------------------------------------------
	// Задание загрузки архивных ссылок на RSS-Каналы
    private class RssLinksLoader extends AsyncTask<Void, Void, Integer> {
        // Each load fills a fresh list of its own, so a second load neither appends duplicates
        // nor mixes with one still running; the list on screen is replaced only with its adapter.
        private final ArrayList<Hyperlink> links = new ArrayList<Hyperlink>();

        @Override
        protected void onPreExecute() {
        	
        }

        @Override
        protected Integer doInBackground(Void... args) {
        	
        	try {
            	// Any exception here, including the case where the page has no "mainff" element,
            	// makes the task return -1.
            	rssLinksDocument = rssLinksConnection.get();
        		Element main = rssLinksDocument.getElementById("mainff");
        		Elements rssLinks = main.select("a[href]");
        		int prefixLength = "Подкаст-лента программы ".length();
        		for (int i = 0; i < rssLinks.size(); i++) {
        			Element rssLink = rssLinks.get(i);
        			String hrefValue = rssLink.attr("href");
        			// Relative hrefs are skipped; only values starting with "http" (https
        			// included) become entries.
        			if (hrefValue.startsWith("http")) {
        				String linkText = rssLink.text();
        				if (linkText.startsWith("Подкаст-лента программы ")) {
        					// The text after the prefix is kept, so "Подкаст-лента программы X"
        					// becomes "X"; other text stays unchanged.
        					linkText = linkText.substring(prefixLength);
        				}
        				Hyperlink hl = new Hyperlink();
        				hl.setUrl(hrefValue);
        				hl.setText(linkText);
        				links.add(hl);
        			}
        		}
    			Hyperlink hl = new Hyperlink();
    			hl.setUrl(Constants.archiveRssChannel);
    			String strArchiveChannel = context.getString(R.string.archive_rss_feed);
    			hl.setText(strArchiveChannel);
    			// Inserted at index 0 after the loop, so on success the archive feed is always the
    			// first row and the count is at least 1.
    			links.add(0, hl);

    		} catch (Exception e) {
    			return -1;
    		}
        	
        	return links.size();
        }  

        @Override
        protected void onPostExecute(Integer size) {
        	
        	// A failed load (-1) leaves the previous list and adapter on screen.
        	if (size > 0) {
    			hyperlinks = links;
    			items = new String[size];
    			for (int i = 0; i < size; i++) {
	        		items[i] = hyperlinks.get(i).getText() + "\n" + "     ";
	        	}
	        	listAdapter = new ArrayAdapter<String>(context,
	        			R.layout.list_item_large, items);
	        	lv.setAdapter(listAdapter);
	        	lv.setOnItemClickListener(itemClickListener);
	        	// The stored row is reselected only if it still exists; for example, a saved row 5
	        	// is ignored when the new list has 3 rows.
	        	if (listViewPosition >= 0 && listViewPosition < size) {
	        		lv.setSelection(listViewPosition);
	        	}
	        }
        }
    }
    
    
    //-------------------------------------------------------------------------
    // Нажатие на пункт списка архивных ссылок на RSS-Каналы
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			listViewPosition = position;
			// The position indexes hyperlinks directly because the rows were built from it in the
			// same order.
			String channelUrl = hyperlinks.get(position).getUrl();
			Intent i = new Intent(context, ChannelReaderActivity.class);
			i.putExtra(Constants.RSS_CHANNEL_URL, channelUrl);
			startActivity(i);
		} 
	};

}
