/*
 * Ties broadcasts to one activity. On each broadcast it asks that activity whether any network is
 * up, and if none is, it shows the app's network alert over it.
 */
package com.telmevio.free.lawinfo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telmevio.free.lawinfo.activity.TelmevioActivity;
import com.telmevio.free.lawinfo.util.AlertDialogUtil;

/**
 * Shows the network alert for its activity when a connectivity change leaves no active network.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

  private TelmevioActivity activity;


  public NetworkStatusReceiver(TelmevioActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The Intent is never read, so only the activity's own check decides. A broadcast that arrives
    // while a network is still up does nothing.
    if (!this.activity.isNetworkAvailable()) {
      AlertDialogUtil.showNetworkAlert(this.activity);
    }
  }

}
