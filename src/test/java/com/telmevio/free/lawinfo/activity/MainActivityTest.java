/*
 * Robolectric tests of MainActivity, driven only through its manifest launch, its web view's
 * shadow clients, the back key and lifecycle calls. The static helpers and BASE are shared with
 * the other test classes. Network state is set on the shadow ConnectivityManager before a launch
 * or a broadcast. After every dialog click or broadcast the main looper is idled, so any work the
 * app posts has run before the asserts.
 */
package com.telmevio.free.lawinfo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every URL the tests expect the app to load starts with this prefix, so it must match the
     * portal address the app builds its URLs from.
     */
    static final String BASE = "https://appfree.legalportal.example/";
    /**
     * tabletYn=N because Robolectric's default screen is not large; the tablet test expects Y.
     */
    private static final String START_URL = BASE + "Main/MobileMain?tabletYn=N&mobileYn=Y";

    /** Launches MainActivity the way the phone does: from the manifest's launcher Intent. */
    static ActivityController<MainActivity> launch() {
        // Taken from the manifest's launcher entry rather than built from the class, matching how
        // the system starts the app. setup() then runs create, start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static void setNetwork(boolean up) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the state, type, subtype 0, available true and connected. Null leaves
        // no active network, which the tests treat as offline. No broadcast is sent here, so tests
        // that need the receiver send one themselves.
        shadowOf(connectivityManager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static AlertDialog latestAlert() {
        // Null when no alert has been built in the current test, which the tests use to prove that
        // no dialog appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs anything the button's handler posted, such as a reload or a finish, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.mainWebView);
    }

    /**
     * The splash stays up and the web view stays invisible until the start page finishes. The swap
     * is posted, so the looper must idle before the visibility changes.
     */
    @Test
    public void startShowsSplashThenFadesInStartPage() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        View splash = activity.findViewById(R.id.splashImage);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, START_URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, splash.getVisibility());
    }

    /**
     * The large qualifier makes DeviceUtil.detectTablet true, so the start URL carries tabletYn=Y,
     * and so does the logout loaded on destroy.
     */
    @Test
    @Config(qualifiers = "large")
    public void tabletSendsTabletFlagInStartUrlAndLogout() {
        ActivityController<MainActivity> controller = launch();
        WebView webView = webView(controller.get());
        assertEquals(BASE + "Main/MobileMain?tabletYn=Y&mobileYn=Y", shadowOf(webView).getLastLoadedUrl());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("Logout?tabletYn=Y"));
    }

    /**
     * Offline, launch loads nothing and shows a non-cancelable network alert. Positive, pressed
     * after the network returns, loads the start URL, and reloadUrl while online then calls reload
     * once. Offline again, reloadUrl shows the alert, and its negative button finishes the
     * activity.
     */
    @Test
    public void noNetworkAlertReloadsStartUrlOrFinishes() {
        setNetwork(false);
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        AlertDialog alert = latestAlert();
        assertEquals(activity.getString(R.string.network_error), shadowOf(alert).getMessage());
        assertEquals(activity.getString(R.string.dialog_title), shadowOf(alert).getTitle());
        assertFalse(shadowOf(alert).isCancelable());

        setNetwork(true);
        click(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
        activity.reloadUrl();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        setNetwork(false);
        activity.reloadUrl();
        click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Robolectric starts with a network up, so the first broadcast shows nothing; after going
     * offline, the same broadcast shows the network alert.
     */
    @Test
    public void connectivityBroadcastShowsNetworkAlertOnlyWithoutNetwork() {
        MainActivity activity = launch().get();
        Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestAlert());

        setNetwork(false);
        activity.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.network_error), shadowOf(latestAlert()).getMessage());
    }

    /**
     * Links to other hosts open in an outside app by ACTION_VIEW. The popup URL is on a different
     * host from BASE, yet its lowercase popupYn=y still sends it to PopupActivity with the URL as
     * requestUrl. popupYn=N returns false, so the view loads that link in place.
     */
    @Test
    public void linksOpenOutsideInPopupOrInPlace() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/law"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.example.org/law", external.getDataString());

        String popupUrl = "https://app.legalportal.example/Doc/View?sId=7&popupYn=y";
        assertTrue(client.shouldOverrideUrlLoading(webView, popupUrl));
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(popupUrl, popup.getStringExtra("requestUrl"));

        assertFalse(client.shouldOverrideUrlLoading(webView, BASE + "Doc/List?popupYn=N"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // docdownload is checked before popupYn
        assertTrue(client.shouldOverrideUrlLoading(webView, BASE + "DocDownload?sId=7&popupYn=Y"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a link that no installed app can open is dropped instead of crashing the app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknownscheme://open"));
    }

    /**
     * The query is decoded: %40 in toEmail becomes @, and subject becomes the subject. Each params
     * value, with + read as a space, ends the body on its own line, so Kim+Lee and Seoul end it
     * with Kim Lee and then Seoul.
     */
    @Test
    public void sendmailLinkOpensEmailChooser() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                BASE + "Group/sendmail?toEmail=desk%40example.org&subject=Join&params=Kim+Lee&params=Seoul");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.email_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertArrayEquals(new String[]{"desk@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Join", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim().endsWith("\nKim Lee\nSeoul"));
    }

    @Test
    public void pageAlertAndConfirmShowAppDialogs() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        pageDialogsResolveJsResult(activity, webView, chrome);
    }

    /** alert() confirms with OK; confirm() confirms with OK or cancels with Cancel; none can be cancelled. */
    static void pageDialogsResolveJsResult(Context context, WebView webView, WebChromeClient chrome) {
        // The receiver does nothing, so a click only records the result. Both callbacks return
        // true, meaning the app shows its own dialog in place of the web view's.
        JsResult alertResult = new JsResult(result -> { });
        assertTrue(chrome.onJsAlert(webView, BASE, "Saved", alertResult));
        AlertDialog alert = latestAlert();
        assertEquals("Saved", shadowOf(alert).getMessage());
        assertEquals(context.getString(R.string.dialog_title), shadowOf(alert).getTitle());
        assertFalse(shadowOf(alert).isCancelable());
        click(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(alertResult.getResult());

        JsResult confirmResult = new JsResult(result -> { });
        assertTrue(chrome.onJsConfirm(webView, BASE, "Delete?", confirmResult));
        AlertDialog confirm = latestAlert();
        assertFalse(shadowOf(confirm).isCancelable());
        // Cancel is labelled with the app's cancel_button string.
        assertEquals(context.getString(R.string.cancel_button), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(confirmResult.getResult());
    }

    /**
     * The first back press runs the page's clickBackButton() through a javascript: URL and shows
     * no alert. A second press soon after asks with finish_message. Negative keeps the activity,
     * and positive on a later ask finishes it.
     */
    @Test
    public void backKeyRunsPageScriptThenAsksToFinish() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("clickBackButton()"));
        assertNull(latestAlert());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog finish = latestAlert();
        assertEquals(activity.getString(R.string.finish_message), shadowOf(finish).getMessage());
        click(finish, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * The test sleeps for real, 1100 ms, past the one-second window. The second press therefore
     * counts as a first one again and raises no alert.
     */
    @Test
    public void backKeyAfterOneSecondGoesToThePageAgain() throws InterruptedException {
        MainActivity activity = launch().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Thread.sleep(1100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(latestAlert());
    }

    /**
     * Destroy logs out by running a script that points the current page at ../Login/Logout, so the
     * path is resolved against whatever page is loaded at that moment.
     */
    @Test
    public void destroyLogsOut() {
        ActivityController<MainActivity> controller = launch();
        WebView webView = webView(controller.get());
        controller.pause().stop().destroy();
        assertEquals("javascript:(function() { location.href = '../Login/Logout?tabletYn=N' })()",
                shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * controller.get() returns the same instance after the change, so the activity handles
     * rotation itself and is not recreated. It then loads a script that calls setHeight_normal and
     * setHeight_popup after 350 ms.
     */
    @Test
    public void rotationResizesThePage() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(activity, controller.get());
        String script = shadowOf(webView(activity)).getLastLoadedUrl();
        assertTrue(script.contains("setTimeout(setHeight_normal, 350)"));
        assertTrue(script.contains("setTimeout(setHeight_popup, 350)"));
    }
}
