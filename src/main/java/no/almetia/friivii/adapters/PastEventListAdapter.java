/*
 * Feeds a list view with past events split into sections, where each section is a header row
 * followed by its event rows, all flattened into one position range. setEvents stores the list and
 * calls splitToGroups, which builds the Group list. getCount, getItem and getItemViewType all walk
 * that Group list with the same running counter, adding one header row plus the group's events per
 * group. getView picks a header or event layout by view type and fills event rows from the Event
 * model, looking up a parent's name among the listed events. markEventAsRead flags an event and
 * redraws.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.utils.DateUtil;

public class PastEventListAdapter extends BaseEventListAdapter {
    /**
     * Formats only the full month name, in the default locale, for section headers; the year is
     * appended separately in splitToGroups.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("MMMM");
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the caller's list from setEvents; splitToGroups removes events without a usable date
     * from it in place.
     */
    private List<Event> mEvents;
    /**
     * Sections in the order splitToGroups created them; every position computation below is
     * derived from this list, so it must be rebuilt whenever mEvents changes.
     */
    private List<Group> mGroups;

    public PastEventListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mEvents = new ArrayList<>();
        mGroups = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // Each group contributes its header row plus one row per event; groups of 2 and 3 events
        // give 3 + 4 = 7 rows.
        int counter = 0;
        for (int i = 0; i < mGroups.size(); i++) {
            counter += mGroups.get(i).events.size() + 1;
        }
        return counter;
    }

    @Override
    public Object getItem(int i) {
        int counter = 0;

        // Walks the groups with counter sitting at the current group's header position. With
        // groups of 2 and 3 events, position 3 matches the second header. Position 4 passes the
        // first group (counter 3), then counter becomes 7 and the index is 4 - (7 - 3 - 1) - 1 =
        // 0, the second group's first event.
        for (int j = 0; j < mGroups.size(); j++) {
            if (i == counter) {
                return mGroups.get(j);
            }
            counter += 1 + mGroups.get(j).events.size();
            if (i < counter) {
                return mGroups.get(j).events.get(i - (counter - mGroups.get(j).events.size() - 1) - 1);
            }
        }

        // Reached for positions at or past getCount(), and for any position when there are no
        // groups.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns 1 for header rows and 0 for event rows. Position 0 is the first header; after that,
     * a position equal to the running counter is the next group's header. With groups of 2 and 3
     * events, positions 0 and 3 give 1 and the rest give 0.
     */
    @Override
    public int getItemViewType(int position) {
        int counter = 0;
        if (position == 0) {
            return 1;
        }

        for (int j = 0; j < mGroups.size(); j ++) {
            counter += 1 + mGroups.get(j).events.size();
            if (position < counter) {
                return 0;
            }
            if (position == counter) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, so the list recycles header views only into header rows and event views
        // only into event rows, which keeps the tag casts in getView matching.
        return 2;
    }


    /**
     * Returns the group whose header or events cover position i, using the same counter as
     * getItem; null past the end.
     */
    private Group getGroupByPosition(int i) {
        int counter = 0;
        for (int j = 0; j < mGroups.size(); j ++) {
            counter += 1 + mGroups.get(j).events.size();
            if(i < counter) {
                return mGroups.get(j);
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Header views keep their TextView directly as the tag, while event views keep a
        // ViewHolder.
        if (getItemViewType(position) == 1) {
            if (view == null) {
                view = mInflater.inflate(R.layout.past_events_header, null);
                TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);

                view.setTag(txtTitle);
            }

            ((TextView)view.getTag()).setText(((Group)getItem(position)).name);
            return view;
        }

        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();

            view = mInflater.inflate(R.layout.list_event_item, null);
            viewHolder.eventImage = (ImageView) view.findViewById(R.id.event_list_item_image);
            viewHolder.eventTitleLarge = (TextView) view.findViewById(R.id.event_list_item_title_large);
            viewHolder.eventTitleSmall = (TextView) view.findViewById(R.id.event_list_item_title_small);
            viewHolder.eventParentTitle = (TextView) view.findViewById(R.id.event_list_item_parent_title);
            viewHolder.eventCounter = (TextView) view.findViewById(R.id.event_list_item_subevents_counter);
            viewHolder.eventDate = (TextView) view.findViewById(R.id.event_list_item_date);
            viewHolder.eventCategoryOwner = (TextView) view.findViewById(R.id.event_list_item_owner);
            viewHolder.eventUnreadToken = view.findViewById(R.id.event_list_item_unread_token);
            viewHolder.eventTitleContainerSmall = view.findViewById(R.id.event_list_item_title_container_small);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Header positions returned above, so this is an Event here.
        Object itemObj = getItem(position);

        if (itemObj != null) {
            Event event = (Event)itemObj;

            // Picasso shows the placeholder until the image loads and replaces any image left from
            // a recycled row.
            Picasso.with(mContext).load(event.getImageUrl()).placeholder(R.drawable.home_event_image_placeholder).into(viewHolder.eventImage);

            // A zero count clears the text so a recycled row doesn't keep an earlier number.
            int eventsCount = event.getSubEventsCount();
            if (eventsCount > 0) {
                viewHolder.eventCounter.setText(String.valueOf(eventsCount));
            } else {
                viewHolder.eventCounter.setText("");
            }

            String eventTitle = event.getName();

            if (eventTitle != null) {
                int parentId = event.getParentId();
                String parentName = null;
                // parent title is shown only if the parent is in the current list
                boolean hasParent = parentId != 0 && getEventNameById(parentId) != null;
                if (hasParent) {
                    parentName = getEventNameById(parentId);
                }
                if (hasParent) {
                    viewHolder.eventTitleLarge.setVisibility(View.GONE);
                    viewHolder.eventTitleContainerSmall.setVisibility(View.VISIBLE);
                    viewHolder.eventTitleSmall.setText(eventTitle);
                    viewHolder.eventParentTitle.setText(parentName);
                } else {
                    viewHolder.eventTitleLarge.setVisibility(View.VISIBLE);
                    viewHolder.eventTitleLarge.setText(eventTitle);
                    viewHolder.eventTitleContainerSmall.setVisibility(View.GONE);
                }
            } else {
                // With no title the large title keeps its space but is hidden, and the small title
                // block is removed.
                viewHolder.eventTitleLarge.setVisibility(View.INVISIBLE);
                viewHolder.eventTitleContainerSmall.setVisibility(View.GONE);
            }

            String startAt = event.getStartAt();
            String endAt = event.getEndAt();

            if (startAt != null && endAt != null) {
                String dateRange = DateUtil.getDateRangeStringForEventList(startAt, endAt);
                viewHolder.eventDate.setText(dateRange);
            } else {
                viewHolder.eventDate.setText("");
            }

            String category = event.getEventCategory();
            String owner = event.getOwner();

            if (category != null && owner != null) {
                // Joins category and owner with a localized separator between spaces; if either is
                // missing the field is cleared.
                String categoryOwner = String.format("%s %s %s", category, mContext.getString(R.string.event_category_owner_separator), owner);
                viewHolder.eventCategoryOwner.setText(categoryOwner);
            } else {
                viewHolder.eventCategoryOwner.setText("");
            }

            // The unread marker shows until markEventAsRead sets the viewed flag.
            if (event.isViewed()) {
                viewHolder.eventUnreadToken.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.eventUnreadToken.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Searches only events currently placed in groups, so a parent dropped for lacking a date, or
     * not in this list, gives null. Each getItem call walks the groups again.
     */
    private String getEventNameById(int id) {
        for (int i = 0; i < getCount(); i++) {
            Object item = getItem(i);
            if (item instanceof Event) {
                Event e = (Event) item;
                if (e.getId() == id) {
                    return e.getName();
                }
            }
        }

        return null;
    }

    @Override
    public void markEventAsRead(int position) {
        // A header position holds a Group, so the cast fails and nothing is marked; the redraw
        // still runs.
        try {
            Event event = (Event) getItem(position);
            event.setViewed(true);
        } catch (ClassCastException e) {
            // position is header
        }

        // Rebinds visible rows so the unread marker hides.
        notifyDataSetChanged();
    }

    @Override
    public void setEvents(List<Event> events) {
        // The list is kept by reference, so events without dates are removed from the caller's
        // list during splitToGroups.
        mEvents = events;

        if (mEvents == null) {
            mEvents = new ArrayList<>();
        }

        // Rebuilding groups is what makes the new events appear, because getCount and getItem read
        // only mGroups.
        splitToGroups();
    }

    static class ViewHolder {
        ImageView eventImage;
        TextView eventTitleLarge;
        TextView eventTitleSmall;
        TextView eventParentTitle;
        TextView eventCounter;
        TextView eventDate;
        TextView eventCategoryOwner;
        View eventUnreadToken;
        View eventTitleContainerSmall;
    }

    /**
     * A section: its upper-case header text and its events in list order.
     */
    class Group {
        String name;
        List<Event> events = new ArrayList<>();
    }

    // groups events by month of their start (or end) date; events without a date are dropped
    protected void splitToGroups() {
        // month == -1 means a new group must start; year starts at -1 so the first dated event
        // never matches it.
        int month = -1;
        int year = -1;
        // Date.getYear counts years from 1900, the same base as eventYear below, so the two
        // compare directly.
        int currentYear = new Date().getYear();

        Group g = null;

        mGroups.clear();

        for (int j = 0; j < mEvents.size(); j ++) {
            Date date = DateUtil.getDateFromEventString(mEvents.get(j).getStartAt());
            if (date == null) {
                date = DateUtil.getDateFromEventString(mEvents.get(j).getEndAt());
            }

            // Removing shifts the next event into index j, so j is stepped back to visit it.
            if (date == null) {
                mEvents.remove(j);
                j --;
            } else {

                int eventMonth = date.getMonth();
                int eventYear = date.getYear();

                // Only consecutive events with the same month and year share a group, and the
                // input is not sorted here. Months 2, 2, 3, 2 of one year give three groups: [2,
                // 2], [3], [2].
                if ((month != -1 && month != eventMonth) || year != eventYear) {
                    month = -1;
                }

                if (month == -1) {
                    g = new Group();
                    g.name = SDF.format(date);
                    // Other years get the year appended, with getYear() + 1900 turning the offset
                    // back into the calendar year; headers for the current year show only the
                    // month.
                    if (eventYear != currentYear) {
                        g.name += ", " + (eventYear + 1900);
                    }
                    g.name = g.name.toUpperCase();
                    mGroups.add(g);
                    month = eventMonth;
                    year = eventYear;
                }
                // g is set by this point, since the first dated event opens a group.
                g.events.add(mEvents.get(j));
            }
        }
    }
}
