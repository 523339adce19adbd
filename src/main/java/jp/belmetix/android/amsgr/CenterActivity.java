/*
 * Main screen with buttons for received, pending and sent messages, counters for each, a log
 * viewer and a new-message button. List buttons fill a sliding CenterMsgView with lists from
 * MessageStore. Send and receive screens are opened for a result, and a receive result of 101
 * chains into the send screen. MessageStore gets updateListener only while the activity is
 * resumed, and the three counters are refreshed on every resume. The options menu opens settings,
 * opens the absence dialog, or disconnects and finishes.
 */
package jp.belmetix.android.amsgr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import jp.belmetix.android.amsgr.config.AppSettings;
import jp.belmetix.android.amsgr.view.CenterMsgView;

// メインのアクティビティ定義
public class CenterActivity extends AmActivity implements OnClickListener {

  /**
   * Static, so one AbsenceView and the lists it edits are kept across dialogs and across instances
   * of this activity.
   */
  static AbsenceView absenceView;

  private Button recvButton;
  private TextView recvCount;
  private Button sendButton;
  private TextView sendCount;
  private Button resendButton;
  private TextView resendCount;
  private Button logButton;
  private Button newMsgButton;

  private CenterMsgView msgSelector;

  CenterMsgListener msgListener = new CenterMsgListener(this);
  CenterCallback updateListener = new CenterCallback(this);
  /**
   * Grows the counter from 1.5 to 2.0 times its width around its centre while the height stays at
   * 1.0; the duration is set before each start.
   */
  ScaleAnimation countAnimation = new ScaleAnimation(1.5f, 2.0f, 1.0f, 1.0f,
      Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

  private void showMessageList(int type, String title, ArrayList msgs) {
    msgSelector.setContent(type, title, msgs);
    // The display height is passed as the slide distance, so the panel comes in from beyond the
    // bottom edge.
    msgSelector.slideIn(getWindowManager().getDefaultDisplay().getHeight());
  }

  private void openSendScreen(long msgNo) {
    // Only positive numbers open the send screen; 0 or negative values from addMessage or from a
    // result are dropped here.
    if (msgNo > 0) {
      Intent sendIntent = new Intent(this, SendActivity.class);
      sendIntent.putExtra("key_msg_no", msgNo);
      startActivityForResult(sendIntent, 0);
    }
  }

  private void handleIntent(Intent intent) {
    if (intent != null) {
      // A key_next_request of 2 forwards the same intent, with all its extras, to ReceiveActivity
      // under request code 2, so its result takes the receive-then-send path in onActivityResult.
      switch (intent.getIntExtra("key_next_request", -1)) {
      case 2:
        // Receive requests carry key_msg_no as a String, while send requests and receive results
        // carry it as a long.
        if (!TextUtils.isEmpty(intent.getStringExtra("key_msg_no"))) {
          intent.setClass(this, ReceiveActivity.class);
          startActivityForResult(intent, 2);
        }
        break;
      }
    }
  }

  // 送信画面を開く
  static void requestSend(CenterActivity activity, long msgNo) {
    activity.openSendScreen(msgNo);
  }

  // 受信画面を開く
  static void requestReceive(CenterActivity activity, String msgNo) {
    if (!TextUtils.isEmpty(msgNo)) {
      Intent receiveIntent = new Intent(activity, ReceiveActivity.class);
      receiveIntent.putExtra("key_msg_no", msgNo);
      activity.startActivityForResult(receiveIntent, 2);
    }
  }

  // 受信済み電文数のカウントを更新する
  final void refreshRecvCount() {
    int recvs = MessageStore.getTransferInfoNum();
    // The label must already hold an integer, such as the layout's initial text, or parseInt
    // throws NumberFormatException.
    int count = Integer.parseInt(recvCount.getText().toString());

    // Example: the store reports 3 and the label shows 2, so the text becomes "3" and a 300 ms
    // pulse plays. A report of 0 only hides the label and leaves its old text, so a later 1 that
    // matches that text shows it without a pulse. The two methods below follow the same steps.
    if (recvs == 0) {
      recvCount.setVisibility(View.GONE);
    } else {
      if (recvs != count) {
        recvCount.setText(String.valueOf(recvs));
        countAnimation.setDuration(300);
        recvCount.startAnimation(countAnimation);
      }
      recvCount.setVisibility(View.VISIBLE);
    }
  }

  // 送信待ち電文数を更新する
  final void refreshSendCount() {
    int snd = MessageStore.getPendingMsgCount();
    int count = Integer.parseInt(sendCount.getText().toString());

    if (snd == 0) {
      sendCount.setVisibility(View.GONE);
    } else {
      if (snd != count) {
        sendCount.setText(String.valueOf(snd));
        countAnimation.setDuration(300);
        sendCount.startAnimation(countAnimation);
      }
      sendCount.setVisibility(View.VISIBLE);
    }
  }

  // 再送信済み電文数を更新する
  final void refreshResendCount() {
    int resnd = MessageStore.getSentMsgCount();
    int count = Integer.parseInt(resendCount.getText().toString());

    if (resnd == 0) {
      resendCount.setVisibility(View.GONE);
    } else {
      if (resnd != count) {
        resendCount.setText(String.valueOf(resnd));
        countAnimation.setDuration(300);
        resendCount.startAnimation(countAnimation);
      }
      resendCount.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case 2:
      // Request code 2 is the receive screen; result 101 asks to reply. A number of -1 means the
      // extra was missing, and 0 passes this check but is still dropped by openSendScreen.
      if (resultCode == 101) { // 受信後に送信へ
        if (data != null) {
          long msgNo = data.getLongExtra("key_msg_no", -1);
          if (msgNo != -1) {
            openSendScreen(msgNo);
          }
        }
      }
      break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.recv:
      // Type codes passed to the panel: 2 received, 0 pending, 1 sent.
      showMessageList(2, getString(R.string.center_recv_name),
          MessageStore.getNamedMessages());
      break;
    case R.id.send:
      showMessageList(0, getString(R.string.center_send_name),
          MessageStore.getPendingList(true));
      break;
    case R.id.resend:
      showMessageList(1, getString(R.string.center_resend_name),
          MessageStore.getSentList(true));
      break;
    case R.id.log:
      if (LogDatabase.isOpen()) {
        // Log viewer opens only while LogDatabase is open, matching the button state set in
        // onResume.
        startActivityForResult(new Intent(this, LogDataActivity.class), 3);
      }
      break;
    case R.id.new_msg:
      // A blank MailTask is stored first, and the number returned by addMessage becomes the send
      // screen's key_msg_no.
      openSendScreen(MessageStore.addMessage(new MailTask()));
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.center_activity);

    // バナー広告読み込み
    loadAds();

    recvButton = (Button) findViewById(R.id.recv);
    recvButton.setOnClickListener(this);
    recvCount = (TextView) findViewById(R.id.recv_num);

    sendButton = (Button) findViewById(R.id.send);
    sendButton.setOnClickListener(this);
    sendCount = (TextView) findViewById(R.id.send_num);

    resendButton = (Button) findViewById(R.id.resend);
    resendButton.setOnClickListener(this);
    resendCount = (TextView) findViewById(R.id.resend_num);

    logButton = (Button) findViewById(R.id.log);
    logButton.setOnClickListener(this);

    newMsgButton = (Button) findViewById(R.id.new_msg);
    newMsgButton.setOnClickListener(this);

    msgSelector = (CenterMsgView) findViewById(R.id.msg_selector);
    msgSelector.setListener(msgListener);

    // onCreate handles the launching intent; onNewIntent handles intents delivered to an existing
    // instance.
    handleIntent(getIntent()); /* 初回起動時のインテント処理 */
  }

  @Override
  public Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    DebugLog.debugLog("oz", "onCreateDialog :");
    switch (id) {
    case 0:
      // A view can have only one parent, so the shared view is detached from an earlier dialog
      // before setView. It is created once, with the application context, so it can be reused
      // across activities.
      if (absenceView != null) {
        ViewParent parent = absenceView.getParent();
        if (parent != null) {
          ((ViewGroup)parent).removeView(absenceView);
        }
      } else {
        absenceView = new AbsenceView(getApplicationContext());
      }
      // Save, end-absence and cancel each get their own listener that holds this activity.
      dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.dlg_absence_title)
      .setView(absenceView)
      .setPositiveButton(android.R.string.yes, new SaveClickListener(this))
      .setNeutralButton(R.string.absence_lifting_name, new EndAbsenceClickListener(this))
      .setNegativeButton(android.R.string.no, new CancelClickListener(this))
      .create();
      break;
    }
    return dialog;
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.center_menu, menu);
    return true;
  }

  /**
   * Set on the first Back key-down while the panel is open and cleared on any key-up, so key
   * repeats from a held Back close the panel only once.
   */
  private boolean backPressed = false;

  Handler centerHandler = new CenterHandler(this);

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean res = true;

    // While the panel is shown, every Back key-down is consumed; other keys, or Back with the
    // panel hidden, go to the default handling.
    if (msgSelector.getVisibility() == View.VISIBLE && keyCode == KeyEvent.KEYCODE_BACK) {
      if (!backPressed) {
        msgSelector.close(true);
        backPressed = true;
      }
    } else {
      res = super.onKeyDown(keyCode, event);
    }

    return res;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    backPressed = false;
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    handleIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = true;
    switch (item.getItemId()) {
    case R.id.setting:
      startActivity(new Intent(this, SettingActivity.class));
      break;
    case R.id.absence_mode:
      showDialog(0);
      break;
    case R.id.disconnect:
      // 通信を切断する: 終了通知はWi-Fiを解放する前に送る
      MessageSender.broadcastExit();
      stopService(new Intent(this, MyService.class));
      AppSettings.resetState();
      finish();
      break;
    default:
      res = false;
    }
    return res;
  }

  @Override
  public void onPause() {
    // Clears the store listener so updates stop reaching this screen's counters while it is not in
    // the foreground.
    MessageStore.setListener(null);
    super.onPause();
  }

  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    DebugLog.debugLog("oz", "onPrepareDialog :");
    switch (id) {
    case 0:
      AlertDialog alertDialog = (AlertDialog) dialog;
      // onPrepareDialog runs on each showDialog, so the end-absence button shows only while
      // absence mode is enabled.
      Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      if(AppSettings.isAbsenceEnabled()){
        neutralButton.setVisibility(View.VISIBLE);
      }else{
        neutralButton.setVisibility(View.GONE);
      }
      break;
    }
  }

  @Override
  public void onResume() {
    DebugLog.debugLog("jin", "onResume");
    super.onResume();

    // Registers for updates and then reads all three counters, since changes made while paused
    // were not reported here.
    MessageStore.setListener(updateListener);
    refreshRecvCount();
    refreshSendCount();
    refreshResendCount();

    // The log button is enabled only while the log database is open.
    logButton.setEnabled(LogDatabase.isOpen());
  }
}
