package jp.belmetix.android.amsgr.view;

import jp.belmetix.android.amsgr.Task;

/**
 * Receives list changes from the center message view, each with the row position and task.
 */
public interface CenterMsgListener {

    public void insertMessage(int position, Task task);

    public void removeMessage(int position, Task task);

    public void refresh();

    public void clearAll();

}
