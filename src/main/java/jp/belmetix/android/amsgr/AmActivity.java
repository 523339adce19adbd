/*
 * Base activity for screens that show a banner ad. It creates an AmHandler for the activity during
 * construction. It loads an ad into the view with id adView when a subclass asks, and pauses,
 * resumes and destroys that ad with the activity lifecycle.
 */
package jp.belmetix.android.amsgr;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

abstract public class AmActivity extends Activity {
  public AmActivity() {
  }

  protected AdView adView;
  protected Handler handler;

  {
    // The instance initializer runs before any constructor body, so handler is set up by the time
    // a subclass uses it.
    handler = new AmHandler(this);
  }

  /**
   * 広告を読み込みます。
   */
  final protected void loadAds() {
    // 広告を検索して読み込む
    adView = (AdView) findViewById(R.id.adView);
    // findViewById needs the content view, so subclasses call this after setContentView; layouts
    // without an adView are skipped.
    if (adView != null) {
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
    }
  }

  /**
   * 広告の表示・非表示を設定します。
   *
   * @param visibility View#VISIBLE等
   */
  final protected void setAdVisibility(int visibility) {
    // Needs an ad view found by loadAds; adView is null before that call or when the layout has
    // none.
    adView.setVisibility(visibility);
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.removeAllViews();
      adView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }


  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

}
