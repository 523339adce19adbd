/*
 * Dialog button handler that first records startup as done in AppSettings and then opens the
 * center screen of the Main activity, whatever button was pressed.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

import jp.belmetix.android.amsgr.config.AppSettings;

final class ResetClickListener implements DialogInterface.OnClickListener {
  final Main activity;

  ResetClickListener(Main activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    AppSettings.setStartupDone();
    activity.openCenter();
  }
}
