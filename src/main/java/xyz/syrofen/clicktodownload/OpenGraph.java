/*
 * Wraps the og:image read from a jsoup Document when the object is built; callers reach it through
 * getOgImage, and setOgImage replaces it.
 */
package xyz.syrofen.clicktodownload;

import org.jsoup.nodes.Document;

/**
 * the Open Graph information of a html-document
 */
public class OpenGraph {

    // the og:image of the document, empty if the document has none
    private OgImage ogImage;

    public OpenGraph(Document doc) {
        this.ogImage = new OgImage(doc);
    }

    public OgImage getOgImage() {
        return ogImage;
    }

    public void setOgImage(OgImage ogImage) {
        this.ogImage = ogImage;
    }
}
