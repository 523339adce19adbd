/*
 * Callback that MessageStore calls right after an entry is added or removed, passing a kind code
 * so the listener can refresh the matching list.
 */
package jp.belmetix.android.amsgr;

public interface MessageListener {

  /**
   * MessageStoreに要素が追加された通知
   *
   * @param kind 受信メッセージなら1、未送信の送信メッセージなら2、送信済みの送信メッセージなら3
   */
  void onAdded(final int kind);

  /**
   * MessageStoreの要素が削除された通知
   *
   * @param kind 受信メッセージなら1、送信メッセージなら2または3
   */
  void onRemoved(final int kind);
}
