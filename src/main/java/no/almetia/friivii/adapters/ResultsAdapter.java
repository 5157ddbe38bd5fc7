/*
 * Shows result rows for three kinds of result screen and supports text search over them. setData
 * replaces the full list in mItems and clears any filtered view. The Filter builds a matching
 * subset from the full list, and publishResults stores it in mFilteredResults. getItems chooses
 * the filtered list when one is set, and every count, item and row lookup goes through it. getView
 * names the row by person or by series depending on Type and, outside live results, adds an award
 * icon and HTML additional info.
 */
package no.almetia.friivii.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.fragments.BaseResultsListFragment;
import no.almetia.friivii.models.Result;

public class ResultsAdapter extends BaseAdapter implements BaseResultsListFragment.IResultsAdapter, Filterable {
    /**
     * Chooses how getView fills a row. RESULTS and LIVE_RESULTS show the person's name, while
     * PERSONAL_RESULTS shows the series name; only RESULTS and PERSONAL_RESULTS get award icons
     * and built additional info.
     */
    public static enum Type {RESULTS, LIVE_RESULTS, PERSONAL_RESULTS}
    private List<Result> mItems;
    /**
     * Null when no filter result is active; otherwise the rows shown instead of mItems.
     */
    private List<Result> mFilteredResults;
    private final Context mContext;
    private final Type mType;

    public ResultsAdapter(Context context, Type type) {
        mContext = context;
        mItems = new ArrayList<>();
        mType = type;
    }

    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<Result> filteredList = new ArrayList<>();
            // Read once: setData may swap mItems on the UI thread while this runs.
            List<Result> items = mItems;

            for (int i = 0; i < items.size(); i ++) {
                Result res = items.get(i);
                // String.contains is case-sensitive, so the search text must match the stored
                // case; an empty constraint matches every row.
                if (res.getFirstName().contains(constraint) || res.getLastName().contains(constraint)
                        || (res.getClubName() != null && res.getClubName().contains(constraint))) {
                    filteredList.add(res);
                }
            }
            results.count = filteredList.size();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The full list stays in mItems, so the next search runs on all rows again.
            mFilteredResults = (List) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public void setData(List<Result> data) {
        mItems = data;
        // New data drops an earlier filter's rows, so this checks the data just assigned and turns
        // null into an empty list.
        mFilteredResults = null;
        if (getItems() == null) {
            mItems = new ArrayList<>();
        }

        notifyDataSetChanged();
    }

    private List<Result> getItems() {
        // A filter with no matches yields an empty list, not null, so the view shows zero rows
        // rather than falling back to all rows.
        return mFilteredResults == null ? mItems : mFilteredResults;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int i) {
        return getItems().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the result's own id, so ids stay with their rows when filtering changes positions.
        return getItems().get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.result_list_item, null);

            holder = new ViewHolder();
            holder.rank = (TextView) view.findViewById(R.id.txt_rank);
            holder.achievement = (ImageView) view.findViewById(R.id.img_achievement);
            holder.name = (TextView) view.findViewById(R.id.txt_name);
            holder.additionalInfo = (TextView) view.findViewById(R.id.txt_additional_info);
            holder.score = (TextView) view.findViewById(R.id.txt_score);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Result item = getItems().get(i);

        if (mType == Type.LIVE_RESULTS || mType == Type.RESULTS) {
            holder.name.setText(item.getFirstName() + " " + item.getLastName());
        } else {
            holder.name.setText(item.getSeriesName());
        }

        // Concatenating with an empty string makes setText receive a String whatever type getRank
        // returns.
        holder.rank.setText("" + item.getRank());
        holder.score.setText(item.getScore());
        // For live results this club name is the only additional info; the other types overwrite
        // it below.
        holder.additionalInfo.setText(item.getClubName());

        if (mType == Type.RESULTS || mType == Type.PERSONAL_RESULTS) {
            // A medal takes precedence over a cup. The cup value is compared case-insensitively
            // against four known names, each with its own drawable.
            if (item.getMedal() != null && item.getMedal().length() > 0) {
                holder.achievement.setImageResource(R.drawable.results_list_medal);
            } else if (item.getCup() != null && item.getCup().length() > 0) {
                if (item.getCup().equalsIgnoreCase("stort")) {
                    holder.achievement.setImageResource(R.drawable.results_list_cup_s);
                } else if (item.getCup().equalsIgnoreCase("middels")) {
                    holder.achievement.setImageResource(R.drawable.results_list_cup_m);
                } else if (item.getCup().equalsIgnoreCase("lite")) {
                    holder.achievement.setImageResource(R.drawable.results_list_cup_l);
                } else if (item.getCup().equalsIgnoreCase("beger")) {
                    holder.achievement.setImageResource(R.drawable.ic_results_list_cup);
                } else {
                    // Resource 0 clears the icon so a recycled row doesn't show another result's
                    // award.
                    holder.achievement.setImageResource(0);
                }
            } else {
                holder.achievement.setImageResource(0);
            }

            if (mType == Type.PERSONAL_RESULTS) {
                // Personal results already show the series as the name, and here the club is left
                // out of the info line.
                setupAdditionalInfo(holder.additionalInfo, item, false);
            } else {
                setupAdditionalInfo(holder.additionalInfo, item);
            }
        }

        return view;
    }

    /**
     * Builds HTML from class, eo and club, separated by an orange " | ". For example, class "A",
     * eo "B" and club "C" give "Kl. A | B | C".
     * When all parts are empty, the text is empty.
     */
    public static void setupAdditionalInfo(TextView tv, Result result, boolean withClubName) {
        // hasText tracks whether a separator is needed before the next part.
        String txt = "";
        boolean hasText = false;
        if (result.getKlass() != null && result.getKlass().length() > 0) {
            txt += "Kl. " + result.getKlass();
            hasText = true;
        }

        if (result.getEo() != null && result.getEo().length() > 0) {
            if (hasText) {
                txt += "<font color=#fa8c66> | </font>";
            } else {
                hasText = true;
            }
            txt += result.getEo();
        }

        // If class and eo are both empty, the club appears alone with no leading separator.
        if (withClubName && result.getClubName() != null && result.getClubName().length() > 0) {
            if (hasText) {
                txt += "<font color=#fa8c66> | </font>";
            }
            txt += result.getClubName();
        }

        // Html.fromHtml turns the font tags into colored separators.
        tv.setText(Html.fromHtml(txt));
    }

    /**
     * The two-argument form includes the club name.
     */
    public static void setupAdditionalInfo(TextView tv, Result result) {
        setupAdditionalInfo(tv, result, true);
    }

    public static class ViewHolder {
        TextView rank;
        ImageView achievement;
        TextView name;
        TextView additionalInfo;
        TextView score;
    }
}
