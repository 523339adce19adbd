/*
 * Dialog handler that removes the owner's selected item from its attached list and refreshes both
 * lists. It then updates the OK button label with the count that remains.
 */
package jp.belmetix.android.amsgr.view;

import android.content.DialogInterface;
import android.view.View;

import jp.belmetix.android.amsgr.R;

final class AttachRemoveListener implements DialogInterface.OnClickListener {

    final AttachSelectorView owner;

    AttachRemoveListener(AttachSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.attachedItems.remove(this.owner.selectedItem);
        this.owner.addAdapter.notifyDataSetChanged();
        this.owner.setAdapterIfDirty();
        String buttonText = this.owner.context
                .getString(R.string.attach_ok_name);
        // When nothing is left attached, the change button is hidden, the owner returns to browse
        // mode and the file list goes back to the browse adapter. The OK label is then shown with
        // no count.
        if (this.owner.attachedItems.size() == 0) {
            if (this.owner.changeButton.getVisibility() == View.VISIBLE) {
                this.owner.changeButton.setVisibility(View.GONE);
            }
            this.owner.resetToBrowseMode();
            this.owner.changeButton.setText(R.string.attach_delete_name);
            this.owner.fileList.setAdapter(this.owner.browseAdapter);
            this.owner.browseAdapter.notifyDataSetChanged();
        } else {
            // With two items remaining, for example, the label becomes the OK text followed by
            // "(2)".
            buttonText += "(" + this.owner.attachedItems.size() + ")";
        }
        this.owner.okButton.setText(buttonText);
    }

}
