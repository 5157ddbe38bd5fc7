/*
 * Feeds a list view with Place rows, each in the platform's two-line item with the name on top and
 * the address below. setPlaces swaps the whole list, and rows are read by position.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.models.Place;

/**
 * Lists the places found by the place search: name and address.
 */
public class PlaceListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Starts empty and never holds null, so getCount is 0 before the first search.
	 */
	private List<Place> mPlaces = new ArrayList<Place>();

	public PlaceListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public List<Place> getPlaces() {
		// Returns the live list, not a copy, so changes to it show on the next redraw.
		return mPlaces;
	}

	/**
	 * A null list (no answer) shows no places.
	 */
	public void setPlaces(List<Place> places) {
		mPlaces = places != null ? places : new ArrayList<Place>();
	}

	@Override
	public int getCount() {
		return mPlaces.size();
	}

	@Override
	public Object getItem(int position) {
		return mPlaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a different place once a new list is set.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A reused row already has both text views, so only a fresh row is inflated.
		if (v == null) {
			v = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Place place = mPlaces.get(position);
		((TextView) v.findViewById(android.R.id.text1)).setText(place.getName());
		((TextView) v.findViewById(android.R.id.text2)).setText(place.getAddress());
		return v;
	}
}
