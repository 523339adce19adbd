/*
 * Dialog button handler that copies the received message text shown on screen into the system
 * clipboard.
 */
package jp.belmetix.android.amsgr;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;

final class ClipboardCopyListener implements DialogInterface.OnClickListener {
	final ReceiveActivity activity;

	ClipboardCopyListener(ReceiveActivity _activity){this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The legacy android.text.ClipboardManager is used, so only plain text is copied.
		final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(activity.messageView.getText());
	}
}
