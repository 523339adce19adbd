/*
 * Implementers receive the chosen node itself, together with its children and its open state.
 */
package jp.belmetix.android.amsgr;

/**
 * ログツリーのノードが選ばれた通知
 */
public interface MessageCallback {

	void onNodeSelected(MailMessage node);
}
