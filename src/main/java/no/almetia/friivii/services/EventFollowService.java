/*
 * Follows or unfollows an event through POST and DELETE on /events/{id}/follow. Each call sends
 * its request with a new instance holding the callback and event id. success picks the outcome
 * from the HTTP status and writes the returned following and participation flags into the cached
 * event row if one exists. It then tells the caller. Failures are logged and passed to onError as
 * a message.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.sql.SQLException;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.EventFollowParticipateResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Singleton that follows or unfollows an event and mirrors the resulting flags into the cached
 * event row. Each request is answered by an instance of its own that keeps its callback and event.
 */
public class EventFollowService implements Callback<EventFollowParticipateResponse> {
    private static EventFollowService sInstance;
    private DatabaseHelper mDbHelper;
    private ResponseCallback responseCallback;
    /**
     * The event whose cached row success updates; on request instances it is the id sent in the
     * URL.
     */
    private int mEventId;

    public EventFollowService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
    }

    public static EventFollowService getInstance() {
        if (sInstance == null) {
            sInstance = new EventFollowService();
        }

        return sInstance;
    }

    public void followEvent(int eventId, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        mEventId = eventId;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        EventFollowInterface efInterface = restAdapter.create(EventFollowInterface.class);

        // A new instance per request keeps this callback and event id, so replies to overlapping
        // calls update and notify the right ones.
        EventFollowService request = new EventFollowService();
        request.responseCallback = responseCallback;
        request.mEventId = eventId;
        efInterface.followEvent(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), request);
    }

    /**
     * The server's answer is expected in success with status 200 or 204.
     */
    public void unfollowEvent(int eventId, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        mEventId = eventId;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        EventFollowInterface efInterface = restAdapter.create(EventFollowInterface.class);

        EventFollowService request = new EventFollowService();
        request.responseCallback = responseCallback;
        request.mEventId = eventId;
        efInterface.unfollowEvent(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), request);
    }

    @Override
    public void success(EventFollowParticipateResponse result, Response response) {
        // No Response means no status, so no row is updated and the caller is not told.
        if (response == null) {
            return;
        }

        // The status tells which request finished: 201 for follow, 200 or 204 for unfollow. Other
        // codes update nothing and call nothing.
        switch (response.getStatus()) {
            case 201:
                // The cached row is updated before the caller is told, so a cache read inside the
                // callback sees the new flags.
                updateEventStatusInDb(result);
                responseCallback.onEventFollowed(result);
                break;
            case 200:
            case 204:
                // A 204 has no body: the event is then neither followed nor joined.
                if (result == null) {
                    result = new EventFollowParticipateResponse(false, false);
                }
                updateEventStatusInDb(result);
                responseCallback.onEventUnfollowed(result);
                break;
        }
    }

    private void updateEventStatusInDb(EventFollowParticipateResponse result) {
        try {
            // Looks up the event of this request's mEventId. If that event is not cached, nothing
            // is written.
            List<Event> eventList = mDbHelper.getEventDao().queryForEq("id", mEventId);

            // Of the matching rows, only the first is changed.
            if (eventList != null && !eventList.isEmpty()) {
                Event event = eventList.get(0);
                event.setFollowing(result.isFollowing());
                event.setParticipating(result.isParticipation());
                // createOrUpdate writes the whole row, so its other fields keep the values just
                // read.
                mDbHelper.getEventDao().createOrUpdate(event);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(this.getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(this.getClass().getName(), retrofitError);
        // Follow and unfollow share this path, so onError does not say which of them failed.
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));


    }

    /**
     * Both methods use one path; POST follows and DELETE unfollows, with the auth token in the
     * query string.
     */
    interface EventFollowInterface {
        @POST("/events/{id}/follow")
        void followEvent(@Path("id") int eventId, @Query("auth_token") String authToken, Callback<EventFollowParticipateResponse> response);

        @DELETE("/events/{id}/follow")
        void unfollowEvent(@Path("id") int eventId, @Query("auth_token") String authToken, Callback<EventFollowParticipateResponse> response);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        /**
         * Called after a 201 with the flags the server returned.
         */
        void onEventFollowed(EventFollowParticipateResponse result);

        /**
         * Called after a 200 or 204; after a 204 both flags are false.
         */
        void onEventUnfollowed(EventFollowParticipateResponse result);
    }
}
