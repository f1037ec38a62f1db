package com.bradevo.gpsst.utils;

import java.util.Locale;

/**
 * Coordinate formats and unit conversions shared by the tools.
 */
public class UnitConverter {

    /**
     * Degrees, minutes and seconds with the hemisphere, e.g. 40.446195 gives 40°26'46.30" N.
     */
    public static String convertLatitudeToDMS(double latitude) {
        return toDMS(latitude, latitude >= 0 ? "N" : "S");
    }

    public static String convertLongitudeToDMS(double longitude) {
        return toDMS(longitude, longitude >= 0 ? "E" : "W");
    }

    private static String toDMS(double coordinate, String hemisphere) {
        long hundredths = Math.round(Math.abs(coordinate) * 360000); // hundredths of a second, as shown
        return String.format(Locale.US, "%d°%02d'%05.2f\" %s", hundredths / 360000, hundredths / 6000 % 60,
                hundredths % 6000 / 100.0, hemisphere);
    }

    /**
     * Degrees and decimal minutes, signed, e.g. -33.8688 gives -33°52.1280'.
     */
    public static String convertCoordinateToDMM(double coordinate) {
        long tenThousandths = Math.round(Math.abs(coordinate) * 600000); // of a minute, as shown
        return String.format(Locale.US, "%s%d°%07.4f'", coordinate < 0 ? "-" : "", tenThousandths / 600000,
                tenThousandths % 600000 / 10000.0);
    }

    public static double meterToKm(double meters) {
        return meters / 1000;
    }

    public static double meterToMiles(double meters) {
        return meters / 1609.344;
    }

    public static double meterToFeet(double meters) {
        return meters * 3.2808399;
    }

    public static double mpsToKmh(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    public static double mpsToMph(double metersPerSecond) {
        return metersPerSecond * 2.23693629;
    }
}
