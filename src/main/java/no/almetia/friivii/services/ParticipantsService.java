/*
 * Loads the participants of one event, first from the local database and then, unless told not to,
 * from the server, saving the server's list under that event. getParticipants reports the cached
 * rows at once with fromDb set to true. It then queues GET /events/{id}/participators with a fresh
 * instance as the Retrofit callback. That instance's success passes the list on with fromDb set to
 * false and saves it, while its failure turns the error into a message.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.sql.SQLException;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Participant;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.ParticipantsResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class ParticipantsService implements Callback<ParticipantsResponse> {
    private static ParticipantsService sInstance;
    private ResponseCallback responseCallback;
    /**
     * Holds the event id of the request. Each request is answered by an instance of its own, and
     * success() saves the server list under that instance's id.
     */
    private int mEventId;

    private DatabaseHelper mDbHelper;

    public static ParticipantsService getInstance() {
        if (sInstance == null) {
            sInstance = new ParticipantsService();
        }
        return sInstance;
    }

    public ParticipantsService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
    }

    /**
     * Example: getParticipants(false, 7, cb) calls cb with (true, cached rows whose eventId is 7)
     * before it returns. Later it calls cb with (false, server list), after which the server list
     * is saved under event 7.
     */
    public void getParticipants(boolean onlyFromDB, int eventId, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        mEventId = eventId;
        try {
            // "eventId" must match the column name the Participant table uses for the event id.
            // The cached rows are handed over before any network work starts.
            final List<Participant> participants = mDbHelper.getParticipantDao().queryForEq("eventId", eventId);
            //Passing participants list to the view
            responseCallback.onParticipantsReceived(true, participants);
        } catch (SQLException e) {
            // On SQLException the cached-list callback is skipped, but the server request still
            // goes out.
            e.printStackTrace();
        }

        if (!onlyFromDB) {
            RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
            ParticipantInterface participantInterface = restAdapter.create(ParticipantInterface.class);
            // The private fields can be set directly because this code is in the same class. The
            // reply uses only this new instance's fields, not the ones set above.
            ParticipantsService request = new ParticipantsService();
            request.responseCallback = responseCallback;
            request.mEventId = eventId;
            participantInterface.getParticipants(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), request);
        }
    }

    @Override
    public void success(final ParticipantsResponse participantsResponse, Response response) {
        if (response != null) {
            // Only status 200 with a non-null response is handled; other statuses produce no
            // callback.
            switch (response.getStatus()) {
                case 200:
                    if (participantsResponse != null) {
                        // The caller gets the server list before saveParticipants stores it under
                        // mEventId.
                        final List<Participant> ps = participantsResponse.getParticipants();
                        //Passing participants list to the view
                        responseCallback.onParticipantsReceived(false, ps);
                        //Saving to db
                        mDbHelper.saveParticipants(mEventId, ps);
                    } else {
                        responseCallback.onParticipantsReceived(false, null);
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    interface ParticipantInterface {
        @GET("/events/{id}/participators")
        void getParticipants(@Path("id") int id, @Query("auth_token") String authToken, Callback<ParticipantsResponse> callback);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        void onParticipantsReceived(boolean fromDb, List<Participant> participantList);
    }
}
