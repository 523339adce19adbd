/*
 * Wraps the receive screen so a download task can call back into it for button updates.
 */
package jp.belmetix.android.amsgr;

/**
 * FileReceiveTaskから受信画面を参照するためのホルダー
 */
final class ReceiveActivityHolder {

	final ReceiveActivity activity;

	private ReceiveActivityHolder(ReceiveActivity _activity) {
		this.activity = _activity;
	}

	/**
	 * The byte argument is ignored; this constructor only delegates to the private one.
	 */
	ReceiveActivityHolder(ReceiveActivity _activity, byte unused) {
		this(_activity);
	}
}
