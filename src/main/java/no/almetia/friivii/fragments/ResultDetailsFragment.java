/*
 * Shows one shooter's result within a classification. newInstance packs a Result and a
 * Classification into the arguments Bundle, and onCreate unpacks them into fields, so getTitle and
 * onCreateView both depend on onCreate having run first. onCreateView builds a list header from
 * the classification labels and result fields. It shows optional award views only when their text
 * is non-empty, lists every series but the last below the header, and records a screen view with
 * the analytics tracker.
 */
package no.almetia.friivii.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.adapters.ResultsAdapter;
import no.almetia.friivii.adapters.SeriesAdapter;
import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Classification;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.models.Series;

public class ResultDetailsFragment extends FriiViiBaseFragment {
    /**
     * Argument keys shared by newInstance and onCreate; Result and Classification must both be
     * Serializable to be stored under them.
     */
    private static final String EXTRA_RESULT         = "extra_result";
    private static final String EXTRA_CLASSIFICATION = "extra_classification";

    private Result mResult;
    private Classification mClassification;

    public static ResultDetailsFragment newInstance(Result result, Classification classification) {
        ResultDetailsFragment fragment = new ResultDetailsFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_RESULT, result);
        args.putSerializable(EXTRA_CLASSIFICATION, classification);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are restored when the system recreates the fragment, so the fields are
        // refilled here rather than kept from newInstance.
        mResult = (Result)getArguments().getSerializable(EXTRA_RESULT);
        mClassification = (Classification)getArguments().getSerializable(EXTRA_CLASSIFICATION);
    }

    @Override
    public boolean isSideMenuToggleEnabled() {
        return false;
    }

    @Override
    public boolean isPreviousFragmentWithSearchView() {
        return true;
    }

    @Override
    public String getTitle() {
        // Joins first and last name with one space; String.format writes a null part as the text
        // null.
        return String.format("%s %s", mResult.getFirstName(), mResult.getLastName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_result_details, container, false);

        ListView listview = (ListView)v.findViewById(R.id.list);
        // Inflated without a parent because the ListView attaches it as a header view itself.
        View header = inflater.inflate(R.layout.result_details_header, null);

        ((TextView)header.findViewById(R.id.txt_group)).setText(mClassification.getGroup());
        ((TextView)header.findViewById(R.id.txt_type)).setText(mClassification.getType());
        ((TextView)header.findViewById(R.id.txt_stage)).setText(mClassification.getStage());
        ((TextView)header.findViewById(R.id.txt_klass)).setText(mClassification.getKlass());

        ((TextView)header.findViewById(R.id.txt_name)).setText(mResult.getFirstName() + " " + mResult.getLastName());
        // Delegates to ResultsAdapter's static helper to fill the additional-info text from the
        // result.
        ResultsAdapter.setupAdditionalInfo(((TextView)header.findViewById(R.id.txt_additional_info)), mResult);
        ((TextView)header.findViewById(R.id.txt_total_score)).setText(mResult.getScore());
        ((TextView)header.findViewById(R.id.txt_stage_name)).setText(mResult.getScoreCaption());
        ((TextView)header.findViewById(R.id.txt_rank)).setText("" + mResult.getRank());

        // innertiere or gift
        if (mResult.getInnertiere() != null && mResult.getInnertiere().length() > 0) {
            // Innertiere wins over gift: when both are non-empty only the innertiere views are
            // shown, and views never made visible keep their layout visibility.
            TextView txt = ((TextView)header.findViewById(R.id.txt_innertiere));
            txt.setText(mResult.getInnertiere());
            txt.setVisibility(View.VISIBLE);
            header.findViewById(R.id.txt_innertiere_caption).setVisibility(View.VISIBLE);
        } else if (mResult.getGift() != null && mResult.getGift().length() > 0) {
            TextView txt = ((TextView)header.findViewById(R.id.txt_gift));
            txt.setText(mResult.getGift());
            txt.setVisibility(View.VISIBLE);
            header.findViewById(R.id.img_gift).setVisibility(View.VISIBLE);
        }

        // EO mark
        if (mResult.getEo() != null && mResult.getEo().length() > 0) {
            // Only visibility changes here; the EO value itself is never written to the view.
            header.findViewById(R.id.txt_eo).setVisibility(View.VISIBLE);
        }

        // cup or medal
        if (mResult.getCup() != null && mResult.getCup().length() > 0) {
            // Cup and medal share txt_cup_name and img_cup, and only the drawable tells them
            // apart; a cup hides any medal, and with neither the views keep their layout state.
            TextView txt = ((TextView)header.findViewById(R.id.txt_cup_name));
            txt.setText(mResult.getCup());
            txt.setVisibility(View.VISIBLE);
            ImageView img = ((ImageView)header.findViewById(R.id.img_cup));
            img.setImageResource(R.drawable.results_cup);
            img.setVisibility(View.VISIBLE);
        } else if (mResult.getMedal() != null && mResult.getMedal().length() > 0) {
            TextView txt = ((TextView)header.findViewById(R.id.txt_cup_name));
            txt.setText(mResult.getMedal());
            txt.setVisibility(View.VISIBLE);
            ImageView img = ((ImageView)header.findViewById(R.id.img_cup));
            img.setImageResource(R.drawable.results_medal);
            img.setVisibility(View.VISIBLE);
        }

        // Added before setAdapter, which older ListView versions require for header views.
        listview.addHeaderView(header);

        // Copied into a new ArrayList so removing the final entry leaves mResult's own series list
        // untouched; five series give four rows, and an empty list stays empty.
        List<Series> list = new ArrayList<>(mResult.getSeries());
        // the last series entry is not listed
        if (list.size() > 0) list.remove(list.size() - 1);
        SeriesAdapter adapter = new SeriesAdapter(getActivity(), list);
        listview.setAdapter(adapter);

        // The screen name is set on the tracker first so the app-view hit sent next carries it; a
        // hit is sent each time the view is created.
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, this.getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder.createAppView().build());

        return v;
    }
}
