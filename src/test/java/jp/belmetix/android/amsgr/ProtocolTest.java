package jp.belmetix.android.amsgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.belmetix.android.amsgr.config.AppSettings;
import jp.belmetix.android.amsgr.crypto.CryptoHelper;
import jp.belmetix.android.amsgr.crypto.KeyInfo;

/** The rules the network jobs rest on: packet parsing, store trimming, message decoding. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

  @Before
  public void setUp() throws Exception {
    AppHarness.deviceOnline();
    AppSettings.loadPreferences();
  }

  @After
  public void tearDown() throws Exception {
    AppHarness.shutdown();
  }

  /** A datagram as UdpReceiveThread hands it on: the whole receive buffer, zeros after the data. */
  private static Packet receive(byte[] data) throws Exception {
    // Loopback is the default sender because registerSelf lists that address, so packets built
    // here come from a known host unless another address is given.
    return receive(data, "127.0.0.1");
  }

  private static Packet receive(byte[] data, String from) throws Exception {
    // Everything after the copied data stays zero, so a body without its own terminator still ends
    // in a 0 byte, as it would in a real receive buffer.
    byte[] buffer = new byte[10240];
    System.arraycopy(data, 0, buffer, 0, data.length);
    return PacketHandler.parseDatagram(new DatagramPacket(buffer, buffer.length,
        InetAddress.getByName(from), 2425));
  }

  @Test
  public void sentMessageStaysUntilEveryRecipientConfirmed() throws Exception {
    // The message goes to two addresses. Each confirm names the message number in its body, and
    // the datagram's source address picks which recipient is confirmed.
    MailTask task = new MailTask();
    task.addRecipient("127.0.0.1");
    task.addRecipient("127.0.0.2");
    long no = MessageStore.addMessage(task);
    MessageStore.markSent(no, task);
    PacketHandler.handleReceiveConfirm(receive(("1:9:u:h:33:" + no).getBytes(), "127.0.0.1"));
    // One confirm out of two must leave the message in the sent count. It leaves only after the
    // second address answers.
    assertEquals(1, MessageStore.getSentMsgCount());
    PacketHandler.handleReceiveConfirm(receive(("1:9:u:h:33:" + no).getBytes(), "127.0.0.2"));
    assertEquals(0, MessageStore.getSentMsgCount());
  }

  @Test
  public void headerFieldsFlagsAndCharsetAreParsed() throws Exception {
    Packet utf8 = receive("1:123:user:host:25166112:text\0".getBytes("UTF-8"));
    assertEquals(123, utf8.getId());
    assertEquals("user", utf8.getUserName());
    assertEquals("host", utf8.getHostName());
    assertEquals(32, utf8.getKind());
    assertEquals("UTF-8", utf8.getCharset());
    assertTrue(utf8.isSendCheck());
    assertFalse(utf8.isSealed());
    // The client address comes from the datagram's source, not from the user or host fields in the
    // header.
    assertEquals("127.0.0.1", utf8.getClientAddress());
    // readUntil returns the bytes before the terminator and leaves the terminator out: "text\0"
    // gives "text".
    assertArrayEquals("text".getBytes(), utf8.readUntil((byte) 0));
    // the UTF-8 flag counts only with the charset flag beside it
    assertEquals("Windows-31J", receive("1:1:u:h:8388640:x\0".getBytes()).getCharset());

    Packet entry = receive("1:1:u:h:1:nick\0\0\0\nUN:u2\nHN:h2\n".getBytes());
    assertArrayEquals("nick".getBytes(), entry.readUntil((byte) 0));
    // Trace: the first read consumed "nick\0". The next byte is the second \0, so this read
    // returns an empty array. skipLine then moves past the third \0 and the newline.
    assertEquals(0, entry.readUntil((byte) 0).length);
    entry.skipLine();
    assertArrayEquals("UN:u2".getBytes(), entry.readUntil((byte) 0x0a, (byte) 0));
    assertArrayEquals("HN:h2".getBytes(), entry.readUntil((byte) 0x0a, (byte) 0));
    // After "HN:h2\n" only the buffer's padding zeros remain, so the read stops at once and
    // returns an empty array instead of failing.
    assertEquals(0, entry.readUntil((byte) 0x0a, (byte) 0).length);
  }

  @Test
  public void malformedPacketIsDroppedWithoutStoppingTheHandler() throws Exception {
    byte[] data = "garbage without fields".getBytes();
    // run is called on the test thread, not started as a thread. An exception escaping it would
    // fail the test, so passing shows the bad packet is dropped quietly and nothing is stored.
    new PacketHandlerThread(null, new DatagramPacket(data, data.length,
        InetAddress.getByName("127.0.0.1"), 2425)).run();
    assertTrue(AccountRegistry.getAccounts().isEmpty());
    assertEquals(0, MessageStore.getTransferInfoNum());
  }

  private static MailAccount registerSelf() {
    MailAccount self = new MailAccount();
    self.setAccount("host", "user", "nick", "group", "127.0.0.1", true, false, true);
    AccountRegistry.addAccount(self);
    return self;
  }

  private static MailTask task(String text) {
    MailTask task = new MailTask();
    task.setSubject(text);
    task.addRecipient("127.0.0.1");
    task.setMsgNo(42);
    return task;
  }

  @Test
  public void plainAndEncryptedMessagesAreDecoded() throws Exception {
    // loadKeys must succeed first, because the public modulus and exponent used below come from
    // the keys it loads.
    assertTrue(AppSettings.loadKeys());
    MailAccount self = registerSelf();
    // A round trip: encodePacket's bytes go back through the receive path, and handleMessage
    // returns the tag under which the decoded message was stored.
    String plainTag = PacketHandler.handleMessage(receive(MessageSender.encodePacket(self, task("plain words"))));
    assertEquals("plain words", MessageStore.get(plainTag).getSubject());

    // Giving the account the app's own public key makes the next encode encrypt. The receiver is
    // this same app, so its private key can open the result.
    self.setKeyInfo(new KeyInfo(0x100004L, CryptoHelper.buildRsaPublicKey(
        AppSettings.getPublicModulus(), AppSettings.getPublicExponent())));
    assertTrue(self.hasPublicKey());
    byte[] encrypted = MessageSender.encodePacket(self, task("secret words"));
    assertFalse(new String(encrypted, "UTF-8").contains("secret words"));
    Packet packet = receive(encrypted);
    assertTrue(packet.isEncrypted());
    // Both tasks have number 42 and come from the same host. Clearing the store keeps the plain
    // message's entry out of the way when the encrypted one is handled.
    MessageStore.clear();
    String tag = PacketHandler.handleMessage(packet);
    assertEquals("secret words", MessageStore.get(tag).getSubject());
    // a key part that the private key cannot open
    assertNull(CryptoHelper.decryptPayload(2048, "AES", "00ff".getBytes(), "00".getBytes()));
  }

  @Test
  public void messageFromAnUnknownHostIsNotStored() throws Exception {
    // No account is registered in this test, so the sender is unknown. handleMessage returns null
    // and nothing is stored.
    assertNull(PacketHandler.handleMessage(receive("1:5:u:h:32:hello\0".getBytes())));
    assertEquals(0, MessageStore.getTransferInfoNum());
  }

  @Test
  public void updateFromAnUnknownHostListsIt() throws Exception {
    // Unlike a message, an update from an unlisted address is accepted. The body's first NUL-ended
    // field becomes the new account's nickname.
    assertTrue(PacketHandler.updateAccount(receive("1:5:u:h:4:nick\0group\0".getBytes(), "127.0.0.3")));
    assertEquals("nick", AccountRegistry.getAccount("127.0.0.3").getNickName());
  }

  @Test
  public void storesDropSentMessagesAndEmptyTransfersFirstWhenFull() throws Exception {
    // Both limits are strings because the save counts are text preferences. commit writes them at
    // once, before loadPreferences reads them.
    PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
        .putString("pref_save_send_num", "2").putString("pref_save_recv_num", "2").commit();
    // AppSettings keeps its own copy of the preferences, so edited values take effect only after
    // they are loaded again.
    AppSettings.loadPreferences();
    MailTask sent = new MailTask();
    MessageStore.markSent(MessageStore.addMessage(sent), sent);
    MailTask draft = new MailTask();
    long draftNo = MessageStore.addMessage(draft);
    MailTask newer = new MailTask();
    long newerNo = MessageStore.addMessage(newer);
    // With a limit of 2, the third add removes the sent message and keeps both unsent ones.
    assertNull(MessageStore.get(sent.getMsgNo()));
    assertNotNull(MessageStore.get(draftNo));
    assertNotNull(MessageStore.get(newerNo));

    ArrayList<PacketInfo> entries = new ArrayList<PacketInfo>();
    entries.add(PacketInfo.parseRecord("0:a.txt:5:1:1:"));
    TransferInfo withFiles = new TransferInfo();
    withFiles.initialize(1, 1, 0, "u", "h", "n", "g", "127.0.0.1", "files", entries,
        false, false, false, false, "UTF-8");
    TransferInfo plain = new TransferInfo();
    plain.initialize(1, 2, 0, "u", "h", "n", "g", "127.0.0.1", "plain", new ArrayList(),
        false, false, false, false, "UTF-8");
    String filesTag = MessageStore.addNamedMessage("127.0.0.1", 1, withFiles);
    String plainTag = MessageStore.addNamedMessage("127.0.0.1", 2, plain);
    // The third named message exceeds the limit of 2. The plain message with no attachments is
    // dropped, and the older one with a file entry stays.
    String thirdTag = MessageStore.addNamedMessage("127.0.0.1", 3, new TransferInfo());
    assertNotNull(MessageStore.get(filesTag));
    assertNull(MessageStore.get(plainTag));
    assertNotNull(MessageStore.get(thirdTag));
  }
}
