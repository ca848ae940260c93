/*
 * Binds a RowFile array to list rows: getView reuses the recycled row when the list offers one,
 * inflates the layout given to the constructor otherwise, then sets the row's icon and title from
 * the item at that position.
 */
package com.RALRIRIO.readmycopy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows each RowFile of the list with its icon and its name.
 */
public class CustomAdaptater extends ArrayAdapter<RowFile> {
	private int layoutResourceId;

	public CustomAdaptater(Context context, int layoutResourceId, RowFile[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// False for attachToRoot: the list attaches the returned row itself.
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		RowFile rowFile = getItem(position);
		((ImageView) row.findViewById(R.id.imgIcon)).setImageResource(rowFile.icon);
		((TextView) row.findViewById(R.id.txtTitle)).setText(rowFile.title);
		return row;
	}
}
