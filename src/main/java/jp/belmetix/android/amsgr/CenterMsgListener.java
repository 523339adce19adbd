/*
 * Carries actions from the center screen's message list back into the app. Opening a message
 * starts the receive or send screen through CenterActivity, deleting goes to MessageStore
 * according to the list type, and refresh rereads all three counters.
 */
package jp.belmetix.android.amsgr;

/**
 * 中央画面のメッセージリストの操作を受けるリスナー
 * typeは2受信、0未送信、1送信済み
 */
final class CenterMsgListener implements jp.belmetix.android.amsgr.view.CenterMsgListener {
	final CenterActivity activity;

	CenterMsgListener(CenterActivity _activity){ this.activity = _activity;}

	// 選ばれたメッセージを開く
	@Override
	public final void openMessage(int type, Task task) {
		if (type == 2) {
			CenterActivity.requestReceive(activity, ((TransferInfo) task).getTag());
		} else {
			// Unsent and sent entries are both MailTasks, so either one opens on the send screen
			// by its message number.
			CenterActivity.requestSend(activity, ((MailTask) task).getMsgNo());
		}
	}

	// 選ばれたメッセージを削除する
	@Override
	public final void removeMessage(int type, Task task) {
		if (type == 2) {
			MessageStore.deleteTransferInfo(((TransferInfo) task).getTag());
		} else if (type == 0) {
			MessageStore.deleteMsg(((MailTask) task).getMsgNo());
		} else {
			// Any type other than 2 or 0 is treated as sent, and is taken out of the store with
			// remove rather than deleteMsg.
			MessageStore.remove(((MailTask) task).getMsgNo());
		}
	}

	@Override
	public final void refresh() {
		activity.refreshRecvCount();
		activity.refreshSendCount();
		activity.refreshResendCount();
	}

	@Override
	public final void onShown() {
		// リスト表示中はカウンタを更新しない、閉じた時にrefreshで読み直す
	}
}
