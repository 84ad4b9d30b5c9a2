/*
 * Renders each Measurement as a list row showing its date in the device's date format and its
 * height and weight with unit labels. Any value that is zero is left blank.
 */
package org.galnelia.daneko;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MeasurementAdapter extends ArrayAdapter<Measurement> {
	private List<Measurement> mItems;
	private LayoutInflater mInflater;
	private Context mContext;
	private final String mHeight;
	private final String mWeight;

	public MeasurementAdapter(Context context, int textViewResourceId, List<Measurement> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		// Unit labels are read once here, so a unit change after construction reaches the rows
		// only when a new adapter is built.
		mHeight = context.getString(Unit.getHeight());
		mWeight = context.getString(Unit.getWeight());
		mItems = items;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View rv;
		// Recycled rows are reused as they are. Every text field is overwritten below, so no
		// values from an earlier item remain.
		if (convertView != null) {
			rv = convertView;
		} else {
			rv = mInflater.inflate(R.layout.graph_list, null);
		}
		
		Measurement item = mItems.get(position);
		TextView tv = (TextView) rv.findViewById(R.id.history_date);
		tv.setText(DateFormat.getDateFormat(mContext).format(item.getDate()));
		tv = (TextView) rv.findViewById(R.id.history_unit_of_height);
		// A zero height hides both the number and its unit, treating zero as not recorded. Weight
		// follows the same rule below.
		tv.setText(item.getHeight() == 0 ? "" : mHeight);
		tv = (TextView) rv.findViewById(R.id.history_height);
		tv.setText(item.getHeight() == 0 ? "" : Float.toString(item.getHeight()));
		tv = (TextView) rv.findViewById(R.id.history_unit_of_weight);
		tv.setText(item.getWeight() == 0 ? "" : mWeight);
		tv = (TextView) rv.findViewById(R.id.history_weight);
		tv.setText(item.getWeight() == 0 ? "" : Float.toString(item.getWeight()));
		
		return rv;
	}

}
