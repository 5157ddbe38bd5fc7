/*
 * A stored set of event list criteria with a copy constructor and value equality. equals and
 * hashCode use the same six fields, so filters can be compared to spot a changed filter or used as
 * map keys.
 */
package no.almetia.friivii.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Objects;

/**
 * The saved event list filter. There is one, stored under id 1. Null values mean "not set".
 */
@DatabaseTable
public class EventFilter {

    public enum Mode {
        OPEN, PRIVATE, CLUBS
    }

    /**
     * With the id fixed at 1, the table can hold only one filter row.
     */
    @DatabaseField(id = true)
    private int id = 1;

    @DatabaseField
    private Mode mode = Mode.OPEN;

    @DatabaseField
    private Boolean past;

    /**
     * Kept as one serialized value, not as a column per category.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Integer[] categoryIds;

    @DatabaseField
    private Float latitude;

    @DatabaseField
    private Float longitude;

    @DatabaseField
    private String locationName;

    @DatabaseField
    private Integer radius;

    public EventFilter() {
    }

    public EventFilter(EventFilter filter) {
        this.id = filter.id;
        this.mode = filter.mode;
        this.past = filter.past;
        // The array itself is shared, so changing an element changes both filters; passing a new
        // array to setCategoryIds keeps them apart.
        this.categoryIds = filter.categoryIds;
        this.latitude = filter.latitude;
        this.longitude = filter.longitude;
        this.locationName = filter.locationName;
        this.radius = filter.radius;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Boolean isPast() {
        return past;
    }

    public void setPast(Boolean past) {
        this.past = past;
    }

    public Integer[] getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(Integer[] categoryIds) {
        this.categoryIds = categoryIds;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Integer getRadius() {
        return radius;
    }

    public void setRadius(Integer radius) {
        this.radius = radius;
    }

    /**
     * Two filters are equal when they ask for the same events.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventFilter)) {
            return false;
        }
        EventFilter other = (EventFilter) o;
        // id and locationName are left out, so two filters with the same coordinates but names
        // "Oslo" and "Oslo sentrum" are equal. Arrays.equals compares element by element: {1, 2}
        // equals {1, 2} but not {2, 1}, and two null arrays are equal.
        return mode == other.mode && Objects.equals(past, other.past)
                && Arrays.equals(categoryIds, other.categoryIds)
                && Objects.equals(latitude, other.latitude) && Objects.equals(longitude, other.longitude)
                && Objects.equals(radius, other.radius);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with the array's content hash, so equal filters hash
        // alike.
        return Objects.hash(mode, past, Arrays.hashCode(categoryIds), latitude, longitude, radius);
    }
}
