/*
 * Compound view showing a scrollable header above a ListView table, with a progress bar and up and
 * down jump arrows. setData must be called first: it stores the columns and SelectionListAdapter,
 * builds the HeaderView with the stored font metrics, wires the arrow buttons and scroll callback,
 * and attaches the adapter. Through TableUpdateListener, refresh notifies the adapter and
 * updateColumnWidth resizes one column's header cell and visible row cells by their 1-based id.
 * Checked ids come from the ListView when a choice mode is set and from the adapter otherwise, and
 * the adapter's ids are kept in saved state.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.teltenor.espiro.kolektor.R;

public class ListTableView extends RelativeLayout implements TableUpdateListener {

  private final HorizontalScrollView headerScroll;
  private final View.OnTouchListener touchListener;
  private final ListView listView;
  private final LinearLayout progressBar;
  private final LinearLayout headerLayout;
  private final ImageButton arrowUpButton;
  private final ImageButton arrowDownButton;
  private final float density;
  /**
   * Null in edit mode; otherwise the hosting context cast to FragmentActivity, used to load fade
   * animations.
   */
  private FragmentActivity activity;
  private HeaderView header;
  private boolean contentShown = true;
  private List<ColumnHeader> columns;
  private SelectionListAdapter adapter;
  private int scrollState;
  /**
   * Header font metrics are kept so setupContent can apply them when the header is created after
   * setHeaderMetrics.
   */
  private int fontWidth = 0;
  private int fontHeight = 14;

  public ListTableView(final Context context) {
    this(context, null);
  }

  public ListTableView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    if(!isInEditMode()) {
      // Any context other than a FragmentActivity fails this cast at runtime.
      activity = (FragmentActivity) context;
    }

    LayoutInflater.from(context).inflate(R.layout.widget_list_table_view, this, true);

    headerScroll = findViewById(R.id.scrollView);
    touchListener = new CellTouchListener(context, this);
    headerScroll.setOnTouchListener(touchListener);
    headerLayout = findViewById(R.id.listHeader);
    listView = findViewById(R.id.list1);
    listView.setEmptyView(findViewById(R.id.empty));
    listView.setDivider(null);
    progressBar = findViewById(R.id.progressBar);
    // Density stays 0 in edit mode, so column widths computed from it become 0 px there.
    density = activity != null ? activity.getResources().getDisplayMetrics().density : 0;
    arrowUpButton = findViewById(R.id.arrowUp);
    // Raised above the list so the jump arrows draw over the rows.
    arrowUpButton.bringToFront();
    arrowDownButton = findViewById(R.id.arrowDown);
    arrowDownButton.bringToFront();
  }

  @Override
  public void onRestoreInstanceState(final Parcelable state) {
    // States not written by onSaveInstanceState go straight to the superclass.
    if(!(state instanceof ListTableSavedState)) {
      super.onRestoreInstanceState(state);

      return;
    }

    ListTableSavedState listTableState = (ListTableSavedState) state;
    super.onRestoreInstanceState(listTableState.getSuperState());
    // adapter is dereferenced here and in onSaveInstanceState, so setData must have run before
    // state is saved or restored.
    adapter.setSelectedIds(listTableState.checkedIds);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    ListTableSavedState state = new ListTableSavedState(superState);
    state.checkedIds = adapter.getSelectedIds();

    return state;
  }

  private void setupContent() {
    // A new header is built on each setData, and font metrics saved earlier are applied right
    // away.
    header = new HeaderView(headerLayout, columns, this, touchListener);
    header.setTextStyle(fontWidth, fontHeight);
    setupHeader();
    arrowDownButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listView.setSelection(adapter.getCount() - 1);
      }
    });
    arrowUpButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        listView.setSelection(0);
      }
    });
    ListScrollListener scrollListener = new ListScrollListener(this);
    // Arrows appear while scrolling in their direction and are both hidden once scrolling settles.
    scrollListener.setScrollCallback(new ListScrollListener.ScrollCallback() {
      @Override
      public void onScrollSettled(ListTableView view) {
        arrowDownButton.setVisibility(GONE);
        arrowUpButton.setVisibility(GONE);
      }

      @Override
      public void onScrolledUp(ListTableView view) {
        arrowUpButton.setVisibility(VISIBLE);
      }

      @Override
      public void onScrolledDown(ListTableView view) {
        arrowDownButton.setVisibility(VISIBLE);
      }
    });
    listView.setOnScrollListener(scrollListener);
    listView.setAdapter(adapter);
  }

  private void setContentShown(final boolean shown, final boolean animate) {
    // Nothing happens when the requested state is already in effect, so animations are not
    // restarted.
    if(contentShown == shown) {
      return;
    }

    contentShown = shown;

    // Showing content fades the progress bar out and the header in; hiding does the reverse, and
    // without animation any running one is cleared before visibility flips.
    if(shown) {
      if(animate) {
        progressBar.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
        headerScroll.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
      } else {
        progressBar.clearAnimation();
        headerScroll.clearAnimation();
      }

      progressBar.setVisibility(View.GONE);
      headerScroll.setVisibility(View.VISIBLE);
    } else {
      if(animate) {
        progressBar.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        headerScroll.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
      } else {
        progressBar.clearAnimation();
        headerScroll.clearAnimation();
      }

      progressBar.setVisibility(View.VISIBLE);
      headerScroll.setVisibility(View.GONE);
    }
  }

  @Override
  public void refresh() {
    refreshAdapter();
  }

  private void setupHeader() {
  }

  @Override
  public void updateColumnWidth(final ColumnHeader column) {
    int index = 0;
    // Width in dp scaled by density, e.g. 80 dp at density 1.5 gives 120 px.
    final int colWidthPx = (int) (column.getWidth() * density);

    for(int i = 0; i < columns.size(); i++) {
      if(columns.get(i).equals(column)) {
        index = i + 1; // start colIndex at 1
        break;
      }
    }

    // index stays 0 when the column is not in the list, so nothing is resized.
    if(index == 0) {
      return;
    }

    // update the width of single cell in the header
    headerLayout.findViewById(index).setLayoutParams(new LinearLayout.LayoutParams(colWidthPx, LinearLayout.LayoutParams.WRAP_CONTENT));

    // update the width of single cell in each row
    final int count = listView.getChildCount();

    // Only the list's current child rows are changed here.
    for(int i = 0 ; i < count ; ++i) {
      final View cell = listView.getChildAt(i).findViewById(index);

      if(cell != null) {
        cell.setLayoutParams(new LinearLayout.LayoutParams(colWidthPx, LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }
  }

  public long[] getCheckedItemIds() {
    // With a ListView choice mode the ListView tracks checks; getCheckItemIds serves platform
    // versions below Froyo.
    if(listView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        return listView.getCheckItemIds();
      }

      return listView.getCheckedItemIds();
    }

     // Without a choice mode the adapter's selected ids are copied into an array in the set's
     // iteration order.
     Set<Long> set = adapter.getSelectedIds();
    long[] ids = new long[set.size()];
    int i = 0;

    for(Long id : set) {
      ids[i++] = id;
    }

    return ids;
  }

  public int getChoiceMode() {
    return listView.getChoiceMode();
  }

  /**
   * Return number of items in the list.
   */
  public int getCount() {
    return listView.getCount();
  }

  protected List<ColumnHeader> getListColumns() {
    return this.columns;
  }

  /**
   * Return the ListView that placed in the Layout
   */
  public ListView getListView() {
    return this.listView;
  }

  /**
   * Return the scroll state stored by {@link #setScrollState(int)}.
   */
  public int getScrollState() {
    return this.scrollState;
  }

  /**
   * Return the id referenced by the selection position in the list.
   */
  public long getSelectedItemId() {
    return listView.getSelectedItemId();
  }

  /**
   * Return the view referenced by the selection position in the list.
   * Return null if no selection
   */
  public View getSelectedView() {
    return listView.getSelectedView();
  }

  /**
   * Rebuilds the header cells; before setData there is no header and this does nothing.
   */
  public void resetLayout() {
    if(header != null) {
      header.rebuildCells();
    }
  }

  /**
   * Notify an inner {@link SelectionListAdapter} that the underlying data has changed
   */
  public void notifyAdapterChanged() {
    adapter.notifyDataSetChanged();
  }

  public void refreshAdapter() {
    notifyAdapterChanged();
  }

  /**
   * Must precede the adapter-dependent methods; calling it again builds a new header and
   * reattaches listeners and adapter.
   */
  public void setData(final List<ColumnHeader> cols, final SelectionListAdapter adapter) {
    this.columns = cols;
    this.adapter = adapter;

    setupContent();
    setContentShown(true, false);
  }

  /**
   * Change the header style
   *
   * @param fontWidth header font width code
   * @param fontHeight header font height
   */
  public void setHeaderMetrics(int fontWidth, int fontHeight) {
    this.fontWidth = fontWidth;
    this.fontHeight = fontHeight;
    if(header != null) {
      header.setTextStyle(fontWidth, fontHeight);
    }
  }

  public void setItemChecked(final int position, final boolean value) {
    // Checks through the ListView when it has a choice mode, otherwise through the adapter using
    // the item id at that position.
    if(listView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
      listView.setItemChecked(position, value);
    } else {
      adapter.setItemChecked(getListView().getItemIdAtPosition(position), value);
    }
  }

  public void setCellMaxLines(int cellMaxLines) {
    // Non-positive limits become 1, e.g. 0 or -2 gives single-line cells.
    adapter.setCellMaxLines(cellMaxLines > 0 ? cellMaxLines : 1);
  }

  public void setChoiceMode(final int choiceMode) {
    listView.setChoiceMode(choiceMode);
  }

  public void setOnItemCheckedListener(final OnItemCheckedListener l) {}

  public void setOnItemClickListener(final AdapterView.OnItemClickListener l) {
    listView.setOnItemClickListener(l);
  }

  public void setOnItemLongClickListener(final AdapterView.OnItemLongClickListener l) {
    listView.setOnItemLongClickListener(l);
  }

  public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener l) {
    listView.setOnItemSelectedListener(l);
  }

  public void setScrollState(final int scrollState) {
    this.scrollState = scrollState;
  }

  public interface OnItemCheckedListener {

  }

  /**
   * Saved state adding the checked ids to the superclass state; the set travels as a long array.
   */
  static class ListTableSavedState extends BaseSavedState {

    public static final Creator<ListTableSavedState> CREATOR = new Creator<ListTableSavedState>() {
      @Override
      public ListTableSavedState createFromParcel(final Parcel in) {
        return new ListTableSavedState(in);
      }

      @Override
      public ListTableSavedState[] newArray(final int size) {
        return new ListTableSavedState[size];
      }
    };
    private Set<Long> checkedIds;

    ListTableSavedState(final Parcelable superState) {
      super(superState);
    }

    private ListTableSavedState(final Parcel in) {
      super(in);
      checkedIds = new HashSet<Long>();
      long[] checkedIdArray = in.createLongArray();

      // A missing array leaves the restored set empty.
      if(checkedIdArray != null) {
        for(long id : checkedIdArray) {
          checkedIds.add(id);
        }
      }
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
      super.writeToParcel(out, flags);

      // Ids are flattened to a long array in the set's iteration order, the form the parcel
      // constructor reads back.
      long[] checkedIdArray = new long[checkedIds.size()];
      int i = 0;

      for(Long id : checkedIds) {
        checkedIdArray[i++] = id;
      }

      out.writeLongArray(checkedIdArray);
    }
  }

  /**
   * Hooks the table adapter runs for each cell while binding: bindRow gets the cell layout,
   * bindLabel its text view, both with the row id and item.
   */
  public interface CellBinder {

    void bindRow(View parent, long id, Object item);

    void bindLabel(TextView label, long id, Object item);
  }
}
