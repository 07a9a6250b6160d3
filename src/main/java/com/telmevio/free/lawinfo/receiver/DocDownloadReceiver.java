/*
 * Handles a broadcast by looking up the download whose id DocDownloadListener last stored and, if
 * it succeeded, opening the saved file in another app. A failed download shows a toast, one for
 * lack of space and another for any other reason, and is removed from DownloadManager. The loading
 * image is hidden on every broadcast, whatever the outcome.
 */
package com.telmevio.free.lawinfo.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telmevio.free.lawinfo.R;
import com.telmevio.free.lawinfo.activity.TelmevioActivity;
import com.telmevio.free.lawinfo.listener.DocDownloadListener;

import java.io.File;

public class DocDownloadReceiver extends BroadcastReceiver {

  private TelmevioActivity activity;

  private DocDownloadListener docDownloadListener;


  public DocDownloadReceiver(TelmevioActivity activity, DocDownloadListener docDownloadListener) {
    this.activity = activity;
    this.docDownloadListener = docDownloadListener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Long downloadId = this.docDownloadListener.getDownloadId();
    this.activity.hideLoadingImage();

    // A null id means the listener never queued a download, so nothing is queried.
    if (downloadId != null) {
      DownloadManager downloadManager
          = (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
      Cursor cursor = downloadManager.query(query);
      if (cursor != null && cursor.moveToFirst()) {
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
          this.openDocument(context);
        } else {
          int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
          if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            Toast.makeText(context, R.string.insufficient_storage, Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(context, R.string.download_error_toast, Toast.LENGTH_SHORT).show();
          }
          // Removing the entry also deletes any file DownloadManager wrote for it.
          downloadManager.remove(downloadId);
        }
      }
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Builds the path from the listener's stored name, which carries the "telmevio_" prefix, and
   * wraps it in a FileProvider content URI with read permission granted so the viewing app can
   * open it.
   */
  private void openDocument(Context context) {
    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    File file = new File(path + "/" + this.docDownloadListener.getFileName());
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setDataAndType(FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".fileprovider", file),
        this.docDownloadListener.getMimeType());
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // When no installed app handles this data and MIME type, the user is told and sent to the
    // system Downloads list instead.
    if (this.activity.getApplicationContext().getPackageManager()
        .queryIntentActivities(intent, PackageManager.GET_META_DATA).size() == 0) {
      Toast.makeText(context, R.string.need_application, Toast.LENGTH_SHORT).show();
      this.activity.startActivity(
          new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
      );
    } else {
      this.activity.startActivity(intent);
    }
  }

}
