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
        double abs = Math.abs(coordinate);
        int degrees = (int) abs;
        double minutes = (abs - degrees) * 60;
        double seconds = (minutes - (int) minutes) * 60;
        return String.format(Locale.US, "%d°%02d'%05.2f\" %s", degrees, (int) minutes, seconds, hemisphere);
    }

    /**
     * Degrees and decimal minutes, signed, e.g. -33.8688 gives -33°52.1280'.
     */
    public static String convertCoordinateToDMM(double coordinate) {
        double abs = Math.abs(coordinate);
        int degrees = (int) abs;
        return String.format(Locale.US, "%s%d°%07.4f'", coordinate < 0 ? "-" : "", degrees, (abs - degrees) * 60);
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
