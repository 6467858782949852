/*
 * Turns a jsoup document into readable text by serialising it back with html() and passing that
 * markup to Jericho's renderer.
 */
package xyz.syrofen.clicktodownload;

import net.htmlparser.jericho.Source;

import org.jsoup.nodes.Document;

/**
 * extracts the plain text from a html-document
 */
public class PlainTextParser {

    /*
    Return the text of the document as Jericho's renderer shows it
     */
    public static String html2PlainText(Document doc) {
        return new Source(doc.html()).getRenderer().toString();
    }
}
