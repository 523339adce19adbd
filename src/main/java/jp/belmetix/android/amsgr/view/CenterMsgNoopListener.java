/*
 * Dialog button handler tied to a CenterMsgView. Its click does nothing, so pressing the button
 * only closes the dialog.
 */
package jp.belmetix.android.amsgr.view;

import android.content.DialogInterface;

final class CenterMsgNoopListener implements DialogInterface.OnClickListener {

    final CenterMsgView owner;

    CenterMsgNoopListener(CenterMsgView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
