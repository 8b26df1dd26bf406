package lannotro.tagmanager.sdk.util.misc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtility {
    /**
     * Formats in the default time zone. Locale.US keeps the digits ASCII. 0 ms in UTC gives
     * "1970-01-01 00:00:00".
     */
    private static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Synchronized, as SimpleDateFormat is not safe for threads that share it.
     */
    public static synchronized String readableDateTime(long milliseconds) {
        return DATE_FORMATTER.format(new Date(milliseconds));
    }
}
