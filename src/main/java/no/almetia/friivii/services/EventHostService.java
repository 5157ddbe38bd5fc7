/*
 * Loads event hosts, first from local rows whose parentEventId matches and then from
 * /web/events/hosts_for_create. A parent_event_id query parameter is added unless the id is
 * EventHost.NO_PARENT_ID. A new instance holding the callback and parent id receives the reply. It
 * passes the hosts on, flagged as from the network, and then saves them under that parent id.
 * Errors reach onError as a message.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.sql.SQLException;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.EventHost;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.EventHostListResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class EventHostService implements Callback<EventHostListResponse> {

    private static EventHostService sInstance = null;
    private DatabaseHelper mDbHelper;
    private EventHostService.ResponseCallback responseCallback;
    /**
     * The parent id whose cached hosts are read and under which network results are saved.
     */
    private int mParentEventId;

    public EventHostService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
    }

    public static EventHostService getInstance() {
        if (sInstance == null) {
            sInstance = new EventHostService();
        }

        return sInstance;
    }

    public void getEventHosts(EventHostService.ResponseCallback responseCallback) {
        // Uses NO_PARENT_ID, so the cache query filters on it and the request carries no
        // parent_event_id.
        getEventHostsById(responseCallback, EventHost.NO_PARENT_ID);
    }

    public void getEventHostsById(EventHostService.ResponseCallback responseCallback, int parentEventId) {
        this.responseCallback = responseCallback;
        // success saves hosts under the id of the instance that answers, one for each request.
        mParentEventId = parentEventId;

        try {
            List<EventHost> eventHosts = mDbHelper.getEventHostDao().queryForEq("parentEventId", parentEventId);
            // If the query throws, this cached delivery is skipped, but the request below is still
            // sent.
            responseCallback.onEventHostsReceived(true, eventHosts);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        EventHostListInterface hostListInterface = restAdapter.create(EventHostListInterface.class);
        EventHostService request = new EventHostService();
        request.responseCallback = responseCallback;
        request.mParentEventId = parentEventId;

        if (parentEventId == EventHost.NO_PARENT_ID) {
            hostListInterface.getEventHostsList(FriiViiApplication.getInstance().getAuthenticationToken(), request);
        } else {
            hostListInterface.getEventHostsListForId(parentEventId, FriiViiApplication.getInstance().getAuthenticationToken(), request);
        }
    }

    @Override
    public void success(EventHostListResponse eventHostListResponse, Response response) {
        Log.i("SUCCESS", response.toString());
        List<EventHost> hosts = eventHostListResponse.getHosts();
        // The caller gets the network list before saveEventHosts stores it under this instance's
        // parent id.
        responseCallback.onEventHostsReceived(false, hosts);
        mDbHelper.saveEventHosts(hosts, mParentEventId);

    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(this.getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(this.getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        /**
         * Called up to twice per request: fromDb true for the cache, false for the network.
         */
        void onEventHostsReceived(boolean fromDb, List<EventHost> eventHostList);
    }

    interface EventHostListInterface {
        @GET(value = "/web/events/hosts_for_create")
        void getEventHostsList(@Query("auth_token") String authToken, Callback<EventHostListResponse> response);

        /**
         * Same URL as above; only the parent_event_id query parameter differs.
         */
        @GET(value = "/web/events/hosts_for_create")
        void getEventHostsListForId(@Query("parent_event_id") int parentEventId, @Query("auth_token") String authToken, Callback<EventHostListResponse> response);
    }
}
