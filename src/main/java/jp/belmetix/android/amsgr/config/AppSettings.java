/*
 * Holds process-wide state in static fields: the user's identity strings, messaging options,
 * absence (away) state, the Wi-Fi IP address and RSA key pairs. setContext must run before any
 * method that uses the context. loadPreferences fills the identity and option fields from the
 * default SharedPreferences and writes them back when the stored preference version is older.
 * loadKeys reads key material from private app storage, or generates and saves it, and
 * loadNetworkInfo records the IP address. Other classes read the results through static getters,
 * and resetState clears notifications, stored messages, accounts, the log database and the Wi-Fi
 * hold.
 */
package jp.belmetix.android.amsgr.config;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;

import jp.belmetix.android.amsgr.AccountRegistry;
import jp.belmetix.android.amsgr.LogDatabase;
import jp.belmetix.android.amsgr.MessageStore;
import jp.belmetix.android.amsgr.MyService;
import jp.belmetix.android.amsgr.NetworkUtil;
import jp.belmetix.android.amsgr.R;
import jp.belmetix.android.amsgr.crypto.CryptoHelper;
import jp.belmetix.android.amsgr.crypto.KeyMaterial;

/**
 * Every member is static, so each value is shared by all callers in the process and lasts until it
 * is reassigned or the process ends.
 */
public final class AppSettings {
    /**
     * Null until setContext is called, and most methods use it without a null check, so calling
     * them earlier throws NullPointerException.
     */
    private static Context context;

    // 外部ストレージ上のデータディレクトリ
    private static File dataDirectory;

    // ユーザー情報
    private static String userNameBase;
    /**
     * These three names and userName are null until loadPreferences runs, so the matching
     * get*Bytes methods throw NullPointerException if called before it.
     */
    private static String groupName;
    private static String userName;
    private static String hostName;

    /**
     * startupDone is set by setStartupDone and cleared by resetState. serviceStarted records only
     * that a start was requested or reported; isServiceRunning asks the system instead.
     */
    private static boolean startupDone = false, serviceStarted = false;

    // IPアドレス等
    private static String ipAddress;

    // 引用する文字列
    private static String quoteStr;

    /**
     * Loaded with an empty-string default, so until a password is stored an empty input matches in
     * isLockPassword.
     */
    private static String lockPassword;

    // 引用付きのメッセージを送信するかどうか
    private static boolean quotedCheck;

    // 封書として送信するかどうか
    private static boolean sealedCheck;

    // 受信時にバイブレーションするかどうか
    private static boolean recvVibrate;

    // 受信と送信で何件まで保持するか
    private static int recvSaveNum, sendSaveNum;

    /**
     * Set true only after loadPreferences has parsed every value, and nothing shown sets it back
     * to false.
     */
    private static boolean loaded = false;

    // 不在中かどうか、および不在の題名と本文
    private static boolean absenceEnabled;
    /**
     * Written only through setAbsence; resetState turns absence off but leaves these two strings
     * as they are.
     */
    private static String absenceTitle, absenceMessage;

    // 暗号鍵
    private static boolean keysValid, privateKeyLoaded, key1024Loaded;
    /**
     * Set only when the stored key material reports a generated 2048-bit key; otherwise they stay
     * null.
     */
    private static BigInteger publicModulus, publicExponent;
    private static RSAPrivateKey privateKey;
    /**
     * The 1024-bit counterparts, filled under the same rule from the 1024-bit half of the key
     * material.
     */
    private static BigInteger modulus1024, publicExponent1024;
    private static RSAPrivateKey privateKey1024;

    /**
     * RSA公開鍵の法を取得します。
     * まだ読み込まれていない場合はnullを返します。
     */
    public static BigInteger getPublicModulus() {
        return publicModulus;
    }

    /**
     * RSA公開鍵の指数を取得します。
     * まだ読み込まれていない場合はnullを返します。
     */
    public static BigInteger getPublicExponent() {
        return publicExponent;
    }

    /**
     * RSA秘密鍵を取得します。
     * まだ読み込まれていない場合はnullを返します。
     */
    public static RSAPrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * 1024ビットのRSA秘密鍵を取得します。
     * まだ読み込まれていない場合はnullを返します。
     */
    public static RSAPrivateKey getPrivateKey1024() {
        return privateKey1024;
    }

