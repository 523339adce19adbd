/*
 * Dialog button listener whose onClick does nothing, so the button only closes its dialog and
 * saves nothing.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final CenterActivity activity;

	CancelClickListener(CenterActivity _activity){ this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
