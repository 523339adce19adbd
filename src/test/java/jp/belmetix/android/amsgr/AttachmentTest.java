/*
 * End-to-end tests of attachments under Robolectric, with the app sending to itself over
 * 127.0.0.1. Each test builds a docs tree holding a small text file, a 300000-byte random file and
 * a nested folder, then starts the app with its service. The send and receive screens are then
 * driven through clicks and dialogs. Helpers find list rows by the name of the displayed item and
 * answer dialogs with their positive button.
 */
package jp.belmetix.android.amsgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.belmetix.android.amsgr.view.AttachSelectorView;
import jp.belmetix.android.amsgr.view.FileSelectorView;

/** Attaching, serving and downloading files and folders, the app sending to itself. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
  private CenterActivity center;
  private File docs;
  private byte[] big;

  @Before
  public void setUp() throws Exception {
    AppHarness.deviceOnline();
    docs = new File(AppHarness.storage(), "docs");
    new File(docs, "sub/deeper").mkdirs();
    Files.write(new File(docs, "a.txt").toPath(), "hello file".getBytes());
    big = new byte[300000];
    // A fixed seed makes the content repeatable, and the downloaded copy is later compared byte
    // for byte.
    new Random(1).nextBytes(big);
    Files.write(new File(docs, "sub/b.bin").toPath(), big);
    Files.write(new File(docs, "sub/deeper/c.txt").toPath(), "deep".getBytes());
    // The download test saves into this folder.
    new File(AppHarness.storage(), "target").mkdirs();
    center = AppHarness.startApp();
  }

  @After
  public void tearDown() throws Exception {
    AppHarness.shutdown();
  }

  private static String nameOf(Object item) {
    // Adapters here hold Attachment, File or PacketInfo items. Any other item is cast to
    // PacketInfo and throws.
    return item instanceof Attachment ? ((Attachment) item).getFileName()
        : item instanceof File ? ((File) item).getName() : ((PacketInfo) item).getFileName();
  }

  private static View row(ListView list, String name) {
    // populateItems makes Robolectric create the row views, so that adapter position i is child i
    // of the list.
    shadowOf(list).populateItems();
    Adapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (name.equals(nameOf(adapter.getItem(i)))) {
        return list.getChildAt(i);
      }
    }
    throw new AssertionError(name + " not listed");
  }

  private static void tap(ListView list, String name) {
    View row = row(list, name);
    int i = list.indexOfChild(row);
    // Passes the row's index as both the position and the id.
    list.performItemClick(row, i, i);
  }

  private static void longPress(ListView list, String name) {
    View row = row(list, name);
    int i = list.indexOfChild(row);
    // Calls the list's long-click listener directly, with the row's index as both the position and
    // the id.
    list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
  }

  private static void yes() {
    // Answers the latest alert dialog with its positive button, then runs the main-looper work the
    // answer queued.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHarness.idle();
  }

  /** Sends to this host a message with docs/a.txt and the folder docs/sub attached. */
  private void sendWithAttachments(String text) throws Exception {
    center.findViewById(R.id.new_msg).performClick();
    // peek leaves the intent queued, so followController below can still take it.
    Intent next = shadowOf(center).peekNextStartedActivity();
    // The intent carries the draft's number, so the attachments are added to the stored draft
    // before the send screen opens.
    MailTask draft = MessageStore.get(next.getLongExtra("key_msg_no", -1));
    // a.txt is a 10-byte regular file and sub is a folder recorded with length 0. Both lie in
    // docs.
    draft.getAttachments().add(new Attachment("a.txt", 10, docs.getPath(), 1L, true));
    draft.getAttachments().add(new Attachment("sub", 0, docs.getPath(), 1L, false));
    ActivityController<SendActivity> controller = AppHarness.followController(center, SendActivity.class);
    SendActivity send = controller.get();
    TableLayout table = (TableLayout) send.findViewById(R.id.host_table);
    AppHarness.waitFor("host row", () -> table.getChildCount() == 2);
    table.getChildAt(1).performClick();
    ((EditText) send.findViewById(R.id.msg)).setText(text);
    send.findViewById(R.id.send).performClick();
    controller.pause().stop().destroy();
  }

  private ReceiveActivity receive() throws Exception {
    // Waits until exactly one received message is stored, then opens the first named message.
    AppHarness.waitFor("message", () -> MessageStore.getTransferInfoNum() == 1);
    return AppHarness.openReceived(center, MessageStore.getNamedMessages().get(0));
  }

  @Test
  public void attachSelectorBrowsesAddsAndRemovesFilesAndFolders() throws Exception {
    center.findViewById(R.id.new_msg).performClick();
    SendActivity send = AppHarness.follow(center, SendActivity.class);
    Button attach = (Button) send.findViewById(R.id.attach);
    attach.performClick();
    View selector = send.findViewById(R.id.file_selector);
    assertEquals(View.VISIBLE, selector.getVisibility());
    ListView list = (ListView) selector.findViewById(R.id.file_list);
    TextView path = (TextView) selector.findViewById(R.id.directory_path);
    // Made as a folder now so that it is listed, and turned into a plain file after the listing.
    File gone = new File(docs, "gone");
    gone.mkdir();
    tap(list, "docs");
    assertEquals(docs.getPath() + "/", path.getText().toString());
    // a folder that became a file meanwhile opens empty
    gone.delete();
    gone.createNewFile();
    tap(list, "gone");
    assertEquals(0, list.getAdapter().getCount());
    // Back leaves the empty view of gone and returns to docs, where a.txt can be tapped.
    send.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    send.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // Tapping a file asks whether to attach it, and the answer yes adds it.
    tap(list, "a.txt");
    yes();
    Button ok = (Button) selector.findViewById(R.id.attach_ok);
    assertTrue(ok.getText().toString().endsWith("(1)"));
    // A long press on a folder attaches the folder itself, while the tap below opens it.
    longPress(list, "sub");
    yes();
    assertTrue(ok.getText().toString().endsWith("(2)"));
    tap(list, "sub");
    assertEquals(new File(docs, "sub").getPath() + "/", path.getText().toString());
    // Back climbs one folder while browsing
    send.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    send.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(docs.getPath() + "/", path.getText().toString());
    // the attached list: remove one; a null list keeps the items attached
    ((AttachSelectorView) selector).setAttachedItems(null);
    selector.findViewById(R.id.attach_change).performClick();
    assertEquals(2, list.getAdapter().getCount());
    // In the list of attached items, tapping an item and confirming removes it.
    tap(list, "a.txt");
    yes();
    assertEquals(1, list.getAdapter().getCount());
    assertTrue(ok.getText().toString().endsWith("(1)"));
    ok.performClick();
    assertEquals(View.GONE, selector.getVisibility());
    assertEquals(send.getString(R.string.attach_name) + "(1)", attach.getText().toString());
  }

  @Test
  public void downloadFetchesFilesAndFoldersIntoTheChosenFolder() throws Exception {
    // A file already named a.txt in the target shows that the download keeps it and saves the
    // incoming copy as a-1.txt.
    Files.write(new File(AppHarness.storage(), "target/a.txt").toPath(), "taken".getBytes());
    sendWithAttachments("files for you");
    ReceiveActivity receive = receive();
    // The message is opened with the secret button before the download button is checked.
    receive.findViewById(R.id.secret).performClick();
    View download = receive.findViewById(R.id.download_file);
    assertEquals(View.VISIBLE, download.getVisibility());
    // each entry's byte count: a.txt ("hello file") and the folder sub, whose record carries 0
    assertEquals("2 file(s): 10 0", ((Button) download).getText().toString());
    download.performClick();
    ListView entries = (ListView) receive.findViewById(R.id.downld_list);
    assertEquals(2, entries.getAdapter().getCount());
    View dirSelector = receive.findViewById(R.id.dir_selector);
    // a plain file opens as an empty folder
    ((FileSelectorView) dirSelector).openDirectory(new File(docs, "a.txt"));
    assertEquals(0, ((ListView) dirSelector.findViewById(R.id.file_list)).getAdapter().getCount());
    receive.findViewById(R.id.downld_dir_path).performClick();
    assertEquals(View.VISIBLE, dirSelector.getVisibility());
    // A long press on target chooses that folder as the destination, whose path then shows on the
    // path button.
    longPress((ListView) dirSelector.findViewById(R.id.file_list), "target");
    yes();
    File target = new File(AppHarness.storage(), "target");
    assertEquals(target.getPath(), ((Button) receive.findViewById(R.id.downld_dir_path)).getText().toString());
    receive.findViewById(R.id.downld_start).performClick();
    // The download is over when the message has no entries left to fetch and no open connection.
    AppHarness.waitFor("download", () -> !receive.message.hasEntries() && !receive.message.isConnected());

    assertEquals("taken", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
    assertEquals("hello file", new String(Files.readAllBytes(new File(target, "a-1.txt").toPath())));
    // The folder arrives with its structure, and the random file must match byte for byte.
    assertArrayEquals(big, Files.readAllBytes(new File(target, "sub/b.bin").toPath()));
    assertEquals("deep", new String(Files.readAllBytes(new File(target, "sub/deeper/c.txt").toPath())));
    NotificationManager nm = (NotificationManager) receive.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification for the finished download uses the message id as its notification id.
    Notification done = shadowOf(nm).getNotification(receive.message.getId());
    assertTrue(shadowOf(done).getContentText().toString().startsWith("Total: "));
    // every file fetched: the sent message leaves the store
    AppHarness.waitFor("sent message freed", () -> MessageStore.getSentMsgCount() == 0);
  }

  @Test
  public void closingDuringATransferAsksAndYesStopsIt() throws Exception {
    sendWithAttachments("stop it");
    ReceiveActivity receive = receive();
    receive.findViewById(R.id.secret).performClick();
    receive.findViewById(R.id.download_file).performClick();
    // the transfer's background work waits until the user has answered
    ArrayList<Runnable> held = new ArrayList<Runnable>();
    // Every AsyncTask started from now on is queued in held instead of run, so the transfer stays
    // connected while the close dialog is answered.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    receive.findViewById(R.id.downld_start).performClick();
    assertTrue(receive.message.isConnected());
    receive.findViewById(R.id.close).performClick();
    // Closing while connected shows dialog 3, the question whether to stop the transfer.
    assertEquals(Integer.valueOf(3), shadowOf(receive).getLastShownDialogId());
    yes();
    assertFalse(receive.isFinishing());
    // Only now does the held background work run, on its own thread, after the transfer was told
    // to stop.
    new Thread(held.get(0)).start();
    AppHarness.waitFor("transfer end", () -> !receive.message.isConnected());
    // the stopped transfer failed: both entries stay to fetch
    assertEquals(2, receive.message.getEntryCount());
    File storage = AppHarness.storage();
    // File.length also gives 0 for a missing file, so these checks hold whether nothing was
    // written or no file was created.
    assertEquals(0, new File(storage, "a.txt").length());
    assertEquals(0, new File(storage, "sub/b.bin").length());
  }

  @Test
  public void closingUnfetchedReleasesTheSentMessage() throws Exception {
    sendWithAttachments("not wanted");
    ReceiveActivity receive = receive();
    // The sent message stays stored while the receiver may still fetch its files.
    assertEquals(1, MessageStore.getSentMsgCount());
    receive.findViewById(R.id.close).performClick();
    // Closing without fetching must empty the sent store and hide the center screen's resend
    // counter. Both are waited for because the change happens on the app's own threads.
    AppHarness.waitFor("release", () -> MessageStore.getSentMsgCount() == 0
        && center.findViewById(R.id.resend_num).getVisibility() == View.GONE);
  }
}
