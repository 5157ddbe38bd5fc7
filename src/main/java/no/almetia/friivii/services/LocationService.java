/*
 * Looks up places for a search text through the location REST adapter and hands the parsed list to
 * a callback the caller supplies. getPlaces stores that callback on the shared instance, builds
 * the request and returns at once. Retrofit later calls success or failure on this same object,
 * and both forward to the stored callback. Only one callback is kept, so a reply is delivered to
 * whichever callback the most recent getPlaces call stored.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.util.List;

import no.almetia.friivii.config.Config;
import no.almetia.friivii.models.Place;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class LocationService implements Callback<List<Place>> {
    private static LocationService sInstance = null;
    private ResponseCallback responseCallback;

    public static LocationService getInstance() {
        if (sInstance == null) {
            sInstance = new LocationService();
        }
        return sInstance;
    }

    /**
     * Only exceptions thrown while building or queuing the request are caught here; errors from
     * the request itself arrive in failure().
     */
    public void getPlaces(final String searchText, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createGoogleLocationAdapter();
        GoogleLocationInterface locationInterface = restAdapter.create(GoogleLocationInterface.class);
        try {
            locationInterface.getPlaces(searchText, Config.SERVER_CONFIG.getGoogleApiKey(), this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void success(List<Place> placesList, Response response) {
        Log.i("SUCCESS", response.toString());
        // The list is passed on exactly as Retrofit parsed it; nothing is cached.
        responseCallback.onPlacesReceived(placesList);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    interface GoogleLocationInterface {
        @GET("/xml")
        void getPlaces(@Query("query") String query, @Query("key") String key, LocationService callback);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        void onPlacesReceived(List<Place> placesList);
    }
}
