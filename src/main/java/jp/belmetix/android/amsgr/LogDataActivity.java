/*
 * Log viewer that lists log entries as a tree on one side and shows the search results for the
 * picked node on the other. The tree comes from LogDatabase grouped by date (sortIndex 0) or by
 * user (sortIndex 1). Picking a node splits its body on ':' into key parts, which both fill the
 * search label and query the matching rows. Tapping a result shows its full text in logMsg, and a
 * long press on that text offers a resend dialog. The tree, the picked node, the sort order and
 * the text panel are saved and restored across recreation.
 */
package jp.belmetix.android.amsgr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

// ログの閲覧
public class LogDataActivity extends AmActivity implements OnClickListener,
          OnLongClickListener, OnItemClickListener, MessageCallback {
  public static final String TAG = LogDataActivity.class.getSimpleName();
  
  private ListView resultList;
  private TextView searchText;
  private DateTreeView dateTree;
  TextView logMsg;
  
  /**
   * Indexes sortCondNames and selects the tree builder and query: 0 is by date, 1 is by user.
   */
  int sortIndex;
  private String[] sortCondNames;
  
  private ArrayList treeList;
  private MailMessage lastNode;
  private boolean restoring;

  final void reloadTree() {
    if (sortIndex == 0) {
      treeList = LogDatabase.buildDateTree();
      // The date tree opens down its last branch; the user tree shows only its top level.
      DateTreeView.populateTree(dateTree, treeList, true);
    } else if (sortIndex == 1) {
      treeList = LogDatabase.buildUserTree();
      DateTreeView.populateTree(dateTree, treeList, false);
    }
    lastNode = null; /* ログツリーをリロードしたので最後のノードは削除 */
    updateSearchText();
  }

  // 選択ノードのキーを検索文字列に加える
  private void updateSearchText() {
    // The date order joins key parts as a/b/c,d and the user order as a,b/c/d. Example: key parts
    // x, y and z in date order give "<name>: x/y/z".
    String searchString = sortCondNames[sortIndex] + ": ";

    if (lastNode != null) {
      String[] keyParts;
      keyParts = lastNode.getBody().split(":"); /* BODYにキーが入っている */
      if (sortIndex == 0) {
        int keyPartCount = keyParts.length;
        if (keyPartCount > 0) {
          searchString += keyParts[0];
        }
        if (keyPartCount > 1) {
          searchString += "/" + keyParts[1];
        }
        if (keyPartCount > 2) {
          searchString += "/" + keyParts[2];
        }
        if (keyPartCount > 3) {
          searchString += "," + keyParts[3];
        }
      } else if (sortIndex == 1) {
        int keyPartCount = keyParts.length;
        if (keyPartCount > 0) {
          searchString += keyParts[0];
        }
        if (keyPartCount > 1) {
          searchString += "," + keyParts[1];
        }
        if (keyPartCount > 2) {
          searchString += "/" + keyParts[2];
        }
        if (keyPartCount > 3) {
          searchString += "/" + keyParts[3];
        }
      }
    }
    searchText.setText(searchString);
  }

  @Override
  public final void onNodeSelected(MailMessage node) {
    if (node != null) {
      lastNode = node;
      // msgNo holds the node's depth. Depth-0 nodes change only the label. Deeper nodes query with
      // key parts up to index depth, blanking the rest: depth 2 passes parts 0, 1 and 2 and an
      // empty string. The body needs at least depth+1 parts.
      int depth = node.getMsgNo();
      if (depth > 0) {
        String[] keyParts;
        keyParts = node.getBody().split(":"); /* BODYにキーが入っている */
        // The old cursor is closed before the new adapter replaces it, so switching nodes does not
        // leave cursors open.
        closeResultCursor(); /* 前の検索結果のカーソルを閉じる */
        if (sortIndex == 0) {
          Cursor cursor = LogDatabase.queryByDate(
              keyParts[0], depth > 0 ? keyParts[1] : "", depth > 1 ? keyParts[2] : "", depth > 2 ? keyParts[3] : "");
          resultList.setAdapter(new LogCursorAdapter(this, this, cursor));
        } else if (sortIndex == 1) {
          Cursor cursor = LogDatabase.queryByUser(
              keyParts[0], depth > 0 ? keyParts[1] : "", depth > 1 ? keyParts[2] : "", depth > 2 ? keyParts[3] : "");
          resultList.setAdapter(new LogCursorAdapter(this, this, cursor));
        }
      }
      updateSearchText();
    }
  }

  // 検索結果リストのカーソルを閉じる
  private void closeResultCursor() {
    CursorAdapter adapter = (CursorAdapter) resultList.getAdapter();
    if (adapter != null) {
      // changeCursor closes the cursor it replaces; this assumes the list's adapter is a
      // CursorAdapter, such as the LogCursorAdapter set above.
      adapter.changeCursor(null);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.log_msg: /* ログを隠す */
      logMsg.setVisibility(View.GONE);
      break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.log_viewer);

    // バナー広告読み込み
    loadAds();
    
    resultList = (ListView) findViewById(R.id.search_result);
    searchText = (TextView) findViewById(R.id.search_text);
    dateTree = (DateTreeView) findViewById(R.id.search_date);
    logMsg = (TextView) findViewById(R.id.log_msg);

    resultList.setOnItemClickListener(this);
    DateTreeView.setListener(this);
    
    logMsg.setOnClickListener(this);
    logMsg.setOnLongClickListener(this);

    // The array's order must match the sortIndex values: entry 0 for date and entry 1 for user.
    TypedArray ta = getResources().obtainTypedArray(R.array.log_sort_cond_names);
    sortCondNames = new String[ta.length()];
    for (int i = 0; i < sortCondNames.length; i++) { /* ソート条件をロード */
      sortCondNames[i] = ta.getString(i);
    }
    ta.recycle();
  }

  @Override
  public Dialog onCreateDialog(final int id) {
    Dialog res = null;

    switch (id) {
    case 0:
     // Dialog 0 asks whether to resend, opened by a long press on the full log text; dialog 1
     // lists the sort orders.
     res = new AlertDialog.Builder(this)
      .setTitle(R.string.new_msg_title)
      .setMessage(R.string.new_msg_msg)
      .setPositiveButton(android.R.string.yes, new ResendClickListener(this))
      .setNegativeButton(android.R.string.cancel, new EmptyClickListener(this))
      .create();
     break;
    case 1: /* ソート条件を選択 */
      res = new AlertDialog.Builder(this)
      .setTitle(R.string.sort_cond_list)
      .setItems(sortCondNames, new ChoiceClickListener(this))
      .create();
      break;
    }
    return res;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.log_menu, menu);
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // Each result row carries its full text in log_full_msg; it is copied into the panel and
    // shown.
    TextView tvBody = (TextView) v.findViewById(R.id.log_full_msg);
    logMsg.setText(tvBody.getText());
    logMsg.setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onLongClick(View v) {
    boolean res = false;
    switch (v.getId()) {
    case R.id.log_msg:
      showDialog(0);
      res = true;
      break;
    }
    return res;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = true;

    switch (item.getItemId()) {
    case R.id.log_sort:
      showDialog(1); /* ソート条件の選択 */
      break;

    default:
      res = false;
    }
    return res;
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    DebugLog.debugLog("oz", "onRestoreInstanceState :");
    // This runs after onStart and before onResume. The saved nodes keep their ready flags, so
    // buildTree redraws the same open branches.
    treeList = (ArrayList)savedInstanceState.getSerializable("bundle_tree_list");
    lastNode = (MailMessage)savedInstanceState.getSerializable("bundle_last_click");
    sortIndex = savedInstanceState.getInt("bundle_sort_id");
    logMsg.setText(savedInstanceState.getString("bundle_log_text"));
    // The saved visibility is a View constant such as VISIBLE or GONE and is applied as is.
    logMsg.setVisibility(savedInstanceState.getInt("bundle_log_visible"));

    // 復帰時にツリーを再構築し、最後の選択アイテムを再選択する
    restoring = true;

    DateTreeView.buildTree(dateTree, treeList);
    updateSearchText();
    // Reruns the last query. A null lastNode is ignored by onNodeSelected.
    onNodeSelected(lastNode); 
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // After a restore the rebuilt tree and sort order are kept; otherwise the tree is reloaded in
    // date order and the previous selection is dropped.
    if (!restoring) {
      sortIndex = 0; /* 0は日付順の検索 */
      reloadTree();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    DebugLog.debugLog("oz", "onSaveInstanceState :");

    outState.putSerializable("bundle_tree_list", treeList);
    outState.putSerializable("bundle_last_click", lastNode);
    outState.putInt("bundle_sort_id", sortIndex);
    outState.putString("bundle_log_text", logMsg.getText().toString());
    outState.putInt("bundle_log_visible", logMsg.getVisibility());

    // Clearing the flag makes a later resume without recreation reload the tree.
    restoring = false;
  }
  
  @Override
  public void onDestroy() {
    // Closes the last result cursor before the activity is torn down.
    closeResultCursor();
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
  }
}
