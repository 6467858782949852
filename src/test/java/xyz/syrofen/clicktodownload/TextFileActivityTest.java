/*
 * Opens TextFileActivity on a file in the cache folder, passed as the selectedFile extra. It
 * checks that the toolbar title shows the file name, that the text view shows the file's content
 * with its non-ASCII letters intact, and that the toolbar's navigation button closes the activity.
 */
package xyz.syrofen.clicktodownload;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextFileActivityTest {

    @Test
    public void showsTheFileAndCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page-1.txt");
        // The text is written as UTF-8 bytes, so the content assertion below also shows that ü and
        // ß are decoded as UTF-8.
        Files.write(file.toPath(), "Grüße aus der Datei".getBytes("UTF-8"));
        TextFileActivity activity = Robolectric.buildActivity(TextFileActivity.class,
                new Intent().putExtra("selectedFile", file)).setup().get();

        assertEquals("page-1.txt", activity.getSupportActionBar().getTitle());
        assertEquals("Grüße aus der Datei", ((TextView) activity.findViewById(R.id.textFileContainer)).getText().toString());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_textfile);
        // Every ImageButton among the toolbar's children is clicked, which reaches the navigation
        // icon without needing an id for it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // isFinishing() turns true once finish() has been called, which is the expected effect of
        // that click.
        assertTrue(activity.isFinishing());
    }
}
