/*
 * Hosts the institute's web app in a WebView. On start it checks connectivity, starts the Play
 * Store version loader with itself as listener, and reads the saved registration from SQLite. With
 * a saved row it subscribes to messaging topics and loads the institute URL, or a page named by a
 * notification; without one it sends the user to registration. current_url is updated as each page
 * starts loading and drives the Back button. Page script reaches native dialogs, sharing and
 * navigation through the WebAppHtmlInterface bridge, which is exposed as "Android".
 */
package com.ixrinor.yes_institute;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ixrinor.yes_institute.service.GooglePlayStoreAppVersionNameLoader;
import com.ixrinor.yes_institute.service.WSCallerVersionListener;
import com.ixrinor.yes_institute.service.WebViewActivity;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MainActivity extends AppCompatActivity implements WSCallerVersionListener {

    WebView webView;
    /**
     * current_url holds the page last started in the WebView; institute_URL and institute_code
     * come from the last row of the registration table.
     */
    String current_url = "", GCM_Registration_Id = "", institute_URL = "", institute_code = "";
    ProgressDialog pd = null;
    boolean isForceUpdate=false;
    private static final String LOGCAT = null;
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        webView = findViewById(R.id.webView1);

        // With no connected network the WebView is never loaded, and NoInternetActivity is opened
        // instead.
        if (internetConnectionCheck(this)) {
            // The activity is passed both as context and as the WSCallerVersionListener, whose
            // method here is onGetResponse.
            GooglePlayStoreAppVersionNameLoader googlePlayStoreAppVersionNameLoader= new GooglePlayStoreAppVersionNameLoader(this,this);
            googlePlayStoreAppVersionNameLoader.execute();

            try {
                SqliteDBController SQLITEHELPER = new SqliteDBController(this, "yes_im_center_db");
                SQLiteDatabase sql_instance = SQLITEHELPER.getWritableDatabase();
                ParameterClass dboperations = new ParameterClass();
                // Each row becomes a map keyed by the selected column names, and a NULL column
                // arrives as an empty string rather than null.
                ArrayList<LinkedHashMap<String, String>> records = dboperations.getAllRecords("select institute_URL,institute_code,user_mobile,user_type,user_id,session_id,level_course_id,class_year_id,section_id from institute_registration ", sql_instance);
                if (records.size() > 0) {
                    // Every row subscribes its own topics, but the fields read here are
                    // overwritten on each pass, so the last row's URL and code are the ones
                    // loaded.
                    for (LinkedHashMap<String, String> data : records) {
                        institute_URL = data.get("institute_URL");
                        institute_code = data.get("institute_code");

                        String userType = data.get("user_type");
                        String level_course_id = data.get("level_course_id");
                        String class_year_id = data.get("class_year_id");
                        String Section_id = data.get("section_id");
                        String user_id = data.get("user_id");

                        //topic subscription
                        String topic1 = institute_code + "_" + userType;
                        // Topics are joined with underscores: code ABC and type Student give
                        // ABC_Student, then ABC_Student_<user_id>, and for students also a topic
                        // that adds course, year and section ids.
                        FirebaseMessaging.getInstance().subscribeToTopic(topic1);

                        String topic2 = institute_code + "_" + userType + "_" + user_id;
                        FirebaseMessaging.getInstance().subscribeToTopic(topic2);


                        // getAllRecords turns NULL into an empty string, so userType is not null
                        // here, and a blank type just skips the class topic.
                        if (userType.equalsIgnoreCase("Student")) {
                            String topic3 = institute_code + "_" + userType + "_" + level_course_id + "_" + class_year_id + "_" + Section_id;
                            FirebaseMessaging.getInstance().subscribeToTopic(topic3);
                        }
                    }
                    Log.d("url", "onCreate: " + institute_URL);
                    current_url = institute_URL;

                    try {
                        // A notification may pass a relative page to open
                        android.os.Bundle extras = getIntent().getExtras();
                        if(extras.containsKey("url")) {
                            // Keeps the part of the base URL before the first "USER-exams" and
                            // appends the notification's relative path. For example, base P +
                            // "USER-exams/home" with extra "x.htm" gives P + "x.htm"; if the
                            // marker is absent, the whole base URL is the prefix.
                            String target = institute_URL.split("USER-exams")[0] + extras.getString("url");
                            // Only a target whose scheme and authority match the institute URL is
                            // opened; any other target falls back to the base page.
                            if (hasSameOrigin(target, institute_URL)) {
                                startWebView(target);
                            } else {
                                startWebView(institute_URL);
                            }
                        }else{
                            startWebView(institute_URL);
                        }
                    } catch (Exception e) {
                        startWebView(institute_URL);
                    }
                } else {
                    // No saved registration: institute_URL is still its initial empty string, and
                    // this activity finishes so Back doesn't return to an empty WebView.
                    Intent i1 = new Intent(this, RegistrationActivity.class);
                    i1.putExtra("institute_url", institute_URL);
                    i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i1);
                    finish();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        } else {
            Intent in = new Intent(this, NoInternetActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }

    }

    /**
     * Compares scheme and encoded authority (user info, host and port) case-insensitively. A
     * relative URL has no scheme and so gives false, and an explicit port differs from an omitted
     * one because the authority strings differ.
     */
    private static boolean hasSameOrigin(String url, String base) {
        Uri target = Uri.parse(url);
        Uri origin = Uri.parse(base);
        return target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(origin.getScheme())
                && target.getEncodedAuthority() != null
                && target.getEncodedAuthority().equalsIgnoreCase(origin.getEncodedAuthority());
    }

    /**
     * Returns true if any network reported by ConnectivityManager is in the CONNECTED state, and
     * false if the service or the list is unavailable.
     */
    public boolean internetConnectionCheck(Activity context) {
        boolean isConnected = false;
        ConnectivityManager conManager = (ConnectivityManager) context.getApplicationContext().getSystemService(context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo[] netInfo = conManager.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++)
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                        isConnected = true;
            }
        }
        return isConnected;
    }


    /**
     * Set by the first Back press at a root page and cleared three seconds later; a second press
     * while it is true finishes the activity.
     */
    private Boolean exit = false;

    @Override
    public void onBackPressed() {
        // History navigation is skipped when the URL contains index or StudentNotifications.htm,
        // so Back on those pages reaches the exit logic below.
        if (webView.canGoBack() && !current_url.contains("index") && !current_url.contains("StudentNotifications.htm")) {
            webView.goBack();
        } else {
            // From a notification details page, Back reloads the institute home page instead of
            // starting the exit sequence.
            if (current_url.contains("notificatin-details.html")) {
                startWebView(institute_URL);
            } else if (exit) {
                finish(); // finish activity
            } else {
                Toast.makeText(this, "Press Back again to Exit.",
                        Toast.LENGTH_SHORT).show();
                exit = true;
                // The Handler is created on the UI thread here, so the reset runs on that thread 3
                // × 1000 ms later.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);

            }
        }
    }

    @SuppressLint("JavascriptInterface")
    private void startWebView(String Url) {
        webView.getSettings().setJavaScriptEnabled(true);// Javascript enable
        // Page script can call the @JavascriptInterface methods of WebAppHtmlInterface as
        // Android.methodName(...).
        webView.addJavascriptInterface(new WebAppHtmlInterface(this), "Android");// Bridge for treat Javascript and Android

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient()); // Important For Alert to be displayed.
        webView.loadUrl(Url);// Url is url of web to be loaded

        // Replaces the plain client set above. It is installed in the same UI-thread call that
        // issued loadUrl, before that load reports any callbacks, so it handles them.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {
                // A blank page is stepped back from, so the user returns to the previous content
                // instead of an empty view.
                if (url.equals("about:blank")) {
                    webView.goBack();
                    return;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded when loading starts, so onBackPressed decides using the page being
                // loaded even before it finishes.
                current_url = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }
                if (view.canGoBack()) {
                    view.goBack();
                }

                // For intent: links, open the browser fallback URL if one is given
                if (failingUrl.startsWith("intent")) {
                    // An intent: link that fails to load is parsed with URI_INTENT_SCHEME. Only
                    // its browser_fallback_url extra is used, opened through ACTION_VIEW, and a
                    // malformed URI is ignored.
                    try {
                        Intent intent = Intent.parseUri(failingUrl, Intent.URI_INTENT_SCHEME);

                        String intent_fallback_url = intent.getStringExtra("browser_fallback_url");
                        if (intent_fallback_url != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intent_fallback_url));
                            startActivity(i);
                        }
                    } catch (URISyntaxException ex) {
                    }
                }
            }
        });
    }

    @Override
    public void onGetResponse(boolean isUpdateAvailable) {
        Log.e("ResultAPPMAIN", isUpdateAvailable+"");
        if(isUpdateAvailable){
            try {

                showUpdateDialog();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The dialog can't be dismissed with Back or an outside tap, so the user must choose Update
     * Now, which opens the store listing for this package, or Later.
     */
    public void showUpdateDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage("New version of app available, Please update otherwise app may not work properly.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Update Now",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        dlg.cancel();

                    }
                });
        alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }

    //call java script function while resuming
    @Override
    public void onResume() {
        // Runs on every resume, including the first one after onCreate; the script call is posted
        // to the WebView and reaches whatever page is loaded when the post runs.
        super.onResume();
        WebAppHtmlInterface webApp = new WebAppHtmlInterface(this);
        webApp.callJSMethod_set_INSTI_DET();
    }

    //****************************************** call java script function from java file *******************************************
    public class WebAppHtmlInterface {
        /**
         * Context used for dialogs built from page callbacks.
         */
        private Activity activity = null;

        public WebAppHtmlInterface(Activity activity) {
            this.activity = activity;
        }

        /**
         * Private and not annotated, so page script can't call it; it evaluates set_INSTI_DET() in
         * the current page on the WebView's thread.
         */
        private void callJSMethod_set_INSTI_DET() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    try {
                        webView.loadUrl("javascript:set_INSTI_DET()");
                    } catch (Exception e) {

                    }
                }
            });
        }

        @JavascriptInterface
        public void showDialogForValidation(String msg) {
            // Shows the page's message under the YES-IM title, and the OK button only closes it.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle("YES-IM");
            alertDialog.setMessage(msg);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }

        @JavascriptInterface
        public void InviteFriend(String InviteMsg) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, InviteMsg);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share"));
        }

        @JavascriptInterface
        public void moveToNextPage(String pageTitle,String url,String type) {
            Intent i = new Intent(MainActivity.this, WebViewActivity.class);
            i.putExtra("PAGE_TITLE", pageTitle);
            i.putExtra("PAGE_URL", url);
            i.putExtra("PAGE_TYPE", type);
            startActivity(i);
        }

        @JavascriptInterface
        public void moveToNextPagePdf(String url) {
            Uri path = Uri.fromFile(new File(url));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }
}
