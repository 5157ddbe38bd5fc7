/*
 * Holds the weather items added for one location and selects items either for one moment or for a
 * span of days. All day and hour checks use GMT calendars. getWeatherDetailsForDateRange hands a
 * same-day span to getWeatherDetailsForDate. For longer spans it builds one item per day by
 * merging a noon point item with the following 12–18 item. Both lookups scan weatherItems in
 * insertion order, so items must be added chronologically.
 */
package no.almetia.friivii.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import no.almetia.friivii.utils.DateUtil;

public class WeatherForecast {

    private double latitude;
    private double longitude;
    private List<WeatherItem> weatherItems;

    private static final int HALF_HOUR = 1000 * 60 * 30;
    private static final int FULL_DAY = 1000 * 60 * 60 * 24;
    /**
     * GMT hours that bound the afternoon period merged into one item per day in the range lookup.
     */
    private static final int DAY_HOUR_START = 12;
    private static final int DAY_HOUR_END = 18;

    public WeatherForecast(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        weatherItems = new ArrayList<WeatherItem>();
    }

    public void addWeatherDetails(WeatherItem item) {
        weatherItems.add(item);
    }

    /**
     * Only point items qualify, meaning start and end share a GMT hour. The item must be in the
     * same hour as date, or start after date and less than six hours later. For example, with date
     * at 09:30 GMT, a 10:00 point item matches because it starts 30 minutes later. Returns null
     * when nothing matches.
     */
    public WeatherItem getWeatherDetailsForDate(Date date) {
        WeatherItem foundItem = null;
        Calendar cDate = DateUtil.getGmtCalendarForDate(date);
        for (WeatherItem item : weatherItems) {
            Calendar cItemStart = DateUtil.getGmtCalendarForDate(item.getStartDate());
            Calendar cItemEnd = DateUtil.getGmtCalendarForDate(item.getEndDate());

            // Only DAY_OF_YEAR is compared, so the same calendar day in a different year also
            // passes.
            if (cItemStart.get(Calendar.DAY_OF_YEAR) == cDate.get(Calendar.DAY_OF_YEAR)) {
                // Get weather item for the same day
                if (cItemStart.get(Calendar.HOUR_OF_DAY) == cItemEnd.get(Calendar.HOUR_OF_DAY)
                        && (cItemStart.get(Calendar.HOUR_OF_DAY) == cDate.get(Calendar.HOUR_OF_DAY)
                        || (cItemStart.getTime().after(date) && cItemStart.getTimeInMillis() - date.getTime() < 6 * DateUtil.HOUR_IN_MILLISECONDS))) {

                    // Found item with the same hour as date, or one starting less than six hours after date
                    foundItem = item;
                    // Stops at the first match, so list order decides between several candidates.
                    break;
                }
            }
        }
        return foundItem;
    }

    public List<WeatherItem> getWeatherDetailsForDateRange(Date startDate, Date endDate) {
        List<WeatherItem> weatherItemsInRange = new ArrayList<WeatherItem>();
        Calendar cStart = DateUtil.getGmtCalendarForDate(startDate);
        Calendar cEnd = DateUtil.getGmtCalendarForDate(endDate);

        if (cStart.get(Calendar.DAY_OF_YEAR) == cEnd.get(Calendar.DAY_OF_YEAR)) {
            WeatherItem weatherItem = getWeatherDetailsForDate(startDate);
            if (weatherItem != null) {
                weatherItemsInRange.add(weatherItem);
            }

        } else {
            // Get weather data from noon
            WeatherItem newItem = null;
            // If the forecast starts after startDate, the walk moves to the forecast's first day.
            // If the forecast starts at or after endDate, the method returns an empty list.
            if (!weatherItems.isEmpty()) {
                WeatherItem firstItem = weatherItems.get(0);
                Date firstItemStartDate = firstItem.getStartDate();
                if (firstItemStartDate.after(startDate)) {
                    if (firstItemStartDate.before(endDate)) {
                        cStart.setTime(firstItemStartDate);
                        Calendar cFirstItemStart = DateUtil.getGmtCalendarForDate(firstItemStartDate);
                        // Only hours after 12 skip ahead. For example, a first item at 14:00
                        // Tuesday moves the walk to Wednesday, while one at 12:30 keeps Tuesday
                        // because its hour equals 12.
                        if (cFirstItemStart.get(Calendar.HOUR_OF_DAY) > DAY_HOUR_START) {
                            // Noon already passed, start from the next day
                            cStart.add(Calendar.DAY_OF_YEAR, 1);
                        }
                    } else {
                        return weatherItemsInRange;
                    }
                }
            }

            // The hour is set only here, after the start day is chosen; the later comparison with
            // cEnd uses this noon time.
            cStart.set(Calendar.HOUR_OF_DAY, DAY_HOUR_START);
            for (WeatherItem item : weatherItems) {
                Calendar cItemStart = DateUtil.getGmtCalendarForDate(item.getStartDate());
                Calendar cItemEnd = DateUtil.getGmtCalendarForDate(item.getEndDate());
                if (cItemStart.get(Calendar.DAY_OF_YEAR) == cStart.get(Calendar.DAY_OF_YEAR)
                        && cItemStart.get(Calendar.HOUR_OF_DAY) == DAY_HOUR_START) {

                    // A noon point item is held until the next 12–18 item of the same day arrives.
                    // That period item's sky condition and precipitation are copied onto it. This
                    // changes the stored point item itself, so later getWeatherDetailsForDate
                    // calls see the merged values.
                    if (cItemEnd.get(Calendar.HOUR_OF_DAY) == DAY_HOUR_START) {
                        // Point item at noon
                        newItem = item;
                    } else if (cItemEnd.get(Calendar.HOUR_OF_DAY) == DAY_HOUR_END && newItem != null) {
                        // Combine 12-18 items
                        newItem.setSkyCondition(item.getSkyCondition());
                        newItem.setPrecipitation(item.getPrecipitation());
                        weatherItemsInRange.add(newItem);
                        newItem = null;

                        // Example: the walk starts Monday noon and the range ends Wednesday 10:00.
                        // Monday advances to Tuesday, Tuesday advances to Wednesday, and Wednesday
                        // breaks. A day without a noon pair never advances cStart, so no later
                        // days are collected.
                        if (cStart.before(cEnd) && cStart.get(Calendar.DAY_OF_YEAR) != cEnd.get(Calendar.DAY_OF_YEAR)) {
                            // Prepare for next day
                            cStart.add(Calendar.DAY_OF_YEAR, 1);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return weatherItemsInRange;
    }
}
