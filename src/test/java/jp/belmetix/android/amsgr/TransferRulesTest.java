/*
 * Record and header parsing are checked directly on PacketInfo. Downloads run a real
 * FileReceiveTask against a local peer listening on port 2425. The peer sends its answer in two
 * parts with a pause between them, so the receiver has to cope with partial reads. A download
 * counts as successful when its TransferInfo has no entries left. The tests check that bad names
 * leave no file outside the target folder.
 */
package jp.belmetix.android.amsgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.belmetix.android.amsgr.config.AppSettings;

/** The rules downloads rest on: attachment records, folder headers, and the target folder check. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

  @Before
  public void setUp() throws Exception {
    AppHarness.deviceOnline();
    AppSettings.loadPreferences();
  }

  @After
  public void tearDown() throws Exception {
    AppHarness.shutdown();
  }

  @Test
  public void recordsAndFolderHeadersAreParsed() {
    // Numbers are hex: "1f4" is a size of 500, "18c2a" is the modified time, and the last field 1
    // marks a file.
    PacketInfo record = PacketInfo.parseRecord("3:notes.txt:1f4:18c2a:1:");
    assertEquals("3", record.getFileId());
    assertEquals("notes.txt", record.getFileName());
    assertEquals(500, record.getFileSize());
    assertEquals(0x18c2a, record.getModified());
    assertTrue(record.isFile());

    // Header fields are name, a nine-digit hex size, an attribute and "14=" with the modified
    // time. Attribute 2 marks a folder, so "00000000a" below is a file of 10 bytes.
    PacketInfo folder = PacketInfo.parseHeader("pics:000000000:2:14=18c2b:");
    assertEquals("pics", folder.getFileName());
    assertTrue(folder.isDirectory());
    assertEquals(0x18c2b, folder.getAttrModified());
    PacketInfo file = PacketInfo.parseHeader("p.png:00000000a:1:14=5:");
    assertEquals(10, file.getFileSize());
    assertTrue(file.isFile());
    // Attribute 3 with the name "." closes the current folder and returns to its parent.
    assertTrue(PacketInfo.parseHeader(".:000000000:3:14=5:").isReturnToParent());
  }

  /** A peer on port 2425 that answers any request with the given bytes, in two sends. */
  private static Thread peer(ServerSocket server, byte[] answer) {
    Thread thread = new Thread(() -> {
      try (Socket socket = server.accept()) {
        InputStream in = socket.getInputStream();
        // One read takes the request. Its content is not checked.
        in.read(new byte[4096]);
        OutputStream out = socket.getOutputStream();
        // The first part is at most 10 bytes, so short answers are still sent whole before the
        // pause.
        int first = Math.min(10, answer.length);
        out.write(answer, 0, first);
        out.flush();
        Thread.sleep(300);
        out.write(answer, first, answer.length - first);
        out.flush();
      } catch (Exception e) {
        // the test checks the result
      }
    });
    thread.start();
    return thread;
  }

  private static boolean download(String record, byte[] answer, File target) throws Exception {
    ArrayList<PacketInfo> entries = new ArrayList<PacketInfo>();
    entries.add(PacketInfo.parseRecord(record));
    TransferInfo info = new TransferInfo();
    info.initialize(1, 7, 0, "u", "h", "n", "g", "127.0.0.1", "text", entries,
        false, false, false, false, "UTF-8");
    // The message is stored under number 7 from loopback, and ReceiveActivity is opened on that
    // tag.
    String tag = MessageStore.addNamedMessage("127.0.0.1", 7, info);
    ReceiveActivity activity = Robolectric.buildActivity(ReceiveActivity.class,
        new Intent().putExtra("key_msg_no", tag)).setup().get();
    // The server is opened before the task connects and is closed after each download, so the next
    // download can bind port 2425 again.
    try (ServerSocket server = new ServerSocket(2425)) {
      Thread thread = peer(server, answer);
      FileReceiveTask task = new FileReceiveTask(activity, activity, info, true);
      task.execute(new File[] { target });
      // Both conditions are needed: the task has to be finished and the connection closed before
      // the files are checked.
      AppHarness.waitFor("download", () -> !info.isConnected() && task.getStatus() == android.os.AsyncTask.Status.FINISHED);
      thread.join();
    }
    // Success is read as no entries left on the message.
    return !info.hasEntries();
  }

  @Test
  public void namesOutsideTheTargetFolderAreRefused() throws Exception {
    File target = new File(AppHarness.storage(), "target");
    target.mkdirs();
    // A record name with "../" must fail, and nothing may be written beside the target folder.
    assertFalse(download("0:../escaped.txt:4:1:1:", "evil".getBytes(), target));
    assertFalse(new File(AppHarness.storage(), "escaped.txt").exists());

    String header = "../outside:000000000:2:14=1:";
    byte[] folder = entry(header).getBytes();
    // Here the escaping name arrives in the peer's folder header, not in the record.
    assertFalse(download("0:dir:0:1:2:", folder, target));
    assertFalse(new File(AppHarness.storage(), "outside").exists());

    assertTrue(download("0:fine.txt:4:1:1:", "good".getBytes(), target));
    assertEquals(4, new File(target, "fine.txt").length());
  }

  private static String entry(String header) {
    // The prefix counts itself: four hex digits plus the colon add 5. "d:000000000:2:14=1:" has 19
    // characters, so it becomes "0018:" followed by the header.
    return String.format("%04x:", header.length() + 5) + header;
  }

  @Test
  public void foldersSurviveSplitHeadersAndCutFilesFail() throws Exception {
    File target = new File(AppHarness.storage(), "target");
    target.mkdirs();
    // The first 10 bytes sent are "0018:d:000", so the folder header is cut across the two sends.
    // The file header says 4 bytes, and "data" follows.
    String tree = entry("d:000000000:2:14=1:") + entry("f.txt:000000004:1:14=1:") + "data"
        + entry(".:000000000:3:14=1:");
    assertTrue(download("0:d:0:1:2:", tree.getBytes(), target));
    File received = new File(target, "d/f.txt");
    assertEquals("data", new String(java.nio.file.Files.readAllBytes(received.toPath())));

    // The record promises 0xa = 10 bytes, but the peer sends 5. The download fails and no partial
    // file is left.
    assertFalse(download("0:cut.txt:a:1:1:", "short".getBytes(), target));
    assertFalse(new File(target, "cut.txt").exists());
  }
}
