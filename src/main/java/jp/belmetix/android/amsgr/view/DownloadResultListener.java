/*
 * Callback that receives whether the download was started and whether the bulk box was checked.
 */
package jp.belmetix.android.amsgr.view;

public interface DownloadResultListener {

    public void onResult(boolean okPressed, boolean bulkChecked);

}
