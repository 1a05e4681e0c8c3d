package ru.obnolio.viewcommons.views.draglistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drag-sort list of the mobeta library under the name the layouts and fragments use.
 */
public class DragSortListView extends com.mobeta.android.dslv.DragSortListView {

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
