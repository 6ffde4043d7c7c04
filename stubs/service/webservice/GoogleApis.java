/*
 * Stand-in for the Google web APIs that the app calls by absolute URL (Places autocomplete and
 * Directions), and Geocoding (forward and reverse) for the stand-in of the device geocoder,
 * served by the stand-in for the app's web service because none can be reached from here
 * (setting iloveny.googleapis.url). Answers are in Google's response shape, computed from the
 * data set (place names, points, counties) and the request (points, distances, encoded polylines).
 */
package webservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers three Google web API routes from the data set instead of from Google: answer picks
 * autocomplete, directions or geocoding by the request route, and any other route fails with 404.
 * No request is checked for an API key, which Google requires. Every place a result can name is
 * one of the data set's regions, listing cities or listings.
 */
class GoogleApis {

    private final DataSet data;

    GoogleApis(DataSet data) {
        this.data = data;
    }

    JSONObject answer(WebService.Request request) throws Exception {
        switch (request.route) {
            case "maps/api/place/autocomplete/json":
                return autocomplete(request);
            case "maps/api/directions/json":
                return directions(request);
            case "maps/api/geocode/json":
                return geocode(request);
            default:
                throw new WebService.Failure(404, "unknown Google API " + request.route);
        }
    }

    // region Places autocomplete

    /** One place a prediction can name: a region, a city or a listing. */
    private static class Place {
        String id;
        String main;
        String secondary;
        String type;
        double latitude;
        double longitude;
    }

    /**
     * Predictions for the places of the data set whose name contains the input: names starting
     * with it first, then nearest to "location" (lat,lng); at most five.
     */
    private JSONObject autocomplete(WebService.Request request) throws Exception {
        // Only input and location are read, and other autocomplete parameters are ignored.
        // Location only orders the matches here, where Google uses it to bias a wider search.
        String input = request.get("input");
        if (input == null || input.trim().isEmpty()) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("predictions", new JSONArray());
        }
        String wanted = input.trim().toLowerCase(Locale.US);
        double[] origin = point(request.get("location"));

        List<Place> matches = new ArrayList<>();
        for (Place place : places()) {
            if (place.main.toLowerCase(Locale.US).contains(wanted)) {
                matches.add(place);
            }
        }
        matches.sort((a, b) -> {
            boolean aPrefix = a.main.toLowerCase(Locale.US).startsWith(wanted);
            boolean bPrefix = b.main.toLowerCase(Locale.US).startsWith(wanted);
            if (aPrefix != bPrefix) {
                return aPrefix ? -1 : 1;
            }
            if (origin == null) {
                return a.main.compareTo(b.main);
            }
            return Double.compare(DataSet.metres(origin[0], origin[1], a.latitude, a.longitude),
                    DataSet.metres(origin[0], origin[1], b.latitude, b.longitude));
        });

