/*
 * Screen for one received message, looked up in MessageStore by the key_msg_no extra. A sealed or
 * locked message keeps its body hidden behind the secret button, and a locked one first goes
 * through password dialog 0. Attachments are chosen in DownloadSelectorView, and onResult hands
 * them to a FileReceiveTask. Close and reply both release files and delete the stored message,
 * then finish with result 100 or 101. The reply case does this only when no transfer is connected,
 * and its result carries the id of a new reply draft. onPause writes the message and its quote
 * flag back under msgNo.
 */
package jp.belmetix.android.amsgr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;

import jp.belmetix.android.amsgr.config.AppSettings;
import jp.belmetix.android.amsgr.view.DownloadResultListener;
import jp.belmetix.android.amsgr.view.DownloadSelectorView;

/**
 * メッセージ受信画面。
 */
public class ReceiveActivity
	extends AmActivity
	implements View.OnClickListener, View.OnLongClickListener,
	DownloadResultListener {
	
	private TextView sendInfoView;
	private TextView hostInfoView;
	TextView messageView;
	private Button secretButton;
	private Button downloadButton;
	private Button replyButton;
	private Button closeButton;
	private CheckBox quotedCheck;
	private TextView atTimeView;
	private DownloadSelectorView downloadSelector;
	EditText passwordInput;
	TransferInfo message;
	private String msgNo;
	/**
	 * Handed to each FileReceiveTask and reattached in onResume, so a running download reports to
	 * the current screen instance.
	 */
	private ReceiveActivityHolder messageListener =
		new ReceiveActivityHolder(this, (byte) 0);
	
	/**
	 * ダウンロードボタンの表示をダウンロード対象ファイルの情報に更新する。
	 */
	final void updateDownloadButton() {
		// The label is the count, the attach_file_msg text, then each size. For example, two
		// entries of sizes 10 and 20 give "2" + attach_file_msg + " 10 20".
		if (message.hasEntries()) {
			if (!message.isConnected()) {
				int count = message.getEntryCount();
				String buttonText = count
					+ getString(R.string.attach_file_msg);
				for (int idx = 0; idx < count; idx++) {
					buttonText += (" " + message.getEntry(idx).getFileSize());
				}
				downloadButton.setText(buttonText);
			} else {
				downloadButton.setText(R.string.download_during_msg);
			}
			downloadButton.setVisibility(View.VISIBLE);
		} else {
			downloadButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * メッセージを表示する。
	 */
	final void revealMessage() {
		// The message is unsealed before the views change. onPause then stores it, and onResume
		// shows the secret button only while isSealed or isLocked still holds.
		message.unseal();
		secretButton.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		quotedCheck.setVisibility(View.VISIBLE);
		if (message.hasEntries())
			downloadButton.setVisibility(View.VISIBLE);
		// For read-check messages, packet id, encoding and IP address are sent through
		// sendReadNotice each time the message is revealed.
		if (message.isReadCheck()) {
			MessageSender.sendReadNotice(message.getPacketId(),
					message.getEncoding(), message.getIpAddress());
		}
	}

	/**
	 * ダウンロード画面での選択結果を受け取る。
	 */
	@Override
	public final void onResult(boolean okPressed, boolean bulkChecked) {
		// Only okPressed starts a download. bulkChecked is passed to the task, and the selector's
		// current directory is the target.
		if (okPressed) {
			FileReceiveTask task = new FileReceiveTask(this,
					this, message, bulkChecked);
			task.setListener(messageListener);
			task.execute(new java.io.File[] { downloadSelector.getCurrentDir() });
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.secret:
			if (message.isLocked()) {
				// A locked message does not reveal directly; dialog 0 asks for a password, and its
				// OK and cancel go to ReceiveConfirmListener and ReceiveCancelListener.
				showDialog(0);
			} else {
				revealMessage();
			}
			break;
		case R.id.download_file:
			// While a transfer is connected the download button does nothing.
			if (message.isConnected()) {
				break;
			}
			// The selector opens at external storage, lists this message's entries, and is sized
			// to the screen height.
			downloadSelector.showItems(
				Environment.getExternalStorageDirectory(),
				message.getEntries());
			downloadSelector.show(getWindowManager()
					.getDefaultDisplay().getHeight());
			break;
		case R.id.close:
			if (message.isConnected()) {
				// Closing during a transfer asks first; yes goes to CancelTransferListener.
				showDialog(3);
				break;
			}
			if (message.getEntryCount() > 0) {
				MessageSender.sendReleaseFiles(message);
			}
			MessageStore.deleteTransferInfo(msgNo);
			Intent closeResult = getIntent();
			if (closeResult == null)
				closeResult = new Intent();
			// Result 100 means the message was closed. onCreate already sets 100, so leaving by
			// the back key reports the same code.
			setResult(100, closeResult);
			finish();
			break;
		case R.id.reply:
			// While a transfer is connected, the stored message is kept and nothing is sent.
			// Otherwise a message with entries goes to sendReleaseFiles before it is removed.
			if (!message.isConnected()) {
				if (message.getEntryCount() > 0)
					MessageSender.sendReleaseFiles(message);
				MessageStore.deleteTransferInfo(msgNo);
			}
			MailTask draft = new MailTask();
			// The reply draft is addressed to the sender's IP address.
			draft.addRecipient(message.getIpAddress());
			if (quotedCheck.isChecked()) {
				// become quoted reply.
				String text = messageView.getText().toString();
				// Quoting prefixes every line with the getQuotePrefix value. The prefix is inserted
				// after each newline, then added to the front, then a trailing newline is
				// appended. For example, prefix "> " turns "a\nb" into "> a\n> b\n". The prefix is
				// quoted, so a '$' or '\' in it stays as typed.
				text = text.replaceAll("\n", Matcher.quoteReplacement("\n" + message.getQuotePrefix()));
				text = message.getQuotePrefix() + text + "\n";
				draft.setSubject(text);
			}
			// The new draft's store id goes back as key_msg_no with result 101, so the caller can
			// open it.
			long mailId = MessageStore.addMessage(draft);
			Intent replyResult = getIntent();
			if (replyResult == null)
				replyResult = new Intent();
			replyResult.putExtra("key_next_request", 0);
			replyResult.putExtra("key_msg_no", mailId);
			setResult(101, replyResult);
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_activity);
		loadAds();
		setResult(100);
		sendInfoView = (TextView) findViewById(R.id.send_info);
		hostInfoView = (TextView) findViewById(R.id.host_info);
		atTimeView = (TextView) findViewById(R.id.at_time);
		secretButton = (Button) findViewById(R.id.secret);
		downloadButton = (Button) findViewById(R.id.download_file);
		messageView = (TextView) findViewById(R.id.view_msg);
		messageView.setOnLongClickListener(this);
		closeButton = (Button) findViewById(R.id.close);
		replyButton = (Button) findViewById(R.id.reply);
		quotedCheck = (CheckBox) findViewById(R.id.quoted);
		// Built in code rather than the layout, because it becomes the body of password dialog 0.
		passwordInput = new EditText(this);
		downloadSelector = (DownloadSelectorView)
			findViewById(R.id.downld_selector);
		downloadSelector.setListener(this);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		secretButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		replyButton.setOnClickListener(this);
		Intent intent = getIntent();
		// Without an intent or a stored message there is nothing to show, so the screen finishes.
		if (intent == null) {
			finish();
		} else {
			msgNo = intent.getStringExtra("key_msg_no");
			message = MessageStore.get(msgNo);
			if (message == null) {
				finish();
			} else {
				NotificationManager mgr = (NotificationManager)
					getSystemService(NOTIFICATION_SERVICE);
				// Clears the notification posted under this message's id once the message is
				// opened.
				mgr.cancel(message.getId());
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		DebugLog.debugLog("oz", "onCreateDialog :");
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.passwd_check_title)
				.setView(passwordInput)
				.setPositiveButton(android.R.string.ok,
						new ReceiveConfirmListener(this))
				.setNegativeButton(android.R.string.cancel,
						new ReceiveCancelListener(this))
				.create();
			break;
		case 1:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.passwd_check_title)
				.setMessage(R.string.passwd_check_fail_msg)
				.setPositiveButton(android.R.string.ok,
						new ReceiveDismissListener(this))
				.create();
			break;
		case 2:
			// Dialog 2 has a single copy item, opened by a long click on the message text.
			String[] items = {
				getString(R.string.msg_copy_msg)
			};
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.msg_copy_title)
				.setItems(items,
						new ClipboardCopyListener(this))
				.create();
			break;
		case 3:
			dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.abort_transfer_msg)
				.setPositiveButton(android.R.string.yes,
						new CancelTransferListener(this))
				.setNegativeButton(android.R.string.no,
						new ReceiveNeutralListener(this))
				.create();
			break;
		}
		return dialog;
	}

	private boolean keyHandled = false;
	@Override
	public boolean onKeyDown(int keyCode,
			KeyEvent event) {
		boolean handled;
		if (downloadSelector.getVisibility() == View.VISIBLE) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// keyHandled lets only the first back key-down before a key-up reach handleBack,
				// so holding back steps the selector once.
				if (!keyHandled) {
					downloadSelector.handleBack();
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
	public boolean onLongClick(View v) {
		boolean handled;
		switch (v.getId()) {
		case R.id.view_msg:
			showDialog(2);
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onPause() {
		// The quote checkbox and message state are stored under msgNo, so a later onResume or a
		// new instance restores them.
		message.setQuoted(quotedCheck.isChecked());
		MessageStore.setNamedTransferInfo(msgNo, message);
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		DebugLog.debugLog("oz", "onRestoreInstanceState :");
		super.onRestoreInstanceState(savedInstanceState);
		// Only the id is restored; onResume reloads the message when the field is null.
		msgNo = savedInstanceState.getString("key_msg_no");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (message == null) {
			message = MessageStore.get(msgNo);
		}
		// Reattaches this screen's listener to a running task so that its progress refreshes
		// this instance's button.
		if (message.getTask() != null) {
			// Without this the task would keep reporting to a listener tied to an earlier screen
			// instance.
			message.getTask().setListener(messageListener);
		}
		updateDownloadButton();
		// Downloads are disabled when the data directory cannot be prepared.
		if (!AppSettings.prepareDataDirectory())
			downloadButton.setEnabled(false);
		// Download and quote stay hidden until revealMessage runs for a sealed or locked message.
		if (message.isSealed() || message.isLocked()) {
			secretButton.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.GONE);
			quotedCheck.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			quotedCheck.setVisibility(View.VISIBLE);
		}
		// Restores the flag that onPause saved via setQuoted.
		quotedCheck.setChecked(message.isQuoted());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebugLog.debugLog("oz", "onSaveInstanceState :");
		super.onSaveInstanceState(outState);
		outState.putString("key_msg_no", msgNo);
	}

	@Override
	public void onStart() {
		super.onStart();
		StringBuffer buf = new StringBuffer();
		// The text reads "sender[userName] (groupName/hostName/ipAddress)". The group and its slash
		// are left out when the group is empty.
		buf.append(message.getSender()
				+ "[" + message.getUserName() + "] (");
		// An empty group gives "sender[userName] (host/ip)".
		if (!TextUtils.isEmpty(message.getGroupName())) {
			buf.append(message.getGroupName() + "/");
		}
		buf.append(message.getHostName() + "/")
		   .append(message.getIpAddress() + ")");
		hostInfoView.setText(buf.toString());
		// The creation time is formatted with the pattern from the recv_msg_time_format resource.
		String time = FormatUtils
			.formatDate(message.getCreatedAt(),
				getString(R.string.recv_msg_time_format));
		atTimeView.setText("at " + time);
		messageView.setText(message.getSubject());
		if (message.isMulticast())
			sendInfoView.setText(R.string.recv_msg_title_multi);
		if (message.isLocked())
			secretButton.setText(R.string.passwd_name);
	}
	
}
