/*
 * Dialog listener that stores the tapped item's index as the activity's sort index and then
 * rebuilds the tree.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

/**
 * ツリーからダイアログによる選択イベントリスナー
 */
final class ChoiceClickListener implements DialogInterface.OnClickListener {

	/** アクティビティ */
	final LogDataActivity activity;

	/**
	 * コンストラクタ
	 * @param activity 親アクティビティ
	 */
	ChoiceClickListener(final LogDataActivity activity) {
		this.activity = activity;
	}

	/**
	 * (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The index must be stored before reloadTree, so that the reload reads the new value.
		activity.sortIndex = which;
		activity.reloadTree();
	}
}
