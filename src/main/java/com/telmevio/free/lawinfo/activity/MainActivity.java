/*
 * Hosts the main portal page in one WebView and uses a second WebView only to fetch documents,
 * building on the base activity's clients, dialogs and receivers. Navigation that the base client
 * keeps in the app reaches callInternalFunction, which sends it to a document download, a mail
 * composer or a PopupActivity. JavaScript alerts and confirms from the page are shown as native
 * dialogs. When the activity is destroyed it logs the page out.
 */
package com.telmevio.free.lawinfo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telmevio.free.lawinfo.util.AlertDialogUtil;
import com.telmevio.free.lawinfo.util.DeviceUtil;

import java.util.List;

public class MainActivity extends TelmevioActivity {
    /**
     * Compared against the lowercased popupYn value, so both "Y" and "y" mark a popup.
     */
    private static final String FLAG_Y = "y";

    private WebView webView;
    private WebView downloadWebView;

    /**
     * The checks run in order, so a URL containing "docdownload" is downloaded even if it also
     * carries popupYn=y. Returning false lets the front WebView load the URL itself.
     */
    @Override
    protected boolean callInternalFunction(String url) {
        if (url.toLowerCase().contains("docdownload")) {
            downloadDoc(url);
            return true;
        } else if (url.toLowerCase().contains("sendmail")) {
            sendEmail(url);
            return true;
        } else if (isPopupUrl(url)) {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("requestUrl", url);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * The progress dialog stays up until the download WebView's listener or its client hides it;
     * the front page is left untouched.
     */
    private void downloadDoc(final String url) {
        showLoadingImage();
        downloadWebView.loadUrl(url);
    }

    @Override
    public WebView getFrontWebView() {
        return webView;
    }

    /**
     * For example, on a tablet this gives the mobile base URL plus
     * "Main/MobileMain?tabletYn=Y&mobileYn=Y". It reads the context from webView, so it must not
     * run before onCreate assigns it.
     */
    private String getStartUrl() {
        String tabletYn = DeviceUtil.detectTablet(webView.getContext()) ? "Y" : "N";
        String url = super.getTelmevioMobileUrl() + "Main/MobileMain";
        return url + "?tabletYn=" + tabletYn + "&mobileYn=Y";
    }

    /**
     * A URL with no popupYn parameter yields null and therefore false, and so does any value other
     * than y or Y.
     */
    private boolean isPopupUrl(String url) {
        Uri requestUrl = Uri.parse(url);
        String popupYn = requestUrl.getQueryParameter("popupYn");
        return (popupYn != null && FLAG_Y.equals(popupYn.toLowerCase()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.mainWebView);
        downloadWebView = findViewById(R.id.mainDownloadWebView);
        prepareSettings(downloadWebView);
        prepareSettings(webView);
        webView.setWebViewClient(getWebViewClient());
        // Returning true from these callbacks tells the WebView the app shows the dialog itself.
        // The page script stays blocked until the stored JsResult is confirmed or cancelled.
        webView.setWebChromeClient(new WebChromeClient(){
            private JsResult jsResult;

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                jsResult = result;
                AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogCustom);
                alert.setTitle(R.string.dialog_title);
                // Making the dialog non-cancelable means the user can only leave it through its
                // button, so the result is always confirmed.
                alert.setCancelable(false);
                alert.setMessage(message);
                alert.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.confirm();
                    }
                }).create();
                AlertDialog dialog = alert.show();
                AlertDialogUtil.removeTitleDevider(view, dialog);
                return true;
            };

            // Confirm leads to jsResult.confirm and the negative button to jsResult.cancel, which
            // the page sees as true or false. Since the dialog can't be dismissed otherwise, one
            // of the two always runs.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                jsResult = result;
                AlertDialog.Builder confirm = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogCustom);
                confirm.setTitle(R.string.dialog_title);
                confirm.setCancelable(false);
                confirm.setMessage(message);
                confirm.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.confirm();
                    }
                }).create();
                confirm.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.cancel();
                    }
                }).create();
                AlertDialog dialog = confirm.show();
                AlertDialogUtil.removeTitleDevider(view, dialog);
                return true;
            }
        });

        // The download WebView keeps a plain chrome client, so it shows no JavaScript dialogs, and
        // uses the base download client to intercept its own redirects.
        downloadWebView.setDownloadListener(getDownloadListener());
        downloadWebView.setWebChromeClient(new WebChromeClient());
        downloadWebView.setWebViewClient(getDowloadWebViewclient());

        // With no network at start nothing is loaded, which leaves webView.getUrl() null until
        // reloadUrl loads the start page.
        if (isNetworkAvailable()) {
            webView.loadUrl(getStartUrl());
        } else {
            AlertDialogUtil.showNetworkAlert(this);
        }
    }

    @Override
    protected void onDestroy() {
        logout();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isBackButtonDobleClicked()) {
                AlertDialogUtil.showFinishAlert(this);
            } else {
                clickBackButton();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void reloadUrl() {
        if (isNetworkAvailable()) {
            if (webView.getUrl() == null) {
                webView.loadUrl(getStartUrl());
            } else {
                webView.reload();
            }
        } else {
            AlertDialogUtil.showNetworkAlert(this);
        }
    }

    /**
     * Builds an HTML mail body from the repeated "params" query values and opens a chooser among
     * mail apps.
     */
    private void sendEmail(String url) {
        Uri sendmailUrl = Uri.parse(url);
        String toEmail = sendmailUrl.getQueryParameter("toEmail");
        String subject = sendmailUrl.getQueryParameter("subject");
        List<String> params = sendmailUrl.getQueryParameters("params");
        StringBuilder html = new StringBuilder();

        html.append("<!DOCTYPE html><html><head><title>리걸포털 (단체회원 신청 정보)</title></head><body><div>");
        if (params != null) {
            for (String p : params) {
                // Plus signs are turned into spaces, so a value "a+b" becomes "a b", and each
                // value ends with a line break.
                html.append(p.replaceAll("\\+", " "));
                html.append("<br />");
            }
        }
        html.append("</div></body></html>");

        Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
        sendMailIntent.setData(Uri.parse("mailto:"));
        sendMailIntent.setType("text/html");
        // mail apps read the recipients as a String array
        if (toEmail != null) {
            sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        }
        // A missing subject is put as a null extra, and a missing toEmail leaves the recipient
        // list unset.
        sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml turns the markup into styled text, so the mail app gets formatting rather
        // than raw tags.
        sendMailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html.toString()));
        startActivity(Intent.createChooser(sendMailIntent, getApplicationContext().getResources().getText(R.string.email_chooser_title)));
    }
}
