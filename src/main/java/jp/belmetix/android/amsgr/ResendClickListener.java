/*
 * Dialog listener that opens SendActivity with the log screen's tag and the displayed log message
 * text as extras, then finishes the log screen.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * ツリーからダイアログによる再送イベントリスナー
 */
final class ResendClickListener implements DialogInterface.OnClickListener {

	/** アクティビティ */
	final LogDataActivity activity;

	/**
	 * コンストラクタ
	 * @param activity 親アクティビティ
	 */
	ResendClickListener(final LogDataActivity activity) {
		this.activity = activity;
	}

	/**
	 * (非 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final Intent intent = new Intent(activity, SendActivity.class);
		intent.putExtra("intent_bundle_class", LogDataActivity.TAG);
		intent.putExtra("intent_bundle_text", activity.logMsg.getText());
		activity.startActivity(intent);
		// Finishing after startActivity removes the log screen, so going back from the send screen
		// does not return to it.
		activity.finish();
	}
}
