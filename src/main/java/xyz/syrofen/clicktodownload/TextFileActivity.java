/*
 * Shows the text file passed in the launching intent's "selectedFile" extra in a scrollable
 * TextView, titled with the file's name, and closes when the toolbar's back arrow is tapped.
 */
package xyz.syrofen.clicktodownload;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import xyz.syrofen.clicktodownload.utils.FileUtils;

public class TextFileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_textfile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_textfile);
        setSupportActionBar(toolbar);

        // setSupportActionBar above must run first, so that getSupportActionBar returns this
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // close activity when the back arrow of the toolbar is clicked
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The intent must carry a File under "selectedFile"; without extras or that key, this line
        // or getName below fails.
        File selectedFile = (File) getIntent().getExtras().get("selectedFile");

        getSupportActionBar().setTitle(selectedFile.getName());
        // fill textfile with content
        TextView txtDetails = (TextView) findViewById(R.id.textFileContainer);
        txtDetails.setText(FileUtils.readTextFile(selectedFile));
        // Lets the TextView scroll content longer than its own height.
        txtDetails.setMovementMethod(new ScrollingMovementMethod());


    }
}
