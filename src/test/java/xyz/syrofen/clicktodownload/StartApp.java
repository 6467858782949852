/*
 * Drives the whole app from one test method and reports what it sees on standard output instead of
 * asserting. HomeFragmentTest also reuses its intent and waitForLoader helpers. The steps must run
 * in order: set up the activity, pump the main looper until loading ends, and only then read
 * toasts and the saved files.
 */
package xyz.syrofen.clicktodownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: MainActivity gets the launcher's intent or, given
 * -Dshare=TEXT, the ACTION_SEND text/plain intent that a share produces. It waits for the loader,
 * then prints the toasts shown and each file in the destination folder.
 * Not part of the default test run: mvn -B test -Dtest=StartApp [-Dshare=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        // setup() takes the activity through create, start and resume to visible, so the fragment
        // is attached and its loader has started before the wait begins.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent(System.getProperty("share")))
                .setup().get();
        waitForLoader(activity);

        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Each toast's text is read by reflection from the text field of its Robolectric
            // shadow.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        EditText folder = (EditText) activity.findViewById(R.id.destinationfolderEditText);
        System.out.println("destination folder: " + folder.getText());
        // The destination folder must exist here, because listFiles() returns null for a missing
        // folder and the loop would then throw.
        for (File file : new File(folder.getText().toString()).listFiles()) {
            System.out.println("saved: " + file.getPath() + " (" + file.length() + " bytes)");
        }
    }

    /*
    The launcher's intent, or given text the ACTION_SEND text/plain intent that a share of it produces
     */
    public static Intent intent(String share) {
        // Without a -Dshare property the share argument is null, which means a plain launch.
        if (share == null) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // The text travels in EXTRA_TEXT, as it does when another app shares plain text.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
    }

    /*
    The loader runs on its own thread and shows the progress dialog until onLoadFinished hides it:
    run the main looper until then, or until a deadline passes.
     */
    public static void waitForLoader(Activity activity) throws InterruptedException {
        // The loop below ends only when this dialog stops showing, so it has to be the same dialog
        // the loader shows and hides.
        ProgressDialog dialog = ProgressDialogSingleton.getProgressDialog(activity);
        // 30000 ms caps the wait at 30 seconds; after that the method returns even if the dialog
        // still shows, and the caller sees whatever state was reached.
        long deadline = System.currentTimeMillis() + 30000;
        // do-while idles the looper at least once, so work posted before the dialog appears still
        // runs even if isShowing is false on entry.
        do {
            // idle() runs every task queued on the main looper; this is how results posted from
            // the loader's thread get delivered in the test.
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms pause gives the loader thread time to progress between idles instead of
            // spinning.
            Thread.sleep(20);
        } while (dialog.isShowing() && System.currentTimeMillis() < deadline);
    }
}
