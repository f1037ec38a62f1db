package com.bradevo.gpsst.compassweather;

import android.content.Context;
import android.os.Build;

import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

class Util {

    /**
     * Formats timestamp into human readable date and time string
     * @param timeInSeconds timestamp in seconds
     * @return formatted time string
     */
    public static String formatTimeInSeconds (String timeInSeconds, boolean spellOutDate) {
        // The input is epoch seconds as a decimal string. Long.valueOf throws
        // NumberFormatException on null or non-numeric text, e.g. "60" is 00:01 on 1 Jan 1970 UTC
        // before the zone shift.
        String format, timeOnlyFormat;
        // Metric setting gives 24-hour time. Otherwise 12-hour with AM/PM and no leading zero on
        // the day.
        if (AppManager.persistentData.getBoolean("metricUnits",true)){
            format = "EEE, MMM dd, yyyy HH:mm";
            timeOnlyFormat = "HH:mm";
        } else {
            format = "EEE, MMM d, yyyy h:mm a";
            timeOnlyFormat = "h:mm a";
        }

        if (spellOutDate){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the text is shown in ToolsFragment.zoneId, since withZone overrides
                // the UTC zone. Below that SimpleDateFormat uses the device's default zone.
                return Instant.ofEpochSecond(Long.valueOf(timeInSeconds))
                        .atZone(ZoneId.of("UTC").normalized())
                        .format(DateTimeFormatter.ofPattern(format).withZone(ZoneId.of(ToolsFragment.zoneId)).withLocale(Locale.US));
            }
            else {
                // Converts seconds to the milliseconds Date expects.
                Date date = new Date(Long.valueOf(timeInSeconds) * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                return sdf.format(date);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Instant.ofEpochSecond(Long.valueOf(timeInSeconds))
                        .atZone(ZoneId.of("UTC").normalized())
                        .format(DateTimeFormatter.ofPattern(timeOnlyFormat, Locale.US).withZone(ZoneId.of(ToolsFragment.zoneId)));
            }
            else {
                Date date = new Date(Long.valueOf(timeInSeconds) * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat(timeOnlyFormat, Locale.US);
                return sdf.format(date);
            }
        }
    }

    /**
     * Formats degrees into cardinal direction strings
     * @param context application context
     * @param angle real-valued angle in degrees
     * @return cardinal direction string
     */
    public static String formatDirection(Context context, double angle){
        String direction;
        // An angle of exactly 360 gives bucket 16, which is N like 0.
        if (angle > 360) return "N/A";

        // Two 22.5° buckets per label make 45° wedges, with N covering 0-22.5 and 337.5-360. E.g.
        // 100/22.5 = 4.44, bucket 4, "E". -10 truncates to 0 (N), but below -22.5 the direction is
        // empty.
        switch ((int)(angle/22.5)){
            case 0: case 15: case 16:
                direction = "N";
                break;
            case 1: case 2:
                direction = "NE";
                break;
            case 3: case 4:
                direction = "E";
                break;
            case 5: case 6:
                direction = "SE";
                break;
            case 7: case 8:
                direction = "S";
                break;
            case 9: case 10:
                direction = "SW";
                break;
            case 11: case 12:
                direction = "W";
                break;
            case 13: case 14:
                direction = "NW";
                break;
            default:
                direction = "";
        }

        // The displayed degrees are truncated, e.g. 359.9 shows as 359.
        return String.format(context.getString(R.string.compass_direction_placeholder), (int)angle, direction);
    }

    /**
     * Removes high frequency components and noise from the inputs
     * @param input raw inputs
     * @param output filtered inputs
     * @param alpha filter strength
     */
    public static float[] lowPassFilter(float[] input, float[] output, float alpha){
        // With no previous state the input array itself is returned, seeding the filter with the
        // first reading.
        if (output == null) {
            return input;
        }
        // Writes into output in place, so output must be at least as long as input. With alpha
        // 0.9, output 10 and input 20 give 9 + 2 = 11. An alpha of 1 freezes the output and 0
        // passes the input through.
        for (int i = 0; i < input.length; i++){
            // output = α*output + (1 - α)*input
            output[i] = alpha * output[i] + (1 - alpha) * input[i];
        }
        return output;
    }
}
