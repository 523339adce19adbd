/*
 * Handler that turns service events into client output on its looper thread. Event 2 carries a
 * host IP and broadcasts it to every registered MyServiceCallback. Event 4 carries a received
 * message key: the handler looks the message up in MessageStore and posts a status-bar
 * notification that opens CenterActivity for that message. Other event codes are ignored.
 */
package jp.belmetix.android.amsgr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;

final class ServiceHandler extends Handler {
  final MyService service;

  ServiceHandler(final MyService service) {
    this.service = service;
  }

  @Override
  public final void handleMessage(Message msg) {
    int n;

    switch (msg.what) {
      // ホスト追加通知
      case 2:
        DebugLog.debugLog("jin", "Handler.KEY_ADD_HOST start");

        String hostIp = msg.getData().getString("key_send_host_ip");

        // beginBroadcast must be balanced by finishBroadcast before another broadcast starts; this
        // holds because the handler runs events one at a time.
        n = service.callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
          try {
            ((MyServiceCallback) service.callbacks.getBroadcastItem(i)).onNotify(hostIp);
          } catch (RemoteException e) {
            // The RemoteCallbackList will take care of removing
            // the dead object for us.
          }
        }
        service.callbacks.finishBroadcast();
        break;

      // メール受信通知
      case 4:
        DebugLog.debugLog("jin", "Handler.KEY_MSG_SEND start");

        String msgNo = msg.getData().getString("key_msg_no");
        // Assumes the entry posted by PacketHandlerThread is still in MessageStore when this runs.
        TransferInfo info = MessageStore.get(msgNo);
        // 通知の初期化
        String format = service.getString(R.string.intent_content_title);
        String contentTitle = String.format(format, info.getSender());
        String contentText = "";
        // Sealed messages show only the bracketed sealed label and never their short title.
        if (info.isSealed()) {
          contentText = "[" + service.getString(R.string.sealed_name) + "]";
        } else {
          contentText = info.getShortTitle();
        }
        Intent notificationIntent = new Intent(service.appContext, CenterActivity.class);
        notificationIntent.putExtra("key_next_request", 2);
        notificationIntent.putExtra("key_msg_no", msgNo);
        // The request code is info.getId(), and FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with that code, so the extras always point at the newest message.
        // CenterActivity receives request 2 and the message key.
        PendingIntent contentIntent = PendingIntent.getActivity(
            service.appContext, info.getId(), notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        String newMessage = service.getString(R.string.intent_notify_msg);
        Notification notification = new Notification(
            R.drawable.icon, newMessage, System.currentTimeMillis());
        notification.setLatestEventInfo(
            service.appContext, contentTitle, contentText, contentIntent);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
            service.appContext);
        // Vibration is on when the preference has never been set.
        if (sharedPref.getBoolean(service.getString(R.string.pref_recv_vibrate), true)) {
          notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // The notification clears itself when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // notification 起動
        NotificationManager notificationManager =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is the same one MessageStore.trimNamed cancels when it evicts the message.
        notificationManager.notify(info.getId(), notification);
        break;
      default:
        break;
    }
  }
}
