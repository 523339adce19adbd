/*
 * Stores message logs in SQLite and reads them back either as cursors or as nested navigation
 * trees. One static instance backs every call: open creates it and closeDatabase clears it. While
 * no instance is open, insert returns false, the queries return null and the tree builders return
 * an empty list. insert writes the body into the text table and the header into the base table in
 * a single transaction, linked by msgid. The tree builders turn grouped row counts into
 * MailMessage nodes keyed by colon-joined paths, and the queries return matching rows ordered by
 * mdate.
 */
package jp.belmetix.android.amsgr;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.belmetix.android.amsgr.config.AppSettings;

/**
 * ログ覧データベースクラス
 */
public final class LogDatabase extends DatabaseHelper {

	/** ログ保存テーブル名(base) */
	private static final String LOG_TABLE_BASE = "base";

	/** ログ本文格納テーブル名(text) */
	private static final String LOG_TABLE_TEXT = "text";

	/** インスタンス */
	private static LogDatabase instance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @param name
	 *            データベースファイル名
	 * @param version
	 *            データベースバージョン
	 */
	private LogDatabase(final Context context, final String name,
			final int version) {
		// The constructor is private, so the only way to create an instance is through open, which
		// passes a full file path under the data directory.
		super(context, name, version);
	}

	/**
	 * データベースが開かれたかどうかを確認する
	 * 
	 * @return データベースが開かれた場合true、そうでなければfalse
	 */
	public static boolean isOpen() {
		// Only checks whether an instance exists; it does not check the state of the underlying
		// file.
		return instance != null;
	}

	/**
	 * データベースを開く
	 * 
	 * @param context
	 *            アプリケーションコンテキスト
	 * @return 成功した場合true、そうでなければfalse
	 */
	public static boolean open(final Context context) {
		boolean ret = false;
		try {
			// If the data directory cannot be prepared, the instance is cleared and every later
			// call behaves as if the database were closed.
			if (AppSettings.prepareDataDirectory()) {
				final Resources res = context.getResources();
				// The path is the data directory plus "/" plus the file-name resource, and the
				// version comes from an integer resource.
				instance = new LogDatabase(context, AppSettings
						.getDataDirectory().getPath()
						+ "/" 
						+ res.getString(R.string.db_file_name), res
						.getInteger(R.integer.db_version));
				// DB作成
				instance.getWritableDatabase();
				// This line is reached only after getWritableDatabase has returned, so true means
				// the file was created or opened for writing.
				ret = true;
			} else {
				instance = null;
			}
		} catch (Exception e) {
			// Any exception, including one from getWritableDatabase, closes and clears an instance
			// already assigned above, so isOpen then reports false.
			closeDatabase();
		}
		return ret;
	}
	
