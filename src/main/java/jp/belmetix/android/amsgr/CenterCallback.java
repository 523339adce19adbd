/*
 * Both the added and the removed notification forward the kind number unchanged. CenterHandler
 * therefore refreshes the same counter for that kind either way.
 */
package jp.belmetix.android.amsgr;

/**
 * MessageStoreの変更通知、通信スレッドから届くのでUIスレッドのハンドラへ渡す
 */
final class CenterCallback implements MessageListener {
	final CenterActivity activity;

	CenterCallback(CenterActivity _activity){ this.activity = _activity;}

	@Override
	public final void onAdded(final int kind) {
		activity.centerHandler.sendEmptyMessage(kind);
	}

	@Override
	public final void onRemoved(final int kind) {
		activity.centerHandler.sendEmptyMessage(kind);
	}
}
