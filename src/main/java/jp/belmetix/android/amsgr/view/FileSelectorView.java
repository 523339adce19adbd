/*
 * Sliding file and directory picker rooted at external storage. openDirectory switches to
 * directory mode and lists a folder through loadDirectory, which refills the entries list shown by
 * FileItemAdapter; show slides the picker in. Tapping a directory opens it. Tapping a file in file
 * mode, or long-pressing a directory in directory mode, stores the entry in selectedFile and asks
 * for confirmation; confirming calls hide with that entry. hide reports the chosen file to the
 * FileChosenListener, or null on cancel or on back past the root.
 */
package jp.belmetix.android.amsgr.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.belmetix.android.amsgr.DebugLog;
import jp.belmetix.android.amsgr.R;

public class FileSelectorView extends LinearLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Read once when the class loads. It is both the fallback folder and the level at which
     * navigateUp closes instead of going up.
     */
    private static final File rootDir = Environment
            .getExternalStorageDirectory();

    private Context context;
    private File currentDir;
    private TextView titleView;
    private ListView listView;
    private Button cancelButton;
    private ArrayList entries;
    private FileItemAdapter adapter;
    private int mode;
    // MODE_FILE lists files and directories, MODE_DIR lists directories only
    private static final int MODE_FILE = 1, MODE_DIR = 2;
    private boolean shown;
    private FileChosenListener listener;
    /**
     * Package-visible so the confirm handler can read it; set just before each confirm dialog is
     * shown.
     */
    File selectedFile;
    private int slideDistance;

    public FileSelectorView(Context context) {
        this(context, null);
    }

    public FileSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.shown = false;
        this.mode = MODE_FILE;
        this.entries = new ArrayList();

        this.context = context;

        removeAllViewsInLayout();
        // Built without XML attributes, the picker gives itself full-size params and a vertical
        // orientation.
        if (attrs == null) {
            setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0f));
            setOrientation(VERTICAL);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.file_selector, this, true);
        this.titleView = (TextView) findViewById(R.id.file_select_title);
        this.listView = (ListView) findViewById(R.id.file_list);
        this.cancelButton = (Button) findViewById(R.id.select_cancel);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.adapter = new FileItemAdapter(this, context, this.entries);
        this.listView.setAdapter(this.adapter);
    }

    /**
     * The title depends on the mode. The message fills file_select_msg with the selected name, so
     * selectedFile must be set before this is called. Yes hides the picker with that file; No
     * leaves it open.
     */
    private Dialog buildConfirmDialog() {
        int titleRes;
        if (this.mode == MODE_DIR) {
            titleRes = R.string.directory_select_title;
        } else {
            titleRes = R.string.file_select_title;
        }
        return new AlertDialog.Builder(this.context)
                .setTitle(titleRes)
                .setMessage(
                        String.format(
                                this.context.getString(R.string.file_select_msg),
                                this.selectedFile.getName()))
                .setPositiveButton(android.R.string.yes,
                        new FileSelectOkListener(this))
                .setNegativeButton(android.R.string.no,
                        new FileSelectNoopListener(this)).create();
    }

    private void loadDirectory(File fileToOpen) {
        // A null or missing folder falls back to the root; this includes a null parent passed in
        // from navigateUp.
        if (fileToOpen == null || !fileToOpen.exists()) {
            fileToOpen = rootDir;
        }

        this.titleView.setText(fileToOpen.getPath());
        this.currentDir = fileToOpen;

        File[] files = fileToOpen.listFiles();
        // listFiles returns null when the path is not a directory or an I/O error occurs; the
        // empty array then gives an empty list.
        if (files == null) {
            files = new File[0];
        }
        String basepath = fileToOpen.getPath();

        ArrayList fileEntries = new ArrayList(files.length);
        ArrayList dirEntries = new ArrayList(files.length);
        for (int i = 0, size = files.length; i < size; i++) {
            File file = files[i];
            // Unreadable entries are dropped. In file mode, files go to one list and directories
            // to the other. In directory mode, files match neither branch and are skipped.
            if (!file.canRead()) {
                continue;
            }
            if (this.mode == MODE_FILE && file.isFile()) {
                fileEntries.add(file);
            } else if (file.isDirectory()) {
                dirEntries.add(file);
            }
        }

        this.entries.clear();

        DebugLog.debugLog("debug", "base directory path:" + basepath);

        // Directories come first, then files in file mode, each in the order listFiles returned
        // them, with no sorting. Entries a/, b.txt, c/ are listed as a/, c/, b.txt.
        this.entries.addAll(dirEntries);
        if (this.mode == MODE_FILE) {
            this.entries.addAll(fileEntries);
        }
        this.adapter.notifyDataSetChanged();
    }

    public final void navigateUp() {
        // At the root the picker closes with null instead of going up; anywhere else it loads the
        // parent, so root/Music/Live goes to root/Music.
        if (this.currentDir.equals(rootDir)) {
            hide(null);
        } else {
            loadDirectory(this.currentDir.getParentFile());
        }
    }

    public final void show(int yFrom) {
        if (this.shown) {
            return;
        }
        // Ignored while shown. Otherwise it slides in from yFrom over 500 ms and keeps yFrom, so
        // hide slides back the same way.
        TranslateAnimation anim = new TranslateAnimation(0, 0, yFrom, 0);
        anim.setDuration(500);
        setVisibility(VISIBLE);
        startAnimation(anim);
        this.slideDistance = yFrom;
        this.shown = true;
    }

    public final void hide(File file) {
        if (!this.shown) {
            return;
        }
        // Slides back toward slideDistance as the view turns GONE, then reports the file. Because
        // of the shown guard, only the first hide of a visible picker reaches the listener.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
                this.slideDistance);
        anim.setDuration(500);
        startAnimation(anim);
        setVisibility(GONE);
        this.slideDistance = 0;
        this.shown = false;
        if (this.listener != null) {
            this.listener.onFileSelected(file);
        }
    }

    public final void setListener(FileChosenListener listener) {
        this.listener = listener;
    }

    public final void openDirectory(File dir) {
        // Directory mode is set before loading, so the listing drops files and long-press
        // selection becomes active.
        this.mode = MODE_DIR;
        loadDirectory(dir);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_cancel) {
            hide(null);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Only RelativeLayout rows react to a tap.
        if (v instanceof RelativeLayout) {
            File fileToOpen = (File) this.entries.get(position);

            // A file in file mode asks for confirmation, and a directory in either mode is opened.
            // Files never appear in directory mode, because loadDirectory skips them.
            if (this.mode == MODE_FILE && fileToOpen.isFile()) {
                this.selectedFile = fileToOpen;
                buildConfirmDialog().show();
            } else if (fileToOpen.isDirectory()) {
                loadDirectory(fileToOpen);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View v, int position,
            long id) {
        if (v instanceof RelativeLayout) {
            File fileToOpen = (File) this.entries.get(position);

            // A long press selects a directory only in directory mode and returns true to mark the
            // press handled. Every other case returns false.
            if (this.mode == MODE_DIR && fileToOpen.isDirectory()) {
                this.selectedFile = fileToOpen;
                buildConfirmDialog().show();
                return true;
            }
        }
        return false;
    }

}
