/*
 * Starts absence mode with the absence view's current choice. The edited title and message lists
 * are saved, absence is switched on with the selected title and message, and the new user state is
 * broadcast to other hosts.
 */
package jp.belmetix.android.amsgr;

import android.content.DialogInterface;

import jp.belmetix.android.amsgr.config.AppSettings;

final class SaveClickListener implements DialogInterface.OnClickListener {
	final CenterActivity activity;

	SaveClickListener(CenterActivity _activity){ this.activity = _activity;}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		AppSettings.saveAbsenceTitles(CenterActivity.absenceView.getTitles());
		AppSettings.saveAbsenceMessages(CenterActivity.absenceView.getMsgs());
		AppSettings.setAbsence(true, CenterActivity.absenceView.getTitle(), CenterActivity.absenceView.getMsg());
		MessageSender.broadcastUserInfo();
	}
}
