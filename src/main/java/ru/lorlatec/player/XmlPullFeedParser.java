/*
 * Parses an RSS, Atom or RDF feed from BaseFeedParser's input stream into a list of RssMessage
 * with an XML pull parser. The root tag decides which element names mark an entry and its
 * description. The first title after the channel start becomes a leading message, and each entry
 * with both a title and a link adds one more. A parse error appends a message holding the
 * exception text; an I/O error returns what was collected so far.
 */
package ru.lorlatec.player;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlPullFeedParser extends BaseFeedParser {

    public XmlPullFeedParser(String feedUrl, Context context) {
        super(feedUrl, context);
    }

    //
    // The method parse() constructs a messages list.
    //
    public List<RssMessage> parse() {

        // Null until a root tag is seen; equalsIgnoreCase(null) is false, so no tag counts as an
        // entry before that.
        String item_tag = null;
        String description_tag = null;
        String root_tag = null;
        // Holds TAG_RSS, TAG_FEED or TAG_RDF after the root tag; it separates RSS links, which are
        // element text, from Atom links, which are attributes.
        int tag_id = 0;
        boolean isTagChannelFound = false;
        boolean isTagItemFound = false;

        final String XML_TAG_CHANNEL = "channel";
        final String XML_TAG_TITLE = "title";
        final String XML_TAG_LINK = "link";
        final String XML_TAG_GUID = "guid";

        String title = null;
        String description = null;
        String link = null;
        // Set anew for each Atom link tag from its rel attribute.
        boolean isTagLinkAlternate = false;

        List<RssMessage> messages = new ArrayList<RssMessage>();
        XmlPullParser parser = Xml.newPullParser();
        InputStream inputStream = null;
        try {
            // Auto-detect the encoding from the stream.
            // Parse the inputstream.
            inputStream = getInputStream();
            if (inputStream == null) {
                // The input stream is NULL - return the empty list.
                return messages;
            }
            parser.setInput(inputStream, null);
            boolean done = false;
            RssMessage currentMessage = null;

            // Get the event type and the name of the current xml tag.
            int eventType = parser.getEventType();
            String name = null;

            // Iterate over the xml file loop while END_DOCUMENT is not found
            // or the closing root tag is not found.
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                switch (eventType) {
                    // Check the type of the current xml tag.
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("rss")) {
                            root_tag = "rss";
                            tag_id = TAG_RSS;
                            item_tag = "item";
                            description_tag = "description";
                        } else if (name.equalsIgnoreCase("feed")) {
                            root_tag = "feed";
                            tag_id = TAG_FEED;
                            item_tag = "entry";
                            description_tag = "summary";
                            // Atom and RDF roots count as the channel start at once; RSS waits for
                            // its channel tag.
                            isTagChannelFound = true;
                        } else if (name.equalsIgnoreCase("rdf")) {
                            root_tag = "rdf";
                            tag_id = TAG_RDF;
                            item_tag = "item";
                            description_tag = "description";
                            isTagChannelFound = true;
                        } else if ((name.equalsIgnoreCase(XML_TAG_CHANNEL)) && (tag_id == TAG_RSS)) {
                            isTagChannelFound = true;
                        } else if (name.equalsIgnoreCase(item_tag)) {
                            isTagItemFound = true;
                        } else {
                            // Inside an entry only link, guid, description and title are read;
                            // other tags are skipped.
                            if (isTagItemFound) {
                                //======== rss ========
                                if ((name.equalsIgnoreCase(XML_TAG_LINK)) && (tag_id != TAG_FEED)) {
                                    // nextText moves the parser to the element's end tag. For RSS,
                                    // link and guid both write link, so whichever comes later in
                                    // the entry wins.
                                    link = parser.nextText();
                                } else if (name.equalsIgnoreCase(XML_TAG_GUID)
                                        && !"false".equalsIgnoreCase(parser.getAttributeValue(null, "isPermaLink"))) {
                                    // A guid marked as no permalink is an identifier, not a link.
                                    link = parser.nextText();
                                }
                                //======== atom ========
                                else if ((name.equalsIgnoreCase(XML_TAG_LINK)) && (tag_id == TAG_FEED)) {
                                    // The href is taken only from a link with rel="alternate" or
                                    // without rel, which Atom reads as alternate. The flag is set
                                    // anew for each link tag.
                                    int size = parser.getAttributeCount();
                                    String rel = parser.getAttributeValue(null, "rel");
                                    isTagLinkAlternate = rel == null || rel.equalsIgnoreCase("alternate");
                                    for (int i = 0; i < size; i++) {
                                        String attrName = parser.getAttributeName(i);
                                        if (attrName.equalsIgnoreCase("href") && isTagLinkAlternate)
                                            link = parser.getAttributeValue(i);
                                    }
                                } else if (name.equalsIgnoreCase(description_tag))
                                    description = parser.nextText();
                                else if (name.equalsIgnoreCase(XML_TAG_TITLE))
                                    title = parser.nextText();
                            } else {
                                // Outside an entry, the first title after the channel start adds a
                                // message with that title and fixed link and description strings;
                                // clearing the flag keeps later titles outside entries from adding
                                // more.
                                if (isTagChannelFound) {
                                    if (name.equalsIgnoreCase(XML_TAG_TITLE)) {
                                        title = parser.nextText();
                                        isTagChannelFound = false;
                                        currentMessage = new RssMessage(title, "http://www.xdomen.y/", "description");
                                        messages.add(currentMessage);
                                        title = null;
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // An entry is kept only when title and link are both non-empty;
                        // description may be null. Entry state is reset either way, so fields do
                        // not carry into the next entry.
                        if ((name.equalsIgnoreCase(item_tag)) && isTagItemFound) {
                            if (title != null && title.length() > 0
                                    && link != null && link.length() > 0) {
                                currentMessage = new RssMessage(title, link, description);
                                messages.add(currentMessage);
                            }
                            isTagItemFound = false;
                            title = null;
                            link = null;
                            description = null;
                        } else if (name.equalsIgnoreCase(root_tag))
                            done = true;
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e1) {
            // The error message is added after the messages gathered so far, and parsing stops.
            RssMessage error_message = new RssMessage(e1.toString(), "http://www.abc.def", "");
            messages.add(error_message);
        } catch (IOException e2) {
            // I/O failures add no error entry; the messages collected before the failure are
            // returned.
            return messages;
        } finally {
            // The stream is closed however parsing ends.
            try {
                // A failure while closing is ignored, so it never replaces the parse result.
                if (inputStream != null) inputStream.close();
            } catch (IOException e3) {
            }
        }
        return messages;
    }

}  //  The class XmlPullFeedParser.
