/*
 * Static, process-wide store of messages: received TransferInfo objects keyed by an
 * "address-packetId" tag, and outgoing MailTask objects keyed by a numeric message number. Adds,
 * deletes and state changes notify one optional MessageListener with a kind code. Both maps are
 * capped by AppSettings limits: before each insert, a synchronized trim removes entries until the
 * map is below its limit. Trims remove the earliest entries first and cancel their notifications.
 * Callers read snapshot lists filtered by state, where 0 means pending and 2 means sent.
 */
package jp.belmetix.android.amsgr;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import jp.belmetix.android.amsgr.config.AppSettings;

public final class MessageStore {
  /**
   * Only one listener is held; setListener replaces it and clear() drops it. It is called
   * synchronously on whichever thread changed the store.
   */
  private static MessageListener listener = null;
  // 受信したメッセージの格納場所
  private static ConcurrentHashMap<String, TransferInfo> messagesByName =
      new ConcurrentHashMap<String, TransferInfo>();

  // 送信しようとしたメッセージの格納場所
  private static ConcurrentHashMap<Long, MailTask> messagesById =
      new ConcurrentHashMap<Long, MailTask>();

  /**
   * 新規MailTaskを追加
   *
   * @param info MailTask
   * @return 追加したMailTaskのID
   */
  public static long addMessage(final MailTask info) {
    // A null task gets -1 and no notification; set() ignores keys below 1, so -1 is never stored.
    long id;
    if (info == null) {
      id = -1L;
    } else {
      // 格納場所の掃除
      if (messagesById.size() >= AppSettings.getSendSaveNum()) {
        // If trimById finds no entry in state 2 or 0 to remove, its false result is ignored and
        // the task is still added, so the map can exceed the limit.
        trimById();
      }

      // The key is also written into the task with setMsgNo, so trimById can find the map entry
      // from the task alone.
      id = MessageSender.uniqueTimestamp();
      info.setMsgNo(id);
      messagesById.put(id, info);
      if (listener != null) {
        listener.onAdded(2);
      }
    }
    return id;
  }

  /**
   * 新規TransferInfoを追加
   *
   * @param address 送信元IPアドレス
   * @param packetId パケットID
   * @param info TransferInfo
   * @return 追加したTransferInfoのID
   */
  public static String addNamedMessage(
      final String address, final long packetId, final TransferInfo info) {
    String tag = null;
    if (info != null) {
      // 格納場所の掃除
      if (messagesByName.size() >= AppSettings.getRecvSaveNum()) {
        trimNamed();
      }

      // Two senders using the same packet ID get different keys. Repeating the same address and
      // packet ID overwrites the earlier entry.
      tag = address + "-" + packetId;
      info.setTag(tag);
      messagesByName.put(info.getTag(), info);
      if (listener != null) {
        listener.onAdded(1);
      }
    }
    return tag;
  }

  /**
   * 未送信の送信メッセージのリストを取得
   *
   * @param sort ソートするときtrue
   * @return ArrayList
   */
  public static ArrayList<MailTask> getPendingList(final boolean sort) {
    // Builds a new list on each call, so callers may change it without touching the store.
    // Iterating a ConcurrentHashMap view never throws if other threads modify it meanwhile.
    ArrayList<MailTask> list = new ArrayList<MailTask>();
    for (MailTask info : messagesById.values()) {
      if (info.getState() == 0) {
        list.add(info);
      }
    }
    if (sort && list.size() > 0) {
      // Uses MailTask's natural ordering; getSentList and trimById depend on the same ordering.
      Collections.sort(list);
    }
    return list;
  }

  /**
   * MessageStoreから受信したTransferInfoを取得
   *
   * @param key TransferInfo
   * @return TransferInfo
   */
  public static TransferInfo get(final String key) {
    // The empty check comes first because ConcurrentHashMap.get throws on a null key.
    return TextUtils.isEmpty(key) ? null : messagesByName.get(key);
  }

  /**
   * MessageStoreから送信しようとしたMailTaskを取得
   *
   * @param key MailTask
   * @return MailTask
   */
  public static MailTask get(final long key) {
    // The long is autoboxed; an unknown ID returns null.
    return messagesById.get(key);
  }

