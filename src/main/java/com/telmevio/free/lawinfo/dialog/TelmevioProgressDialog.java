/*
 * Progress dialog that uses a custom layout whose spinner image is a frame animation, started on
 * show and stopped on dismiss.
 */
package com.telmevio.free.lawinfo.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.telmevio.free.lawinfo.R;

public class TelmevioProgressDialog extends ProgressDialog {
  private AnimationDrawable animation;

  public TelmevioProgressDialog(Context context) {
    super(context, R.style.ProgressHUD);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.progress_hud);
    ImageView imageView = findViewById(R.id.spinnerImageView);
    imageView.setBackgroundResource(R.drawable.spinner);

    // The spinner background set just above is read back and cast, so the spinner drawable must be
    // an AnimationDrawable.
    animation = (AnimationDrawable) imageView.getBackground();
  }

  @Override
  public void show() {
      super.show();

      // super.show() runs onCreate on first show, so the field is set here; it stays null only if
      // dismiss comes before any show.
      if(animation != null) {
          animation.start();
      }
  }

  @Override
  public void dismiss() {
    super.dismiss();
    
    if(animation != null) {
        animation.stop();
    }
  }
}
