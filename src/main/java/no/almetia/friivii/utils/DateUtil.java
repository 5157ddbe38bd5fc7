/*
 * Parses server time strings into Date objects and turns dates back into display text. The output
 * covers event date ranges whose shape depends on how start and end relate, relative ages for
 * notifications and comments, and day-month-year conversions. Event strings go through one shared
 * formatter from getSDF. The range builder picks its format through the isTheSame helpers, which
 * compare fields on GMT calendars from getCalendarForDate. Parsers print the stack trace and
 * return null on bad input, and the range builders turn such a null into an empty string.
 */
package no.almetia.friivii.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import no.almetia.friivii.app.R;

/**
 * Date helpers. Most formatters pin GMT, while the notification and comment times use the device
 * time zone.
 */
public class DateUtil {

    public static final long MINUTE_IN_MILLISECONDS = 60000;
    public static final long HOUR_IN_MILLISECONDS = 3600000;
    public static final long DAY_IN_MILLISECONDS = 86400000;
    /**
     * 365 × 86,400,000 ms, so leap days are not counted.
     */
    public static final long YEAR_IN_MILLISECONDS = 31536000000L;
    public static final long SERVER_TIME_ZONE_OFFSET = 3600000;

    public static final String FORMAT_COMMENT_SERVER = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_HH_MM = "HH:mm";
    public static final String FORMAT_MONTH_DAY_TIME = "dd. MMM, HH:mm";
    public static final String FORMAT_WEEK_MONTH_DAY_TIME = "EEE dd. MMM, HH:mm";
    public static final String FORMAT_MONTH_DAY_YEAR = "dd. MMM yyyy";
    public static final String FORMAT_MONTH_DAY = "dd. MMM";
    public static final String FORMAT_FRIIVII = "dd MMM yyyy";
    public static final String FORMAT_FRIIVII_SHORT = "dd-MM-yyyy";
    public static final String FORMAT_COMMENT_NOTIFICATION = FORMAT_MONTH_DAY_TIME;
    /**
     * The quoted T and Z are literals, so the zone comes from the formatter's GMT setting, not
     * from the text.
     */
    public static final String FORMAT_YR_NO = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String FORMAT_DAY = "dd.";
    public static final String FORMAT_MONTH = "MMM";

    /**
     * Created lazily by getSDF in GMT and then reused by every getDateFromEventString call.
     */
    private static SimpleDateFormat mSDF = null;


