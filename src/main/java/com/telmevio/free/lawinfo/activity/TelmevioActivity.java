/*
 * Base activity for the portal's WebView screens. onCreate builds the progress dialog, input
 * manager, download listener, the two broadcast receivers and two WebViewClients, which subclasses
 * fetch through the getters after calling super.onCreate. The main client opens URLs outside the
 * two portal base URLs in other apps and passes portal URLs to the subclass's
 * callInternalFunction. The download client intercepts two kinds of redirect. The receivers are
 * registered in onResume and unregistered in onPause, and subclasses supply the front WebView, the
 * routing and reloadUrl.
 */
package com.telmevio.free.lawinfo.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.telmevio.free.lawinfo.dialog.TelmevioProgressDialog;
import com.telmevio.free.lawinfo.listener.DocDownloadListener;
import com.telmevio.free.lawinfo.receiver.DocDownloadReceiver;
import com.telmevio.free.lawinfo.receiver.NetworkStatusReceiver;
import com.telmevio.free.lawinfo.util.DeviceUtil;

import java.io.File;
import java.util.List;

public abstract class TelmevioActivity extends AppCompatActivity {
    /**
     * Holds the time of the last back press passed to the page. It starts at 0, so the first press
     * never counts as a double press.
     */
    private long backKeyPressedTime;

    private BroadcastReceiver docDownloadReceiver;
    private DocDownloadListener downloadListener;
    private InputMethodManager inputMethodManager;
    private WebViewClient dowloadWebViewclient;
    private TelmevioProgressDialog telmevioProgressDialog;
    private BroadcastReceiver networkStatusReceiver;
    private WebViewClient webViewClient;
    /**
     * The two base URLs decide which links stay in the app; isMobileTelmevioUrl matches them as
     * prefixes, ignoring case.
     */
    private final String telmevioMobileUrl = "https://appfree.legalportal.example/";
    private final String telmevioMobileProUrl = "https://app.legalportal.example/";

    /**
     * Any URL outside the two portal prefixes is handed to another app through ACTION_VIEW, or
     * dropped when no app can open it. Returning true stops the WebView from loading it. Portal
     * URLs return false and go on to callInternalFunction.
     */
    private boolean callExternalUrl(String url) {
        if (! isMobileTelmevioUrl(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link's scheme.
            }
            return true;
        }
        return false;
    }

    protected abstract boolean callInternalFunction(String url);

    protected void clickBackButton() {
        backKeyPressedTime = System.currentTimeMillis();
        // The typeof guard skips the call on pages that don't define clickBackButton, which would
        // otherwise raise a script error.
        getFrontWebView().loadUrl("javascript:(function() { if (typeof clickBackButton != 'undefined') { clickBackButton(); } })()");
    }

    public void dismissLodingImage() {
        if (telmevioProgressDialog != null) {
            telmevioProgressDialog.dismiss();
        }
    }

    protected DownloadListener getDownloadListener() {
        return downloadListener;
    }

    protected WebViewClient getDowloadWebViewclient() {
        return dowloadWebViewclient;
    }

    public abstract WebView getFrontWebView();

    protected String getTelmevioMobileUrl() {
        return telmevioMobileUrl;
    }

    protected String getTelmevioProMobileUrl() {
        return telmevioMobileProUrl;
    }

    protected WebViewClient getWebViewClient() {
        return webViewClient;
    }

