/*
 * Day stamps kept in sets of preferences, and the preference that counts the sets.
 */
package unnamed;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public final class DayStamps {
    public static final PrefKey COUNT_KEY = new PrefKey("day_stamp_count");

    // The calendar day of the time in this device's zone, e.g. "2026-12-24".
    public static String dayKey(long millis) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toString();
    }
}
