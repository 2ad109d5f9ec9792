/*
 * Adapts list items into table rows of fixed-width cells, one per ColumnHeader. getView builds a
 * row only when the recycled view is not a ColumnLinearLayout with the current column count,
 * numbering cells 1..n and giving each an image, collapsed checkbox, label and separator. bindView
 * then walks the columns, finds each cell by that number, sets visibility and width, runs the
 * CellBinder hooks and fills label text and icon from the column's provider or the subclass's
 * getCellText. Checked and selected ids live here; setItemChecked, clearSelection and
 * setSelectedId notify observers through the shared DataSetObservable.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import app.support.ContextHolder;
import app.support.StringUtils;

import app.logging.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.widget.list.ListTableView.CellBinder;

public abstract class AbstractListTableAdapter implements SelectionListAdapter, ContextHolder {

	/**
	 * Default binder whose hooks do nothing, so bindView can call the binder without a null check
	 * until setBinder supplies one.
	 */
	private static final CellBinder NO_OP_BINDER = new CellBinder() {
			@Override
			public void bindRow(final View row, final long rowId, final Object item) {
			}

			@Override
			public void bindLabel(final TextView textView, final long rowId, final Object item) {
			}
		};

	private final List<ColumnHeader> columns;
	private final Context context;
	private final DataSetObservable observable = new DataSetObservable();
	/**
	 * Screen density, used to turn column widths into pixels; for example width 100 at density 2.0
	 * gives 200 px.
	 */
	private final float density;
	private final int choiceMode;
	private long selectedId;
	/**
	 * One density-independent pixel in whole pixels, used for label padding and the separator
	 * width; the int cast truncates, so density 1.5 gives 1 px.
	 */
	private int unitPx = 0;
	private Set<Long> checkedIds = new HashSet<>();
	private CellBinder binder = NO_OP_BINDER;
	private int maxLines = 1;


	public AbstractListTableAdapter(final Context context, final List<ColumnHeader> columns, final int choiceMode) {
		this.context = context;
		this.columns = columns;
		this.choiceMode = choiceMode;

		density = context.getResources().getDisplayMetrics().density;

		unitPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public void clearSelection() {
		// Empties the checked ids and notifies observers so the rows redraw.
		checkedIds.clear();
		notifyDataSetChanged();
	}

	@Override
	public Context getContext() {
		return this.context;
	}

	@Override
	public Set<Long> getSelectedIds() {
		return new HashSet<>(checkedIds);
	}

	/**
	 * Ids equal positions, so checked and selected ids here refer to list positions.
	 */
	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * With one view type the ListView may hand back any recycled row, which is why getView checks
	 * the row's class and column count before reusing it.
	 */
	@Override
	public int getItemViewType(final int position) {
		return 0;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = convertView;
		final Context context = this.context;

		// build the layout for the ListView row
		if(row == null || !(row instanceof ColumnLinearLayout) || ((ColumnLinearLayout) row).getColCount() != columns.size()) {
			// Views that cannot hold this table's cells are discarded, such as a row built while
			// the column list had a different size.
			row = null;
		}

		if(row == null) {
			ColumnLinearLayout rowLayout;

			if(choiceMode != ListView.CHOICE_MODE_NONE) {
				rowLayout = new CheckableRowLayout(context);
			} else {
				rowLayout = new ColumnLinearLayout(context);
			}

			rowLayout.setColCount(columns.size());
			row = rowLayout;

			// Cell ids start at 1; bindView and ListTableView.updateColumnWidth look cells up by
			// this 1-based number.
			int index = 1;

			for(final ColumnHeader columnHeader : columns) {
				final LinearLayout cellLayout = new LinearLayout(context);
				cellLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				cellLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
				cellLayout.setOrientation(LinearLayout.HORIZONTAL);

				// image
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				imageView.setFocusable(false);
				imageView.setFocusableInTouchMode(false);
				imageView.setId(R.id.image);
				cellLayout.addView(imageView);

				// checkbox
				final CheckBox checkbox = new CheckBox(context);
				// Zero-sized so the checkbox takes no space; bindView keeps its width at zero.
				checkbox.setLayoutParams(new LayoutParams(0, 0));
				checkbox.setFocusable(false);
				checkbox.setFocusableInTouchMode(false);
				checkbox.setId(R.id.checkbox);
				cellLayout.addView(checkbox);

				final TextView textView = new TextView(context);
				textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
				textView.setPadding(5 * unitPx, 4 * unitPx, 5 * unitPx, 4 * unitPx);
				textView.setId(R.id.label);

				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					textView.setTextAppearance(android.R.style.TextAppearance_Small);
				} else {
					textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
				}

				cellLayout.addView(textView);
				View v = new View(context); // separator
				v.setLayoutParams(new LayoutParams(unitPx, LayoutParams.MATCH_PARENT));
				v.setBackground(context.getDrawable(R.drawable.divider_horizontal_dark));
				cellLayout.addView(v);

				textView.setTag(UUID.randomUUID().toString());

				// Non-fixed-width columns wrap only when maxLines exceeds 1; every other case is
				// one ellipsized line, so maxLines 3 on a fixed-width column still gives one line.
				if(!columnHeader.isFixedWidth() && maxLines > 1) {
					textView.setMaxLines(maxLines);
					textView.setSingleLine(false);
				} else {
					textView.setMaxLines(1);
					textView.setEllipsize(TruncateAt.END);
					textView.setSingleLine(true);
				}

				cellLayout.setId(index);

				final int w = (int) (columnHeader.getWidth() * density);

				if(hasCheckableColumns()) {
					checkbox.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				}

				rowLayout.addView(cellLayout, new LayoutParams(w, LayoutParams.MATCH_PARENT));
				index++;
			}
		}

		bindView(row, context, position);

		return row;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Fills an existing row for the item at position; each cell gets gravity, visibility (gone
	 * when its column is hidden or disabled) and width before the binder hooks run.
	 */
	@SuppressLint("WrongViewCast")
	public void bindView(final View row, final Context context, final int position) {
		Object item = this.getItem(position);
		int index = 0;

		for(final ColumnHeader column : columns) {
			final LinearLayout cellLayout = row.findViewById(index + 1);

			// a missing cell does not advance the column index
			if(cellLayout == null) {
				continue;
			}

			final TextView tv = cellLayout.findViewById(R.id.label);
			final ImageView iv = cellLayout.findViewById(R.id.image);

			if(tv != null) {
				tv.setGravity(column.getGravity());
			}

			if(column.isHidden() || column.isDisabled()) {
				cellLayout.setVisibility(View.GONE);
			} else {
				cellLayout.setVisibility(View.VISIBLE);
			}

			final int w = (int) (column.getWidth() * density);
			cellLayout.setLayoutParams(new LayoutParams(w, LayoutParams.MATCH_PARENT));

			// Binder hooks run first, before the label text and icon are set below.
			binder.bindRow(cellLayout, position, item);

			if(tv != null) {
				binder.bindLabel(tv, position, item);
			}

			// keep the checkbox collapsed
			((CheckBox) cellLayout.findViewById(R.id.checkbox)).getLayoutParams().width = 0;

			// set text (from column text provider or fetched from subclass)
			String text = "";

			// A failing text provider is logged and leaves the cell blank instead of breaking the
			// row.
			if(column.hasTextProvider()) {
				try {
					text = column.getText(item);
				} catch(Exception e) {
					Logger.e("AbstractListTableAdapter", e.getMessage(), e);
					text = "";
				}
			} else {
				// index counts only cells found so far, so it matches the column position only
				// when every cell exists.
				text = getCellText(index, item);
			}

			if(tv != null) {
				// TextUtils.isEmpty also covers null, so a null text becomes an empty label; other
				// text is trimmed.
				StringUtils.setHtmlText(tv, TextUtils.isEmpty(text) ? "" : text.trim());
			}

			// set icon if any
			if(iv != null) {
				iv.setImageDrawable(column.getIcon(item));
			}

			index++;
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEnabled(final int position) {
		return true;
	}

	private boolean hasCheckableColumns() {
		boolean r = false;

		for(final ColumnHeader col : columns) {
		}

		return r;
	}

	/**
	 * Supplies text for columns without a text provider; column is the zero-based cell index from
	 * bindView, and null or empty text gives a blank cell.
	 */
	public abstract String getCellText(final int column, final Object item);

	public long getSelectedId() {
		return selectedId;
	}

	public void setBinder(final CellBinder binder) {
		this.binder = binder;
	}

	public void setSelectedId(final long selectedId) {
		this.selectedId = selectedId;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {

		synchronized(observable) {
			observable.notifyChanged();
		}
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {

		synchronized(observable) {
			observable.registerObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {

		synchronized(observable) {
			observable.unregisterObserver(observer);
		}
	}

	/**
	 * Adding an id already checked, or removing one not checked, leaves the set as it was;
	 * observers are notified either way.
	 */
	@Override
	public void setItemChecked(final long id, final boolean checked) {
		if(checked) {
			checkedIds.add(id);
		} else {
			checkedIds.remove(id);
		}

		notifyDataSetChanged();
	}

	@Override
	public void setCellMaxLines(int maxLines) {
		// No notification follows, and only rows built later read this value, since reused rows
		// keep their label settings.
		this.maxLines = maxLines;
	}

	@Override
	public void setSelectedIds(Set<Long> checkedIds) {
		// Copies the given set, so a null set throws from the HashSet constructor; unlike
		// setItemChecked, observers are not notified.
		this.checkedIds = new HashSet<>(checkedIds);
	}
}
