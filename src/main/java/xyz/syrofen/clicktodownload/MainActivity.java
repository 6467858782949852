/*
 * Hosts the app's only screen. On first creation it puts a HomeFragment into the activity's
 * content view, and all input handling, loading and saving happen inside that fragment.
 */
package xyz.syrofen.clicktodownload;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import xyz.syrofen.clicktodownload.tabs.HomeFragment;

/**
 * Starts the app: shows the HomeFragment, which handles the launcher's and a share's intent
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // add the fragment only once, a recreated activity gets it back from the saved state
        if (savedInstanceState == null) {
            // android.R.id.content is the activity's root content view, so the fragment fills the
            // window without a layout file of its own.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HomeFragment())
                    .commit();
        }
    }
}
