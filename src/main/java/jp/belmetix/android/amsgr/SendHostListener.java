/*
 * Service callback that is told of each discovered host IP and hands it to the send screen.
 */
package jp.belmetix.android.amsgr;

final class SendHostListener extends MyServiceCallbackStub {

	final SendActivity activity;

	SendHostListener(SendActivity _activity){ this.activity = _activity;}

	@Override
	public final void onNotify(String hostIp) {
		DebugLog.debugLog("oz", "addHost.hostIp:" + hostIp);
		// ハンドラ経由でホスト追加
		activity.handler.post(new AddHostRunnable(this, hostIp));
	}
}
