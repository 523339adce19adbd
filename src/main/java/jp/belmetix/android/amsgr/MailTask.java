/*
 * One outgoing message on its way from draft to sent, holding its number, state, text, recipient
 * addresses, attachments and option flags. Recipients are dropped as hosts confirm. A separate
 * pending map counts the files each host still has to fetch, and isDone is true only when both are
 * empty. The sealed flag starts from the app setting, and the creation time decides the order in
 * the list.
 */
package jp.belmetix.android.amsgr;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import jp.belmetix.android.amsgr.config.AppSettings;

/**
 * 送信するメッセージ(下書き、送信中、送信済み)
 * stateは0未送信、1送信中、2送信済み
 */
public final class MailTask implements Task {

	private long msgNo;
	private int state = 0;
	private String subject = "";
	private ArrayList recipients = new ArrayList();
	private ArrayList attachments = new ArrayList();
	private boolean sealed;
	private boolean locked;
	private boolean autoReply;
	private final long created;
	// 添付ファイルの取得を待っているホストと残りファイル数
	private final ConcurrentHashMap<String, Integer> pending =
			new ConcurrentHashMap<String, Integer>();

	public MailTask() {
		this.sealed = AppSettings.isSealed();
		this.created = System.currentTimeMillis();
	}

	@Override
	public final String describe() {
		String names = "";
		for (Object address : recipients.toArray()) {
			MailAccount account = AccountRegistry.getAccount((String) address);
			// Each address shows as the account's nickname when the host is known, otherwise as
			// the raw address. For example, two known hosts named A and B give "To:A,B".
			names += (names.length() > 0 ? "," : "")
					+ (account != null ? account.getNickName() : address);
		}
		return "To:" + names;
	}

	@Override
	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public final long getCreatedAt() {
		return created;
	}

	// 作成日時順で比較
	@Override
	public final int compareTo(Object obj) {
		final Task task = (Task) obj;
		// Compares the two times instead of subtracting them, so a large difference between them
		// cannot overflow an int.
		return created < task.getCreatedAt() ? -1
			: created > task.getCreatedAt() ? 1 : 0;
	}

	public final long getMsgNo() {
		return msgNo;
	}

	public final void setMsgNo(long msgNo) {
		this.msgNo = msgNo;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final ArrayList getRecipients() {
		return recipients;
	}

	public final void setRecipients(ArrayList recipients) {
		// A null list is replaced with an empty one, so the size and recipient methods never meet
		// null.
		this.recipients = recipients != null ? recipients : new ArrayList();
	}

	public final synchronized void addRecipient(String address) {
		recipients.add(address);
	}

	public final synchronized void removeRecipient(String address) {
		recipients.remove(address);
	}

	public final int getRecipientCount() {
		return recipients.size();
	}

	public final boolean hasMultipleRecipients() {
		return recipients.size() > 1;
	}

	public final ArrayList getAttachments() {
		return attachments;
	}

	public final void setAttachments(ArrayList attachments) {
		this.attachments = attachments;
	}

	public final boolean hasAttachments() {
		// The attachment list can be null through setAttachments, so null counts as having no
		// attachments.
		return attachments != null && attachments.size() > 0;
	}

	public final Attachment getAttachment(int index) {
		// Returns null when there are no attachments or when the index is at or past the end.
		return hasAttachments() && index < attachments.size()
				? (Attachment) attachments.get(index) : null;
	}

	// 封書
	public final boolean isSealed() {
		return sealed;
	}

	public final void setSealed(boolean sealed) {
		this.sealed = sealed;
	}

	// 鍵付き
	public final boolean isLocked() {
		return locked;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	// 不在時の自動応答
	public final boolean isAutoReply() {
		return autoReply;
	}

	/**
	 * 不在時の自動応答にする:宛先はそのホストだけ、本文はtext
	 */
	public final void makeAutoReply(String address, String text) {
		// Replaces the list rather than clearing it, so any caller still holding the old list
		// keeps its contents.
		recipients = new ArrayList();
		recipients.add(address);
		subject = text;
		autoReply = true;
	}

	/**
	 * 送信したホストに添付ファイルの取得を待たせる
	 */
	public final void addPending(String address) {
		// The count starts at the number of attachments. With two files a host starts at 2, and
		// calling this again resets it to 2.
		pending.put(address, attachments.size());
	}

	public final boolean isPending(String address) {
		return pending.containsKey(address);
	}

	/**
	 * ホストにファイルを1つ送った
	 *
	 * @return そのホストに残りのファイル数
	 */
	public final int countRemaining(String address) {
		// Lowers the count atomically. A host at 2 gets 1 and then 0 on the next call. A host that
		// is not pending gets 0 and is not added. The entry stays, even at 0, until removePending.
		Integer remaining = pending.computeIfPresent(address, (host, count) -> count - 1);
		return remaining != null ? remaining : 0;
	}

	public final void removePending(String address) {
		pending.remove(address);
	}

	/**
	 * 受信確認を待つホストも、ファイル取得を待つホストも無くなったらtrue
	 */
	public final synchronized boolean isDone() {
		// Synchronized on the same lock as addRecipient and removeRecipient, so it sees a settled
		// recipient list.
		return recipients.isEmpty() && pending.isEmpty();
	}
}
