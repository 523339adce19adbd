package jp.belmetix.android.amsgr;

import android.text.TextUtils;

import java.util.ArrayList;

import jp.belmetix.android.amsgr.config.AppSettings;

public final class TransferInfo implements Task {

	private String sender;
	private String hostName;
	private String title;
	private String path;
	private String parent;
	private String host;
	private String encoding;
	private String tag;
	private int id;
	private long created;
	private long code;
	private long size;
	private long modified;
	private ArrayList entries = null;
	private boolean pending;
	private boolean ready;
	private boolean recursive;
	private boolean secure;
	private boolean connected;// 現在接続中
	private boolean accepted;
	private LogRecord request;// ログデータ
	private FileReceiveTask task;// 実行中タスクへの参照
	private String charset;

	public TransferInfo() {
		this.entries = null;
		this.accepted = AppSettings.isQuoted();
		this.charset = AppSettings.getQuoteStr();
		this.created = System.currentTimeMillis();
	}

	public final FileReceiveTask getTask() {return this.task;}

	@Override
	public final String describe() {
		return "From:" + sender;
	}

	public final PacketInfo getEntry(int i) {
		return entries != null && entries.size() > i ? (PacketInfo)entries.get(i) : null;
	}

	public final void initialize(
			long code
			, long size
			, long modified
			, String path
			, String parent
			, String sender
			, String host
			, String hostName
			, String title
			, ArrayList entries
			, boolean pending
			, boolean ready
			, boolean recursive
			, boolean secure
			, String encoding
			) {
		this.code = code;
		this.size = size;
		this.modified = modified;
		this.path = path;
		this.parent = parent;
		this.sender = sender;
		this.host = host;
		this.hostName = hostName;
		this.title = title;
		this.entries = entries;
		this.pending = pending;
		this.ready = ready;
		this.recursive = recursive;
		this.secure = secure;
		this.encoding = encoding;
		// ホスト名とサイズからIDを生成
		this.id = (hostName + "-" + size).hashCode();
	}

	public final void setTag(String tag) {this.tag = tag;}
	public final void setRequest(LogRecord request) {this.request = request;}

	public final void setTask(FileReceiveTask task) {this.task = task;}
	public final void setConnected(boolean connected) {this.connected = connected;}

	@Override
	public final String getSubject() {
		return this.title;
	}

	public final void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	@Override
	public final long getCreatedAt() {
		return this.created;
	}

	// 作成日時順で比較
	@Override
	public final int compareTo(Object obj) {
		final Task task = (Task) obj;
		return this.created < task.getCreatedAt() ? -1
			: this.created > task.getCreatedAt() ? 1 : 0;
	}

	// 15文字を超えるタイトルは省略
	public final String getShortTitle() {
		String title = "";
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
			entries.remove(0);
		}
	}

	public final ArrayList getEntries() {
		return entries;
	}

	public final long getSize() {
		return this.size;
	}

	public final String getPath() {
		return this.path;
	}

	public final String getParent() {
		return this.parent;
	}

	public final String getSender() {
		return this.sender;
	}

	public final String getHost() {
		return this.host;
	}

	public final String getHostName() {
		return this.hostName;
	}

	public final boolean isPending() {
		return pending;
	}

	public final void clearPending() {
		this.pending = false;
	}

	public final boolean isReady() {
		return ready;
	}

	public final boolean isRecursive() {
		return recursive;
	}

	public final String getEncoding() {
		return encoding;
	}

	public final LogRecord getRequest() {
		return request;
	}

	public final boolean isSecure() {
		return secure;
	}

	// 現在受信中、ステータス表示用
	public final boolean isConnected() {
		return connected;
	}

	public final boolean isAccepted() {
		return accepted;
	}

	public final String getCharset() {
		return charset;
	}

	public final String getTag() {
		return tag;
	}
}
