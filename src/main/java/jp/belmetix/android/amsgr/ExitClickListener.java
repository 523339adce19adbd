/*
 * Dialog button handler that closes the Main activity it was built with, whatever button was
 * pressed.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
  final Main activity;

  ExitClickListener(Main activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
