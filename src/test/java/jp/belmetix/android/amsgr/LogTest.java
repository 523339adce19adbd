/*
 * Robolectric tests of the message log, from receipt to the log screen and the database underneath
 * it. The end-to-end test sends messages to this device through AppHarness and waits for each to
 * land. It then browses the log screen's tree and result list, changes the sort, recreates the
 * screen, and resends a logged text. The other two tests call LogDatabase directly: one checks how
 * records group into the date and user trees, and one writes a version-1 database file by hand and
 * checks that opening it upgrades the old rows. setUp and tearDown bracket every test with the
 * harness.
 */
package jp.belmetix.android.amsgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.belmetix.android.amsgr.config.AppSettings;

/** The message log: written on receipt, browsed by date or user, and its text sent again. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

  @Before
  public void setUp() throws Exception {
    AppHarness.deviceOnline();
  }

  @After
  public void tearDown() throws Exception {
    AppHarness.shutdown();
  }

  /** The tree node whose label is given, searched below root. */
  private static DateTreeView node(View root, String label) {
    // The node is checked before its children, so the search is preorder and an outer match wins.
    // findViewById also searches descendants, so the label compared is the first item_name found
    // in this subtree.
    if (root instanceof DateTreeView && root.findViewById(R.id.item_name) != null
        && label.equals(((TextView) root.findViewById(R.id.item_name)).getText().toString())) {
      return (DateTreeView) root;
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        DateTreeView found = node(group.getChildAt(i), label);
        if (found != null) {
          return found;
        }
      }
    }
    // Null means no node carries the label anywhere below root; the assertNull checks rely on
    // this.
    return null;
  }

  @Test
  public void receivedMessagesAreLoggedBrowsedAndSentAgain() throws Exception {
    CenterActivity center = AppHarness.startApp();
    AppHarness.sendToSelf(center, "logged text", false, false);
    // Delivery runs on other threads, so each send is followed by a poll until the store count
    // reaches the next number, before the next step.
    AppHarness.waitFor("first", () -> MessageStore.getTransferInfoNum() == 1);
    // This second message is the locked one that the loop below finds again by isLocked.
    AppHarness.sendToSelf(center, "locked text", true, true);
    AppHarness.waitFor("second", () -> MessageStore.getTransferInfoNum() == 2);
    String user = center.getString(R.string.def_user_name);
    assertTrue(new File(AppSettings.getDataDirectory(), "amsgr.db").isFile());

    center.findViewById(R.id.log).performClick();
    ActivityController<LogDataActivity> controller =
        AppHarness.followController(center, LogDataActivity.class);
    LogDataActivity log = controller.get();
    // the date tree opens to the newest day; the locked message is not logged until opened
    View tree = log.findViewById(R.id.search_date);
    // Only the first message is logged so far, so the user's count is (1).
    assertNotNull(node(tree, user + "(1)"));

    TransferInfo locked = null;
    // The last locked message in the store is kept; only one was sent, so it is this one.
    for (TransferInfo info : MessageStore.getNamedMessages()) {
      if (info.isLocked()) {
        locked = info;
      }
    }
    ReceiveActivity receive = AppHarness.openReceived(center, locked);
    AppHarness.openLocked(receive, "");
    // After the locked message is opened, a pause and resume of the log screen shows the user's
    // count as (2).
    controller.pause().resume();
    assertNotNull(node(tree, user + "(2)"));

    Calendar today = Calendar.getInstance();
    // Day labels are the two-digit day of the month plus the weekday in parentheses, from the
    // default locale. For example, the 4th on a Thursday gives "04(Thu)" in an English locale.
    DateTreeView day = node(tree, String.format("%02d", today.get(Calendar.DAY_OF_MONTH))
        + new java.text.SimpleDateFormat("(E)").format(today.getTime()));
    day.performClick();
    ListView result = (ListView) log.findViewById(R.id.search_result);
    // populateItems makes the ListView build its row views, so getChildAt(0) is not null.
    shadowOf(result).populateItems();
    assertEquals(2, result.getAdapter().getCount());
    result.performItemClick(result.getChildAt(0), 0, 0);
    TextView text = (TextView) log.findViewById(R.id.log_msg);
    assertEquals(View.VISIBLE, text.getVisibility());
    assertEquals("logged text", text.getText().toString());
    // a new query closes the cursor of the one before
    Cursor shown = ((CursorAdapter) result.getAdapter()).getCursor();
    day.performClick();
    assertTrue(shown.isClosed());

    // sort by user, then turn the screen: the tree and the choice stay
    assertTrue(shadowOf(log).clickMenuItem(R.id.log_sort));
    // Item 1 of the sort dialog switches to grouping by user. Because no year label is found
    // anywhere in the tree, the date layout is gone and the user nodes are not expanded.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertNotNull(node(tree, user));
    assertNull(node(tree, String.valueOf(today.get(Calendar.YEAR))));
    Cursor last = ((CursorAdapter) result.getAdapter()).getCursor();
    // Recreation destroys the old activity; its cursor is closed, and the screen, tree and text
    // views must be looked up again on the new instance.
    controller.recreate();
    assertTrue(last.isClosed());
    log = controller.get();
    tree = log.findViewById(R.id.search_date);
    assertNotNull(node(tree, user));
    assertNull(node(tree, String.valueOf(today.get(Calendar.YEAR))));
    text = (TextView) log.findViewById(R.id.log_msg);
    assertEquals("logged text", text.getText().toString());
    text.performClick();
    assertEquals(View.GONE, text.getVisibility());

    // a long press offers a new message with the text
    text.performLongClick();
    // After the confirm button and AppHarness.idle, the log screen is finishing and a SendActivity
    // holds the logged text.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHarness.idle();
    assertTrue(log.isFinishing());
    SendActivity send = AppHarness.follow(log, SendActivity.class);
    assertEquals("logged text", ((EditText) send.findViewById(R.id.msg)).getText().toString());
  }

  /**
   * Only the user and the year, month and day arguments vary. The timestamp is always now, so the
   * tree grouping below comes from the date arguments alone.
   */
  private static LogRecord record(String user, int year, int month, int day) {
    return new LogRecord(user, "login", "host", "group", "127.0.0.1", 1, 0, 0, 0,
        System.currentTimeMillis(), "text", 0, year, month, day);
  }

  /**
   * Renders a tree as text: each node's getRecipient label, followed by its children in brackets
   * when it has any, with siblings separated by spaces. A node a with leaf children b and c gives
   * "a[b c]".
   */
  private static String labels(ArrayList nodes) {
    String text = "";
    for (Object o : nodes) {
      MailMessage node = (MailMessage) o;
      text += node.getRecipient() + (node.getChildren().isEmpty() ? "" : "[" + labels(node.getChildren()) + "]") + " ";
    }
    return text.trim();
  }

  @Test
  public void treesGroupByDateAndByUser() throws Exception {
    AppSettings.loadPreferences();
    assertTrue(LogDatabase.open(AppHarness.app()));
    LogDatabase.insert(record("alice", 2022, 5, 1));
    LogDatabase.insert(record("bob", 2022, 5, 1));
    LogDatabase.insert(record("alice", 2023, 5, 2));
    LogDatabase.insert(record("alice", 2023, 5, 2));
    // This record has no user name. It is left out of both trees, yet the day query below counts
    // it among 3 rows.
    LogDatabase.insert(record("", 2023, 5, 2));
    // Date tree: year, zero-padded month, day with weekday, then users with counts. alice's two
    // records on one day fold into alice(2). In the user tree the count sits on the day node
    // instead.
    assertEquals("2022[05[01(Sun)[alice(1) bob(1)]]] 2023[05[02(Tue)[alice(2)]]]",
        labels(LogDatabase.buildDateTree()));
    assertEquals("alice[2022[05[01(Sun)(1)]] 2023[05[02(Tue)(2)]]] bob[2022[05[01(Sun)(1)]]]",
        labels(LogDatabase.buildUserTree()));
    // Walks the second year, its first month and that month's first day. The day's body holds
    // year:month:day unpadded, in the same form as the queryByDate arguments.
    MailMessage day = (MailMessage) ((MailMessage) ((MailMessage) LogDatabase.buildDateTree()
        .get(1)).getChildren().get(0)).getChildren().get(0);
    assertEquals("2023:5:2", day.getBody());
    android.database.Cursor cursor = LogDatabase.queryByDate("2023", "5", "2", "");
    assertEquals(3, cursor.getCount());
    cursor.close();

    // expanding all stops at a last node without children
    DateTreeView tree = new DateTreeView(AppHarness.app());
    // A single node with no children is passed with the expand-all flag true; it must still be
    // added to the view.
    MailMessage lone = new MailMessage();
    lone.setHeader(0, "2024", "2024", "2024");
    ArrayList list = new ArrayList();
    list.add(lone);
    DateTreeView.populateTree(tree, list, true);
    assertNotNull(node(tree, "2024"));
  }

  @Test
  public void olderDatabaseIsUpgradedOnOpen() throws Exception {
    AppSettings.loadPreferences();
    AppSettings.prepareDataDirectory();
    File file = new File(AppSettings.getDataDirectory(), "amsgr.db");
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
    // The old schema has no separate date columns, so the upgrade has to derive each row's year,
    // month and day from mdate.
    old.execSQL("CREATE TABLE base (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT NOT NULL,"
        + " login_name TEXT NOT NULL, host_name TEXT NOT NULL, group_name TEXT NOT NULL,"
        + " ipaddr TEXT NOT NULL, fromto INTEGER NOT NULL, msgid INTEGER NOT NULL,"
        + " multi INTEGER NOT NULL, sealed INTEGER NOT NULL, attached INTEGER NOT NULL,"
        + " mdate INTEGER NOT NULL, trash INTEGER DEFAULT '0')");
    old.execSQL("CREATE TABLE text (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT NOT NULL,"
        + " attach TEXT NOT NULL)");
    Calendar when = Calendar.getInstance();
    when.set(2021, Calendar.MARCH, 4, 12, 0, 0);
    old.execSQL("INSERT INTO text (msg, attach) VALUES (?, ?)", new Object[] {"old text", ""});
    old.execSQL("INSERT INTO base (user_name, login_name, host_name, group_name, ipaddr, fromto,"
        + " msgid, multi, sealed, attached, mdate) VALUES ('carol', 'c', 'h', 'g', 'ip', 1, 1,"
        + " 0, 0, 0, ?)", new Object[] {when.getTimeInMillis()});
    // Version 1 is recorded in the file, so LogDatabase.open sees an older schema and upgrades it.
    old.setVersion(1);
    old.close();

    assertTrue(LogDatabase.open(AppHarness.app()));
    // The day and weekday in the label come from the mdate set above, which shows that the
    // upgraded row was placed by its timestamp.
    assertEquals("2021[03[04(Thu)[carol(1)]]]", labels(LogDatabase.buildDateTree()));
  }
}
