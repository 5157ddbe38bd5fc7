/*
 * Shows event hosts grouped into sections, each section as a header row followed by its hosts.
 * setEventHosts rebuilds a flat list of item holders, each carrying either a section title or a
 * host, and the adapter methods read positions from that flat list. Sections are ordered by how
 * many hosts they hold, fewest first, and hosts within a section by title then subtitle, ignoring
 * case.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.EventHost;

public class EventHostAdapter extends BaseAdapter {

    /**
     * View types double as indexes into the list's recycled-view pools, so they must stay within 0
     * to getViewTypeCount() - 1.
     */
    private static final int VIEW_HOLDER_TYPE_UNDEFINED = 0;
    private static final int VIEW_HOLDER_TYPE_CATEGORY = 1;
    private static final int VIEW_HOLDER_TYPE_EVENT_HOST = 2;

    /**
     * Raw hosts from the last setEventHosts call; only updateItemHolders reads it.
     */
    private List<EventHost> mHostsList;
    /**
     * Flattened rows, a header then its hosts for each section, that adapter positions index into.
     */
    private List<ItemHolder> mItemHolderList;

    private LayoutInflater mInflater;

    public EventHostAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHostsList = new ArrayList<>();
        mItemHolderList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItemHolderList != null ? mItemHolderList.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // One count each for the undefined, section and host types.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        // Returns the host for host rows and null for section headers, since their holder has no
        // host.
        return mItemHolderList == null || mItemHolderList.isEmpty() ?
                null : mItemHolderList.get(position).host;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        // Read before inflating so the layout matches the row's kind; a recycled view is reused as
        // is because the list only hands back views of the same type.
        int viewType = getItemViewType(position);
        if (v == null) {
            holder = new ViewHolder();
            switch (viewType) {
                case VIEW_HOLDER_TYPE_CATEGORY:
                    v = mInflater.inflate(R.layout.list_event_host_section, null);
                    holder.sectionTitle = (TextView) v.findViewById(R.id.event_host_section_title);
                    break;
                case VIEW_HOLDER_TYPE_EVENT_HOST:
                    v = mInflater.inflate(R.layout.list_event_host_item, null);
                    holder.title = (TextView) v.findViewById(R.id.event_host_title);
                    holder.subTitle = (TextView) v.findViewById(R.id.event_host_subtitle);
                    break;
            }
            holder.viewType = viewType;
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        ItemHolder itemHolder = mItemHolderList.get(position);
        if (itemHolder != null) {
            if (viewType == VIEW_HOLDER_TYPE_CATEGORY) {
                holder.sectionTitle.setText(itemHolder.sectionTitle);
            } else if (viewType == VIEW_HOLDER_TYPE_EVENT_HOST) {
                EventHost host = itemHolder.host;
                if (host != null) {
                    holder.title.setText(host.getTitle());
                    String subtitle = host.getSubTitle();
                    if (subtitle == null || subtitle.isEmpty()) {
                        holder.subTitle.setVisibility(View.GONE);
                    } else {
                        holder.subTitle.setVisibility(View.VISIBLE);
                        holder.subTitle.setText(subtitle);
                    }
                }
            }
        }
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        ItemHolder itemHolder = mItemHolderList.get(position);
        if (itemHolder != null) {
            // A holder with exactly one of the two fields set is a host or a header; anything else
            // counts as undefined.
            if (itemHolder.host != null && itemHolder.sectionTitle == null) {
                return VIEW_HOLDER_TYPE_EVENT_HOST;
            } else if (itemHolder.sectionTitle != null && itemHolder.host == null) {
                return VIEW_HOLDER_TYPE_CATEGORY;
            }
        }

        return VIEW_HOLDER_TYPE_UNDEFINED;
    }

    /**
     * Holders are rebuilt before notifying, so the list never reads positions from the old layout.
     */
    public void setEventHosts(List<EventHost> hosts) {
        mHostsList = hosts;
        updateItemHolders();
        notifyDataSetChanged();
    }

    private void updateItemHolders() {
        // separate hosts list into several groups categorized by section
        Hashtable<String, List<EventHost>> htEventHosts = new Hashtable<>();
        for (EventHost host : mHostsList) {
            // Sections are upper-cased, so "north" and "North" fall into one group titled "NORTH".
            String section = host.getSection().toUpperCase();
            if (!htEventHosts.containsKey(section)) {
                ArrayList<EventHost> eventHosts = new ArrayList<>();
                eventHosts.add(host);
                htEventHosts.put(section, eventHosts);
            } else {
                List<EventHost> eventHosts = htEventHosts.get(section);
                eventHosts.add(host);
            }
        }

        // sort sections by amount of their event hosts in ascending order
        final List<String> sectionsList = new ArrayList<>();
        sectionsList.addAll(htEventHosts.keySet());
        // Sorting by size puts a section with 2 hosts before one with 5; sections of equal size
        // keep the order the Hashtable key set gave them, since Collections.sort is stable.
        Collections.sort(sectionsList, new Comparator<String>() {
            @Override
            public int compare(String section1, String section2) {
                int section1Size = htEventHosts.get(section1).size();
                int section2Size = htEventHosts.get(section2).size();

                return section1Size - section2Size;
            }
        });

        // create items list for Adapter
        mItemHolderList.clear();
        for (String section : sectionsList) {
            // title goes first
            ItemHolder itemHolderTitle = new ItemHolder();
            itemHolderTitle.sectionTitle = section;
            itemHolderTitle.host = null;
            mItemHolderList.add(itemHolderTitle);

            // then list of event hosts belonging to section
            List<EventHost> eventHosts = htEventHosts.get(section);
            // Sorts the section's list in place; these lists are built fresh earlier in this
            // method.
            Collections.sort(eventHosts, new Comparator<EventHost>() {
                @Override
                public int compare(EventHost host1, EventHost host2) {
                    // need to sort two strings: title and subtitle
                    // first compare titles and if they are the same compare subtitles

                    String title1 = host1.getTitle();
                    String title2 = host2.getTitle();
                    // A missing subtitle sorts as an empty one.
                    String subTitle1 = host1.getSubTitle() != null ? host1.getSubTitle() : "";
                    String subTitle2 = host2.getSubTitle() != null ? host2.getSubTitle() : "";

                    // Titles "Club" and "club" compare equal, so subtitles decide, e.g. "" before
                    // "Junior"; otherwise titles decide alone.
                    return title1.equalsIgnoreCase(title2) ?
                            subTitle1.compareToIgnoreCase(subTitle2) :
                            title1.compareToIgnoreCase(title2);
                }
            });
            for (EventHost eventHost : eventHosts) {
                ItemHolder itemHolder = new ItemHolder();
                itemHolder.sectionTitle = null;
                itemHolder.host = eventHost;
                mItemHolderList.add(itemHolder);
            }
        }
    }

    static class ViewHolder {
        TextView sectionTitle;
        TextView title;
        TextView subTitle;
        int viewType;
    }

    /**
     * One flattened row: a section header when only sectionTitle is set, a host when only host is
     * set.
     */
    static class ItemHolder {
        String sectionTitle;
        EventHost host;
    }
}
