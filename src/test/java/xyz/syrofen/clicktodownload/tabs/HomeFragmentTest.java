/*
 * Exercises the home screen end to end under Robolectric. A local HTTP server on a free port
 * serves pages from an in-memory map, and MainActivity is launched with a launcher or share
 * intent. Each download clicks the button and then waits on the loader's progress dialog before
 * the test looks at toasts, field errors and files in the destination folder. serve() and stop()
 * give every test its own server, and a page must be put into the map before it is requested.
 */
package xyz.syrofen.clicktodownload.tabs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import xyz.syrofen.clicktodownload.MainActivity;
import xyz.syrofen.clicktodownload.ProgressDialogSingleton;
import xyz.syrofen.clicktodownload.R;
import xyz.syrofen.clicktodownload.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * These bytes are served at /img.png and returned by SharedFiles; the tests compare saved
     * files against them.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Maps a request path to a response body; the server's handler reads it on its own thread, and
     * tests fill it before launching or downloading.
     */
    private final Map<String, byte[]> pages = new HashMap<>();
    private HttpServer server;
    private String base;
    /**
     * Kept so that a test can recreate the same activity, as sharedTextIsSavedUnderItsTitle does.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The lookup uses only the path, so any query string is ignored, and a path not in the
            // map gets a 404.
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, which suits the 404; a 200
            // announces the exact length up front.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // close() completes the exchange, so the client is not left waiting for more of the
            // response.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        pages.put("/img.png", PNG);
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private void page(String path, String head, String body) {
        // getBytes() uses the platform charset; the pages in these tests are ASCII, so the bytes
        // are the same under any common charset.
        pages.put(path, ("<html><head>" + head + "</head><body>" + body + "</body></html>").getBytes());
    }

    /**
     * Concatenating the boolean writes true or false, the two values TweetFetcher is tested
     * against.
     */
    private String ogImage(boolean userGenerated) {
        return "<meta property=\"og:image\" content=\"" + base + "/img.png\">"
                + "<meta property=\"og:image:user_generated\" content=\"" + userGenerated + "\">";
    }

    /**
     * Each launch replaces controller and activity, so every helper afterwards works on the newest
     * activity, and the wait makes sure the initial load has ended.
     */
    private void launch(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        StartApp.waitForLoader(activity);
    }

    private void launch() throws InterruptedException {
        launch(StartApp.intent(null));
    }

    private void share(String text) throws InterruptedException {
        launch(StartApp.intent(text));
    }

    /**
     * Types into the address field, clicks download, then blocks until the loader's dialog is
     * gone, so the files are written before any assertion runs.
     */
    private void download(String address) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.web_address)).setText(address);
        activity.findViewById(R.id.download_btn).performClick();
        StartApp.waitForLoader(activity);
    }

    // the files in the destination folder whose names match, oldest first
    private List<File> saved(String pattern) {
        List<File> files = new ArrayList<>();
        // The pattern must match the whole name, because String.matches anchors at both ends.
        for (File file : new File(text(R.id.destinationfolderEditText)).listFiles()) {
            if (file.getName().matches(pattern)) {
                files.add(file);
            }
        }
        // File's natural order compares path names, so this orders files by name, not by
        // modification time.
        Collections.sort(files);
        return files;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void launchShowsHomeScreen() throws InterruptedException {
        launch();
        assertNotNull(activity.findViewById(R.id.input_layout_web_address));
        assertNotNull(activity.findViewById(R.id.donationTextView));
        // endsWith allows for an icon before each label; the next line expects that no raw {faw-
        // icon code is left in any button text.
        assertTrue(text(R.id.download_btn).endsWith("DOWNLOAD"));
        assertTrue(text(R.id.clean_btn).endsWith("CLEAN"));
        assertTrue(text(R.id.donation_btn).endsWith("DONATION"));
        assertFalse((text(R.id.download_btn) + text(R.id.clean_btn) + text(R.id.donation_btn)).contains("{faw-"));
        // Defaults on first launch: text saving is on and the destination folder ends in Download.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_text)).isChecked());
        assertTrue(text(R.id.destinationfolderEditText).endsWith("Download"));
    }

    @Test
    public void downloadSavesTextAndImageOfEachAddress() throws Exception {
        page("/one.html", ogImage(false), "<p>First page text</p>");
        page("/two.html", "", "<p>Second page text</p>");
        launch();
        // The address sits inside other words, which checks that it is found in free text; the
        // saved names are the host plus a number, one PNG taken from og:image and one txt.
        download("look at " + base + "/one.html");
        assertEquals(1, saved("127\\.0\\.0\\.1-\\d+\\.png").size());
        assertTrue(read(saved("127\\.0\\.0\\.1-\\d+\\.txt").get(0)).contains("First page text"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.download_completed)));

        // two.html has no og:image, so only a txt is added, for 3 files in all; in name order the
        // second txt belongs to two.html.
        download(base + "/two.html");
        assertEquals(3, saved(".*").size());
        assertTrue(read(saved(".*txt").get(1)).contains("Second page text"));
    }

    @Test
    public void downloadChecksSelectionAddressAndPage() throws Exception {
        page("/empty.html", "", "");
        launch();
        // Text with no address sets an error on the input layout instead of starting a download.
        download("no address here");
        TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.input_layout_web_address);
        assertEquals(string(R.string.error_web_address_noturl), layout.getError());

        // A page with neither text nor og:image shows both error toasts and writes nothing.
        download(base + "/empty.html");
        assertTrue(ShadowToast.showedToast(string(R.string.error_emptywebsite)));
        assertTrue(ShadowToast.showedToast(string(R.string.error_noimage)));
        assertEquals(0, saved(".*").size());

        // With the server stopped the request fails; the test only checks that the progress dialog
        // is dismissed even on that failure.
        server.stop(0);
        download(base + "/empty.html");
        assertFalse(ProgressDialogSingleton.getProgressDialog(activity).isShowing());

        // Both switches start checked, so these clicks turn off image and text, and a download
        // with nothing selected only shows the no-selection toast.
        activity.findViewById(R.id.switch_image).performClick();
        activity.findViewById(R.id.switch_text).performClick();
        download(base + "/empty.html");
        assertEquals(string(R.string.error_noselection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tweetSavesTitleAndOnlyUserGeneratedImage() throws Exception {
        // The paths begin with /twitter.com/, so the full address contains
        // twitter.com/someone/status/N and is treated as a tweet even though the host is
        // 127.0.0.1.
        page("/twitter.com/someone/status/1", "<title>A tweet</title>" + ogImage(true), "<p>page</p>");
        page("/twitter.com/someone/status/2", "<title>Other</title>" + ogImage(false), "<p>page</p>");
        share(base + "/twitter.com/someone/status/1");
        // A tweet is saved as tweet-N: its image only when it is flagged user-generated, and its
        // text is the page title alone, not the body.
        assertEquals(1, saved("tweet-\\d+\\.png").size());
        assertEquals("A tweet", read(saved("tweet-\\d+\\.txt").get(0)));

        // This image is not user-generated, so only a txt is added, for 3 files in all, and the
        // no-image toast comes last.
        download(base + "/twitter.com/someone/status/2");
        assertEquals(3, saved(".*").size());
        assertEquals(string(R.string.error_noimage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextIsSavedUnderItsTitle() throws Exception {
        // Shared text with no address is saved as it is, under a slug of its first 15 characters,
        // a UUID and a number.
        share("Hello shared words");
        assertEquals("Hello shared words", read(saved("hello-shared-wo-[-0-9a-f]{36}-\\d+\\.txt").get(0)));

        // Recreating the activity must not handle the share intent again, so the folder still
        // holds a single file.
        controller.recreate();
        activity = controller.get();
        StartApp.waitForLoader(activity);
        assertEquals(1, saved(".*").size());
    }

    @Test
    public void sharedFileIsSaved() throws Exception {
        Robolectric.setupContentProvider(SharedFiles.class, "shared");
        launch(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://shared/picture")));
        // A shared stream is expected to be copied byte for byte into a file named cd-N.png.
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(saved("cd-\\d+\\.png").get(0).toPath())));
    }

    @Test
    public void buttonsCleanChooseFolderAndDonate() throws Exception {
        launch();
        // The address error is raised first, so the clean button can be seen clearing it together
        // with the text.
        download("no address here");
        activity.findViewById(R.id.clean_btn).performClick();
        assertEquals("", text(R.id.web_address));
        assertTrue(TextUtils.isEmpty(((TextInputLayout) activity.findViewById(R.id.input_layout_web_address)).getError()));

        activity.findViewById(R.id.opendestination_btn).performClick();
        // The folder button opens the directory chooser, whose config is checked through its
        // toString for the app name as the new folder name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(chooser.getParcelableExtra(DirectoryChooserActivity.EXTRA_CONFIG).toString()
                .contains("newDirectoryName=" + string(R.string.app_name)));
        // The chooser is started from that intent, and then its folder result is delivered back to
        // MainActivity as if the user had picked /chosen.
        Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup();
        shadowOf(activity).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, "/chosen"));
        assertEquals("/chosen", text(R.id.destinationfolderEditText));

        // The image switch is turned off here so the relaunch below can show that the switch state
        // is kept.
        activity.findViewById(R.id.switch_image).performClick();
        // Donation opens the donation_url string through an ACTION_VIEW intent.
        activity.findViewById(R.id.donation_btn).performClick();
        Intent donation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donation.getAction());
        assertEquals(string(R.string.donation_url), donation.getDataString());

        // A fresh launch shows the chosen folder and the switch states again, so they are stored
        // beyond the life of one activity.
        launch();
        assertEquals("/chosen", text(R.id.destinationfolderEditText));
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_image)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_text)).isChecked());
    }

    /**
     * A content provider that shares one PNG file, as another app's share does.
     */
    public static class SharedFiles extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                File file = File.createTempFile("shared", ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(PNG);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may throw only FileNotFoundException, so a failed write is rethrown as
                // one carrying the same message.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            // Reports image/png for every Uri.
            return "image/png";
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded successfully.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only openFile and getType serve the share; query, insert, delete and update just
            // return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
