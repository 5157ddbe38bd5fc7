/*
 * Renders comments in a list, styling the user's own comments differently from others' and showing
 * a sending spinner or error for queued ones. The user's profile image URL is read once from the
 * database when the adapter is built and reused for every own comment. Error mode is switched from
 * outside and read on each bind.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.SQLException;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Comment;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.utils.DateUtil;
import no.almetia.friivii.utils.ImageUtil;
import no.almetia.friivii.views.CircleImageView;

public class CommentsListAdapter extends ArrayAdapter<Comment> {

	private static final int USER_IMAGE_BORDER_WIDTH = 0;
	
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Image of the stored profile with id 1; it stays null if that profile is missing or the query
	 * fails.
	 */
	private String mProfileImageUrl;
	private boolean mErrorMode;
	
	public CommentsListAdapter(Context context) {
		super(context, 0);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A failed query is only printed, so the adapter still works and own comments fall back to
		// their author image.
		try {
			Profile profile = DatabaseHelperFactory.getHelper().getProfileDao()
					.queryForId(1);
			if (profile != null) {
				mProfileImageUrl = profile.getImageUrl();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		if (v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.list_comment_item, null);
			holder.commentLineType = v.findViewById(R.id.comment_item_line_type);
			holder.commentAuthor = (TextView) v.findViewById(R.id.comment_item_author);
			holder.commentTime = (TextView) v.findViewById(R.id.comment_item_date);
			holder.commentText = (TextView) v.findViewById(R.id.comment_item_text);
			holder.commentError = (TextView) v.findViewById(R.id.comment_item_error);
			holder.imageMe = (CircleImageView) v.findViewById(R.id.comment_item_my_image);
			holder.imageUser = (CircleImageView) v.findViewById(R.id.comment_item_user_image);
			holder.progressBar = (ProgressBar) v.findViewById(R.id.comment_item_progress);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		Object item = getItem(position);
		if (item != null) {
			Resources resources = FriiViiApplication.getInstance().getResources();
			Comment comment = (Comment) item;
			
			// setLabel turns null into empty text so a recycled row never keeps an earlier
			// comment's text.
			setLabel(holder.commentText, comment.getContent());
			setLabel(holder.commentTime,
					DateUtil.getDateStringForNotificationOrComment(mContext, comment.getCreatedAt()));
			
			// Own comments show the "me" label, the owner line colour and the own image slot;
			// others show the author name, a line coloured only when the author owns the event,
			// and the other image slot. Both branches set the visibility of both images because
			// rows are recycled.
			if (comment.isCommentOwner()) {
				setLabel(holder.commentAuthor, resources.getString(R.string.comment_item_me));
				holder.commentAuthor.setTextColor(resources.getColor(R.color.text_color_grey));
				holder.commentLineType.setBackgroundResource(R.color.comment_owner_line_color);
				holder.imageMe.setVisibility(View.VISIBLE);
				holder.imageUser.setVisibility(View.GONE);
				holder.imageMe.setBorderWidth(USER_IMAGE_BORDER_WIDTH);

				// Prefers the stored profile image and uses the comment's own author image only
				// when none was loaded.
				ImageUtil.loadProfileImage(mContext,
						mProfileImageUrl == null ? comment.getAuthorImageUrl() : mProfileImageUrl, holder.imageMe);

				
			} else {
				setLabel(holder.commentAuthor, comment.getAuthorName());
				holder.commentAuthor.setTextColor(resources.getColor(R.color.primary_foreground_color));
				holder.commentLineType.setBackgroundResource(
						comment.isEventOwner() ? R.color.event_owner_line_color : R.color.transparent);
				holder.imageMe.setVisibility(View.GONE);
				holder.imageUser.setVisibility(View.VISIBLE);
				holder.imageUser.setBorderWidth(USER_IMAGE_BORDER_WIDTH);
				
				ImageUtil.loadProfileImage(mContext, comment.getAuthorImageUrl(), holder.imageUser);
				
			}
			
			// Only queued comments show a status: the spinner normally, the error label in error
			// mode; sent comments hide both.
			holder.progressBar.setVisibility(
					comment.isInQueue() && !mErrorMode ? View.VISIBLE : View.GONE);
			holder.commentError.setVisibility(
					comment.isInQueue() && mErrorMode ? View.VISIBLE : View.GONE);
		}
		
		return v;
	}

	private void setLabel(TextView textView, String value) {
		if (value != null) {
			textView.setText(value);
		} else {
			textView.setText("");
		}
	}

	/**
	 * Applies on the next bind; it does not refresh the list itself.
	 */
	public void setErrorMode(boolean value) {
		mErrorMode = value;
	}
	
	static class ViewHolder {
		View commentLineType;
		TextView commentAuthor;
		TextView commentTime;
		TextView commentText;
		TextView commentError;
		ProgressBar progressBar;
        CircleImageView imageMe;
        CircleImageView imageUser;
	}
	
}
