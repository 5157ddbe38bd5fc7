/*
 * Fetches one event by id, first from the local event table and then from /events/{id}, which
 * Retrofit returns as an RxJava Observable. The cached lookup runs through an inline Observable
 * whose result is posted to mHandler for the callback. For the network part, a new instance built
 * on the calling thread subscribes as the Observer. Its onNext saves the event and posts both
 * onEventReceived and onEventLoadingComplete, while its onError posts an error message.
 */
package no.almetia.friivii.services;

import android.os.Handler;
import android.util.Log;

import java.sql.SQLException;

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
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

/**
 * Acts as both a Retrofit Callback and an RxJava Observer. getEventDetails subscribes an instance
 * of its own that keeps the request's callback, so its network results arrive through onNext and
 * onError to that caller.
 */
public class EventDetailsService implements Callback<Event>, Observer<Event> {
    private static EventDetailsService sInstance = null;

    private DatabaseHelper mDbHelper;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the instance and throws
     * if that thread has none, so every posted callback runs on that thread.
     */
    private Handler mHandler = new Handler();

    private ResponseCallback responseCallback;

    public EventDetailsService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
    }

    public static EventDetailsService getInstance() {
        if (sInstance == null) {
            sInstance = new EventDetailsService();
        }

        return sInstance;
    }

    public void getEventDetails(int id, ResponseCallback responseCallback) {
        // This form always includes the network request.
        getEventDetails(id, false, responseCallback);
    }

    /**
     * The cached event is read on the calling thread before the request starts, so it is posted to
     * mHandler ahead of the network one; a cached copy holds no results and must not come last.
     */
    public void getEventDetails(int id, boolean readFromDbOnly, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        // readFromDatabase captures the callback from the field set above, so that assignment must
        // come first.
        readFromDatabase(id);

        if (!readFromDbOnly) {
            EventDetailsInterface eventDetailsInterface = prepareRequest(responseCallback);

            try {
                Observable<Event> result = eventDetailsInterface.getEventDetails(
                        id,
                        FriiViiApplication.getInstance().getAuthenticationToken());

                // Built here on the calling thread, so its own Handler posts onNext and onError
                // results back to this thread.
                EventDetailsService request = new EventDetailsService();
                request.responseCallback = responseCallback;
                result.subscribe(request);

            } catch (Exception e) {
                // Such an exception is only printed; the caller then gets just the cached result
                // and no error callback.
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs the lookup on the calling thread. ORMLite's queryForId returns null for an unknown id,
     * so onEventReceived may get null. An SQLException delivers nothing, and onCompleted is never
     * signalled.
     */
    public void readFromDatabase(final int id) {
        // Copied to a final local so the posted Runnable uses the callback of this call, even if
        // the field changes before it runs.
        final ResponseCallback callback = responseCallback;
        Observable<Event> result = Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {
                try {
                    subscriber.onNext(mDbHelper.getEventDao().queryForId(id));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        result.subscribe(new Observer<Event>() {  // Results are handed back through mHandler
                               @Override
                               public void onCompleted() {

                               }

                               @Override
                               public void onError(Throwable e) {

                               }

                               @Override
                               public void onNext(final Event event) {
                                   mHandler.post(new Runnable() {
                                       @Override
                                       public void run() {
                                           callback.onEventReceived(event);
                                       }
                                   });
                               }
                           }
                );
    }

    private EventDetailsInterface prepareRequest(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();

        return restAdapter.create(EventDetailsInterface.class);
    }

    /**
     * Unlike onNext, this path neither saves the event nor calls onEventLoadingComplete, and it
     * calls back directly rather than through mHandler.
     */
    @Override
    public void success(Event event, Response response) {
        Log.i("SUCCESS", response.toString());
        responseCallback.onEventReceived(event);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(this.getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(this.getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(final Throwable e) {
        e.printStackTrace();

        // The error is reported on the Handler's thread, the same thread onNext delivers on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(this.getClass().getName(), e.toString());

                RetrofitError retrofitError = (RetrofitError) e;
                if (retrofitError != null) {
                    responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
                }
            }
        });
    }

    @Override
    public void onNext(final Event event) {
        try {
            // Saving comes first; if it throws, the exception is printed and the event is still
            // delivered.
            mDbHelper.saveEvent(event, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a network result is followed by onEventLoadingComplete; the cached path
                // never calls it.
                responseCallback.onEventReceived(event);
                responseCallback.onEventLoadingComplete();
            }
        });
    }

    /**
     * Returns an Observable instead of taking a Callback, so the request is made when it is
     * subscribed to.
     */
    interface EventDetailsInterface {
        @GET("/events/{id}")
        Observable<Event> getEventDetails(@Path("id") int id, @Query("auth_token") String authToken);
    }

    public interface ResponseCallback extends BaseNetworkCallback {

        /**
         * Can be called twice for one request: once with the cached event, which may be null, and
         * once with the network one.
         */
        void onEventReceived(Event event);

        void onEventLoadingComplete();
    }
}
