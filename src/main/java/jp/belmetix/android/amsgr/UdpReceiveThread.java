/*
 * Receive loop on UDP port 2425. It binds the shared MyService.socket, broadcasts this device's
 * user info, then receives datagrams forever, starting a PacketHandlerThread for each.
 * closeSocket() ends the loop by closing the socket, which makes receive throw, and restart()
 * reruns the loop on a fresh thread.
 */
package jp.belmetix.android.amsgr;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

final class UdpReceiveThread extends Thread {
  final MyService service;
  private volatile boolean running = false;
  /**
   * Datagrams longer than 10240 bytes are truncated by DatagramSocket.receive.
   */
  private final int packetSize = 10240;

  UdpReceiveThread(final MyService service) {
    this.service = service;
  }

  /**
   * 受信ソケットを閉じる
   */
  public static void closeSocket() {
    // Closing makes the blocked receive throw SocketException, which run() treats as a normal
    // stop.
    if (MyService.socket != null && MyService.socket.isClosed() == false) {
      MyService.socket.close();
    }
  }

  /**
   * 受信スレッド実行中ならtrue
   *
   * @return boolean
   */
  public final boolean isRunning() {
    return this.running;
  }

  /**
   * 受信スレッド再始動
   */
  public final void restart() {
    UdpReceiveThread.closeSocket();
    // 一度終了したスレッドは再開できないので、新しいスレッドで受信を実行する
    new Thread(this).start();
  }

  @Override
  public final void run() {
    this.running = true;
    DatagramPacket packet;
    try {
      // Receiveソケットを使用許可
      MyService.socket = new DatagramSocket(2425);

      // 自端末の情報をブロードキャスト
      MessageSender.sendUserInfo(null);

      // メインの受信ループ
      while (true) {
        // A new buffer for each datagram is required because the handler thread still reads the
        // previous one while the loop receives the next.
        byte[] buf = new byte[packetSize];
        packet = new DatagramPacket(buf, buf.length);
        MyService.socket.receive(packet); // データを受信
        new PacketHandlerThread(service, packet).start(); // スレッドを起動してデータを処理
      }
    } catch (BindException e) {
      // ポート使用中で受信できない
      e.printStackTrace();
    } catch (SocketException e) {
      // ソケット受信停止時にこの例外が起こるので無視
    } catch (IOException e) {
      // TODO 仕方ないのでエラーを表示。
      e.printStackTrace();
    } finally {
      // 問題があろうがなかろうが、確実にソケットを閉じます
      if (MyService.socket != null) {
        // Runs on every exit path and nulls the static field, so closeSocket() becomes a no-op
        // until the next run binds again.
        MyService.socket.disconnect();
        MyService.socket.close();
        MyService.socket = null;
        DebugLog.debugLog("jin", "receiveSocket.receive end");
      }
      this.running = false;
    }
  }
}
