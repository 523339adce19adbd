/*
 * Receives a FileSelectorView's result; null means the picker closed without a choice.
 */
package jp.belmetix.android.amsgr.view;

import java.io.File;

public interface FileChosenListener {

    public void onFileSelected(File selectedFile);

}
