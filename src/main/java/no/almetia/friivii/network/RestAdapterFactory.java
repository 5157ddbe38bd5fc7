package no.almetia.friivii.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.Date;

import no.almetia.friivii.config.Config;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.parsers.DateJsonDeserializer;
import no.almetia.friivii.parsers.LocationXmlConverter;
import no.almetia.friivii.parsers.WeatherXmlConverter;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Factory used for creating RestAdapter instances based
 * on existing templates.
 */
public class RestAdapterFactory {

    /**
     * The forecast and place adapters use these endpoints, not Config.SERVER_CONFIG, unless the
     * settings friivii.forecast.url and friivii.place.url (Java system properties) name others.
     */
    private static final String BASE_FORECAST_URL = "http://api.met.no/weatherapi";
    private static final String GOOGLE_LOCATION_URL =
            "https://maps.googleapis.com/maps/api/place/textsearch";

    /**
     * Return RestAdapter of default template used for common JSON API
     * that converts the JSON result to the model objects.
     * Already uses custom Gson used for Event and Date object deserialisation.
     *
     * @return RestAdapter for default JSON API usage.
     */
    public static RestAdapter createJsonApiAdapter() {
        // JSON names map to snake_case, e.g. "start_date" fills a field named startDate.
        // DateJsonDeserializer reads Dates; the "dd-MM-yyyy HH:mm" pattern is used only when Dates
        // are written.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Event.class, new Event.EventDeserializer())
                .setDateFormat("dd-MM-yyyy HH:mm")
                .registerTypeAdapter(Date.class, new DateJsonDeserializer())
                .create();

        // A new client is created for every adapter; nothing here is kept between calls.
        OkHttpClient okHttpClient = new OkHttpClient();

        // The endpoint is read when the adapter is built, so an adapter built before a Config
        // change keeps the old URL.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Config.SERVER_CONFIG.getApiUrl())
                .setClient(new OkClient(okHttpClient))
                .setConverter(new GsonConverter(gson))
                .build();

        return restAdapter;
    }

    /**
     * Returns RestAdapter for Weather forecast acquiring. It already has custom XML converter
     * for parsing received XML file.
     *
     * @return RestAdapter for weather forecast related request.
     */
    public static RestAdapter createWeatherForecastAdapter() {
        // No client is set, so Retrofit uses its default HTTP client. Responses are read as XML,
        // not through Gson.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("friivii.forecast.url", BASE_FORECAST_URL))
                .setConverter(new WeatherXmlConverter())
                .build();

        return restAdapter;
    }

    /**
     * Returns RestAdapter for Google geo-location acquiring. It already has custom XML converter
     * for request response.
     *
     * @return RestAdapter for location related request.
     */
    public static RestAdapter createGoogleLocationAdapter() {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("friivii.place.url", GOOGLE_LOCATION_URL))
                .setConverter(new LocationXmlConverter())
                .build();

        return restAdapter;
    }
}
