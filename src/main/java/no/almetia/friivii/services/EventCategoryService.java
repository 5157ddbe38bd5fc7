/*
 * Loads event categories from the local table and then from the /categories endpoint.
 * getCategoryList delivers the cached list flagged as from the database, then sends the request
 * with a new instance holding the same callback as its Retrofit callback. On success that instance
 * saves the categories and delivers them again, flagged as from the network. Failures become an
 * onError message.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.enums.EventCategory;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.EventCategoryResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Singleton that serves event categories cache-first, then from the network. Each request is
 * answered by an instance of its own that keeps the request's callback.
 */
public class EventCategoryService implements Callback<EventCategoryResponse> {

    private static EventCategoryService sInstance = null;
    protected DatabaseHelper mDbHelper;
    protected ResponseCallback responseCallback;

    public EventCategoryService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
    }

    public static EventCategoryService getInstance() {
        if (sInstance == null) {
            sInstance = new EventCategoryService();
        }

        return sInstance;
    }

    public void getCategoryList(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        // read from database
        List<EventCategory> eventCategories = readEventCategoriesFromDatabase();
        // Sent even when the table is empty or the query failed; in both cases the list is empty,
        // never null.
        responseCallback.onCategoriesReceived(eventCategories, true);

        EventCategoryInterface eventCategoryInterface = prepareRequest(responseCallback);
        // A separate instance answers, so the reply reaches this caller's callback even if the
        // shared instance serves another call before it arrives.
        EventCategoryService request = new EventCategoryService();
        request.responseCallback = responseCallback;
        eventCategoryInterface.getEventCategories(FriiViiApplication.getInstance().getAuthenticationToken(), request);
    }

    public List<EventCategory> readEventCategoriesFromDatabase() {
        // Starting with an empty list means an SQLException returns an empty list instead of null.
        List<EventCategory> resultList = new ArrayList<>();
        try {
            resultList = mDbHelper.getEventCategoryDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return resultList;
    }

    private EventCategoryInterface prepareRequest(ResponseCallback responseCallback) {
        // This sets the shared instance's callback; the reply is handled by the request instance,
        // which gets its own.
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();

        return restAdapter.create(EventCategoryInterface.class);
    }

    @Override
    public void success(EventCategoryResponse eventCategoryResponse, Response response) {
        Log.i("SUCCESS", response.toString());
        List<EventCategory> eventCategories = eventCategoryResponse.getCategories();
        // The list goes to saveEventCategories before the caller gets it.
        mDbHelper.saveEventCategories(eventCategories);
        responseCallback.onCategoriesReceived(eventCategories, false);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(this.getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(this.getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    interface EventCategoryInterface {
        @GET("/categories")
        void getEventCategories(@Query("auth_token") String authToken, Callback<EventCategoryResponse> response);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        /**
         * A successful request makes two calls: fromDb true for the cache, then false for the
         * network.
         */
        void onCategoriesReceived(List<EventCategory> categoryList, boolean fromDb);
    }
}
