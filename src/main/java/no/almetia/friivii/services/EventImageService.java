/*
 * Uploads a JPEG image for an event as a multipart PUT. On a 200 answer it copies the image and
 * thumbnail URLs the server returns onto the stored event, then tells the caller. The singleton
 * passes itself as the Retrofit callback, so success and failure read the event id and callback
 * that the latest updateImage call stored.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public class EventImageService implements Callback<Event> {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EventImageService sInstance;

    /**
     * Read by updateEventInDb when the answer arrives, to find the stored row to update.
     */
    private int mEventId;

    private DatabaseHelper mDbHelper = DatabaseHelperFactory.getHelper();
    private ResponseCallback responseCallback;

    public static EventImageService getInstance() {
        if (sInstance == null) {
            sInstance = new EventImageService();
        }
        return sInstance;
    }

    /**
     * The file is sent as image/jpeg whatever its real type. Any exception while building or
     * sending the request is only printed, and then the caller's callback never fires.
     */
    public void updateImage(int eventId, String path, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        mEventId = eventId;

        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        EventImageInterface eventImageInterface = restAdapter.create(EventImageInterface.class);

        try {
            TypedFile tf = new TypedFile("image/jpeg", new File(path));
            eventImageInterface.updateImage(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), tf, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void success(Event event, Response response) {
        // Only status 200 saves and notifies; any other success status leaves the database alone
        // and calls no callback method.
        if (response != null) {
            switch (response.getStatus()) {
                // Successful update
                case 200:
                    updateEventInDb(event);
                    responseCallback.onImageUpdated();
                    break;
            }
        }
    }

    /**
     * Changes only the two URL fields of the stored copy, so its other fields stay as stored. If
     * no row has mEventId, nothing is written. A database error is printed, and success still
     * calls onImageUpdated.
     */
    private void updateEventInDb(Event event) {
        try {
            List<Event> eventList = mDbHelper.getEventDao().queryForEq("id", mEventId);
            if (eventList != null && !eventList.isEmpty()) {
                Event eventFromDb = eventList.get(0);
                eventFromDb.setImageUrl(event.getImageUrl());
                eventFromDb.setThumbnailUrl(event.getThumbnailUrl());
                mDbHelper.saveEvent(eventFromDb, true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs the error, then hands the caller a message extracted from the error response.
     */
    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    /**
     * The image travels in a part named event[image], with the token as a query parameter.
     */
    interface EventImageInterface {
        @Multipart
        @PUT("/events/{id}")
        void updateImage(@Path("id") int id,
                         @Query("auth_token") String authToken,
                         @Part("event[image]") TypedFile file,
                         Callback<Event> callback);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        public void onImageUpdated();
    }
}
