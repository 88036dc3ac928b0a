/*
 * Checks XmlPullFeedParser on documents served from the site folder. parse returns the channel as
 * the first message, followed by one message per accepted item. These tests pin down which RDF,
 * Atom and RSS items count and what a broken document yields.
 */
package ru.lorlatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlPullFeedParserTest {

	private List<RssMessage> parse(String name, String xml) throws Exception {
		AppHost.page("www.broadcaster.example", name, xml);
		return new XmlPullFeedParser("http://www.broadcaster.example/" + name,
				RuntimeEnvironment.getApplication()).parse();
	}

	@Test
	public void readsRdfItemsAndAtomAlternateLinks() throws Exception {
		List<RssMessage> rdf = parse("rdf.xml", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns=\"http://purl.org/rss/1.0/\"><channel><title>RDF</title></channel>"
				+ "<item><title>Один</title><link>http://x.example/1.wav</link><description>Д</description></item>"
				+ "</rdf:RDF>");
		// One RDF item plus the channel gives two messages, even though the item sits outside the
		// channel element.
		assertEquals(2, rdf.size());
		assertEquals("RDF", rdf.get(0).getTitle());
		assertEquals("http://x.example/1.wav", rdf.get(1).getLink());
		assertEquals("Д", rdf.get(1).getDescription());

		List<RssMessage> atom = parse("atom.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
				+ "<entry><title>Без файла</title><link rel=\"enclosure\" href=\"http://x.example/e.wav\"/></entry>"
				+ "<entry><title>С файлом</title><link rel=\"alternate\" href=\"http://x.example/a.wav\"/>"
				+ "<summary>С</summary></entry>"
				+ "<entry><title>Без rel</title><link href=\"http://x.example/b.wav\"/></entry>"
				+ "<entry><title>href первым</title><link href=\"http://x.example/c.wav\" rel=\"alternate\"/></entry>"
				+ "</feed>");
		// The entry whose only link has rel enclosure is skipped, so the four results are the feed
		// plus three entries. A link without rel, or with href before rel, still counts as the
		// alternate link, and summary fills the description.
		assertEquals(4, atom.size());
		assertEquals("http://x.example/a.wav", atom.get(1).getLink());
		assertEquals("С", atom.get(1).getDescription());
		assertEquals("http://x.example/b.wav", atom.get(2).getLink());
		assertEquals("http://x.example/c.wav", atom.get(3).getLink());
	}

	@Test
	public void skipsItemsWithoutTitleOrLinkAndReportsABrokenDocument() throws Exception {
		List<RssMessage> rss = parse("rss.xml", "<rss><channel><title>К</title>"
				+ "<item><link>http://x.example/1.wav</link></item>"
				+ "<item><title>Без ссылки</title></item>"
				+ "<item><title>Полный</title><link>http://x.example/3.wav</link></item>"
				+ "<item><title>С guid</title><link>http://x.example/4.wav</link><guid isPermaLink=\"false\">id-4</guid></item>"
				+ "<item><title>Сломан</titl></item></channel></rss>");
		// Items lacking a title or a link are skipped, and a guid with isPermaLink false does not
		// replace the link. The bad closing tag ends parsing with a last message whose title names
		// XmlPullParserException, so the results are the channel, two items and that message.
		assertEquals(4, rss.size());
		assertEquals("Полный", rss.get(1).getTitle());
		assertEquals("http://x.example/4.wav", rss.get(2).getLink());
		assertTrue(rss.get(3).getTitle().contains("XmlPullParserException"));
	}
}
