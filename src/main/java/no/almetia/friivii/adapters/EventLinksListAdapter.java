/*
 * Lists event links as single text rows showing each link's label, recycling row views through a
 * ViewHolder.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.EventLink;

public class EventLinksListAdapter extends ArrayAdapter<EventLink> {

	private LayoutInflater mInflater;
	private Context mContext;
	
	public EventLinksListAdapter(Context context) {
		// Resource id 0 is passed because getView inflates its own row layout instead of the
		// ArrayAdapter default one.
		super(context, 0);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		if (v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.list_event_link_item, null);
			holder.eventLink = (TextView) v.findViewById(R.id.classification_label);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		Object item = getItem(position);
		if (item != null) {
			EventLink eventLink = (EventLink) item;
			String label = eventLink.getLabel();
			// A null label becomes empty text so a recycled row does not show the previous link's
			// label.
			if (label != null) {
				holder.eventLink.setText(label);
			} else {
				holder.eventLink.setText("");
			}
		}
		return v;
	}
	
	static class ViewHolder {
		TextView eventLink;
	}
	
}
