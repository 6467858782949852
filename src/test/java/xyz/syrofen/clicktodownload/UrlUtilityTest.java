/*
 * Pins down UrlUtility's text helpers through examples. It covers picking the first address out of
 * free text, building a readable name slug with a UUID suffix, URI component encoding and
 * decoding, and extracting file names, tag-free text and page text.
 */
package xyz.syrofen.clicktodownload;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilityTest {

    /**
     * Matches a lowercase hex UUID in its 8-4-4-4-12 form; every generated name is expected to end
     * with it.
     */
    private static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    @Test
    public void findsTheFirstAddressInText() {
        assertEquals("http://example.com/a?b=1", UrlUtility.getUrl("see example.com/a?b=1 and more").toString());
        assertEquals("https://example.org/x", UrlUtility.getUrl("https://example.org/x").toString());
        assertNull(UrlUtility.getUrl("no address here"));
        // getDomain gives the host of the first address in the text, with its www prefix, or null
        // when there is none.
        assertEquals("www.example.org", UrlUtility.getDomain("read https://www.example.org/page today"));
        assertNull(UrlUtility.getDomain("nothing"));
    }

    @Test
    public void seoTitleIsCutAndFallsBackToUuid() {
        // Worked example: the 13 characters of Hällo Welt 2! fit the limit of 15. The ä folds to
        // a, while the space, the 2 and the ! each become a dash, and one more dash joins the
        // UUID, giving hallo-welt---- followed by the UUID.
        assertTrue(UrlUtility.getSeoUriFromText("Hällo Welt 2!", 15).matches("hallo-welt----" + UUID));
        // Here the limit cuts first: the first 10 characters, a rather l, become a-rather-l, and
        // then the joining dash follows.
        assertTrue(UrlUtility.getSeoUriFromText("A rather long shared sentence", 10).matches("a-rather-l-" + UUID));
        // When nothing usable remains, as with ßß, or the text is null, the name is the bare UUID
        // with no leading dash.
        assertTrue(UrlUtility.getSeoUriFromText("ßß", 15).matches(UUID));
        assertTrue(UrlUtility.getSeoUriFromText(null, 15).matches(UUID));
    }

    @Test
    public void encodesAndDecodesNonAsciiText() {
        // Expected behaviour is UTF-8 percent-encoding that keeps the hyphen and writes a space as
        // %20, not +; ä takes two bytes and € takes three.
        assertEquals("%C3%A4%20b-c%E2%82%AC", UrlUtility.encodeURIComponent("ä b-c€"));
        assertEquals("ä b-c€", UrlUtility.decodeURIComponent("%C3%A4%20b-c%E2%82%AC"));
        // Decoding also accepts + as a space, as form encoding does.
        assertEquals("a b", UrlUtility.decodeURIComponent("a+b"));
        // A surrogate pair is encoded as one four-byte character, not as two separate halves.
        assertEquals("%F0%9F%98%80", UrlUtility.encodeURIComponent("\uD83D\uDE00"));
        assertEquals("\uD83D\uDE00", UrlUtility.decodeURIComponent("%F0%9F%98%80"));
        assertEquals("", UrlUtility.encodeURIComponent(""));
    }

    @Test
    public void cutsFileNamesTagsAndText() {
        // The file name is the last path segment with query and fragment removed; a null address
        // gives null.
        assertEquals("pic.png", UrlUtility.getFileNameFromUrl("http://host/dir/pic.png?size=1#top"));
        assertNull(UrlUtility.getFileNameFromUrl(null));
        assertEquals("bold and plain", UrlUtility.removeTags("<b>bold</b> and <i class=\"x\">plain</i>"));
        // Block elements are expected to be separated by a blank line with CRLF line ends, while
        // inline tags such as b leave their text in place.
        assertEquals("Title\r\n\r\nSome text.", UrlUtility.getTextFromDocument(
                Jsoup.parse("<html><body><h1>Title</h1><p>Some <b>text</b>.</p></body></html>")));
        assertNull(UrlUtility.getTextFromDocument(null));
    }
}
