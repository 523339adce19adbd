/*
 * A sliding panel that lists Task messages under a name header and hands the chosen one to a
 * CenterMsgListener. setContent must run before slideIn, since slideIn does nothing until
 * hasContent is set. The listener is told onShown when the panel appears and refresh whenever it
 * closes. A tap opens the message through the listener and closes the panel without animation,
 * while a long press asks for deletion through dialog listener classes that receive this view and
 * use selectedMsg and messages.
 */
package jp.belmetix.android.amsgr.view;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.belmetix.android.amsgr.R;
import jp.belmetix.android.amsgr.Task;

public class CenterMsgView extends LinearLayout implements View.OnClickListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
  private Context context;
  /**
   * Stored by setContent and passed back with the opened message so the listener knows which list
   * the message came from.
   */
  int listType;

  private TextView nameView;
  private ListView msgList;
  private Button cancelButton;

  /**
   * Starting offset of the last slideIn, reused as the end point of the close animation.
   */
  private int slideOffset;
  /**
   * Set by setContent and never cleared, so later slideIn calls can show the panel again.
   */
  private boolean hasContent;
  private boolean shown;

  CenterMsgAdapter msgAdapter;
  ArrayList messages;
  Task selectedMsg;
  protected CenterMsgListener listener;

  public CenterMsgView(final Context context) {
    this(context, null);
  }

  public CenterMsgView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    this.removeAllViewsInLayout();

    // When constructed in code
    if (attrs == null) {
      this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.FILL_PARENT, 0f));
      this.setOrientation(LinearLayout.VERTICAL);
    }

    final LayoutInflater inflater = LayoutInflater.from(this.context);
    inflater.inflate(R.layout.center_msg, this, true);

    nameView = (TextView) findViewById(R.id.name);
    msgList = (ListView) findViewById(R.id.msg_list);
    msgList.setOnItemClickListener(this);
    msgList.setOnItemLongClickListener(this);
    cancelButton = (Button) findViewById(R.id.cancel);
    cancelButton.setOnClickListener(this);
  }

  // ----------------------------- Public Methods
  public final void slideIn(final int offset) {
    // Nothing happens without content or while already shown, so onShown fires once per
    // appearance.
    if (hasContent) {
      if (!shown) {
        final TranslateAnimation slide = new TranslateAnimation(0, 0, offset, 0);
        slide.setDuration(500);
        startAnimation(slide);
        setVisibility(View.VISIBLE);

        slideOffset = offset;
        shown = true;

        if (listener != null) {
          listener.onShown();
        }
      }
    }
  }

  public final void setContent(final int listType, final String name,
      final ArrayList content) {
    this.listType = listType;
    nameView.setText(name);
    messages = content;

    // A new adapter over the given list replaces any earlier one; messages is the caller's list
    // object itself.
    msgAdapter = new CenterMsgAdapter(context, messages);
    msgList.setAdapter(msgAdapter);

    hasContent = true;
  }

  public final void setListener(final CenterMsgListener listener) {
    this.listener = listener;
  }

  public final void close(final boolean animating) {
    if (shown) {
      // close(false) skips the animation; onItemClick uses it right after handing a message to the
      // listener.
      if (animating) {
        final TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, 0,
            slideOffset);
        hideAnimation.setDuration(500);
        startAnimation(hideAnimation);
      }

      setVisibility(GONE);

      slideOffset = 0;
      shown = false;

      // refresh runs on every close, animated or not.
      if (listener != null) {
        listener.refresh();
      }
    }
  }

  // ----------------------------- Interface Methods

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.cancel:
        close(true);
        break;
    }
  }

  @Override
  public void onItemClick(final AdapterView parent, final View v, final int position,
      final long id) {
    selectedMsg = (Task) messages.get(position);
    // Without a listener a tap only records selectedMsg and the panel stays open.
    if (listener != null) {
      listener.openMessage(listType, selectedMsg);
      close(false);
    }
  }

  @Override
  public boolean onItemLongClick(final AdapterView parent, final View v,
      final int position, final long id) {
    selectedMsg = (Task) messages.get(position);

    (new AlertDialog.Builder(this.context)).setTitle(R.string.center_delete_msg_title)
        .setMessage(R.string.center_delete_msg)
        .setPositiveButton(android.R.string.yes, new CenterMsgRemoveListener(this))
        .setNegativeButton(android.R.string.no, new CenterMsgNoopListener(this)).create()
        .show();
    // Returning true consumes the long press, so the row tap is not also handled.
    return true;
  }
}
