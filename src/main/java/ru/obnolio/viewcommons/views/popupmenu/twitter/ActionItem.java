/*
 * Holds the id, title and icon that QuickAction reads when it builds a row. The id is what the
 * click callback reports back.
 */
package ru.obnolio.viewcommons.views.popupmenu.twitter;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link QuickAction} menu.
 */
public class ActionItem {

	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
