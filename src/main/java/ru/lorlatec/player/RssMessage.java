package ru.lorlatec.player;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssMessage {

	private String title;
	private String description;
	private String link;
	private URL   url;
	private Date date;
     
	/**
	 * One shared formatter for parsing and output. "Z" expects an RFC 822 offset such as +0300.
	 * Day and month names are English whatever the device's language, as in RFC 822.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
     
	
    public RssMessage() {
		// Initialize variables
		this.title = null;
		this.description = null;
		this.link = null;
		this.url    = null;
		this.date   = null;
	}

	/**
	 * Leaves date null. A link that is not a valid URL throws RuntimeException; a null link leaves
	 * url null.
	 */
	public RssMessage(String title, String link , String description ) { 
		this.title = title;
		this.description = description;
		this.date  = null; 
		this.link = link;
	   
		try {
			if (link!=null) this.url = new URL(link);    
			else this.url = null;
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);  // no ignore this type of exception
		}   
	}
     
    
    
	// Constructors
    public RssMessage(String title, String link , String description , String date) { 
    	this.title = title;
    	this.description = description;
        this.link = link;
        
        try {
        	if (link!=null) this.url = new URL(link);
        	else this.url = null;
        } catch (MalformedURLException e) {
        	throw new RuntimeException(e);  // no ignore this type of exception
        }
        
        // Pads a short offset so "Z" can parse it. For example, "... +03" becomes "+030" and then
        // "+0300". An unparsable date throws RuntimeException.
        if (date!=null) {
        	// дополняем нулями, пока строка не закончится на "00"
        	while (!date.endsWith("00")) date +="0";
        	try {
        		this.date = FORMATTER.parse(date.trim());
        	} catch (ParseException e) {
        		throw new RuntimeException(e);  // no ignore this type of exception
        	}
        } else this.date = null;
         
    }
  
    
    /**
     * Returns null when no date was given. Otherwise the date is re-formatted with FORMATTER, so
     * the output can differ from the input text.
     */
    public String getDate() { /* возвращает отфиматированную дату */
        return (date != null) ? FORMATTER.format(this.date) : null;
    }
    
    public String getTitle() {
        return title;
    }
     
    public String getDescription() {
        return description;
    }
     
    public String getLink() {
        return link;
    }
    
    public URL getUrl() {
        return url;
    }
    
    

     
     
}
