/*
 * Builds and shows two modal alert dialogs: one asking to close the app, one reporting a network
 * error with reload and close buttons. Both start from a shared builder that sets the custom style
 * and title and makes the dialog non-cancelable. That builder also stores the activity in a static
 * field the button listeners read later, so each show call binds them to the latest activity.
 * After showing, the platform title divider is made transparent.
 */
package com.telmevio.free.lawinfo.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.telmevio.free.lawinfo.R;
import com.telmevio.free.lawinfo.activity.TelmevioActivity;

public class AlertDialogUtil {
    
    /**
     * Set on every build; click listeners read it when a button is pressed, not when the dialog is
     * built.
     */
    private static TelmevioActivity TELMEVIO_ACTIVITY;
    
    private static AlertDialog.Builder getAnonymousAlertDialog(TelmevioActivity telmevioActivity) {
        TELMEVIO_ACTIVITY = telmevioActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(telmevioActivity, R.style.AlertDialogCustom);
        builder.setTitle(R.string.dialog_title);
        // Not cancelable, so back press or an outside touch does not close it; only the buttons
        // do.
        builder.setCancelable(false);
        return builder;
    }
    
    private static AlertDialog.Builder getFinishAlertDialog(TelmevioActivity telmevioActivity) {
        AlertDialog.Builder builder = getAnonymousAlertDialog(telmevioActivity);
        builder.setMessage(R.string.finish_message);
        
        builder.setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener(){
          @Override
          public void onClick(DialogInterface dialog, int id) {
              // finishAffinity closes this activity and the ones below it in the task that share
              // its affinity.
              TELMEVIO_ACTIVITY.finishAffinity();
          }
        });
        
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              // Only closes the dialog and leaves the activity running.
              dialog.cancel();
          }
        });
        
        return builder;
    }
    
    private static AlertDialog.Builder getNetworkAlertDialog(TelmevioActivity telmevioActivity) {
        AlertDialog.Builder builder = getAnonymousAlertDialog(telmevioActivity);
        builder.setMessage(R.string.network_error);
        
        builder.setPositiveButton(R.string.reload_button, new DialogInterface.OnClickListener(){
          @Override
          public void onClick(DialogInterface dialog, int id) {
              TELMEVIO_ACTIVITY.reloadUrl();
          }
        });
        
        builder.setNegativeButton(R.string.finish_button, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              TELMEVIO_ACTIVITY.finishAffinity();
          }
        });
        
        return builder;
    }
    
    public static void removeTitleDevider(WebView webView, AlertDialog dialog) {
    	// Looks up the framework's "titleDivider" view by name; if the dialog has no such view,
    	// nothing is changed.
    	int titleDividerId = webView.getResources().getIdentifier("titleDivider", "id", "android");
    	View titleDivider = dialog.findViewById(titleDividerId);
    	if (titleDivider != null) {
    		titleDivider.setBackgroundColor(ContextCompat.getColor(webView.getContext(), android.R.color.transparent));
    	}
    }
    
    public static AlertDialog showFinishAlert(TelmevioActivity telmevioActivity) {
        // show() creates the dialog's views, so the divider lookup must come after it.
        AlertDialog dialog = getFinishAlertDialog(telmevioActivity).show();
        removeTitleDevider(telmevioActivity.getFrontWebView(), dialog);
        return dialog;
    }
    
    public static AlertDialog showNetworkAlert(TelmevioActivity telmevioActivity) {
    	AlertDialog dialog = getNetworkAlertDialog(telmevioActivity).show();
    	removeTitleDevider(telmevioActivity.getFrontWebView(), dialog);
        return dialog;
    }
}
