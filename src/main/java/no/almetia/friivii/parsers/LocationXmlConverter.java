/*
 * Retrofit converter that turns a location response body into a list of Place objects, using a new
 * LocationResponseParser for each body. The requested type is not consulted.
 */
package no.almetia.friivii.parsers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import no.almetia.friivii.models.Place;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class LocationXmlConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {

        LocationResponseParser parser = new LocationResponseParser();

        // A body that cannot be read fails the call instead of giving null.
        List<Place> places = null;
        try {
            places = parser.parseLocations(body.in());
        } catch (IOException e) {
            throw new ConversionException(e);
        }

        return places;
    }

    @Override
    public TypedOutput toBody(Object object) {
        // Request bodies are never built here; toBody gives null.
        return null;
    }
}
