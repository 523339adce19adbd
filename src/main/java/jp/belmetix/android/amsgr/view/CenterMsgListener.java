package jp.belmetix.android.amsgr.view;

import jp.belmetix.android.amsgr.Task;

/**
 * Receives list changes from the center message view, each with the list type and task.
 */
public interface CenterMsgListener {

    public void openMessage(int type, Task task);

    public void removeMessage(int type, Task task);

    public void refresh();

    public void onShown();

}
