/*
 * Thread that looks up one stored MailTask by number and sends its packet to each recipient in
 * turn. Before any send, every recipient is registered as pending when the message has
 * attachments, and the task is marked sent. Hosts not in AccountRegistry are skipped. A failure
 * for one host is logged and does not stop the others.
 */
package jp.belmetix.android.amsgr;

/**
 * 保存されたMailTaskを宛先の各ホストへ送信するスレッド
 */
final class MailSendThread extends Thread {

	/** 公開鍵の返答を待つ時間(ミリ秒) */
	private static final long KEY_WAIT = 3000L;

	private final long msgNo;

	MailSendThread(final long msgNo) {
		this.msgNo = msgNo;
	}

	@Override
	public final void run() {
		final MailTask task = MessageStore.get(msgNo);
		if (task == null) {
			return;
		}
		// The recipients are copied to an array, so the loop is not disturbed when hosts leave the
		// list during sending.
		final Object[] hosts = task.getRecipients().toArray();
		// 添付ファイルは各ホストが取得し終えるまで待つ
		if (task.hasAttachments()) {
			for (Object host : hosts) {
				task.addPending((String) host);
			}
		}
		// 受信確認が届く前に送信済みにする
		MessageStore.markSent(msgNo, task);
		for (Object host : hosts) {
			final String address = (String) host;
			MailAccount account = AccountRegistry.getAccount(address);
			if (account == null) {
				continue;
			}
			try {
				// 暗号化を受け付けるホストの公開鍵がまだ無ければ要求して待つ
				if (account.isSecure() && account.getKeyInfo() == null) {
					MessageSender.requestPublicKey(account.getCharset(), address);
					final long limit = System.currentTimeMillis() + KEY_WAIT;
					// Polls every 50 ms for up to KEY_WAIT, about 60 polls for 3000 ms, and
					// re-reads the registry each time. After the time runs out, the send still
					// goes ahead with the account as it is.
					while (account != null && account.getKeyInfo() == null
							&& System.currentTimeMillis() < limit) {
						Thread.sleep(50L);
						account = AccountRegistry.getAccount(address);
					}
					// The host may have left the registry while this thread was waiting.
					if (account == null) {
						continue;
					}
				}
				MessageSender.sendIfEnabled(address,
						MessageSender.encodePacket(account, task));
			} catch (Exception e) {
				DebugLog.debugLog("amsgr", "send failed: " + address);
			}
		}
	}
}
