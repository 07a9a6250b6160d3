/*
 * Handles a WebView download request by working out a prefixed file name and a MIME type, then
 * either opening a copy already in the public Downloads folder or queuing a DownloadManager
 * request. The id, name and MIME type of the last request are kept in fields and read back through
 * the getters by DocDownloadReceiver, which opens the file when the download ends. Without storage
 * permission it asks for it and hides the activity's loading image instead of queuing.
 */
package com.telmevio.free.lawinfo.listener;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;

import com.telmevio.free.lawinfo.R;
import com.telmevio.free.lawinfo.activity.TelmevioActivity;

import java.io.File;

public class DocDownloadListener implements DownloadListener {

  private static final String FILENAME_PREFIX = "telmevio_";

  private TelmevioActivity activity;
  private Long downloadId;
  private String fileName;
  private String mimeType;


  public DocDownloadListener(TelmevioActivity activity) {
    this.activity = activity;
  }

  public Long getDownloadId() {
    return downloadId;
  }

  public String getFileName() {
    return fileName;
  }

  public String getMimeType() {
    return this.mimeType;
  }

  /**
   * Returns true only if write access is already granted; otherwise it starts the permission
   * request with code 1 and returns false at once, without waiting for the user's answer.
   */
  private boolean isStoragePermissionGranted() {
    if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      ActivityCompat
          .requestPermissions(
              activity,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              1
          );
    }

    return false;
  }

  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    DownloadManager downloadManager = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);

    Uri uri = Uri.parse(url);

    String name = uri.getLastPathSegment();

    // The text after "filename=" up to the first ';', without quotes, replaces the URL's last
    // segment, e.g. "attachment; filename=\"a.pdf\"; size=3" gives "a.pdf".
    if (contentDisposition.contains("filename=")) {
      String[] contentDispositionSplit = contentDisposition.split("filename=");
      if (contentDispositionSplit.length > 1) {
        if (contentDispositionSplit[1].contains(";")) {
          name = contentDispositionSplit[1].substring(0, contentDispositionSplit[1].indexOf(";"));
        } else {
          name = contentDispositionSplit[1];
        }
        name = name.replace("\"", "");
      }
    }

    // Keeps only the last path component, so a header name like "../x/a.pdf" becomes "a.pdf".
    if (name != null) {
      name = new File(name).getName();
    }

    // Returns with no fields changed when no name is left, e.g. a URL with no path and no filename
    // in the header.
    if (name == null || "".equals(name.trim())) {
      return;
    }

    name = FILENAME_PREFIX + name;

    // Without a dot, lastIndexOf gives -1 and the whole name becomes the extension; "telmevio_a.PDF"
    // gives "PDF", looked up as "pdf".
    String filenameExtension = name.substring(name.lastIndexOf(".") + 1, name.length());
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filenameExtension.toLowerCase());
    this.mimeType = mime;
    this.fileName = name;

    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + name.trim());
    // An existing file with this name is opened directly and nothing is queued, so downloadId
    // keeps any earlier value.
    if (file.exists()) {
      this.activity.openDownloadedDocument(name, mime);
    } else {
      DownloadManager.Request request = new DownloadManager.Request(uri);

      request.setTitle(this.activity.getResources().getText(R.string.document_title));
      request.setDescription(url);
      request.setMimeType(mime);
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

      File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      // Creates the Downloads folder if it is absent, so the request's destination directory
      // exists before enqueue.
      downloadFolder.mkdirs();

      if (isStoragePermissionGranted()) {
        // DocDownloadReceiver reads this id to look up the finished download's status.
        this.downloadId = downloadManager.enqueue(request);
      } else {
        this.activity.hideLoadingImage();
      }
    }
  }

}
