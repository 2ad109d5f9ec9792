/*
 * Plain holder of one column's settings, shared by reference. HeaderView reads it when building
 * the title cells and stores it as each cell's tag, and CellTouchListener writes the width back
 * into the same object during a drag. The setters only store values and redraw nothing themselves.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.graphics.drawable.Drawable;

/**
 * One column of a list table: width in dp, title, alignment and the flags the server sets with
 * LISTCTRL_DEF. Cells take their text from the adapter, since no column here has a text provider.
 */
public class ColumnHeader {

  /**
   * Width in dp; HeaderView multiplies it by the display density, so 80 dp at density 1.5 gives a
   * 120 px cell.
   */
  private int width;
  private String title;
  /**
   * Horizontal gravity flags; HeaderView adds CENTER_VERTICAL to them.
   */
  private int gravity;
  private boolean sorted;
  private boolean descending;
  private boolean visible;
  /**
   * Either this flag or disabled makes the header cell GONE while the cell stays in the row.
   */
  private boolean hidden;
  private boolean disabled;
  private boolean fixedWidth;

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getGravity() {
    return gravity;
  }

  public void setGravity(int gravity) {
    this.gravity = gravity;
  }

  public boolean isSorted() {
    return sorted;
  }

  public void setSorted(boolean sorted) {
    this.sorted = sorted;
  }

  public boolean isDescending() {
    return descending;
  }

  public void setDescending(boolean descending) {
    this.descending = descending;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public boolean isFixedWidth() {
    return fixedWidth;
  }

  public void setFixedWidth(boolean fixedWidth) {
    this.fixedWidth = fixedWidth;
  }

  public void setSearchable(boolean searchable) {
  }

  public void setNumeric(boolean numeric) {
  }

  public boolean hasTextProvider() {
    return false;
  }

  public String getText(Object item) {
    return null;
  }

  public Drawable getIcon(Object item) {
    return null;
  }
}
