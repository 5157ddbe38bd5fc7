/*
 * Wraps a list of results in one object; the setter keeps the given list, which is null until set.
 */
package no.almetia.friivii.services.responses;

import java.util.List;

import no.almetia.friivii.models.Result;

public class ResultsListResponse {
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }
}
