/*
 * Stand-in for android-maps-utils (PolyUtil): the library builds on the Google Maps Android API,
 * whose renderer lives in the Google Play services app that no machine here has, so its stand-in
 * classes are used instead. decode is written from the public description of the encoded polyline
 * format.
 */
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Polyline helpers.
 */
public final class PolyUtil {

    private PolyUtil() {
    }

    /**
     * Decodes an encoded polyline. The string holds, per point, the latitude and longitude as
     * differences from the previous point, in units of 1e-5 degrees. Each number is stored as its
     * value shifted left one bit (inverted when negative), cut into 5-bit chunks from the low end;
     * each chunk is ORed with 0x20 when more chunks follow, and 63 is added to make it a printable
     * character.
     */
    public static List<LatLng> decode(String encodedPath) {
        List<LatLng> path = new ArrayList<>();
        int[] index = {0};
        long latitude = 0;
        long longitude = 0;
        while (index[0] < encodedPath.length()) {
            latitude += nextValue(encodedPath, index);
            longitude += nextValue(encodedPath, index);
            path.add(new LatLng(latitude / 1e5, longitude / 1e5));
        }
        return path;
    }

    private static long nextValue(String encoded, int[] index) {
        long result = 0;
        int shift = 0;
        int chunk;
        do {
            if (index[0] >= encoded.length()) {
                throw new IllegalArgumentException("Truncated encoded polyline at index " + index[0]);
            }
            chunk = encoded.charAt(index[0]++) - 63;
            if (chunk < 0 || chunk > 0x3f) {
                throw new IllegalArgumentException("Invalid character in encoded polyline at index " + (index[0] - 1));
            }
            result |= (long) (chunk & 0x1f) << shift;
            shift += 5;
        } while ((chunk & 0x20) != 0);
        return ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
    }
}
