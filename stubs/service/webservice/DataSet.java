/*
 * Stand-in for the app's own web service (which can't be reached from here): the small data set
 * it answers from, read from the JSON files in stubs/data, with the look-ups, distances and event
 * dates that the routes compute with.
 */
package webservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Items are of three kinds: listings (type 2, 3, 4, 5, 9, 10), adventures (type 1, or 11 when
 * "collection" is 1: the audio tours) and CMS records (type 15 to 20). Regions are separate.
 */
class DataSet {

    static final ZoneId ZONE = ZoneId.of("America/New_York");
    /** The app's default location (CoreActivity.NY_LATITUDE/NY_LONGITUDE), used when none is sent. */
    static final double DEFAULT_LATITUDE = 42.652602;
    static final double DEFAULT_LONGITUDE = -73.757388;

    final List<JSONObject> regions;
    final List<JSONObject> listings;
    final List<JSONObject> adventures;
    final List<JSONObject> cms;
    final JSONObject concierge;
    final JSONObject site;

    DataSet(File dir) throws IOException {
        try {
            regions = list(read(dir, "regions.json").getJSONArray("regions"));
            listings = list(read(dir, "listings.json").getJSONArray("listings"));
            adventures = list(read(dir, "adventures.json").getJSONArray("adventures"));
            cms = list(read(dir, "cms.json").getJSONArray("records"));
            concierge = read(dir, "concierge.json");
            site = read(dir, "site.json");
        } catch (JSONException e) {
            throw new IOException("bad stand-in data in " + dir.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private static JSONObject read(File dir, String name) throws IOException, JSONException {
        File file = new File(dir, name);
        if (!file.isFile()) {
            throw new IOException("stand-in data file not found: " + file.getAbsolutePath()
                    + " (run from the project root or set -Diloveny.stubs.dir)");
        }
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    // region Items

    /** The listing type the app uses for the item: 1/11 for adventures, else its "type". */
    static int typeOf(JSONObject item) {
        if (item.has("collection")) {
            return item.optInt("collection") == 1 ? 11 : 1;
        }
        return item.optInt("type");
    }

    static boolean isListing(int type) {
        return type == 2 || type == 3 || type == 4 || type == 5 || type == 9 || type == 10;
    }

    static boolean isCms(int type) {
        return type >= 15 && type <= 20;
    }

    /** Every item of every kind. */
    List<JSONObject> allItems() {
        List<JSONObject> all = new ArrayList<>(listings);
        all.addAll(adventures);
        all.addAll(cms);
        return all;
    }

    /** The item with this type and id, or null. Adventures match 1 or 11 by their collection flag. */
    JSONObject item(int type, int id) {
        for (JSONObject item : allItems()) {
            if (item.optInt("id") == id && typeOf(item) == type) {
                return item;
            }
        }
        return null;
    }

    /** The item named by a "type-id" pair such as "2-101", or null. */
    JSONObject itemByRef(String ref) {
        String[] parts = ref.trim().split("-");
        if (parts.length != 2) {
            return null;
        }
        try {
            return item(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    JSONObject region(int id) {
        for (JSONObject region : regions) {
            if (region.optInt("id") == id) {
                return region;
            }
        }
        return null;
    }

    /** True when the item lies in the region; region 0 or less means any region. */
    static boolean inRegion(JSONObject item, int regionId) {
        if (regionId <= 0) {
            return true;
        }
        JSONArray regions = item.optJSONArray("regions");
        if (regions != null) {
            for (int i = 0; i < regions.length(); i++) {
                if (regions.optInt(i) == regionId) {
                    return true;
                }
            }
            return false;
        }
        return item.optInt("regionid") == regionId;
    }

    /** The region ids of an item as the comma string CMS records carry, e.g. "7,10,11". */
    static String regionList(JSONObject item) {
        JSONArray regions = item.optJSONArray("regions");
        if (regions == null) {
            return String.valueOf(item.optInt("regionid"));
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < regions.length(); i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(regions.optInt(i));
        }
        return text.toString();
    }

    static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.optString(i));
            }
        }
        return result;
    }

    // endregion

    // region Distances

    /** Great-circle distance in miles (haversine). */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        return metres(lat1, lng1, lat2, lng2) / 1609.344;
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double earth = 6371008.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * earth * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double milesTo(JSONObject item, double lat, double lng) {
        return miles(lat, lng, item.optDouble("latitude"), item.optDouble("longitude"));
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // endregion

    // region Event dates

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    /**
     * The runs of an event as [first day, last day] pairs, from today up to a year ahead. The
     * data gives them relative to today: start_in_days, days (length), every_days (repeat).
     */
    static List<LocalDate[]> occurrences(JSONObject event) {
        List<LocalDate[]> runs = new ArrayList<>();
        JSONObject schedule = event.optJSONObject("schedule");
        if (schedule == null) {
            return runs;
        }
        LocalDate today = today();
        LocalDate start = today.plusDays(schedule.optInt("start_in_days"));
        int days = Math.max(1, schedule.optInt("days", 1));
        int every = schedule.optInt("every_days", 0);
        LocalDate limit = today.plusDays(366);
        while (!start.isAfter(limit)) {
            runs.add(new LocalDate[]{start, start.plusDays(days - 1)});
            if (every <= 0) {
                break;
            }
            start = start.plusDays(every);
        }
        return runs;
    }

    /** The next run of an event (the first in occurrences), or null. */
    static LocalDate[] nextRun(JSONObject event) {
        List<LocalDate[]> runs = occurrences(event);
        return runs.isEmpty() ? null : runs.get(0);
    }

    // endregion
}
