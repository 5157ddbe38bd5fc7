/*
 * Serves live results for an event: the classifications it has, and the results within one
 * classification. Each getter first reports what the local database holds with fromDb true. It
 * then asks the server, reports its answer with fromDb false, and stores that answer for the next
 * call. Stored results are tagged with event id, live flag and classification so the cached query
 * can find them again.
 */
package no.almetia.friivii.services;

import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.LiveClassification;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.LiveClassificationListResponse;
import no.almetia.friivii.services.responses.LiveResultsListResponse;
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
 * Singleton for live results. Classification lists come back through an instance of this class of
 * their own, which keeps the request's callback and event id. Result lists use an anonymous
 * callback per request.
 */
public class LiveClassificationService implements Callback<LiveClassificationListResponse> {

    private static LiveClassificationService sInstance = null;

    private DatabaseHelper mDbHelper = DatabaseHelperFactory.getHelper();

    /**
     * new Handler() binds to the looper of the constructing thread, so the singleton must be
     * created on a thread with a looper; cached live results are posted back there.
     */
    private Handler mHandler = new Handler();

    private ResponseCallback responseCallback;

    /**
     * Set before each request; success() of the answering instance uses it to store the
     * classifications.
     */
    private int mEventId;

    public static LiveClassificationService getInstance() {
        if (sInstance == null) {
            sInstance = new LiveClassificationService();
        }
        return sInstance;
    }

    /**
     * The cached classifications are delivered synchronously, before the request is sent. If the
     * read fails it is printed, nothing cached is delivered, and the request is still made.
     */
    public void getLiveResultsClassifications(int eventId, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        mEventId = eventId;

        try {
            List<LiveClassification> liveClassifications = mDbHelper.getLiveClassificationDao().queryForEq("eventId", eventId);

            responseCallback.onLiveClassificationsReceived(true, liveClassifications);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        LiveClassificationListInterface listInterface = prepareRequest(responseCallback);
        // A fresh instance answers, carrying this request's callback and event id into success().
        LiveClassificationService request = new LiveClassificationService();
        request.responseCallback = responseCallback;
        request.mEventId = eventId;
        listInterface.getLiveResultsClassifications(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), request);
    }

    public void getLiveResults(final int eventId, final String classification, final ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        mEventId = eventId;

        // The database read runs on the calling thread. Its result is posted back through mHandler.
        Observable<LiveResultsListResponse> result = Observable.create(new Observable.OnSubscribe<LiveResultsListResponse>() {
            // Runs synchronously when subscribe is called below, since no scheduler is given.
            @Override
            public void call(Subscriber<? super LiveResultsListResponse> subscriber) {
                try {
                    LiveResultsListResponse lr = new LiveResultsListResponse();
                    QueryBuilder<Result, Integer> qb = mDbHelper.getResultDao().queryBuilder();
                    // Matches the tags the network path writes before saving, so only live results
                    // for this event and classification come back. mEventId was just set to
                    // eventId above.
                    qb.where()
                      .eq("meventid", mEventId)
                      .and()
                      .eq("mlive", true)
                      .and()
                      .eq("mclassificationfilter", classification);
                    lr.setLiveResults(qb.query());

                    subscriber.onNext(lr);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    // A failed read is only printed. Neither onNext nor onError fires, so no
                    // cached results are delivered.
                    e.printStackTrace();
                }
            }
        });

        result.subscribe(new Observer<LiveResultsListResponse>() {
            @Override
            public void onCompleted() {
            }

            // Any throwable that is not already a RetrofitError is wrapped into one so the shared
            // helper can build the message.
            @Override
            public void onError(final Throwable e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(getClass().getName(), e.toString());

                        RetrofitError retrofitError = e instanceof RetrofitError ? (RetrofitError) e
                                : RetrofitError.unexpectedError(null, e);
                        if (retrofitError != null) {
                            responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
                        }
                    }
                });
            }

            @Override
            public void onNext(final LiveResultsListResponse liveResultsListResponse) {
                // Posted rather than called directly, so the cached results reach the callback on
                // the handler's thread after the current message finishes.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCallback.onLiveResultsReceived(true, liveResultsListResponse.getLiveResults());
                    }
                });
            }
        });

        // This request starts after the database read above, so the cached results arrive first;
        // fromDb tells them apart.
        LiveClassificationListInterface listInterface = prepareRequest(responseCallback);
        listInterface.getLiveResults(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), classification, new Callback<LiveResultsListResponse>() {
            @Override
            public void success(final LiveResultsListResponse liveResultsListResponse, Response response) {
                // Saving runs on its own thread. Each result is first marked live and given the
                // classification and event id, matching the cached query above.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<Result> results = liveResultsListResponse.getLiveResults();
                        for (int i = 0; i < results.size(); i++) {
                            results.get(i).setLive(true);
                            results.get(i).setClassificationFilter(classification);
                            results.get(i).setEventId(eventId);
                        }

                        mDbHelper.saveResults(liveResultsListResponse.getLiveResults(), eventId, classification, null);
                    }
                }).start();

                // Called right away, without waiting for the save thread to finish.
                responseCallback.onLiveResultsReceived(false, liveResultsListResponse.getLiveResults());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(getClass().getName(), retrofitError.toString());
                NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
                responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
            }
        });
    }

    /**
     * Also points this instance at the callback, and builds a new adapter on each call.
     */
    private LiveClassificationListInterface prepareRequest(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        return restAdapter.create(LiveClassificationListInterface.class);
    }

    /**
     * Runs on the instance made for the request. The caller hears first, then the list is stored
     * under this instance's mEventId on the callback thread.
     */
    @Override
    public void success(LiveClassificationListResponse listResponse, Response response) {
        Log.i("SUCCESS", response.toString());

        responseCallback.onLiveClassificationsReceived(false, listResponse.getLiveClassifications());
        mDbHelper.saveLiveClassifications(mEventId, listResponse.getLiveClassifications());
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

    interface LiveClassificationListInterface {

        @GET("/dfs/events/{id}/live_results/classification")
        void getLiveResultsClassifications(@Path("id") int id,
                           @Query("auth_token") String authToken,
                           Callback<LiveClassificationListResponse> callback);

        /**
         * The classification name is sent as the type query parameter.
         */
        @GET("/dfs/events/{id}/live_results")
        void getLiveResults(@Path("id") int id,
                            @Query("auth_token") String authToken,
                            @Query("type") String type,
                            Callback<LiveResultsListResponse> callback);
    }


    public interface ResponseCallback extends BaseNetworkCallback {
        public void onLiveClassificationsReceived(boolean fromDb, List<LiveClassification> liveClassifications);

        /**
         * fromDb is true for results read from the local database and false for a server answer.
         */
        public void onLiveResultsReceived(boolean fromDb, List<Result> liveResults);
    }

}