  /**
   * MessageStoreを初期化
   */
  public static void clear() {
    // Because the listener is dropped too, a UI must call setListener again after clear().
    listener = null;
    messagesByName.clear();
    messagesById.clear();
  }

  /**
   * MessageStoreにMailTaskをセット
   *
   */
  public static void set(final long key, final MailTask info) {
    // Stores or replaces without any listener call; keys below 1 are ignored.
    if (key >= 1 && info != null) {
      messagesById.put(key, info);
    }
  }

  /**
   * MessageStoreからMailTaskを削除
   *
   * @param key MailTaskのID
   */
  public static void remove(final Long key) {
    // Reports kind 3, whereas deleteMsg reports kind 2 for the same map. PacketHandlerThread calls
    // this when a sent task has no pending recipients left.
    MailTask value = messagesById.remove(key);
    if (listener != null && value != null) {
      listener.onRemoved(3);
    }
  }

  /**
   * MessageStoreのMailTaskを完了状態に変更
   *
   * @param key MailTaskのID
   * @param info MailTask
   */
  public static void markSent(final Long key, final MailTask info) {
    // Sets state 2 before storing, so getSentList sees the task as soon as onAdded(3) fires. The
    // task is put back even if it had already been removed.
    if (key >= 1 && info != null) {
      info.setState(2);
      set(key, info);
      if (listener != null) {
        listener.onAdded(3);
      }
    }
  }

  /**
   * 指定されたIDのTransferInfoを更新する
   *
   * @param key パケットID
   * @param info ダウンロード情報
   */
  public static void setNamedTransferInfo(final String key, final TransferInfo info) {
    // Only replaces an existing entry and never creates one. No listener is notified.
    if (TextUtils.isEmpty(key) || info == null || messagesByName.containsKey(key) == false) {
      return;
    }

    // Rewriting the tag keeps the tag equal to the map key; trimNamed relies on this when it
    // removes by getTag().
    info.setTag(key);
    messagesByName.put(key, info);
  }

  /**
   * リアルタイムアップデート用のリスナーを設定
   *
   * @param listener MessageListener
   */
  public static void setListener(final MessageListener listener) {
    MessageStore.listener = listener;
  }

  /**
   * Received MessagesのListを取得
   *
   * @return Received MessagesのList
   */
  public static ArrayList<TransferInfo> getNamedMessages() {
    // Always returns a sorted copy; the sort is skipped only when there is nothing to sort.
    ArrayList<TransferInfo> newList = new ArrayList<TransferInfo>();
    Collection<TransferInfo> c = messagesByName.values();
    if (c.size() > 0) {
      newList.addAll(c);
      Collections.sort(newList);
    }
    return newList;
  }

  /**
   * 送信したメールのリストを取得
   *
   * @param sort ソートするときtrue
   * @return ArrayList
   */
  public static ArrayList<MailTask> getSentList(final boolean sort) {
    ArrayList<MailTask> list = new ArrayList<MailTask>();
    for (MailTask info : messagesById.values()) {
      if (info.getState() == 2) {
        list.add(info);
      }
    }
    if (sort && list.size() > 0) {
      Collections.sort(list);
    }
    return list;
  }

  /**
   * 送信メッセージを削除
   *
   * @param key MsgNo
   * @return 削除が成功ならtrue
   */
  public static boolean deleteMsg(final long key) {
    // Returns false and sends no notification when the ID is unknown.
    MailTask value = messagesById.remove(key);
    if (listener != null && value != null) {
      listener.onRemoved(2);
    }
    return value != null;
  }

  /**
   * 指定されたIDのTransferInfoを削除する
   *
   * @param key パケットID
   * @return 削除が成功ならtrue
   */
  public static boolean deleteTransferInfo(final String key) {
    boolean successful = false;
    // A null or empty key returns false without touching the map.
    if (TextUtils.isEmpty(key) == false) {
      TransferInfo removed = messagesByName.remove(key);
      if (listener != null && removed != null) {
        listener.onRemoved(1);
      }
      successful = (removed != null);
    }
    return successful;
  }

