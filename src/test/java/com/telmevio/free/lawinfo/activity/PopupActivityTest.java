/*
 * Robolectric tests of PopupActivity, which is opened with a requestUrl extra. The sendmail and
 * print tests use StubPortalPopupActivity, whose portal URL points at a local PortalServer, so the
 * popup's background task fetches a real HTTP reply. The AsyncTask executor is replaced with a
 * paused one before the link is followed. The fetch then runs only at runAll, and its result
 * reaches the UI only when the main looper idles. tearDown stops the server and restores the
 * executor.
 */
package com.telmevio.free.lawinfo.activity;

import static com.telmevio.free.lawinfo.activity.MainActivityTest.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telmevio.free.lawinfo.stubs.PortalServer;
import com.telmevio.free.lawinfo.stubs.ShadowPrintManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {
    /**
     * Carries popupYn=Y, the flag that makes the main page's client open this activity.
     */
    private static final String REQUEST_URL = BASE + "Doc/View?sId=7&popupYn=Y";

    /** The popup pointed at the portal stand-in, as the jobs' issue says. */
    public static class StubPortalPopupActivity extends PopupActivity {
        /**
         * Static because Robolectric creates the activity itself; it must be set before the
         * activity is opened.
         */
        static String portalUrl;

        @Override
        protected String getTelmevioMobileUrl() {
            return portalUrl;
        }
    }

    private PortalServer portal;

    @After
    public void tearDown() {
        // Only tests that went through followPortalLink started a server.
        if (portal != null) {
            portal.stop();
        }
        // Drops the executor override so the paused executor from a portal test does not hold the
        // tasks of the next test.
        ShadowPausedAsyncTask.reset();
    }

    private static <T extends PopupActivity> T open(Class<T> type, String requestUrl) {
        // Only the extra matters to the popup; the action is plain ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("requestUrl", requestUrl);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static WebView webView(PopupActivity activity) {
        return activity.findViewById(R.id.popupWebView);
    }

    /** Follows a link in a popup that fetches from the portal stand-in, then runs the popup's task. */
    private StubPortalPopupActivity followPortalLink(String path) throws Exception {
        // The server starts and its URL is stored before the activity exists. The executor is
        // swapped before the click, so the task is queued on the paused executor rather than run
        // at once.
        portal = new PortalServer();
        StubPortalPopupActivity.portalUrl = portal.getUrl();
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        StubPortalPopupActivity activity = open(StubPortalPopupActivity.class, portal.getUrl() + "Doc/View?sId=7");
        WebView webView = webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, portal.getUrl() + path));
        // runAll runs the background fetch on the test thread. The idle that follows delivers its
        // result, which starts the mail or print Intent.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Object callPage(PopupActivity activity, String method, String... args) throws Exception {
        // Reaches the object the popup registered as the page's APPPopup interface.
        Object popup = shadowOf(webView(activity)).getJavascriptInterface("APPPopup");
        // Every argument is typed as String, so only methods taking Strings can be found. Names
        // are passed as the page spells them, popupColse included.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = popup.getClass().getMethod(method, types);
        // The interface class need not be public, so access checks are lifted before invoking.
        m.setAccessible(true);
        return m.invoke(popup, (Object[]) args);
    }

    /**
     * Progress 40 shows the loading dialog and 100 hides it. A later 10 does not bring it back, so
     * the dialog covers only the first page.
     */
    @Test
    public void popupLoadsRequestWithLoadingDialogUntilFirstPage() {
        PopupActivity activity = open(PopupActivity.class, REQUEST_URL);
        WebView webView = webView(activity);
        assertEquals(REQUEST_URL, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(loading.isShowing());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
        assertFalse(loading.isShowing());
    }

    /**
     * ListBack finishes the popup straight away. The page's popupColse call finishes it once the
     * main looper has run.
     */
    @Test
    public void listbackLinkAndPageCloseFinishThePopup() throws Exception {
        PopupActivity activity = open(PopupActivity.class, REQUEST_URL);
        WebView webView = webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, BASE + "Main/ListBack"));
        assertTrue(activity.isFinishing());

        PopupActivity closed = open(PopupActivity.class, REQUEST_URL);
        callPage(closed, "popupColse");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());
    }

    /**
     * Both arguments arrive URL-encoded. The subject has the HTML entities &#39; and &quot;
     * decoded and a fixed prefix added, and the shared link drops the leading app. label from the
     * host.
     */
    @Test
    public void pageShareOpensShareChooser() throws Exception {
        PopupActivity activity = open(PopupActivity.class, REQUEST_URL);
        callPage(activity, "popupShare", Uri.encode("O&#39;Neil &quot;Case&quot;"),
                Uri.encode("https://app.docsite.example/Doc/View?sId=7"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("DocSite-O'Neil \"Case\"", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://docsite.example/Doc/View?sId=7", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageAlertAndConfirmShowAppDialogs() {
        PopupActivity activity = open(PopupActivity.class, REQUEST_URL);
        WebView webView = webView(activity);
        MainActivityTest.pageDialogsResolveJsResult(activity, webView, shadowOf(webView).getWebChromeClient());
    }

    /**
     * Unlike the main activity, the second back press finishes the popup without asking.
     */
    @Test
    public void backKeyRunsPageScriptThenFinishes() {
        PopupActivity activity = open(PopupActivity.class, REQUEST_URL);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().contains("clickBackButton()"));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /**
     * The subject is the decoded title, so Lease%20law gives Lease law; the body is what the
     * server returns for sId 42.
     */
    @Test
    public void sendmailLinkMailsThePortalTemplate() throws Exception {
        StubPortalPopupActivity activity = followPortalLink("Doc/sendmail?sId=42&title=Lease%20law");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.email_chooser_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertEquals("Lease law", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Lease law\n\ndocument 42", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    /**
     * Without a title, nothing is started.
     */
    @Test
    public void sendmailLinkWithoutTitleOpensNothing() throws Exception {
        StubPortalPopupActivity activity = followPortalLink("Doc/sendmail?sId=42");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * ShadowPrintManager records job names. The fetched page is saved to a file and passed as
     * text/html data to PrintDialogActivity. Its title is a fixed prefix, an underscore and 14
     * digits, and the file's contents equal the server's page for the given cat and sId.
     */
    @Test
    @Config(shadows = ShadowPrintManager.class)
    public void printLinkPrintsThePortalPage() throws Exception {
        StubPortalPopupActivity activity = followPortalLink("Main/PrintView?sId=42&cat=Law/Print");
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("text/html", print.getType());
        String title = print.getStringExtra("title");
        assertTrue(title.matches("DocSite_\\d{14}"));
        assertEquals(PortalServer.printPage("Law/Print", "42"),
                new String(Files.readAllBytes(new File(print.getData().getPath()).toPath()), "UTF-8"));

        PrintDialogActivity dialog = Robolectric.buildActivity(PrintDialogActivity.class, print).setup().get();
        // PrintDialogActivity sets its WebView as the content view, so the WebView is the only
        // child of android.R.id.content.
        WebView printView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(print.getDataString(), shadowOf(printView).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand to start the
        // print job.
        shadowOf(printView).getWebViewClient().onPageFinished(printView, print.getDataString());
        assertEquals(List.of(title), ShadowPrintManager.getJobNames());
    }
}
