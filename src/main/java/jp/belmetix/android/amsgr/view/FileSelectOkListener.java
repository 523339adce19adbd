/*
 * Confirm handler that closes the owning picker and passes its selectedFile, which was set before
 * the dialog was shown, on to the picker's listener.
 */
package jp.belmetix.android.amsgr.view;

import android.content.DialogInterface;

final class FileSelectOkListener implements DialogInterface.OnClickListener {

    final FileSelectorView owner;

    FileSelectOkListener(FileSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.hide(this.owner.selectedFile);
    }

}
