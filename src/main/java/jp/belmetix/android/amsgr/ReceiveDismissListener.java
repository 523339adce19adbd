/*
 * Dialog button handler for the receive screen whose click has no effect. The activity reference
 * is stored but never used.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

/**
 * 反応無効
 */
final class ReceiveDismissListener implements DialogInterface.OnClickListener {
	final ReceiveActivity activity;// 受信側で実行された時の戻り先(SELF)

	ReceiveDismissListener(ReceiveActivity _activity){this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
