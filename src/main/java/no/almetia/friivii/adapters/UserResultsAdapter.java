/*
 * Lists users with their full name and club, reading each row's user by position; setData swaps
 * the backing list and redraws.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.User;

public class UserResultsAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<User> mItems;

    public UserResultsAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Starts with an empty list so getCount works before any data arrives.
        setData(null);
    }

    public void setData(List<User> items) {
        // Kept by reference; null becomes an empty list.
        mItems = items;

        if (mItems == null) {
            mItems = new ArrayList<>();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change if the list order changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            // Inflating once per new view and caching the two TextViews in the tag lets recycled
            // rows skip findViewById.
            view = mInflater.inflate(R.layout.user_list_item, null);

            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.txt_name);
            holder.additionalInfo = (TextView) view.findViewById(R.id.txt_additional_info);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        User item = mItems.get(i);

        holder.name.setText(item.getFirstName() + " " + item.getLastName());
        holder.additionalInfo.setText(item.getClubName());

        return view;
    }

    private static class ViewHolder {
        TextView name;
        TextView additionalInfo;
    }
}
