/*
 * Serializable node of a tree. Children are appended in order, and getChildren returns the live
 * list, so a caller's changes to it show in the node. The ready flag is separate state that
 * callers set and read.
 */
package jp.belmetix.android.amsgr;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ログツリーのノード
 * msgNoは深さ、recipientは表示名、bodyはキーを":"で連結したもの
 */
public final class MailMessage implements Serializable {

	private int msgNo;
	private String key;
	private String recipient;
	private String body;
	/**
	 * Final and created together with the node, so a node never has a null child list, even before
	 * setHeader runs.
	 */
	private final ArrayList children = new ArrayList();
	private boolean ready;

	public final void setHeader(int depth, String key, String label, String body) {
		this.msgNo = depth;
		this.key = key;
		this.recipient = label;
		this.body = body;
	}

	public final int getMsgNo() {
		return msgNo;
	}

	public final String getRecipient() {
		return recipient;
	}

	public final String getBody() {
		return body;
	}

	public final void addChild(MailMessage child) {
		children.add(child);
	}

	public final ArrayList getChildren() {
		return children;
	}

	// ノードが開いているか
	public final boolean isReady() {
		return ready;
	}

	public final void setReady(boolean ready) {
		this.ready = ready;
	}
}
