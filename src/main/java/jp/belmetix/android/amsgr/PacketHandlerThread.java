/*
 * Worker started for each received UDP datagram: it parses the datagram into a Packet and acts on
 * its kind code. Host announcements, replies and updates register or refresh MailAccount entries
 * in AccountRegistry, answer new hosts, and post UI events to MyService. Incoming-message packets
 * go to PacketHandler and trigger a notification event. Receipt packets clear pending recipients
 * in MessageStore, and the key packets negotiate and store an RSA public key per account. Any
 * failure ends the thread after printing the stack trace.
 */
package jp.belmetix.android.amsgr;

import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.security.interfaces.RSAPublicKey;

import jp.belmetix.android.amsgr.crypto.CryptoHelper;
import jp.belmetix.android.amsgr.crypto.KeyInfo;
import jp.belmetix.android.amsgr.config.AppSettings;

final class PacketHandlerThread extends Thread {
  final MyService service;
  /**
   * Cleared in finally so the receive buffer can be collected once handling ends.
   */
  private DatagramPacket packet;

  /**
   * コンストラクタ
   *
   * @param packet BroadcastPacket
   */
  public PacketHandlerThread(final MyService service, final DatagramPacket packet) {
    this.service = service;
    this.packet = packet;
  }

  @Override
  public final void run() {
    try {
      Packet p = PacketHandler.parseDatagram(packet);
      switch (p.getKind()) {
        // ホスト生存通知
        case 1:
          boolean added = false;
          Bundle bundle;
          // Two NUL-terminated fields follow the header, nickname then group, decoded with
          // Windows-31J whatever the packet charset. An empty nickname falls back to the user
          // name.
          byte[] nickNameByte = p.readUntil(new byte[] {0x00});
          byte[] groupByte = p.readUntil(new byte[] {0x00});
          String nickName = new String(nickNameByte, "Windows-31J");
          if (TextUtils.isEmpty(nickName)) {
            nickName = p.getUserName();
          }
          String group = new String(groupByte, "Windows-31J");
          // With the charset flag set, the rest of the packet holds UTF-8 "key:value" lines ending
          // at LF or NUL, read until an empty read. These values override the ones above. A line
          // like "NN:a:b" splits into three parts and is skipped.
          if (p.hasCharsetFlag()) {
            // プロパティを取得
            p.skipLine();
            while (true) {
              byte[] entryBytes = p.readUntil((byte) 0x0a, (byte) 0x00);
              if (entryBytes.length <= 0) {
                break;
              }
              String entry = new String(entryBytes, "UTF-8");
              String[] info = entry.split(":");
              if (info.length != 2) {
                continue;
              }
              if ("UN".equals(info[0])) {
                p.setUserName(info[1]);
              } else if ("HN".equals(info[0])) {
                p.setHostName(info[1]);
              } else if ("NN".equals(info[0])) {
                nickName = info[1];
              } else if ("GN".equals(info[0])) {
                group = info[1];
              }
            }
          }
          // ホスト情報の作成
          MailAccount account = new MailAccount();
          // Built after the overrides, so the UTF-8 property values win over the fields decoded
          // above.
          account.setAccount(p.getHostName(), p.getUserName(),
              nickName, group, p.getClientAddress(), p.hasCharsetFlag(), p.isAbsent(),
              p.isEncrypted());
          // The reply and the UI event both happen only when addAccount returns true.
          added = AccountRegistry.addAccount(account);
          if (added) {
            // ユーザ情報の返答
            MessageSender.answerUserInfo(account.getCharset(), p.getClientAddress());
          }
          if (added) {
            // 画面更新
            bundle = new Bundle();
            bundle.putString("key_send_host_ip", p.getClientAddress());
            // Event 2 with key_send_host_ip is the case ServiceHandler broadcasts to registered
            // callbacks as onNotify(ip).
            service.postMessage(2, bundle);
          }
          break;
        // ホスト終了通知
        case 2:
          // The UI event is posted only when removeAccount reports that an account was removed.
          if (AccountRegistry.removeAccount(p.getClientAddress())) {
            // handler起動
            bundle = new Bundle();
            bundle.putString("key_send_host_ip", p.getClientAddress());
            service.postMessage(3, bundle);
          }
          break;
        // ユーザ情報返信電文パケットの処理
        case 3:
          byte[] nickByte = p.readUntil(new byte[] {0x00});
          byte[] grByte = p.readUntil(new byte[] {0x00});
          // Unlike case 1, this reply decodes with the packet's own charset and sends no answer
          // back, so no exchange of replies follows.
          String nick = new String(nickByte, p.getCharset());
          if (TextUtils.isEmpty(nick)) {
            nick = p.getUserName();
          }

          String gr = new String(grByte, p.getCharset());
          account = new MailAccount();
          account.setAccount(p.getHostName(), p.getUserName(),
              nick, gr, p.getClientAddress(), p.hasCharsetFlag(), p.isAbsent(),
              p.isEncrypted());
          if (AccountRegistry.addAccount(account)) {
            bundle = new Bundle();
            bundle.putString("key_send_host_ip", p.getClientAddress());
            service.postMessage(2, bundle);
          }
          break;
        // ユーザ情報更新
        case 4:
          if (PacketHandler.updateAccount(p)) {
            // handler起動
            bundle = new Bundle();
            bundle.putString("key_send_host_ip", p.getClientAddress());
            service.postMessage(2, bundle);
          }
          break;
        // メール受信通知
        case 32:
          // An empty result means no new message, so no notification event is posted. Otherwise
          // ServiceHandler event 4 looks the key up with MessageStore.get(String).
          String msgNo = PacketHandler.handleMessage(p);
          if (TextUtils.isEmpty(msgNo) == false) {
            // handler起動
            bundle = new Bundle();
            bundle.putString("key_msg_no", msgNo);
            service.postMessage(4, bundle);
          }
          break;
        // メールコネクション切断
        case 33:
          PacketHandler.handleReceiveConfirm(p);
          break;
        // メール受信完了
        case 97:
          byte[] receiptByte = p.readUntil(new byte[] {0x00});
          // The receipt is a decimal message number, as produced by MessageStore.addMessage. Text
          // that is not a number throws, and the outer catch handles it.
          long no = Long.parseLong(new String(receiptByte, p.getCharset()));
          MailTask info = MessageStore.get(no);
          if (info != null) {
            info.removePending(p.getClientAddress());
            if (info.isDone()) {
              // The task is dropped only after every recipient has confirmed, and
              // MessageStore.remove then notifies kind 3.
              MessageStore.remove(no);
            }
          }
          break;
        // セッション要求パケットの処理
        case 114:
          DebugLog.debugLog("jin", "analyzeGetPubKey start");

          byte[] keybyte = p.readUntil(new byte[] {0x00});
          // The requested flags are parsed as hex. Each mask counts only if all its bits are set
          // and the matching key is loaded, and 0x100004 is preferred over 0x20002. For example
          // "120006" contains both masks and gives 0x100004 if the private key is loaded. A
          // sendKey of 0 is still sent, but only to a known account.
          long flags = Long.parseLong(new String(keybyte), 16);
          long sendKey = 0L;

          account = AccountRegistry.getAccount(p.getClientAddress());
          if (account != null) {
            if ((flags & 0x100004L) == 0x100004L
                && AppSettings.isPrivateKeyLoaded()) {
              sendKey = 0x100004L;
            } else if ((flags & 0x20002L) == 0x20002L
                && AppSettings.isKey1024Loaded()) {
              sendKey = 0x20002L;
            }
            MessageSender.sendPublicKey(account.getCharset(), p.getClientAddress(), sendKey);
          }
          break;
        // セッション内容パケットの処理
        case 115:
          DebugLog.debugLog("jin", "analyzeAnsPubKey start");

          // The flags are hex text up to ':', and the key text runs up to NUL or ':'. The key is
          // "exponent-modulus" in hex; for example "3-ab12" gives exponent 3 and modulus 0xab12. A
          // missing '-' throws, and the outer catch handles it.
          byte[] flagByte = p.readUntil(new byte[] {':'});
          byte[] keyByte = p.readUntil((byte) 0x00, (byte) ':');
          long flag = Long.parseLong(new String(flagByte), 16);
          String keyData = new String(keyByte);
          // receivedKey
          String[] keys = keyData.split("-");
          BigInteger exponent = new BigInteger(keys[0], 16);
          BigInteger modulus = new BigInteger(keys[1], 16);

          KeyInfo key;
          // The same preference as case 114 applies. If no mask matches, a KeyInfo with 0 and no
          // key is stored, so the account records that no usable key exists.
          if ((flag & 0x100004L) == 0x100004L
              && AppSettings.isPrivateKeyLoaded()) {
            RSAPublicKey publicKey = CryptoHelper.buildRsaPublicKey(modulus, exponent);
            key = new KeyInfo(0x100004L, publicKey);
          } else if ((flag & 0x20002L) == 0x20002L
              && AppSettings.isKey1024Loaded()) {
            RSAPublicKey publicKey = CryptoHelper.buildRsaPublicKey(modulus, exponent);
            key = new KeyInfo(0x20002L, publicKey);
          } else {
            // 送信するkeyは無い
            key = new KeyInfo(0L, null);
          }
          // Packets from hosts not in AccountRegistry are parsed and then dropped.
          account = AccountRegistry.getAccount(p.getClientAddress());
          if (account != null) {
            account.setKeyInfo(key);
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      this.packet = null;
    }
  }
}
