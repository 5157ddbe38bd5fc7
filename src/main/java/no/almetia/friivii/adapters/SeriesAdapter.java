/*
 * Shows each Series of a result as one row of the list_series_item layout, filling its name, sum
 * and inner-tens text views.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Series;

/**
 * Lists the series of a result: name, sum and inner tens.
 */
public class SeriesAdapter extends ArrayAdapter<Series> {

	private LayoutInflater mInflater;

	public SeriesAdapter(Context context, List<Series> series) {
		// Passing 0 as the row resource is harmless here because getView inflates every row
		// itself.
		super(context, 0, series);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A row is inflated only when none is handed back for reuse; a reused row just gets its
		// three texts replaced.
		if (v == null) {
			v = mInflater.inflate(R.layout.list_series_item, parent, false);
		}
		Series series = getItem(position);
		((TextView) v.findViewById(R.id.txt_series_name)).setText(series.getName());
		((TextView) v.findViewById(R.id.txt_series_sum)).setText(series.getSum());
		((TextView) v.findViewById(R.id.txt_series_it)).setText(series.getIt());
		return v;
	}
}
