/*
 * Drives a download screen whose input is either an address typed by the user or an intent shared
 * from another app, and both go through handleAction. Text with no URL is saved directly as a text
 * file. A URL is stored in url and loader 0 is restarted, so a DocumentLoader fetches the page in
 * the background while a progress dialog shows. onLoadFinished then saves the page's plain text
 * and/or its Open Graph image, depending on the two switches. The switch states and the
 * destination folder persist in SharedPreferences named after the app-name string, and every write
 * goes through savefile into defaultFolder.
 */
package xyz.syrofen.clicktodownload.tabs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsTextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.jsoup.nodes.Document;

import xyz.syrofen.clicktodownload.DocumentLoader;
import xyz.syrofen.clicktodownload.OgImage;
import xyz.syrofen.clicktodownload.PageFetcher;
import xyz.syrofen.clicktodownload.PlainTextParser;
import xyz.syrofen.clicktodownload.ProgressDialogSingleton;
import xyz.syrofen.clicktodownload.R;
import xyz.syrofen.clicktodownload.TweetFetcher;
import xyz.syrofen.clicktodownload.UrlUtility;

public class HomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<PageFetcher>, CompoundButton.OnCheckedChangeListener {

    /**
     * Request code given to startActivityForResult for the directory chooser and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_DIRECTORY = 0;

    /**
     * Directory that savefile writes into; it is loaded from preferences in onViewCreated and
     * replaced only by a directory chooser result.
     */
    private String defaultFolder;
    /**
     * Address handed to the loader; handleAction sets it, onCreateLoader reads it, and
     * onLoadFinished uses it for the Twitter check and the domain-based file title.
     */
    private String url;
    private TextInputLayout inputLayoutWebAddress;
    /**
     * Mirrors the image switch; together with downloadText it decides which parts onLoadFinished
     * saves, and the download button refuses to start when both are false.
     */
    private boolean downloadImage = true;
    private boolean downloadText = true;
    private PageFetcher pageFetcher;
    private SwitchCompat switch_image;
    private SwitchCompat switch_text;
    /**
     * Used both as the SharedPreferences file name and as the new-directory name offered by the
     * chooser; it is empty until onViewCreated reads the string resource.
     */
    private String appName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IconicsTextView donationTextView = view.findViewById(R.id.donationTextView);
        // The donation text is stored as HTML in resources and rendered as styled text.
        donationTextView.setText(Html.fromHtml(getResources().getString(R.string.donationText)));

        appName = getResources().getString(R.string.app_name);

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(appName,Context.MODE_PRIVATE);

        inputLayoutWebAddress = view.findViewById(R.id.input_layout_web_address);

        switch_image = view.findViewById(R.id.switch_image);
        switch_image.setOnCheckedChangeListener(this);
        // The listener is attached before the saved value is applied, and the layout's own checked
        // state is the default when no value was saved.
        switch_image.setChecked(sharedPrefs.getBoolean("downloadImage",switch_image.isChecked()));

        // Copied explicitly because setChecked fires onCheckedChanged only when the value actually
        // changes, so an unchanged state would otherwise never reach the field.
        downloadImage = switch_image.isChecked();

        switch_text = view.findViewById(R.id.switch_text);
        switch_text.setOnCheckedChangeListener(this);
        switch_text.setChecked(sharedPrefs.getBoolean("downloadText", switch_text.isChecked()));

        downloadText = switch_text.isChecked();

