package jp.belmetix.android.amsgr;

import jp.belmetix.android.amsgr.crypto.KeyInfo;

/**
 * 通信相手のホスト情報
 * addressはニックネーム、passwordはグループ名、keyはIPアドレス
 */
public final class MailAccount {

	private String host;
	private String user;
	private String address;
	private String password;
	private String key;
	private boolean utf8;
	private boolean absent;
	private boolean secure;
	private KeyInfo connection;

	public final void setAccount(String hostName, String userName, String nickName,
			String groupName, String ipAddress, boolean utf8, boolean absent,
			boolean encrypted) {
		this.host = hostName;
		this.user = userName;
		this.address = nickName;
		this.password = groupName;
		this.key = ipAddress;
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

	public final String getAddress() {
		return address;
	}

	public final String getPassword() {
		return password;
	}

	public final String getKey() {
		return key;
	}

	// MessageSenderは"UTF-8"と==で比較する
	public final String getCharset() {
		return utf8 ? "UTF-8" : "Windows-31J";
	}

	// 暗号化を受け付けるホストならtrue
	public final boolean isSecure() {
		return secure;
	}

	public final KeyInfo getConnection() {
		return connection;
	}

	public final void setConnection(KeyInfo connection) {
		this.connection = connection;
	}

	// 使える公開鍵を持っていれば暗号化して送る
	public final boolean needsAuth() {
		return connection != null && connection.getPublicKey() != null;
	}
}
