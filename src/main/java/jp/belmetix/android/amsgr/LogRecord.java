package jp.belmetix.android.amsgr;

import java.io.Serializable;

/**
 * ログ情報クラス
 */
public final class LogRecord implements Serializable {

	/** ID */
	int id = 0;

	/** ユーザ名 */
	String userName = "";

	/** ログイン名 */
	String loginName = "";

	/** 端末名 */
	String hostName = "";

	/** グループ名 */
	String groupName = "";

	/** IPアドレス */
	String ipAddr = "";

	/** 送受信 */
	int fromTo = 0;

	/** ゴミ箱 */
	int trash = 0;
	
	/** 複数送信 */
	int multi = 0;

	/** 暗号化 */
	int sealed = 0;

	/** 添付あり */
	int attached = 0;

	/** メール日時 */
	long mdate = 0;

	/** 予備 */
	int reserved = 0;

	/** 複数送信用ID */
	long multiId = 0;

	/** 年 */
	int year = 0;

	/** 月 */
	int month = 0;

	/** 日 */
	int day = 0;

	/** 本文 */
	String msg = "";

	/** 添付 */
	String attach = "";

	/**
	 * デフォルトコンストラクタ
	 */
	public LogRecord() {
	}

	/**
	 * コンストラクタ
	 */
	public LogRecord(final String userName, final String loginName,
	                 final String hostName, final String groupName,
	                 final String ipAddr, final int fromTo, final int multi,
	                 final int sealed, final int attached, final long mdate,
	                 final String msg, final long multiId, final int year,
	                 final int month, final int day) {
		// -1 marks a record with no row id yet. trash and reserved always start at 0. attach is
		// not a parameter, so it stays "" until setAttach.
		this.id = -1;
		// Values are taken as given. LogDatabase.insert writes user, login, host, group and IP
		// address into NOT NULL columns, so a null here makes that insert fail.
		this.userName = userName;
		this.loginName = loginName;
		this.hostName = hostName;
		this.groupName = groupName;
		this.ipAddr = ipAddr;
		// LogCursorAdapter shows fromTo 0 as sent and any other value as received.
		this.fromTo = fromTo;
		this.trash = 0;
		this.multi = multi;
		this.sealed = sealed;
		this.attached = attached;
		// mdate is in epoch milliseconds; onUpgrade derives year, month and day from it that way.
		this.mdate = mdate;
		this.reserved = 0;
		this.msg = msg;
		this.multiId = multiId;
		// month is 1-based, as onUpgrade stores it. The date and user trees skip records where
		// year, month or day is 0.
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	/**
	 * @return userNameを取得する。
	 */
	public final String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            userNameを設定する。
	 */
	public final void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return loginNameを取得する。
	 */
	public final String getLoginName() {
		return loginName;
	}

	/**
	 * @param loginName
	 *            loginNameを設定する。
	 */
	public final void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * @return hostNameを取得する。
	 */
	public final String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName
	 *            hostNameを設定する。
	 */
	public final void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return groupNameを取得する。
	 */
	public final String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupName
	 *            groupNameを設定する。
	 */
	public final void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @return ipAddrを取得する。
	 */
	public final String getIpAddr() {
		return ipAddr;
	}

	/**
	 * @param ipAddr
	 *            ipAddrを設定する。
	 */
	public final void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	/**
	 * @return fromToを取得する。
	 */
	public final int getFromTo() {
		return fromTo;
	}

	/**
	 * @param attach attachを設定する。
	 */
	public final void setAttach(String attach) {
		// LogDatabase.insert stores a null attach as an empty string.
		this.attach = attach;
	}

	/**
	 * @return multiを取得する。
	 */
	public final int getMulti() {
		return multi;
	}

	/**
	 * @return sealedを取得する。
	 */
	public final int getSealed() {
		return sealed;
	}

	/**
	 * @return attachedを取得する。
	 */
	public final int getAttached() {
		return attached;
	}

	/**
	 * @return mdateを取得する。
	 */
	public final long getMdate() {
		return mdate;
	}

	/**
	 * @return msgを取得する。
	 */
	public final String getMsg() {
		return msg;
	}

	/**
	 * @return attachを取得する。
	 */
	public final String getAttach() {
		return attach;
	}

	/**
	 * @return multiIdを取得する。
	 */
	public final long getMultiId() {
		return multiId;
	}

	/**
	 * @return yearを取得する。
	 */
	public final int getYear() {
		return year;
	}

	/**
	 * @return monthを取得する。
	 */
	public final int getMonth() {
		return month;
	}

	/**
	 * @return dayを取得する。
	 */
	public final int getDay() {
		return day;
	}
}
