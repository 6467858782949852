package xyz.syrofen.clicktodownload;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * a Loader to asynchronously load a PageFetcher
 * with Document and Open Graph Infos
 * (in background)
 */
public class DocumentLoader extends AsyncTaskLoader<PageFetcher> {

    // The "url" which should be loaded
    private String url;

    /*
    Constructor, which needs the Context and
    the "url" which should be loaded
     */
    public DocumentLoader(Context context, String url) {
        super(context);
        this.url = url;
    }

    /*
    Override the loadInBackground method, to get the result as PageFetcher object
     */
    @Override
    public PageFetcher loadInBackground() {

        /*
        wrap inside try-catch-block, any error leads to a null result
         */
        try {
            // create the PageFetcher object, which should be returned
            PageFetcher pageFetcher = new PageFetcher();


            // make a connection with the user agent of Chrome-15 and get the html-document
            Document doc = Jsoup
                    .connect(url)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/15.0.874.120 Safari/535.2")
                    .get();

            // add document to pageFetcher
            pageFetcher.setDocument(doc);

            // get the open graph object from the html-document
            OpenGraph og = new OpenGraph(doc);
            // The loader does not check this for null; any exception from here on is caught below
            // and turns the whole result into null.
            OgImage ogImage = og.getOgImage();
            // check if ogImage exists
            if (!ogImage.isEmpty()) {
                // get image inputStream and set ogImage object
                InputStream in = null;
                // A failed image download is only logged. The page and Open Graph data are still
                // returned, just without a bitmap.
                try {
                    in = new URL(ogImage.getUrlString()).openStream();
                    // decodeStream returns null when the bytes are not a decodable image, so
                    // imageContent stays null and getImageContent() later returns null.
                    ogImage.setImageContent(BitmapFactory.decodeStream(in));
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    // in is still null if openStream threw. An IOException from close() reaches
                    // the outer catch and makes the whole result null.
                    if (in != null) {
                        in.close();
                    }
                }
                // set ogImage again in og
                og.setOgImage(ogImage);
            }
            // set open graph into pageFetcher
            pageFetcher.setOpengraph(og);

            // return pageFetcher
            return pageFetcher;

        } catch (Exception e) {
            /*
            If exception has happen, show stacktrace and return null
             */
            e.printStackTrace();
        }

        // return null if exception has happen
        return null;
    }
}
