/*
 * Expandable tree of MailMessage nodes drawn as nested vertical layouts. Each row is a
 * DateTreeView inflated from date_tree_item and bound to one node, and the node's children are
 * added inside that row when it opens. A node's ready flag records whether it is open, and
 * buildTree follows the flags to redraw a saved tree. The inflater and the selection listener are
 * static, so all trees share them. The first constructed tree sets the inflater, and it must exist
 * before addNode runs.
 */
package jp.belmetix.android.amsgr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

//1レコードに1つのアイテムがある形態で実装する

public class DateTreeView extends LinearLayout implements android.view.View.OnClickListener {
  private MailMessage node;
  private static LayoutInflater inflater;
  private static MessageCallback listener;

  public DateTreeView(final Context context) {
    super(context);
    init(this, context, null);
  }
  public DateTreeView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(this, context, attrs);
  }

  /**
   * The inflated row must be a DateTreeView, and it handles its own clicks. The row is added to
   * root and returned so callers can nest children in it.
   */
  private static DateTreeView addNode(final DateTreeView root, MailMessage node) {
    DateTreeView item = (DateTreeView) inflater.inflate(R.layout.date_tree_item, null);
    item.node = node; /* ノードとレイアウトとを関連づける */
    item.setOnClickListener(item);
    TextView padding = (TextView) item.findViewById(R.id.padding);
    TextView tname = (TextView) item.findViewById(R.id.item_name);

    String pad = "";
    // 名前の最初に全角スペースを付与して表示を整える
    // ノードが持つmsgNoは深さの情報を持つ
    for (int i = 0; i < node.getMsgNo(); i++) {
      pad += "　";
    }
    padding.setText(pad);
    tname.setText(node.getRecipient());

    root.addView(item);

    return item;
  }

  /*
   * すべての子ノードを閉じる
   * レイアウトに貼ってあるノードも同期させる
   */
  private static void collapseChildren(DateTreeView tree) {
    // Walking from the last index down keeps unvisited indices valid as views are removed. Only
    // nested DateTreeView rows are removed, so the row's own labels and icon stay.
    int childIndex = tree.getChildCount() - 1; /* 最後の子から処理していく */

    while (childIndex >= 0) {
      /*
       * 子ノードの場合、レイアウトから外す
       */
      if (tree.getChildAt(childIndex) instanceof DateTreeView) {
        tree.removeViewAt(childIndex);
      }

      // The direct children of tree.node are marked closed as well, so buildTree will not redraw
      // them open; deeper descendants keep their flags.
      if (tree.node != null) {
        ArrayList children = tree.node.getChildren();
        if (children.size() > 0) {
          for (Object item : children) {
            ((MailMessage) item).setReady(false);
          }
        }
      }

      childIndex--;
    }
  }

  private static void init(final DateTreeView tree, final Context context, final AttributeSet attrs) {
    tree.removeAllViewsInLayout();

    // AttributeSet は、レイアウトXMLに記述した属性を指します。
    // 値が格納されていなければ、nullになります。
    if (attrs == null) {

      // LayoutParams
      tree.setLayoutParams(new LinearLayout.LayoutParams(
          android.view.ViewGroup.LayoutParams.FILL_PARENT,
          android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
          0.0f/* weight */));

      // 方向(縦)
      tree.setOrientation(LinearLayout.VERTICAL);

      tree.setBackgroundResource(R.drawable.item_selector);
    }

    // Created once from the first context seen and reused by every tree afterward.
    if (inflater == null) {
      inflater =
        (LayoutInflater) context.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE );
    }
  }

  public static void buildTree(DateTreeView tree, ArrayList list) {

    for (Object obj : list) {
      MailMessage node = (MailMessage)obj;
      DateTreeView item = addNode(tree, node);

      // Only nodes marked ready are rebuilt with their children, which recreates the open and
      // closed state saved in each node.
      if (node.isReady() && node.getChildren().size() > 0) {
        buildTree(item, node.getChildren());
      }
    }
  }

  /*
   * 指定したツリー(tree)の子ノードとしてchildrenを追加する
   * 複数ノードを開く場合は最後の開いたノードをcontainerとする
   */
  public static void populateTree(DateTreeView tree, ArrayList children, boolean expand) {
    // Nothing changes for a null tree or an empty list, so the old rows stay on screen.
    if (tree == null || children == null || children.size() == 0) {
      return;
    }

    // Old rows are cleared and the new top level is added; with expand, the path through the last
    // child at each level is opened until a node with no children is reached, and the rest stay
    // closed.
    collapseChildren(tree);
    DateTreeView item = expandNode(tree, children);

    if (expand) {
      // すべてのノードを開く場合、子が無くなるまで繰り返す
      ArrayList nextChildren = ((MailMessage) children.get(children.size() - 1)).getChildren();
      while (nextChildren.size() > 0) {
        item = expandNode(item, nextChildren);
        nextChildren = item.node.getChildren();
      }
    }
  }

  private static void setIconOpen(DateTreeView item, boolean open) {

    int resId = open ? R.drawable.tree_open : R.drawable.tree_close;
    ImageView iv = (ImageView) item.findViewById(R.id.item_root);

    if (iv != null) {
      iv.setImageResource(resId);
    }
  }

  public static void setListener(MessageCallback listener) {
    DateTreeView.listener = listener;
  }

  /*
   * 子ノードを追加して開き、最後に追加したノードを返す
   */
  private static DateTreeView expandNode(DateTreeView item, ArrayList children) {
    // Stays null when children is empty; populateTree checks this before using the result.
    DateTreeView res = null;

    setIconOpen(item, true);
    if (item.node != null) {
      item.node.setReady(true);
    }
    // A node's children are added after its own labels inside the row, so they show below it.
    for (Object o : children) {
      MailMessage node = (MailMessage)o;
      res = addNode(item, node);
    }

    return res;
  }

  @Override
  public void onClick(View v) {
    if (!(v instanceof DateTreeView)) {
      return;
    }

    DateTreeView item = (DateTreeView) v;

    /* メッセージリスナに通知 */
    if (listener != null) {
      // The listener hears about every click, including rows with no children and clicks that
      // close a row.
      listener.onNodeSelected(item.node);
    }

    // Only addNode registers this listener, so node is never null here; leaf rows never toggle.
    if (item.node.getChildren().size() > 0) {
      if (item.node.isReady()) { /* すでに開いている場合 */
        collapseChildren(item);
        setIconOpen(item, false);
        item.node.setReady(false);
      } else {
        expandNode(item, item.node.getChildren());
        setIconOpen(item, true);
        item.node.setReady(true);
      }
    }
  }
}
