/*
 * Stand-in for the app's own web service (which can't be reached from here): the JSON records it
 * answers with, one builder per shape that the app's callers read. Where two callers read one
 * field in two shapes, each route uses the builder its callers need (e.g. an event's "startdate"
 * is an object {date} on metro, "MM/dd/yyyy" on search/find and listing-item, and "dates" is a
 * string holding a JSON array).
 */
package webservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class Shapes {

    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    private static final DateTimeFormatter TIME_12 = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    private Shapes() {
    }

    /** The type as the metro and concierge callers spell it ("accomodation" as the app does). */
    static String textType(int type) {
        switch (type) {
            case 1:
            case 11:
                return "adventure";
            case 2:
                return "attraction";
            case 3:
                return "event";
            case 4:
                return "restaurant";
            case 5:
                return "accomodation";
            case 9:
                return "pthistory";
            case 10:
                return "tasteny";
            default:
                return String.valueOf(type);
        }
    }

    /** The block type (and key of the nested listing) of an adventure or tour stop. */
    static String blockKey(int type) {
        switch (type) {
            case 2:
                return "attraction";
            case 4:
                return "food";
            case 5:
                return "accommodation";
            case 9:
                return "pthistory";
            case 10:
                return "tasteny";
            default:
                return null;
        }
    }

    // region Cards and rows

    /**
     * The fields every listing shape carries, with the type as its caller reads it: a tour or an
     * adventure with its photos, any other listing with its city and image.
     */
    private static JSONObject listingBase(JSONObject item, int type, Object typeValue, double lat, double lng) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", item.getInt("id"));
        o.put("type", typeValue);
        o.put("name", item.getString("name"));
        o.put("metro_color", item.getString("metro_color"));
        o.put("distance", DataSet.round2(DataSet.milesTo(item, lat, lng)));
        o.put("latitude", item.getDouble("latitude"));
        o.put("longitude", item.getDouble("longitude"));
        o.put("regionid", item.getInt("regionid"));
        if (type == 1 || type == 11) {
            o.put("collection", item.getInt("collection"));
            o.put("photo", item.getString("photo"));
            o.put("photo_tile", item.getString("photo_tile"));
        } else {
            o.put("city", item.getString("city"));
            o.put("image", item.getString("image"));
        }
        return o;
    }

    /** metro (Home list, map, offline cache): text type, tile size, event dates as the list reads them. */
    static JSONObject metroItem(JSONObject item, double lat, double lng) throws Exception {
        int type = DataSet.typeOf(item);
        if (DataSet.isCms(type)) {
            JSONObject card = cmsCard(item, lat, lng);
            card.put("metro_tile", "large");
            card.put("metro_promo", "0");
            return card;
        }
        JSONObject o = listingBase(item, type, textType(type), lat, lng);
        o.put("metro_tile", item.optBoolean("featured") ? "large" : "tiny");
        o.put("metro_promo", item.optBoolean("promo") ? "1" : "0");
        if (type == 1 || type == 11) {
            o.put("image", item.getString("photo"));
        }
        if (type == 3) {
            LocalDate[] run = DataSet.nextRun(item);
            if (run != null) {
                o.put("startdate", new JSONObject().put("date", run[0] + " " + startTime(item) + ".000000"));
            }
            // The large event tile casts "dates" to a String and parses it as a JSON array.
            JSONArray dates = new JSONArray();
            for (LocalDate[] each : DataSet.occurrences(item)) {
                if (dates.length() < 10) {
                    dates.put(each[0] + " " + startTime(item));
                }
            }
            o.put("dates", dates.toString());
        }
        return o;
    }

    /** search/find, TileAdapter, concierge v3 results: numeric type, distance, thumbnail, "MM/dd/yyyy" start. */
    static JSONObject searchItem(JSONObject item, double lat, double lng) throws Exception {
        int type = DataSet.typeOf(item);
        if (DataSet.isCms(type)) {
            return cmsCard(item, lat, lng);
        }
        JSONObject o = listingBase(item, type, type, lat, lng);
        o.put("thumbnail", o.getString(type == 1 || type == 11 ? "photo" : "image"));
        if (type == 3) {
            LocalDate[] run = DataSet.nextRun(item);
            if (run != null) {
                o.put("startdate", run[0].format(US_DATE));
                o.put("enddate", run[1].format(US_DATE));
            }
        }
        return o;
    }

    /** listing/* rows (ListingsFragment, audio-tour list); the list map's marker titles read "id-type". */
    static JSONObject listingRow(JSONObject item, double lat, double lng) throws Exception {
        int type = DataSet.typeOf(item);
        JSONObject o = listingBase(item, type, type, lat, lng);
        if (type == 1 || type == 11) {
            o.put("photo_list", item.getString("photo"));
        } else {
            o.put("address1", item.getString("address1"));
            o.put("thumbnail", item.getString("image"));
        }
        return o;
    }

    /** A CMS record as a card (metro, tiles, lists): media/images objects, region ids as a string. */
    static JSONObject cmsCard(JSONObject item, double lat, double lng) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", item.getInt("id"));
        o.put("type", item.getInt("type"));
        o.put("name", item.getString("name"));
        o.put("short_text", item.getString("short_text"));
        o.put("metro_color", item.getString("metro_color"));
        JSONObject media = new JSONObject().put("image", item.getString("image")).put("image_tile", item.getString("image"));
        o.put("media", media);
        o.put("images", new JSONObject(media.toString()));
        o.put("regionid", DataSet.regionList(item));
        o.put("latitude", item.getDouble("latitude"));
        o.put("longitude", item.getDouble("longitude"));
        o.put("distance", DataSet.round2(DataSet.milesTo(item, lat, lng)));
        o.put("city", item.getString("city"));
        return o;
    }

    // endregion

    // region Details

    /** listing-item/<kind>: the listing detail (ListingsDetailActivity, favorites copy). */
    static JSONObject listingDetail(JSONObject item, double lat, double lng) throws Exception {
        int type = DataSet.typeOf(item);
        JSONObject o = new JSONObject();
        o.put("id", item.getInt("id"));
        o.put("type", type);
        o.put("name", item.getString("name"));
        o.put("metro_color", item.getString("metro_color"));
        o.put("regionid", item.getInt("regionid"));
        o.put("address1", item.getString("address1"));
        o.put("city", item.getString("city"));
        o.put("state", item.getString("state"));
        o.put("zip", item.getString("zip"));
        o.put("phone", item.optString("phone"));
        o.put("website", item.optString("website"));
        o.put("latitude", item.getDouble("latitude"));
        o.put("longitude", item.getDouble("longitude"));
        o.put("distance", DataSet.round2(DataSet.milesTo(item, lat, lng)));
        o.put("description", item.getString("description"));
        o.put("image", item.getString("image"));
        o.put("thumbnail", item.getString("image"));
        o.put("images", new JSONObject().put("image", item.getString("image")).put("image_tile", item.getString("image_tile")));
        o.put("subcategories", new JSONArray(DataSet.strings(item.optJSONArray("subcategories"))));
        List<String> amenities = DataSet.strings(item.optJSONArray("amenities"));
        o.put("amenities", new JSONArray(amenities));
        o.put("extra_data", new JSONObject()
                .put("wheelchair_accessible", amenities.contains("Wheelchair Accessible"))
                .put("tasteny", type == 10)
                .put("pthistory", type == 9));
        if (type == 3) {
            o.put("categories", new JSONArray(DataSet.strings(item.optJSONArray("categories"))));
            o.put("times", times(item));
            LocalDate[] run = DataSet.nextRun(item);
            if (run != null) {
                o.put("startdate", run[0].format(US_DATE));
                o.put("enddate", run[1].format(US_DATE));
                JSONObject schedule = item.getJSONObject("schedule");
                if (schedule.has("start_time")) {
                    o.put("starttime", run[0].atTime(LocalTime.parse(schedule.getString("start_time"))).atZone(DataSet.ZONE).toEpochSecond());
                }
                if (schedule.has("end_time")) {
                    o.put("endtime", run[1].atTime(LocalTime.parse(schedule.getString("end_time"))).atZone(DataSet.ZONE).toEpochSecond());
                }
            }
        }
        return o;
    }

    /** A listing nested in an adventure or tour block. Coordinates are strings, type a numeric string. */
    static JSONObject nestedListing(JSONObject item) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", item.getInt("id"));
        o.put("type", String.valueOf(DataSet.typeOf(item)));
        o.put("name", item.getString("name"));
        o.put("address1", item.getString("address1"));
        o.put("city", item.getString("city"));
        o.put("state", item.getString("state"));
        o.put("zip", item.getString("zip"));
        o.put("image", item.getString("image"));
        o.put("media", new JSONArray().put(item.getString("image")).put(item.getString("image_tile")));
        o.put("description", stripTags(item.getString("description")));
        o.put("latitude", String.valueOf(item.getDouble("latitude")));
        o.put("longitude", String.valueOf(item.getDouble("longitude")));
        return o;
    }

    /** listing-item/adventure (AdventureV2Activity, favorites copy): blocks of text and listings. */
    static JSONObject adventureDetail(DataSet data, JSONObject item) throws Exception {
        JSONObject o = adventureBase(item);
        o.put("teaser", item.getString("teaser"));
        JSONArray blocks = new JSONArray();
        JSONArray source = item.getJSONArray("blocks");
        for (int i = 0; i < source.length(); i++) {
            JSONObject block = source.getJSONObject(i);
            if (block.has("text")) {
                blocks.put(new JSONObject().put("type", "text").put("text", block.getString("text")));
            } else {
                JSONObject listing = data.itemByRef(block.getString("ref"));
                String key = listing == null ? null : blockKey(DataSet.typeOf(listing));
                if (key != null) {
                    blocks.put(new JSONObject().put("type", key).put(key, nestedListing(listing)));
                }
            }
        }
        o.put("blocks", blocks);
        o.put("images", item.getJSONArray("images"));
        return o;
    }

    private static JSONObject adventureBase(JSONObject item) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", item.getInt("id"));
        o.put("type", DataSet.typeOf(item));
        o.put("collection", item.getInt("collection"));
        o.put("name", item.getString("name"));
        o.put("photo", item.getString("photo"));
        o.put("photo_tile", item.getString("photo_tile"));
        o.put("metro_color", item.getString("metro_color"));
        o.put("regionid", item.getInt("regionid"));
        o.put("latitude", item.getDouble("latitude"));
        o.put("longitude", item.getDouble("longitude"));
        return o;
    }

    /**
     * collection?id= (StartActivity, the tour pages, favorites copy): the tour's blocks in order
     * (transportation, information, one block per stop, "more nearby"), its length and time, and
     * the payoff page's recommendations, whose distances are measured from (fromLat, fromLng).
     */
    static JSONObject collectionDetail(DataSet data, JSONObject tour, double fromLat, double fromLng) throws Exception {
        JSONObject o = adventureBase(tour);
        o.put("photo_list", tour.getString("photo"));
        o.put("payoff", tour.getString("payoff"));
        o.put("teaser", tour.getString("teaser"));
        o.put("transcript", tour.getString("transcript"));
        o.put("tips", tips(DataSet.strings(tour.getJSONArray("tips"))));

        JSONObject start = tour.getJSONObject("start");
        String audio = "media/stop.wav";
        JSONArray blocks = new JSONArray();

        blocks.put(new JSONObject()
                .put("type", "transportation")
                .put("title", "Getting to " + start.getString("title"))
                .put("info", "The tour starts at " + start.getString("address") + ", " + start.getString("city") + ".")
                // Empty start coordinates: the page starts from the user's own location.
                .put("startlatitude", "")
                .put("startlongitude", "")
                .put("endlatitude", start.getDouble("latitude"))
                .put("endlongitude", start.getDouble("longitude"))
                .put("audio", audio));

        blocks.put(new JSONObject()
                .put("type", "information")
                .put("title", start.getString("title"))
                .put("images", new JSONArray().put(tour.getString("photo")))
                .put("content", new JSONArray()
                        .put(new JSONObject().put("type", "headline").put("headline", start.getString("title")))
                        .put(new JSONObject().put("type", "text").put("text", start.getString("text"))))
                .put("map", "on")
                .put("latitude", String.valueOf(start.getDouble("latitude")))
                .put("longitude", String.valueOf(start.getDouble("longitude")))
                .put("address", start.getString("address"))
                .put("city", start.getString("city"))
                .put("state", "NY")
                .put("zip", start.getString("zip"))
                .put("tips", tips(DataSet.strings(tour.getJSONArray("tips"))))
                .put("audio", audio));

        List<JSONObject> stops = new ArrayList<>();
        double length = 0;
        double lastLat = start.getDouble("latitude");
        double lastLng = start.getDouble("longitude");
        for (String ref : DataSet.strings(tour.getJSONArray("stops"))) {
            JSONObject listing = data.itemByRef(ref);
            String key = listing == null ? null : blockKey(DataSet.typeOf(listing));
            if (key == null) {
                continue;
            }
            stops.add(listing);
            length += DataSet.miles(lastLat, lastLng, listing.getDouble("latitude"), listing.getDouble("longitude"));
            lastLat = listing.getDouble("latitude");
            lastLng = listing.getDouble("longitude");
            blocks.put(new JSONObject()
                    .put("type", key)
                    .put(key, nestedListing(listing))
                    .put("title", listing.getString("name"))
                    .put("latitude", String.valueOf(listing.getDouble("latitude")))
                    .put("longitude", String.valueOf(listing.getDouble("longitude")))
                    .put("address", listing.getString("address1") + ", " + listing.getString("city"))
                    .put("tips", tips(stopTips(listing)))
                    .put("audio", audio));
        }

        // "More nearby": the closest listings of the tour's region that are not stops.
        final double endLat = lastLat;
        final double endLng = lastLng;
        JSONArray more = new JSONArray().put(new JSONObject().put("type", "text").put("text", "More places close to the last stop."));
        for (JSONObject listing : nearest(data.listings, endLat, endLng, 3, l -> DataSet.inRegion(l, tour.getInt("regionid"))
                && blockKey(DataSet.typeOf(l)) != null && !stops.contains(l))) {
            more.put(new JSONObject()
                    .put("type", String.valueOf(DataSet.typeOf(listing)))
                    .put("id", listing.getInt("id"))
                    .put("name", listing.getString("name"))
                    .put("address1", listing.getString("address1"))
                    .put("city", listing.getString("city"))
                    .put("image", listing.getString("image")));
        }
        blocks.put(new JSONObject()
                .put("type", "collection")
                .put("title", "More Nearby")
                .put("collection", more)
                .put("tips", new JSONArray())
                .put("audio", audio));
        o.put("blocks", blocks);

        // Length of the walk or drive between the stops, and a time from it plus 20 minutes a stop.
        o.put("distance", String.format(Locale.US, "%.1f Miles", length));
        double hours = stops.size() / 3.0 + (length <= 3 ? length / 3.0 : length / 30.0);
        o.put("time", hours < 1 ? Math.max(10, Math.round(hours * 60 / 5) * 5) + " Minutes" : "About " + (Math.round(hours * 2) / 2.0) + " Hours");

        JSONArray recommendations = new JSONArray();
        for (JSONObject other : nearest(data.adventures, fromLat, fromLng, 3, a -> a.optInt("collection") == 1 && a != tour)) {
            recommendations.put(new JSONObject()
                    .put("id", other.getInt("id"))
                    .put("name", other.getString("name"))
                    .put("metro_color", other.getString("metro_color"))
                    .put("distance", String.format(Locale.US, "%.2f", DataSet.milesTo(other, fromLat, fromLng)))
                    .put("photo", other.getString("photo"))
                    .put("photo_tile", other.getString("photo_tile")));
        }
        o.put("recommendations", recommendations);

        JSONArray recommendedListings = new JSONArray();
        for (JSONObject listing : nearest(data.listings, fromLat, fromLng, 3, l -> !stops.contains(l))) {
            recommendedListings.put(new JSONObject()
                    .put("id", listing.getInt("id"))
                    .put("type", textType(DataSet.typeOf(listing)))
                    .put("name", listing.getString("name"))
                    .put("metro_color", listing.getString("metro_color"))
                    .put("distance", String.format(Locale.US, "%.2f", DataSet.milesTo(listing, fromLat, fromLng)))
                    .put("image", listing.getString("image")));
        }
        o.put("recommendations_listings", recommendedListings);
        return o;
    }

    /**
     * listingcms/<id> record: the card plus body, caption, author and date, and the type's own
     * fields; url_content is the record's web page (the link a share sends), which the detail
     * screen shows in place of the body when webwrapper is 1.
     */
    static JSONObject cmsDetail(JSONObject item, double lat, double lng) throws Exception {
        JSONObject o = cmsCard(item, lat, lng);
        o.put("image", item.getString("image"));
        o.put("image_caption", item.getString("image_caption"));
        o.put("author", item.getString("author"));
        o.put("start_date_timestamp", DataSet.today().minusDays(item.getInt("days_ago")).atStartOfDay(DataSet.ZONE).toEpochSecond());
        o.put("hide_subheader", 0);
        o.put("webwrapper", item.optInt("webwrapper"));
        o.put("url_content", "web/" + item.getInt("id"));
        o.put("state", "NY");
        o.put("content", item.optString("content"));
        o.put("tiles", String.join(",", DataSet.strings(item.optJSONArray("tiles"))));
        String[] own = {"gallery", "video", "vr", "vr_vimeo", "vr_video", "virtual_reality", "email_text", "gdpr", "privacy_policy"};
        for (String key : own) {
            if (item.has(key)) {
                o.put(key, item.get(key));
            }
        }
        return o;
    }

    /** region-detail: the region with its images and the comma lists of ids of what lies in it. */
    static JSONObject regionDetail(DataSet data, JSONObject region) throws Exception {
        int id = region.getInt("id");
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("type", 7);
        o.put("name", region.getString("name"));
        o.put("subhead", region.getString("subhead"));
        o.put("metro_color", region.getString("metro_color"));
        o.put("latitude", region.getDouble("latitude"));
        o.put("longitude", region.getDouble("longitude"));
        o.put("image", region.getString("image"));
        o.put("files", new JSONArray(region.getJSONArray("files").toString()));
        String[] keys = {"attractions", "events", "food", "accommodations", "pthistory", "tasteny"};
        int[] types = {2, 3, 4, 5, 9, 10};
        for (int i = 0; i < keys.length; i++) {
            List<String> ids = new ArrayList<>();
            for (JSONObject listing : data.listings) {
                if (DataSet.typeOf(listing) == types[i] && DataSet.inRegion(listing, id)) {
                    ids.add(String.valueOf(listing.getInt("id")));
                }
            }
            o.put(keys[i], String.join(",", ids));
        }
        List<String> cmsIds = new ArrayList<>();
        for (JSONObject record : data.cms) {
            if (DataSet.inRegion(record, id)) {
                cmsIds.add(String.valueOf(record.getInt("id")));
            }
        }
        o.put("listings_cms", String.join(",", cmsIds));
        return o;
    }

    // endregion

    // region Helpers

    interface Filter {
        boolean keep(JSONObject item) throws Exception;
    }

    /** Up to count items passing the filter, nearest to the point first. */
    static List<JSONObject> nearest(List<JSONObject> items, double lat, double lng, int count, Filter filter) throws Exception {
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject item : items) {
            if (filter.keep(item)) {
                kept.add(item);
            }
        }
        kept.sort(Comparator.comparingDouble(item -> DataSet.milesTo(item, lat, lng)));
        return kept.size() > count ? kept.subList(0, count) : kept;
    }

    static JSONArray tips(List<String> texts) throws Exception {
        JSONArray tips = new JSONArray();
        for (String text : texts) {
            tips.put(new JSONObject().put("text", text));
        }
        return tips;
    }

    private static List<String> stopTips(JSONObject listing) {
        List<String> tips = new ArrayList<>();
        if (!listing.optString("phone").isEmpty()) {
            tips.add("Call ahead: " + listing.optString("phone"));
        }
        List<String> amenities = DataSet.strings(listing.optJSONArray("amenities"));
        if (!amenities.isEmpty()) {
            tips.add("Here you'll find: " + String.join(", ", amenities) + ".");
        }
        return tips;
    }

    /** "HH:mm:ss" of an event's start time, midnight when it has none. */
    static String startTime(JSONObject event) {
        JSONObject schedule = event.optJSONObject("schedule");
        String time = schedule == null ? "" : schedule.optString("start_time");
        return time.isEmpty() ? "00:00:00" : time + ":00";
    }

    /** "7:00 PM - 9:00 PM", "7:00 PM", or "" from an event's start and end times. */
    static String times(JSONObject event) {
        JSONObject schedule = event.optJSONObject("schedule");
        if (schedule == null || schedule.optString("start_time").isEmpty()) {
            return "";
        }
        String text = LocalTime.parse(schedule.optString("start_time")).format(TIME_12);
        if (!schedule.optString("end_time").isEmpty()) {
            text += " - " + LocalTime.parse(schedule.optString("end_time")).format(TIME_12);
        }
        return text;
    }

    static String stripTags(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&amp;", "&").trim();
    }

    // endregion
}
