package jp.belmetix.android.amsgr;

/**
 * 中央画面のリストに並ぶメッセージ(受信したTransferInfo、送信するMailTask)
 * 作成日時順に並べる
 */
public interface Task extends Comparable {

	/** 一覧の名前欄("From:"または"To:") */
	String describe();

	/** 本文 */
	String getSubject();

	/** 作成日時 */
	long getCreatedAt();
}
