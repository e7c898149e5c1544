/*
 * Converts an Instant to a long count of nanoseconds since the epoch.
 */
package cern.nxcals.common.utils;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {

    private TimeUtils() {
        throw new IllegalStateException("TimeUtils class should not be instantiated");
    }

    /**
     * Nanoseconds since the epoch, e.g. 1970-01-01T00:00:01.000000002Z gives 1000000002.
     */
    public static long getNanosFromInstant(Instant instant) {
        // A negative instant works as well: epoch second -1 with nano 500000000 gives -500000000.
        // toNanos saturates at the long limits for seconds out of range.
        return TimeUnit.SECONDS.toNanos(instant.getEpochSecond()) + instant.getNano();
    }
}
