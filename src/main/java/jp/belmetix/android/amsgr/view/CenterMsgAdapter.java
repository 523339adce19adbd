/*
 * List adapter that renders each Task of a message list as one row. Each row shows the task's
 * description, its creation time and either its subject or a sealed marker.
 */
package jp.belmetix.android.amsgr.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.belmetix.android.amsgr.FormatUtils;
import jp.belmetix.android.amsgr.R;
import jp.belmetix.android.amsgr.Task;
import jp.belmetix.android.amsgr.TransferInfo;

final class CenterMsgAdapter extends ArrayAdapter {

    private static int layoutId = R.layout.center_msg_item;
    private Context context;
    private ArrayList messages;

    public CenterMsgAdapter(Context ctx, ArrayList messages) {
        super(ctx, layoutId, messages);
        this.context = ctx;
        this.messages = messages;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is; only when none is given is center_msg_item inflated,
        // with no parent attached.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, null);
        }
        // Every element of the list must be a Task; any other type fails this cast.
        Task task = (Task) this.messages.get(position);

        TextView userName = (TextView) view.findViewById(R.id.user_name);
        TextView time = (TextView) view.findViewById(R.id.time);
        TextView message = (TextView) view.findViewById(R.id.message);

        userName.setText(task.describe());
        // The creation time is passed to FormatUtils.formatDate with the pattern HH:mm, so only a
        // time of day is shown, with no date.
        time.setText(FormatUtils.formatDate(task.getCreatedAt(), "HH:mm"));
        if (task instanceof TransferInfo) {
            TransferInfo transfer = (TransferInfo) task;
            // A sealed transfer shows the localized sealed label in square brackets instead of its
            // subject. Unsealed transfers and all other tasks show the subject.
            if (transfer.isSealed()) {
                message.setText("[" + this.context.getString(R.string.sealed_name)
                        + "]");
            } else {
                message.setText(task.getSubject());
            }
        } else {
            message.setText(task.getSubject());
        }

        return view;
    }

}
