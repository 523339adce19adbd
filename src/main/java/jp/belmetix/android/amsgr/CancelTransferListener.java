/*
 * Dialog button handler that asks the running file download for the shown message to stop.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

// 転送中断
final class CancelTransferListener implements DialogInterface.OnClickListener {
	final ReceiveActivity activity;

	CancelTransferListener(ReceiveActivity _activity){this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The task reference is null when no download is running, because the download clears it
		// when it ends.
		if (activity.message.getTask() != null) {
			activity.message.getTask().stopTransfer();
		}
	}
}
