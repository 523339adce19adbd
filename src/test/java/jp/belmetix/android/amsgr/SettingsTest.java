/*
 * Each test starts the whole app to its center screen and reads the same default SharedPreferences
 * that the settings screen writes. The settings screen is opened from the center's menu and driven
 * through an ActivityController. Its changes reach AppSettings and the network only once the test
 * pauses or destroys it. Effects are checked by sending messages to the app itself over loopback
 * and waiting for the message, or its notification, to arrive. The lock password is changed by
 * answering the preference's dialog, and its effect is shown on a locked received message.
 */
package jp.belmetix.android.amsgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.belmetix.android.amsgr.config.AppSettings;

/** The settings screen, its effects, and the lock password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private CenterActivity center;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    AppHarness.deviceOnline();
    center = AppHarness.startApp();
    prefs = PreferenceManager.getDefaultSharedPreferences(AppHarness.app());
  }

  @After
  public void tearDown() throws Exception {
    AppHarness.shutdown();
  }

  private ActivityController<SettingActivity> openSettings() {
    // clickMenuItem returns true only if the menu item was handled. The controller returned next
    // lets the test pause and destroy the settings screen itself.
    assertTrue(shadowOf(center).clickMenuItem(R.id.setting));
    return AppHarness.followController(center, SettingActivity.class);
  }

  /** The received message with the given text, or null. */
  private static TransferInfo received(String text) {
    // The subject holds the message text. The first message with that text is returned, so tests
    // must use distinct texts.
    for (TransferInfo info : MessageStore.getNamedMessages()) {
      if (text.equals(info.getSubject())) {
        return info;
      }
    }
    return null;
  }

  private TransferInfo receiveOne(String text, int count) throws Exception {
    // The current sealed default is passed on, so a change to that setting shows up in the message
    // received.
    AppHarness.sendToSelf(center, text, AppSettings.isSealed(), false);
    // The wait also needs the expected total. With a save limit of 1, a total of 1 after a second
    // message shows that the older one was trimmed.
    AppHarness.waitFor("message", () -> received(text) != null
        && MessageStore.getTransferInfoNum() == count);
    return received(text);
  }

  private Notification notificationOf(TransferInfo info) throws Exception {
    NotificationManager nm = (NotificationManager) center.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is posted under the message id, and some time after the message arrives, so
    // the test waits for it.
    AppHarness.waitFor("notification", () -> shadowOf(nm).getNotification(info.getId()) != null);
    return shadowOf(nm).getNotification(info.getId());
  }

  @Test
  public void itemsShowTheirValuesEmptyNamesFallBackAndChangesAreAnnounced() throws Exception {
    ActivityController<SettingActivity> controller = openSettings();
    SettingActivity settings = controller.get();
    // These are the defaults an unchanged install shows as summaries: "Android", the device model,
    // "> " and "20".
    assertEquals("Android", settings.findPreference("pref_user_name").getSummary());
    assertEquals(Build.MODEL, settings.findPreference("pref_host_name").getSummary());
    assertEquals("> ", settings.findPreference("pref_quote_str").getSummary());
    assertEquals("20", settings.findPreference("pref_save_send_num").getSummary());

    EditTextPreference host = (EditTextPreference) settings.findPreference("pref_host_name");
    // An empty host name is not stored. The model name is written back, and the summary reports
    // the reset.
    host.setText("");
    assertEquals(Build.MODEL, prefs.getString("pref_host_name", null));
    assertEquals("Reset to default [" + Build.MODEL + "]", host.getSummary());
    EditTextPreference name = (EditTextPreference) settings.findPreference("pref_user_name");
    name.setText("");
    assertEquals("Android", prefs.getString("pref_user_name", null));
    name.setText("Taro");
    assertEquals("Current value [Taro]", name.getSummary());
    // Typing a name sends nothing yet; the name goes out later, only after the screen pauses.
    assertFalse(AppHarness.sentKinds().contains(4L));

    // The pause applies the new name. The app then sends an announcement that reaches its own
    // loopback account and renames it to Taro.
    controller.pause();
    assertEquals("Taro", AppSettings.getUserName());
    AppHarness.waitFor("name announced", () -> AppHarness.sentKinds().contains(4L)
        && "Taro".equals(AccountRegistry.getAccount("127.0.0.1").getNickName()));
  }

  @Test
  public void savedCountsAndTheVibrateQuoteAndSealedDefaultsTakeEffect() throws Exception {
    TransferInfo first = receiveOne("with defaults", 1);
    assertTrue(first.isSealed());
    assertTrue(first.isQuoted());
    // Notification.defaults is a bit mask, so only the vibrate bit is tested.
    assertTrue((notificationOf(first).defaults & Notification.DEFAULT_VIBRATE) != 0);

    ActivityController<SettingActivity> controller = openSettings();
    SettingActivity settings = controller.get();
    for (String key : new String[] {"pref_quoted_check", "pref_sealed_check", "pref_recv_vibrate"}) {
      ((CheckBoxPreference) settings.findPreference(key)).setChecked(false);
    }
    ((EditTextPreference) settings.findPreference("pref_save_recv_num")).setText("1");
    // The screen is paused, stopped and destroyed so its changes are applied before the next
    // message is sent.
    controller.pause().stop().destroy();

    // An expected total of 1 after a second message shows that the save limit of 1 removed the
    // first one.
    TransferInfo second = receiveOne("changed settings", 1);
    assertFalse(second.isSealed());
    assertFalse(second.isQuoted());
    assertEquals(0, notificationOf(second).defaults & Notification.DEFAULT_VIBRATE);
  }

  private static void collectInputs(View view, List<EditText> inputs) {
    // The walk is depth-first in child order. The current-password field must come before the
    // new-password field for the indexes used below to hold.
    if (view instanceof EditText) {
      inputs.add((EditText) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectInputs(((ViewGroup) view).getChildAt(i), inputs);
      }
    }
  }

  /** Taps the lock password item and answers its dialog. */
  private void changeLockPassword(SettingActivity settings, String current, String next) {
    ListView list = settings.getListView();
    // populateItems lays out the list rows, so getChildAt has views to click.
    shadowOf(list).populateItems();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) instanceof LockPreference) {
        list.performItemClick(list.getChildAt(i), i, i);
      }
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    List<EditText> inputs = new ArrayList<EditText>();
    collectInputs(dialog.getWindow().getDecorView(), inputs);
    inputs.get(0).setText(current);
    inputs.get(1).setText(next);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // idle runs the queued main-thread work, so the summary and the saved password are updated
    // before the test reads them.
    AppHarness.idle();
  }

  @Test
  public void lockPasswordChangesOnlyWithTheCurrentOneAndThenOpensLockedMessages() throws Exception {
    ActivityController<SettingActivity> controller = openSettings();
    SettingActivity settings = controller.get();
    LockPreference lock = (LockPreference) settings.findPreference("pref_lock_pw");
    changeLockPassword(settings, "wrong", "secret");
    assertEquals(settings.getString(R.string.lock_pw_change_fail), lock.getSummary());
    // A wrong current password leaves the stored value as it was.
    assertEquals("", prefs.getString("pref_lock_pw", null));
    // The test gives an empty current password, and the change succeeds.
    changeLockPassword(settings, "", "secret");
    assertEquals(settings.getString(R.string.lock_pw_change_success), lock.getSummary());
    controller.pause().stop().destroy();
    assertTrue(AppSettings.isLockPassword("secret"));

    AppHarness.sendToSelf(center, "behind the lock", true, true);
    AppHarness.waitFor("message", () -> MessageStore.getTransferInfoNum() == 1);
    ReceiveActivity receive = AppHarness.openReceived(center, MessageStore.getNamedMessages().get(0));
    // An empty answer to the lock leaves the message body hidden; the new password shows it.
    AppHarness.openLocked(receive, "");
    assertEquals(View.GONE, receive.findViewById(R.id.view_msg).getVisibility());
    AppHarness.openLocked(receive, "secret");
    assertEquals(View.VISIBLE, receive.findViewById(R.id.view_msg).getVisibility());
  }
}
