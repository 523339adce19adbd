/*
 * Sliding panel that lists the packets offered for download and lets the user pick a target
 * directory through an embedded FileSelectorView. It reports start or cancel, together with the
 * bulk checkbox state, to a DownloadResultListener. Callers fill it with showItems and slide it in
 * with show. The start and cancel buttons or back run hide, which reports the result once per
 * shown period. The chosen directory comes back through onFileSelected and is read with
 * getCurrentDir.
 */
package jp.belmetix.android.amsgr.view;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.belmetix.android.amsgr.R;
import jp.belmetix.android.amsgr.config.AppSettings;

public class DownloadSelectorView extends FrameLayout implements
        View.OnClickListener, FileChosenListener {

    private Context context;
    private DownloadResultListener listener;
    private TextView titleView;
    private ListView listView;
    private FileSelectorView dirSelector;
    private Button startButton, cancelButton;
    private Button dirPathButton;
    private ArrayList items;
    private DownloadItemAdapter adapter;
    private CheckBox bulkCheck;
    /**
     * Offset the panel slid in from. hide slides back by the same amount, and the directory picker
     * slides in from it as well.
     */
    private int slideDistance;
    /**
     * Guards show and hide, so repeated calls do nothing and the listener is told only once per
     * hide.
     */
    private boolean shown;
    /**
     * Download target, set by setDirectory, which uses external storage in place of null.
     */
    private File currentDir;

    public DownloadSelectorView(Context context) {
        this(context, null);
    }

    public DownloadSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.shown = false;
        this.items = new ArrayList();

        this.context = context;

        removeAllViewsInLayout();
        // Without XML attributes, the panel gives itself full-size layout params for a
        // LinearLayout parent.
        if (attrs == null) {
            setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.downld_selector, this, true);
        this.titleView = (TextView) findViewById(R.id.downld_title);
        this.listView = (ListView) findViewById(R.id.downld_list);
        this.bulkCheck = (CheckBox) findViewById(R.id.bulk);
        // The bulk box starts checked exactly when AppSettings.isLoaded() returns true.
        this.bulkCheck.setChecked(AppSettings.isLoaded());
        this.dirPathButton = (Button) findViewById(R.id.downld_dir_path);
        this.startButton = (Button) findViewById(R.id.downld_start);
        this.cancelButton = (Button) findViewById(R.id.downld_cancel);
        this.dirSelector = (FileSelectorView) findViewById(R.id.dir_selector);
        // The panel receives the picker's result, so picking a directory updates the download
        // target.
        this.dirSelector.setListener(this);
        this.dirPathButton.setOnClickListener(this);
        this.startButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.adapter = new DownloadItemAdapter(this, context, this.items);
        this.listView.setAdapter(this.adapter);
    }

    public final void show(int yFrom) {
        if (this.shown) {
            return;
        }
        // Slides in from yFrom pixels away to its final spot over 500 ms; show(800), for example,
        // starts 800 pixels lower.
        TranslateAnimation anim = new TranslateAnimation(0, 0, yFrom, 0);
        anim.setDuration(500);
        setVisibility(VISIBLE);
        startAnimation(anim);
        this.slideDistance = yFrom;
        this.shown = true;
    }

    private void hide(boolean downloadStart) {
        if (!this.shown) {
            return;
        }
        // The reverse slide starts before the view turns GONE, and the listener is called right
        // after. Its first argument is true only when hide comes from the start button.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
                this.slideDistance);
        anim.setDuration(500);
        startAnimation(anim);
        setVisibility(GONE);
        this.slideDistance = 0;
        this.shown = false;
        if (this.listener != null) {
            this.listener.onResult(downloadStart, this.bulkCheck.isChecked());
        }
    }

    private void setDirectory(File dir) {
        if (dir != null) {
            this.currentDir = dir;
        } else {
            // A null directory falls back to external storage, so the button still shows a path.
            this.currentDir = Environment.getExternalStorageDirectory();
        }
        this.dirPathButton.setText(this.currentDir.getPath());
    }

    public final void handleBack() {
        // While the directory picker is open, back moves it up one level. At the picker's root it
        // closes with null, which onFileSelected ignores, so the target stays unchanged. When the
        // picker is not open, back cancels the panel.
        if (this.dirSelector.getVisibility() == VISIBLE) {
            this.dirSelector.navigateUp();
        } else {
            hide(false);
        }
    }

    @Override
    public final void onFileSelected(File selectedFile) {
        if (selectedFile != null) {
            setDirectory(selectedFile);
        }
    }

    public final void showItems(File dir, ArrayList items) {
        // A null list keeps the current rows, but the adapter is still refreshed and the title and
        // directory are reset.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
        this.adapter.notifyDataSetChanged();
        this.titleView.setText(this.context
                .getString(R.string.download_selector_name));
        setDirectory(dir);
    }

    public final void setListener(DownloadResultListener listener) {
        this.listener = listener;
    }

    public final File getCurrentDir() {
        return this.currentDir;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The picker starts at external storage in directory mode whatever the current target is,
        // and slides in from the panel's own offset.
        case R.id.downld_dir_path:
            this.dirSelector.openDirectory(Environment
                    .getExternalStorageDirectory());
            this.dirSelector.show(this.slideDistance);
            break;
        case R.id.downld_start:
            hide(true);
            break;
        case R.id.downld_cancel:
            hide(false);
            break;
        }
    }
}
