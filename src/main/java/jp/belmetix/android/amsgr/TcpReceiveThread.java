/*
 * Accept loop on TCP port 2425: each incoming connection is handed to its own TcpRequestThread.
 * close() stops the loop by closing the server socket, which makes accept throw. restart() runs
 * the same run() again on a fresh thread. The running flag shows whether a loop is currently
 * active.
 */
package jp.belmetix.android.amsgr;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

final class TcpReceiveThread extends Thread {
  final MyService service;
  private volatile boolean running = false;
  private ServerSocket serverSocket;

  TcpReceiveThread(final MyService service) {
    this.service = service;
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
    // Closing first makes the old loop's accept throw, ending that loop before the new thread
    // binds the port.
    close();
    // 一度終了したスレッドは再開できないので、新しいスレッドで受信を実行する
    new Thread(this).start();
  }

  public final void close() {
    if (serverSocket != null && serverSocket.isClosed() == false) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public final void run() {
    this.running = true;
    try {
      DebugLog.debugLog("jin", "DownloadReceiveThread start");
      // 受信ソケットを使用許可
      serverSocket = new ServerSocket(2425);
      for (;;) {
        // The request thread owns and closes the accepted socket, so this loop keeps no reference
        // to it.
        Socket recvsocket = serverSocket.accept();
        TcpRequestThread tcpThread = new TcpRequestThread(service, recvsocket);
        tcpThread.start();
      }
    } catch (BindException e) {
      // ポート使用中で受信できない
      e.printStackTrace();
    } catch (SocketException e) {
    } catch (IOException e) {
      // TODO 仕方ないのでエラーを表示。
      e.printStackTrace();
    } finally {
      // Runs for a bind failure, a close by close(), or an I/O error. In every case the socket is
      // released and running is cleared, so restart() can bind again.
      if (serverSocket != null) {
        try {
          serverSocket.close();
        } catch (IOException e) {
          // TODO 仕方ないのでエラーを表示。
          e.printStackTrace();
        }
        serverSocket = null;
        DebugLog.debugLog("jin", "DownloadReceiveThread end");
      }
      this.running = false;
    }
  }
}
