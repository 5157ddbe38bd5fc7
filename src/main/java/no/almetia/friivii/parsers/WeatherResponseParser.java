package no.almetia.friivii.parsers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.almetia.friivii.enums.SkyCondition;
import no.almetia.friivii.models.WeatherForecast;
import no.almetia.friivii.models.WeatherItem;
import no.almetia.friivii.utils.DateUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser of XML files provided in format that weather.yr.no service returns.
 * Depending on logical unit WeatherItem models get fields filled as files
 * are read.
 */
public class WeatherResponseParser extends DefaultHandler {

    /**
     * Parse state lives in fields, so one instance must not parse two streams at once.
     */
    private WeatherItem currentItem, currentSkyConditionItem;
    private WeatherForecast weatherForecast;

    /**
     * Parses XML file using SAXParser used for consumption of XML data in the streaming manner.
     * Elements are consumed as there are found and processed by algorithm itself.
     *
     * @param xmlResponse XML file that will be parsed
     * @return WeatherForecast model object
     */
    public WeatherForecast parseWeatherResponse(InputStream xmlResponse,
                                                double latitude, double longitude) throws IOException {
        try {
            // Created before parsing starts, so a parse that stops on malformed XML still returns
            // the items collected up to that point. A body that cannot be read throws instead.
            weatherForecast = new WeatherForecast(latitude, longitude);

            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // External entities are never resolved.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = parserFactory.newSAXParser();

            parser.parse(xmlResponse, this);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return weatherForecast;
    }

    /**
     * Method of SAXParser algorithm, which is called every time when new element from XML file
     * has been reached.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        // A "time" element whose from equals its to is a point reading (temperature, wind,
        // pressure, humidity). Any other range is an interval reading that carries the symbol and
        // precipitation.
        if (qName.equalsIgnoreCase("time")) {

            Date startDate = DateUtil.getDateFromYRString(attributes.getValue("from"));
            Date endDate = DateUtil.getDateFromYRString(attributes.getValue("to"));

            // Compares millisecond values, because the two Dates are separate objects.
            if (startDate.getTime() == endDate.getTime()) {
                currentItem = new WeatherItem();
                currentItem.setStartDate(startDate);
                currentItem.setEndDate(endDate);

                // Point readings have no sky condition; only interval items get one.
                currentItem.setSkyCondition(null);
            } else {
                currentSkyConditionItem = new WeatherItem();
                currentSkyConditionItem.setStartDate(startDate);
                currentSkyConditionItem.setEndDate(endDate);
            }

        } else {
            // Reading elements are applied only while a point "time" block is open.
            if (currentItem != null) {

                if (qName.equalsIgnoreCase("temperature")) {
                    currentItem.setTemperature(
                            Double.parseDouble(attributes.getValue("value")));

                } else if (qName.equalsIgnoreCase("windDirection")) {
                    currentItem.setWindDirection(
                            Double.parseDouble(attributes.getValue("deg")));
                    currentItem.setWindDirectionName(attributes.getValue("name"));

                } else if (qName.equalsIgnoreCase("windSpeed")) {
                    currentItem.setWindSpeed(
                            Double.parseDouble(attributes.getValue("mps")));
                    currentItem.setWindSpeedName(attributes.getValue("name"));

                } else if (qName.equalsIgnoreCase("pressure")) {
                    currentItem.setPressure(
                            Double.parseDouble(attributes.getValue("value")));

                } else if (qName.equalsIgnoreCase("humidity")) {
                    currentItem.setHumidity(
                            Double.parseDouble(attributes.getValue("value")));
                }
            }

            // Checked separately from the point block: symbol and precipitation apply only while
            // an interval item is open.
            if (currentSkyConditionItem != null) {
                if (qName.equalsIgnoreCase("symbol")) {
                    // The numeric symbol id is turned into a SkyCondition through getById.
                    SkyCondition skyCondition = SkyCondition.getById(
                            Integer.parseInt(attributes.getValue("number")));

                    currentSkyConditionItem.setSkyCondition(skyCondition);

                } else if (qName.equalsIgnoreCase("precipitation")) {

                    currentSkyConditionItem.setPrecipitation(
                            Double.parseDouble(attributes.getValue("value")));
                }
            }
        }
    }

    /**
     * Method of SAXParser algorithm, which is called every time as a current element goes away and
     * new one would be reached.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Items are added when their "time" element closes, so they keep document order. Clearing
        // each field makes the next block start empty.
        if (qName.equalsIgnoreCase("time")) {

            if (currentItem != null) {
                weatherForecast.addWeatherDetails(currentItem);
                currentItem = null;
            }

            if (currentSkyConditionItem != null) {
                weatherForecast.addWeatherDetails(currentSkyConditionItem);
                currentSkyConditionItem = null;
            }
        }
    }

}
