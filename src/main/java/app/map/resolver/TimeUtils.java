/*
 * Static helpers that wrap java.time calls and Context.registerReceiver, so callers get a fixed
 * text style, zone or flag without repeating it.
 */
package app.map.resolver;

import app.socket.DeviceEventReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.Chronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

public abstract class TimeUtils {
    /**
     * One millisecond, the fixed duration of the MILLIS unit.
     */
    public static Duration millisDuration() {
        return ChronoUnit.MILLIS.getDuration();
    }

    // Flag 2 registers the receiver as exported.
    public static void registerEventReceiver(Context context, DeviceEventReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 2);
    }

    /**
     * Negative for a negative duration, zero for a zero one, positive otherwise; for example minus
     * five seconds gives a negative result.
     */
    public static int compareToZero(Duration duration) {
        return duration.compareTo(Duration.ZERO);
    }

    public static Intent registerTpmsReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter) {
        // Returns the current sticky broadcast matching the filter, or null if there is none.
        return context.registerReceiver(receiver, filter, 2);
    }

    public static String fullDayName(DayOfWeek day, Locale locale) {
        return day.getDisplayName(TextStyle.FULL, locale);
    }

    public static String shortDatePattern(Chronology chronology, Locale locale) {
        // A null time style gives a date-only pattern.
        return DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null, chronology, locale);
    }

    public static LocalDate firstDayOfMonth(int year, int month) {
        // LocalDate.of throws DateTimeException when month is outside 1 to 12.
        return LocalDate.of(year, month, 1);
    }

    public static ZoneId utcZone() {
        // A region-based zone named UTC; it is not the same object as ZoneOffset.UTC, and equals
        // between the two returns false.
        return ZoneId.of("UTC");
    }

    public static ZonedDateTime withFirstDayOfMonth(ZonedDateTime time) {
        // Day 1 exists in every month, so this cannot fail on the day; time of day and zone are
        // kept.
        return time.withDayOfMonth(1);
    }

    public static void registerDeviceReceiver(Context context, DeviceEventReceiver receiver, IntentFilter filter) {
        // Same call and flag as registerEventReceiver.
        context.registerReceiver(receiver, filter, 2);
    }

    public static String narrowDayName(DayOfWeek day, Locale locale) {
        return day.getDisplayName(TextStyle.NARROW, locale);
    }
}
