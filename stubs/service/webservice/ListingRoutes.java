/*
 * Stand-in for the app's own web service (which can't be reached from here): the routes for
 * listings, regions, search, the Home feed ("metro"), the events calendar, filter values and the
 * promo. Each answer is computed from the data set and the request's values.
 */
package webservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

class ListingRoutes {

    private static final int[] LISTING_TYPES = {2, 3, 4, 5, 9, 10};
    private static final List<Integer> CMS_TYPES = Arrays.asList(15, 16, 17, 18, 19, 20);

    private final DataSet data;

    ListingRoutes(DataSet data) {
        this.data = data;
    }

    /** The answer, or null when the route is not one of these. */
    JSONObject answer(WebService.Request request) throws Exception {
        String route = request.route;
        switch (route) {
            case "promo":
                return promo(request);
            case "search/get-filter-values":
                return filterValues(request);
            case "metro":
                return metro(request);
            case "search/find":
                return find(request);
            case "region-detail":
                return regionDetail(request);
            case "listing/events":
                return eventsByDay(request);
        }
        if (route.startsWith("listing/")) {
            return listing(request, route.substring("listing/".length()));
        }
        if (route.startsWith("listing-item/")) {
            return listingItem(request, route.substring("listing-item/".length()));
        }
        return null;
    }

    // region promo, filter values, region

    /** The promo for the region of the zip code (its first three digits), else the statewide one. */
    private JSONObject promo(WebService.Request request) throws Exception {
        String zip = request.get("zip");
        int regionId = 0;
        if (zip != null && zip.trim().length() >= 3) {
            String prefix = zip.trim().substring(0, 3);
            for (JSONObject region : data.regions) {
                if (DataSet.strings(region.getJSONArray("zip_prefixes")).contains(prefix)) {
                    regionId = region.getInt("id");
                }
            }
        }
        JSONObject chosen = null;
        for (JSONObject promo : DataSet.list(data.site.getJSONArray("promos"))) {
            JSONArray regions = promo.getJSONArray("regions");
            boolean matches = regionId > 0 && DataSet.strings(regions).contains(String.valueOf(regionId));
            if (matches || (chosen == null && regions.length() == 0)) {
                chosen = promo;
            }
            if (matches) {
                break;
            }
        }
        JSONObject o = new JSONObject();
        if (chosen != null) {
            o.put("id", chosen.getInt("id"));
            o.put("name", chosen.getString("name"));
            o.put("text", chosen.getString("text"));
            o.put("image", chosen.getString("image"));
            o.put("listing_type", chosen.getInt("listing_type"));
            o.put("listing_id", chosen.getInt("listing_id"));
            o.put("regionid", regionId);
        }
        return o;
    }

    /** search/get-filter-values in its three forms, each list gathered from the data. */
    private JSONObject filterValues(WebService.Request request) throws Exception {
        if (request.flag("subcategories")) {
            JSONObject lists = new JSONObject();
            String[] keys = {"attractions", "food", "accommodations", "pthistory", "tasteny"};
            int[] types = {2, 4, 5, 9, 10};
            for (int i = 0; i < keys.length; i++) {
                Set<String> names = new TreeSet<>();
                for (JSONObject listing : data.listings) {
                    if (DataSet.typeOf(listing) == types[i]) {
                        names.addAll(DataSet.strings(listing.optJSONArray("subcategories")));
                    }
                }
                lists.put(keys[i], new JSONArray(names));
            }
            return new JSONObject().put("subcategories", lists);
        }
        if (request.flag("event_categories")) {
            Set<String> used = new HashSet<>();
            for (JSONObject listing : data.listings) {
                used.addAll(DataSet.strings(listing.optJSONArray("categories")));
            }
            JSONObject labels = data.site.getJSONObject("event_categories");
            JSONObject categories = new JSONObject();
            for (String key : keys(labels)) {
                if (used.contains(key)) {
                    categories.put(key, labels.getString(key));
                }
            }
            return new JSONObject().put("events_categories", categories);
        }
        Set<String> cities = new TreeSet<>();
        for (JSONObject listing : data.listings) {
            cities.add(listing.getString("city"));
        }
        JSONObject amenities = new JSONObject();
        String[] keys = {"adventures", "attractions", "events", "food", "accommodations", "pthistory", "tasteny"};
        int[] types = {1, 2, 3, 4, 5, 9, 10};
        for (int i = 0; i < keys.length; i++) {
            Set<String> names = new TreeSet<>();
            for (JSONObject item : data.allItems()) {
                if (DataSet.typeOf(item) == types[i]) {
                    names.addAll(DataSet.strings(item.optJSONArray("amenities")));
                }
            }
            amenities.put(keys[i], new JSONArray(names));
        }
        return new JSONObject().put("cities", new JSONArray(cities)).put("amenities", amenities);
    }

