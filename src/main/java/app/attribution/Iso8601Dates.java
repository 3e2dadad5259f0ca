/*
 * Converts between Date and text of the form yyyy-MM-dd'T'HH:mm:ss'Z', always in UTC and with
 * Locale.US digits. One static SimpleDateFormat serves both directions.
 */
package app.attribution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class Iso8601Dates {
    private static final SimpleDateFormat utcFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        // Set once at class load, so both format and parse use UTC. 'Z' is a literal, and no
        // offset is read.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    static String formatDate(Date date) {
        return utcFormat.format(date);
    }

    static Date parseDate(String dateStr) throws ParseException {
        Date date = utcFormat.parse(dateStr);
        // parse already throws when the text doesn't fit. This check guarantees a non-null result.
        if (date == null) throw new ParseException("failed to parse date '" + dateStr + "'", 0);
        return date;
    }
}
