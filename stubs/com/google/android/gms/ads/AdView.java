// Stand-in for the ad library's banner view, which is not served here: it shows no ad and
// fetches nothing. It only takes the calls that AmActivity makes, so the screens run.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  private AdRequest request;

  public AdView(Context context) {
    super(context);
  }

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    this.request = request;
  }

  /**
   * The body is empty here, whereas the real AdView pauses its ad activity.
   */
  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
    request = null;
  }
}
