/*
 * Binds Notification objects to rows of list_notification_item, showing title, message, creation
 * date and read state. getView inflates each row once, keeps its four child views in a ViewHolder
 * tag, and rewrites every field for the notification at that position. A notification counts as
 * read when its read time is set: read rows get regular type and a hidden marker, unread ones bold
 * type and a visible marker. markEventAsRead stamps the read time and redraws, and
 * setNotifications swaps the backing list.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Notification;
import no.almetia.friivii.utils.DateUtil;

public class NotificationsAdapter extends BaseAdapter {

    /**
     * Child views looked up once per inflated row and reused through the view tag.
     */
    static class ViewHolder {
        TextView eventTitleLarge;
        TextView message;
        View eventUnreadToken;
        TextView date;
    }

    /**
     * Never null after the constructor or setNotifications, so getCount and getItem skip null
     * checks.
     */
    private List<Notification> mNotifications;
    private LayoutInflater mInflater;
    private Context mContext;
    private static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy");


    public NotificationsAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNotifications = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mNotifications.size();
    }

    @Override
    public Object getItem(int i) {
        return mNotifications.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so it shifts when the list is replaced.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Reused rows carry the previous notification's text and style, so every branch below
        // overwrites them.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_notification_item, null);
            viewHolder.eventTitleLarge = (TextView) convertView.findViewById(R.id.event_list_item_title_large);
            viewHolder.message = (TextView) convertView.findViewById(R.id.event_list_item_message);
            viewHolder.eventUnreadToken = convertView.findViewById(R.id.event_list_item_unread_token);
            viewHolder.date = (TextView) convertView.findViewById(R.id.event_list_item_date);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Object obj = getItem(position);
        if (obj != null) {
            Notification notification = (Notification) obj;
            String title = notification.getTitle();
            if (title != null) {
                viewHolder.eventTitleLarge.setText(title);
            } else {
                viewHolder.eventTitleLarge.setText("");
            }

            if (notification.getMessage() != null) {
                viewHolder.message.setText(notification.getMessage());
            } else {
                viewHolder.message.setText("");
            }

            // DateUtil formats the creation time using the context; a null creation time blanks
            // the date.
            if (notification.getCreatedAt() != null) {
                viewHolder.date.setText(DateUtil.getDateStringForNotificationOrComment(mContext, notification.getCreatedAt()));
            } else {
                viewHolder.date.setText("");
            }

            // Typeface and marker are both reset on each bind, so a reused bold row returns to
            // regular type when it shows a read notification.
            if (notification.getReadAt() != null) {
                // Read notification
                viewHolder.eventTitleLarge.setTypeface(Typeface.DEFAULT);
                viewHolder.eventUnreadToken.setVisibility(View.INVISIBLE);
            } else {
                // Unread notification
                viewHolder.eventTitleLarge.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.eventUnreadToken.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    public void markEventAsRead(int itemPosition) {
        // The read time is the current device time; setting it on the Notification object makes
        // the next bind draw the row as read.
        mNotifications.get(itemPosition).setReadAt(new Date());
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list by reference and does not redraw; null is replaced by an empty list.
     */
    public void setNotifications(List<Notification> notifications) {
        mNotifications = notifications;

        if (mNotifications == null) {
            mNotifications = new ArrayList<>();
        }
    }
}
