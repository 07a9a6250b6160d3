/*
 * Robolectric tests for the document download path; every test starts from the setup that follows
 * a download link in the main page. The tests expect that link to be loaded by a second web view
 * while a loading dialog shows. Helpers then fire that view's DownloadListener, read the shadow
 * DownloadManager queue, grant storage permission, register a viewer for a MIME type, and complete
 * a request by setting its status and broadcasting. Permission and viewer setup must come before
 * startDownload, and completeDownload after it, because the download id exists only once a request
 * has been enqueued.
 */
package com.telmevio.free.lawinfo.activity;

import static com.telmevio.free.lawinfo.activity.MainActivityTest.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telmevio.free.lawinfo.listener.DocDownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DocumentDownloadTest {
    /**
     * Lies under BASE on the download path, so the main view's client hands it to the download
     * view.
     */
    private static final String DOC_URL = BASE + "Doc/DocDownload?sId=7";

    private MainActivity activity;
    private WebView downloadWebView;
    private Dialog loading;

    /** Follows a docdownload link in the main page: the loading dialog shows and the download web view loads it. */
    @Before
    public void followDownloadLink() throws Exception {
        // As on the phone, Downloads lies inside external storage, which the FileProvider shares;
        // its static cache still holds the storage of an earlier test.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The private static field is reached by reflection. If FileProvider stopped declaring it,
        // getDeclaredField would throw and every test here would fail in setup.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Launching after the clear means the first content URI is built from the storage
        // directory set above.
        activity = MainActivityTest.launch().get();
        WebView webView = activity.findViewById(R.id.mainWebView);
        // True means the main view does not load the link itself; the next assert shows the
        // download view loaded it instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, DOC_URL));
        downloadWebView = activity.findViewById(R.id.mainDownloadWebView);
        assertEquals(DOC_URL, shadowOf(downloadWebView).getLastLoadedUrl());
        // Taken straight after the link is followed, so this is the loading dialog whose hiding
        // the tests below check.
        loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
    }

    private void startDownload(String contentDisposition) {
        DownloadListener listener = shadowOf(downloadWebView).getDownloadListener();
        // The MIME type given here is the generic octet-stream and the length is 10. The tests
        // still expect application/pdf on the request, so the listener derives the type from the
        // file name rather than from this argument.
        listener.onDownloadStart(DOC_URL, "agent", contentDisposition, "application/octet-stream", 10);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private long downloadId() {
        // The id of the request the listener last enqueued; it has meaning only after
        // startDownload has queued one.
        return ((DocDownloadListener) shadowOf(downloadWebView).getDownloadListener()).getDownloadId();
    }

    private void grantStorage() {
        // Granted on the application shadow. Without this call the listener asks for the
        // permission instead of enqueuing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Registers a placeholder activity with an ACTION_VIEW filter for the given MIME type, so the
     * app finds a viewer. Tests that skip this call take the no-viewer path.
     */
    private void addViewer(String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(mimeType);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(viewer);
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    private void completeDownload(int status) {
        // The status is set on the shadow of the request actually queued, and the app reads it
        // back when it handles the broadcast.
        shadowOf(downloads().getRequest(downloadId())).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The broadcast is delivered through the main looper, so idling runs the app's completion
        // handling before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Also checks that the spinner in the loading dialog is animating. The file name comes from
     * the quoted filename parameter with its quotes dropped and telmevio_ put in front, so
     * lease.pdf becomes telmevio_lease.pdf. The extra size parameter is ignored.
     */
    @Test
    public void downloadStartEnqueuesNamedDocument() {
        ImageView spinner = loading.findViewById(R.id.spinnerImageView);
        assertTrue(((AnimationDrawable) spinner.getBackground()).isRunning());

        grantStorage();
        startDownload("attachment; filename=\"lease.pdf\"; size=10");
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(downloadId());
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/telmevio_lease.pdf"));
        assertEquals(activity.getString(R.string.document_title), shadowOf(request).getTitle().toString());
    }

    /**
     * A filename parameter holding only a space enqueues nothing. With inline and no filename, the
     * name falls back to the URL's last path segment without its query: DOC_URL ending in
     * DocDownload?sId=7 gives telmevio_DocDownload.
     */
    @Test
    public void downloadNameFallsBackToUrlOrStopsWhenBlank() {
        grantStorage();
        startDownload("attachment; filename= ");
        assertEquals(0, downloads().getRequestCount());
        startDownload("inline");
        assertTrue(shadowOf(downloads().getRequest(downloadId())).getDestination().getPath().endsWith("/telmevio_DocDownload"));
    }

    /**
     * Without the grant nothing is queued, WRITE_EXTERNAL_STORAGE is requested, and the loading
     * dialog is hidden.
     */
    @Test
    public void downloadWithoutStoragePermissionAsksAndHidesLoading() {
        startDownload("attachment; filename=lease.pdf");
        assertEquals(0, downloads().getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(loading.isShowing());
    }

    /**
     * No permission is granted here, yet a file already in Downloads opens at once, so the check
     * for an existing file comes before the permission check. The file is handed out as a content
     * URI with a read grant and is not queued again.
     */
    @Test
    public void documentAlreadyDownloadedOpensAtOnce() throws Exception {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadsDir.mkdirs();
        new File(downloadsDir, "telmevio_lease.pdf").createNewFile();
        addViewer("application/pdf");
        startDownload("attachment; filename=lease.pdf");

        assertEquals(0, downloads().getRequestCount());
        assertFalse(loading.isShowing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().getPath().endsWith("/telmevio_lease.pdf"));
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * A successful completion hides the loading dialog and opens the downloaded file by content
     * URI with read permission granted.
     */
    @Test
    public void finishedDownloadOpensInViewer() throws Exception {
        grantStorage();
        addViewer("application/pdf");
        startDownload("attachment; filename=lease.pdf");
        completeDownload(DownloadManager.STATUS_SUCCESSFUL);

        assertFalse(loading.isShowing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/telmevio_lease.pdf"));
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * With no viewer registered, a need_application toast shows and the system downloads list
     * opens instead.
     */
    @Test
    public void finishedDownloadWithoutViewerOpensDownloadsList() {
        grantStorage();
        startDownload("attachment; filename=lease.pdf");
        completeDownload(DownloadManager.STATUS_SUCCESSFUL);

        assertEquals(activity.getString(R.string.need_application), ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * A failed request is removed from the queue, a download_error_toast shows, the dialog hides
     * and no activity is started.
     */
    @Test
    public void failedDownloadToastsAndIsRemoved() {
        grantStorage();
        startDownload("attachment; filename=lease.pdf");
        completeDownload(DownloadManager.STATUS_FAILED);

        assertFalse(loading.isShowing());
        assertEquals(activity.getString(R.string.download_error_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The download view's client also diverts links. An outside document link opens elsewhere by
     * its full URL and hides the loading dialog. ListBack starts ErrorActivity, which is then
     * built from that same Intent to check its error_message text.
     */
    @Test
    public void downloadViewDivertsStudyLinksAndListback() {
        assertTrue(shadowOf(downloadWebView).getWebViewClient()
                .shouldOverrideUrlLoading(downloadWebView, "https://www.kstudy.com/doc?id=3"));
        assertFalse(loading.isShowing());
        assertEquals("https://www.kstudy.com/doc?id=3", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(shadowOf(downloadWebView).getWebViewClient()
                .shouldOverrideUrlLoading(downloadWebView, BASE + "Main/ListBack"));
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity errorActivity = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(activity.getString(R.string.error_message),
                ((TextView) errorActivity.findViewById(R.id.errorMessage)).getText().toString());
    }
}
