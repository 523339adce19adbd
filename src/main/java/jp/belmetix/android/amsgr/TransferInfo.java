/*
 * Holds one received message with attached files: the sender details, flags, the queue of file
 * entries, and the state of any running download. FileReceiveTask consumes the queue from its head
 * with getEntry(0) and removeFirstEntry. The task also sets the connected flag and task reference
 * that the screens read. initialize must be called before getId, because the id is built there.
 */
package jp.belmetix.android.amsgr;

import android.text.TextUtils;

import java.util.ArrayList;

import jp.belmetix.android.amsgr.config.AppSettings;

public final class TransferInfo implements Task {

	private String sender;
	private String ipAddress;
	private String title;
	private String userName;
	private String hostName;
	private String groupName;
	private String encoding;
	private String tag;
	private int id;
	private long created;
	private long version;
	private long packetId;
	private long flags;
	/**
	 * Raw list of PacketInfo entries. It stays null until initialize, and the count and lookup
	 * methods treat null as empty.
	 */
	private ArrayList entries = null;
	private boolean sealed;
	private boolean locked;
	private boolean multicast;
	private boolean readCheck;
	private boolean connected;// 現在接続中
	private boolean quoted;
	private LogRecord logRecord;// ログデータ
	private FileReceiveTask task;// 実行中タスクへの参照
	private String quotePrefix;

	public TransferInfo() {
		this.entries = null;
		// Quote settings are captured once at construction, so later changes to the settings do
		// not affect this message.
		this.quoted = AppSettings.isQuoted();
		this.quotePrefix = AppSettings.getQuoteStr();
		this.created = System.currentTimeMillis();
	}

	public final FileReceiveTask getTask() {return this.task;}

	@Override
	public final String describe() {
		return "From:" + sender;
	}

	public final PacketInfo getEntry(int i) {
		// Returns null for an index outside the list, for example when the queue is empty.
		return entries != null && entries.size() > i ? (PacketInfo)entries.get(i) : null;
	}

	public final void initialize(
			long version
			, long packetId
			, long flags
			, String userName
			, String hostName
			, String sender
			, String groupName
			, String ipAddress
			, String title
			, ArrayList entries
			, boolean sealed
			, boolean locked
			, boolean multicast
			, boolean readCheck
			, String encoding
			) {
		this.version = version;
		this.packetId = packetId;
		this.flags = flags;
		this.userName = userName;
		this.hostName = hostName;
		this.sender = sender;
		this.groupName = groupName;
		this.ipAddress = ipAddress;
		this.title = title;
		this.entries = entries;
		this.sealed = sealed;
		this.locked = locked;
		this.multicast = multicast;
		this.readCheck = readCheck;
		this.encoding = encoding;
		// IPアドレスとパケットIDからIDを生成
		this.id = (ipAddress + "-" + packetId).hashCode();
	}

	public final void setTag(String tag) {this.tag = tag;}
	public final void setLogRecord(LogRecord logRecord) {this.logRecord = logRecord;}

	public final void setTask(FileReceiveTask task) {this.task = task;}
	public final void setConnected(boolean connected) {this.connected = connected;}

	@Override
	public final String getSubject() {
		return this.title;
	}

	public final void setQuoted(boolean quoted) {
		this.quoted = quoted;
	}

	@Override
	public final long getCreatedAt() {
		return this.created;
	}

	// 作成日時順で比較
	@Override
	public final int compareTo(Object obj) {
		final Task task = (Task) obj;
		// Orders by creation time, oldest first, and compares values instead of subtracting them
		// so a large gap cannot overflow an int.
		return this.created < task.getCreatedAt() ? -1
			: this.created > task.getCreatedAt() ? 1 : 0;
	}

	// 15文字を超えるタイトルは省略
	public final String getShortTitle() {
		String title = "";
		// A null or empty title gives "". A 20-character title becomes its first 15 characters
		// plus "...", 18 characters in all.
		if (TextUtils.isEmpty(this.title)) ;
		else if (this.title.length() > 15) {
			title = this.title.substring(0, 15) + "...";
		} else {
			title = this.title;
		}
		return title;
	}

	public final int getId() {
		return id;
	}

	public final boolean hasEntries() {
		return getEntryCount() > 0;
	}

	public final int getEntryCount() {
		return entries != null ? entries.size() : 0;
	}

	/**
	 * 先頭のエントリを削除
	 */
	public final void removeFirstEntry() {
		if (getEntryCount() > 0) {
			// Called after each successful download, so the queue shrinks until hasEntries is
			// false.
			entries.remove(0);
		}
	}

	public final ArrayList getEntries() {
		return entries;
	}

	public final long getPacketId() {
		return this.packetId;
	}

	public final String getUserName() {
		return this.userName;
	}

	public final String getHostName() {
		return this.hostName;
	}

	public final String getSender() {
		return this.sender;
	}

	public final String getGroupName() {
		return this.groupName;
	}

	public final String getIpAddress() {
		return this.ipAddress;
	}

	public final boolean isSealed() {
		return sealed;
	}

	public final void unseal() {
		this.sealed = false;
	}

	public final boolean isLocked() {
		return locked;
	}

	public final boolean isMulticast() {
		return multicast;
	}

	public final String getEncoding() {
		return encoding;
	}

	public final LogRecord getLogRecord() {
		return logRecord;
	}

	public final boolean isReadCheck() {
		return readCheck;
	}

	// 現在受信中、ステータス表示用
	public final boolean isConnected() {
		return connected;
	}

	public final boolean isQuoted() {
		return quoted;
	}

	public final String getQuotePrefix() {
		return quotePrefix;
	}

	public final String getTag() {
		return tag;
	}
}
