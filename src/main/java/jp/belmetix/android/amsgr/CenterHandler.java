/*
 * Handles each queued message on the looper this handler is bound to and turns its what value into
 * one refresh call on the activity. Any value other than 1, 2 or 3 is ignored.
 */
package jp.belmetix.android.amsgr;

import android.os.Handler;
import android.os.Message;

/**
 * 変更された種類(1受信、2未送信、3送信済み)のカウンタを更新する
 */
final class CenterHandler extends Handler {
	final CenterActivity activity;

	CenterHandler(CenterActivity _activity){ this.activity = _activity;}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.refreshRecvCount();
			break;
		case 2:
			activity.refreshSendCount();
			break;
		case 3:
			activity.refreshResendCount();
			break;
		default:
			break;
		}
	}
}
