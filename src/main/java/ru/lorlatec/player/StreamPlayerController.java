/*
 * Starts and controls a playback service from UI code and reports its state back through a
 * listener. Each play variant builds an explicit intent for StreamPlayerService, stores it in
 * startServiceIntent and runs a UrlReader. The UrlReader opens the stream URL on a background
 * thread, then on the UI thread starts the service only if the URL opened, otherwise it shows a
 * toast. Pause, start, stop and seek go out as plain broadcasts. Service broadcasts reach a
 * receiver that exists only between register() and unregister() and that copies their extras into
 * playerData before calling the listener.
 */
package ru.lorlatec.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class StreamPlayerController {
	
	private Context context;
	private Intent startServiceIntent = null;
	private StreamPlayerData playerData;
	private ServiceActionReceiver receiver;
	private IntentFilter filter;
	private OnStreamPlayerListener playerListener;
	private UrlReader urlReader;
	
	private class ServiceActionReceiver extends BroadcastReceiver{
		public ServiceActionReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Extras are copied before the action is checked, so the listener sees the data
			// carried by this broadcast; on closing that data is then replaced by a fresh empty
			// StreamPlayerData.
			playerData.getDataFromIntent(intent);
			
			if ("ru.lorlatec.player.stream_service_has_been_started".equals(action)){
				if (playerListener!=null)
				playerListener.onPlayerStarted(playerData);
			}else if ("ru.lorlatec.player.stream_service_has_been_paused".equals(action)){
				if (playerListener!=null)
				playerListener.onPlayerPaused(playerData);
			}else if ("ru.lorlatec.player.stream_service_is_closing".equals(action)){
				
				playerData = new StreamPlayerData(); //пустые данные
				if (playerListener!=null)
				playerListener.onPlayerClosing();
			}
		}
		
	}
	
	public StreamPlayerController(Context context, OnStreamPlayerListener listener) {
		this.context = context;
		this.playerListener = listener;
		playerData = new StreamPlayerData(); //пустые данные
		
		this.filter = new IntentFilter();
		this.filter.addAction("ru.lorlatec.player.stream_service_has_been_started");
		this.filter.addAction("ru.lorlatec.player.stream_service_has_been_paused");
		this.filter.addAction("ru.lorlatec.player.stream_service_is_closing");

		receiver = new ServiceActionReceiver();
	}

	/**
	 * Call register before expecting callbacks and unregister once per register; Android's
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	public void register(){
		if (context!=null && receiver!=null){
			context.registerReceiver(receiver, filter);
		}
	}
	
	public void unregister(){
		if (context!=null && receiver!=null){
			context.unregisterReceiver(receiver);
		}
	}

    public void play(int streamSpeed){
    	
    	if (context!=null){
	    	Intent i = new Intent(context, StreamPlayerService.class);
			
	    	// A streamSpeed other than 0 to 3 adds no stream_url extra, so the UrlReader check
	    	// fails and only the error toast appears.
	    	if (streamSpeed == 0){
	    		i.putExtra("stream_url", "http://stream.audio-host.example:8040/live");
	    	}else if (streamSpeed == 1) {
	    		i.putExtra("stream_url", "http://stream.audio-host.example:8000/live");
	    	}else if (streamSpeed == 2) {
	    		i.putExtra("stream_url", "http://stream.audio-host.example:8010/live");
	    	}else if (streamSpeed == 3) {
	    		i.putExtra("stream_url", "http://stream.audio-host.example:8000/live");
	    	}
	    	
			i.putExtra("stream_type", "type_stream");
			
			// Each UrlReader takes this intent when it is made, and checks and starts that one.
			startServiceIntent = i;
			
			///Проверить доступность потока через UrlReader ///
			urlReader = new UrlReader();
			urlReader.execute();
    	}
    }
    
    
	/**
	 * Same check-then-start path as the other play variants, with URL and type passed through
	 * unchanged.
	 */
	public void play(String streamUrl, String streamType){
    	
    	if (context!=null){
	    	
    		Intent i = new Intent(context, StreamPlayerService.class);
	    	i.putExtra("stream_url", streamUrl);
	    	i.putExtra("stream_type", streamType);
	    	
	    	startServiceIntent = i;
	    	
			///Проверить доступность потока через UrlReader ///
	    	urlReader = new UrlReader();
			urlReader.execute();
    	}
    }
    
    /**
     * Marks the request as type_file and adds the feed URL, title and index under the same keys
     * that StreamPlayerData.getDataFromIntent reads.
     */
    public void play(String rssChannelUrl, String streamUrl, String title, int index){
    	
    	if (context!=null){
	    	Intent i = new Intent(context, StreamPlayerService.class);
			i.putExtra("stream_url", streamUrl);
			i.putExtra("rss_channel_url", rssChannelUrl);
			i.putExtra("stream_type", "type_file");
			i.putExtra("stream_title", title);
			i.putExtra("stream_index", index);
			
			startServiceIntent = i;
			
			///Проверить доступность потока через UrlReader ///
			urlReader = new UrlReader();
			urlReader.execute();
    	}
    }
    
    
    /**
     * These commands carry no extras and return at once; any resulting state change reaches this
     * class only through the receiver's actions.
     */
    public void pause(){
    	if (context!=null){
	    	Intent i = new Intent("ru.lorlatec.player.pause_stream_service");
	    	context.sendBroadcast(i);
    	}
    }
    
    public void start(){
    	if (context!=null){
	    	Intent i = new Intent("ru.lorlatec.player.start_stream_service");
	    	context.sendBroadcast(i);
    	}
    }
    
    public void stop(){
    	if (context!=null){
	    	Intent i = new Intent("ru.lorlatec.player.stop_stream_service");
			context.sendBroadcast(i);
    	}
    }
    
    public void seekBack(){
    	if (context!=null){
	    	Intent i = new Intent("ru.lorlatec.player.seek_back");
	    	context.sendBroadcast(i);
    	}
    }
    
    public void seekForward(){
    	if (context!=null){
	    	Intent i = new Intent("ru.lorlatec.player.seek_forward");
	    	context.sendBroadcast(i);
    	}
    }
    
    private class UrlReader extends AsyncTask<Void, Void, Integer>{

    	private final Intent intent = startServiceIntent;
    	
		@Override
		protected Integer doInBackground(Void... args) {
			// Result codes: 0 the stream opened, 1 malformed URL, 2 I/O failure, 3 any other
			// exception; a missing stream_url extra also ends in a nonzero code.
			int errorCode = 0;
			
			try {
				URL u = new URL(intent.getStringExtra("stream_url"));
				
				// The stream is opened only to prove it is reachable and is closed at once; no
				// data is read.
				InputStream ins = u.openStream();
				if (ins!=null) ins.close();				
				
			}catch(MalformedURLException e){
				errorCode = 1;
			}catch(IOException e){
				errorCode = 2;
			}catch(Exception e){
				errorCode = 3;
			}
			
			return errorCode;
		}
		
	
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, so the toast and startService are called there; only code 0
			// starts the service.
			if (result == 0){
				context.startService(intent);
				//запуск потока
			}else{
				//Вывод сообщения что не удалось прочитать url потока
				Toast.makeText(context, context.getString(R.string.stream_read_error), Toast.LENGTH_LONG).show();
			}
		}
    }
    
}
