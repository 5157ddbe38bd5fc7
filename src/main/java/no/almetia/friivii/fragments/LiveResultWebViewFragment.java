/*
 * Shows a result's target page in a WebView with JavaScript on, titled with the result's first and
 * last name. newInstance stores the Result in the arguments and onCreate reads it back.
 * onCreateView then probes the URL on an AsyncTask. Only an HTTP 200 answer loads the page; any
 * other answer hides the WebView and shows the empty view.
 */
package no.almetia.friivii.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.HttpURLConnection;
import java.net.URL;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Result;

public class LiveResultWebViewFragment extends FriiViiBaseFragment {
    private static final String EXTRA_RESULT = "extra_result";

    private Result mResult;


    public static final LiveResultWebViewFragment newInstance(Result result) {
        final LiveResultWebViewFragment frag = new LiveResultWebViewFragment();
        final Bundle b = new Bundle();
        b.putSerializable(EXTRA_RESULT, result);
        frag.setArguments(b);
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Result goes through the Bundle as a Serializable and is read here so that
        // onCreateView and getTitle can use it.
        mResult = ((Result) getArguments().getSerializable(EXTRA_RESULT));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View parentView = inflater.inflate(R.layout.fragment_live_result_web_view, container, false);
        WebView webView = (WebView) parentView.findViewById(R.id.web_view);
        View emptyView = parentView.findViewById(R.id.empty_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Runs on every view creation, so a recreated view probes the URL again.
        checkWebViewUrl(webView, emptyView, mResult.getTargetUrl());
        FriiViiApplication.getGaTracker().set(Fields.SCREEN_NAME, getClass().getSimpleName());
        FriiViiApplication.getGaTracker().send(MapBuilder
                .createAppView()
                .build());


        return parentView;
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
        // Joins the two names with a space. A null part is printed as "null" by String.format.
        return String.format("%s %s", mResult.getFirstName(), mResult.getLastName());
    }


    private void checkWebViewUrl(final WebView webView, final View emptyView, final String url) {
        // With no URL, nothing is probed and both views keep the visibility the layout gives them.
        if ((url == null) || (url.equals("")))
            return;

        new AsyncTask<String, Void, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                // Stays -1 when opening or reading the connection throws, which onPostExecute
                // treats as a failure.
                int statusCode = -1;
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    statusCode = connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    // getClass() here is the anonymous task class, not the fragment.
                    Log.e(getClass().getName(), "Loading webView error:" + e.getMessage());
                }
                return statusCode;
            }


            @Override
            protected void onPostExecute(Integer statusCode) {
                // Any code other than 200 counts as a failure, including -1. Example: 404 shows
                // the empty view.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    webView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    // The probe only checks the status; the WebView then fetches the page again
                    // itself.
                    webView.loadUrl(url);
                }
            }
        }.execute(
                // execute with params
                url
        );
    }

}