        JSONArray predictions = new JSONArray();
        for (Place place : matches.subList(0, Math.min(5, matches.size()))) {
            String description = place.main + ", " + place.secondary;
            int offset = place.main.toLowerCase(Locale.US).indexOf(wanted);
            JSONArray matched = new JSONArray().put(new JSONObject().put("offset", offset).put("length", wanted.length()));
            JSONArray terms = new JSONArray();
            int position = 0;
            for (String term : description.split(", ")) {
                terms.put(new JSONObject().put("offset", position).put("value", term));
                position += term.length() + 2;
            }
            predictions.put(new JSONObject()
                    .put("description", description)
                    .put("place_id", place.id)
                    .put("reference", place.id)
                    .put("matched_substrings", matched)
                    .put("structured_formatting", new JSONObject()
                            .put("main_text", place.main)
                            .put("main_text_matched_substrings", new JSONArray(matched.toString()))
                            .put("secondary_text", place.secondary))
                    .put("terms", terms)
                    .put("types", new JSONArray().put(place.type).put("political".equals(place.type) ? "geocode" : "point_of_interest")));
        }
        return new JSONObject()
                .put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS")
                .put("predictions", predictions);
    }

    /**
     * Geocoding (the device geocoder's backend): the places whose "name, secondary" text is the
     * address, else whose name contains it, each with its point; at most five.
     */
    private JSONObject geocode(WebService.Request request) throws Exception {
        if (request.get("latlng") != null) {
            return reverseGeocode(point(request.get("latlng")));
        }
        // Unlike Google, which geocodes any address, only data-set places match: either by exact
        // "name, secondary" text or by a name that contains the address.
        String address = request.get("address") == null ? "" : request.get("address").trim().toLowerCase(Locale.US);
        List<Place> exact = new ArrayList<>();
        List<Place> partial = new ArrayList<>();
        for (Place place : places()) {
            if ((place.main + ", " + place.secondary).toLowerCase(Locale.US).equals(address)) {
                exact.add(place);
            } else if (!address.isEmpty() && place.main.toLowerCase(Locale.US).contains(address)) {
                partial.add(place);
            }
        }
        exact.addAll(partial);
        JSONArray results = new JSONArray();
        for (Place place : exact.subList(0, Math.min(5, exact.size()))) {
            results.put(new JSONObject()
                    .put("formatted_address", place.main + ", " + place.secondary)
                    .put("place_id", place.id)
                    .put("types", new JSONArray().put(place.type))
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.latitude).put("lng", place.longitude))));
        }
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    /**
     * Reverse geocoding: the addresses of the listings nearest to the point, nearest first (at
     * most five, none farther than 40 km), each with its locality, county, state and postal code.
     */
    private JSONObject reverseGeocode(double[] point) throws Exception {
        if (point == null) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
        // Unlike Google, which describes the point itself, these results are the addresses of
        // listings within 40 km of it. None of them need lie at the point asked.
        List<JSONObject> nearest = new ArrayList<>(data.listings);
        nearest.removeIf(listing -> DataSet.metres(point[0], point[1], listing.optDouble("latitude"), listing.optDouble("longitude")) > 40000);
        nearest.sort((a, b) -> Double.compare(DataSet.metres(point[0], point[1], a.optDouble("latitude"), a.optDouble("longitude")),
                DataSet.metres(point[0], point[1], b.optDouble("latitude"), b.optDouble("longitude"))));
        JSONArray results = new JSONArray();
        for (JSONObject listing : nearest.subList(0, Math.min(5, nearest.size()))) {
            results.put(new JSONObject()
                    .put("formatted_address", listing.getString("address1") + ", " + listing.getString("city") + ", " + listing.getString("state") + " " + listing.getString("zip") + ", USA")
                    .put("address_components", new JSONArray()
                            .put(component(listing.getString("city"), "locality"))
                            .put(component(listing.getString("county"), "administrative_area_level_2"))
                            .put(component(listing.getString("state"), "administrative_area_level_1"))
                            .put(component(listing.getString("zip"), "postal_code")))
                    .put("geometry", new JSONObject().put("location", location(new double[]{listing.getDouble("latitude"), listing.getDouble("longitude")}))));
        }
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    private static JSONObject component(String name, String type) throws Exception {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type));
    }

    private List<Place> places() throws Exception {
        List<Place> places = new ArrayList<>();
        for (JSONObject region : data.regions) {
            places.add(place("region-" + region.getInt("id"), region.getString("name"), "NY, USA", "political", region));
        }
        Map<String, JSONObject> cities = new LinkedHashMap<>();
        for (JSONObject listing : data.listings) {
            cities.putIfAbsent(listing.getString("city"), listing);
        }
        for (Map.Entry<String, JSONObject> city : cities.entrySet()) {
            places.add(place("city-" + city.getKey().toLowerCase(Locale.US).replace(' ', '-'), city.getKey(), "NY, USA", "locality", city.getValue()));
        }
        for (JSONObject listing : data.listings) {
            places.add(place("listing-" + listing.getInt("type") + "-" + listing.getInt("id"), listing.getString("name"),
                    listing.getString("city") + ", NY, USA", "establishment", listing));
        }
        return places;
    }

    private static Place place(String id, String main, String secondary, String type, JSONObject source) throws Exception {
        Place place = new Place();
        // These ids are built from the data set, so they are not Google place ids.
        place.id = "stand-in-" + id;
        place.main = main;
        place.secondary = secondary;
        place.type = type;
        place.latitude = source.getDouble("latitude");
        place.longitude = source.getDouble("longitude");
        return place;
    }

    // endregion

    // region Directions

    /**
     * A route from origin to destination (each "lat,lng"): first due north or south to the
     * destination's latitude, then due east or west to it (a straight line when one part is
     * nil). Distances by the haversine formula, durations by the mode's speed.
     */
    private JSONObject directions(WebService.Request request) throws Exception {
        // Origin and destination must be "lat,lng" here. Google also accepts address or place
        // text, which gives NOT_FOUND in this code.
        double[] from = point(request.get("origin"));
        double[] to = point(request.get("destination"));
        if (from == null || to == null) {
            return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
        }
        String mode = request.get("mode") == null ? "driving" : request.get("mode").toLowerCase(Locale.US);
        double speed = speedMetresPerSecond(mode);

        // The path is an L through one corner and does not follow roads. Waypoints, alternatives
        // and traffic are ignored, so there is always exactly one route with one leg.
        double[] corner = {to[0], from[1]};
        List<double[]> path = new ArrayList<>();
        path.add(from);
        if (DataSet.metres(from[0], from[1], corner[0], corner[1]) > 1 && DataSet.metres(corner[0], corner[1], to[0], to[1]) > 1) {
            path.add(corner);
        }
        path.add(to);

        JSONArray steps = new JSONArray();
        double totalMetres = 0;
        String previousHeading = null;
        for (int i = 0; i + 1 < path.size(); i++) {
            double[] a = path.get(i);
            double[] b = path.get(i + 1);
            double metres = DataSet.metres(a[0], a[1], b[0], b[1]);
            totalMetres += metres;
            String heading = heading(a, b);
            String instruction = previousHeading == null
                    ? "Head <b>" + heading + "</b>"
                    : "Turn <b>" + turn(previousHeading, heading) + "</b> and continue <b>" + heading + "</b>";
            if (i + 2 == path.size()) {
                instruction += " to the destination";
            }
            previousHeading = heading;
            steps.put(new JSONObject()
                    .put("html_instructions", instruction)
                    .put("distance", distance(metres))
                    .put("duration", duration(metres / speed))
                    .put("start_location", location(a))
                    .put("end_location", location(b))
                    .put("polyline", new JSONObject().put("points", encode(List.of(a, b))))
                    .put("travel_mode", mode.toUpperCase(Locale.US)));
        }

        JSONObject leg = new JSONObject()
                .put("distance", distance(totalMetres))
                .put("duration", duration(totalMetres / speed))
                .put("start_address", String.format(Locale.US, "%.5f, %.5f", from[0], from[1]))
                .put("end_address", String.format(Locale.US, "%.5f, %.5f", to[0], to[1]))
                .put("start_location", location(from))
                .put("end_location", location(to))
                .put("steps", steps)
                .put("via_waypoint", new JSONArray());
        JSONObject route = new JSONObject()
                .put("bounds", new JSONObject()
                        .put("northeast", location(new double[]{Math.max(from[0], to[0]), Math.max(from[1], to[1])}))
                        .put("southwest", location(new double[]{Math.min(from[0], to[0]), Math.min(from[1], to[1])})))
                .put("copyrights", "Stand-in route")
                .put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", encode(path)))
                .put("summary", "Stand-in route")
                .put("warnings", new JSONArray())
                .put("waypoint_order", new JSONArray());
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    /**
     * Each mode has a fixed average speed, and durations are distance divided by it, where Google
     * times the actual route.
     */
    private static double speedMetresPerSecond(String mode) {
        switch (mode) {
            case "walking":
                return 1.34;
            case "bicycling":
                return 4.47;
            case "transit":
                return 8.9;
            default:
                return 15.6;
        }
    }

    private static String heading(double[] a, double[] b) {
        if (Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1])) {
            return b[0] >= a[0] ? "north" : "south";
        }
        return b[1] >= a[1] ? "east" : "west";
    }

    private static String turn(String from, String to) {
        List<String> compass = List.of("north", "east", "south", "west");
        int fromIndex = compass.indexOf(from);
        int toIndex = compass.indexOf(to);
        return (fromIndex + 1) % 4 == toIndex ? "right" : (toIndex + 1) % 4 == fromIndex ? "left" : "around";
    }

    private static JSONObject distance(double metres) throws Exception {
        double miles = metres / 1609.344;
        String text = miles >= 0.1 ? String.format(Locale.US, "%.1f mi", miles) : Math.round(metres * 3.28084) + " ft";
        return new JSONObject().put("text", text).put("value", Math.round(metres));
    }

    private static JSONObject duration(double seconds) throws Exception {
        long minutes = Math.max(1, Math.round(seconds / 60));
        String text = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : (minutes / 60) + (minutes / 60 == 1 ? " hour " : " hours ") + (minutes % 60) + " mins";
        return new JSONObject().put("text", text).put("value", Math.round(seconds));
    }

    private static JSONObject location(double[] point) throws Exception {
        return new JSONObject().put("lat", point[0]).put("lng", point[1]);
    }

    /** "lat,lng" as two doubles, or null. */
    private static double[] point(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Google's encoded polyline format: deltas of 1e-5 degrees, zig-zag, 5-bit chunks + 63. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long shifted = value < 0 ? ~(value << 1) : value << 1;
        while (shifted >= 0x20) {
            out.append((char) ((0x20 | (shifted & 0x1f)) + 63));
            shifted >>= 5;
        }
        out.append((char) (shifted + 63));
    }

    // endregion
}
