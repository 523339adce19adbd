/*
 * Dialog button handler tied to an AttachSelectorView. Its click does nothing, so pressing the
 * button only closes the dialog.
 */
package jp.belmetix.android.amsgr.view;

import android.content.DialogInterface;

final class AttachDeclineListener implements DialogInterface.OnClickListener {

    final AttachSelectorView owner;

    AttachDeclineListener(AttachSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
