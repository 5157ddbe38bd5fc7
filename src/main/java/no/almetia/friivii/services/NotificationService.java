/*
 * Marks all of the user's notifications as read on the server, showing the locally cached list
 * first. getNotificationsAsRead stores the callback, reads every cached notification and posts the
 * result through a Handler, then sends PATCH /notifications/read_all. The server's reply reaches
 * success, which replaces the whole local table with the returned list and passes it on. The
 * caller may therefore hear twice, once from the database and once from the server, and onError
 * can take the place of either. The Handler, the database helper and the callback are state shared
 * by the single instance.
 */
package no.almetia.friivii.services;

import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Notification;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.NotificationsResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class NotificationService implements Callback<NotificationsResponse> {
    private static NotificationService sInstance;
    private ResponseCallback responseCallback;

    private DatabaseHelper mDbHelper;

    /**
     * new Handler() binds to the Looper of the thread that constructs the service. The first
     * getInstance call must therefore come from a thread that has a Looper, or the constructor
     * throws.
     */
    private Handler mHandler;

    public static NotificationService getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationService();
        }
        return sInstance;
    }

    public NotificationService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
        mHandler = new Handler();
    }

    /**
     * Each call replaces the stored callback, so replies still due from an earlier call go to the
     * latest callback.
     */
    public void getNotificationsAsRead(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        getNotificationsFromDb();

        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        NotificationInterface notificationInterface = restAdapter.create(NotificationInterface.class);

        // An exception thrown while queuing this request is not caught here and reaches the caller
        // of getNotificationsAsRead.
        notificationInterface.makeAllNotificationsRead(FriiViiApplication.getInstance().getAuthenticationToken(), this);
    }

    private void getNotificationsFromDb() {
        // Queries the database on the calling thread, so the cached list is posted before the
        // server's.
        Observable<NotificationsResponse> result = Observable.create(new Observable.OnSubscribe<NotificationsResponse>() {
            @Override
            public void call(Subscriber<? super NotificationsResponse> subscriber) {
                try {
                    //Getting notifications from db
                    NotificationsResponse resp = new NotificationsResponse();
                    resp.setNotifications(mDbHelper.getNotificationDao().queryForAll());
                    subscriber.onNext(resp);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    // On SQLException the cached-list callback never fires; the caller gets the
                    // error instead.
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });

        // subscribe returns only after the query has run and onNext or onError has posted its
        // Runnable; only the callbacks themselves are deferred.
        result.subscribe(new Observer<NotificationsResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(final Throwable e) {
                // Posts through the Handler so the callback runs on the Handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(getClass().getName(), e.toString());
                        // A database error is not a RetrofitError, so it is wrapped with
                        // unexpectedError to give ErrorResponseUtil the type it takes.
                        RetrofitError retrofitError = e instanceof RetrofitError ? (RetrofitError) e
                                : RetrofitError.unexpectedError(null, e);
                        if (retrofitError != null) {
                            responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
                        }
                    }
                });
            }

            @Override
            public void onNext(final NotificationsResponse notificationsResponse) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseCallback.onNotificationsReceivedFromDb(notificationsResponse.getNotifications());
                    }
                });
            }
        });
    }

    @Override
    public void success(final NotificationsResponse notificationsResponse, Response response) {
        // Only a non-null response with status 200 is handled. Any other status, or a null
        // response, ends without calling the callback.
        if (response != null) {
            final Dao<Notification, Integer> notificationDao = mDbHelper.getNotificationDao();
            switch (response.getStatus()) {
                case 200:
                    if (notificationsResponse != null) {
                        //Clearing old data from db
                        try {
                            // Deletes every row in the notifications table, not just the returned
                            // ones. After a successful clear and save, the table holds only the
                            // server's list.
                            DeleteBuilder<Notification, Integer> db = notificationDao.deleteBuilder();
                            db.delete();
                        } catch (SQLException e) {
                            // A failed delete is only printed, and the new rows are still
                            // inserted.
                            e.printStackTrace();
                        }
                        //Saving notifications to DB
                        try {
                            // callBatchTasks runs all the create calls as one batch. Any exception
                            // from it is printed below, and the caller still receives the server
                            // list.
                            notificationDao.callBatchTasks(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    for (int i = 0; i < notificationsResponse.getNotifications().size(); i++) {
                                        notificationDao.create(notificationsResponse.getNotifications().get(i));

                                    }
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //Passing notifications list
                        responseCallback.onNotificationsReceived(notificationsResponse.getNotifications());
                    } else {
                        // When there is no parsed body, the caller gets null and the cached table
                        // is left as it was.
                        responseCallback.onNotificationsReceived(null);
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

    /**
     * Every endpoint carries the token as the auth_token query parameter and reports into a
     * NotificationsResponse callback.
     */
    interface NotificationInterface {
        @PATCH("/notifications/{id}/read")
        void makeNotificationRead(@Path("id") int id, @Query("auth_token") String authToken, Callback<NotificationsResponse> callback);

        @PATCH("/notifications/read_all")
        void makeAllNotificationsRead(@Query("auth_token") String authToken, Callback<NotificationsResponse> callback);

        @GET("/notifications")
        void getNotificationsUnread(@Query("auth_token") String authToken, Callback<NotificationsResponse> callback);
    }

    /**
     * A successful getNotificationsAsRead first calls onNotificationsReceivedFromDb with the
     * cached list, and later calls onNotificationsReceived with the server's list.
     */
    public interface ResponseCallback extends BaseNetworkCallback {
        void onNotificationsReceived(List<Notification> notifications);

        void onNotificationsReceivedFromDb(List<Notification> notificationsFromDb);
    }
}
