/*
 * Serves an event's classification lists, classification results and matching users by answering
 * first from the local ORMLite database and then from the JSON API that RestAdapterFactory builds.
 * Lists from the database are reported with fromDb true and server lists with fromDb false; user
 * lists carry no such flag. Server results and users are written back to the database on a new
 * thread, and classifications are written inside the Retrofit success callback. The singleton
 * keeps the latest request's callback and event id in fields that each public method overwrites
 * before it starts work. With fromDbOnly true, classifications come from the database alone, and
 * the one-shooter result request touches no database at all.
 */
package no.almetia.friivii.services;

import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Classification;
import no.almetia.friivii.models.Result;
import no.almetia.friivii.models.User;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.ClassificationListResponse;
import no.almetia.friivii.services.responses.ResultsListResponse;
import no.almetia.friivii.services.responses.UserListResponse;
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
 * Singleton that is also the Retrofit callback for the classification list. Each list request is
 * answered by an instance of its own, so success() and failure() report to that request's
 * responseCallback and event id.
 */
public class ClassificationService implements Callback<ClassificationListResponse> {

    /**
     * Created on the first getInstance call and shared afterwards, so all callers use the same
     * callback and event id fields.
     */
    private static ClassificationService sInstance = null;
    private DatabaseHelper mDbHelper = DatabaseHelperFactory.getHelper();
    /**
     * Overwritten by every public method and again by prepareRequest; success() and failure()
     * report to whatever it holds when the answer arrives.
     */
    private ResponseCallback responseCallback;
    /**
     * Created together with the instance, so it is bound to the Looper of the constructing thread,
     * and that thread must have one. Database lists in both getResults and getUsers are posted
     * through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Event of the latest request. The database queries read it, and success() saves
     * classifications under it.
     */
    private int mEventId;

    public static ClassificationService getInstance() {
        if (sInstance == null) {
            sInstance = new ClassificationService();
        }

        return sInstance;
    }

