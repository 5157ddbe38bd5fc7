/*
 * Lists events for the home screen, for a filter, or for given ids. For home and filtered lists
 * the caller may first get a cached list from the local database (fromDb true), then the network
 * list (fromDb false). The singleton remembers the last mode and filter to decide whether the
 * cache matches. A fresh instance carries the request's callback, mode and page into success(),
 * which caches home events or the first page of a filtered list.
 */
package no.almetia.friivii.services;

import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.EventDetails;
import no.almetia.friivii.models.EventFilter;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.EventListResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Singleton that serves event lists from the local database first and then from the network. Each
 * request is answered by an instance of its own, whose callback, mMode and mCurrentPage decide
 * where the response goes and which cached set it refreshes.
 */
public class EventListService implements Callback<EventListResponse> {

    /**
     * Created lazily on the first getInstance call.
     */
    private static EventListService sInstance = null;

    protected Handler mHandler = new Handler();
    protected DatabaseHelper mDbHelper = DatabaseHelperFactory.getHelper();

    protected ResponseCallback responseCallback;

    /**
     * On the singleton this is the mode of the last list requested; on an answering instance it
     * picks the save in success(). HOME is the default, so a fresh instance saves as home events
     * unless told otherwise.
     */
    private EventListMode mMode = EventListMode.HOME;
    /**
     * Null until the first filtered request, so the first filtered call never gets a cached list.
     */
    private EventFilter mCurrentFilter = null;
    /**
     * Defaults to 1, which only matters in FILTERED mode.
     */
    private Integer mCurrentPage = 1;

    public static EventListService getInstance() {
        if (sInstance == null) {
            sInstance = new EventListService();
        }
        return sInstance;
    }

    /**
     * Reads from the database only and answers synchronously with fromDb true; no request is sent.
     */
    public void getEventsListForIdsFromDb(int[] subEventIds, boolean onlyTopLevel, final ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        // Read from database and return result
        List<Event> eventsFromDb = readEventsFromDatabase(onlyTopLevel, subEventIds);
        responseCallback.onEventsReceived(eventsFromDb, true);
    }

    public void getMyEventsList(final ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        // Cached home events are shown only when the previous list was also the home list, or
        // nothing was requested yet. Coming from a filtered list, the cache is skipped and only
        // the network answer arrives.
        if (mMode == EventListMode.HOME) {
            List<Event> eventsFromDb = readMyEventsFromDatabase();
            responseCallback.onEventsReceived(eventsFromDb, true);
        } else {
            mMode = EventListMode.HOME;
        }
        EventListInterface eventListInterface = prepareRequest(responseCallback);
        // A fresh instance keeps its default HOME mode, so its success() saves the answer as my
        // events.
        EventListService request = new EventListService();
        request.responseCallback = responseCallback;
        eventListInterface.getHomeEvents(FriiViiApplication.getInstance().getAuthenticationToken(), request);
    }

    public void getFilteredEventsList(EventFilter filter, Integer page, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        // The cached filtered set only holds page 1 of the last filter, so it is shown only for
        // that filter at page 1. filter must be non-null; page is unboxed only when the filters
        // are equal.
        if (filter.equals(mCurrentFilter) && page == 1) {
            List<Event> eventsFromDb = readFilteredEventsFromDatabase();
            responseCallback.onEventsReceived(eventsFromDb, true);
        }

        // Updated after the cache check, so a repeated call with the same filter finds its cache.
        mCurrentFilter = filter;
        mMode = EventListMode.FILTERED;

        EventListInterface eventListInterface = prepareRequest(responseCallback);

        boolean isPrivate = false;
        boolean isOpen = false;
        boolean isMyClubs = false;

        // Each mode sets at most one flag; any other mode sends all three as false.
        switch (filter.getMode()) {
            case OPEN:
                isOpen = true;
                break;
            case PRIVATE:
                isPrivate = true;
                break;
            case CLUBS:
                isMyClubs = true;
                break;
        }

        EventListService request = new EventListService();
        request.responseCallback = responseCallback;
        request.mMode = EventListMode.FILTERED;
        request.mCurrentPage = page;
        eventListInterface.getFilteredEvents(FriiViiApplication.getInstance().getAuthenticationToken(),
                isOpen,
                isPrivate,
                isMyClubs,
                page,
                filter.isPast(),
                filter.getCategoryIds(),
                filter.getLatitude(),
                filter.getLongitude(),
                filter.getRadius(),
                "2.2.0",
                request);
        // success() reads the answering instance's page to decide whether the response replaces
        // the cached filtered set. Only page 1 does.
        mCurrentPage = page;
    }

