/*
 * Robolectric tests that drive the real app as a user would, with every packet going to and from
 * this device over loopback. setUp starts the app and keeps its CenterActivity. Helpers open a
 * new-message screen once this host is listed, wait for a single received message, and open a
 * message through its notification's intent. The work happens on network threads and posted
 * callbacks, so the tests poll with AppHarness.waitFor and then run pending work with
 * AppHarness.idle before asserting. The absence tests opt in to FrameworkDialogs, because their
 * dialog's button visibility is set in onPrepareDialog.
 */
package jp.belmetix.android.amsgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.belmetix.android.amsgr.config.AppSettings;

/** The network jobs, run as a user runs them, with the app talking to itself on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
  /**
   * Set afresh for every test by setUp.
   */
  private CenterActivity center;

  @Before
  public void setUp() throws Exception {
    AppHarness.deviceOnline();
    center = AppHarness.startApp();
  }

  @After
  public void tearDown() throws Exception {
    AppHarness.shutdown();
  }

  /** New message from the center screen, with this host listed and selected. */
  private SendActivity openNewMessage() throws Exception {
    center.findViewById(R.id.new_msg).performClick();
    SendActivity send = AppHarness.follow(center, SendActivity.class);
    TableLayout table = (TableLayout) send.findViewById(R.id.host_table);
    // Renew leaves one row behind, so the first row is kept across refreshes, and the second row
    // is this host.
    AppHarness.waitFor("host row", () -> table.getChildCount() == 2);
    return send;
  }

  private TransferInfo awaitReceived() throws Exception {
    // Waits for exactly one message, so callers must have emptied the store first. Closing a
    // message does that, as in the sealed and locked test.
    AppHarness.waitFor("message received", () -> MessageStore.getTransferInfoNum() == 1);
    return MessageStore.getNamedMessages().get(0);
  }

  /** Opens the received message the way its notification does. */
  private ReceiveActivity openFromNotification(TransferInfo info) throws Exception {
    NotificationManager nm = (NotificationManager) center.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is posted from background work, and its id is the message's TransferInfo
    // id.
    AppHarness.waitFor("notification", () -> shadowOf(nm).getNotification(info.getId()) != null);
    Notification n = shadowOf(nm).getNotification(info.getId());
    // The notification's saved intent goes straight to onNewIntent, as a tap would deliver it, and
    // the ReceiveActivity started from it is followed.
    Intent intent = shadowOf(n.contentIntent).getSavedIntent();
    center.onNewIntent(intent);
    return AppHarness.follow(center, ReceiveActivity.class);
  }

  @Test
  public void hostsAreListedLiveRenewedAndForgotten() throws Exception {
    SendActivity send = openNewMessage();
    TableLayout table = (TableLayout) send.findViewById(R.id.host_table);
    assertEquals("1", ((TextView) send.findViewById(R.id.user_num)).getText().toString());
    assertTrue(shadowOf(send).clickMenuItem(R.id.renew));
    // Renew drops the host rows at once and leaves only the kept row.
    assertEquals(1, table.getChildCount());
    // the answer comes back through the service callback and fills the table again
    AppHarness.waitFor("renewed row", () -> table.getChildCount() >= 2
        && AccountRegistry.getAccount("127.0.0.1") != null);
    // Waiting and then running pending work again checks that late answers don't add a third row.
    Thread.sleep(1500);
    AppHarness.idle();
    assertEquals(2, table.getChildCount());
    // a host's exit packet removes it
    MessageSender.broadcastExit();
    AppHarness.waitFor("host gone", () -> AccountRegistry.getAccount("127.0.0.1") == null);
  }

  @Test
  public void disconnectStopsTheServiceAndResetsTheState() throws Exception {
    assertTrue(shadowOf(center).clickMenuItem(R.id.disconnect));
    assertTrue(AppHarness.sentCommands().contains(0x1000002L));
    Intent stopped = shadowOf(AppHarness.app()).getNextStoppedService();
    assertEquals(MyService.class.getName(), stopped.getComponent().getClassName());
    assertTrue(AccountRegistry.getAccounts().isEmpty());
    assertFalse(LogDatabase.isOpen());
    assertTrue(center.isFinishing());
  }

  @Test
  public void sentMessageArrivesAndLeavesTheStoreOnItsReceipt() throws Exception {
    AppHarness.sendToSelf(center, "hello self", false, false);
    TransferInfo info = awaitReceived();
    assertEquals("hello self", info.getSubject());
    // The sent count falls to 0 only when the receipt for the message comes back.
    AppHarness.waitFor("receipt", () -> MessageStore.getSentMsgCount() == 0);
    // The counter is updated on the UI thread after receipt, so it is polled too.
    AppHarness.waitFor("counter", () -> "1".equals(
        ((TextView) center.findViewById(R.id.recv_num)).getText().toString()));
    ReceiveActivity receive = openFromNotification(info);
    assertEquals(View.VISIBLE, receive.findViewById(R.id.view_msg).getVisibility());
    assertEquals("hello self", ((TextView) receive.findViewById(R.id.view_msg)).getText().toString());
    // long press copies the text
    receive.findViewById(R.id.view_msg).performLongClick();
    AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 of the long-press dialog puts the text on the clipboard.
    shadowOf(copy).clickOnItem(0);
    ClipboardManager clip = (ClipboardManager) receive.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("hello self", clip.getPrimaryClip().getItemAt(0).getText().toString());
    receive.findViewById(R.id.close).performClick();
    // Closing the message removes it from the store.
    assertEquals(0, MessageStore.getTransferInfoNum());
  }

  @Test
  public void sealedMessageOpensOnTapAndLockedOneOnlyWithThePassword() throws Exception {
    AppHarness.sendToSelf(center, "sealed text", true, false);
    ReceiveActivity sealed = openFromNotification(awaitReceived());
    View text = sealed.findViewById(R.id.view_msg);
    // The sealed text stays hidden until the secret button is tapped.
    assertEquals(View.GONE, text.getVisibility());
    sealed.findViewById(R.id.secret).performClick();
    assertEquals(View.VISIBLE, text.getVisibility());
    sealed.findViewById(R.id.close).performClick();

    AppHarness.sendToSelf(center, "locked text", true, true);
    ReceiveActivity locked = openFromNotification(awaitReceived());
    // The wrong password leaves the text hidden and makes dialog 1 the last one shown. The next
    // attempt opens the message.
    AppHarness.openLocked(locked, "wrong");
    assertEquals(Integer.valueOf(1), shadowOf(locked).getLastShownDialogId());
    assertEquals(View.GONE, locked.findViewById(R.id.view_msg).getVisibility());
    AppHarness.openLocked(locked, "");
    assertEquals(View.VISIBLE, locked.findViewById(R.id.view_msg).getVisibility());
  }

  @Test
  public void openingAReadCheckedMessageSendsTheReadNotice() throws Exception {
    // a peer's sealed message (0x200) with the read-check flag 0x100000, from this host's address
    byte[] data = "1:77:peer:peerhost:1049120:please read\0".getBytes("Windows-31J");
    // A raw packet from an ephemeral socket stands in for a peer and arrives at the app's
    // receiving port.
    try (java.net.DatagramSocket peer = new java.net.DatagramSocket()) {
      peer.send(new java.net.DatagramPacket(data, data.length,
          java.net.InetAddress.getByName("127.0.0.1"), 2425));
    }
    ReceiveActivity receive = openFromNotification(awaitReceived());
    // Opening the message alone sends no read notice; only tapping the secret button does.
    assertFalse(AppHarness.sentKinds().contains(0x30L));
    receive.findViewById(R.id.secret).performClick();
    AppHarness.waitFor("read notice", () -> AppHarness.sentKinds().contains(0x30L));
    // The last packet sent ends with 77, the same number as the second field of the peer's packet.
    assertTrue(AppHarness.sent.get(AppHarness.sent.size() - 1).endsWith(":77"));
  }

  @Test
  public void replyOpensASendScreenToTheSenderQuotedOrNot() throws Exception {
    AppHarness.sendToSelf(center, "first line\nsecond", false, false);
    TransferInfo info = awaitReceived();
    ReceiveActivity receive = openFromNotification(info);
    receive.findViewById(R.id.reply).performClick();
    // Reply finishes with result 101. Passing that result back to the center screen makes it open
    // the reply screen.
    assertEquals(101, shadowOf(receive).getResultCode());
    shadowOf(center).receiveResult(receive.getIntent(), 101, shadowOf(receive).getResultIntent());
    SendActivity reply = AppHarness.follow(center, SendActivity.class);
    // Each quoted line gets a "> " prefix and a newline, so "first line\nsecond" becomes "> first
    // line\n> second\n".
    assertEquals("> first line\n> second\n",
        ((EditText) reply.findViewById(R.id.msg)).getText().toString());
    // key_msg_no names a stored draft addressed to this host's address, and replying also removed
    // the received message.
    long msgNo = shadowOf(receive).getResultIntent().getLongExtra("key_msg_no", -1);
    assertEquals("127.0.0.1", MessageStore.get(msgNo).getRecipients().get(0));
    assertEquals(0, MessageStore.getTransferInfoNum());

    AppHarness.sendToSelf(center, "plain", false, false);
    ReceiveActivity second = openFromNotification(awaitReceived());
    ((CheckBox) second.findViewById(R.id.quoted)).setChecked(false);
    second.findViewById(R.id.reply).performClick();
    long plainNo = shadowOf(second).getResultIntent().getLongExtra("key_msg_no", -1);
    assertEquals("", MessageStore.get(plainNo).getSubject());
  }

  @Test
  public void centerListsOpenOnTapAndDeleteOnLongTap() throws Exception {
    AppHarness.sendToSelf(center, "listed", false, false);
    awaitReceived();
    center.findViewById(R.id.recv).performClick();
    View selector = center.findViewById(R.id.msg_selector);
    // Tapping recv shows the selector list, and choosing a row hides it again.
    assertEquals(View.VISIBLE, selector.getVisibility());
    ListView list = (ListView) center.findViewById(R.id.msg_list);
    shadowOf(list).populateItems();
    assertEquals("listed", ((TextView) list.getChildAt(0).findViewById(R.id.message)).getText().toString());
    shadowOf(list).performItemClick(0);
    assertEquals(View.GONE, selector.getVisibility());
    ReceiveActivity opened = AppHarness.follow(center, ReceiveActivity.class);
    assertEquals("listed", opened.message.getSubject());

    center.findViewById(R.id.recv).performClick();
    shadowOf(list).populateItems();
    // The long-click listener is called directly for row 0; confirming deletes the message, and
    // the counter is hidden once the store is empty.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHarness.idle();
    assertEquals(0, MessageStore.getTransferInfoNum());
    assertEquals(View.GONE, center.findViewById(R.id.recv_num).getVisibility());
  }

  @Test
  public void messagesToAHostThatTakesEncryptionGoOutEncrypted() throws Exception {
    AppHarness.sendToSelf(center, "secret words", false, false);
    TransferInfo info = awaitReceived();
    assertEquals("secret words", info.getSubject());
    assertTrue(AppHarness.sentCommands().contains(0x1e00072L));
    // The loop holds the list's lock while it reads packets that the network threads add.
    synchronized (AppHarness.sent) {
      for (String packet : AppHarness.sent) {
        assertFalse(packet, packet.contains("secret words"));
      }
    }
    long message = 0;
    // Keeps the last sent command whose low byte is 32. For example, 0x400020 & 0xff is 0x20,
    // which matches; the assert then requires the 0x400000 bit in that command.
    for (long command : AppHarness.sentCommands()) {
      if ((command & 0xff) == 32) {
        message = command;
      }
    }
    assertEquals(0x400000L, message & 0x400000L);
  }

  @Test
  @Config(shadows = FrameworkDialogs.class)
  public void absenceModeRepliesWithItsTextOnceUntilLifted() throws Exception {
    assertTrue(shadowOf(center).clickMenuItem(R.id.absence_mode));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Absence is off, so onPrepareDialog hides the neutral button. It turns visible once absence
    // is on.
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHarness.idle();
    assertTrue(AppSettings.isAbsenceEnabled());
    String absenceText = AppSettings.getAbsenceMessages().get(0);
    assertEquals(absenceText, AppSettings.getAbsenceMessage());
    // Turning absence on sends a packet of kind 4.
    AppHarness.waitFor("absence announced", () -> AppHarness.sentKinds().contains(4L));

    AppHarness.sendToSelf(center, "are you there", false, false);
    AppHarness.waitFor("automatic reply", () -> MessageStore.getTransferInfoNum() == 2);
    // After the wait, the count is still 2, so only one automatic reply was made and the reply
    // drew no further reply.
    Thread.sleep(2500);
    AppHarness.idle();
    assertEquals(2, MessageStore.getTransferInfoNum());
    boolean replied = false;
    for (TransferInfo info : MessageStore.getNamedMessages()) {
      replied |= absenceText.equals(info.getSubject());
    }
    assertTrue(replied);

    assertTrue(shadowOf(center).clickMenuItem(R.id.absence_mode));
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(View.VISIBLE, again.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    AppHarness.idle();
    assertFalse(AppSettings.isAbsenceEnabled());
    AppHarness.sendToSelf(center, "back again", false, false);
    AppHarness.waitFor("message", () -> MessageStore.getTransferInfoNum() == 3);
    // Absence is lifted, so the count stays at 3 and no reply is added.
    Thread.sleep(2500);
    AppHarness.idle();
    assertEquals(3, MessageStore.getTransferInfoNum());
  }

  @Test
  @Config(shadows = FrameworkDialogs.class)
  public void sendScreenSetsAndLiftsAbsenceToo() throws Exception {
    SendActivity send = openNewMessage();
    assertTrue(shadowOf(send).clickMenuItem(R.id.absence_mode));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHarness.idle();
    assertTrue(AppSettings.isAbsenceEnabled());
    assertTrue(shadowOf(send).clickMenuItem(R.id.absence_mode));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    AppHarness.idle();
    assertFalse(AppSettings.isAbsenceEnabled());
    // Each change sends one kind-4 packet, one for setting absence and one for lifting it, so two
    // are expected.
    AppHarness.waitFor("both announced", () ->
        java.util.Collections.frequency(AppHarness.sentKinds(), 4L) == 2);
  }

  @Test
  public void draftLeftByBackStaysUnsentAndReopensWithItsText() throws Exception {
    center.findViewById(R.id.new_msg).performClick();
    ActivityController<SendActivity> send = AppHarness.followController(center, SendActivity.class);
    ((EditText) send.get().findViewById(R.id.msg)).setText("draft text");
    // Back leaves the text as a draft. The lifecycle is then ended by hand, and center.onResume
    // lets the center screen count the pending draft.
    send.get().onBackPressed();
    send.pause().stop().destroy();
    center.onResume();
    assertEquals(1, MessageStore.getPendingMsgCount());
    // The send list shows pending drafts, and row 0 reopens the draft with its text.
    center.findViewById(R.id.send).performClick();
    ListView list = (ListView) center.findViewById(R.id.msg_list);
    shadowOf(list).performItemClick(0);
    SendActivity reopened = AppHarness.follow(center, SendActivity.class);
    assertEquals("draft text", ((EditText) reopened.findViewById(R.id.msg)).getText().toString());
  }
}
