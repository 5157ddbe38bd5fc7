/*
 * Translates a category name received as text into its localized caption from string resources by
 * comparing it, ignoring case, with twelve known names. Names outside the list come back
 * unchanged, so an unknown category still shows its raw text. A null context throws before any
 * lookup.
 */
package no.almetia.friivii.utils;

import android.content.Context;

import no.almetia.friivii.app.R;

public class EventCategoryUtil {

    /**
     * Matched ignoring case, so "competition" or "COMPETITION" selects the same caption.
     */
    public static final String CATEGORY_ARRANGEMENT = "Arrangement";
    public static final String CATEGORY_COMPETITION = "Competition";
    public static final String CATEGORY_DISCUSSION = "Discussion";
    public static final String CATEGORY_VOLUNTARY = "Voluntary";
    public static final String CATEGORY_SOCIAL = "Social";
    public static final String CATEGORY_TRAINING = "Training";
    public static final String CATEGORY_TRIP = "Trip";
    public static final String CATEGORY_OTHER = "Other";
    public static final String CATEGORY_MEETING = "Meeting";
    public static final String CATEGORY_SEMINAR = "Seminar";
    public static final String CATEGORY_INFORMATION = "Information";
    public static final String CATEGORY_TOURNAMENT = "Tournament";

    public static String getCategoryCaptionByName(Context ctx, String name) {
        if (ctx == null) {
            // Thrown even when the name would match nothing and need no resource.
            throw new IllegalArgumentException("Context shouldn't be null while getting category caption");
        }
        // The names are distinct, so the order of the checks does not change the result; a null
        // name matches none, since equalsIgnoreCase returns false for null.
        if (CATEGORY_ARRANGEMENT.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_arrangement);
        } else if (CATEGORY_COMPETITION.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_competition);
        } else if (CATEGORY_DISCUSSION.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_discussion);
        } else if (CATEGORY_VOLUNTARY.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_voluntary);
        } else if (CATEGORY_SOCIAL.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_social);
        } else if (CATEGORY_TRAINING.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_training);
        } else if (CATEGORY_TRIP.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_trip);
        } else if (CATEGORY_OTHER.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_other);
        } else if (CATEGORY_MEETING.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_meeting);
        } else if (CATEGORY_SEMINAR.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_seminar);
        } else if (CATEGORY_INFORMATION.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_information);
        } else if (CATEGORY_TOURNAMENT.equalsIgnoreCase(name)) {
            name = ctx.getString(R.string.event_category_tournament);
        }

        // Holds the caption if a name matched, otherwise the argument as given, including null.
        return name;
    }
}