    public static Context getContext() {
        return context;
    }

    public static File getDataDirectory() {
        return dataDirectory;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static int getRecvSaveNum() {
        return recvSaveNum;
    }

    public static int getSendSaveNum() {
        return sendSaveNum;
    }

    /**
     * When absence is ended, the title and message are cleared so no stale text survives into a
     * later start without new values.
     */
    public static void setAbsence(boolean enabled, String title, String message) {
        absenceEnabled = enabled;
        if (absenceEnabled) {
            absenceTitle = title;
            absenceMessage = message;
        } else {
            absenceTitle = null;
            absenceMessage = null;
        }
    }

    public static boolean isLockPassword(String password) {
        // Calling equals on the argument means a null argument gives false, and a null
        // lockPassword (before loadPreferences) also gives false.
        return password != null && password.equals(lockPassword);
    }

    /**
     * Requires setContext first. Clears notifications, messages, accounts, the log database and
     * the Wi-Fi hold, then resets the absence and startup flags. The absence title and message
     * fields are left untouched.
     */
    public static void resetState() {
        // Uses the static context, so setContext must have been called first.
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();

        MessageStore.clear();
        AccountRegistry.clearAccounts();

        LogDatabase.closeDatabase();

        NetworkUtil.releaseWifi();

        // With absence off, getDisplayName goes back to the plain base name, even though the old
        // title is still held.
        absenceEnabled = false;
        startupDone = false;
    }

    public static byte[] getDisplayNameBytes(String charsetName)
        throws UnsupportedEncodingException {

        // Unlike getUserNameBytes, this encodes the absence-decorated name, such as "user[memo]".
        // An unknown charset name throws UnsupportedEncodingException.
        return getDisplayName().getBytes(charsetName);
    }

    public static byte[] getUserNameBytes(String charsetName)
        throws UnsupportedEncodingException {

        return userName.getBytes(charsetName);
    }

    public static byte[] getGroupNameBytes(String charsetName)
        throws UnsupportedEncodingException {

        return groupName.getBytes(charsetName);
    }

    public static byte[] getHostNameBytes(String charsetName)
        throws UnsupportedEncodingException {

        return hostName.getBytes(charsetName);
    }

    public static void setServiceStarted(boolean started) {
        serviceStarted = started;
    }

    public static void setContext(Context context_) {
        context = context_;
    }

    /**
     * The directory is cached once a mounted check finds or makes it. While storage is unmounted
     * or the directory cannot be made, it stays null and is checked again on each call.
     */
    public static boolean prepareDataDirectory() {
        // A directory found earlier is returned at once, without checking the storage state again.
        if (dataDirectory == null) {
            if (Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState())) {
                File dirParent = Environment.getExternalStorageDirectory();
                // The folder is the fixed child "amsgr" of the external storage root.
                File dir = new File(dirParent.getPath() + "/amsgr");
                if (! dir.exists()) {
                    // The result of mkdirs is ignored; the isDirectory check below decides whether
                    // the directory is usable.
                    dir.mkdirs();
                }
                // If a plain file named amsgr exists, isDirectory is false and the field stays
                // null, so the call returns false.
                if (dir.isDirectory()) {
                    dataDirectory = dir;
                }

            } else {
                dataDirectory = null;
            }
        }

        return dataDirectory != null;
    }

    public static boolean isStartupDone() {
        return startupDone;
    }

    public static void setStartupDone() {
        startupDone = true;
    }

    /**
     * @return 情報を取得できた場合はtrueを返します。
     */
    public static boolean loadNetworkInfo() {
        // ipAddress is replaced only when Wi-Fi initialisation succeeds; otherwise the previous
        // value is kept.
        boolean changed = false;

        // IPアドレス等の情報を取得
        if (NetworkUtil.initWifi(context)) {
            ipAddress = NetworkUtil.getIpAddress();
            changed = true;
        }

        return changed;
    }

