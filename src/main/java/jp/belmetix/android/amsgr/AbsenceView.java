/*
 * Absence-mode editor: a title field, a message field, a single-choice list of titles and a reset
 * button. The title and message lists come from AppSettings, and each list row pairs a title with
 * the message at the same index. Picking a row loads that pair into the two fields. Edits are
 * written back into the lists only when the list is next touched. Touch listeners are swapped
 * between the fields and the list, so the save step runs once per switch from editing to choosing.
 */
package jp.belmetix.android.amsgr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import jp.belmetix.android.amsgr.config.AppSettings;

/**
 *
 * タイトルは個数変更不可
 * リストビューはタッチで編集するため、レイアウトの柔軟性が無い
 *
 */
public class AbsenceView extends LinearLayout implements OnClickListener, OnTouchListener, OnItemClickListener {
  /**
   * Index of the pair now shown in the fields; titles.set, msgs.set and the reset button all use
   * it, so it must stay below every list's size.
   */
  private int selectedIndex;

  /**
   * Last value saved from or loaded into titleEdit; onTouch compares the field with this to detect
   * an unsaved edit.
   */
  private String title;
  private EditText titleEdit;
  private Button initButton;

  private String msg;
  private EditText msgEdit;

  private ListView listView;
  private ArrayAdapter adapter;

  private ArrayList titles;
  private ArrayList msgs;
  private ArrayList defaultTitles;
  private ArrayList defaultMsgs;

  public AbsenceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public AbsenceView(Context context) {
    super(context);
    // A view created in code fills its parent and stacks its children vertically; the XML
    // constructor leaves this to the layout attributes.
    this.setLayoutParams(new LinearLayout.LayoutParams(
        android.view.ViewGroup.LayoutParams.FILL_PARENT,
        android.view.ViewGroup.LayoutParams.FILL_PARENT,
        0.0f/*weight*/));
    this.setOrientation(LinearLayout.VERTICAL);
    initViews(context);
  }

  private void initViews(Context context) {
    LayoutInflater inflater =
      (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE );
    LinearLayout absenceView = (LinearLayout) inflater.inflate(R.layout.absence, null);
    this.addView(absenceView);

    titleEdit = (EditText) absenceView.findViewById(R.id.absen_title);
    initButton = (Button) absenceView.findViewById(R.id.absen_init);
    msgEdit = (EditText) absenceView.findViewById(R.id.absen_msg);
    listView = (ListView) absenceView.findViewById(R.id.absen_list);

    titleEdit.setOnTouchListener(this);
    msgEdit.setOnTouchListener(this);
    initButton.setOnClickListener(this);
    listView.setOnItemClickListener(this);
    listView.setOnTouchListener(this);

    // titles.get(0) and msgs.get(0) below need both lists non-empty, and the default lists need at
    // least as many entries as titles for the reset button.
    titles = AppSettings.getAbsenceTitles();
    msgs = AppSettings.getAbsenceMessages();
    defaultTitles = AppSettings.getDefaultAbsenceTitles();
    defaultMsgs = AppSettings.getDefaultAbsenceMessages();

    setTitleText((String) titles.get(0));
    setMsgText((String) msgs.get(0));

    refreshAdapter();
    listView.setAdapter(adapter);
    listView.setItemChecked(0, true);
    selectedIndex = 0;
  }

  private void setTitleText(String title) {
    this.title = title;
    titleEdit.setText(title);
  }

  private void setMsgText(String msg) {
    this.msg = msg;
    msgEdit.setText(msg);
  }

  @SuppressWarnings("unchecked")
  private void refreshAdapter() {
    // The adapter is built once and then refilled in place, so the ListView keeps the same adapter
    // instance after setAdapter.
    if (adapter == null) {
      adapter = new ArrayAdapter(
          getContext(), android.R.layout.simple_list_item_single_choice);
    }

    adapter.clear();
    for ( Object str : titles ) {
      adapter.add(str);
    }
  }

  final public ArrayList getTitles() {
    return titles;
  }

  final public ArrayList getMsgs() {
    return msgs;
  }

  final public String getTitle() {
    return title;
  }

  final public String getMsg() {
    return msg;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.absen_init:
      // Only the fields change here; title and msg keep their old values, so the defaults reach
      // titles and msgs when the next list touch sees the fields differ from them.
      titleEdit.setText((CharSequence) defaultTitles.get(selectedIndex));
      msgEdit.setText((CharSequence) defaultMsgs.get(selectedIndex));
      // Re-arms the list's save-on-touch and the fields' listeners, as if the user had started
      // editing.
      listView.setOnTouchListener(this);
      titleEdit.setOnTouchListener(this);
      msgEdit.setOnTouchListener(this);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    switch (parent.getId()) {
    case R.id.absen_list:
      selectedIndex = position;
      setTitleText((String) titles.get(position));
      setMsgText((String) msgs.get(position));
      titleEdit.requestFocus();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (v.getId()) {
    // Touching the list ends an edit. A changed title is stored at selectedIndex and the list rows
    // are rebuilt. A changed message is stored without a rebuild, since rows show titles only.
    case R.id.absen_list:
      {
        String etitle = titleEdit.getText().toString();
        if (!title.equals(etitle)) { // タイトルの変更を保存
          title = etitle;
          titles.set(selectedIndex, title);
          refreshAdapter();
          listView.invalidate();
        }

        String emsg = msgEdit.getText().toString();
        if (!msg.equals(emsg)) { // 本文の変更を保存
          msg = emsg;
          msgs.set(selectedIndex, msg);
        }

        // Disarms the list until a field is touched again, so later scrolls and taps do not rerun
        // the comparison.
        listView.setOnTouchListener(null);
        titleEdit.setOnTouchListener(this);
        msgEdit.setOnTouchListener(this);
      }
      break;

    case R.id.absen_title:
    case R.id.absen_msg:
      // Touching either field starts an edit: the list is armed to save on its next touch, and the
      // fields stop re-triggering this case.
      listView.setOnTouchListener(this);
      titleEdit.setOnTouchListener(null);
      msgEdit.setOnTouchListener(null);
      break;
    }
    // Returning false lets the touch go on to the view's normal handling, so the list still
    // delivers onItemClick and the fields still take focus.
    return false;
  }

}