    protected void hideKeyboard(WebView view) {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void hideLoadingImage() {
        telmevioProgressDialog.hide();
    }

    /**
     * For example, a press recorded at 5000 ms and another at 5800 ms gives 6000 >= 5800, so the
     * second press is a double press. Waiting until 6100 ms gives false.
     */
    protected boolean isBackButtonDobleClicked() {
        long timeout = 1000;
        return (backKeyPressedTime + timeout) >= System.currentTimeMillis();
    }

    protected boolean isMobileTelmevioUrl(String url) {
        return (url.toLowerCase().startsWith(getTelmevioMobileUrl().toLowerCase()) || url.toLowerCase().startsWith(getTelmevioProMobileUrl().toLowerCase()));
    }

    /**
     * This only checks that an active network entry exists; the connection state of that entry is
     * not examined.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return true;
        } else {
            return false;
        }
    }

    protected void logout() {
        String tabletYn = DeviceUtil.detectTablet(this) ? "Y" : "N";
        // The relative path is resolved against the page currently loaded in the front WebView,
        // and the tablet flag is passed to the logout page.
        String javascriptFunc = "(function() { location.href = '../Login/Logout?tabletYn=" + tabletYn + "' })()";
        getFrontWebView().loadUrl("javascript:" + javascriptFunc);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calls whichever of the page's height functions exist, each 350 ms later, after the
        // screen configuration changes.
        getFrontWebView().loadUrl("javascript:(function() { if (typeof setHeight_normal != 'undefined') { setTimeout(setHeight_normal, 350); }" +
                "if (typeof setHeight_popup != 'undefined') { setTimeout(setHeight_popup, 350); } })()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        telmevioProgressDialog = new TelmevioProgressDialog(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        downloadListener = new DocDownloadListener(this);
        docDownloadReceiver = new DocDownloadReceiver(this, downloadListener);
        networkStatusReceiver = new NetworkStatusReceiver(this);

        // The splash and main views are looked up again on every page finish, because this client
        // is built before the subclass sets its layout.
        webViewClient = new WebViewClient() {
            private View mainWebView = null;
            private View splashImage = null;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap b) {
                hideKeyboard(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // callExternalUrl runs first, so callInternalFunction sees only URLs under the
                // portal base URLs.
                return (callExternalUrl(url) || callInternalFunction(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                splashImage = findViewById(R.id.splashImage);
                mainWebView = findViewById(R.id.mainWebView);
                // The fade runs only while the splash is visible; once its animation ends the
                // splash is GONE, so later page loads skip it.
                if (splashImage != null && splashImage.getVisibility() == View.VISIBLE) {
                    // The main WebView fades in from transparent to opaque over 3000 ms, shown at
                    // the start and with the splash hidden at the end.
                    Animation animation = new AlphaAnimation(0f, 1f);
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.setDuration(3000);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mainWebView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            splashImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mainWebView.setAnimation(animation);
                    mainWebView.startAnimation(animation);
                }
                hideKeyboard(view);
            }
        };

        dowloadWebViewclient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Redirects inside the download WebView matching the fixed host fragment open in
                // an outside app, and a "main/listback" URL opens ErrorActivity. Both stop the
                // load and hide the progress dialog, while other URLs load in the download
                // WebView.
                if (url != null) {
                    if (url.toLowerCase().contains("kstudy.com")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles this link's scheme.
                        }
                        hideLoadingImage();
                        return true;
                    } else if (url.toLowerCase().contains("main/listback")) {
                        Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
                        startActivity(intent);
                        hideLoadingImage();
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These unregister calls pair with the registrations in onResume, which always runs before
        // onPause.
        unregisterReceiver(docDownloadReceiver);
        unregisterReceiver(networkStatusReceiver);
    }

    @Override
    protected void onResume() {
        // The receivers listen for finished DownloadManager downloads and for connectivity changes
        // only while the activity is in the foreground.
        IntentFilter docDownloadFilter =  new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        IntentFilter networkStatusFilter =  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(docDownloadReceiver, docDownloadFilter);
        registerReceiver(networkStatusReceiver, networkStatusFilter);
        super.onResume();
    }

    /**
     * Looks for the file by name in the public Downloads directory and shares it through this
     * app's FileProvider with read permission granted.
     */
    public void openDownloadedDocument(String fileName, String mimeType) {
        hideLoadingImage();
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File downloadedFile = new File(path.getPath() + "/" + fileName);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", downloadedFile), mimeType);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent, PackageManager.GET_META_DATA);
        // If no app can open the MIME type, a toast is shown and the system downloads list opens
        // instead.
        if (list.size() == 0) {
            Toast.makeText(this, R.string.need_application, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        } else {
            startActivity(viewIntent);
        }
    }

    /**
     * Applied to both WebViews, so the download page can run script and use DOM storage like the
     * main page.
     */
    protected void prepareSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
    }

    public void showLoadingImage() {
        telmevioProgressDialog.show();
    }

    public abstract void reloadUrl();
}
