/*
 * Shows Participant items as rows with a circular photo and full name, holding the items in
 * ArrayAdapter's own list. getView inflates list_participant_item once per row, removes the photo
 * border at that point, and keeps the image and name views in a ViewHolder tag. On each bind it
 * builds the name from first and last name, then either loads the profile photo through ImageUtil
 * or clears the image.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Participant;
import no.almetia.friivii.utils.ImageUtil;
import no.almetia.friivii.views.CircleImageView;

public class ParticipantListAdapter extends ArrayAdapter<Participant> {

    static class ViewHolder {
        CircleImageView participantImage;
        TextView participantName;
    }

    private LayoutInflater mInflater;
    private Context mContext;

    public ParticipantListAdapter(Context context) {
        // Resource 0 is passed since getView inflates rows itself.
        super(context, 0);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_participant_item, null);
            CircleImageView participantImage = (CircleImageView) convertView.findViewById(R.id.participant_image);
            // Done only at inflation; the zero border stays with the view for every later reuse.
            participantImage.setBorderWidth(0);
            viewHolder.participantImage = participantImage;
            viewHolder.participantName = (TextView) convertView.findViewById(R.id.participant_name);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Object obj = getItem(position);
        if (obj != null) {
            Participant participant = (Participant) obj;

            // Set participant name
            String fName = participant.getFirstName() == null ? "" : participant.getFirstName();
            String lName = participant.getLastName() == null ? "" : participant.getLastName();
            // Missing parts become empty strings, so the format never prints "null". A first name
            // with no last name gives that name plus a trailing space, and both missing give a
            // single space.
            setLabel(viewHolder.participantName, String.format("%s %s", fName, lName));

            // If there is URL, try to load the photo.
            if (participant.getImageUrl() != null && !participant.getImageUrl().isEmpty()) {
                // Reached only for a non-null, non-empty URL; ImageUtil does the loading into the
                // circular view.
                ImageUtil.loadProfileImage(mContext, participant.getImageUrl(), viewHolder.participantImage);
            } else {
                // A recycled row drops the photo of the participant it showed before.
                Picasso.with(mContext).cancelRequest(viewHolder.participantImage);
                viewHolder.participantImage.setImageDrawable(null);
            }
        }

        return convertView;
    }

    /**
     * Helper for {@code TextView} label setting.
     * @param textView {@code TextView} instance in which the label should appear.
     * @param label Original string value.
     */
    private void setLabel(TextView textView, String label) {
        // Clears the view on null so no earlier text remains in a reused row.
        if (label != null) {
            textView.setText(label);
        } else {
            textView.setText("");
        }
    }
}
