/*
 * Dialog button handler that unlocks a password-locked received message.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

import jp.belmetix.android.amsgr.config.AppSettings;

final class ReceiveConfirmListener implements DialogInterface.OnClickListener {
	final ReceiveActivity activity;// 受信側で実行された時の戻り先(SELF)

	ReceiveConfirmListener(ReceiveActivity _activity){this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The typed password is cleared from the field before checking, so it does not stay on
		// screen either way.
		final String password = activity.passwordInput.getText().toString();
		activity.passwordInput.setText("");
		// A match stores the message's log record and then shows the message. A mismatch opens
		// dialog 1 instead.
		if (AppSettings.isLockPassword(password)) {
			LogDatabase.insert(activity.message.getLogRecord());
			activity.revealMessage();
		} else {
			activity.showDialog(1);
		}
	}
}
