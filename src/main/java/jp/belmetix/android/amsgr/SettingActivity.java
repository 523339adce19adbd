package jp.belmetix.android.amsgr;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import jp.belmetix.android.amsgr.config.AppSettings;

/**
 * 設定画面アクティビティクラス
 */
public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener {

	/** 更新が必要な場合はtrue */
	private boolean dirty = false;

	/** broadcastUserInfo未実行の場合はtrue */
	private boolean notYetBroadcast = true;

	/** Preferenceキー 「名前」 */
	private String prefUserName;

	/** Preferenceキー 「グループ名」 */
	private String prefGroupName;

	/** Preferenceキー 「端末名」 */
	private String prefHostName;

	/** Preferenceキー 「受信数」 */
	private String prefSaveRecvNum;

	/** Preferenceキー 「送信数」 */
	private String prefSaveSendNum;

	/**
	 * broadcastUserInfoコマンド送信
	 */
	private void broadcastIfChanged() {
		// Sends broadcastUserInfo at most once per activity instance, and only after a name, group or
		// host key changed. Later edits set dirty again but send nothing, because notYetBroadcast
		// stays false.
		if (dirty && notYetBroadcast) {
			MessageSender.broadcastUserInfo();
			notYetBroadcast = false;
			dirty = false;
		}
	}

	/**
	 * サマリー(概要)欄更新
	 * 
	 * @param prefs SharedPreferencesオブジェクト
	 * @param key Preferenceキー文字列
	 * @param def デフォルト値
	 */
	private void updateSummary(SharedPreferences prefs, String key, String def) {
		// Only EditTextPreference items get their stored text as summary. Unknown keys find
		// nothing and are ignored.
		Preference pref = findPreference(key);
		if (pref instanceof EditTextPreference) {
			pref.setSummary(prefs.getString(key, def));
		}
	}

	/**
	 * SharedPreferencesに文字列を保存する
	 * 
	 * @param prefs SharedPreferencesオブジェクト
	 * @param key Preferenceキー文字列
	 * @param val 保存する文字列
	 */
	private static void saveString(SharedPreferences prefs, String key,
			String val) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		// commit writes synchronously, so the value is stored before the caller goes on.
		editor.commit();
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		// 「名前」key
		prefUserName = getString(R.string.pref_user_name);
		// 「グループ名」key
		prefGroupName = getString(R.string.pref_group_name);
		// 「端末名」key
		prefHostName = getString(R.string.pref_host_name);
		// 「受信数」key
		prefSaveRecvNum = getString(R.string.pref_save_recv_num);
		// 「送信数」key
		prefSaveSendNum = getString(R.string.pref_save_send_num);
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Called from onPause, onStop and here. Whichever runs first with dirty set does the send;
		// the later calls find the flags cleared.
		broadcastIfChanged();
		super.onDestroy();
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// OnSharedPreferenceChangeListener削除
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		// AppSettingsにPreferencesの変更を読み込む
		AppSettings.loadPreferences();
		// 必要な場合broadcastUserInfoコマンドを送信
		broadcastIfChanged();
		super.onPause();
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference,
	 *      java.lang.Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		// Only a Boolean value counts. The returned flag decides whether the change is kept, so
		// any other value is rejected and leaves the summary untouched.
		boolean success = false;
		if (value instanceof Boolean) {
			success = (Boolean) value;
			pref.setSummary(success ? R.string.lock_pw_change_success
					: R.string.lock_pw_change_fail);
		}
		return success;
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onPreferenceTreeClick(android.preference.PreferenceScreen,
	 *      android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen pscreen,
			Preference pref) {
		// The change listener is attached when the item is clicked. Returning false lets the
		// default click handling go on.
		if (pref instanceof LockPreference) {
			pref.setOnPreferenceChangeListener(this);
		}
		return false;
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		// Paired with the unregister in onPause, so changes are handled only while the screen is
		// in front.
		super.onResume();
		// OnSharedPreferenceChangeListener追加
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
	 *      java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Preference pref = findPreference(key);
		if (pref instanceof EditTextPreference) {
			// A missing key reads as empty and so gets the defaults below.
			String val = prefs.getString(key, "");
			// defaultApplied picks the setting_init text over setting_pref; either way the value is
			// shown in brackets, e.g. "[10]".
			boolean defaultApplied = false;
			if (key.equals(prefUserName) || key.equals(prefGroupName)
					|| key.equals(prefHostName)) {
				dirty = true;
				// An empty user name falls back to def_user_name and an empty host name to
				// Build.MODEL, and the fallback is saved back. An empty group name is kept as it
				// is.
				if (TextUtils.isEmpty(val)) {
					if (key.equals(prefUserName)) {
						val = getString(R.string.def_user_name);
						saveString(prefs, key, val);
						defaultApplied = true;
					} else if (key.equals(prefHostName)) {
						val = Build.MODEL;
						saveString(prefs, key, val);
						defaultApplied = true;
					}
				}
			} else if (key.equals(prefSaveRecvNum) || key.equals(prefSaveSendNum)) {
				// Empty counts are replaced by def_save_num and saved.
				if (TextUtils.isEmpty(val)) {
					val = getString(R.integer.def_save_num);
					saveString(prefs, key, val);
					defaultApplied = true;
				}
			}
			// Preference項目のsummary(概要)を[初期化された値]または[入力された値]で更新
			pref.setSummary(String.format(
					defaultApplied ? getString(R.string.setting_init)
							: getString(R.string.setting_pref), "[" + val + "]"));
		}
	}

	/**
	 * (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences prefs = getPreferenceManager()
				.getSharedPreferences();
		// Shows the stored values with the same defaults that onSharedPreferenceChanged writes
		// back for empty input. Group name has no default.
		updateSummary(prefs, prefUserName, getString(R.string.def_user_name));
		updateSummary(prefs, prefGroupName, "");
		updateSummary(prefs, prefHostName, Build.MODEL);
		updateSummary(prefs, getString(R.string.pref_quote_str), getString(R.string.def_quote_str));
		updateSummary(prefs, prefSaveRecvNum, getString(R.integer.def_save_num));
		updateSummary(prefs, prefSaveSendNum, getString(R.integer.def_save_num));
	}

	 /**
	 * (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		broadcastIfChanged();
		super.onStop();
	}
}
