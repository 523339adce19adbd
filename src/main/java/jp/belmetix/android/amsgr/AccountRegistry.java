/*
 * Keeps one process-wide map from IP address text to MailAccount, which any thread may read or
 * change through these static methods. Adding an account whose address is already present replaces
 * the earlier entry. getAccounts copies the current values into a new list, so callers can iterate
 * it while the map changes.
 */
package jp.belmetix.android.amsgr;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 見つかったホストの一覧、IPアドレスがキー
 */
public final class AccountRegistry {

	private static ConcurrentHashMap<String, MailAccount> accounts =
			new ConcurrentHashMap<String, MailAccount>();

	public static MailAccount getAccount(String address) {
		return address == null ? null : accounts.get(address);
	}

	/**
	 * ホストを登録または更新する
	 *
	 * @return 登録したらtrue
	 */
	public static boolean addAccount(MailAccount account) {
		// The account is refused with false rather than stored, because ConcurrentHashMap accepts
		// no null key.
		if (account == null || account.getIpAddress() == null) {
			return false;
		}
		accounts.put(account.getIpAddress(), account);
		return true;
	}

	public static boolean removeAccount(String address) {
		return address != null && accounts.remove(address) != null;
	}

	public static ArrayList getAccounts() {
		return new ArrayList(accounts.values());
	}

	public static void clearAccounts() {
		accounts.clear();
	}
}
