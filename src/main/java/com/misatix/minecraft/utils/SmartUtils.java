/*
 * Formats dates in the device's default zone with the pattern d MMM yyyy, and turns ISO-8601
 * durations into clock strings.
 */
package com.misatix.minecraft.utils;

import android.content.Context;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISOPeriodFormat;

import java.util.Locale;

/** Dates in the device's zone and ISO-8601 durations as clock times. */
public class SmartUtils {

    public SmartUtils(Context context) {
    }

    public DateTimeZone timeZone() {
        return DateTimeZone.getDefault();
    }

    public DateTimeFormatter formatter(DateTimeZone zone) {
        return DateTimeFormat.forPattern("d MMM yyyy").withZone(zone);
    }

    public String duration(String iso8601) {
        if (iso8601 == null) {
            return "";
        }
        long seconds;
        try {
            // toStandardDuration throws UnsupportedOperationException for periods with years or
            // months, since those have no fixed length; this failure and a parse error both give
            // an empty string.
            seconds = ISOPeriodFormat.standard().parsePeriod(iso8601).toStandardDuration().getStandardSeconds();
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            return "";
        }
        // For example, PT1M15S is 75 s and gives 1:15, PT2M gives 2:00, and PT1H2M3S is 3723 s and
        // gives 1:02:03; minutes are zero-padded only when hours are shown.
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
