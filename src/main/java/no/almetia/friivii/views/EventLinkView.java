/*
 * Inflates its row layout into itself and shows the label of the EventLink given to setLink. A tap
 * anywhere in the row passes that link to the OnLinkClickListener, if one is set.
 */
package no.almetia.friivii.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.EventLink;

/**
 * View that displays an event link.
 * On click notifies the listener with the link that this object holds.
 */
public class EventLinkView extends LinearLayout implements View.OnClickListener {

    private TextView mLinkTextView;

    private OnLinkClickListener mListener;

    private EventLink mLink;

    public EventLinkView(Context context) {
        super(context);

        init();
    }

    public EventLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EventLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.list_event_link_item, this);

        mLinkTextView = (TextView) findViewById(R.id.classification_label);

        setOnClickListener(this);
    }

    public void setLink(EventLink link) {
        mLink = link;

        // link must not be null, because its label is read at once.
        mLinkTextView.setText(link.getLabel());
    }

    public void setListener(OnLinkClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            // mLink is null if the row is tapped before setLink is called.
            mListener.onLinkClicked(mLink);
        }
    }

    /**
     * Click listener for user interaction with this view.
     */
    public interface OnLinkClickListener {
        void onLinkClicked(EventLink link);
    }

}
