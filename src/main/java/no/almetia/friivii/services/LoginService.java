/*
 * Logs a user in with a multipart POST, stores the returned profile in the local database and
 * reports the outcome to a callback the caller supplies. performLogin saves the callback on the
 * shared instance and returns once the request is queued; Retrofit then calls success or failure
 * on this object. success writes the profile before telling the caller. failure turns the error
 * into a message string for onError.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;

public class LoginService implements Callback<Profile> {
    private static LoginService sInstance = null;
    private ResponseCallback responseCallback;

    private DatabaseHelper mDbHelper;

    /**
     * The database helper is fetched once per instance and reused for every login reply.
     */
    public LoginService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
    }

    public static LoginService getInstance() {
        if (sInstance == null) {
            sInstance = new LoginService();
        }
        return sInstance;
    }

    public void performLogin(final String login, final String pass, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        LoginInterface loginInterface = restAdapter.create(LoginInterface.class);
        // Only failures while queuing are caught here; request errors reach failure().
        try {
            loginInterface.login(login, pass, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void success(Profile profile, Response response) {
        Log.i("SUCCESS", response.toString());
        //Set DB id
        profile.setId(1);
        // Every profile is saved with the id 1, whatever id the server sent.
        try {
            mDbHelper.saveProfile(profile);
            // The caller only hears of the login if saveProfile succeeds. On SQLException the
            // error is printed and the caller gets the general error.
            responseCallback.onLoginSuccessful(profile);
        } catch (SQLException e) {
            e.printStackTrace();
            responseCallback.onError(FriiViiApplication.getInstance().getString(R.string.error_general_message));
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        // getClass() == IOException.class matches only a cause whose class is exactly IOException,
        // not a subclass. A SocketTimeoutException cause, for example, falls to the else branch
        // and gets the message parsed from the error response.
        if (retrofitError.getCause() != null && retrofitError.getCause().getClass() == IOException.class) {
            responseCallback.onError(FriiViiApplication.getInstance()
                            .getString(R.string.error_login_wrong_credentials));
        } else {
            responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
        }
    }

    interface LoginInterface {
        @Multipart
        @POST("/login")
        void login(@Part("user[login]") String login, @Part("user[password]") String password, Callback<Profile> callback);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        void onLoginSuccessful(Profile profile);
    }
}