    /**
     * Builds the formatter on the first call and returns the same instance afterwards, so a change
     * made to it affects all later event parsing.
     */
    public static SimpleDateFormat getSDF() {
        if (mSDF == null) {
            mSDF = new SimpleDateFormat(FORMAT_COMMENT_SERVER);
            mSDF.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        return mSDF;
    }

    /**
     * Null input or unparsable text gives null; text of the form yyyy-MM-dd HH:mm is read as that
     * wall-clock time in GMT.
     */
    public static Date getDateFromEventString(String eventDateString) {
        Date date = null;
        if (eventDateString != null) {
            try {
                date = DateUtil.getSDF().parse(eventDateString);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Reads an ISO-style timestamp with literal T and Z as GMT; a parse failure returns null.
     */
    public static Date getDateFromYRString(String dateString) {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_YR_NO);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * List rows use the range format without a weekday.
     */
    public static String getDateRangeStringForEventList(String startDate, String endDate) {
        return getDateRangeStringForEvents(startDate, endDate, false);
    }

    /**
     * The weekday appears only in the same-day case of the range.
     */
    public static String getDateRangeStringForHomeEvent(String startDate, String endDate) {
        return getDateRangeStringForEvents(startDate, endDate, true);
    }

    public static String getDateRangeStringEventDetails(String startDate, String endDate) {
        return getDateRangeStringForHomeEvent(startDate, endDate);
    }

    /**
     * Always shows both ends with day, month and time, e.g. "03. May, 18:00 - 04. May, 12:00" in
     * an English locale. Returns an empty string if either end fails to parse.
     */
    public static String getDateRangeStringEventRegistration(String startDateString, String endDateString) {
        String result;

        Date startDate = getDateFromEventString(startDateString);
        Date endDate = getDateFromEventString(endDateString);
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MONTH_DAY_TIME);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (startDate != null && endDate != null) {
            result = String.format("%s - %s", sdf.format(startDate), sdf.format(endDate));
        } else {
            result = "";
        }
        return result;
    }

    public static String getFriiViiShortStringFromDate(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_FRIIVII_SHORT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Formats the GMT day with the month abbreviated in the default locale, e.g. 03 May followed
     * by the four-digit year.
     */
    public static String getFriiViiStringFromDate(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_FRIIVII);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Reverses getFriiViiStringFromDate; the month abbreviation must match the default locale, or
     * null is returned.
     */
    public static Date getDateFromFriiViiString(String strDate) {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_FRIIVII, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date = null;
        try {
            date = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Returns a relative phrase for a server timestamp, or null when the context or the string is
     * null or the text fails to parse. The elapsed time picks the bucket: under 1 minute, under 2
     * minutes, under an hour with a count, under 2 hours, under 3 hours, over 365 days, and
     * otherwise a calendar comparison. A future timestamp gives a negative elapsed time and lands
     * in the first bucket.
     */
    public static String getDateStringForNotificationOrComment(Context context, String dateFromServer) {
        String result = null;
        if (context != null && dateFromServer != null) {
            try {
                SimpleDateFormat sdfServer = new SimpleDateFormat(DateUtil.FORMAT_COMMENT_SERVER);
                // Comment and notification times are read as CET, not as the GMT used by getSDF.
                sdfServer.setTimeZone(TimeZone.getTimeZone("CET"));
                Date date = sdfServer.parse(dateFromServer);
                Date now = new Date();
                long elapsedTime = now.getTime() - date.getTime();
                if (elapsedTime < MINUTE_IN_MILLISECONDS) {
                    result = context.getString(R.string.notification_time_just_now);
                } else if (elapsedTime < 2 * MINUTE_IN_MILLISECONDS) {
                    result = context.getString(R.string.notification_time_minute_ago);
                } else if (elapsedTime < HOUR_IN_MILLISECONDS) {
                    // Integer division floors: 25 min 40 s is 1,540,000 ms, which gives 25.
                    long minutesAgo = elapsedTime / MINUTE_IN_MILLISECONDS;
                    result = String.format("%d %s", minutesAgo,
                            context.getString(R.string.notification_time_minutes_ago));
                } else if (elapsedTime < 2 * HOUR_IN_MILLISECONDS) {
                    result = context.getString(R.string.notification_time_hour_ago);
                } else if (elapsedTime < 3 * HOUR_IN_MILLISECONDS) {
                    result = context.getString(R.string.notification_time_two_hours_ago);
                } else if (elapsedTime > YEAR_IN_MILLISECONDS) {
                    result = context.getString(R.string.notification_time_year_ago);
                } else {

                    // From three hours up to a year, the date is compared with now on calendars in
                    // the device zone; only the month is compared, not the year.
                    Calendar cNow = Calendar.getInstance();
                    Calendar cDate = Calendar.getInstance();
                    cNow.setTime(now);
                    cDate.setTime(date);
                    if (cNow.get(Calendar.MONTH) == cDate.get(Calendar.MONTH)) {
                        int dayNow = cNow.get(Calendar.DAY_OF_MONTH);
                        int dayDate = cDate.get(Calendar.DAY_OF_MONTH);
                        // The same month and day give the today string followed by the HH:mm time.
                        if (dayNow == dayDate) {
                            SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.FORMAT_HH_MM);
                            result = String.format("%s %s",
                                    context.getString(R.string.notification_time_today),
                                    sdf.format(date));
                        } else if (dayNow == dayDate + 1) {
                            SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.FORMAT_HH_MM);
                            result = String.format("%s %s",
                                    context.getString(R.string.notification_time_yesterday),
                                    sdf.format(date));
                        } else {
                            // Older days in the same month show day, abbreviated month and time in
                            // the device zone.
                            SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.FORMAT_COMMENT_NOTIFICATION);
                            result = sdf.format(date);
                        }
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.FORMAT_COMMENT_NOTIFICATION);
                        result = sdf.format(date);
                    }
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Shows the GMT day and abbreviated month, e.g. "03. May" in an English locale.
     */
    public static String getDateStringMMDD(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.FORMAT_MONTH_DAY);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    /**
     * Converts dd-MM-yyyy to dd MMM yyyy with both sides in GMT so the day cannot shift, e.g.
     * month 05 becomes May in an English locale; unparsable input is returned unchanged.
     */
    public static String reFormatDateForBirthdayEdit(String inputDate) {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_FRIIVII_SHORT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf2 = new SimpleDateFormat(FORMAT_FRIIVII);
        sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));

        String result = inputDate;
        try {
            result = sdf2.format(sdf.parse(inputDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

/*
INTERNAL METHODS
 */

    private static String getDateRangeStringForEvents(String startDateString, String endDateString, boolean showDayOfWeek) {
        String result;

        // Both ends are parsed with the shared event formatter; if either is null the result is an
        // empty string.
        Date startDate = getDateFromEventString(startDateString);
        Date endDate = getDateFromEventString(endDateString);
        if (startDate != null && endDate != null) {
            // The checks run in order, and the first matching shape wins. The same GMT day shows
            // only the start, e.g. "03. May, 18:00", or "Sat 03. May, 18:00" with the weekday; the
            // end time is dropped.
            if (isTheSameDay(startDate, endDate)) {
                SimpleDateFormat sdf = new SimpleDateFormat(showDayOfWeek ? FORMAT_WEEK_MONTH_DAY_TIME : FORMAT_MONTH_DAY_TIME);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                result = sdf.format(startDate);
            } else if (isStartAndEndInAnotherYear(startDate, endDate)) {
                // When both ends fall in one year later than the current one, the year is shown
                // once on the end, e.g. "03. May - 10. Jun" plus the year. This runs before the
                // same-month check, so a future range within one month also takes this shape.
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MONTH_DAY);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                SimpleDateFormat sdfFull = new SimpleDateFormat(FORMAT_MONTH_DAY_YEAR);
                sdfFull.setTimeZone(TimeZone.getTimeZone("GMT"));
                result = String.format("%s - %s", sdf.format(startDate), sdfFull.format(endDate));
            } else if (!isTheSameYear(startDate, endDate)) {
                // When the ends fall in different years, each end carries its year.
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MONTH_DAY_YEAR);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                result = String.format("%s - %s", sdf.format(startDate), sdf.format(endDate));

            } else if (isTheSameMonth(startDate, endDate)) {

                SimpleDateFormat sdfDayStart = new SimpleDateFormat(FORMAT_DAY);
                sdfDayStart.setTimeZone(TimeZone.getTimeZone("GMT"));

                SimpleDateFormat sdfDayEnd = new SimpleDateFormat(FORMAT_DAY);
                sdfDayEnd.setTimeZone(TimeZone.getTimeZone("GMT"));

                SimpleDateFormat sdfMonth = new SimpleDateFormat(FORMAT_MONTH);
                sdfMonth.setTimeZone(TimeZone.getTimeZone("GMT"));

                // Same month of one current or past year gives "03.-10. May": the two days joined
                // by a hyphen, then the start's month.
                result = String.format("%s-%s %s", sdfDayStart.format(startDate), sdfDayEnd.format(endDate), sdfMonth.format(startDate));

            } else {
                // Different months of one current or past year give "03. May - 10. Jun" without a
                // year.
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MONTH_DAY);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                result = String.format("%s - %s", sdf.format(startDate), sdf.format(endDate));
            }
        } else {
            result = "";
        }
        return result;
    }

    private static boolean isTheSameYear(Date startDate, Date endDate) {
        Calendar cStart = getCalendarForDate(startDate);
        Calendar cEnd = getCalendarForDate(endDate);

        return cStart.get(Calendar.YEAR) == cEnd.get(Calendar.YEAR);
    }

    private static boolean isStartAndEndInAnotherYear(Date startDate, Date endDate) {
        Calendar cStart = getCalendarForDate(startDate);
        Calendar cEnd = getCalendarForDate(endDate);
        // The current year comes from a calendar in the device zone, unlike the GMT calendars of
        // the two dates.
        Calendar cal = Calendar.getInstance();

        // True only when start and end share a year strictly after the current one.
        return cStart.get(Calendar.YEAR) == cEnd.get(Calendar.YEAR)
                && cStart.get(Calendar.YEAR) > cal.get(Calendar.YEAR);
    }

    private static boolean isTheSameDay(Date startDate, Date endDate) {
        Calendar cStart = getCalendarForDate(startDate);
        Calendar cEnd = getCalendarForDate(endDate);

        // isTheSameMonth already compares the year, so this matches one exact GMT calendar day.
        return isTheSameMonth(startDate, endDate) &&
                cStart.get(Calendar.DAY_OF_MONTH) == cEnd.get(Calendar.DAY_OF_MONTH);
    }

    private static boolean isTheSameMonth(Date startDate, Date endDate) {
        Calendar cStart = getCalendarForDate(startDate);
        Calendar cEnd = getCalendarForDate(endDate);

        return cStart.get(Calendar.YEAR) == cEnd.get(Calendar.YEAR) &&
                cStart.get(Calendar.MONTH) == cEnd.get(Calendar.MONTH);
    }

    public static Calendar getCalendarForDate(Date date) {
        // Pins GMT, the zone the event ranges above are formatted in.
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        c.setTime(date);
        return c;
    }

    /**
     * Builds the same GMT calendar as getCalendarForDate.
     */
    public static Calendar getGmtCalendarForDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        return calendar;
    }

}
