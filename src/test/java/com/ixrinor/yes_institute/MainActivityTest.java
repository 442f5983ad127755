/*
 * Drives MainActivity with Robolectric, most often after a registration made through the app's own
 * screens, and checks what it does with that registration. The checks cover the push topics it
 * subscribes, the page it loads into its WebView, the calls the page can make back into the app
 * and back-key handling. The store update offer and the offline retry screen are tested from a new
 * install instead. The WebView shadow only records the addresses it is asked to load, so no page
 * is ever fetched.
 */
package com.ixrinor.yes_institute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrinor.yes_institute.service.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Host;

public class MainActivityTest extends AppTest {

    /**
     * Expected first page for user 9876543210 of YES01, with the institute code and mobile number
     * after '?' separators.
     */
    static final String PAGE = "http://yes01.institute.example/USER-exams/spleshScreen.html?YES01?9876543210";

    /** A registered start, up to onCreate: the page it loads is the WebView's last. */
    static ActivityController<MainActivity> created(Intent intent) {
        // Only create is run, so the page loaded in onCreate is still the last one; start and
        // resume load a script call over it, as the first test shows.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        Host.settle();
        return main;
    }

    static String loaded(Activity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** The topics that FirebaseMessaging was asked to subscribe, queued while no push service answers. */
    static String subscribed() {
        // Each subscribe request appears in this one string as ',S!' followed by the topic, in the
        // order asked, which the expected values below rely on.
        SharedPreferences queue = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        return queue.getString("topic_operation_queue", "");
    }

    @Test
    public void registeredStudentStartSubscribesTopicsAndLoadsInstitutePage() {
        register("9876543210");
        // Subscriptions happen during register, before the MainActivity built below; the student
        // gets a type topic, one ending in user id 101 and one ending 5_2_A.
        assertEquals(",S!YES01_Student,S!YES01_Student_101,S!YES01_Student_5_2_A", subscribed());
        ActivityController<MainActivity> main = created(new Intent());
        assertEquals(PAGE, loaded(main.get()));
        // Once resumed, the app replaces the start page with a call to the page's set_INSTI_DET
        // script, so the start page must be checked before start.
        main.start().resume().visible();
        Host.settle();
        assertEquals("javascript:set_INSTI_DET()", loaded(main.get()));
    }

    @Test
    public void otherUserTypesGetNoClassTopic() {
        register("9123456780");
        // The teacher gets only the type topic and one ending in user id 7, with no third topic.
        assertEquals(",S!YES01_Teacher,S!YES01_Teacher_7", subscribed());
    }

    @Test
    public void notificationUrlOpensThatPageOfTheInstitute() {
        register("9876543210");
        // The url extra is a path relative to the institute's host, which the app joins to that
        // host in place of the start page.
        Intent notification = new Intent().putExtra("url", "USER-exams/notificatin-details.html?id=4");
        assertEquals("http://yes01.institute.example/USER-exams/notificatin-details.html?id=4", loaded(created(notification).get()));
    }

    @Test
    public void newerStoreVersionOffersUpdate() {
        // The store page now reports 1.0.1, a version above the installed one, so the launch
        // offers an update.
        server.storeVersions.put("com.ixrinor.yes_institute", "1.0.1");
        Activity main = Host.launch();
        // A new install's launch also asks for the registration screen; taking that intent off the
        // queue leaves only what the dialog buttons start to be checked.
        shadowOf(main).getNextStartedActivity();
        assertTrue(dialogMessage().startsWith("New version of app available"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertNull(dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        main = Host.launch();
        shadowOf(main).getNextStartedActivity();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Accepting opens this app's own store details page with ACTION_VIEW.
        assertEquals("https://play.google.com/store/apps/details?id=com.ixrinor.yes_institute", store.getDataString());
    }

    @Test
    public void noUpdateOfferForSameOrOlderVersionOrUnreachableStore() {
        Host.launch();
        assertNull(dialogMessage());
        // 0.9 is older, so isNewer gives false; later, with the server stopped, reading the page
        // fails and the check also ends as false.
        server.storeVersions.put("com.ixrinor.yes_institute", "0.9");
        Host.launch();
        assertNull(dialogMessage());
        server.storeVersions.put("com.ixrinor.yes_institute", "2.0");
        server.stop();
        server = null;
        Host.launch();
        assertNull(dialogMessage());
    }

    @Test
    public void pageCallsTheAndroidBridge() {
        Activity main = register("9876543210");
        WebView web = main.findViewById(R.id.webView1);
        // The page reaches the app through the object added to the WebView under the name Android;
        // the test calls its methods directly, as page script would.
        MainActivity.WebAppHtmlInterface bridge = (MainActivity.WebAppHtmlInterface) shadowOf(web).getJavascriptInterface("Android");

        // Each bridge call is checked by what it shows or starts: a titled alert, a share chooser,
        // a WebViewActivity, then a PDF view intent.
        bridge.showDialogForValidation("Enter the roll number");
        assertEquals("YES-IM", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Enter the roll number", dialogMessage());

        bridge.InviteFriend("Join YES-IM");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join YES-IM", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        bridge.moveToNextPage("Results", "http://yes01.institute.example/USER-exams/results.html", "html");
        Activity page = Host.next(main);
        assertTrue(page instanceof WebViewActivity);
        assertEquals("Results", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
        assertEquals("http://yes01.institute.example/USER-exams/results.html", loaded(page));

        // A bare file path becomes a file: URI carrying the PDF type.
        bridge.moveToNextPagePdf("/sdcard/Download/result.pdf");
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("file:///sdcard/Download/result.pdf", pdf.getDataString());
    }

    @Test
    public void backKeyGoesBackWhereAllowedAndLeavesNotificationDetails() {
        Activity main = register("9876543210");
        WebView web = main.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // With history available, the current address decides: on results.html back goes to the
        // previous page, while on index.html it does not and the exit toast shows instead.
        shadowOf(web).setCanGoBack(true);
        client.onPageStarted(web, "http://yes01.institute.example/USER-exams/results.html", null);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        client.onPageStarted(web, "http://yes01.institute.example/USER-exams/index.html", null);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());

        shadowOf(web).setCanGoBack(false);
        // On notification details with no history, back reloads the start page and keeps the
        // activity open.
        client.onPageStarted(web, "http://yes01.institute.example/USER-exams/notificatin-details.html?id=4", null);
        main.onBackPressed();
        assertEquals(PAGE, loaded(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void backKeyExitsOnlyOnSecondPressWithinThreeSeconds() {
        Activity main = register("9876543210");
        main.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        // Idling three seconds lets the exit window lapse, so the next press counts as a first
        // press again and only the press after it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void failingIntentLinkOpensItsBrowserFallback() {
        Activity main = register("9876543210");
        WebView web = main.findViewById(R.id.webView1);
        // An intent: link the WebView cannot open arrives as an error; the app reads its
        // URL-decoded S.browser_fallback_url and opens that address instead.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unknown scheme",
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Fscanner.example%2Fget;end");
        Intent fallback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals("http://scanner.example/get", fallback.getDataString());
    }

    @Test
    public void offlineStartRetriesUntilOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile and Wi-Fi are both DISCONNECTED, so isConnectingToInternet finds no connected
        // network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        Activity main = Host.launch();
        Activity noInternet = Host.next(main);
        assertTrue(noInternet instanceof NoInternetActivity);
        // While still offline, retry only shows the toast and starts nothing.
        noInternet.findViewById(R.id.btnRetry).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noInternet).getNextStartedActivity());
        main.onBackPressed(); // back on the start screen, which loaded no page
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());

        // Once Wi-Fi is CONNECTED, retry starts MainActivity again and finishes the offline
        // screen.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        noInternet.findViewById(R.id.btnRetry).performClick();
        assertTrue(Host.next(noInternet) instanceof MainActivity);
        assertTrue(noInternet.isFinishing());
    }

    static NetworkInfo network(int type, NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
    }

    @Test
    public void instituteListHasItsToolbarAsActionBar() {
        InstituteListActivity list = Robolectric.buildActivity(InstituteListActivity.class).setup().get();
        assertNotNull(list.getSupportActionBar());
        assertEquals("YES-IM", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
    }
}
