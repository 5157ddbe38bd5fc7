/*
 * Retrofit converter that parses a weather response body into a WeatherForecast, using a fresh
 * WeatherResponseParser each time. Malformed XML yields the items parsed so far rather than an
 * error.
 */
package no.almetia.friivii.parsers;

import java.io.IOException;
import java.lang.reflect.Type;

import no.almetia.friivii.models.WeatherForecast;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class WeatherXmlConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {

        WeatherResponseParser parser = new WeatherResponseParser();

        // A body that cannot be read fails the call instead of giving null.
        WeatherForecast weatherForecast = null;
        try {
            // Latitude and longitude are both passed as 0.0, so every forecast built here holds
            // 0.0, 0.0 as its coordinates.
            weatherForecast = parser.parseWeatherResponse(body.in(), 0.0, 0.0);
        } catch (IOException e) {
            throw new ConversionException(e);
        }

        return weatherForecast;
    }

    @Override
    public TypedOutput toBody(Object object) {
        // toBody gives null; no request body is produced.
        return null;
    }
}
