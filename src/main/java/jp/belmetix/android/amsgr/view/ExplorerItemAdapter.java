/*
 * List adapter that renders Attachment entries for the attach selector as rows of name, directory
 * and size, using the file_explorer_item layout. Its mode is fixed at construction and decides
 * whether the directory column is shown.
 */
package jp.belmetix.android.amsgr.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.belmetix.android.amsgr.Attachment;
import jp.belmetix.android.amsgr.R;
import jp.belmetix.android.amsgr.FormatUtils;

final class ExplorerItemAdapter extends ArrayAdapter {

    final AttachSelectorView owner;

    private Context context;
    private ArrayList items;
    private int layoutId;
    /**
     * Compared with AttachSelectorView.BROWSE_MODE on every bind; any other value shows the path
     * column.
     */
    private int mode;

    public ExplorerItemAdapter(AttachSelectorView owner, Context ctx,
            ArrayList objects, int mode) {
        super(ctx, R.layout.file_explorer_item, objects);
        this.owner = owner;
        this.context = ctx;
        this.layoutId = R.layout.file_explorer_item;
        this.items = objects;
        this.mode = mode;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view of another type is replaced by a freshly inflated row.
        if (view == null || !(view instanceof RelativeLayout)) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(this.layoutId, null);
        }
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView path = (TextView) view.findViewById(R.id.path);
        // browse mode hides the path column
        if (this.mode == AttachSelectorView.BROWSE_MODE) {
            path.setVisibility(View.GONE);
        } else {
            path.setVisibility(View.VISIBLE);
        }
        TextView size = (TextView) view.findViewById(R.id.size);
        // Each element must be an Attachment; any other type fails this cast.
        Attachment entry = (Attachment) this.items.get(position);
        name.setText(entry.getFileName());
        // The directory text is set even in browse mode, where its column is hidden.
        path.setText(entry.getDir());
        // Files show getLength formatted as a size; all others show "(dir)".
        if (entry.isFile()) {
            size.setText(FormatUtils.formatSize(entry.getLength()));
        } else {
            size.setText("(dir)");
        }
        return view;
    }
}
