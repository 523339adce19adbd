package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

/**
 * ツリーからダイアログによる空イベントリスナー
 */
final class EmptyClickListener implements DialogInterface.OnClickListener {

	/** アクティビティ */
	final LogDataActivity activity;

	/**
	 * コンストラクタ
	 * @param activity 親アクティビティ
	 */
	EmptyClickListener(final LogDataActivity activity) {
		// The activity is stored, but onClick does nothing, so a click leaves only the dialog's
		// own handling.
		this.activity = activity;
	}

	/**
	 * (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	}
}
