/*
 * Binds a list of Event objects to rows of the list_event_item layout. getView inflates a row
 * once, caches its child views in a ViewHolder kept as the view tag, then fills image, sub-event
 * counter, title, date range, category line and unread marker from the event at that position. A
 * sub-event's parent title is found by looking up the parent's name in the same list, so a parent
 * is shown only when it is loaded alongside its child. setEvents swaps in the backing list, and
 * markEventAsRead sets an event's viewed flag and asks the list to redraw.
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

public class EventListAdapter extends BaseEventListAdapter {

    /**
     * Caches the row's child views so a reused row skips findViewById; one instance exists per
     * inflated row and is reached through the view tag.
     */
    static class ViewHolder {
        ImageView eventImage;
        TextView eventTitleLarge;
        TextView eventTitleSmall;
        View eventTitleContainerSmall;
        TextView eventParentTitle;
        TextView eventCounter;
        TextView eventDate;
        TextView eventCategoryOwner;
        View eventUnreadToken;
    }

    /**
     * Never null after construction or setEvents, so getCount and getItem use it without a guard.
     */
    private List<Event> mEvents;
    private LayoutInflater mInflater;
    private Context mContext;

    public EventListAdapter(Context context) {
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
        // The id is the position itself, so it changes whenever the list is replaced or reordered.
        return i;
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Reused rows keep whatever visibility and text the last event gave them, which is why
        // each branch below sets every field it touches.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_event_item, null);

            viewHolder.eventImage = (ImageView) convertView.findViewById(R.id.event_list_item_image);
            viewHolder.eventTitleLarge = (TextView) convertView.findViewById(R.id.event_list_item_title_large);
            viewHolder.eventTitleSmall = (TextView) convertView.findViewById(R.id.event_list_item_title_small);
            viewHolder.eventParentTitle = (TextView) convertView.findViewById(R.id.event_list_item_parent_title);
            viewHolder.eventCounter = (TextView) convertView.findViewById(R.id.event_list_item_subevents_counter);
            viewHolder.eventDate = (TextView) convertView.findViewById(R.id.event_list_item_date);
            viewHolder.eventCategoryOwner = (TextView) convertView.findViewById(R.id.event_list_item_owner);
            viewHolder.eventUnreadToken = convertView.findViewById(R.id.event_list_item_unread_token);

            viewHolder.eventTitleContainerSmall = convertView.findViewById(R.id.event_list_item_title_container_small);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Object obj = getItem(position);
        if (obj != null) {
            Event event = (Event) obj;
            // Picasso shows the placeholder until the image arrives, and a new load into a reused
            // ImageView replaces any request still pending for it.
            Picasso.with(mContext).load(event.getImageUrl())
                    .placeholder(R.drawable.home_event_image_placeholder)
                    .into(viewHolder.eventImage);

            int eventsCount = event.getSubEventsCount();
            // Three sub-events show "3"; zero or a negative count clears any counter left over
            // from a reused row.
            if (eventsCount > 0) {
                viewHolder.eventCounter.setText(String.valueOf(eventsCount));
            } else {
                viewHolder.eventCounter.setText("");
            }

            String title = event.getName();
            if (title != null) {
                int parentId = event.getParentId();
                // The small layout is used only when the parent id is non-zero and that parent is
                // also in this list. For example, parentId 7 with an event 7 named "Festival"
                // loaded shows the small title with "Festival" as parent title, while parentId 7
                // with no event 7 loaded falls back to the large title. Each lookup scans the
                // list, and this branch does it twice.
                if (parentId != 0 &&
                        getEventNameById(parentId) != null) {
                    // If event has parent, use way smaller title.
                    viewHolder.eventTitleLarge.setVisibility(View.GONE);
                    viewHolder.eventTitleContainerSmall.setVisibility(View.VISIBLE);
                    viewHolder.eventTitleSmall.setText(title);
                    String parentTitle = getEventNameById(parentId);
                    viewHolder.eventParentTitle.setText(parentTitle);

                } else {
                    // If no parent, use slightly bigger title.
                    viewHolder.eventTitleLarge.setVisibility(View.VISIBLE);
                    viewHolder.eventTitleLarge.setText(title);
                    viewHolder.eventTitleContainerSmall.setVisibility(View.GONE);
                }

            } else {
                // INVISIBLE keeps the large title's space in the row, while the small container is
                // removed from layout entirely.
                viewHolder.eventTitleLarge.setVisibility(View.INVISIBLE);
                viewHolder.eventTitleContainerSmall.setVisibility(View.GONE);
            }

            String startDate = event.getStartAt();
            String endDate = event.getEndAt();
            // The range text needs both ends; if either is missing the date line is blanked.
            if (startDate != null && endDate != null) {
                viewHolder.eventDate.setText(DateUtil.getDateRangeStringForEventList(startDate,
                        endDate));
            } else {
                viewHolder.eventDate.setText("");
            }

            // The caption is looked up from the category name. A null caption or owner blanks the
            // whole line rather than showing half of it; otherwise caption, separator string and
            // owner are joined with single spaces.
            String category = EventCategoryUtil.getCategoryCaptionByName(mContext,
                    event.getEventCategory());
            String owner = event.getOwner();
            if (category != null && owner != null) {
                viewHolder.eventCategoryOwner.setText(String.format("%s %s %s", category,
                        mContext.getString(R.string.event_category_owner_separator), owner));
            } else {
                viewHolder.eventCategoryOwner.setText("");
            }

            // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows lay out
            // alike.
            if (event.isViewed()) {
                viewHolder.eventUnreadToken.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.eventUnreadToken.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Helper for getting the name of event from event id.
     */
    private String getEventNameById(int id) {
        // Linear search that returns the first event whose id matches, so an id shared by two
        // events resolves to the earlier one; null means the parent is not loaded.
        for (int i = 0; i < this.getCount(); i++) {
            Event event = (Event) this.getItem(i);
            if (event.getId() == id) {
                return event.getName();
            }
        }
        // No event found.
        return null;
    }

    @Override
    public void markEventAsRead(int itemPosition) {
        // Changes the Event object itself, so the flag is kept across redraws and seen by any
        // other holder of that event; a position outside the list throws.
        mEvents.get(itemPosition).setViewed(true);
        notifyDataSetChanged();
    }

    @Override
    public void setEvents(List<Event> events) {
        // Keeps the caller's list without copying, so later changes to it show through. This
        // method does not trigger a redraw itself, so rows show the new data only once a redraw
        // happens.
        mEvents = events;

        // A null argument becomes an empty list, keeping the non-null rule that getCount relies
        // on.
        if (mEvents == null) {
            mEvents = new ArrayList<>();
        }
    }
}
