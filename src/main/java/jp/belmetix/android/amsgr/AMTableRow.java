package jp.belmetix.android.amsgr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;

/**
 * Row view that carries a MailAccount payload and a marked flag for the caller. It stores and returns
 * both as given; they start as null and false.
 */
public class AMTableRow extends TableRow {
  private boolean marked;
  private MailAccount data;

  public final void setData( MailAccount data ) {
    this.data = data;
  }

  public final void setMarked( boolean marked ) {
    this.marked = marked;
  }

  public final boolean isMarked() {
    return marked;
  }

  public final MailAccount getData() {
    return data;
  }

  public AMTableRow(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AMTableRow(Context context) {
    super(context);
  }
}
