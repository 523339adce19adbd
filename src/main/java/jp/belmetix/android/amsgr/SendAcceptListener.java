/*
 * Dialog button handler that turns absence mode on with the title and message chosen in the shared
 * absence view.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

import jp.belmetix.android.amsgr.config.AppSettings;

final class SendAcceptListener implements DialogInterface.OnClickListener {
	final SendActivity activity;

	SendAcceptListener(SendActivity _activity){ this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Both edited lists are saved first, then the selected entry is applied, and the new
		// status is broadcast to the other hosts last.
		AppSettings.saveAbsenceTitles(SendActivity.absenceView.getTitles());
		AppSettings.saveAbsenceMessages(SendActivity.absenceView.getMsgs());
		AppSettings.setAbsence(true, SendActivity.absenceView.getTitle(), SendActivity.absenceView.getMsg());
		MessageSender.broadcastUserInfo();
	}
}
