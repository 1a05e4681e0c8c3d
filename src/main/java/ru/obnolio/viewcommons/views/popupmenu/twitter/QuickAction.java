/*
 * Wraps a LinearLayout in a focusable PopupWindow. Each addActionItem appends a row whose click
 * reports the row's position and action id to the current listener, then dismisses the window.
 * show applies the animation choice and drops the window below the anchor. The tag is free storage
 * for the caller.
 */
package ru.obnolio.viewcommons.views.popupmenu.twitter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup menu of icon and title rows shown next to an anchor view. The orientation is that of
 * LinearLayout: 1 lays the rows out vertically.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private static final int BACKGROUND_COLOR = 0xF0303030;

	private final Context context;
	private final LinearLayout container;
	private final PopupWindow window;
	private OnActionItemClickListener listener;
	private int animStyle;
	private Object tag;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		container = new LinearLayout(context);
		container.setOrientation(orientation);
		container.setBackgroundColor(BACKGROUND_COLOR);
		// The last argument makes the window focusable, so it takes key events and the back key
		// closes it.
		window = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside the popup dismiss it
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		// The position is the child count before the row is added, so rows are numbered 0, 1, 2 in
		// the order they were added.
		final int pos = container.getChildCount();
		final int actionId = item.getActionId();
		// Converts 8 dp to pixels. Rows get this vertically, twice this horizontally, and this gap
		// between icon and title.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);

		TextView row = new TextView(context);
		row.setText(item.getTitle());
		row.setTextColor(Color.WHITE);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		row.setCompoundDrawablePadding(padding);
		row.setPadding(2 * padding, padding, 2 * padding, padding);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after the items were added still
				// receives their clicks.
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, actionId);
				}
				// The popup closes after any row click, whether or not a listener is set.
				window.dismiss();
			}
		});
		container.addView(row, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Any style above 0 opens the popup with the framework's dialog animation, 0 with none.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show(View anchor) {
		// The animation is chosen at show time, so a setAnimStyle call takes effect on the next
		// show.
		window.setAnimationStyle(animStyle > 0 ? android.R.style.Animation_Dialog : 0);
		window.showAsDropDown(anchor);
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
