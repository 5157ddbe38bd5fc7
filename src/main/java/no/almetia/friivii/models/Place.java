/*
 * A plain value holder for one place search hit. The XML parser fills it field by field and the
 * place list shows it; it is not stored.
 */
package no.almetia.friivii.models;

/**
 * A place found by the place search.
 */
public class Place {
    private String name;
    private String address;
    /**
     * Float keeps about seven significant digits of the parsed coordinate.
     */
    private float latitude;
    private float longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
