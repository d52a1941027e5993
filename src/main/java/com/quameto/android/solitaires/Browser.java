/*
 * Shows a help page in a WebView, with a toolbar Up button and a spinner dialog while loading. The
 * "url" intent extra picks the path: addresses starting with "http" are downloaded on a background
 * task into the private file "temp.html" and then loaded from the files directory, while other
 * addresses are loaded directly. The shared field message carries any download error from the
 * background task to onPostExecute, where a non-empty value shows error dialog 401 instead of the
 * page. Links other than file URLs are handed to outside apps.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Browser extends AppCompatActivity {
    private WebView web;
    private Context _ctx;
    private ProgressDialog pDialog;
    private String message = "";
    private Intent intent;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history and only leaves the activity once there
        // is no earlier page.
        WebView web = findViewById(R.id.view);
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.help);
        intent = getIntent();

        Log.d("Browser", "onCreate");

        // String resource id of the title, 0 if not present
        int resId = intent.getIntExtra("title", 0);
        if (resId != 0) {
            setTitle(getString(resId));
        }

        Toolbar navigationToolbar = findViewById(R.id.solitaireToolbar);

        setSupportActionBar(navigationToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The spinner is shown at once so the user sees progress before onResume starts loading;
        // onCreateDialog returns null for id 400 once pDialog exists.
        if (pDialog == null) {
            showDialog(400);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onResume() {
        super.onResume();
        _ctx = this;
        web = findViewById(R.id.view);

        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The client is replaced on every resume; the page-finished callback is what hides the
        // spinner for both direct and downloaded pages.
        web.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // File URLs, including the downloaded temp page, stay inside the WebView. Any
                // other link goes to an outside app through ACTION_VIEW, and returning true stops
                // the WebView loading it itself.
                if (url.contains("file:"))
                    return false;

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(CardGameApplication.getAppContext(), R.string.noApplication,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
            }
        });

        final String address = intent.getStringExtra("url");
        // Without an address there is nothing to show, so the activity closes instead of showing
        // an empty page.
        if (address == null || address.isEmpty()) {
            finish();
            return;
        }

        // The "http" prefix also matches "https"; the downloader casts the connection to
        // HttpsURLConnection.
        if (address.startsWith("http")) {
            new DownloadFileFromURL().execute(address);
        } else {
            web.loadUrl(address);
        }

        web.setBackgroundColor(0);
        web.getSettings().setLightTouchEnabled(true);
        if (!web.hasFocus()) web.requestFocus();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 400: // progress spinner
                if (pDialog != null)
                    return null;
                // Activity keeps this dialog per id, so later showDialog(400) calls reuse the same
                // spinner instead of calling here again.
                pDialog = new ProgressDialog(this, R.style.TransparentDialogTheme);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.setIndeterminate(true);
                return pDialog;
            case 401: // error message
                // The text comes from message when the dialog is first built, so message must be
                // set before showDialog(401) is called.
                AlertDialog.Builder ad = new MyAlertDialogBuilder(Browser.this, null);
                ad.setTitle(R.string.error);
                ad.setMessage(message);

                ad.setPositiveButton(R.string.okBut, null);

                return ad.create();
        }
        return super.onCreateDialog(id);

    }

    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any earlier download in the app's files directory so a failed fetch cannot
            // show stale content.
            _ctx.deleteFile("temp.html");
            showDialog(400);
        }

        @Override
        protected String doInBackground(String... f_url) {
            final byte[] data = new byte [4096];
            // The lambda gets a timeout value and returns the Throwable from its attempt, or null
            // on success.
            AdWhirlUtil.doWithProgressiveTimeoutAttempts(timeout -> {
                Throwable error = null;
                // Reset at the start of each attempt, so only the error from the last attempt is
                // left for onPostExecute.
                message = "";
                HttpsURLConnection connection = null;
                FileOutputStream output = null;
                // Tags this thread's sockets so TrafficStats can account their traffic under this
                // tag.
                TrafficStats.setThreadStatsTag(1815593736);

                try {
                    File outFile = new File("temp.html");
                    if (outFile.exists())
                        outFile.delete();

                    output = _ctx.openFileOutput("temp.html", MODE_PRIVATE);

                    URL url = new URL(f_url[0]);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setHostnameVerifier((s, sslSession) -> {
                        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                        return hv.verify("help.cardserver.example", sslSession);
                    });
                    connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());


                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // Any status other than 200 counts as failure; appending the response message
                    // makes message non-empty, which is what onPostExecute checks.
                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        String msg = "Unexpected server response: " + responseCode;
                        Utils.handleError(Browser.this, null, TAG, msg);
                        message = message + connection.getResponseMessage();
                        error = new Exception(msg + " " + message);
                        return error;
                    }

                    int lenghtOfFile = connection.getContentLength();

                    InputStream input = connection.getInputStream();
                    long total = 0;
                    int count = 0;
                    int progress = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percent done from bytes read so far, e.g. 4096 of an 8192-byte body
                        // gives 4096*100/8192 = 50.
                        progress = (int) ((total * 100) / lenghtOfFile);
                        // publishing the progress....
                        publishProgress("" + progress);
                        output.write(data, 0, count);
                    }

                    // closing streams
                    output.flush();
                    output.close();
                    input.close();
                } catch (Throwable t) {
                    message = message + t.getLocalizedMessage();
                    error = t;
                } finally {
                    // Closes again on every path, so the file is released even when an exception
                    // skipped the normal close above.
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (connection != null)
                        connection.disconnect();
                }
                return error;
            });
            // The result is always null; success or failure is signalled only through message.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread after the background work; an error hides the spinner here
            // because no page load will follow to fire onPageFinished.
            if (!message.isEmpty()) {
                dismissProgressDialog();
                message += "\n" + getString(R.string.helpAtConnectionError);
                try {
                    showDialog(401);
                } catch (Exception e) {
                    // showDialog can throw, for example when the activity is no longer in a state
                    // to show dialogs, so the failure is reported as non-fatal instead of
                    // crashing.
                    AdWhirlUtil.NonFatalError.collectReport(e);
                }
            } else {
                web.loadUrl("file://" + _ctx.getFilesDir() + "/temp.html");
            }
        }
    }

    private static final String TAG = "Browser";

    private void dismissProgressDialog() {
        // Failures while dismissing are reported rather than thrown, so a page finishing late
        // cannot crash the activity.
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport("dismissProgressDialog failed", throwable);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the error text across recreation so a restored error dialog shows the same
        // message.
        outState.putString("message", message);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Assigned before the super call, which restores managed dialogs and may rebuild dialog
        // 401 from message.
        message = savedInstanceState.getString("message");
        super.onRestoreInstanceState(savedInstanceState);
    }
}
