package xyz.syrofen.clicktodownload;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * a Singleton for the Status Download Dialog
 */
public class ProgressDialogSingleton {

    private ProgressDialogSingleton() {
    }

    private static ProgressDialog dialog;

    /*
    Returns a ProgressDialog Object, if it were no one instantiated, so instantiate ProgressDialog with Context and return it.
     */
    public static ProgressDialog getProgressDialog(Context context) {
        // The dialog is built once with the first context passed in. Later calls ignore their
        // context and return that same dialog.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setMessage("Download ...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        return dialog;
    }
}