    /**
     * Request for fetching all the classifications for particular event.
     *
     * @param fromDbOnly flag for reading classifications from database only
     * @param eventId ID of event for which classification getResultsClassifications is requested
     * @param responseCallback interface that will be called for any response returned.
     */
    public void getResultsClassifications(boolean fromDbOnly, int eventId,
                                          ResponseCallback responseCallback) {

        this.responseCallback = responseCallback;
        mEventId = eventId;

        try {
            List<Classification> classifications =
                    mDbHelper.getClassificationDao().queryForEq("eventId", eventId);
            // The cached list is delivered first, on the calling thread, with fromDb true; an
            // event with nothing stored gives an empty list. A SQLException is only printed, so no
            // cached answer is given, but the server request still goes out.
            responseCallback.onClassificationsReceived(true, classifications);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // When fromDbOnly is false the server is asked as well, and success() saves its list under
        // the answering instance's mEventId.
        if(!fromDbOnly) {
            ClassificationListInterface listInterface = prepareRequest(responseCallback);
            // A fresh instance answers the request instead of the singleton. For example, asking
            // for event 5 and then event 7 before the first answer arrives still saves the first
            // list under 5 and reports it to the first callback. Constructing it also builds a
            // Handler, which needs a Looper on this thread.
            ClassificationService request = new ClassificationService();
            request.responseCallback = responseCallback;
            request.mEventId = eventId;
            listInterface.getResultsClassifications(eventId,
                    FriiViiApplication.getInstance().getAuthenticationToken(), request);
        }
    }

    /**
     * Reads cached results for the classification from database in background and requests
     * them from server as well. Results that come from server are saved in database.
     *
     * @param eventId ID of event for which results are requested
     */
    public void getResults(final int eventId,
                           final Classification classification,
                           final ResponseCallback responseCallback) {

        this.responseCallback = responseCallback;
        mEventId = eventId;

        // call() reads mEventId, which was set to eventId just before, so the query is for this
        // request's event.
        Observable<ResultsListResponse> result =
                Observable.create(new Observable.OnSubscribe<ResultsListResponse>() {
                    @Override
                    public void call(Subscriber<? super ResultsListResponse> subscriber) {
                        try {
                            ResultsListResponse lr = new ResultsListResponse();
                            QueryBuilder<Result, Integer> qb = mDbHelper.getResultDao().queryBuilder();

                            // Matches only rows that the success handler below stores: not live,
                            // for this event, and with the same group, type, stage and klass as
                            // the given classification. Two classifications that differ only in
                            // stage therefore read separate cached lists.
                            qb.where().eq("meventid", mEventId).and()
                                    .eq("mlive", false).and()
                                    .eq("mgroupfilter", classification.getGroup()).and()
                                    .eq("mtypefilter", classification.getType()).and()
                                    .eq("mstagefilter", classification.getStage()).and()
                                    .eq("mklassfilter", classification.getKlass());

                            // Emits one onNext with the whole list and then onCompleted. On a
                            // SQLException neither onNext nor onError is signalled, so the
                            // callback receives no cached answer.
                            lr.setResults(qb.query());
                            subscriber.onNext(lr);
                            subscriber.onCompleted();

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // The database read runs on the calling thread, before the request; its result is posted
        // back through mHandler, ahead of the network one.
        result.subscribe(new Observer<ResultsListResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(getClass().getName(), e.toString());

                                // Any error that is not already a RetrofitError is wrapped into
                                // one, so database and network failures reach the callback through
                                // the same ErrorResponseUtil message.
                                RetrofitError retrofitError = e instanceof RetrofitError
                                        ? (RetrofitError) e : RetrofitError.unexpectedError(null, e);
                                if (retrofitError != null) {
                                    responseCallback.onError(ErrorResponseUtil
                                            .getMessageFromErrorResponse(retrofitError));
                                }
                            }
                        });
                    }

                    @Override
                    public void onNext(final ResultsListResponse resultsListResponse) {
                        // Posting instead of calling directly delivers the cached list on the
                        // Handler's Looper thread. When that is the calling thread, the list
                        // arrives only after getResults has returned.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseCallback.onResultsReceived(true,
                                        resultsListResponse.getResults());
                            }
                        });
                    }
                });

        // The server request starts right after the cached read. prepareRequest also stores
        // responseCallback on the singleton.
        ClassificationListInterface listInterface = prepareRequest(responseCallback);
        listInterface.getResults(eventId, FriiViiApplication.getInstance().getAuthenticationToken(),
                classification.getGroup(), classification.getType(),
                classification.getStage(), classification.getKlass(),
                new Callback<ResultsListResponse>() {
                    @Override
                    public void success(final ResultsListResponse resultsListResponse,
                                        Response response) {

                        // Stamping and saving run on a new thread, so the database write does not
                        // hold up the thread that runs this callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<Result> results = resultsListResponse.getResults();
                                // Each result gets live false, the classification's four filters
                                // and eventId. These are the values the cached query above filters
                                // on, so the next call for this classification finds them.
                                for (int i = 0; i < results.size(); i++) {
                                    results.get(i).setLive(false);
                                    results.get(i).setGroupFilter(classification.getGroup());
                                    results.get(i).setTypeFilter(classification.getType());
                                    results.get(i).setStageFilter(classification.getStage());
                                    results.get(i).setKlassFilter(classification.getKlass());
                                    results.get(i).setEventId(eventId);
                                }

                                mDbHelper.saveResults(resultsListResponse.getResults(), eventId,
                                        null, classification);
                            }
                        }).start();

                        // Reported right after the save thread starts, without waiting for it. The
                        // callback gets the server list with fromDb false, possibly before it is
                        // stored.
                        responseCallback.onResultsReceived(false, resultsListResponse.getResults());
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Failure logs the error twice, then passes on the message
                        // ErrorResponseUtil derives from it; the database is neither read nor
                        // written here.
                        Log.e(getClass().getName(), retrofitError.toString());
                        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
                        responseCallback.onError(ErrorResponseUtil
                                .getMessageFromErrorResponse(retrofitError));
                    }
                });
    }

    /**
     * Used for requesting results of one shooter from server only; they are not cached
     * in database.
     */
    public void getResults(int eventId, int shooterId,
                           final ResponseCallback responseCallback) {

        this.responseCallback = responseCallback;
        mEventId = eventId;

        // Only the callback and event id fields are set. There is no Handler post and no database
        // step, so the callback runs wherever Retrofit delivers its callbacks.
        ClassificationListInterface listInterface = prepareRequest(responseCallback);
        // shooterId + "" turns the int into the text of the shooter_id query parameter; for
        // example, 42 becomes "42".
        listInterface.getResults(eventId, FriiViiApplication.getInstance().getAuthenticationToken(),
                shooterId + "", new Callback<ResultsListResponse>() {
                    @Override
                    public void success(ResultsListResponse resultsListResponse,
                                        Response response) {
                        // Server results are passed on as they arrive, with fromDb false and
                        // without the filter stamping the classification request does.
                        responseCallback.onResultsReceived(false, resultsListResponse.getResults());
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e(getClass().getName(), retrofitError.toString());
                        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
                        responseCallback.onError(ErrorResponseUtil
                                .getMessageFromErrorResponse(retrofitError));
                    }
                });
    }

    /**
     * Users matching the pattern are read from database in background and requested
     * from server as well. As soon as results come from server, they are saved in database.
     */
    public void getUsers(final int eventId, final String pattern,
                         final ResponseCallback responseCallback) {

        this.responseCallback = responseCallback;
        mEventId = eventId;

        Observable<UserListResponse> result =
                Observable.create(new Observable.OnSubscribe<UserListResponse>() {
                    @Override
                    public void call(Subscriber<? super UserListResponse> subscriber) {
                        try {
                            UserListResponse lr = new UserListResponse();
                            QueryBuilder<User, Integer> qb = mDbHelper.getUserDao().queryBuilder();

                            // Builds eventId AND (any name column LIKE pattern%), which is a
                            // prefix match: pattern "Ol" matches Ola or Olsen but not Nicola. An
                            // empty pattern becomes "%" and matches every stored user of the
                            // event.
                            Where<User, Integer> where = qb.where();
                            where.and(where.eq("meventid", Integer.valueOf(mEventId)),
                                    where.or(
                                            where.like("mFirstName", pattern + "%"),
                                            where.like("mLastName", pattern + "%"),
                                            where.like("mlastname", pattern + "%")));

                            // As with results, a SQLException emits nothing, so no cached user
                            // list is delivered.
                            lr.setUsers(qb.query());
                            subscriber.onNext(lr);
                            subscriber.onCompleted();

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // As in getResults, the read runs here on the calling thread, and its list is posted
        // through mHandler ahead of the server answer.
        result.subscribe(new Observer<UserListResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(getClass().getName(), e.toString());

                                RetrofitError retrofitError = e instanceof RetrofitError
                                        ? (RetrofitError) e : RetrofitError.unexpectedError(null, e);
                                if (retrofitError != null) {
                                    responseCallback.onError(ErrorResponseUtil
                                            .getMessageFromErrorResponse(retrofitError));
                                }
                            }
                        });
                    }

                    @Override
                    public void onNext(final UserListResponse userListResponse) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // onUserReceived has no fromDb flag, so the callback cannot tell
                                // this cached list from the server one.
                                responseCallback.onUserReceived(userListResponse.getUsers());
                            }
                        });
                    }
                });

        // The server search starts right after the cached read, with the same pattern.
        ClassificationListInterface listInterface = prepareRequest(responseCallback);
        listInterface.getUsers(eventId, FriiViiApplication.getInstance().getAuthenticationToken(),
                pattern, new Callback<UserListResponse>() {
                    @Override
                    public void success(final UserListResponse userListResponse,
                                        Response response) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<User> results = userListResponse.getUsers();

                                try {
                                    // callBatchTasks runs the whole loop as one ORMLite batch.
                                    // Each user is stamped with eventId so that later cached
                                    // searches, which filter on it, find them. createOrUpdate
                                    // updates a stored user with the same id instead of adding a
                                    // second row.
                                    mDbHelper.getUserDao().callBatchTasks(new Callable<Object>() {
                                        @Override
                                        public Object call() throws Exception {

                                            for (int i = 0; i < results.size(); i++) {
                                                results.get(i).setEventId(eventId);
                                                mDbHelper.getUserDao().createOrUpdate(results.get(i));
                                            }

                                            return null;
                                        }
                                    });
                                } catch (Exception e) {
                                    // A failing save is only printed; the callback has already
                                    // been given, or still gets, the server list.
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        // Delivered without waiting for the save thread to finish.
                        responseCallback.onUserReceived(userListResponse.getUsers());
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e(getClass().getName(), retrofitError.toString());
                        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
                        responseCallback.onError(ErrorResponseUtil
                                .getMessageFromErrorResponse(retrofitError));
                    }
                });
    }

    /**
     * Each call builds a new adapter, and with it a new OkHttpClient and Gson. It also rebinds the
     * singleton's responseCallback.
     */
    private ClassificationListInterface prepareRequest(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        return restAdapter.create(ClassificationListInterface.class);
    }

    /**
     * Runs on the instance passed as the callback in getResultsClassifications, which carries that
     * request's event id and callback.
     */
    @Override
    public void success(ClassificationListResponse classificationListResponse, Response response) {
        Log.i("SUCCESS", response.toString());
        // The server list is reported with fromDb false before it is saved. The save then runs on
        // this callback's thread, not on a new one.
        responseCallback.onClassificationsReceived(false,
                classificationListResponse.getClassifications());

        // Saved under mEventId, the id of the request this instance answers.
        mDbHelper.saveClassifications(mEventId, classificationListResponse.getClassifications());
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        // Failure writes nothing to the database; the callback gets only the message derived from
        // the error.
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    /**
     * Callbacks used for Classification's network requests.
     */
    public interface ResponseCallback extends BaseNetworkCallback {
        /**
         * fromDb is true for the list read from the local database and false for the server list.
         * With fromDbOnly false, a caller may get both, the database list first.
         */
        void onClassificationsReceived(boolean fromDb,
                                       List<Classification> classificationList);

        /**
         * Same meaning of fromDb. For a classification, the database list comes through the
         * Handler and the server list through the Retrofit callback.
         */
        void onResultsReceived(boolean fromDb, List<Result> resultList);

        /**
         * Called for both cached and server user lists, with nothing to tell them apart.
         */
        void onUserReceived(List<User> userList);
    }

    /**
     * Interface of web service calls.
     */
    interface ClassificationListInterface {

        /**
         * Paths are relative to the JSON API endpoint taken from Config, and the token is sent as
         * the auth_token query parameter.
         */
        @GET("/dfs/events/{id}/results/classification")
        void getResultsClassifications(@Path("id") int eventId,
                                       @Query("auth_token") String authToken,
                                       Callback<ClassificationListResponse> callback);

        /**
         * This overload and the next share one path and differ only in query parameters: this one
         * filters by the classification's group, type, stage and klass, the other by shooter_id.
         */
        @GET("/dfs/events/{id}/results")
        void getResults(@Path("id") int eventId,
                        @Query("auth_token") String authToken,
                        @Query("group") String group,
                        @Query("type") String type,
                        @Query("stage") String stage,
                        @Query("klass") String klass,
                        Callback<ResultsListResponse> callback);

        @GET("/dfs/events/{id}/results")
        void getResults(@Path("id") int eventId,
                        @Query("auth_token") String authToken,
                        @Query("shooter_id") String shooterId,
                        Callback<ResultsListResponse> callback);

        /**
         * The pattern is sent unchanged as a query parameter.
         */
        @GET("/dfs/events/{id}/users")
        void getUsers(@Path("id") int eventId,
                      @Query("auth_token") String authToken,
                      @Query("pattern") String pattern,
                      Callback<UserListResponse> callback);

    }

}
