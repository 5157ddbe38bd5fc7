/*
 * Loads the clubs. getClubs reports what the local database holds, then asks the JSON API, and the
 * singleton itself receives that answer, passes it on and saves it. readFromDatabaseByIds only
 * reads the database. Both methods store their callback in one shared field, so a network answer
 * goes to whichever callback was set last.
 */
package no.almetia.friivii.services;

import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Club;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.ClubsResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;

public class ClubService implements Callback<ClubsResponse> {

    private static ClubService sInstance;
    private ResponseCallback responseCallback;
    private DatabaseHelper mDbHelper = DatabaseHelperFactory.getHelper();

    /**
     * Returns the ClubService -- this class should be used as a singleton.
     *
     * @return Instance of ClubService.
     */
    public static ClubService getInstance() {
        if (sInstance == null) {
            sInstance = new ClubService();
        }
        return sInstance;
    }

    /**
     * Requests for all clubs registered on server.
     *
     * @param responseCallback interface that will be called for any response returned.
     */
    public void getClubs(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        try {
            List<Club> clubList = mDbHelper.getClubDao().queryForAll();
            // Cached clubs come first, with fromDb true, on the calling thread. A SQLException is
            // only printed, and the server request still goes out.
            responseCallback.onClubsReceived(true, clubList);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        ClubInterface clubInterface = restAdapter.create(ClubInterface.class);

        // The singleton is the callback, so success() and failure() below handle the answer.
        clubInterface.getClubs(this);
    }

    public void readFromDatabaseByIds(List<Integer> clubIds, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        try {
            List<Club> clubList = new ArrayList<>();

            QueryBuilder<Club, Integer> qb = mDbHelper.getClubDao().queryBuilder();
            // Keeps only clubs whose id is in clubIds; ids with no stored club are simply missing
            // from the list. Nothing is requested from the server.
            qb.where().in("id", clubIds);

            clubList = qb.query();

            responseCallback.onClubsReceived(true, clubList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void success(ClubsResponse clubsResponse, Response response) {
        // No response, or any status other than 200, is dropped without calling the callback. For
        // example, a 204 produces neither clubs nor an error.
        if (response == null || response.getStatus() != 200) {
            return;
        }

        if (clubsResponse != null) {

            List<Club> clubs = clubsResponse.getClubs();
            responseCallback.onClubsReceived(false, clubs);

            // Clubs are reported before they are saved, and the save runs on the thread of the
            // Retrofit callback.
            mDbHelper.saveClubs(clubs);

        } else {
            // A 200 with no parsed body reports null rather than an empty list, and nothing is
            // saved.
            responseCallback.onClubsReceived(false, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        // Failure only reports the message; the clubs already stored in the database are left as
        // they are.
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }


    /**
     * Interface of web service calls.
     */
    interface ClubInterface {

        @GET("/clubs/choose")
        void getClubs(Callback<ClubsResponse> callback);
    }

    /**
     * Callbacks used for Club's network requests.
     */
    public interface ResponseCallback extends BaseNetworkCallback {
        /**
         * fromDb is true for the database list and false for the server list. After getClubs both
         * may arrive, the database list first.
         */
        void onClubsReceived(boolean fromDb, List<Club> clubs);
    }
}
