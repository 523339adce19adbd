/*
 * Dialog button handler that saves the edited absence lists, turns absence mode off and broadcasts
 * the changed status.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

import jp.belmetix.android.amsgr.config.AppSettings;

final class SendRejectListener implements DialogInterface.OnClickListener {
	final SendActivity activity;

	SendRejectListener(SendActivity _activity){ this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		AppSettings.saveAbsenceTitles(SendActivity.absenceView.getTitles());
		AppSettings.saveAbsenceMessages(SendActivity.absenceView.getMsgs());
		// Null title and message go with the off state; the saved lists remain for the next time
		// absence is turned on.
		AppSettings.setAbsence(false, null, null);
		MessageSender.broadcastUserInfo();
	}
}
