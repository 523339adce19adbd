/*
 * Ends absence mode when its dialog button is pressed. The title and message lists edited in the
 * absence view are saved first. Absence is then switched off with no title or message, and the
 * changed user state is broadcast to other hosts.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

import jp.belmetix.android.amsgr.config.AppSettings;

final class EndAbsenceClickListener implements DialogInterface.OnClickListener {
	final CenterActivity activity;

	EndAbsenceClickListener(CenterActivity _activity){ this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		AppSettings.saveAbsenceTitles(CenterActivity.absenceView.getTitles());
		AppSettings.saveAbsenceMessages(CenterActivity.absenceView.getMsgs());
		AppSettings.setAbsence(false, null, null);
		MessageSender.broadcastUserInfo();
	}
}
