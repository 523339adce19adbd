/*
 * List adapter that shows File entries for the file picker as rows of name and either a formatted
 * length or "(dir)". It holds the list passed in by reference, so the picker refills that same
 * list and then calls notifyDataSetChanged.
 */
package jp.belmetix.android.amsgr.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.belmetix.android.amsgr.FormatUtils;
import jp.belmetix.android.amsgr.R;

final class FileItemAdapter extends ArrayAdapter {

    final FileSelectorView owner;
    private Context context;
    private int layoutId;
    private ArrayList files;

    public FileItemAdapter(FileSelectorView owner, Context context,
            ArrayList files) {
        super(context, R.layout.file_explorer_item, files);
        this.owner = owner;
        this.context = context;
        this.layoutId = R.layout.file_explorer_item;
        this.files = files;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Views that are not RelativeLayout are not reused; a fresh row is inflated instead.
        if (view == null || !(view instanceof RelativeLayout)) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(this.layoutId, null);
        }
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView path = (TextView) view.findViewById(R.id.path);
        // The path is hidden on every bind, so the path text set below is never visible.
        path.setVisibility(View.GONE);
        TextView size = (TextView) view.findViewById(R.id.size);
        File entry = (File) this.files.get(position);
        name.setText(entry.getName());
        path.setText(entry.getPath());
        if (entry.isFile()) {
            // A file's byte length goes through FormatUtils.formatSize, so a 2048-byte file is
            // shown as formatSize(2048). Directories and any other non-file show "(dir)".
            size.setText(FormatUtils.formatSize(entry.length()));
        } else {
            size.setText("(dir)");
        }
        return view;
    }
}
