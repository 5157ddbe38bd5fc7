/*
 * Shows LiveClassification items as single-label rows, with the items held in ArrayAdapter's own
 * list. getView inflates list_classification_item once per row and keeps the label in a ViewHolder
 * tag. It then styles the label by whether the classification has results: empty ones get a
 * no-results suffix and grey text, and the rest show the plain type in black.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.LiveClassification;

public class LiveClassificationsListAdapter extends ArrayAdapter<LiveClassification> {

    private LayoutInflater mInflater;

    static class ViewHolder {
        TextView classification;
    }

    public LiveClassificationsListAdapter(Context context) {
        // Resource id 0 is passed because getView below builds rows itself and never uses
        // ArrayAdapter's default inflation.
        super(context, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Each row view is inflated once; later calls reuse it and reach the label through the
        // tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_classification_item, null);
            viewHolder.classification = (TextView) convertView.findViewById(R.id.classification_label);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Object obj = getItem(position);
        if (obj != null) {
            LiveClassification classification = (LiveClassification) obj;
            if (classification != null) {

                // Classification title
                viewHolder.classification.setText(classification.getType());

                // Adjust the color of the label based on whether there is any data or not.
                Resources res = getContext().getResources();
                String label = classification.getType();
                // For example, an empty classification of type "Sprint" becomes "Sprint", two
                // spaces, then the no-results string, while a non-empty one stays "Sprint".
                if (classification.isEmpty()) {
                    label += "  ";
                    label += res.getString(R.string.classification_list_no_results);
                }
                viewHolder.classification.setText(label);
                // The colour is set on every bind, so a reused row that was grey turns black again
                // when its new item has data.
                viewHolder.classification.setTextColor(res.getColor(classification.isEmpty()
                        ? R.color.text_color_grey
                        : R.color.text_color_black));

            } else {
                viewHolder.classification.setText("");
            }
        }

        return convertView;
    }
}
