/*
 * Receives messages posted to the main screen and turns the message code into an ad visibility
 * change.
 */
package jp.belmetix.android.amsgr;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class AmHandler extends Handler {
	final AmActivity activity;

	AmHandler(AmActivity _activity){ this.activity = _activity;}

	@Override
	public final void handleMessage(Message msg) {
		// The message code is itself a View visibility constant, so it can be passed straight on.
		switch (msg.what) {
		case View.VISIBLE:
		case View.GONE:
			activity.setAdVisibility(msg.what);
			break;
		// Other codes, including View.INVISIBLE, are ignored.
		default:
			break;
		}
	}
}
