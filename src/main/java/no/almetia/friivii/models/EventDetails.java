/*
 * Holds an event's longer text, location, registration and link data in its own table, keyed by
 * the same id as the owning Event. Event's deserializer fills it, not a direct Gson mapping, and
 * the Event row points at it through a foreign column. Links and contacts live in child tables,
 * are found through their foreign column and load eagerly with this row; results are kept only in
 * memory.
 */
package no.almetia.friivii.models;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.List;

@DatabaseTable
public class EventDetails {

    @DatabaseField(id = true)
    private int id;
    /**
     * The deserializer fills description from the "info" key and program from "program", not
     * through these serialized names.
     */
    @SerializedName("info/description")
    @DatabaseField
    private String description;
    @SerializedName("info/program")
    @DatabaseField
    private String program;
    @SerializedName("lat")
    @DatabaseField
    String locationLat;
    @SerializedName("long")
    @DatabaseField
    String locationLong;
    @SerializedName("location_name")
    @DatabaseField
    String locationName;
    @SerializedName("address")
    @DatabaseField
    String address;
    @SerializedName("registration_start_at")
    @DatabaseField
    String registrationStartAt;
    @SerializedName("registration_end_at")
    @DatabaseField
    String registrationEndAt;
    /**
     * These are wrapper Booleans, so a missing key stays null. Callers unboxing
     * isRegistrationEnabled, isRegistrationActive or isRecurrent into a boolean must check for
     * null first.
     */
    @SerializedName("registration_enabled")
    @DatabaseField
    Boolean registrationEnabled;
    @SerializedName("registration_active")
    @DatabaseField
    Boolean registrationActive;
    @SerializedName("recurrent")
    @DatabaseField
    Boolean recurrent;

    /**
     * Eager loading fetches every EventLink whose event column holds this row at the time the
     * details are read.
     */
    @ForeignCollectionField(eager = true)
    private
    Collection<EventLink> links;

    /**
     * This field has no database annotation, so results are never saved; a details row read back
     * from the database has null results.
     */
    private Collection<String> results;

    @ForeignCollectionField(eager = true)
    private
    Collection<Contact> contacts;

    public Boolean isRecurrent() {
        return recurrent;
    }

    public void setRecurrent(Boolean recurrent) {
        this.recurrent = recurrent;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(String locationLat) {
        this.locationLat = locationLat;
    }

    public String getLocationLong() {
        return locationLong;
    }

    public void setLocationLong(String locationLong) {
        this.locationLong = locationLong;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Collection<EventLink> getLinks() {
        return links;
    }

    public void setLinks(Collection<EventLink> links) {
        this.links = links;
    }

    public Collection<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(Collection<Contact> contacts) {
        this.contacts = contacts;
    }

    public String getRegistrationStartAt() {
        return registrationStartAt;
    }

    public void setRegistrationStartAt(String registrationStartAt) {
        this.registrationStartAt = registrationStartAt;
    }

    public String getRegistrationEndAt() {
        return registrationEndAt;
    }

    public void setRegistrationEndAt(String registrationEndAt) {
        this.registrationEndAt = registrationEndAt;
    }

    /**
     * There is only a setter: the id is copied from the owning Event so both rows share it.
     */
    public void setId(int id) {
        this.id = id;
    }

    public Boolean isRegistrationEnabled() {
        return registrationEnabled;
    }

    public void setRegistrationEnabled(Boolean registrationEnabled) {
        this.registrationEnabled = registrationEnabled;
    }

    public Collection<String> getResults() {
        return results;
    }

    /**
     * Accepts a List but stores it as the Collection that getResults returns.
     */
    public void setResults(List<String> results) {
        this.results = results;
    }

    public Boolean isRegistrationActive() {
        return registrationActive;
    }

    public void setRegistrationActive(Boolean registrationActive) {
        this.registrationActive = registrationActive;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

}
