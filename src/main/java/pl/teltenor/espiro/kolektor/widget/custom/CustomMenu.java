package pl.teltenor.espiro.kolektor.widget.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.StringUtils;

import adapter.AdapterListener;

import pl.teltenor.espiro.kolektor.R;

/**
 * Titled, bordered list menu inflated from widget_menu. It keeps one checked item in step with the
 * list selection.
 */
public class CustomMenu extends RelativeLayout implements AdapterView.OnItemSelectedListener {

	private LinearLayout border = null;
	private LinearLayout container = null;
	private View bottomView = null;
	private TextView titleView = null;
	private ListView listView = null;


	/************************************************************************************************************************
	 *
	 * Constructor and initialization
	 *
	 ***********************************************************************************************************************/

	public CustomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs from the constructor because other methods use these views. The widget_menu layout must
	 * contain every id looked up here.
	 */
	private void init() {
		inflate(getContext(), R.layout.widget_menu, this);
		container = findViewById(R.id.menu_container);
		border = findViewById(R.id.menu_border);
		titleView = findViewById(R.id.menu_title);
		listView = findViewById(R.id.menu_list);
		bottomView = findViewById(R.id.menu_bottom);

		// Single choice mode lets onItemSelected mark exactly one row as checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemSelectedListener(this);
	}

	/************************************************************************************************************************
	 *
	 * Listview methods
	 *
	 ***********************************************************************************************************************/

	/**
	 * Request focus for the list view.
	 */
	public boolean requestListFocus() {
		if(listView != null) {
			// Leaving touch mode first lets the following requestFocus succeed on touch devices.
			listView.requestFocusFromTouch();
			return listView.requestFocus();
		} else {
			return false;
		}
	}

	/**
	 * Get the listAdapter associated with this view.
	 */
	public ListAdapter getAdapter() {
		return listView.getAdapter();
	}

	/**
	 * Get the listAdapter's size associated with this view.
	 */
	public int getItemCount() {
		if(listView != null && listView.getAdapter() != null) {
			return listView.getAdapter().getCount();
		} else {
			// -1 means there is no list or no adapter, which is different from an empty adapter's
			// 0.
			return -1;
		}
	}

	/**
	 * Get the position of the currently selected item.
	 */
	public int getSelectedItemPosition() {
		if(listView == null) {
			return -1;
		} else {
			return listView.getSelectedItemPosition();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Checking follows selection, so moving the selection with keys also moves the checked
		// row.
		listView.setItemChecked(position, true);
		listView.setSelection(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Provide the adapter for the list view.
	 *
	 * @param adapter Adapter for the list view.
	 */
	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	/**
	 * Set background color.
	 *
	 * @param color Background color value.
	 */
	public void setBgColor(int color){
		listView.setBackgroundColor(color);
	}

	/**
	 * Set border color.
	 *
	 * @param color Border color value.
	 */
	public void setBorderColor(int color){
		// Both backgrounds must be GradientDrawables, possibly inside a state list, which is why
		// getCurrent is used. Any other drawable makes the cast throw ClassCastException.
		Drawable drawable = border.getBackground().getCurrent();
		((GradientDrawable)drawable).setColor(color);

		int sdk = Build.VERSION.SDK_INT;
		// setBackground exists from API 16; older releases only have setBackgroundDrawable.
		if(sdk >= Build.VERSION_CODES.JELLY_BEAN) {
			border.setBackground(drawable);
		} else {
			border.setBackgroundDrawable(drawable);
		}

		drawable = bottomView.getBackground().getCurrent();
		((GradientDrawable)drawable).setColor(color);
		if(sdk >= Build.VERSION_CODES.JELLY_BEAN) {
			bottomView.setBackground(drawable);
		} else {
			bottomView.setBackgroundDrawable(drawable);
		}


		// Two equal gradient colors give a solid divider, drawn 2 px high.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{color, color});
		listView.setDivider(gd);
		listView.setDividerHeight(2);
	}

	/**
	 * Set whether the menu is centered vertically.
	 *
	 * @param center Whether to center menu vertically.
	 */
	public void setCenter(final boolean center){
		if(container != null && bottomView != null) {
			// When centered, the menu sits in the middle with the bottom view shown. Otherwise it
			// is pinned to the bottom and the bottom view is removed from layout.
			container.setGravity(Gravity.CENTER_HORIZONTAL | (center ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM));
			bottomView.setVisibility(center ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Set text color.
	 *
	 * @param color Text color value.
	 */
	public void setFgColor(final int color){
		// Only an adapter implementing AdapterListener can recolor its text. Call this after
		// setAdapter, since it does nothing without such an adapter.
		if(listView.getAdapter() != null && (listView.getAdapter() instanceof AdapterListener) ) {
			((AdapterListener) listView.getAdapter()).setFgColor(color);
		}
	}

	/**
	 * Register a new listener for item click events.
	 *
	 * @param listener Listener for list item click events.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		listView.setOnItemClickListener(listener);
	}

	/**
	 * Set active list item position.
	 *
	 * @param position Index of active list item.
	 */
	public void setSelectedItemPosition(final int position) {
		if(listView == null){
			return;
		}

		// invalidateViews redraws the visible rows so the new checked state shows at once.
		listView.setItemChecked(position, true);
		listView.setSelection(position);
		listView.invalidateViews();
	}
	/**
	 * Set title string.
	 *
	 * @param title Menu title.
	 */
	public void setTitle(final String title){
		// The title is rendered as HTML.
		StringUtils.setHtmlText(titleView, title);
	}
}