		// Falls back to the public Downloads directory path when no folder has been chosen yet.
		defaultFolder = sharedPrefs.getString("defaultFolder"
				, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
	
		EditText destinationfolderEditText = view.findViewById(R.id.destinationfolderEditText);
		// Display only; defaultFolder changes through the directory chooser result, not through
		// edits to this field.
		destinationfolderEditText.setText(defaultFolder);

        IconicsButton cleanBtn = view.findViewById(R.id.clean_btn);
        // The brace token is an Iconics icon placeholder that is drawn before the upper-cased
        // label.
        cleanBtn.setText("{faw-eraser} " + getResources().getString(R.string.clean).toUpperCase());
        cleanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText webaddress = getView().findViewById(R.id.web_address);
                webaddress.setText("");
                // Clears any earlier invalid-address error along with the text.
                inputLayoutWebAddress.setError("");
            }
        });

        IconicsButton downloadBtn = view.findViewById(R.id.download_btn);
        downloadBtn.setText("{faw-download} " + getResources().getString(R.string.download).toUpperCase());
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both switches off nothing would be saved, so only a toast is shown and no
                // fetch starts.
                if (downloadText == false && downloadImage == false) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_noselection), Toast.LENGTH_LONG).show();
                } else {
                    EditText webaddress = getView().findViewById(R.id.web_address);
                    String webaddressString = webaddress.getText().toString();
                    // The address must be non-empty and recognised by UrlUtility.isUrl; otherwise
                    // the input layout shows an error instead of starting a download.
                    if (webaddressString != null && !webaddressString.isEmpty() && UrlUtility.isUrl(webaddressString)) {
                        // Builds the same kind of intent another app sends when it shares text, so
                        // a typed address takes the same path through handleAction as shared text.
                        Intent myAppIntent = new Intent();
                        myAppIntent.setType("text/plain");
                        myAppIntent.putExtra(Intent.EXTRA_TEXT, webaddressString);
                        myAppIntent.setAction(Intent.ACTION_SEND);
                        handleAction(myAppIntent);
                        inputLayoutWebAddress.setError("");
                    } else {
                        inputLayoutWebAddress.setError(getResources().getString(R.string.error_web_address_noturl));
                    }
                }
            }
        });

        Button opendestinationBtn = view.findViewById(R.id.opendestination_btn);
        opendestinationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent chooserIntent = new Intent(getActivity(), DirectoryChooserActivity.class);
                chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG,
                        DirectoryChooserConfig.builder().newDirectoryName(appName).build());
                startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
            }
        });

        Button donationBtn = view.findViewById(R.id.donation_btn);
        donationBtn.setText("{faw-euro} " + getResources().getString(R.string.donation).toUpperCase());
        donationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(getResources().getString(R.string.donation_url))));
            }
        });

        // The launching intent is handled only when the view is first created, not again when it
        // is restored. A plain launcher start (ACTION_MAIN) is ignored inside handleAction.
        if (savedInstanceState == null) {
            handleAction(getActivity().getIntent());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Check which request it is that we're responding to
        if (requestCode == REQUEST_DIRECTORY) {
            // Make sure a directory was selected
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                // The chosen path replaces the destination, is shown in the field and is persisted
                // so it survives restarts; commit writes before returning.
                defaultFolder = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                EditText destinationfolderEditText = getView().findViewById(R.id.destinationfolderEditText);
                destinationfolderEditText.setText(defaultFolder);

                SharedPreferences sharedPrefs = getSharedPreferences(appName,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("defaultFolder", defaultFolder);
                editor.commit();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each toggle writes through its own editor, and the switch on the view id picks which
        // field and preference key change.
        SharedPreferences sharedPrefs = getSharedPreferences(appName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        switch (buttonView.getId()) {

            case R.id.switch_image:
                downloadImage = isChecked;
                editor.putBoolean("downloadImage", isChecked);
                break;
            case R.id.switch_text:
                downloadText = isChecked;
                editor.putBoolean("downloadText", isChecked);
                break;
        }

        editor.commit();
    }

    /**
     * Routes one incoming intent. For text/plain, UrlUtility.getUrl searches the text for a URL:
     * none found saves the text itself as a file, while a URL starts the page loader. For any
     * other type the EXTRA_STREAM uri is read and saved. A plain launcher start (ACTION_MAIN) does
     * nothing.
     */
    public void handleAction(Intent it) {

        if(!it.getAction().equals(Intent.ACTION_MAIN)){
            InputStream is = null;
            String receivedType = it.getType();
            String receivedText = it.getStringExtra(Intent.EXTRA_TEXT);

            if(receivedType.equals("text/plain")){
                try {
                    URL receivedUrl = UrlUtility.getUrl(receivedText);
                    if (receivedUrl == null){
                        is = UrlUtility.getInputStreamFromText(receivedText);
                        // The file title comes from UrlUtility.getSeoUriFromText applied to the
                        // shared text with argument 15.
                        savefile(is, receivedType, UrlUtility.getSeoUriFromText(receivedText, 15), null);
                    } else {
                        // url must be set before restartLoader, because onCreateLoader reads it.
                        // Restarting id 0 creates a new loader for each new url.
                        url = receivedUrl.toString();
                        getLoaderManager().restartLoader(0, null, this);
                    }
                } catch (Exception e) {
                    // Any failure while extracting or saving is only printed, so nothing is saved
                    // and no dialog is shown.
                    e.printStackTrace();
                }
            } else {
                Uri receivedUri = it.getParcelableExtra(Intent.EXTRA_STREAM);

                if(receivedUri.toString().startsWith("content://")){
                    try {
                        ContentResolver cR = getActivity().getContentResolver();
                        // The resolver's type replaces the intent's type and then decides the file
                        // extension; a null type also makes savefile return.
                        receivedType = cR.getType(receivedUri);
                        is = cR.openInputStream(receivedUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                savefile(is,receivedType, null, null);
            }
        }
    }

    @Override
    public Loader<PageFetcher> onCreateLoader(int id, Bundle args) {
        // Create the loader for the current url and start it right away
        DocumentLoader loader = new DocumentLoader(getActivity(), url);
        // forceLoad starts the new loader's work at once, and the dialog shown here is hidden at
        // the end of onLoadFinished.
        loader.forceLoad();
        ProgressDialogSingleton.getProgressDialog(getActivity()).show();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<PageFetcher> loader, PageFetcher pageFetcher) {
        this.pageFetcher = pageFetcher;
        InputStream is = null;
        String receivedText =  "";

        try {
            // pageFetcher is null when the page could not be fetched
            Document document = pageFetcher.getDocument();
            // Twitter pages save the tweet text under the title tweet; the image is saved only
            // when TweetFetcher.getImageTweet returns an image marked as user-generated.
            if(TweetFetcher.isTwitter(url)){
                if(downloadText){
                    receivedText = TweetFetcher.getTweet(document);
                    is = UrlUtility.getInputStreamFromText(receivedText);
                    savefile(is, "text/plain", "tweet", null);
                }
                if(downloadImage) {
                    OgImage ogImage = TweetFetcher.getImageTweet(pageFetcher);
                    if(ogImage == null || !ogImage.isUserGenerated()){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_noimage), Toast.LENGTH_LONG).show();
                    } else {
                        // The saved bytes come from the page's Open Graph image content; a null
                        // result saves nothing and shows no message.
                        OgImage savedImage = pageFetcher.getOpengraph().getOgImage().getImageContent();
                        if (savedImage != null) {
                            savefile(savedImage.getInputStream(), savedImage.getMimeType(), "tweet", savedImage.getExtension());
                        }
                    }
                }
            } else {

                if(downloadText){
                    // Non-Twitter pages are reduced to plain text; empty text gives a toast
                    // instead of an empty file, and the file title is the page's domain.
                    String textResult = PlainTextParser.html2PlainText(document);
                    if(!textResult.isEmpty()) {
                        is = UrlUtility.getInputStreamFromText(textResult);
                        savefile(is, "text/plain", UrlUtility.getDomain(url), null);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_emptywebsite), Toast.LENGTH_LONG).show();
                    }
                }

                if(downloadImage){
                    // A missing or empty Open Graph image gives a toast instead of a save.
                    if(pageFetcher.getOpengraph().getOgImage() == null || pageFetcher.getOpengraph().getOgImage().isEmpty()){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_noimage), Toast.LENGTH_LONG).show();
                    } else {
                        OgImage savedImage = pageFetcher.getOpengraph().getOgImage().getImageContent();
                        if(savedImage != null){
                            savefile(savedImage.getInputStream(), savedImage.getMimeType(), UrlUtility.getDomain(url), savedImage.getExtension());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception at any step skips every save after it in this callback; the trace is
            // only printed.
            e.printStackTrace();
        }

        // Placed after the try block, so the dialog is hidden whether or not a save threw.
        ProgressDialogSingleton.getProgressDialog(getActivity()).hide();
    }

    @Override
    public void onLoaderReset(Loader<PageFetcher> arg0) {
    }

    /**
     * Copies the stream into defaultFolder under title-millis.extension. For example, title
     * example.com, a clock value of 12345 and type text/plain give
     * defaultFolder/example.com-12345.txt. A null title becomes cd, and a null extension is looked
     * up from the MIME type.
     */
    public void savefile(InputStream is, String mimeType, String title, String extension){

        // A null stream or type writes nothing and shows no toast.
        if(is == null || mimeType == null){
            return;
        }

        if(title == null){
            title = "cd";
        }

        if(extension == null){
            // Maps the MIME type to a file extension, for example text/plain gives txt.
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }

        String destinationFilename = defaultFolder + "/" + title + "-" + System.currentTimeMillis() + "." + extension;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try
        {
            bis = new BufferedInputStream(is);
            // The stream is opened in append mode, so an existing file with the same name would be
            // extended rather than overwritten.
            bos = new BufferedOutputStream(new FileOutputStream(destinationFilename, true));
            byte[] buf = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            int len = bis.read(buf);
            while(len != -1)
            {
                bos.write(buf, 0, len);
                len = bis.read(buf);
            }

            // The toast is reached only after the whole copy succeeds; an IOException skips it
            // silently.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_completed) + ": " + destinationFilename, Toast.LENGTH_LONG).show();
        }
        catch (IOException e) {}
        finally
        {
            try
            {
                // Input is closed before output, and closing the buffered output flushes its
                // remaining bytes to the file.
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Delegates to the host activity, so it needs the fragment to be attached.
     */
    private SharedPreferences getSharedPreferences(String name, int mode) {
        return getActivity().getSharedPreferences(name, mode);
    }

    /**
     * Also needs an attached fragment, since it goes through getActivity.
     */
    private Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }
}
