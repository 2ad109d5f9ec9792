/*
 * Table row implementing Checkable for a ListView with a choice mode: setChecked and toggle store
 * the flag, then paint a dark gray background or clear it and mark each cell and its label
 * selected or not.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import pl.teltenor.espiro.kolektor.R;

public class CheckableRowLayout extends ColumnLinearLayout implements Checkable {

  private boolean checked = false;

  public CheckableRowLayout(final Context context) {
    super(context);
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void setChecked(final boolean value) {
    checked = value;

    updateCheckedState();
  }

  private void setLabelsChecked(final boolean value) {
    for(int i = 0; i < this.getChildCount(); i++) {
      final View v = this.getChildAt(i);

      v.setSelected(value);

      final TextView tv = v.findViewById(R.id.label);

      if(tv != null) {
        tv.setSelected(value);
      }
    }
  }

  @Override
  public void toggle() {
    checked = !checked;

    updateCheckedState();
  }

  /**
   * Resource 0 removes the background entirely, and selection is pushed to every cell so drawables
   * depending on the selected state follow the flag.
   */
  private void updateCheckedState() {
    if(checked) {
      setBackgroundColor(getContext().getResources().getColor(android.R.color.darker_gray));
    } else {
      setBackgroundResource(0);
    }

    setLabelsChecked(checked);
  }
}
