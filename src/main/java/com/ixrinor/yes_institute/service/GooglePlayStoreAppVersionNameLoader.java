/*
 * Runs as an AsyncTask. The page download and version extraction happen on the background thread,
 * which hands a version string or null to onPostExecute. onPostExecute then compares it with the
 * installed version on the main thread and calls the listener. A failure at any point, whether
 * network, page format or number parsing, ends as a false answer and never as a missing call.
 */
package com.ixrinor.yes_institute.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads the app's version name from its store details page and tells the listener whether it is newer than the installed one
public class GooglePlayStoreAppVersionNameLoader extends AsyncTask<String, Void, String> {

    /**
     * Takes the first run of characters that are neither '<' nor whitespace after the
     * softwareVersion marker's closing '>', skipping leading spaces; for '<div
     * itemprop="softwareVersion"> 1.0.1 </div>' group 1 is 1.0.1.
     */
    private static final Pattern SOFTWARE_VERSION = Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([^<\\s]+)");

    private Context context;
    private WSCallerVersionListener listener;

    public GooglePlayStoreAppVersionNameLoader(Context context, WSCallerVersionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL("https://play.google.com/store/apps/details?id=" + context.getPackageName());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            Matcher matcher = SOFTWARE_VERSION.matcher(page);
            // Only the first match counts; a page without the marker gives null, which
            // onPostExecute treats as no update.
            return matcher.find() ? matcher.group(1) : null;
        } catch (Exception e) {
            Log.d("VersionLoader", "store not reached: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String storeVersion) {
        boolean isUpdateAvailable = false;
        try {
            String installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            isUpdateAvailable = storeVersion != null && isNewer(storeVersion, installedVersion);
        } catch (Exception e) {
            Log.d("VersionLoader", "version not compared: " + e);
        }
        listener.onGetResponse(isUpdateAvailable);
    }

    // Compares dotted version names part by part as numbers, so 1.10 is newer than 1.9
    private static boolean isNewer(String storeVersion, String installedVersion) {
        String[] store = storeVersion.split("\\.");
        String[] installed = installedVersion.split("\\.");
        // Missing parts count as 0, so 1.0 against 1.0.0 is equal and gives false; for 1.0.1
        // against 1.0 the third parts are 1 and 0, so true.
        for (int i = 0; i < Math.max(store.length, installed.length); i++) {
            // A part that is not a plain integer, such as the 0-beta of 2.0-beta, makes parseInt
            // throw; onPostExecute catches that and the answer stays false.
            int s = i < store.length ? Integer.parseInt(store[i]) : 0;
            int n = i < installed.length ? Integer.parseInt(installed[i]) : 0;
            if (s != n) {
                return s > n;
            }
        }
        return false;
    }
}
