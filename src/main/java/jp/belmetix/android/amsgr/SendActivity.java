/*
 * Compose screen for a message. Its draft is a MailTask stored in MessageStore under msgNo,
 * written by saveDraft on pause and before sending. onResume loads or creates the draft, restores
 * the inputs, then rebuilds the host table from AccountRegistry, marking rows whose IP is among
 * the draft's recipients. Tapping a row toggles it in selectedHosts. The service is bound from
 * onStart to onStop, and addHost adds a row for a host reported later. Send stores the draft and
 * queues it with sendLater. The options menu refreshes the host list at most once every five
 * seconds or opens the absence dialog.
 */
package jp.belmetix.android.amsgr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import jp.belmetix.android.amsgr.config.AppSettings;
import jp.belmetix.android.amsgr.view.AttachSelectorView;
import jp.belmetix.android.amsgr.view.Reloadable;

/**
 * msgr送信画面。
 */
public class SendActivity
	extends AmActivity
	implements View.OnClickListener, View.OnFocusChangeListener,
	CompoundButton.OnCheckedChangeListener, Reloadable {
	
	/** 不在設定ダイアログのビュー */
	static AbsenceView absenceView;
	
	private TableLayout hostTable;
	private TextView userCountView;
	private EditText messageInput;
	private Button attachButton;
	private Button sendButton;
	private CheckBox sealedCheck;
	private CheckBox lockedCheck;
	private AttachSelectorView attachSelector;
	
	/** 下書きを一意に特定する値 */
	private long msgNo;
	/** 下書きの保存先 */
	private MailTask draft;
	private ArrayList attachments;
	/**
	 * Holds recipient IP address strings; toggleRow adds and removes them, and refreshHosts keeps
	 * only those still registered.
	 */
	private ArrayList selectedHosts;
	private boolean serviceBound;
	/** 戻るキー入力の処理状態 */
	private boolean keyHandled = false;
	IMyService serviceProxy = null;
	private ServiceConnection serviceConnection =
		new SendServiceConnection(this);
	final Handler handler = new Handler();
	MyServiceCallback listener = new SendHostListener(this);
	private long nextRefresh = 0;
	
	/**
	 * 表示用のユーザテーブルに行を作成する。
	 * 戻り値の行はクリックイベントの監視対象とすること。
	 */
	private AMTableRow createHostRow(MailAccount account,
			LayoutInflater inflater) {
		// Inflated without a parent; the row carries its account so clicks and duplicate checks
		// can read its IP address.
		AMTableRow row = (AMTableRow) inflater
			.inflate(R.layout.host_row, null);
		// アカウントの対応付け
		row.setData(account);
		// クリックイベントの登録
		row.setOnClickListener(this);
		// 表示内容の設定
		TextView userView = (TextView) row.findViewById(R.id.user);
		TextView groupView = (TextView) row.findViewById(R.id.group);
		TextView hostView = (TextView) row.findViewById(R.id.host);
		TextView ipView = (TextView) row.findViewById(R.id.ip);
		String username = account.getNickName();
		// Secure accounts get a "!" prefix, e.g. "user" is shown as "!user".
		if (account.isSecure())
			username = "!" + username;
		userView.setText(username);
		groupView.setText(account.getGroupName());
		hostView.setText(account.getHost());
		ipView.setText(account.getIpAddress());
		return row;
	}
	
	private static void setRowColors(TextView view, int bg, int fg) {
		view.setBackgroundColor(bg);
		view.setTextColor(fg);
	}
	
	/**
	 * テーブルの行の選択状態を切り替え、表示色を更新する。
	 */
	private void toggleRow(AMTableRow row, boolean modify) {
		int forecolor, backcolor;
		String address;
		// Marked rows are white on blue and unmarked rows black on white. refreshHosts passes
		// modify=false because it rebuilds selectedHosts itself.
		if (!row.isMarked()) {
			row.setMarked(true);
			forecolor = Color.WHITE;
			backcolor = Color.BLUE;
			if (modify) {
				address = row.getData().getIpAddress();
				selectedHosts.add(address);
			}
		} else {
			row.setMarked(false);
			forecolor = Color.BLACK;
			backcolor = Color.WHITE;
			if (modify) {
				address = row.getData().getIpAddress();
				// remove drops the first equal address string.
				selectedHosts.remove(address);
			}
		}
		TextView userView = (TextView) row.findViewById(R.id.user);
		TextView groupView = (TextView) row.findViewById(R.id.group);
		TextView hostView = (TextView) row.findViewById(R.id.host);
		TextView ipView = (TextView) row.findViewById(R.id.ip);
		setRowColors(userView, backcolor, forecolor);
		setRowColors(groupView, backcolor, forecolor);
		setRowColors(hostView, backcolor, forecolor);
		setRowColors(ipView, backcolor, forecolor);
		row.invalidate();
	}
	
	/**
	 * ホストの一覧に新しい行を追加する。
	 * アカウントをすでに含んでいる場合は、古い方を削除する。
	 */
	private synchronized void addHostRow(MailAccount account,
			String remoteHost) {
		// A non-empty remoteHost replaces the account argument with the registry entry. addHost
		// always passes null, so an unknown host adds nothing.
		if (!TextUtils.isEmpty(remoteHost))
			account = AccountRegistry.getAccount(remoteHost);
		if (account == null)
			return;
		// 重複するアドレスの古い方を削除
		int childCount = hostTable.getChildCount();
		View child;
		// The duplicate check runs once a host row follows the header. The first row whose key
		// equals remoteHost is removed before the new row is added.
		if (childCount > 1) {
			for (int idx = 0; idx < childCount; idx++) {
				child = hostTable.getChildAt(idx);
				if (!(child instanceof AMTableRow))
					continue;
				AMTableRow existing = (AMTableRow) child;
				String address = existing.getData().getIpAddress();
				if (address.equals(remoteHost)) {
					hostTable.removeView(child);
					break;
				}
			}
		}
		// 新しい方の内容を表につける
		AMTableRow row = createHostRow(account, (LayoutInflater)
			getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		hostTable.addView(row);
		hostTable.invalidate();
		// The count excludes the header row; a header plus three hosts shows "3".
		userCountView.setText(String.valueOf(hostTable.getChildCount()-1));
	}
	
	/**
	 * サービスから通知されたホストの行を追加する。
	 */
	static void addHost(SendActivity activity, String host) {
		activity.addHostRow(null, host);
	}
	
	/**
	 * 送信ボタンを押下していなくとも、ここまでの状態を下書きに保存する。
	 */
	private void saveDraft() {
		// Captures every input, so leaving the screen keeps the text, recipients, attachments and
		// flags.
		draft.setSubject(messageInput.getText().toString());
		draft.setRecipients(selectedHosts);
		draft.setAttachments(attachments);
		draft.setSealed(sealedCheck.isChecked());
		draft.setLocked(lockedCheck.isChecked());
		MessageStore.set(msgNo, draft);
	}
	
	/**
	 * テーブル要素の内容を更新する。
	 * 描画する前にクリアする。
	 */
	private void refreshHosts() {
		removeHostRows();
		LayoutInflater inflater = (LayoutInflater)
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList accounts = AccountRegistry.getAccounts();
		Iterator accIter = accounts.iterator();
		// Only selected addresses that still match an account survive the refresh. For example,
		// with A and B selected and A and C registered, selectedHosts ends as [A].
		ArrayList checked = new ArrayList();
		while (accIter.hasNext()) {
			MailAccount account = (MailAccount) accIter.next();
			AMTableRow row = createHostRow(account, inflater);
			if (selectedHosts.size() > 0) {
				Iterator selectedIter = selectedHosts.iterator();
				while (selectedIter.hasNext()) {
					String address = (String) selectedIter.next();
					String rowAddress = account.getIpAddress();
					if (rowAddress.equals(address)) {
						checked.add(address);
						toggleRow(row, false);
						break;
					}
				}
			}
			hostTable.addView(row);
		}
		selectedHosts.clear();
		selectedHosts.addAll(checked);
		hostTable.invalidate();
		userCountView.setText(String.valueOf(hostTable.getChildCount()-1));
	}
	
	private void removeHostRows() {
		int count = hostTable.getChildCount();
		while (count > 0) {
			View child = hostTable.getChildAt(count);
			// Only host rows are removed, so the header row stays.
			if (child instanceof AMTableRow) {
				hostTable.removeView(child);
			}
			count--;
		}
	}
	
	/**
	 * 添付ファイルの個数表示を更新する。
	 */
	private void updateAttachCount() {
		// With two files the button reads attach_name + "(2)".
		if (attachments.size() > 0) {
			attachButton.setText(getString(R.string.attach_name)
					+ "(" + attachments.size() + ")");
		} else {
			attachButton.setText(getString(R.string.attach_name));
		}
	}
	
	/**
	 * Wi-Fiが有効であることを確認する。
	 * @return Wi-Fi有効の場合のみtrue。
	 */
	private boolean checkWifi() {
		boolean state = true;
		if (!NetworkUtil.isWifiEnabled()) {
			state = false;
			Toast.makeText(this, getString(R.string.no_wifi),
					Toast.LENGTH_LONG).show();
		}
		return state;
	}
	
	/**
	 * ファイル選択状態を更新し、ボタンの表記にも反映する。
	 */
	@Override
	public final void reload() {
		// The selector's list replaces attachments, which saveDraft then stores in the draft.
		attachments = attachSelector.getAttachedItems();
		updateAttachCount();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
		case R.id.sealed:
			if (isChecked) {
				// 書き込みロックの指定を制御する
				lockedCheck.setEnabled(true);
			} else {
				// Unsealing clears and disables the lock, so locked is never saved true without
				// sealed. onResume restores locked only for sealed drafts.
				lockedCheck.setChecked(false);
				lockedCheck.setEnabled(false);
			}
			break;
		}
	}

	/**
	 * ボタンクリックの制御を行う。
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof AMTableRow) {
			toggleRow((AMTableRow)v, true);
		} else {
			final int id = v.getId();
			switch (id) {
			case R.id.send:
				// Sending needs at least one host row after the header, Wi-Fi (which shows a toast
				// when missing) and at least one selected host. Otherwise the click does nothing.
				if (hostTable.getChildCount() < 2) {
					break;
				}
				if (!checkWifi())
					break;
				if (selectedHosts.size() == 0)
					break;
				// メッセージ送信を行う
				draft.setState(1);
				// The state is set before saveDraft, so the draft stored under msgNo carries it
				// when sendLater is queued.
				saveDraft();
				MessageStore.sendLater(msgNo);
				finish();
				break;
			case R.id.attach:
				// The selector starts from the current attachments; its result comes back through
				// reload.
				attachSelector.setAttachedItems(attachments);
				attachSelector.show(getWindowManager()
					.getDefaultDisplay()
					.getHeight());
				break;
			}
		}
	}

	/**
	 * Activityを初期化する。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.debugLog("oz", "onCreate :");
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.
				SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.send_activity);
		loadAds();
		hostTable = (TableLayout) findViewById(R.id.host_table);
		userCountView = (TextView) findViewById(R.id.user_num);
		userCountView.setText("0");
		messageInput = (EditText) findViewById(R.id.msg);
		messageInput.setOnFocusChangeListener(this);
		attachButton = (Button) findViewById(R.id.attach);
		attachButton.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.send);
		sendButton.setOnClickListener(this);
		sealedCheck = (CheckBox) findViewById(R.id.sealed);
		sealedCheck.setOnCheckedChangeListener(this);
		lockedCheck = (CheckBox) findViewById(R.id.locked);
		attachSelector = (AttachSelectorView)
			findViewById(R.id.file_selector);
		attachSelector.setSelectionListener(this);
		// With no extra msgNo becomes -1. onResume then finds no draft and registers a new one.
		msgNo = 0;
		serviceBound = false;
		Intent intent = getIntent();
		if (intent != null) {
			msgNo = intent.getLongExtra("key_msg_no", -1);
		}
	}

	/**
	 * 必要に応じてダイアログを生成する。
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		DebugLog.debugLog("oz", "onCreateDialog :");
		Dialog dialog = null;
		switch (id) {
		case 0:
			// absenceView is static and reused across dialogs, so it is detached from any earlier
			// parent before setView attaches it again.
			if (absenceView == null) {
				absenceView = new AbsenceView(getApplicationContext());
			} else {
				ViewParent parent = absenceView.getParent();
				if (parent != null) {
					ViewGroup group = (ViewGroup) parent;
					group.removeView(absenceView);
				}
			}
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_absence_title)
				.setView(absenceView)
				.setPositiveButton(android.R.string.yes,
						new SendAcceptListener(this))
				.setNeutralButton(R.string.absence_lifting_name,
						new SendRejectListener(this))
				.setNegativeButton(android.R.string.no,
						new SendDismissListener(this))
				.create();
			break;
		}
		return dialog;
	}
	
	/**
	 * オプションメニューを表示させる。
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.send_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		DebugLog.debugLog("oz", "onDestroy :");
		// checkDeleteMsg decides from the draft whether its stored entry is removed when the
		// screen is destroyed.
		if (MessageStore.checkDeleteMsg(draft)) {
			MessageStore.deleteMsg(msgNo);
		}
		super.onDestroy();
	}

	/**
	 * フォーカス変更のイベントを処理する。
	 * @param v フォーカスの変更対象になった view へのリファレンス。
	 * @param hasFocus フォーカスが得られた時のみ true、離れたときは false。
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only losing focus hides the soft keyboard.
		if (hasFocus)
			return;
		// ソフトキーボードを隠す
		InputMethodManager mgr = (InputMethodManager)
			getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public boolean onKeyDown(int keyCode,
			KeyEvent event) {
		boolean handled;
		if (attachSelector.getVisibility() == View.VISIBLE) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Same keyHandled rule as the receive screen: one goBackOrHide per back press
				// until key-up.
				if (!keyHandled) {
					attachSelector.goBackOrHide();
					keyHandled = true;
				}
				// processed or not, the key is consumed.
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode,
			KeyEvent event) {
		keyHandled = false;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.renew:
			handled = true;
			// nextRefresh is the earliest time the next refresh is allowed. A refresh at t ms
			// blocks repeats until t+5000. Without Wi-Fi no wait is set.
			if (nextRefresh < System.currentTimeMillis()) {
				if (checkWifi()) {
					// The registry and rows are cleared before user info is broadcast, so the
					// table starts empty for this refresh.
					AccountRegistry.clearAccounts();
					removeHostRows();
					MessageSender.sendUserInfo(null);
					nextRefresh = System.currentTimeMillis() + 5000;
				}
			} else {
				Toast.makeText(this,
					R.string.refresh_interval_msg, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.absence_mode:
			handled = true;
			showDialog(0);
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Activity をバックグラウンドへ移行させる。
	 */
	@Override
	public void onPause() {
		DebugLog.debugLog("oz", "onPause :");
		saveDraft();
		super.onPause();
	}

	/**
	 * Prepares the dialog before it is shown.
	 * @param id Dialog ID.
	 * @param dialog AlertDialog instance.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		DebugLog.debugLog("oz", "onPrepareDialog :");
		Button btn;
		AlertDialog alertDialog;
		switch (id) {
		case 0:
			alertDialog = (AlertDialog) dialog;
			// The dialog's buttons exist only after creation, so the neutral button is hidden or
			// shown here, visible only when absence is on.
			btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (AppSettings.isAbsenceEnabled()) {
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		DebugLog.debugLog("oz", "onRestoreInstanceState :");
		msgNo = savedInstanceState.getLong("key_msg_no");
	}

	/**
	 * Activity をフォアグラウンドへ復帰させる。
	 */
	@Override
	public void onResume() {
		DebugLog.debugLog("oz", "onResume :");
		super.onResume();
		// If the id has no draft, a new one is registered and msgNo takes its id, so saveDraft and
		// onSaveInstanceState use the new entry.
		draft = MessageStore.get(msgNo);
		if (draft == null) {
			draft = new MailTask();
			// ログ画面から開かれた場合はその本文で始める
			CharSequence text = getIntent().getCharSequenceExtra("intent_bundle_text");
			if (text != null)
				draft.setSubject(text.toString());
			msgNo = MessageStore.addMessage(draft);
		}
		selectedHosts = draft.getRecipients();
		attachments = draft.getAttachments();
		// A draft without attachments gets an empty list, so updateAttachCount and saveDraft can
		// rely on it.
		if (attachments == null)
			attachments = new ArrayList();
		String message = draft.getSubject();
		if (!TextUtils.isEmpty(message)) {
			messageInput.setText(message);
			messageInput.setSelection(message.length());
		} else {
			messageInput.setText("");
		}
		sealedCheck.setChecked(draft.isSealed());
		if (draft.isSealed()) {
			lockedCheck.setChecked(draft.isLocked());
		}
		if (AppSettings.prepareDataDirectory()) {
			updateAttachCount();
		} else {
			attachButton.setEnabled(false);
		}
		// Runs last so selectedHosts is already loaded from the draft when rows are marked.
		refreshHosts();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebugLog.debugLog("oz", "onSaveInstanceState :");
		outState.putLong("key_msg_no", msgNo);
	}

	/**
	 * Activityを開始させる。
	 * サービスへのBindを行う。
	 */
	@Override
	public void onStart() {
		DebugLog.debugLog("oz", "onStart :");
		super.onStart();
		Intent intent = new Intent(this,
				jp.belmetix.android.amsgr.MyService.class);
		// The bind result is kept so onStop unbinds only after a successful bind.
		serviceBound = bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		DebugLog.debugLog("oz", "onStop :");
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		super.onStop();
	}
	
}
