/*
 * Builds a full-screen WebView in code, with no layout file, and loads the Intent's data URI into
 * it. Once loading finishes, it starts a print job from that page. The "title" extra names both
 * the print job and the printed document.
 */
package com.telmevio.free.lawinfo.activity;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the HTML file given as the Intent's data and, once it has loaded, hands it to the Android
 * print framework under the Intent's "title".
 */
public class PrintDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and held as final, because the anonymous client below uses it after
        // onCreate has returned.
        final String title = getIntent().getStringExtra("title");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // Printing waits for onPageFinished because the adapter is made from the view's
                // loaded content. The callback runs again for every later page this view finishes,
                // and each run starts another job.
                printManager.print(title, view.createPrintDocumentAdapter(title), null);
            }
        });
        webView.loadUrl(getIntent().getData().toString());
    }
}
