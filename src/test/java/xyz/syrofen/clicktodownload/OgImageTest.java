/*
 * Checks how OgImage derives an extension and MIME type from the image address, and how
 * TweetFetcher treats the og:image:user_generated flag. Each case builds a PageFetcher by hand
 * around a small jsoup document, so nothing is fetched over the network.
 */
package xyz.syrofen.clicktodownload;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OgImageTest {

    /**
     * The document and its OpenGraph are set directly on the PageFetcher, so no request is made;
     * head is placed into an otherwise empty page.
     */
    private static PageFetcher page(String head) {
        Document doc = Jsoup.parse("<html><head>" + head + "</head><body></body></html>");
        PageFetcher pageFetcher = new PageFetcher();
        pageFetcher.setDocument(doc);
        pageFetcher.setOpengraph(new OpenGraph(doc));
        return pageFetcher;
    }

    @Test
    public void typeComesFromTheImageUrl() {
        // Only the part after the last dot of the path counts, with query and fragment dropped, so
        // the dotted host part and .tar are ignored: pic.tar.jpg yields jpg and image/jpeg.
        OgImage image = new OgImage("http://host/a.b/pic.tar.jpg?w=1#top");
        assertFalse(image.isEmpty());
        assertEquals("jpg", image.getExtension());
        assertEquals("image/jpeg", image.getMimeType());
        // An address with no dot gives null for both the extension and the MIME type, not an empty
        // string.
        OgImage noDot = new OgImage("http://host/picture");
        assertNull(noDot.getExtension());
        assertNull(noDot.getMimeType());
        // An empty address counts as empty, both when passed directly and when read from an
        // og:image tag with empty content.
        assertTrue(new OgImage("").isEmpty());
        assertTrue(page("<meta property=\"og:image\" content=\"\">").getOpengraph().getOgImage().isEmpty());
        assertEquals("png", page("<meta property=\"og:image\" content=\"http://h/i.png\">")
                .getOpengraph().getOgImage().getExtension());
    }

    @Test
    public void tweetImageIsUserGeneratedOnlyWhenFlagged() {
        String image = "<meta property=\"og:image\" content=\"http://h/i.png\">";
        String flag = "<meta property=\"og:image:user_generated\" content=\"%s\">";
        // The flag is expected to match true regardless of case: TRUE counts, yes does not, and a
        // missing tag means false.
        assertTrue(TweetFetcher.getImageTweet(page(image + String.format(flag, "TRUE"))).isUserGenerated());
        assertFalse(TweetFetcher.getImageTweet(page(image + String.format(flag, "yes"))).isUserGenerated());
        assertFalse(TweetFetcher.getImageTweet(page(image)).isUserGenerated());
        // A PageFetcher with no document yields null rather than throwing.
        assertNull(TweetFetcher.getImageTweet(new PageFetcher()));
        // Only a status address counts as a tweet; a profile address does not.
        assertTrue(TweetFetcher.isTwitter("https://twitter.com/someone/status/1"));
        assertFalse(TweetFetcher.isTwitter("https://twitter.com/someone"));
    }
}
