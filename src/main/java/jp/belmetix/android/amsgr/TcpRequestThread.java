/*
 * Handles one accepted TCP connection: it reads a Packet from the socket, passes kinds 96 and 98
 * to PacketHandler.handleFileRequest with that kind, and always closes the socket afterwards.
 * Errors are swallowed.
 */
package jp.belmetix.android.amsgr;

import java.net.Socket;

final class TcpRequestThread extends Thread {
  final MyService service;
  private Socket socket;

  public TcpRequestThread(final MyService service, final Socket socket) {
    this.service = service;
    this.socket = socket;
  }

  @Override
  public final void run() {
    try {
      Packet p = PacketHandler.readFromSocket(socket);
      // Any other kind is dropped without a response.
      switch (p.getKind()) {
        case 96:
          PacketHandler.handleFileRequest(p, socket, 96L);
          break;
        case 98:
          PacketHandler.handleFileRequest(p, socket, 98L);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      // ネットワーク上またはファイルアクセス時の問題はリクエストスレッド内で無視
    } finally {
      try {
        // Runs even after a failure, so no accepted socket is left open.
        socket.close();
      } catch (Exception e) {
        // ソケットの閉じ忘れさえなければ問題ない
      }
      this.socket = null;
    }
  }
}