	/**
	 * データベースを閉じる
	 */
	public static synchronized void closeDatabase() {
		// The null check makes a second call do nothing.
		if(instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * ログ情報を保存する
	 * 
	 * @param record ログ情報
	 * @return 成功した場合True
	 */
	public static synchronized boolean insert(final LogRecord record) {
		boolean ret = false;
		if (isOpen()) {
			final SQLiteDatabase db = instance.getWritableDatabase();
			// トランザクション開始
			db.beginTransaction();
			try {
				final ContentValues textValues = new ContentValues();
				// A null body or attachment is stored as an empty string, because both text
				// columns are NOT NULL.
				textValues.put("msg", record.getMsg() != null ? record.getMsg() : "");
				textValues.put("attach", record.getAttach() != null ? record.getAttach() : "");
				// The generated row id of the text row is written into the base row's msgid
				// column, which both queries join on.
				final long msgId = db.insert(LOG_TABLE_TEXT, null, textValues);
				final ContentValues baseValues = new ContentValues();
				baseValues.put("user_name", record.getUserName());
				baseValues.put("login_name", record.getLoginName());
				baseValues.put("host_name", record.getHostName());
				baseValues.put("group_name", record.getGroupName());
				baseValues.put("ipaddr", record.getIpAddr());
				baseValues.put("fromto", record.getFromTo());
				baseValues.put("msgid", msgId);
				baseValues.put("multi", record.getMulti());
				baseValues.put("sealed", record.getSealed());
				baseValues.put("attached", record.getAttached());
				baseValues.put("mdate", record.getMdate());
				baseValues.put("multi_id", record.getMultiId());
				baseValues.put("year", record.getYear());
				baseValues.put("month", record.getMonth());
				baseValues.put("day", record.getDay());
				final long baseRowId = db.insert(LOG_TABLE_BASE, null, baseValues);
				// Only a successful base insert marks the transaction successful; otherwise
				// endTransaction also rolls back the text row written above.
				if (baseRowId != -1) {
					db.setTransactionSuccessful();
					ret = true;
				}
			} finally {
				// endTransaction runs on every path, so the transaction either commits or rolls
				// back even if an insert throws.
				db.endTransaction();
			}
		}
		return ret;
	}

	/**
	 * 年月日ノードからリストを取得する
	 * 
	 * @param year 年文字列
	 * @param month 月文字列
	 * @param day 日文字列
	 * @param userName ユーザ名
	 * @return Cursor カーソルオブジェクト
	 */
	public static Cursor queryByDate(String year, String month, String day, String userName) {
		Cursor ret = null;
		if (isOpen()) {
			String[] args = null;
			// Year and month are always filtered. Day narrows the result further, and a user name
			// is applied only when day is also given, so with an empty day the whole month is
			// returned even if a user name is passed.
			String sql = "SELECT b._id,user_name,fromto,mdate,msg" +
					" FROM " + LOG_TABLE_BASE + " b" +
					" INNER JOIN " + LOG_TABLE_TEXT + " t ON b.msgid = t._id" +
					" WHERE year=" + year + " AND month=" + month;
			if (!TextUtils.isEmpty(day)) {
				sql += " AND day=" + day;
				if (!TextUtils.isEmpty(userName)) {
					// ユーザ名はバインド引数で渡す
					sql += " AND user_name=?";
					args = new String[] { userName };
				}
			}
			sql += " ORDER BY mdate";
			// SQL文を実行
			ret = instance.getReadableDatabase().rawQuery(sql, args);
		}
		// Returns null when the database is not open; otherwise the cursor is left open for the
		// caller.
		return ret;
	}

	/**
	 * ユーザノードからリストを取得する
	 * @param userName ユーザ名
	 * @param year 年文字列
	 * @param month 月文字列
	 * @param day 日文字列
	 * @return Cursor カーソルオブジェクト
	 */
	public static Cursor queryByUser(String userName, String year, String month, String day) {
		Cursor ret = null;
		if (isOpen()) {
			// ユーザ名はバインド引数で渡す
			String sql = "SELECT b._id,user_name,fromto,mdate,msg" +
					" FROM " + LOG_TABLE_BASE + " b" +
					" INNER JOIN " + LOG_TABLE_TEXT + " t ON b.msgid = t._id" +
					" WHERE user_name=? AND year=" + year;
			if (!TextUtils.isEmpty(month)) {
				sql += " AND month=" + month;
				if (!TextUtils.isEmpty(day)) {
					sql += " AND day=" + day;
				}
			}
			sql += " ORDER BY mdate";
			// SQL文を実行
			ret = instance.getReadableDatabase().rawQuery(sql, new String[] { userName });
		}
		return ret;
	}

	/**
	 * 日付別に分類されたリストを取得する
	 * 
	 * @return 日付別ツリーのリスト
	 */
	public static ArrayList buildDateTree() {
		// Year nodes sit at the top level, with months, days and users nested below them as
		// children.
		final ArrayList ret = new ArrayList();
		if (isOpen()) {
			Cursor cursor = null;
			try {
				// SQL文を実行
				cursor = instance.getReadableDatabase().rawQuery(
						"SELECT year,month,day,user_name,COUNT(user_name) cnt" +
						" FROM " + LOG_TABLE_BASE +
						" GROUP BY year,month,day,user_name" +
						" ORDER BY year,month,day,user_name", null);
				// SQL文の実行結果の行数を取得
				final int count = cursor.getCount();
				if (count > 0) {
					// 最初の行に移動
					cursor.moveToFirst();
					// These variables hold the last year, month and day that got a node. A new
					// node is made only when the value changes, which depends on the query's ORDER
					// BY year,month,day,user_name.
					int saveYear = 0;
					int saveMonth = 0;
					int saveDay = 0;
					// These point to the latest node at each level, so that each child attaches to
					// the correct parent.
					MailMessage preMailMsgY = null;
					MailMessage preMailMsgM = null;
					MailMessage preMailMsgD = null;
					final Calendar calendar = Calendar.getInstance();
					// The "(E)" pattern formats the weekday name in parentheses, using the default
					// locale.
					final SimpleDateFormat fmtForWeek = new SimpleDateFormat("(E)");
					// select結果なし以外
					do {
						final int year = cursor.getInt(0);
						final int month = cursor.getInt(1);
						final int day = cursor.getInt(2);
						final String userName = cursor.getString(3);
						final int cnt = cursor.getInt(4);
						// Rows with any date part equal to 0 (the column default), an empty user
						// name or a zero count are skipped.
						if (year != 0 && month != 0 && day != 0 && !TextUtils.isEmpty(userName) && cnt != 0) {
							// 年月日
							calendar.set(year, month - 1, day, 0, 0, 0);
							final String strYear = String.valueOf(year);
							if (saveYear != year) {
								// 年月日-年リスト
								final MailMessage mailMsg = new MailMessage();
								// The first argument runs 0, 1, 2, 3 from year down to user, and
								// the last argument is the colon-joined path key.
								mailMsg.setHeader(0, strYear, strYear, strYear);
								ret.add(mailMsg);
								preMailMsgY = mailMsg;
								saveYear = year;
								// A new year resets month and day, so the same month number under
								// the next year still gets its own node.
								saveMonth = 0;
								saveDay = 0;
							}
							final String strMonth = String.valueOf(month);
							if (saveMonth != month) {
								// 年月日-年-月リスト
								final MailMessage mailMsg = new MailMessage();
								// Month 4 is displayed as "04" but keyed unpadded, as the year
								// followed by ":4".
								mailMsg.setHeader(1, strMonth,
										String.format("%02d", month), strYear + ":" + strMonth);
								// preMailMsgY is non-null here, because saveYear starts at 0 and a
								// valid year is non-zero, so the year branch has already run for
								// the first valid row.
								preMailMsgY.addChild(mailMsg);
								preMailMsgM = mailMsg;
								saveMonth = month;
								saveDay = 0;
							}
							final String strDay = String.valueOf(day);
							if (saveDay != day) {
								// 年月日-年-月-日リスト
								final MailMessage mailMsg = new MailMessage();
								// Day 7, for example, is displayed as "07" followed by the weekday
								// in parentheses.
								mailMsg.setHeader(2,
										strDay, String.format("%02d", day)
												+ fmtForWeek.format(calendar
														.getTime()), strYear
												+ ":" + strMonth + ":" + strDay);
								// preMailMsgM is set here for the same reason: any new year or
								// month resets saveDay or saveMonth, which forces the parent node
								// to be created first.
								preMailMsgM.addChild(mailMsg);
								preMailMsgD = mailMsg;
								saveDay = day;
							}
							if (!"".equals(userName)) {
								// 年月日-年-月-日-ユーザリスト
								final MailMessage mailMsg = new MailMessage();
								// The user's row count for that day is appended in parentheses, so
								// a user with 3 rows shows as name(3).
								mailMsg.setHeader(3,
										userName, userName
												+ String.format("(%d)", cnt),
										strYear + ":" + strMonth + ":" + strDay
												+ ":" + userName);
								preMailMsgD.addChild(mailMsg);
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				// The cursor is closed even if building the tree throws partway through.
				if (cursor != null) {
					// カーソルを閉じる
					cursor.close();
				}
			}
		}
		return ret;
	}

	/**
	 * ユーザ別に分類されたリストを取得する
	 * 
	 * @return ユーザ別ツリーのリスト
	 */
	public static ArrayList buildUserTree() {
		// Works the same way as buildDateTree with the order reversed: the user is at the top,
		// days are the leaves, and each day node carries the count.
		final ArrayList ret = new ArrayList();
		if (isOpen()) {
			Cursor cursor = null;
			try {
				// SQL文を実行
				cursor = instance.getReadableDatabase().rawQuery(
						"SELECT user_name,COUNT(user_name) cnt,year,month,day" +
						" FROM " + LOG_TABLE_BASE +
						" GROUP BY user_name,year,month,day" +
						" ORDER BY user_name,year,month,day", null);
				// SQL文の実行結果の行数を取得
				final int count = cursor.getCount();
				if (count > 0) {
					// 最初の行に移動
					cursor.moveToFirst();
					// saveUserName starts empty and empty names are skipped, so the first valid
					// row always creates a user node.
					String saveUserName = "";
					int saveYear = 0;
					int saveMonth = 0;
					MailMessage preMailMsgU = null;
					MailMessage preMailMsgY = null;
					final Calendar calendar = Calendar.getInstance();
					final SimpleDateFormat fmtForWeek = new SimpleDateFormat("(E)");
					MailMessage preMailMsgM = null;
					// select結果なし以外
					do {
						final String userName = cursor.getString(0);
						final int cnt = cursor.getInt(1);
						final int year = cursor.getInt(2);
						final int month = cursor.getInt(3);
						final int day = cursor.getInt(4);
						if (!TextUtils.isEmpty(userName) && year != 0 && month != 0 && day != 0 && cnt != 0) {
							// 年月日
							calendar.set(year, month - 1, day, 0, 0, 0);
							if (!saveUserName.equals(userName)) {
								final MailMessage mailMsg = new MailMessage();
								mailMsg.setHeader(0,
										userName, userName, userName);
								ret.add(mailMsg);
								preMailMsgU = mailMsg;
								saveUserName = userName;
								// A new user resets year and month, so identical dates under
								// another user still get their own nodes.
								saveYear = 0;
								saveMonth = 0;
							}
							final String strYear = String.valueOf(year);
							if (saveYear != year) {
								final MailMessage mailMsg = new MailMessage();
								mailMsg.setHeader(1, strYear, strYear, userName + ":" + strYear);
								preMailMsgU.addChild(mailMsg);
								preMailMsgY = mailMsg;
								saveYear = year;
								saveMonth = 0;
							}
							final String strMonth = String.valueOf(month);
							if (saveMonth != month) {
								final MailMessage mailMsg = new MailMessage();
								mailMsg.setHeader(2, strMonth,
										String.format("%02d", month), userName + ":" + strYear + ":" + strMonth);
								preMailMsgY.addChild(mailMsg);
								preMailMsgM = mailMsg;
								saveMonth = month;
							}
							final String strDay = String.valueOf(day);
							if (day != 0) {
								final MailMessage mailMsg = new MailMessage();
								// Day 7 with 3 rows, for example, is displayed as "07", then the
								// weekday in parentheses, then "(3)".
								mailMsg.setHeader(3,
										strDay, String.format("%02d%s(%d)", day,
												fmtForWeek.format(calendar
														.getTime()), cnt),
										userName + ":" + strYear + ":"
												+ strMonth + ":" + strDay);
								preMailMsgM.addChild(mailMsg);
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					// カーソルを閉じる
					cursor.close();
				}
			}
		}
		return ret;
	}

	/**
	 * (Non Javadoc)
	 * @see DatabaseHelper#onCreate(SQLiteDatabase)
	 */
	@Override
	public final void onCreate(final SQLiteDatabase db) {
		// In the base table, trash, multi_id, year, month and day default to 0, and rows left with
		// a 0 date part are excluded from both trees.
		DebugLog.debugLog("amsgr", "LogDataInfo.onCreate");
		// テーブル作成
		db.execSQL(
				"CREATE TABLE \"" + LOG_TABLE_BASE + "\" (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"user_name TEXT NOT NULL," +
					"login_name TEXT NOT NULL," +
					"host_name TEXT NOT NULL," +
					"group_name TEXT NOT NULL," +
					"ipaddr TEXT NOT NULL," +
					"fromto INTEGER NOT NULL," +
					"msgid INTEGER NOT NULL," +
					"multi INTEGER NOT NULL," +
					"sealed INTEGER NOT NULL," +
					"attached INTEGER NOT NULL," +
					"mdate INTEGER NOT NULL," +
					"trash INTEGER DEFAULT '0'," +
					"multi_id INTEGER DEFAULT '0'," +
					"year INTEGER DEFAULT '0'," +
					"month INTEGER DEFAULT '0'," +
					"day INTEGER DEFAULT '0'" +
				")");
		// Message bodies live in this separate table; base.msgid holds a row id from it.
		db.execSQL("CREATE TABLE \"" + LOG_TABLE_TEXT + "\" (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"msg TEXT NOT NULL," +
				"attach TEXT NOT NULL" +
				")");
	}

	/**
	 * (Non Javadoc)
	 * @see DatabaseHelper#onUpgrade(SQLiteDatabase, int)
	 */
	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion) {
		DebugLog.debugLog("amsgr", "LogDataInfo.onUpgrade");
		// The steps are cumulative, so a version 1 file first gains multi_id and then the three
		// date columns.
		if (oldVersion < 2) {
			// 複数送信用ID追加
			db.execSQL("ALTER TABLE " + LOG_TABLE_BASE
					+ " ADD COLUMN multi_id INTEGER DEFAULT '0'");
		}
		if (oldVersion < 3) {
			// 年月日追加
			db.execSQL("ALTER TABLE " + LOG_TABLE_BASE
					+ " ADD COLUMN year INTEGER DEFAULT '0'");
			db.execSQL("ALTER TABLE " + LOG_TABLE_BASE
					+ " ADD COLUMN month INTEGER DEFAULT '0'");
			db.execSQL("ALTER TABLE " + LOG_TABLE_BASE
					+ " ADD COLUMN day INTEGER DEFAULT '0'");
			// 既存ログ情報の年月日修正
			// select結果取得
			final Cursor cursor = db.rawQuery("SELECT _id,mdate FROM " + LOG_TABLE_BASE + " WHERE year = 0", null);
			// Only rows still at year 0 are selected, which right after the ADD COLUMN statements
			// means every existing row.
			if (cursor.getCount() > 0) {
				// カレンダー取得
				final Calendar calendar = Calendar.getInstance();
				// 最初の行に移動
				cursor.moveToFirst();
				// 全ての行を処理
				do {
					// カラム取得
					final long id = cursor.getLong(0);
					// mdate is epoch milliseconds. The Calendar uses the device's default time
					// zone, so each row is assigned its local calendar day.
					final long mdate = cursor.getLong(1);
					// epoch時間からカレンダーに変換
					calendar.setTimeInMillis(mdate);
					// 直接SQL文実行
					final StringBuilder sql = new StringBuilder();
					sql.append("UPDATE ").append(LOG_TABLE_BASE);
					sql.append(" SET year = ").append(calendar.get(Calendar.YEAR));
					// The +1 converts Calendar's zero-based month into the 1-based month that the
					// tree builders expect.
					sql.append(",month = ").append(calendar.get(Calendar.MONTH) + 1);
					sql.append(",day = ").append(calendar.get(Calendar.DAY_OF_MONTH));
					sql.append(" WHERE _id = ").append(id);
					db.execSQL(sql.toString());
				} while(cursor.moveToNext());
			}
			// The cursor is closed whether or not any rows were updated.
			cursor.close();
		}
	}
}
