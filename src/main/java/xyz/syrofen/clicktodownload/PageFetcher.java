package xyz.syrofen.clicktodownload;

import org.jsoup.nodes.Document;

/**
 * POJO class
 * stores the document and the opengraph object
 */
public class PageFetcher {

    /**
     * Both fields stay null until set. DocumentLoader sets the document first and the Open Graph
     * data after the image fetch.
     */
    private Document document;
    private OpenGraph opengraph;

    // get document
    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    // get open graph
    public OpenGraph getOpengraph() {
        return opengraph;
    }

    public void setOpengraph(OpenGraph opengraph) {
        this.opengraph = opengraph;
    }
}
