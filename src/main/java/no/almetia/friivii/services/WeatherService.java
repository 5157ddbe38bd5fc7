/*
 * Fetches a weather forecast for a latitude and longitude pair from the /locationforecast/1.9
 * endpoint of the forecast adapter. It passes the decoded WeatherForecast, or an error message, to
 * the caller's ResponseCallback. getWeatherForecast builds the adapter and interface on every call
 * and starts an asynchronous GET. success and failure then forward the outcome to the caller.
 */
package no.almetia.friivii.services;

import android.util.Log;

import no.almetia.friivii.models.WeatherForecast;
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

/**
 * Singleton that fetches a forecast for a position; each request is answered by an instance of its
 * own that forwards to that request's ResponseCallback.
 */
public class WeatherService implements Callback<WeatherForecast> {
	private static WeatherService sInstance = null;
	
	private ResponseCallback responseCallback;
	
	public static WeatherService getInstance() {
		if (sInstance == null) {
			sInstance = new WeatherService();
		}
		return sInstance;
	}
	
	public interface ResponseCallback extends BaseNetworkCallback {
		void onWeatherForecastReceived(WeatherForecast forecast);
	}
	
	interface WeatherForecastInterface {
		@GET("/locationforecast/1.9")
		void getForecast(@Query("lat") String latitude,
						 @Query("lon") String longitude,
						 WeatherService callback);
	}

	public void getWeatherForecast(String latitude, String longitude, ResponseCallback responseCallback) {
		this.responseCallback = responseCallback;
		RestAdapter restAdapter = RestAdapterFactory.createWeatherForecastAdapter();
		final WeatherForecastInterface weatherForecastInterface = restAdapter.create(WeatherForecastInterface.class);
		try {
			WeatherService request = new WeatherService();
			request.responseCallback = responseCallback;
			weatherForecastInterface.getForecast(latitude, longitude, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void success(WeatherForecast forecast, Response response) {
		Log.i("SUCCESS", response.toString());
		responseCallback.onWeatherForecastReceived(forecast);
    }
	
    @Override
    public void failure(RetrofitError retrofitError) {
    	Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }
}
