/*
 * Shows the messages of one RSS feed and acts as a remote control for playback through
 * StreamPlayerController. onResume reads the feed URL and an optional row index from the intent
 * and parses the feed in the background with XmlPullFeedParser. The first parsed message is
 * treated as the channel header, so row k maps to message k+1. Tapping a row plays that message's
 * link. The player callbacks set isServiceStarted and isServicePaused and enable buttons to match.
 * shouldBeClosed decides whether the next closing event finishes the activity: Stop and switching
 * items clear it, and Back or Up while paused set it.
 */
package ru.lorlatec.player;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ChannelReaderActivity extends Activity 
	implements OnStreamPlayerListener {

	private ActionBar actionBar;
	
	private Context context;
	private TextView textView;
	private ListView listView;
	
	private String channelUrl = null;
	private String selectedItemTitle = null;
	/**
	 * Element 0 is the channel header; list row k shows element k+1.
	 */
	private List<RssMessage> rssMessages = null;
	
	private ConnectivityManager connMgr;

	private final String message_channelUnavailable =
			"Новостной канал не доступен";
	private final String message_dataLoading = 
			"Загрузка данных...";
	private final String message_noData = 
			"Нет данных";
	
	/**
	 * Static and taken from the intent on each resume; -1 means no row index was passed.
	 */
	private static int listViewItemIndex = 0;
	private boolean isServiceStarted = false;
	private boolean isServicePaused = false;
	private boolean shouldBeClosed = true; // Можно ли закрывать Activity при получении события от
										   // плеера об остановке показа потока?
	private int playResId;
	private int pauseResId;
	private int stopResId;
	private int backResId;
	private int nextResId;

	private ImageButton stopButton, backButton, playButton, forwardButton;
	
	private SharedPreferences preferences;
	
	private StreamPlayerController playerController;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_reader);
		
		context = this;
		
		// Включаем кнопку "Вверх" в строке действий.
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		textView = (TextView) findViewById(R.id.text_view_a);
		listView = (ListView) findViewById(R.id.list_view_a);
		
		// Настройка всех кнопок пульта управления потоком.
		backButton = (ImageButton)findViewById(R.id.channel_button_back_10);
		backButton.setOnClickListener(backClick);
		
		playButton = (ImageButton)findViewById(R.id.channel_button_play);
		playButton.setOnClickListener(playClick);

		stopButton = (ImageButton)findViewById(R.id.channel_button_stop);
		stopButton.setOnClickListener(stopClick);
		
		forwardButton = (ImageButton)findViewById(R.id.channel_button_next_10);
		forwardButton.setOnClickListener(forwardClick);
	}

	
	@Override
	public void onResume() {
		super.onResume();

		preferences = context.getSharedPreferences("preferences", MODE_PRIVATE);
		playResId = preferences.getInt(Constants.RES_ID_PLAY, R.drawable.btn_play_gray);
		pauseResId = preferences.getInt(Constants.RES_ID_PAUSE, R.drawable.btn_pause_gray);
		stopResId = preferences.getInt(Constants.RES_ID_STOP, R.drawable.btn_stop_gray);
		backResId = preferences.getInt(Constants.RES_ID_BACK, R.drawable.btn_back_gray);
		nextResId = preferences.getInt(Constants.RES_ID_NEXT, R.drawable.btn_next_gray);

		backButton.setImageResource(backResId);
		playButton.setImageResource(playResId);
		stopButton.setImageResource(stopResId);
		forwardButton.setImageResource(nextResId);

		// Создание контроллера плеера.
		if (playerController == null) {
			// Created once and kept across pauses; only its registration is switched in onResume
			// and onPause.
			playerController = new StreamPlayerController(this, this);
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			channelUrl = intent.getStringExtra(Constants.RSS_CHANNEL_URL);
			listViewItemIndex = intent.getIntExtra(Constants.STREAM_INDEX, -1);
			// URLs of 10 characters or fewer count as unavailable.
			if (channelUrl != null && channelUrl.length() > 10) {
				// Stays disabled until the loader gets a non-empty result, so taps cannot reach an
				// empty or stale list.
				listView.setEnabled(false);
				MessagesListLoader mll = new MessagesListLoader();
				mll.execute();
			} else {
				showMessage(message_channelUnavailable);
			}
		}
		
		// Every resume starts from "not started" with the controls disabled; only the player
		// callbacks enable them again.
		isServiceStarted = false;
		isServicePaused = false;

		stopButton.setEnabled(false);
		playButton.setContentDescription(getString(R.string.button_play_text));
		playButton.setEnabled(false);
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);

		if (connMgr == null) {
			connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		// Регистрируем слушатель событий в плеере.
		if (playerController != null) {
			playerController.register();
		}
		
		Intent i = new Intent(Constants.ACTION_IS_SERVICE_STARTED);
		// Sent after the controller is registered, so player events that follow can reach this
		// activity's callbacks.
		sendBroadcast(i);
	}
	
	
	@Override
	public void onPause() {
		
		if (playerController != null) {
			// Paired with register() in onResume, so callbacks are received only while the
			// activity is in the foreground.
			playerController.unregister();
		}
		super.onPause();
	}
	
	
	//-------------------------------------------------------------------------
	// Нажатие кнопки остановки потока.
	View.OnClickListener stopClick = new View.OnClickListener() {
		public void onClick(View view) {
			// Cleared before stopping, so the closing event that follows resets the controls
			// instead of finishing the activity.
			shouldBeClosed = false;
			if (playerController != null) {
				playerController.stop();
			}
		}
	};
	
	
	//-------------------------------------------------------------------------
	// Нажатие кнопки воспроизведения или паузы потока.
	View.OnClickListener playClick = new View.OnClickListener() {
		public void onClick(View view) {
			// If nothing has started, a tap does nothing: playing pauses and paused resumes.
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				// Переключение между паузой и воспроизведением.
				if (isServiceStarted && !isServicePaused) {
					playerController.pause();
				} else if (isServiceStarted && isServicePaused) {
					playerController.start();
				}
			} else {
				showMessage(getString(R.string.no_internet_connection));
			}
		}
	};
	
	
	//-------------------------------------------------------------------------
	// Нажатие кнопки перемотки назад.
	View.OnClickListener backClick = new View.OnClickListener() {
		public void onClick(View view) {
			if (playerController != null) {
				playerController.seekBack();
			}
		}
	};
	

	//-------------------------------------------------------------------------
	// Нажатие кнопки перемотки вперёд.
	View.OnClickListener forwardClick = new View.OnClickListener() {
		public void onClick(View view) {
			if (playerController != null) {
				playerController.seekForward();
			}
		}
	};
	
	
	//-------------------------------------------------------------------------
	// Отображение сообщения в основном текстовой поле приложения
	private void showMessage (String message) {
		// Announces the text for accessibility as well as showing it.
		textView.setText(message);
		textView.setContentDescription(message);
		textView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
	}
	
	
	//-------------------------------------------------------------------------
	// Задание загрузки списка сообщений
    private class MessagesListLoader extends AsyncTask<Void, Void, List<RssMessage>> {

        @Override
        protected void onPreExecute() {
        	showMessage(message_dataLoading);
        }

        @Override
        protected List<RssMessage> doInBackground(Void... args) {
        	
        	// A new parser is made for each load from the current channelUrl, and parsing runs off
        	// the UI thread.
        	XmlPullFeedParser parser = new XmlPullFeedParser(channelUrl, context);
        	List<RssMessage> newsList = parser.parse();
        	return newsList;
        }
        
        @Override
        protected void onPostExecute(List<RssMessage> messages) {
        	
        	int l = messages.size();
        	if (l > 0) {
        		listView.setEnabled(true);
        		rssMessages = messages;
		    	// One fewer row than messages because of the header: 4 messages give 3 rows, built
		    	// from messages 1 to 3.
		    	String[] items = new String[l-1];
		    	for (int i = 1; i < l; i++) {
		    		items[i-1] = Html.fromHtml("<b>" + 
		    				messages.get(i).getTitle() + "</b>") + "\n" +
		    				messages.get(i).getDescription();
		    	}
		    	ArrayAdapter<String> adapter =
		    			new ArrayAdapter<String>(context, R.layout.list_item, items);
		        listView.setAdapter(adapter);
		        listView.setOnItemClickListener(itemClickListener);
		        // With no row index the channel header's title is shown.
		        if (listViewItemIndex == -1) {	// Индекс потока не передан.
		        	showMessage(messages.get(0).getTitle());
		        } else if (listViewItemIndex >=0 && listViewItemIndex < adapter.getCount()) {
		        	showMessage(messages.get(listViewItemIndex + 1).getTitle());
		        	listView.setSelection(listViewItemIndex);
		        }
        	} else {
        		// An empty parse result leaves the list disabled.
        		showMessage(message_noData);
        	}
        }
    }
    
	//-------------------------------------------------------------------------
    // Нажатие на пункт списка сообщений
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {

			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {

				// The header offset again: tapped row 0 plays message 1.
				RssMessage m = rssMessages.get(position+1);
				String mUrl = m.getLink();
				String mTitle = m.getTitle();

				// The current playback is stopped before a new item starts, and its closing event
				// must not close the activity.
				if ((isServiceStarted || isServicePaused) && playerController != null) {
					shouldBeClosed = false;
					playerController.stop();
				}
				if (playerController != null) {
					Toast.makeText(context, getString(R.string.please_wait), Toast.LENGTH_LONG).show();
					// Receives the feed URL and row position along with the item's link and title.
					playerController.play(channelUrl, mUrl, mTitle, position);
					showMessage(mTitle);
				}

			} else {
				// Отображение информационного сообщения
				String toastMessage = getString(R.string.no_internet_connection);
				Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
			}
		} 
	};
	
	
	//-------------------------------------------------------------------------
	// Начало воспроизведения потока.
	@Override
	public void onPlayerStarted(StreamPlayerData data) {
		isServiceStarted = true;
		isServicePaused = false;
		stopButton.setEnabled(true);	// Кнопка "Остановка"
		playButton.setImageResource(pauseResId); // Изменить изображение на кнопке "Пауза"
		playButton.setContentDescription(getString(R.string.button_pause_text));
		playButton.setEnabled(true);	// Кнопка "Воспроизведение/пауза"
		// Live streams disable seeking and files enable it; a null or other type leaves the seek
		// buttons unchanged.
		if (data.getStreamType() != null && data.getStreamType().equals(
				Constants.TYPE_STREAM)) {
			backButton.setEnabled(false);	// Кнопка "-10","-1"
			forwardButton.setEnabled(false);	// Кнопка "+10","+1"
		} else if (data.getStreamType() != null && data.getStreamType().equals(
				Constants.TYPE_FILE)) {
			backButton.setEnabled(true);	// Кнопка "-10","-1"
			forwardButton.setEnabled(true);	// Кнопка "+10","+1"
		}
	}
	
	
	//-------------------------------------------------------------------------
	// Пауза воспроизведения потока.
	@Override
	public void onPlayerPaused(StreamPlayerData data) {
		isServiceStarted = true;
		isServicePaused = true;
		stopButton.setEnabled(true);	// Кнопка "Остановка"
		playButton.setImageResource(playResId); // Изменить изображение на кнопке "Воспроизведение"
		playButton.setContentDescription(getString(R.string.button_play_text));
		playButton.setEnabled(true);	// Кнопка "Воспроизведение/пауза"
		// Seeking is disabled while paused, even for files.
		backButton.setEnabled(false);	// Кнопка "-10","-1"
		forwardButton.setEnabled(false);	// Кнопка "+10","+1"
	}
	
	
	//-------------------------------------------------------------------------
	// Остановка сервиса.
	@Override
	public void onPlayerClosing() {
		// finish() does not stop the resets below; they still run on the finishing activity, and
		// shouldBeClosed keeps its last value.
		if (shouldBeClosed) {
			finish();
		}
		isServiceStarted = false;
		isServicePaused = false;
		stopButton.setEnabled(false);	// Кнопка "Остановка"
		playButton.setImageResource(playResId); // Изменить изображение на кнопке "Воспроизведение"
		playButton.setContentDescription(getString(R.string.button_play_text));
		playButton.setEnabled(false);	// Кнопка "Воспроизведение/пауза"
		backButton.setEnabled(false);	// Кнопка "-10","-1"
		forwardButton.setEnabled(false);	// Кнопка "+10","+1"
	}
	
	
	//-------------------------------------------------------------------------
	// Действие при нажатии пункта меню Action Bar "Home" (или кнопки со стрелкой).
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	    		// Paused: stop, then close when the closing event arrives. Not started: close now.
	    		// Playing: nothing happens, but the event is still consumed.
	    		if (isServicePaused) {
	    			shouldBeClosed = true;
	    			playerController.stop();
	    		} else if (!isServiceStarted) {
	    			finish();
	    		}
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	
	//-------------------------------------------------------------------------
	// Нажатие на кнопку "Назад"
	@Override
	public void onBackPressed() {
		// Same rules as the Up button: Back never closes the activity directly while playback is
		// running.
		if (isServicePaused) {
			shouldBeClosed = true;
			playerController.stop();
		} else if (!isServiceStarted) {
			finish();
		}
	}
}
