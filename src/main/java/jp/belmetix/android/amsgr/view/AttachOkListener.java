/*
 * Confirm handler that adds the owner's selected item to its attached list and refreshes the
 * owner's list. It then relabels the OK button with the new count, so the third item gives the
 * label text followed by "(3)".
 */
package jp.belmetix.android.amsgr.view;

import android.content.DialogInterface;
import android.view.View;

import jp.belmetix.android.amsgr.R;

final class AttachOkListener implements DialogInterface.OnClickListener {

    final AttachSelectorView owner;

    AttachOkListener(AttachSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.attachedItems.add(this.owner.selectedItem);
        this.owner.setAdapterIfDirty();
        this.owner.okButton.setText(this.owner.context
                .getString(R.string.attach_ok_name) + "("
                + this.owner.attachedItems.size() + ")");
        // The first attachment makes the hidden change button visible and labels it for deletion;
        // later attachments leave the button as it is.
        if (this.owner.changeButton.getVisibility() == View.GONE) {
            this.owner.changeButton.setText(R.string.attach_delete_name);
            this.owner.changeButton.setVisibility(View.VISIBLE);
        }
    }

}
