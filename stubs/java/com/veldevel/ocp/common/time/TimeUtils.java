// Stand-in for the platform's time helpers; times in microseconds are epoch microseconds.
package com.veldevel.ocp.common.time;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public final class TimeUtils {

    private static final DateTimeFormatter LOCAL_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtils() {}

    public static Long toUs(OffsetDateTime time) {
        return ChronoUnit.MICROS.between(Instant.EPOCH, time.toInstant());
    }

    public static OffsetDateTime atUtcStartOfDay(OffsetDateTime time) {
        return time.withOffsetSameInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);
    }

    public static OffsetDateTime atUtcStartOfDay(long timeUs) {
        return atUtcStartOfDay(Instant.EPOCH.plus(timeUs, ChronoUnit.MICROS).atOffset(ZoneOffset.UTC));
    }

    /**
     * Epoch microseconds as local date and time of the server's zone.
     */
    public static String toLocalString(Long timeUs) {
        return Instant.EPOCH.plus(timeUs, ChronoUnit.MICROS).atZone(ZoneId.systemDefault()).format(LOCAL_FORMAT);
    }
}