    /**
     * A null ids means no id restriction, and onlyTopLevel keeps only events without a parent.
     * With neither, every event is read. An SQLException is printed and an empty list returned.
     */
    public List<Event> readEventsFromDatabase(boolean onlyTopLevel, int[] ids) {
        List<Event> resultList = new ArrayList<Event>();
        try {
            QueryBuilder<Event, Integer> qb = mDbHelper.getEventDao().queryBuilder();
            // An empty where fails the query, so none is opened when nothing restricts the rows.
            Where<Event, Integer> where = ids != null || onlyTopLevel ? qb.where() : null;
            if (ids != null) {
                // Boxed because in() takes Object varargs, where an int[] would count as a single
                // value.
                Integer[] iddList = new Integer[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    iddList[i] = ids[i];
                }
                if (onlyTopLevel) {
                    where.in("id", iddList).and().eq("parentid", Event.NO_PARENT_ID);
                } else {
                    where.in("id", iddList);
                }
            } else if (onlyTopLevel){
                where.eq("parentid", Event.NO_PARENT_ID);
            }

            QueryBuilder<EventDetails, Integer> qb2 = mDbHelper.getEventDetailsDao().queryBuilder();
            // Events without a start come last, the others by start then name. For example, an
            // undated event sorts after every dated one.
            qb.orderByRaw("case when startAt is null then 1 else 0 end, startAt, name");
            // ORMLite's join() is an inner join, so only events with a linked EventDetails row are
            // returned.
            qb.join(qb2);

            resultList = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Same query shape as readEventsFromDatabase, limited to rows flagged mine.
     */
    public List<Event> readMyEventsFromDatabase() {
        List<Event> resultList = new ArrayList<Event>();
        try {
            QueryBuilder<Event, Integer> qb = mDbHelper.getEventDao().queryBuilder();
            Where<Event, Integer> where = qb.where();
            where.eq("mine", true);

            QueryBuilder<EventDetails, Integer> qb2 = mDbHelper.getEventDetailsDao().queryBuilder();
            qb.orderByRaw("case when startAt is null then 1 else 0 end, startAt, name");
            qb.join(qb2);

            resultList = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    public void clearEventsInDb() {
        mDbHelper.clearAllEvents();
    }


    /**
     * Reads rows flagged filtered, the set that success() stores for page 1 of a filtered request.
     */
    public List<Event> readFilteredEventsFromDatabase() {
        List<Event> resultList = new ArrayList<Event>();
        try {
            QueryBuilder<Event, Integer> qb = mDbHelper.getEventDao().queryBuilder();
            Where<Event, Integer> where = qb.where();
            where.eq("filtered", true);

            QueryBuilder<EventDetails, Integer> qb2 = mDbHelper.getEventDetailsDao().queryBuilder();
            qb.orderByRaw("case when startAt is null then 1 else 0 end, startAt, name");
            qb.join(qb2);

            resultList = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Also points this instance at the callback, and builds a new adapter on each call.
     */
    private EventListInterface prepareRequest(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        return restAdapter.create(EventListInterface.class);
    }

    /**
     * Runs on the instance created for the request. The list is saved before the caller hears of
     * it; a save error is printed and the network list is still delivered.
     */
    @Override
    public void success(EventListResponse eventListResponse, Response response) {
        Log.i("SUCCESS", response.toString());
        List<Event> events = eventListResponse.getEvents();
        try {
            switch (mMode) {
                case HOME:
                    mDbHelper.saveMyEvents(events);
                    break;
                case FILTERED:
                    // Example: page 1 replaces the cached filtered set, while page 2 is delivered
                    // but not cached, so the cache holds the first page only.
                    if (mCurrentPage == 1) {
                        mDbHelper.saveFilteredEvents(events);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        responseCallback.onEventsReceived(events, false);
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

    interface EventListInterface {
        @GET("/events/home")
        void getHomeEvents(@Query("auth_token") String authToken,
                           Callback<EventListResponse> callback);

        /**
         * Retrofit leaves out query parameters whose value is null, so unset filter fields such as
         * a null radius are not sent.
         */
        @GET("/events")
        void getFilteredEvents(@Query("auth_token") String authToken,
                               @Query("open") boolean open,
                               @Query("private") boolean priv,
                               @Query("my_resources") boolean myResources,
                               @Query("page") Integer page,
                               @Query("past") Boolean past,
                               @Query("category_ids") Integer[] categoryIds,
                               @Query("lat") Float latitude,
                               @Query("long") Float longitude,
                               @Query("radius") Integer radius,
                               @Query("v") String version,
                               Callback<EventListResponse> callback);
    }

    public enum EventListMode {
        HOME,
        FILTERED
    }

    public interface ResponseCallback extends BaseNetworkCallback {

        /**
         * fromDb is true for a cached list and false for one from the network.
         */
        public void onEventsReceived(List<Event> events, boolean fromDb);
    }

}
