/*
 * Fetches the user's offers from the server with the stored auth token, saves them through the
 * database helper and hands them to a callback the caller supplies. getOffers stores the callback
 * on the shared instance and queues GET /offers; Retrofit then calls success or failure on this
 * object. Only the server path is used here, so the callback is always given fromDb as false.
 */
package no.almetia.friivii.services;

import android.os.Handler;
import android.util.Log;

import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Offer;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.OffersResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class OffersService implements Callback<OffersResponse> {
    private static OffersService sInstance = null;
    private ResponseCallback responseCallback;
    private int mEventId;

    private DatabaseHelper mDbHelper;
    private Handler mHandler;

    public OffersService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
        // new Handler() binds to the calling thread's Looper, so the instance must first be built
        // on a thread that has one.
        mHandler = new Handler();
    }

    public static OffersService getInstance() {
        if (sInstance == null) {
            sInstance = new OffersService();
        }
        return sInstance;
    }

    public void getOffers(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        OffersListInterface offersListInterface = restAdapter.create(OffersListInterface.class);
        // This call is not wrapped in a try block, so an exception while queuing the request
        // reaches the caller.
        offersListInterface.getOffersList(FriiViiApplication.getInstance().getAuthenticationToken(), this);
    }

    @Override
    public void success(OffersResponse offersResponse, Response response) {
        Log.i("SUCCESS", response.toString());
        List<Offer> offerList = offersResponse.getOffers();
        // The same list object is saved first and then passed to onOffersReceived.
        mDbHelper.saveOffers(offerList);
        responseCallback.onOffersReceived(false, offerList);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    interface OffersListInterface {
        @GET("/offers")
        void getOffersList(@Query("auth_token") String authToken, Callback<OffersResponse> callback);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        void onOffersReceived(boolean fromDb, List<Offer> offerList);
    }
}
