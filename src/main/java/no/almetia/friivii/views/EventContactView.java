/*
 * Row view for an event organizer's contact, with call and SMS buttons. setContact fills in the
 * name and title and hides each button the contact has no data for. Taps on the call or SMS button
 * are passed to an OnContactOrganizerListener together with the stored contact. Taps elsewhere on
 * the row are not handled here, because only the two buttons have this view as their click
 * listener.
 */
package no.almetia.friivii.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Contact;

/**
 * Represent contact of organizer of an event.
 */
public class EventContactView extends LinearLayout implements View.OnClickListener {

    private Contact mContact;
    private TextView mContactName;
    private TextView mContactTitle;
    private ImageView mContactCall;
    private ImageView mContactSms;
    private View mDivider;
    private OnContactOrganizerListener mListener;

    public EventContactView(Context context) {
        super(context);

        init();
    }

    public EventContactView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public EventContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.list_event_contact_item, this);

        mContactName = (TextView) findViewById(R.id.event_contact_name);
        mContactTitle = (TextView) findViewById(R.id.event_contact_title);
        mContactCall = (ImageView) findViewById(R.id.event_contact_call);
        mContactCall.setOnClickListener(this);
        mContactSms = (ImageView) findViewById(R.id.event_contact_sms);
        mContactSms.setOnClickListener(this);
        mDivider = findViewById(R.id.event_contact_divider);
    }

    public void setContact(Contact contact) {
        mContact = contact;

        mContactName.setText(contact.getName());
        mContactTitle.setText(contact.getTitle());

        String phone = contact.getPhone();
        // With no phone, the call button and its divider are hidden. INVISIBLE keeps their space
        // in the layout, so the other views do not shift.
        if (phone == null || phone.isEmpty()) {
            mContactCall.setVisibility(INVISIBLE);
            mDivider.setVisibility(INVISIBLE);
        }
        String email = contact.getEmail();
        // The SMS button stays while either an email or a phone exists. For example, a contact
        // with only an email keeps SMS but loses the call button.
        if ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
            mContactSms.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // mContact is passed on as it is, which is null until setContact has run.
        switch (view.getId()) {
            case R.id.event_contact_call:
                if (mListener != null) {
                    mListener.onCall(mContact);
                }
                break;

            case R.id.event_contact_sms:
                if (mListener != null) {
                    mListener.onSendSms(mContact);
                }
                break;
        }

    }

    public void setListener(OnContactOrganizerListener listener) {
        mListener = listener;
    }

    /**
     * Listener for user interaction with this view.
     */
    public interface OnContactOrganizerListener {
        void onCall(Contact contact);

        void onSendSms(Contact contact);
    }
}
