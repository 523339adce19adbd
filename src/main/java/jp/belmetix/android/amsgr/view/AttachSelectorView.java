/*
 * A sliding panel that lets the user browse external storage and pick files or directories to
 * attach, or review and remove items already on that list. Two modes share one ListView: browse
 * mode shows currentItems for currentDir through browseAdapter, and add mode shows attachedItems
 * through addAdapter, with the change button toggling them. Row taps open confirmation dialogs
 * whose listener classes receive this view and act on selectedItem and the package-visible lists.
 * addAdapter exists only after setAttachedItems has run, and hiding calls the Reloadable listener
 * so the owner can reread the attached list.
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

import jp.belmetix.android.amsgr.Attachment;
import jp.belmetix.android.amsgr.DebugLog;
import jp.belmetix.android.amsgr.R;
import jp.belmetix.android.amsgr.config.AppSettings;

public class AttachSelectorView extends LinearLayout implements View.OnClickListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
  /**
   * Read once for the class; it is both the starting directory and the point where goBackOrHide
   * stops moving up and hides instead.
   */
  private static final File storageRoot = Environment.getExternalStorageDirectory();
  private File currentDir;

  Context context;
  /**
   * Holds BROWSE_MODE or ADD_MODE and decides which list a row index refers to in the click
   * handlers.
   */
  int mode = BROWSE_MODE;
  /**
   * Rows of the directory being browsed: directories first, then files.
   */
  private ArrayList currentItems = new ArrayList();
  /**
   * Replaced by the list passed to setAttachedItems, so the caller and this view then share one
   * list object.
   */
  ArrayList attachedItems = new ArrayList();
  private Reloadable listener;

  private TextView pathView;
  ListView fileList;
  Button okButton;
  Button changeButton;
  ExplorerItemAdapter browseAdapter;
  ExplorerItemAdapter addAdapter;

  /**
   * Starting offset of the last show, reused as the end point of the hide animation.
   */
  private int slideOffset;
  private boolean visible = false;

  Attachment selectedItem;

  static final int BROWSE_MODE = 0x0001;
  private static final int ADD_MODE = 0x0002;

  public AttachSelectorView(final Context context) {
    this(context, null);
  }

  public AttachSelectorView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    this.removeAllViewsInLayout();

    // If this view is constructed in code
    if (attrs == null) {
      // Layout parameters and vertical orientation are set only for instances built in code;
      // inflation from XML supplies its own.
      this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.FILL_PARENT, 0f));
      this.setOrientation(LinearLayout.VERTICAL);
    }

    final LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.attach_selector, this, true);

    pathView = (TextView) findViewById(R.id.directory_path);
    fileList = (ListView) findViewById(R.id.file_list);
    okButton = (Button) findViewById(R.id.attach_ok);
    changeButton = (Button) findViewById(R.id.attach_change);

    fileList.setOnItemClickListener(this);
    fileList.setOnItemLongClickListener(this);

    okButton.setOnClickListener(this);
    changeButton.setOnClickListener(this);

    // The browse adapter and the first listing of the storage root are set up only when
    // prepareDataDirectory returns true.
    if (AppSettings.prepareDataDirectory()) {
      browseAdapter = new ExplorerItemAdapter(this, context, currentItems, BROWSE_MODE);
      fileList.setAdapter(browseAdapter);
      listDirectory(storageRoot);
    }
  }

  /**
   * Lists the readable directories and then the readable files of the specified
   * directory. Falls back to the storage root if the directory does not exist.
   *
   * @param newDir Directory for listing items
   */
  private void listDirectory(File newDir) {
    // A directory that no longer exists sends browsing back to the storage root.
    if (!newDir.exists()) {
      newDir = storageRoot;
    }

    currentDir = newDir;
    final String path = newDir.getPath();
    File[] rawArray = newDir.listFiles();
    // listFiles gives null when the path cannot be listed, and that is handled as an empty
    // directory.
    if (rawArray == null) {
      rawArray = new File[0];
    }

    final ArrayList files = new ArrayList(rawArray.length);
    final ArrayList directories = new ArrayList(rawArray.length);

    // Unreadable entries are skipped; directories are recorded with size 0 and false, files with
    // their length and true.
    for (final File file : rawArray) {
      if (file.canRead()) {
        if (file.isFile()) {
          final Attachment attach = new Attachment(file.getName(), file.length(),
              path, file.lastModified(), true);
          files.add(attach);
        } else if (file.isDirectory()) {
          final Attachment attach = new Attachment(file.getName(), 0L, path,
              file.lastModified(), false);
          directories.add(attach);
        }
      }
    }

    // The list is cleared and refilled rather than replaced, because browseAdapter was built on
    // this same list object.
    currentItems.clear();
    DebugLog.debugLog("dev", "base directory path:" + path);
    currentItems.addAll(directories);
    currentItems.addAll(files);
    pathView.setText(path + "/");

    // Refresh display
    browseAdapter.notifyDataSetChanged();
  }

  /**
   * Switches between browsing the storage and listing the attached items.
   */
  private void setMode(final int mode) {
    // Swapping the adapter changes which list the indexes in onItemClick refer to, and the change
    // button label changes with it.
    if (mode == BROWSE_MODE) {
      this.mode = BROWSE_MODE;
      changeButton.setText(R.string.attach_delete_name);
      fileList.setAdapter(browseAdapter);
      browseAdapter.notifyDataSetChanged();
    } else if (mode == ADD_MODE) {
      this.mode = ADD_MODE;
      changeButton.setText(R.string.attach_add_name);
      fileList.setAdapter(addAdapter);
      addAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Shows the changed attached list when it is the list in use.
   */
  final void setAdapterIfDirty() {
    // Setting the adapter again makes the ListView rebuild its rows from attachedItems.
    if (mode == ADD_MODE) {
      fileList.setAdapter(addAdapter);
    }
  }

  /**
   * Returns to browse mode once nothing is left to list in the attached list.
   */
  final void resetToBrowseMode() {
    // Only the field changes; the ListView adapter and button label stay as they are until setMode
    // runs.
    if (mode != BROWSE_MODE) {
      mode = BROWSE_MODE;
    }
  }

  private Dialog createAddDialog() {
    return (new AlertDialog.Builder(context)).setTitle(R.string.dlg_add_title)
        .setMessage(String.format(context.getString(R.string.dlg_add_msg),
            selectedItem.getFileName()))
        .setPositiveButton(android.R.string.yes, new AttachOkListener(this))
        .setNegativeButton(android.R.string.no, new AttachNeutralListener(this)).create();
  }

  /**
   * While browsing below the root of storage, moves up to the parent directory.
   * Otherwise, hides this panel.
   */
  public final void goBackOrHide() {
    // In add mode or at the storage root the back action hides the panel; otherwise it lists the
    // parent, e.g. from a DCIM folder under the root it lists the root.
    if (mode == BROWSE_MODE && !(currentDir.equals(storageRoot))) {
      listDirectory(currentDir.getParentFile());
      return;
    }
    hide();
  }

  /**
   * Hides this panel.
   */
  private void hide() {
    // The view is set GONE as soon as the animation starts; resetting slideOffset and calling
    // reload lets the owner read the updated attached list.
    if (visible) {
      final TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, 0,
          slideOffset);
      hideAnimation.setDuration(500);
      startAnimation(hideAnimation);
      setVisibility(GONE);

      slideOffset = 0;
      visible = false;
      if (listener != null) {
        listener.reload();
      }
    }
  }

  /**
   * Shows this panel.
   *
   * @param offset Control value for rendering animation
   */
  public final void show(final int offset) {
    if (!visible) {
      // The change button is offered only when something is already attached; either way the panel
      // opens in browse mode.
      if (attachedItems.size() > 0) {
        changeButton.setVisibility(VISIBLE);
        setMode(BROWSE_MODE);
      } else {
        changeButton.setVisibility(GONE);
        setMode(BROWSE_MODE);
      }

      // Moves along the Y axis from offset to 0, the panel's laid-out position; hide reverses this
      // with the same offset.
      final TranslateAnimation slide = new TranslateAnimation(0, 0, offset, 0);
      slide.setDuration(500);
      setVisibility(VISIBLE);
      startAnimation(slide);

      slideOffset = offset;
      visible = true;
    }
  }

  /**
   * Sets information of which items will be appended afterword.
   * If null is set, the stored list is kept.
   *
   * @param items List of items will be attached to the current mail data
   */
  public final void setAttachedItems(final ArrayList items) {
    if (items != null) {
      attachedItems = items;
    }
    // A fresh addAdapter is built on every call over the list now held, even when items was null.
    addAdapter = new ExplorerItemAdapter(this, context, attachedItems, ADD_MODE);

    // With three attached items, for example, the OK button shows its label followed by "(3)".
    okButton.setText(context.getString(R.string.attach_ok_name) + "("
        + attachedItems.size() + ")");
    // Each call restarts browsing at the storage root.
    listDirectory(storageRoot);
  }

  public final void setSelectionListener(final Reloadable listener) {
    this.listener = listener;
  }

  /**
   * Fetches list of items selected by a user.
   *
   * @return List of items will be attached to the current mail data
   */
  public final ArrayList getAttachedItems() {
    return attachedItems;
  }

  // ====================================================================
  // == Interface implementations

  @Override
  public void onClick(final View view) {
    switch (view.getId()) {
      // OK only hides the panel, which in turn calls the listener's reload.
      case R.id.attach_ok:
        hide();
        break;
      case R.id.attach_change:
        if (mode == BROWSE_MODE) {
          setMode(ADD_MODE);
        } else {
          setMode(BROWSE_MODE);
        }
        break;
    }
  }

  @Override
  public void onItemClick(final AdapterView adapterView, final View v, final int index,
      final long id) {
    // Only RelativeLayout rows react; taps on any other view are ignored.
    if (v instanceof RelativeLayout) {
      // The mode decides which list the index is read from: currentItems when browsing,
      // attachedItems when reviewing, where a tap asks to remove the item.
      if (mode == BROWSE_MODE) {
        // The item has been selected
        final Attachment item = (Attachment) currentItems.get(index);
        // A file asks to be added, an entry named ".." lists the parent of its directory, and any
        // other directory is opened, e.g. directory /a and name b lists /a/b.
        if (item.isFile()) {
          selectedItem = item;
          createAddDialog().show();
        } else if (("..").equals(item.getFileName())) {
          // If the item is the parent directory entry
          listDirectory((new File(item.getDir())).getParentFile());
        } else {
          // If the item is directory
          listDirectory(new File(item.getDir() + "/" + item.getFileName()));
        }
      } else if (mode == ADD_MODE) {
        // The item has been selected
        selectedItem = (Attachment) attachedItems.get(index);
        (new AlertDialog.Builder(context)).setTitle(R.string.dlg_delete_title)
            .setMessage(String.format(context.getString(R.string.dlg_delete_msg),
                selectedItem.getFileName()))
            .setPositiveButton(android.R.string.yes, new AttachRemoveListener(this))
            .setNegativeButton(android.R.string.no, new AttachDeclineListener(this))
            .create().show();
      }
    }
  }

  @Override
  public boolean onItemLongClick(final AdapterView adapterView, final View v,
      final int index, final long id) {
    if (v instanceof RelativeLayout) {
      if (mode == BROWSE_MODE) {
        // The item has been selected
        final Attachment item = (Attachment) currentItems.get(index);
        // A long press on a directory offers it for adding through the same dialog; long presses
        // on files do nothing.
        if (!item.isFile()) {
          selectedItem = item;
          createAddDialog().show();
        }
      }
    }
    // Returning true consumes the long press, so onItemClick is not also called for it.
    return true;
  }
}
