/*
 * Joins an event with a POST and leaves it with a DELETE. It then writes the participating and
 * following flags from the answer onto the stored event and reports joined or left. Leaving can
 * ask to keep following and, through the longer overload, send an all flag. The singleton's own
 * event id and callback are set on each call, but the response is handled by the fresh instance
 * passed to Retrofit.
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
 * Singleton for joining and leaving an event. Each request is answered by an instance of its own
 * whose callback and event id are the ones used when the response arrives.
 */
public class EventParticipateService implements Callback<EventFollowParticipateResponse> {

    /**
     * Created lazily on the first getInstance call.
     */
    private static EventParticipateService sInstance;

    private int mEventId;
    /**
     * Set only on request instances, and true only when the caller asked to keep following;
     * success() uses it when a leave answer has no body.
     */
    private boolean mKeepFollowing;

    private DatabaseHelper mDbHelper = DatabaseHelperFactory.getHelper();
    private ResponseCallback responseCallback;

    public static EventParticipateService getInstance() {
        if (sInstance == null) {
            sInstance = new EventParticipateService();
        }
        return sInstance;
    }

    /**
     * Joining is a POST without a body, and its answer is handled as status 201.
     */
    public void signOnToEvent(int eventId, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        mEventId = eventId;

        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        EventParticipateInterface participateInterface = restAdapter.create(EventParticipateInterface.class);
        EventParticipateService request = new EventParticipateService();
        request.responseCallback = responseCallback;
        request.mEventId = eventId;
        participateInterface.signOnToEvent(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), request);
    }

    public void signOffFromEvent(int eventId, ResponseCallback responseCallback, Boolean keepFollowing, Boolean fromAll) {
        this.responseCallback = responseCallback;

        mEventId = eventId;

        final RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        EventParticipateInterface participateInterface = restAdapter.create(EventParticipateInterface.class);

        // false is turned into null, and Retrofit omits null query values, so keep_following is
        // sent only as true. Example: true sends keep_following=true and sets mKeepFollowing;
        // false or null sends nothing and leaves it false.
        if (keepFollowing != null && !keepFollowing) {
            keepFollowing = null;
        }
        EventParticipateService request = new EventParticipateService();
        request.responseCallback = responseCallback;
        request.mEventId = eventId;
        request.mKeepFollowing = keepFollowing != null;

        // Without fromAll the all parameter is not sent at all; with it, all=true or all=false is
        // added.
        if (fromAll == null) {
            participateInterface.signOffFromEvent(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), keepFollowing, request);
        } else {
            participateInterface.signOffFromEvent(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), keepFollowing, fromAll, request);
        }
    }

    /**
     * Leaves without sending the all parameter.
     */
    public void signOffFromEvent(int eventId, Boolean keepFollowing, ResponseCallback responseCallback) {
        signOffFromEvent(eventId, responseCallback, keepFollowing, null);
    }

    @Override
    public void success(EventFollowParticipateResponse result, Response response) {
        if (response != null) {
            // 201 answers the POST (joined) and 200 or 204 the DELETE (left). Other statuses give
            // no callback.
            switch (response.getStatus()) {
                // Successful attend
                case 201:
                    updateEventStatusInDb(result);
                    responseCallback.onEventJoined(result);
                    break;
                case 200:
                case 204:
                    // A 204 has no body: the event is left, and followed only if that was kept.
                    if (result == null) {
                        result = new EventFollowParticipateResponse(mKeepFollowing, false);
                    }
                    updateEventStatusInDb(result);
                    responseCallback.onEventLeft(result);
                    break;
            }
        }
    }

    /**
     * Only an event already in the database is updated; with no row for mEventId nothing is
     * created. A database error is printed, and success() still calls back.
     */
    private void updateEventStatusInDb(EventFollowParticipateResponse response) {
        try {
            List<Event> eventList = mDbHelper.getEventDao().queryForEq("id", mEventId);
            if (eventList != null && !eventList.isEmpty()) {
                Event event = eventList.get(0);
                event.setParticipating(response.isParticipation());
                event.setFollowing(response.isFollowing());
                mDbHelper.getEventDao().createOrUpdate(event);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs the error and hands the caller the message extracted from the error response.
     */
    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    interface EventParticipateInterface {
        @POST("/events/{id}/participate")
        void signOnToEvent(@Path("id") int id,
                           @Query("auth_token") String authToken,
                           Callback<EventFollowParticipateResponse> callback);

        /**
         * Both DELETE methods hit the same path and differ only in the all query parameter.
         */
        @DELETE("/events/{id}/participate")
        void signOffFromEvent(@Path("id") int id,
                              @Query("auth_token") String authToken,
                              @Query("keep_following") Boolean keepFollow,
                              Callback<EventFollowParticipateResponse> callback);

        @DELETE("/events/{id}/participate")
        void signOffFromEvent(@Path("id") int id,
                              @Query("auth_token") String authToken,
                              @Query("keep_following") Boolean keepFollow,
                              @Query("all") Boolean fromAll,
                              Callback<EventFollowParticipateResponse> callback);
    }

    public interface ResponseCallback extends BaseNetworkCallback {

        /**
         * Called after a 201 answer, once the stored flags are updated.
         */
        public void onEventJoined(EventFollowParticipateResponse response);

        /**
         * Called after a 200 or 204 answer, with a locally built response when the body is empty.
         */
        public void onEventLeft(EventFollowParticipateResponse response);
    }

}
