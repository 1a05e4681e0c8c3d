/*
 * List adapter for a context menu. Callers add icon-and-title entries with addItem, and the list
 * uses getCount, getItem and getView to draw one row per entry in insertion order. The int passed
 * to the constructor, such as one of the three context constants, is stored unchanged and returned
 * by getId so a caller can tell which menu is showing.
 */
package com.ixdalio.radiocent.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.radiocent.R;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuAdapter extends BaseAdapter {
	
	public static final int SONG_CONTEXT = 0;
	public static final int BOOKMARK_CONTEXT = 1;
    public static final int RADIO_CONTEXT = 2;
	
	private int id;
	
	private LayoutInflater inflater;
	private List<Item> items = new ArrayList<Item>();
	
	public ContextMenuAdapter(Context context, int id) {
		this.id = id;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(Integer imgId, String title) {
		items.add(new Item(imgId, title));
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	public int getId() {
		return id;
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal list positions, since items are only ever appended.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A fresh row is inflated on every call and the passed-in row is not reused, so each row
		// is built entirely from its own Item.
		View view = inflater.inflate(R.layout.context_item, parent, false);
		
		Item item = getItem(position);
		
		ImageView img = (ImageView) view.findViewById(R.id.item_img);
		if (item.getImgId() != null) {
			img.setImageResource(item.getImgId());
			img.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
			// an entry has an icon.
			img.setVisibility(View.INVISIBLE);
		}
		
		TextView text = (TextView) view.findViewById(R.id.item_title);
		text.setText(item.getTitle());
		
		return view;
	}
	
	/**
	 * An entry that never changes after construction; a null imgId means the row shows no icon.
	 */
	public class Item {
		
		private Integer imgId;
		private String title;
		
		public Item(Integer imgId, String title) {
			this.imgId = imgId;
			this.title = title;
		}

		public Integer getImgId() {
			return imgId;
		}

		public String getTitle() {
			return title;
		}
	}

}
