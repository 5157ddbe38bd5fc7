/*
 * Shows classifications in a list, one text row each, labelled with the name chosen for the
 * current filter type. Rows are recycled through a ViewHolder, and empty classifications are
 * marked with an appended notice and grey text.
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
import no.almetia.friivii.enums.ClassificationFilterType;
import no.almetia.friivii.models.Classification;

public class ClassificationsListAdapter extends ArrayAdapter<Classification> {

    /**
     * Obtained once from the context's system service and reused for every inflated row.
     */
    private LayoutInflater mInflater;
    /**
     * Passed to each classification to pick its display name; it stays null until setFilterType is
     * called.
     */
    private ClassificationFilterType mFilterType;

    public ClassificationsListAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // ArrayAdapter default one.
        super(context, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            holder = new ViewHolder();
            v = mInflater.inflate(R.layout.list_classification_item, null);
            holder.classification = (TextView) v
                    .findViewById(R.id.classification_label);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Object item = getItem(position);
        if (item != null) {
            Classification classification = (Classification) item;
            if (classification != null) {
                Resources resources = getContext().getResources();
                String classificationName =
                        classification.getDisplayName(mFilterType);
                // An empty classification gets two spaces and the no-results string appended, so a
                // name "X" becomes "X  " followed by that string.
                if (classification.isEmpty()) {
                    classificationName += "  ";
                    classificationName += resources.getString(R.string.classification_list_no_results);
                }
                holder.classification.setText(classificationName);
                // The colour is set on every bind, not only for empty items, so a recycled grey
                // row turns black again.
                holder.classification.setTextColor(resources.getColor(
                        classification.isEmpty() ?
                                R.color.text_color_grey : R.color.text_color_black));
            } else {
                holder.classification.setText("");
            }
        }
        return v;
    }

    /**
     * Takes effect when rows are next bound; it does not call notifyDataSetChanged itself.
     */
    public void setFilterType(ClassificationFilterType filterType) {
        mFilterType = filterType;
    }

    static class ViewHolder {
        TextView classification;
    }
}
