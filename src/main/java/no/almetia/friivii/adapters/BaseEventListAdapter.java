package no.almetia.friivii.adapters;

import android.widget.BaseAdapter;

import java.util.List;

import no.almetia.friivii.models.Event;

/**
 * Base for event list adapters that can mark a single event as read by its list position and
 * replace the whole event list.
 */
public abstract class BaseEventListAdapter extends BaseAdapter {

	public abstract void markEventAsRead(int itemPosition);
	
	public abstract void setEvents(List<Event> events);

}
