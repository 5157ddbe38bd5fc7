/*
 * List row for one event. It shows the image, the title, an optional parent title, the sub-event
 * count, the date range, a category-and-owner caption and an unread marker. setData must run
 * before any click is handled, because onClick uses the stored event. Each branch in setData sets
 * its views' text or visibility, so a reused row does not show values left over from the previous
 * event. A click marks the event as viewed and hides the marker before the listener is told.
 */
package no.almetia.friivii.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.utils.DateUtil;
import no.almetia.friivii.utils.EventCategoryUtil;

/**
 * Item view for events in a list.
 */
public class EventView extends LinearLayout implements View.OnClickListener {

    private OnEventClickListener mOnEventClickListener;

    private ImageView mEventImage;
    private TextView mEventTitleLarge;
    private TextView mEventTitleSmall;
    private TextView mEventParentTitle;
    private TextView mEventCounter;
    private TextView mEventDate;
    private TextView mEventCategoryOwner;
    private View mEventUnreadToken;
    private View mEventTitleContainerSmall;

    private Event mEvent;
    /**
     * This is the context given to the constructor; it is used only for the category caption
     * lookup.
     */
    private Context mContext;

    public EventView(Context context) {
        super(context);
        mContext = context;

        init();
    }

    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }

    public EventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        init();
    }

    /**
     * Inflate EventView layout and find its child views.
     */
    protected void init() {
        inflate(getContext(), R.layout.list_event_item, this);

        mEventImage = (ImageView) findViewById(R.id.event_list_item_image);
        mEventTitleLarge = (TextView) findViewById(R.id.event_list_item_title_large);
        mEventTitleSmall = (TextView) findViewById(R.id.event_list_item_title_small);
        mEventParentTitle = (TextView) findViewById(R.id.event_list_item_parent_title);
        mEventCounter = (TextView) findViewById(R.id.event_list_item_subevents_counter);
        mEventDate = (TextView) findViewById(R.id.event_list_item_date);
        mEventCategoryOwner = (TextView) findViewById(R.id.event_list_item_owner);
        mEventUnreadToken = findViewById(R.id.event_list_item_unread_token);
        mEventTitleContainerSmall = findViewById(R.id.event_list_item_title_container_small);

        setOnClickListener(this);
    }

    /**
     * Set event details to this view.
     *
     * @param event event that we will display in this EventView.
     */
    public void setData(Event event) {
        // With no parent given, the event is always shown with the large title.
        setData(event, null);
    }

    /**
     * Set event details to this view.
     *
     * @param event  event that we will display in this EventView.
     * @param parent parent event of given event so we can display it as caption for it.
     */
    public void setData(Event event, Event parent) {
        mEvent = event;

        // Picasso loads asynchronously and shows the placeholder until the image arrives.
        Picasso.with(getContext())
                .load(event.getImageUrl())
                        .placeholder(R.drawable.home_event_image_placeholder)
                        .into(mEventImage);


        // Set event counter
        int subEventCounter = event.getSubEventsCount();
        // A count of zero or below blanks the counter instead of showing 0.
        if (subEventCounter > 0) {
            mEventCounter.setText(String.valueOf(subEventCounter));

        } else {
            mEventCounter.setText("");
        }

        // Event name
        String eventName = event.getName();
        if (eventName != null) {

            // The parent title is shown only when the event has a non-zero parent id and the
            // caller supplies the parent. If either is missing, the event falls back to the large
            // title.
            int parentId = event.getParentId();

            // Check should we display parent and display it
            if (parentId == 0 || parent == null) {

                // Event without displayed parent
                mEventTitleLarge.setVisibility(VISIBLE);
                mEventTitleLarge.setText(eventName);
                mEventTitleContainerSmall.setVisibility(GONE);

            } else {

                // Sub event
                mEventTitleLarge.setVisibility(GONE);
                mEventTitleContainerSmall.setVisibility(VISIBLE);
                // Show only name because we obtained parents name
                mEventTitleSmall.setText(eventName);
                // Parents name
                mEventParentTitle.setText(parent.getName());
            }

        } else {
            // Event without name: hide the title.
            mEventTitleLarge.setVisibility(INVISIBLE);
            mEventTitleContainerSmall.setVisibility(GONE);
        }

        // Format time
        String startTime = event.getStartAt();
        String endTime = event.getEndAt();
        // Both ends are needed, so an event with only a start time shows no date.
        if (startTime != null && endTime != null) {
            String time = DateUtil.getDateRangeStringForEventList(startTime, endTime);
            mEventDate.setText(time);
        } else {
            mEventDate.setText("");
        }

        // Event owner
        String categoryCaption = EventCategoryUtil.getCategoryCaptionByName(mContext, event.getEventCategory());
        String owner = event.getOwner();

        // Example: the caption "Football", a separator resource of "by" and the owner "Team A"
        // produce "Football by Team A". A null caption or a null owner blanks the line.
        if (categoryCaption != null && owner != null) {
            final String captionString = "%s %s %s";
            String caption = String.format(captionString, categoryCaption, getContext().getString(R.string.event_category_owner_separator), owner);
            mEventCategoryOwner.setText(caption);
        } else {
            mEventCategoryOwner.setText("");
        }

        if (event.isViewed()) {
            mEventUnreadToken.setVisibility(INVISIBLE);
        } else {
            mEventUnreadToken.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {

        // Without a listener, a click changes nothing, not even the viewed flag. The flag is set
        // on the Event object that was passed to setData, so its holder sees the change, and a
        // later setData with that object keeps the marker hidden.
        if (mOnEventClickListener != null) {
            mEvent.setViewed(true);
            mEventUnreadToken.setVisibility(INVISIBLE);
            mOnEventClickListener.onEventClick(mEvent);
        }

    }

    public void setOnEventClickListener(OnEventClickListener onEventClickListener) {
        mOnEventClickListener = onEventClickListener;
    }

    public interface OnEventClickListener {
        void onEventClick(Event event);
    }
}
