/*
 * Dialog button handler tied to a FileSelectorView. Its click does nothing, so the picker stays
 * open and the dialog closes.
 */
package jp.belmetix.android.amsgr.view;

import android.content.DialogInterface;

final class FileSelectNoopListener implements DialogInterface.OnClickListener {

    final FileSelectorView owner;

    FileSelectNoopListener(FileSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
