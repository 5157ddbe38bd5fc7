/*
 * Holds one forecast entry, either a point in time or a period from startDate to endDate, with its
 * measured values. It also decides how the entry is displayed. isDayTime classifies the entry by
 * the hour of startDate. showWindConditions compares wind speed with a threshold.
 * getSkyConditionResId maps the sky condition to a drawable, using day or night variants for clear
 * and partly cloudy skies. WeatherForecast overwrites skyCondition and precipitation on noon items
 * when it merges them with afternoon periods.
 */
package no.almetia.friivii.models;

import java.util.Date;

import no.almetia.friivii.app.R;
import no.almetia.friivii.enums.SkyCondition;

public class WeatherItem {
    private Date startDate;
    private Date endDate;
    private double temperature;
    private SkyCondition skyCondition;
    private double windDirection;
    private String windDirectionName;
    private double windSpeed;
    private String windSpeedName;
    private double precipitation;
    private double humidity;
    private double pressure;
    /**
     * Wind is shown only at or above this speed. For example, 0.9 hides it and 1.0 shows it.
     */
    private static final double WIND_SPEED_THRESHOLD = 1;

    /**
     * Daytime runs from 7 inclusive to 19 exclusive. Unlike the GMT hours in WeatherForecast, this
     * is read through Date.getHours, which uses the default time zone.
     */
    private static final int DAY_HOUR_START = 7;

    private static final int DAY_HOUR_END = 19;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public SkyCondition getSkyCondition() {
        return skyCondition;
    }

    public void setSkyCondition(SkyCondition skyCondition) {
        this.skyCondition = skyCondition;
    }

    public double getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(double windDirection) {
        this.windDirection = windDirection;
    }

    public String getWindDirectionName() {
        return windDirectionName;
    }

    public void setWindDirectionName(String windDirectionName) {
        this.windDirectionName = windDirectionName;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public String getWindSpeedName() {
        return windSpeedName;
    }

    public void setWindSpeedName(String windSpeedName) {
        this.windSpeedName = windSpeedName;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    /**
     * A null startDate counts as daytime. Otherwise 06:59 is night, 07:00 is day and 19:00 is
     * night again.
     */
    public boolean isDayTime() {
        boolean dayTime = true;
        if (startDate != null) {
            int dateHours = startDate.getHours();
            dayTime = (dateHours >= DAY_HOUR_START && dateHours < DAY_HOUR_END);
        }
        return dayTime;
    }

    public boolean showWindConditions() {
        return windSpeed >= WIND_SPEED_THRESHOLD;
    }

    /**
     * Returns 0 when skyCondition is null or is a value not listed in the switch, so callers must
     * treat 0 as having no icon.
     */
    public int getSkyConditionResId() {
        int skyConditionResId = 0;
        if (skyCondition != null) {
            switch (skyCondition) {
                case SUN:
                    // Only clear and partly cloudy skies depend on isDayTime; every other case
                    // returns a fixed drawable.
                    skyConditionResId = isDayTime() ? R.drawable.weather_day_clear : R.drawable.weather_night_clear;
                    break;
                case LIGHTCLOUD:
                case PARTLYCLOUD:
                    skyConditionResId = isDayTime() ? R.drawable.weather_day_partly_cloudy : R.drawable.weather_night_partly_cloudy;
                    break;
                // The winter-darkness clear and light-cloud cases always use night icons, whatever
                // the hour. The rain and snow winter-darkness cases share the ordinary rain and
                // snow icons.
                case LIGHTCLOUD_WINTER_DARKNESS:
                    skyConditionResId = R.drawable.weather_night_partly_cloudy;
                    break;
                case CLOUD:
                    skyConditionResId = R.drawable.weather_cloudy;
                    break;
                case RAIN:
                case LIGHTRAIN:
                case LIGHTRAINSUN:
                case LIGHTRAINSUN_WINTER_DARKNESS:
                    skyConditionResId = R.drawable.weather_rain;
                    break;
                case SLEET:
                case SLEETSUN:
                // Sleet with thunder keeps the sleet icon, and snow with thunder keeps the snow
                // icon; only the rain-thunder cases use the shower-and-thunder icon.
                case SLEETTHUNDER:
                case SLEETSUNTHUNDER:
                    skyConditionResId = R.drawable.weather_sleet;
                    break;
                case RAINTHUNDER:
                case LIGHTRAINTHUNDER:
                case LIGHTRAINTHUNDERSUN:
                    skyConditionResId = R.drawable.weather_shower_and_thunder;
                    break;
                case SNOW:
                case SNOWSUN:
                case SNOWSUN_WINTER_DARKNESS:
                case SNOWSUNTHUNDER:
                case SNOWTHUNDER:
                    skyConditionResId = R.drawable.weather_snow;
                    break;
                case FOG:
                    skyConditionResId = R.drawable.weather_fog;
                    break;
                case SUN_WINTER_DARKNESS:
                    skyConditionResId = R.drawable.weather_night_clear;
                    break;
            }
        }
        return skyConditionResId;
    }

    /**
     * For noon items in the range lookup, this value comes from the merged 12–18 period item.
     */
    public double getPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(double precipitation) {
        this.precipitation = precipitation;
    }
}