  /**
   * MailTaskが削除できる送信メッセージかを調べる
   *
   * @param info MailTask
   * @return 削除できるMailTaskならtrue
   */
  public static boolean checkDeleteMsg(final MailTask info) {
    // A task counts as deletable only when its subject is exactly "", it has no recipients and it
    // has no attachments; a null task throws.
    return "".equals(info.getSubject()) && info.getRecipientCount() == 0
        && info.hasAttachments() == false;
  }

  /**
   * TransferInfoの数を取得
   *
   * @return TransferInfoの数
   */
  public static int getTransferInfoNum() {
    return messagesByName.size();
  }


  /**
   * 指定したMsgNoでバックグラウンドスレッドを開始
   *
   * @param msgNo MsgNo
   */
  public static void sendLater(final long msgNo) {
    // Each call starts a separate thread, so two calls with the same number run two senders.
    new MailSendThread(msgNo).start();
  }

  /**
   * 未送信の送信メッセージの数を取得
   *
   * @return 未送信の送信メッセージの数
   */
  public static int getPendingMsgCount() {
    // Counts by building the full filtered list, at the cost of one map pass.
    return getPendingList(false).size();
  }

  /**
   * 送信済みの送信メッセージの数を取得
   *
   * @return 送信済みの送信メッセージの数
   */
  public static int getSentMsgCount() {
    return getSentList(false).size();
  }

  /**
   * messagesByNameのなかを削除できるものがあればなるべく削除する
   *
   * @return 上限未満にできたらtrue
   */
  private static synchronized boolean trimNamed() {
    // Both trims are static synchronized, so they share the class lock and never run at once. The
    // size is re-checked because another thread may already have trimmed while this one waited.
    if (messagesByName.size() < AppSettings.getRecvSaveNum()) {
      // すでに上限未満なので終了
      return true;
    }

    // 受信したものを時系列順にする
    ArrayList<TransferInfo> sortedList = Collections.list(messagesByName.elements());
    // The order puts the entries to drop first, so earlier entries go before later ones.
    Collections.sort(sortedList);

    // 削除する
    int storeNum = AppSettings.getRecvSaveNum();
    // First pass removes only entries with no attachment entries. Each one's notification is
    // cancelled under getId(), the same ID ServiceHandler posts it with. The pass stops as soon as
    // the size is below the limit.
    for (TransferInfo transfer : sortedList) {
      if (transfer.hasEntries() == false) {
        messagesByName.remove(transfer.getTag());
        AppSettings.cancelNotification(transfer.getId());
        if (messagesByName.size() < storeNum) {
          return true;
        }
      }
    }

    // Second pass widens removal to any entry that is not connected, including ones that have
    // entries. Connected transfers are never removed.
    for (TransferInfo transfer : sortedList) {
      if (transfer.isConnected() == false) {
        messagesByName.remove(transfer.getTag());
        AppSettings.cancelNotification(transfer.getId());
        if (messagesByName.size() < storeNum) {
          return true;
        }
      }
    }

    // Still at or above the limit; addNamedMessage ignores this result and inserts anyway.
    return false;
  }

  /**
   * messagesByIdのなかを削除できるものがあればなるべく削除する
   *
   * @return 上限未満にできたらtrue
   */
  private static synchronized boolean trimById() {
    if (messagesById.size() < AppSettings.getSendSaveNum()) {
      // すでに上限未満なので終了
      return true;
    }

    // 送信したものを時系列順にする
    ArrayList<MailTask> sortedList = Collections.list(messagesById.elements());
    Collections.sort(sortedList);

    // 削除する
    long storeNum = AppSettings.getSendSaveNum();
    // Sent tasks (state 2) go first. Their notification ID is the message number cast to int,
    // which keeps only the low 32 bits.
    for (MailTask mailTask : sortedList) {
      if (mailTask.getState() == 2) {
        messagesById.remove(mailTask.getMsgNo());
        AppSettings.cancelNotification((int) mailTask.getMsgNo());
        if (messagesById.size() < storeNum) {
          return true;
        }
      }
    }

    // Pending tasks (state 0) go next, without cancelling a notification. Tasks in any other state
    // are kept.
    for (MailTask mailTask : sortedList) {
      if (mailTask.getState() == 0) {
        messagesById.remove(mailTask.getMsgNo());
        if (messagesById.size() < storeNum) {
          return true;
        }
      }
    }

    return false;
  }

}
