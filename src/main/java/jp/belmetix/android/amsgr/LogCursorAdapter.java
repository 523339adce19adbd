/*
 * Turns each row of a log cursor into a list item. newView inflates the item layout, and bindView
 * fills its text views from the user_name, fromto, mdate and msg columns. The cursor must provide
 * those columns; the LogDatabase query methods select them along with b._id.
 */
package jp.belmetix.android.amsgr;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ログカーソルアダプタクラス
 */
final class LogCursorAdapter extends CursorAdapter {

	/** アクティビティ */
	final LogDataActivity activity;

	/** 画面部品生成 */
	private LayoutInflater inflater;

	/** 日時フォーマット */
	private SimpleDateFormat dateFormat;

	/**
	 * コンストラクタ
	 * 
	 * @param activity 親アクティビティ
	 * @param context コンテキスト
	 * @param cursor Cursorオブジェクト
	 */
	public LogCursorAdapter(final LogDataActivity activity, final Context context, final Cursor cursor) {
		// Passing false turns off automatic requery, so the adapter shows the cursor exactly as it
		// was passed in.
		super(context, cursor, false);
		this.activity = activity;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The date pattern comes from a string resource and is built once per adapter rather than
		// once per row.
		this.dateFormat = new SimpleDateFormat(activity.getString(R.string.log_ymd_fmt));
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.widget.CursorAdapter#bindView(android.view.View,
	 *      android.content.Context, android.database.Cursor)
	 */
	@Override
	public final void bindView(final View convertView, final Context context,
			final Cursor cursor) {
		final TextView user = (TextView) convertView.findViewById(R.id.log_user);
		final TextView fromTo = (TextView) convertView.findViewById(R.id.log_fromto);
		final TextView date = (TextView) convertView.findViewById(R.id.log_date);
		final TextView msg = (TextView) convertView.findViewById(R.id.log_msg);
		final TextView fullMsg = (TextView) convertView.findViewById(R.id.log_full_msg);

		// 各カラムから取得
		final String userStr = cursor.getString(cursor.getColumnIndex("user_name"));
		// The column indexes are looked up by name on every bind, so the order of columns in the
		// query does not matter.
		final int fromToInt = cursor.getInt(cursor.getColumnIndex("fromto"));
		final long mdateLong = cursor.getLong(cursor.getColumnIndex("mdate"));
		final String msgStr = cursor.getString(cursor.getColumnIndex("msg"));
		// A fromto value of 0 shows the send label, and any other value shows the receive label.
		final String fromToStr = fromToInt == 0 ? activity.getString(R.string.log_send_str) : 
			activity.getString(R.string.log_recv_str);
		final String dateStr = dateFormat.format(new Date(mdateLong));
		// Messages longer than 15 characters are cut to their first 14 characters plus "...". For
		// example, a 20-character message shows as 17 characters, while one of 15 characters or
		// fewer is shown unchanged.
		final String msgShrStr = msgStr.length() > 15 ? msgStr.substring(0, 14) + "..." : msgStr;

		user.setText(userStr);
		fromTo.setText(fromToStr);
		date.setText(dateStr);
		msg.setText(msgShrStr);
		// The untruncated text goes into a separate view, so the item holds both the short form
		// and the full message.
		fullMsg.setText(msgStr);
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.widget.CursorAdapter#newView(android.content.Context,
	 *      android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		// The view is inflated with a null parent, so the layout root's own layout attributes are
		// not resolved against the list.
		return inflater.inflate(R.layout.log_cursor_item, null);
	}
}
