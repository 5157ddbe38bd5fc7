/*
 * SAX handler that turns the place search's XML into Place objects. parseLocations resets the list
 * and drives the parser. startElement opens a Place on each result, characters collects text, and
 * endElement writes that text into the open Place by tag name. The fields are shared between these
 * calls, so one instance must not parse two answers at once.
 */
package no.almetia.friivii.parsers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.almetia.friivii.models.Place;

/**
 * Parser of the place search's XML answer: each result element gives one Place from its name,
 * formatted_address and geometry/location lat and lng. An answer without results gives an empty
 * list.
 */
public class LocationResponseParser extends DefaultHandler {

    private List<Place> places;
    private Place currentPlace;
    /**
     * Holds the text of the current element only; it is cleared at each start and end tag so text
     * from neighbouring elements does not mix in.
     */
    private StringBuilder text = new StringBuilder();

    public List<Place> parseLocations(InputStream xmlResponse) throws IOException {
        // Each call starts a new list, so a second parse does not add to the first.
        places = new ArrayList<Place>();
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // External entities are never resolved.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = parserFactory.newSAXParser();
            parser.parse(xmlResponse, this);
        } catch (ParserConfigurationException e) {
            // On a configuration or XML error, the places completed before it are returned instead
            // of an exception; read errors still throw IOException.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return places;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if ("result".equals(qName)) {
            currentPlace = new Place();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Elements outside a result, such as a status element, are ignored.
        if (currentPlace == null) {
            return;
        }
        String value = text.toString().trim();
        if ("name".equals(qName)) {
            currentPlace.setName(value);
        } else if ("formatted_address".equals(qName)) {
            currentPlace.setAddress(value);
        } else if ("lat".equals(qName)) {
            // Any lat inside the result sets the latitude, and a later one overwrites an earlier
            // one. Text that is not a number throws NumberFormatException out of the parse.
            currentPlace.setLatitude(Float.parseFloat(value));
        } else if ("lng".equals(qName)) {
            currentPlace.setLongitude(Float.parseFloat(value));
        } else if ("result".equals(qName)) {
            places.add(currentPlace);
            // Clearing it makes the tags after a result ignored until the next result opens.
            currentPlace = null;
        }
        text.setLength(0);
    }
}
