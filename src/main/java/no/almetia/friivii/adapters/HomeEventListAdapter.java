/*
 * Binds Event objects to rows of the home_event_item layout, which show only image, title, date
 * range and category line. getView inflates each row once, caches its child views in a ViewHolder
 * kept in the view tag, and overwrites every field from the event at the given position, so reused
 * rows carry nothing over. setEvents replaces the backing list, and markEventAsRead sets the
 * event's viewed flag and redraws.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.utils.DateUtil;
import no.almetia.friivii.utils.EventCategoryUtil;

public class HomeEventListAdapter extends BaseEventListAdapter {

    /**
     * Holds the four child views found once at inflation; retrieved through the view tag on reuse.
     */
    static class ViewHolder {
        ImageView eventImage;
        TextView eventTitle;
        TextView eventDate;
        TextView eventCategoryOwner;
    }

    /**
     * Kept non-null by the constructor and setEvents, so getCount never needs a guard.
     */
    private List<Event> mEvents;
    private LayoutInflater mInflater;
    private Context mContext;

    public HomeEventListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEvents = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public Object getItem(int i) {
        return mEvents.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position-based id, stable only while the list stays the same.
        return i;
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.home_event_item, null);

            viewHolder.eventImage = (ImageView) convertView.findViewById(R.id.home_event_image);
            viewHolder.eventTitle = (TextView) convertView.findViewById(R.id.home_event_title);
            viewHolder.eventDate = (TextView) convertView.findViewById(R.id.home_event_date);
            viewHolder.eventCategoryOwner = (TextView) convertView.findViewById(R.id.home_event_owner);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Object obj = getItem(position);
        if (obj != null) {
            Event event = (Event) obj;
            // The placeholder shows until the download finishes, and the new request replaces any
            // pending one for the reused image view.
            Picasso.with(mContext).load(event.getImageUrl())
                    .placeholder(R.drawable.home_event_image_placeholder)
                    .into(viewHolder.eventImage);

            String title = event.getName();
            // A missing title clears the text, so a reused row does not keep the previous event's
            // title.
            if (title != null) {
                viewHolder.eventTitle.setText(title);
            } else {
                viewHolder.eventTitle.setText("");
            }

            String startDate = event.getStartAt();
            String endDate = event.getEndAt();
            if (startDate != null && endDate != null) {
                // Uses the home-specific date range format; a missing start or end blanks the
                // line.
                viewHolder.eventDate.setText(DateUtil.getDateRangeStringForHomeEvent(startDate, endDate));
            } else {
                viewHolder.eventDate.setText("");
            }

            String category = EventCategoryUtil.getCategoryCaptionByName(mContext, event.getEventCategory());
            String owner = event.getOwner();
            // Caption, separator resource and owner are joined with single spaces; if either
            // caption or owner is missing, the line is left empty.
            if (category != null && owner != null) {
                viewHolder.eventCategoryOwner.setText(String.format("%s %s %s", category,
                        mContext.getString(R.string.event_category_owner_separator), owner));
            } else {
                viewHolder.eventCategoryOwner.setText("");
            }
        }

        return convertView;
    }

    @Override
    public void markEventAsRead(int itemPosition) {
        // Changes the shared Event object and redraws; an out-of-range position throws.
        mEvents.get(itemPosition).setViewed(true);
        notifyDataSetChanged();
    }

    @Override
    public void setEvents(List<Event> events) {
        // Takes the caller's list by reference and does not redraw by itself; null becomes an
        // empty list.
        mEvents = events;

        if (mEvents == null) {
            mEvents = new ArrayList<>();
        }
    }
}
