/*
 * Fills grid cells from a list of Offer objects, each cell showing an image, title, club name,
 * kickback price and a "from" line built from the club name. getView inflates grid_offer_item once
 * per cell, caches its five child views in a ViewHolder tag and rebinds them on reuse. setOffers
 * may store null, and getCount and getItem treat that as an empty grid.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Offer;

public class OffersGridAdapter extends BaseAdapter {

    /**
     * One instance per inflated cell, reached through the tag.
     */
    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView partner;
        TextView price;
        TextView club;
    }

    private List<Offer> mOffers;
    private final LayoutInflater mInflater;
    private Context mContext;

    public OffersGridAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOffers = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // A null list counts as zero cells, so the grid shows nothing instead of failing.
        return mOffers != null ? mOffers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list is set; getView then leaves the cell unbound.
        return mOffers != null ? mOffers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.grid_offer_item, null);

            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.partner = (TextView) convertView.findViewById(R.id.partner);
            viewHolder.price = (TextView) convertView.findViewById(R.id.price);
            viewHolder.club = (TextView) convertView.findViewById(R.id.club);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Object obj = getItem(position);
        if (obj != null) {
            Offer offer = (Offer) obj;

            // The placeholder stays until the image loads, and a new load into a reused image view
            // replaces its pending request.
            Picasso.with(mContext).load(offer.getImageUrl())
                    .placeholder(R.drawable.home_event_image_placeholder)
                    .into(viewHolder.image);

            setTextInTextView(offer.getTitle(), viewHolder.title);
            // The partner view shows the club name as is, while the club view below shows it after
            // a prefix.
            setTextInTextView(offer.getClubName(), viewHolder.partner);
            setTextInTextView(offer.getKickbackPrice(), viewHolder.price);


            String clubName = offer.getClubName();
            if (clubName != null) {
                // The offer_from string, a space and the club name are concatenated; a null club
                // name clears the line instead of showing the prefix alone.
                viewHolder.club.setText(mContext.getString(R.string.offer_from) + " " + clubName);
            } else {
                viewHolder.club.setText("");
            }

        }
        return convertView;
    }

    /**
     * Writes the text, or an empty string when it is null, so a reused cell never keeps the
     * previous offer's value.
     */
    private void setTextInTextView(String text, TextView textView) {
        if (text != null) {
            textView.setText(text);
        } else {
            textView.setText("");
        }
    }

    public void setOffers(List<Offer> offers) {
        // Stored by reference with null allowed; the grid changes only once a redraw happens.
        mOffers = offers;
    }

}
