/*
 * Holds what the playback service plays and moves it to and from intents, using the extra keys
 * that StreamPlayerController puts on its start intents. getDataFromIntent fills every field from
 * an incoming intent. dataToIntent writes all the fields onto a new explicit intent for the given
 * class.
 */
package ru.lorlatec.player;

import android.content.Context;
import android.content.Intent;

public class StreamPlayerData {
	
	/**
	 * -1 means no index; it is also the value getDataFromIntent uses when the extra is absent.
	 */
	int streamIndex = -1;
	private String rssChannelUrl = null;
	private String streamUrl = null;
	private String streamTitle = null;
	private String streamType = null;
	
	
	public void setStreamIndex(int index){
		this.streamIndex = index;
	}
	
	public int getStreamIndex (){
		return this.streamIndex;
	}
	
	
	public void setRssChannelUrl(String url){
		this.rssChannelUrl = url;
	}
	
	public String getRssChannelUrl(){
		return this.rssChannelUrl;
	}

	public void setStreamTitle(String title){
		this.streamTitle = title;
	}
	
	public String getStreamTitle (){
		return this.streamTitle;
	}
	
	public void setStreamType(String type){
		this.streamType = type;
	}
	
	public String getStreamType(){
		return this.streamType;
	}
	
	
	public void setStreamUrl(String url){
		this.streamUrl = url;
	}
	
	public String getStreamUrl (){
		return this.streamUrl;
	}
	
	
	public void getDataFromIntent(Intent intent){
		
		// Every field is overwritten, so extras missing from this intent reset earlier values to
		// null or -1.
		this.rssChannelUrl = intent.getStringExtra("rss_channel_url");
		this.streamUrl = intent.getStringExtra("stream_url");
		this.streamTitle = intent.getStringExtra("stream_title");
		this.streamType = intent.getStringExtra("stream_type");
		this.streamIndex = intent.getIntExtra("stream_index", -1);
	}
	
	public Intent dataToIntent(Context context, Class activityClass){
		Intent intent = new Intent(context, activityClass);
		
		intent.putExtra("stream_index", this.streamIndex);
		intent.putExtra("stream_type", this.streamType);
		intent.putExtra("stream_title", this.streamTitle);
		intent.putExtra("stream_url", this.streamUrl);
		intent.putExtra("rss_channel_url", this.rssChannelUrl);
		
		return intent;
	}
	
	
}
