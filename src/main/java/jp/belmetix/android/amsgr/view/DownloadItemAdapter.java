/*
 * List adapter for the download selector that shows each PacketInfo as a row with its file name
 * and either a formatted size or "(dir)". It reuses the file_explorer_item layout of the file
 * pickers, with the path column hidden.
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

import jp.belmetix.android.amsgr.FormatUtils;
import jp.belmetix.android.amsgr.PacketInfo;
import jp.belmetix.android.amsgr.R;

final class DownloadItemAdapter extends ArrayAdapter {

    final DownloadSelectorView owner;
    private Context context;
    private int layoutId;
    private ArrayList items;

    public DownloadItemAdapter(DownloadSelectorView owner, Context context,
            ArrayList items) {
        super(context, R.layout.file_explorer_item, items);
        this.owner = owner;
        this.context = context;
        this.layoutId = R.layout.file_explorer_item;
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view that is not a RelativeLayout is not filled in here; a fresh
        // file_explorer_item row is inflated in its place.
        if (view == null || !(view instanceof RelativeLayout)) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(this.layoutId, null);
        }
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView path = (TextView) view.findViewById(R.id.path);
        // The path is hidden on every bind, because packet rows carry no path.
        path.setVisibility(View.GONE);
        TextView size = (TextView) view.findViewById(R.id.size);
        // Each element must be a PacketInfo; any other type fails this cast.
        PacketInfo entry = (PacketInfo) this.items.get(position);
        // The row name is getFileName; no path text is set.
        name.setText(entry.getFileName());
        // Only a file shows getFileSize as a size; any other value shows "(dir)".
        if (entry.isFile()) {
            size.setText(FormatUtils.formatSize(entry.getFileSize()));
        } else {
            size.setText("(dir)");
        }
        return view;
    }
}
