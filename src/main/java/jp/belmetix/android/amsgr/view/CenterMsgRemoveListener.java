/*
 * Confirm handler that deletes the owner's selected message from its list and reports the removal
 * to the owner's listener if one is set. It then refreshes the list and closes the owner with true
 * once the list is empty.
 */
package jp.belmetix.android.amsgr.view;

import android.content.DialogInterface;

final class CenterMsgRemoveListener implements DialogInterface.OnClickListener {

    final CenterMsgView owner;

    CenterMsgRemoveListener(CenterMsgView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The local list changes before the listener is told, using the owner's list type.
        this.owner.messages.remove(this.owner.selectedMsg);
        if (this.owner.listener != null) {
            this.owner.listener.removeMessage(this.owner.listType,
                    this.owner.selectedMsg);
        }
        this.owner.msgAdapter.notifyDataSetChanged();
        if (this.owner.messages.size() == 0) {
            this.owner.close(true);
        }
    }

}