    private JSONObject regionDetail(WebService.Request request) throws Exception {
        JSONObject region = data.region(request.requireInt("id"));
        if (region == null) {
            throw new WebService.Failure(404, "no region " + request.get("id"));
        }
        return Shapes.regionDetail(data, region);
    }

    // endregion

    // region metro

    /**
     * The Home feed and map: items of the category (or category[] list) in the region, with the
     * chosen subcategories, nearest first, paged. Category 8 is everything (tours only with
     * collection=1), 1 adventures, 11 audio tours, 21 CMS, else a listing type.
     */
    private JSONObject metro(WebService.Request request) throws Exception {
        double lat = latitude(request);
        double lng = longitude(request);
        Set<Integer> types = new HashSet<>();
        List<String> categories = new ArrayList<>(request.getAll("category[]"));
        if (request.has("category")) {
            categories.add(request.get("category"));
        }
        if (categories.isEmpty()) {
            categories.add("8");
        }
        for (String category : categories) {
            types.addAll(typesOfCategory(parseInt(category), request.flag("collection")));
        }
        int regionId = request.getInt("regionid", 0);
        List<String> subcategories = request.getAll("subcategories[]");

        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : data.allItems()) {
            int type = DataSet.typeOf(item);
            if (!types.contains(type) || !DataSet.inRegion(item, regionId)) {
                continue;
            }
            if (!subcategories.isEmpty() && !anyOf(item.optJSONArray("subcategories"), subcategories)) {
                continue;
            }
            if (type == 3 && DataSet.nextRun(item) == null) {
                continue;
            }
            items.add(item);
        }
        sortByDistance(items, lat, lng);
        JSONArray list = new JSONArray();
        for (JSONObject item : page(items, request)) {
            list.put(Shapes.metroItem(item, lat, lng));
        }
        return new JSONObject().put("list", list);
    }

    private static Set<Integer> typesOfCategory(int category, boolean withTours) {
        Set<Integer> types = new HashSet<>();
        switch (category) {
            case 8:
                types.addAll(Arrays.asList(1, 2, 3, 4, 5, 9, 10, 15, 16, 17, 18, 19, 20));
                if (withTours) {
                    types.add(11);
                }
                break;
            case 21:
                types.addAll(CMS_TYPES);
                break;
            default:
                types.add(category);
        }
        return types;
    }

    // endregion

    // region search/find

    /**
     * search/find: the items named by type[]/id[] pairs (in that order), or else a search over
     * every item by keywords, category, region, city, keywordscity and amenity/amenities[],
     * nearest first; only_normal leaves CMS records out of either. Paged by page/perpage.
     */
    private JSONObject find(WebService.Request request) throws Exception {
        double lat = latitude(request);
        double lng = longitude(request);
        List<String> typeList = request.getAll("type[]");
        List<String> idList = request.getAll("id[]");
        List<JSONObject> items = new ArrayList<>();
        boolean onlyNormal = request.flag("only_normal");

        if (!typeList.isEmpty() || !idList.isEmpty()) {
            for (int i = 0; i < Math.min(typeList.size(), idList.size()); i++) {
                JSONObject item = data.item(parseInt(typeList.get(i)), parseInt(idList.get(i)));
                if (item != null && !items.contains(item) && !(onlyNormal && CMS_TYPES.contains(DataSet.typeOf(item)))) {
                    items.add(item);
                }
            }
        } else {
            // Category 0 is the filter popup's "none chosen": every category.
            Set<Integer> types = request.has("category") && parseInt(request.get("category")) != 0
                    ? typesOfCategory(parseInt(request.get("category")), true)
                    : typesOfCategory(8, true);
            if (onlyNormal) {
                types.removeAll(CMS_TYPES);
            }
            int regionId = request.getInt("region", 0);
            List<String> amenities = new ArrayList<>(request.getAll("amenities[]"));
            if (request.has("amenity")) {
                amenities.add(request.get("amenity"));
            }
            for (JSONObject item : data.allItems()) {
                if (types.contains(DataSet.typeOf(item)) && DataSet.inRegion(item, regionId)
                        && matchesCity(item, request.get("city"), request.get("keywordscity"))
                        && matchesKeywords(item, request.get("keywords"))
                        && allOf(item.optJSONArray("amenities"), amenities)) {
                    items.add(item);
                }
            }
            sortByDistance(items, lat, lng);
        }

        JSONArray listing = new JSONArray();
        for (JSONObject item : page(items, request)) {
            listing.put(Shapes.searchItem(item, lat, lng));
        }
        return new JSONObject().put("listing", listing);
    }

    /** The city, if given, is the item's; keywordscity (the "Keyword or city" box) is in its city or its keywords. */
    private boolean matchesCity(JSONObject item, String city, String cityPart) {
        String itemCity = item.optString("city");
        if (city != null && !city.isEmpty() && !itemCity.equalsIgnoreCase(city.trim())) {
            return false;
        }
        return cityPart == null || cityPart.isEmpty() || itemCity.toLowerCase(Locale.US).contains(cityPart.trim().toLowerCase(Locale.US))
                || matchesKeywords(item, cityPart);
    }

    /** Every word of the keywords appears in the item's name, city, texts, subcategories or region name. */
    private boolean matchesKeywords(JSONObject item, String keywords) {
        if (keywords == null || keywords.trim().isEmpty()) {
            return true;
        }
        JSONObject region = data.region(item.optInt("regionid"));
        String text = (item.optString("name") + " " + item.optString("city") + " " + item.optString("description") + " "
                + item.optString("short_text") + " " + item.optString("teaser") + " "
                + String.join(" ", DataSet.strings(item.optJSONArray("subcategories"))) + " "
                + (region == null ? "" : region.optString("name"))).toLowerCase(Locale.US);
        for (String word : keywords.trim().toLowerCase(Locale.US).split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    // endregion

    // region listing/*, listing-item/*

    /**
     * listing/<kind>: the items of one type, nearest first, paged (adventures: tours with
     * collection=1), in the region and matching keywordscity when given (the route names the type,
     * so a category is not read).
     */
    private JSONObject listing(WebService.Request request, String kind) throws Exception {
        int type;
        switch (kind) {
            case "adventures":
                type = request.flag("collection") ? 11 : 1;
                break;
            case "attractions":
                type = 2;
                break;
            case "restaurants":
                type = 4;
                break;
            case "accommodations":
                type = 5;
                break;
            case "pthistory":
                type = 9;
                break;
            case "tasteny":
                type = 10;
                break;
            default:
                throw new WebService.Failure(404, "unknown listing " + kind);
        }
        double lat = latitude(request);
        double lng = longitude(request);
        int regionId = request.getInt("region", request.getInt("regionid", 0));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : data.allItems()) {
            if (DataSet.typeOf(item) == type && DataSet.inRegion(item, regionId) && matchesCity(item, null, request.get("keywordscity"))) {
                items.add(item);
            }
        }
        sortByDistance(items, lat, lng);
        JSONArray listing = new JSONArray();
        for (JSONObject item : page(items, request)) {
            listing.put(Shapes.listingRow(item, lat, lng));
        }
        JSONObject o = new JSONObject().put("listing", listing);
        if (type == 11) {
            o.put("info", new JSONObject().put("text", data.site.getString("audio_tours_info")));
        }
        return o;
    }

    private JSONObject listingItem(WebService.Request request, String kind) throws Exception {
        int type;
        switch (kind) {
            case "adventure":
                type = 1;
                break;
            case "attraction":
                type = 2;
                break;
            case "event":
                type = 3;
                break;
            case "restaurant":
                type = 4;
                break;
            case "accommodation":
                type = 5;
                break;
            case "pthistory":
                type = 9;
                break;
            case "tasteny":
                type = 10;
                break;
            default:
                throw new WebService.Failure(404, "unknown listing item " + kind);
        }
        JSONObject item = data.item(type, request.requireInt("id"));
        if (item == null) {
            throw new WebService.Failure(404, "no " + kind + " " + request.get("id"));
        }
        if (type == 1) {
            return Shapes.adventureDetail(data, item);
        }
        return Shapes.listingDetail(item, latitude(request), longitude(request));
    }

    // endregion

    // region events

    /**
     * listing/events with month and year (EventsFragment always sends them): {"listing":
     * {"MMDDYYYY": [rows]}} for every day of the month on which an event of the chosen
     * event_categories[] (any) runs; featured=1 keeps featured events only.
     */
    private JSONObject eventsByDay(WebService.Request request) throws Exception {
        YearMonth month = YearMonth.of(request.getInt("year", DataSet.today().getYear()), Math.max(1, Math.min(12, request.requireInt("month"))));
        JSONObject days = new JSONObject();
        for (JSONObject event : events(request)) {
            for (LocalDate[] run : DataSet.occurrences(event)) {
                for (LocalDate day = run[0]; !day.isAfter(run[1]); day = day.plusDays(1)) {
                    if (!YearMonth.from(day).equals(month)) {
                        continue;
                    }
                    String key = String.format(Locale.US, "%02d%02d%04d", day.getMonthValue(), day.getDayOfMonth(), day.getYear());
                    JSONArray rows = days.optJSONArray(key);
                    if (rows == null) {
                        rows = new JSONArray();
                        days.put(key, rows);
                    }
                    rows.put(new JSONObject()
                            .put("id", event.getInt("id"))
                            .put("name", event.getString("name"))
                            .put("times", Shapes.times(event))
                            .put("regionid", event.getInt("regionid")));
                }
            }
        }
        return new JSONObject().put("listing", days);
    }

    private List<JSONObject> events(WebService.Request request) {
        List<String> categories = request.getAll("event_categories[]");
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject listing : data.listings) {
            if (DataSet.typeOf(listing) == 3
                    && (categories.isEmpty() || anyOf(listing.optJSONArray("categories"), categories))
                    && (!request.flag("featured") || listing.optBoolean("featured"))) {
                events.add(listing);
            }
        }
        return events;
    }

    // endregion

    // region Helpers

    static double latitude(WebService.Request request) {
        return request.getDouble("lat", DataSet.DEFAULT_LATITUDE);
    }

    static double longitude(WebService.Request request) {
        return request.getDouble("long", DataSet.DEFAULT_LONGITUDE);
    }

    static void sortByDistance(List<JSONObject> items, double lat, double lng) {
        items.sort(Comparator.comparingDouble(item -> DataSet.milesTo(item, lat, lng)));
    }

    /** The page asked for by page (from 1) and perpage; no perpage means everything. */
    static <T> List<T> page(List<T> items, WebService.Request request) {
        int perPage = request.getInt("perpage", 0);
        if (perPage <= 0) {
            return items;
        }
        int from = (Math.max(1, request.getInt("page", 1)) - 1) * perPage;
        if (from >= items.size()) {
            return new ArrayList<>();
        }
        return items.subList(from, Math.min(items.size(), from + perPage));
    }

    static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean anyOf(JSONArray values, List<String> wanted) {
        for (String value : DataSet.strings(values)) {
            for (String each : wanted) {
                if (value.equalsIgnoreCase(each.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean allOf(JSONArray values, List<String> wanted) {
        List<String> have = new ArrayList<>();
        for (String value : DataSet.strings(values)) {
            have.add(value.toLowerCase(Locale.US));
        }
        for (String each : wanted) {
            if (!have.contains(each.trim().toLowerCase(Locale.US))) {
                return false;
            }
        }
        return true;
    }

    static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    // endregion
}
