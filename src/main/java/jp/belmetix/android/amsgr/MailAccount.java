/*
 * Record of one peer host: its names, group, IP address, charset flag, absence flag, whether it
 * accepts encryption, and its key info once obtained. setAccount overwrites every field except
 * keyInfo, so a key fetched earlier survives an update of the host's details.
 */
package jp.belmetix.android.amsgr;

import jp.belmetix.android.amsgr.crypto.KeyInfo;

/**
 * 通信相手のホスト情報
 */
public final class MailAccount {

	private String host;
	private String user;
	private String nickName;
	private String groupName;
	private String ipAddress;
	private boolean utf8;
	private boolean absent;
	private boolean secure;
	private KeyInfo keyInfo;

	public final void setAccount(String hostName, String userName, String nickName,
			String groupName, String ipAddress, boolean utf8, boolean absent,
			boolean encrypted) {
		this.host = hostName;
		this.user = userName;
		this.nickName = nickName;
		this.groupName = groupName;
		this.ipAddress = ipAddress;
		this.utf8 = utf8;
		this.absent = absent;
		this.secure = encrypted;
	}

	public final String getHost() {
		return host;
	}

	public final String getUser() {
		return user;
	}

	public final String getNickName() {
		return nickName;
	}

	public final String getGroupName() {
		return groupName;
	}

	public final String getIpAddress() {
		return ipAddress;
	}

	// MessageSenderは"UTF-8"と==で比較する
	public final String getCharset() {
		// Only two charset names ever come back: the literal "UTF-8" when the flag is set,
		// otherwise "Windows-31J".
		return utf8 ? "UTF-8" : "Windows-31J";
	}

	// 暗号化を受け付けるホストならtrue
	public final boolean isSecure() {
		return secure;
	}

	public final KeyInfo getKeyInfo() {
		return keyInfo;
	}

	public final void setKeyInfo(KeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}

	// 使える公開鍵を持っていれば暗号化して送る
	public final boolean hasPublicKey() {
		// Key info alone is not enough. Key info that holds a null public key also returns false.
		return keyInfo != null && keyInfo.getPublicKey() != null;
	}
}
