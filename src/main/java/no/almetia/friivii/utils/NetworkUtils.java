/*
 * Helpers for network state and for logging failed Retrofit calls. isNetworkAvailable scans every
 * network the ConnectivityManager reports. It returns true when at least one Wi-Fi or mobile
 * network is both connected and available; other network types never count. logNetworkError writes
 * the HTTP status, the response body and the error's string form to the error log under the given
 * tag.
 */
package no.almetia.friivii.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        boolean stateMobile = false;
        boolean stateWifi = false;
        // A null context reports no network instead of failing.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] infoAvailableNetworks = cm.getAllNetworkInfo();
            if (infoAvailableNetworks != null) {
                for (NetworkInfo network : infoAvailableNetworks) {
                    if (network.getType() == ConnectivityManager.TYPE_WIFI)
                        if (network.isConnected() && network.isAvailable())
                            stateWifi = true;
                    if (network.getType() == ConnectivityManager.TYPE_MOBILE)
                        if (network.isConnected() && network.isAvailable())
                            stateMobile = true;
                }
            }
            if (stateMobile || stateWifi)
                return true;
            else
                return false;
        } else
            return false;
    }

    public static void logNetworkError(String logTag, RetrofitError retrofitError) {

        Response response = retrofitError != null ? retrofitError.getResponse() : null;
        // Without a response, for example when the request never reached a server, nothing at all
        // is logged.
        if (retrofitError != null && response != null) {

            Log.e(logTag, "Status Code: " + response.getStatus());

            InputStream is = null;

            try {
                TypedInput responseBody = response.getBody();
                // A missing body, or a failure to open it, skips the body dump, but the status and
                // the error are still logged.
                if(responseBody != null) {
                    is = responseBody.in();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (is != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The body is read in 2 KB chunks and decoded once, whole, with the platform
                // default charset.
                byte[] buffer = new byte[2 * 1024];
                try {
                    int readCount;
                    // read returns -1 at the end of the stream. Only readCount bytes of each chunk
                    // are copied, so a short final read adds no stale bytes left in the buffer.
                    while ((readCount = is.read(buffer)) != -1) {
                        bytes.write(buffer, 0, readCount);
                    }

                    String output = bytes.toString();
                    Log.e(logTag, output);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.e(logTag, retrofitError.toString());
        }
    }



}
