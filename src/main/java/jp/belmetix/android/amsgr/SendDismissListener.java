/*
 * Dialog button handler for the send screen whose click does nothing; the stored activity is never
 * read.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

final class SendDismissListener implements DialogInterface.OnClickListener {
	final SendActivity activity;

	SendDismissListener(SendActivity _activity){ this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