    public static boolean loadKeys() {
        try {
            // Constructed only for what its constructor does. Any exception it throws reaches the
            // outer catch, which clears the key flags and returns false.
            new CryptoHelper();

            // ファイルから鍵を読み込みます。
            // keyMaterialがnullとなった場合は鍵生成からやり直します。
            KeyMaterial keyMaterial = null;
            // This resolves the same private file name that openFileOutput writes below, so a
            // saved key is found on the next call.
            File keyFile = context.getFileStreamPath("encrypt_info");

            if (keyFile != null && keyFile.exists()) {
                // ファイルから鍵を読み込みます。 
                ObjectInputStream in = null;
                try {
                    in = new ObjectInputStream(context.openFileInput(
                                keyFile.getName()));

                    // Any failure while opening or reading, such as a corrupt stream or a missing
                    // class, is swallowed and leaves keyMaterial null, which leads to new keys
                    // being generated.
                    Object obj = in.readObject();

                    // A readable object of any other type is ignored too, so it also leads to new
                    // keys.
                    if (obj instanceof KeyMaterial) {
                        keyMaterial = (KeyMaterial) obj;
                    }
                } catch (Exception e) {
                } finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) { }
                    }
                }
            }

            // Regenerating replaces the file contents, so keys from an unreadable file are lost
            // and peers will see new public values.
            if (keyMaterial == null) {
                // 鍵を生成します。 
                keyMaterial = CryptoHelper.generateKeyMaterial();

                // ファイルに書き出します。 
                ObjectOutputStream out = null;
                // There is no catch here: a write failure skips the field setup and goes to the
                // outer catch, which returns false.
                try {
                    out = new ObjectOutputStream(context.openFileOutput(
                                "encrypt_info", Context.MODE_PRIVATE));

                    out.writeObject(keyMaterial);
                } finally {
                    if (out != null) {
                        try { out.close(); } catch (IOException e) { }
                    }
                }
            }

            // The assignment inside the condition stores isSupported into keysValid. If it is
            // false, no key fields are set, yet the method still returns true.
            if ((keysValid = keyMaterial.isSupported())) {
                if (keyMaterial.isGenerated2048()) {
                    privateKeyLoaded = true;
                    // The isCrt flag and all key components are passed to buildRsaPrivateKey,
                    // which chooses how to build the key from them.
                    privateKey = CryptoHelper.buildRsaPrivateKey(
                            keyMaterial.isCrt2048(),
                            keyMaterial.getModulus2048(),
                            keyMaterial.getPublicExponent2048(),
                            keyMaterial.getPrivateExponent2048(),
                            keyMaterial.getPrimeP2048(),
                            keyMaterial.getPrimeQ2048(),
                            keyMaterial.getPrimeExpP2048(),
                            keyMaterial.getPrimeExpQ2048(),
                            keyMaterial.getCrtCoefficient2048());

                    // The public half is kept as two raw BigIntegers for getPublicModulus and
                    // getPublicExponent rather than as a key object.
                    publicModulus = keyMaterial.getModulus2048();
                    publicExponent = keyMaterial.getPublicExponent2048();
                }

                if (keyMaterial.isGenerated1024()) {
                    key1024Loaded = true;
                    privateKey1024 = CryptoHelper.buildRsaPrivateKey(
                            keyMaterial.isCrt1024(),
                            keyMaterial.getModulus1024(),
                            keyMaterial.getPublicExponent1024(),
                            keyMaterial.getPrivateExponent1024(),
                            keyMaterial.getPrimeP1024(),
                            keyMaterial.getPrimeQ1024(),
                            keyMaterial.getPrimeExpP1024(),
                            keyMaterial.getPrimeExpQ1024(),
                            keyMaterial.getCrtCoefficient1024());

                    modulus1024 = keyMaterial.getModulus1024();
                    publicExponent1024 = keyMaterial.getPublicExponent1024();
                }
            }

            // True means the keys were read or generated without an exception, not that a key
            // exists; callers check isPrivateKeyLoaded and isKey1024Loaded for that.
            return true;

        } catch (Exception e) {
            // Only the three flags are reset here. The key and modulus fields keep whatever an
            // earlier call gave them, so callers should test the flags first.
            keysValid = false;
            privateKeyLoaded = false;
            key1024Loaded = false;
        }

        return false;
    }

    private static String getStringPref(
            SharedPreferences prefs, int idRes, String default_) {

        // Preference key names come from string resources, so renaming a key in resources changes
        // which stored entry is read.
        return prefs.getString(context.getString(idRes), default_);
    }

    private static boolean getBooleanPref(
            SharedPreferences prefs, int idRes) {

        // A missing boolean preference reads as true, so the quoting, sealing and vibration
        // options start out on.
        return prefs.getBoolean(context.getString(idRes), true);
    }

    private static void putStringPref(
            SharedPreferences.Editor editor, int idRes, String value) {

        editor.putString(context.getString(idRes), value);
    }

    private static void putBooleanPref(
            SharedPreferences.Editor editor, int idRes, boolean value) {

        editor.putBoolean(context.getString(idRes), value);
    }

    public static void loadPreferences() {
        Resources res = context.getResources();

        SharedPreferences p =
            PreferenceManager.getDefaultSharedPreferences(context);

        // ユーザーの情報をセット 
        userNameBase = getStringPref(p, R.string.pref_user_name,
                res.getString(R.string.def_user_name));

        // userName is always the plain base name; only getDisplayName adds the absence title.
        userName = userNameBase;

        groupName = getStringPref(p, R.string.pref_group_name, "");
        // If no host name is stored, the device model string from Build.MODEL is used.
        hostName = getStringPref(p, R.string.pref_host_name, Build.MODEL);

        quoteStr = getStringPref(p, R.string.pref_quote_str,
                res.getString(R.string.def_quote_str));

        lockPassword = getStringPref(p, R.string.pref_lock_pw, "");

        // ユーザー設定の読み込み 
        quotedCheck = getBooleanPref(p, R.string.pref_quoted_check);
        sealedCheck = getBooleanPref(p, R.string.pref_sealed_check);
        recvVibrate = getBooleanPref(p, R.string.pref_recv_vibrate);

        // Save counts are kept as strings and parsed here. A non-numeric stored value throws
        // NumberFormatException out of this method before loaded is set.
        recvSaveNum = Integer.parseInt(getStringPref(p,
                    R.string.pref_save_recv_num,
                    res.getString(R.integer.def_save_num)));

        sendSaveNum = Integer.parseInt(getStringPref(p,
                    R.string.pref_save_send_num,
                    res.getString(R.integer.def_save_num)));

        loaded = true;

        // 更新時に設定を保存しなおす
        int newVersion = res.getInteger(R.integer.pref_version);

        // A missing stored version reads as 0. For example, a resource version of 3 against 0
        // rewrites every value just read, defaults included, then stores 3; the next call compares
        // 3 with 3 and skips the rewrite.
        if (newVersion > p.getInt(context.getString(R.string.pref_pref_version), 0)) {
            SharedPreferences.Editor e = p.edit();

            putStringPref(e, R.string.pref_user_name, userNameBase);
            putStringPref(e, R.string.pref_group_name, groupName);
            putStringPref(e, R.string.pref_host_name, hostName);
            putStringPref(e, R.string.pref_quote_str, quoteStr);
            putStringPref(e, R.string.pref_lock_pw, lockPassword);

            putBooleanPref(e, R.string.pref_quoted_check, quotedCheck);
            putBooleanPref(e, R.string.pref_sealed_check, sealedCheck);
            putBooleanPref(e, R.string.pref_recv_vibrate, recvVibrate);

            putStringPref(e, R.string.pref_save_recv_num,
                    String.valueOf(recvSaveNum));
            putStringPref(e, R.string.pref_save_send_num,
                    String.valueOf(sendSaveNum));

            e.putInt(context.getString(R.string.pref_pref_version), newVersion);
            // commit writes synchronously, and its result is not checked.
            e.commit();
        }
    }

    /**
     * The second argument false makes readAbsenceList return the resource's key names themselves,
     * not the stored values.
     */
    private static boolean saveStringArray(int keysRes, ArrayList<String> values) {
        SharedPreferences p =
            PreferenceManager.getDefaultSharedPreferences(context);

        ArrayList<String> keys = readAbsenceList(keysRes, false);

        int listSize = keys.size();
        // Keys and values are matched by index. For example, three keys with two values returns
        // false and writes nothing.
        if (listSize != values.size()) {
            return false;
        }

        SharedPreferences.Editor e = p.edit();

        for (int i = 0; i < listSize; i++) {
            e.putString(keys.get(i), values.get(i));
        }

        // Returns the result of commit, so a failed write shows up as false to saveAbsenceTitles
        // and saveAbsenceMessages.
        return e.commit();
    }

    public static boolean saveAbsenceTitles(ArrayList<String> values) {
        return saveStringArray(R.array.pref_absence_title_keys, values);
    }

    public static boolean saveAbsenceMessages(ArrayList<String> values) {
        return saveStringArray(R.array.pref_absence_msg_keys, values);
    }

    /**
     * With readSetting true, each array entry is used as a preference key and its stored value is
     * returned, or "" if there is none. With false, the array entries are returned as they are,
     * whether they are key names or default texts.
     */
    private static ArrayList<String> readAbsenceList(int keysRes,
            boolean readSetting) {
        SharedPreferences p =
            PreferenceManager.getDefaultSharedPreferences(context);

        String[] keys = context.getResources().getStringArray(keysRes);

        ArrayList<String> list = new ArrayList<String>(keys.length);

        for (String eachKey : keys) {
            list.add(
                    readSetting ? p.getString(eachKey, "") :
                    eachKey);
        }

        return list;
    }

    public static ArrayList<String> getAbsenceTitles() {
        ArrayList<String> list = readAbsenceList(R.array.pref_absence_title_keys,
                true);

        ArrayList<String> defaults = readAbsenceList(R.array.def_absence_titles,
                false);

        // Empty or missing stored entries take the default at the same index; stored ["", "Lunch"]
        // with defaults ["Away", "Meeting"] gives ["Away", "Lunch"]. The default array must be at
        // least as long as the key array, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.isEmpty(list.get(i))) {
                list.set(i, defaults.get(i));
            }
        }

        return list;
    }

    public static ArrayList<String> getAbsenceMessages() {
        ArrayList<String> list = readAbsenceList(R.array.pref_absence_msg_keys,
                true);

        ArrayList<String> defaults = readAbsenceList(R.array.def_absence_msgs,
                false);

        // Same fill rule as the titles, using the message key and default message arrays, which
        // must line up by index.
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.isEmpty(list.get(i))) {
                list.set(i, defaults.get(i));
            }
        }

        return list;
    }

    /**
     * Returns the resource defaults without reading any stored values; getDefaultAbsenceMessages
     * does the same for messages.
     */
    public static ArrayList<String> getDefaultAbsenceTitles() {
        return readAbsenceList(R.array.def_absence_titles, false);
    }

    public static ArrayList<String> getDefaultAbsenceMessages() {
        return readAbsenceList(R.array.def_absence_msgs, false);
    }

    public static void startMyService() {
        Intent serviceIntent = new Intent(context, MyService.class);
        context.startService(serviceIntent);
        // The flag is set as soon as the start is requested, whether or not the service actually
        // comes up.
        serviceStarted = true;
    }

    public static boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager)
            context.getSystemService(Context.ACTIVITY_SERVICE);

        // Scans up to Integer.MAX_VALUE running services and matches by fully qualified class
        // name, so only MyService counts as running.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {

            String className = service.service.getClassName();
            if (MyService.class.getName().equals(className)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isServiceStarted() {
        return serviceStarted;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getDisplayName() {
        // For example, base name "user" and absence title "memo" give "user[memo]". If absence is
        // on with a null title, the result is "user[null]".
        return absenceEnabled
            ? userNameBase + "[" + absenceTitle + "]" : userNameBase;
    }

    public static String getGroupName() {
        return groupName;
    }

    public static String getHostName() {
        return hostName;
    }

    public static String getQuoteStr() {
        return quoteStr;
    }

    public static boolean isQuoted() {
        return quotedCheck;
    }

    public static boolean isSealed() {
        return sealedCheck;
    }

    public static boolean isAbsenceEnabled() {
        return absenceEnabled;
    }

    public static String getAbsenceMessage() {
        return absenceMessage;
    }

    public static boolean isPrivateKeyLoaded() {
        return privateKeyLoaded;
    }

    public static boolean isKey1024Loaded() {
        return key1024Loaded;
    }

    public static BigInteger getModulus1024() {
        return modulus1024;
    }

    public static BigInteger getPublicExponent1024() {
        return publicExponent1024;
    }

    public static void cancelNotification(int notificationId) {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

        // Cancels only the notification with this id; resetState instead cancels them all.
        notificationManager.cancel(notificationId);
    }
}
