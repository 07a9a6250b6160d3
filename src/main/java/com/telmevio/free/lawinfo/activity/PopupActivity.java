/*
 * Shows a popup screen with two WebViews. A visible one loads the "requestUrl" intent extra, and a
 * hidden one is used only for document downloads. URLs are routed through callInternalFunction,
 * which matches lowercase substrings to close the screen, start a download, fetch a mail template
 * or fetch a printable page. The mail and print requests run on AsyncTasks that POST to addresses
 * built from getTelmevioMobileUrl(), then pass the response to another activity through an Intent.
 * Page scripts reach the activity through the "APPPopup" bridge, and JavaScript alert and confirm
 * calls appear as native dialogs.
 */
package com.telmevio.free.lawinfo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.telmevio.free.lawinfo.util.AlertDialogUtil;
import com.telmevio.free.lawinfo.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PopupActivity extends TelmevioActivity {

  /**
   * Created with the activity on the main thread, so posting to it moves work from JavaScript
   * bridge calls (which run on a WebView background thread) back onto the UI thread.
   */
  private final Handler handler = new Handler();
  private WebView webView;
  private WebView downloadWebView;
  /**
   * Set when the visible WebView first reaches 100% progress. After that, onProgressChanged stops
   * toggling the loading image.
   */
  private boolean isFirstPageLoaded;

  @Override
  protected boolean callInternalFunction(String url) {
    if (url.toLowerCase().contains("main/listback")) {
      finish();
      return true;
    } else if (url.toLowerCase().contains("docdownload")) {
      downloadDoc(url);
      return true;
    } else if (url.toLowerCase().contains("sendmail")) {
      new EmailTask().execute(url);
      return true;
    } else if (url.toLowerCase().contains("main/printview")) {
      // Builds the print address from the query, e.g. "...main/printview?sId=12&cat=Doc/Print"
      // gives the mobile base URL + "Doc/Print?sId=12". cat is appended unencoded, and a missing
      // parameter is appended as the text "null".
      Uri uri = Uri.parse(url);
      String sId = uri.getQueryParameter("sId");
      String cat = uri.getQueryParameter("cat");
      try {
        StringBuilder urlBuilder = new StringBuilder(getTelmevioMobileUrl());
        urlBuilder.append(cat).append("?sId=").append(sId);
        URL printUrl = new URL(urlBuilder.toString());
        new PrintTask().execute(printUrl);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
      return true;
    }
    return false;
  }

  /**
   * Shows the loading image and then hands the URL to the hidden WebView, whose download listener
   * and client take over. This method does not hide the image itself.
   */
  protected void downloadDoc(String url) {
    showLoadingImage();
    downloadWebView.loadUrl(url);
  }

  @Override
  public WebView getFrontWebView() {
    return webView;
  }

  /**
   * Detects the app by looking up its package. NameNotFoundException means it is absent. Only the
   * pre-KitKat print path calls this.
   */
  private boolean hasGoogleCloudPrintApp() {
    boolean isFindApp = false;
    PackageManager pm = getPackageManager();
    try {
      pm.getPackageInfo("com.google.android.apps.cloudprint", 0);
      isFindApp = true;
    } catch (PackageManager.NameNotFoundException e) {
      // not installed
    }
    return isFindApp;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_popup);

    webView = findViewById(R.id.popupWebView);
    downloadWebView = findViewById(R.id.popupDownloadWebView);
    Bundle bundle = super.getIntent().getExtras();
    String requestUrl = bundle.getString("requestUrl");
    // Both WebViews receive the same base settings before their clients are attached below.
    prepareSettings(webView);
    prepareSettings(downloadWebView);

    // Only the visible WebView exposes the bridge, under the name "APPPopup"; the download WebView
    // has none.
    webView.addJavascriptInterface(new PopupJavaScriptInterface(), "APPPopup");

    webView.setWebChromeClient(new WebChromeClient() {
      // Holds the result of the most recent alert or confirm call. The button handlers read this
      // field rather than the callback parameter.
      private JsResult jsResult;

      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        jsResult = result;
        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogCustom);
        dialog.setTitle(R.string.dialog_title);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            jsResult.confirm();
          }
        }).create();
        AlertDialog dialogIstance = dialog.show();

        // Looks up the framework's "titleDivider" id by name at runtime. Where it doesn't exist,
        // the id is 0, findViewById returns null, and the recolor is skipped.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialogIstance.findViewById(dividerId);
        if (divider != null) {
          divider.setBackgroundColor(ContextCompat.getColor(view.getContext(), android.R.color.transparent));
        }
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        jsResult = result;
        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogCustom);
        dialog.setTitle(R.string.dialog_title);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            jsResult.confirm();
          }
        }).create();
        dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            jsResult.cancel();
          }
        }).create();
        AlertDialog dialogIstance = dialog.show();
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialogIstance.findViewById(dividerId);
        if (divider != null) {
          divider.setBackgroundColor(ContextCompat.getColor(view.getContext(), android.R.color.transparent));
        }
        return true;
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        if (!isFirstPageLoaded) {
          showLoadingImage();
          if (newProgress == 100) {
            hideLoadingImage();
            isFirstPageLoaded = true;
          }
        }
        super.onProgressChanged(view, newProgress);
      }
    });
    webView.setWebViewClient(getWebViewClient());
    // The hidden WebView gets the download listener and a plain chrome client, so its script
    // dialogs are not given the custom handling above.
    downloadWebView.setDownloadListener(getDownloadListener());
    downloadWebView.setWebChromeClient(new WebChromeClient());
    downloadWebView.setWebViewClient(getDowloadWebViewclient());

    // When offline, nothing is loaded and an alert is shown. reloadUrl can later load the original
    // URL.
    if (this.isNetworkAvailable()) {
      webView.loadUrl(requestUrl);
    } else {
      AlertDialogUtil.showNetworkAlert(this);
    }
  }

  private class PopupJavaScriptInterface {

    @JavascriptInterface
    public void popupColse() {
      // finish() is posted to the main-thread handler because this bridge method is called off the
      // UI thread.
      handler.post(new Runnable() {
        public void run() {
          finish();
        }
      });
    }

    @JavascriptInterface
    public void popupShare(final String subject, final String title) {
      // Percent-decodes first, then replaces three HTML entities. "O&#39;Neil" becomes "O'Neil".
      String emailSubject = Uri
          .decode(subject)
          .replace("&#39;", "'")
          .replace("&#183;", "·")
          .replace("&quot;", "\"");
      String emailTitle = Uri
          .decode(title)
          .replace("app.docsite.example","docsite.example")
          .replace("appfree.docsite.example","docsite.example");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The subject is prefixed with "DocSite-", e.g. "DocSite-O'Neil".
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "DocSite-" + emailSubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailTitle);
        startActivity(Intent.createChooser(sendIntent, "공유하기"));
    }
  }

  @Override
  protected void onDestroy() {
    // Dismisses the loading image before the activity is torn down.
    dismissLodingImage();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is always consumed here. When isBackButtonDobleClicked() reports true,
    // finishAffinity closes this activity and those below it in the task; otherwise
    // clickBackButton() is called.
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      if (this.isBackButtonDobleClicked()) {
        finishAffinity();
      } else {
        super.clickBackButton();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void reloadUrl() {
    if (this.isNetworkAvailable()) {
      // A null URL means nothing has loaded yet (for example, the activity started offline), so
      // the original extra is loaded instead of calling reload().
      if (webView.getUrl() == null) {
        Bundle bundle = super.getIntent().getExtras();
        String requestUrl = bundle.getString("requestUrl");
        webView.loadUrl(requestUrl);
      } else {
        webView.reload();
      }
    } else {
      AlertDialogUtil.showNetworkAlert(this);
    }
  }

  /**
   * Fetches the server-rendered printable page for each URL and starts a print flow chosen by OS
   * version.
   */
  private class PrintTask extends AsyncTask<URL, Void, Void> {

    @Override
    protected Void doInBackground(URL... params) {
      HttpURLConnection conn = null;
      InputStream inputStream = null;
      FileOutputStream fileOutputStream = null;
      BufferedReader reader = null;
      try {
        for (URL url : params) {
          // Each URL is opened as a POST with output enabled, but no request body is written.
          conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setDoOutput(true);
          conn.setDoInput(true);
          if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            Date date = new Date();
            // The job name is "DocSite_" followed by fourteen digits formatted from the current
            // time.
            String jobName = "DocSite_" + dateFormat.format(date);
            inputStream = conn.getInputStream();
            // On KitKat and newer, the raw bytes are copied into a temporary .html file, which
            // PrintDialogActivity receives as a file URI. Older versions read the body as text and
            // send it to the external print app instead.
            if (!DeviceUtil.isLowerThanKitkat()) {
              File file = File.createTempFile("print_", ".html");
              // deleteOnExit removes the file only when the VM exits, not when printing ends.
              file.deleteOnExit();
              fileOutputStream = new FileOutputStream(file);
              int read = 0;
              byte[] bytes = new byte[4096];
              while ((read = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, read);
              }
              Intent intent = new Intent(getApplicationContext(), PrintDialogActivity.class);
              intent.setDataAndType(Uri.fromFile(file), "text/html");
              intent.putExtra("title", jobName);
              startActivity(intent);
            } else {
              if (hasGoogleCloudPrintApp()) {
                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                  builder.append(line).append("\n");
                }
                String html = builder.toString().trim();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage("com.google.android.apps.cloudprint");
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_TITLE, jobName);
                intent.putExtra(Intent.EXTRA_TEXT, html);
                startActivity(intent);
              } else {
                // With no print app installed, publishProgress routes to onProgressUpdate, which
                // runs on the UI thread where a Toast can be shown.
                publishProgress();
              }
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        try {
          if (null != inputStream) {
            inputStream.close();
          }
          if (null != fileOutputStream) {
            fileOutputStream.close();
          }
          if (null != reader) {
            reader.close();
          }
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      // Shows a long toast telling the user a printer app is needed.
      Toast.makeText(getApplicationContext(), R.string.need_printer_app, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Fetches an HTML mail template from the server for each sendmail URL and opens a share chooser
   * with it.
   */
  private class EmailTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
      HttpURLConnection conn = null;
      InputStream inputStream = null;
      BufferedReader reader = null;
      try {
        for (String emailUrl : params) {
          Uri emailUri = Uri.parse(emailUrl);
          String sId = emailUri.getQueryParameter("sId");
          String emailTitle = emailUri.getQueryParameter("title");
          // getQueryParameter returns the decoded title, so it is encoded again as UTF-8 form
          // data, e.g. "A B" becomes "A+B". If the title is missing, encode throws a
          // NullPointerException, which the catch below logs.
          String encodedTitle = URLEncoder.encode(emailTitle, "UTF-8");
          String requestUrl = getTelmevioMobileUrl() + "MailAjax/GetMailTemplate?sId=" + sId + "&title=" + encodedTitle;
          URL url = new URL(requestUrl);

          conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setDoOutput(true);
          conn.setDoInput(true);
          if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
            StringBuilder builder = new StringBuilder();
            inputStream = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
              builder.append(line).append("\n");
            }
            String html = builder.toString().trim();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
            // Html.fromHtml turns the trimmed template into styled text rather than raw markup.
            // The chooser title comes from a string resource.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));

            startActivity(Intent.createChooser(emailIntent, getApplicationContext().getResources().getText(R.string.email_chooser_title)));
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        try {
          if (null != inputStream) {
            inputStream.close();
          }
          if (null != reader) {
            reader.close();
          }
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      return null;
    }
  }
}
