/*
 * Holds the Result list read from the live_results key and lets callers read or replace it; the
 * setter swaps the reference rather than adding to the list.
 */
package no.almetia.friivii.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import no.almetia.friivii.models.Result;

public class LiveResultsListResponse {
    /**
     * Gson reads the key live_results into this field.
     */
    @SerializedName("live_results")
    private List<Result> results;

    public List<Result> getLiveResults() {
        return results;
    }

    public void setLiveResults(List<Result> liveResults) {
        this.results = liveResults;
    }
}
