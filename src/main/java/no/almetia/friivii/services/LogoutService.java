/*
 * Ends the server session for an auth token with a DELETE request and reports either success or an
 * error message to a callback the caller supplies. performLogout stores the callback on the shared
 * instance and queues the request. Retrofit then calls success or failure on this object, and both
 * forward to the stored callback. No local data is touched.
 */
package no.almetia.friivii.services;

import android.util.Log;

import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Query;

public class LogoutService implements Callback<Void> {
    private static LogoutService sInstance = null;
    private ResponseCallback responseCallback;

    public static LogoutService getInstance() {
        if (sInstance == null) {
            sInstance = new LogoutService();
        }
        return sInstance;
    }

    public void performLogout(final String token, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        LogoutInterface logoutInterface = restAdapter.create(LogoutInterface.class);

        // Only failures while building or queuing the request are caught; request errors arrive in
        // failure().
        try {
            logoutInterface.logout(token, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The body is ignored; only the logged response and the callback matter.
     */
    @Override
    public void success(Void aVoid, Response response) {
        Log.i("SUCCESS", response.toString());
        responseCallback.onLogoutSuccessful();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);

        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    interface LogoutInterface {
        @DELETE("/logout")
        void logout(@Query("auth_token") String authToken, Callback<Void> callback);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        void onLogoutSuccessful();
    }
}
