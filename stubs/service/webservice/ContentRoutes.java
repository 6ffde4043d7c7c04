/*
 * Stand-in for the app's own web service (which can't be reached from here): the routes for
 * audio tours, CMS content (articles, listicles, galleries, videos, VR, the e-mail sign-up form),
 * both concierges, and the push registrations, whose calls it records. Each answer is computed
 * from the data set and the request's values.
 */
package webservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the content routes of the web service: answer() sends each route name to its handler and
 * gives null for a route it does not serve, so that another handler can take it; any other
 * "listingcms/<id>" route is read as a single CMS record. The handlers read the records of the
 * DataSet and shape them with Shapes; ListingRoutes supplies the coordinates of the request, the
 * paging and the ordering by distance. A missing item is answered with a WebService.Failure of
 * 404. The sign-up and push-registration routes pass each request to service.record and keep, in
 * memory, the subscribers per form and the device lists, which they update under a lock.
 */
class ContentRoutes {

    private final DataSet data;
    private final WebService service;

    // Push registrations: device ids on the out-of-state and editorial lists, and each device's region.
    private final Set<String> outOfState = new LinkedHashSet<>();
    private final Set<String> editorial = new LinkedHashSet<>();
    private final Map<String, Integer> deviceRegions = new HashMap<>();
    // E-mail sign-ups per form id.
    private final Map<Integer, Set<String>> subscribers = new HashMap<>();

    ContentRoutes(DataSet data, WebService service) {
        this.data = data;
        this.service = service;
    }

    /** The answer, or null when the route is not one of these. */
    JSONObject answer(WebService.Request request) throws Exception {
        String route = request.route;
        switch (route) {
            case "collection":
                return collection(request);
            case "listingcms/list":
                return cmsList(request);
            case "listingcms/list-vr":
                return vrList(request);
            case "listingcms/tiles":
                return cmsTiles(request);
            case "listingcms/email/subscribe":
                return subscribe(request);
            case "concierge":
                return conciergeQuestions(request);
            case "concierge-results":
                return conciergeResults(request, false);
            case "concierge-listing-results":
                return conciergeResults(request, true);
            case "conciergev3/info":
                return new JSONObject().put("record", new JSONObject().put("text", data.concierge.getString("v3_info")));
            case "conciergev3":
                return conciergeV3();
            case "add-user-to-out-of-state":
            case "update-user-to-out-of-state":
            case "remove-user-from-out-of-state":
            case "add-user-to-editorial":
            case "update-user-to-editorial":
            case "add-user-to-region":
                return register(request);
        }
        if (route.startsWith("listingcms/")) {
            return cmsRecord(request, route.substring("listingcms/".length()));
        }
        return null;
    }

    // region Audio tours

    /**
     * collection?id=: the tour with its blocks. With use_item_location=true the recommendation
     * distances are measured from the tour's start, else from lat/long.
     */
    private JSONObject collection(WebService.Request request) throws Exception {
        JSONObject tour = data.item(11, request.requireInt("id"));
        if (tour == null) {
            throw new WebService.Failure(404, "no tour " + request.get("id"));
        }
        boolean fromTour = request.flag("use_item_location");
        double lat = fromTour ? tour.getDouble("latitude") : ListingRoutes.latitude(request);
        double lng = fromTour ? tour.getDouble("longitude") : ListingRoutes.longitude(request);
        return Shapes.collectionDetail(data, tour, lat, lng);
    }

    // endregion

    // region CMS

    /** listingcms/<id>: {"record": ...} for any CMS type. */
    private JSONObject cmsRecord(WebService.Request request, String idText) throws Exception {
        int id = ListingRoutes.parseInt(idText);
        JSONObject record = cmsById(id);
        if (record == null) {
            throw new WebService.Failure(404, "no CMS record " + idText);
        }
        return new JSONObject().put("record", Shapes.cmsDetail(record, ListingRoutes.latitude(request), ListingRoutes.longitude(request)));
    }

    /** listingcms/list: the records named by id[] (in that order), or all of them; with their content. */
    private JSONObject cmsList(WebService.Request request) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        List<String> ids = request.getAll("id[]");
        if (ids.isEmpty()) {
            records.addAll(data.cms);
        } else {
            for (String id : ids) {
                JSONObject record = cmsById(ListingRoutes.parseInt(id));
                if (record != null && !records.contains(record)) {
                    records.add(record);
                }
            }
        }
        double lat = ListingRoutes.latitude(request);
        double lng = ListingRoutes.longitude(request);
        JSONArray list = new JSONArray();
        for (JSONObject record : ListingRoutes.page(records, request)) {
            JSONObject card = Shapes.cmsCard(record, lat, lng);
            card.put("content", record.optString("content"));
            list.put(card);
        }
        return new JSONObject().put("records", list);
    }

    /** listingcms/list-vr[?region=R]: the VR records of the region (all when none). */
    private JSONObject vrList(WebService.Request request) throws Exception {
        int regionId = request.getInt("region", 0);
        JSONArray records = new JSONArray();
        for (JSONObject record : data.cms) {
            if (record.getInt("type") == 19 && DataSet.inRegion(record, regionId)) {
                records.put(Shapes.cmsCard(record, ListingRoutes.latitude(request), ListingRoutes.longitude(request)));
            }
        }
        return new JSONObject()
                .put("info", new JSONObject().put("text", data.site.getString("vr_info")))
                .put("records", records);
    }

    /**
     * listingcms/tiles?type=T&id=I ("More to explore"): up to three CMS records, first those that
     * name T-I among their tiles, then those sharing a region with it, nearest first.
     */
    private JSONObject cmsTiles(WebService.Request request) throws Exception {
        int type = request.requireInt("type");
        int id = request.requireInt("id");
        JSONObject item = data.item(type, id);
        if (item == null) {
            throw new WebService.Failure(404, "no item " + type + "-" + id);
        }
        double lat = item.getDouble("latitude");
        double lng = item.getDouble("longitude");
        List<JSONObject> naming = new ArrayList<>();
        List<JSONObject> sameRegion = new ArrayList<>();
        for (JSONObject record : data.cms) {
            if (record == item) {
                continue;
            }
            if (DataSet.strings(record.optJSONArray("tiles")).contains(type + "-" + id)) {
                naming.add(record);
            } else if (sharesRegion(record, item)) {
                sameRegion.add(record);
            }
        }
        ListingRoutes.sortByDistance(naming, lat, lng);
        ListingRoutes.sortByDistance(sameRegion, lat, lng);
        naming.addAll(sameRegion);
        JSONArray records = new JSONArray();
        for (JSONObject record : naming.subList(0, Math.min(3, naming.size()))) {
            records.put(Shapes.cmsCard(record, lat, lng));
        }
        return new JSONObject().put("records", records);
    }

    private boolean sharesRegion(JSONObject record, JSONObject item) {
        for (String region : DataSet.regionList(item).split(",")) {
            if (DataSet.inRegion(record, ListingRoutes.parseInt(region))) {
                return true;
            }
        }
        return false;
    }

    /** listingcms/email/subscribe?id=&email=: signs the address up to an e-mail form (type 20). */
    private JSONObject subscribe(WebService.Request request) throws Exception {
        service.record(request);
        JSONObject form = cmsById(request.getInt("id", -1));
        String email = request.get("email") == null ? "" : request.get("email").trim();
        JSONObject o = new JSONObject();
        if (form == null || form.getInt("type") != 20) {
            return o.put("success", false).put("message", "No such sign-up form.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return o.put("success", false).put("message", "That is not an e-mail address.");
        }
        boolean added;
        synchronized (subscribers) {
            added = subscribers.computeIfAbsent(form.getInt("id"), k -> new LinkedHashSet<>()).add(email.toLowerCase());
        }
        return o.put("success", true).put("message", added ? "Subscribed." : "Already subscribed.");
    }

    /** The page at web/<id>, a CMS record's url_content: its name, short text and body. */
    String webPage(int id) {
        JSONObject record = cmsById(id);
        if (record == null) {
            throw new WebService.Failure(404, "no CMS record " + id);
        }
        String name = escape(record.optString("name"));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><base href=\"" + service.getRootUrl() + "\"><title>" + name
                + "</title></head><body><h1>" + name + "</h1><p>" + escape(record.optString("short_text")) + "</p>"
                + record.optString("content") + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JSONObject cmsById(int id) {
        for (JSONObject record : data.cms) {
            if (record.optInt("id") == id) {
                return record;
            }
        }
        return null;
    }

    // endregion

    // region Concierge

    /** concierge[?skipdistance=true]: the questions; the distance question is left out with skipdistance. */
    private JSONObject conciergeQuestions(WebService.Request request) throws Exception {
        JSONArray questions = new JSONArray();
        for (JSONObject question : DataSet.list(data.concierge.getJSONArray("questions"))) {
            if (request.flag("skipdistance") && "distance".equals(question.optString("kind"))) {
                continue;
            }
            JSONObject o = new JSONObject(question.toString());
            o.remove("kind");
            questions.put(o);
        }
        return new JSONObject().put("questions", questions);
    }

    /**
     * concierge-results (adventures and tours, "listing") and concierge-listing-results
     * (listings, "list") for the answers q[<question id>]=<key>: items with the most of the
     * chosen tags first, then nearest; the distance answer limits the miles unless skipdistance.
     */
    private JSONObject conciergeResults(WebService.Request request, boolean listings) throws Exception {
        double lat = ListingRoutes.latitude(request);
        double lng = ListingRoutes.longitude(request);
        Set<String> tags = new HashSet<>();
        double maxMiles = Double.MAX_VALUE;
        Map<String, String> answers = request.indexed("q");
        for (JSONObject question : DataSet.list(data.concierge.getJSONArray("questions"))) {
            String answer = answers.get(String.valueOf(question.getInt("id")));
            if (answer == null) {
                continue;
            }
            if ("distance".equals(question.optString("kind"))) {
                if (!request.flag("skipdistance") && ListingRoutes.parseInt(answer) > 0) {
                    maxMiles = ListingRoutes.parseInt(answer);
                }
            } else {
                tags.add(answer);
            }
        }

        List<JSONObject> items = new ArrayList<>();
        Map<JSONObject, Integer> scores = new HashMap<>();
        for (JSONObject item : listings ? data.listings : data.adventures) {
            int score = 0;
            for (String tag : DataSet.strings(item.optJSONArray("tags"))) {
                if (tags.contains(tag)) {
                    score++;
                }
            }
            if ((tags.isEmpty() || score > 0) && DataSet.milesTo(item, lat, lng) <= maxMiles) {
                items.add(item);
                scores.put(item, score);
            }
        }
        items.sort(Comparator.<JSONObject>comparingInt(item -> -scores.get(item))
                .thenComparingDouble(item -> DataSet.milesTo(item, lat, lng)));

        JSONArray results = new JSONArray();
        for (JSONObject item : ListingRoutes.page(items, request)) {
            JSONObject o = new JSONObject()
                    .put("id", item.getInt("id"))
                    .put("name", item.getString("name"))
                    .put("metro_color", item.getString("metro_color"))
                    .put("distance", DataSet.round2(DataSet.milesTo(item, lat, lng)));
            if (listings) {
                o.put("type", Shapes.textType(DataSet.typeOf(item))).put("image", item.getString("image"));
            } else {
                o.put("collection", item.getInt("collection")).put("photo", item.getString("photo")).put("photo_tile", item.getString("photo_tile"));
            }
            results.put(o);
        }
        return new JSONObject().put(listings ? "list" : "listing", results);
    }

    /** conciergev3: the Discover cards, each with its pictures, tips and the items it stands for. */
    private JSONObject conciergeV3() throws Exception {
        JSONArray records = new JSONArray();
        for (JSONObject card : DataSet.list(data.concierge.getJSONArray("v3"))) {
            JSONObject o = new JSONObject()
                    .put("id", card.getInt("id"))
                    .put("name", card.getString("name"))
                    .put("subheadline", card.getString("subheadline"))
                    .put("latitude", String.valueOf(card.getDouble("latitude")))
                    .put("longitude", String.valueOf(card.getDouble("longitude")))
                    .put("address", card.getString("address"))
                    .put("tips", Shapes.tips(DataSet.strings(card.getJSONArray("tips"))));
            JSONArray media = new JSONArray();
            for (String image : DataSet.strings(card.getJSONArray("media"))) {
                media.put(new JSONObject().put("image", image));
            }
            o.put("media", media);
            if (card.has("content")) {
                o.put("content", card.getString("content"));
            }
            List<String> tagged = new ArrayList<>();
            for (String ref : DataSet.strings(card.getJSONArray("tagged_items"))) {
                if (data.itemByRef(ref) != null) {
                    tagged.add(ref);
                }
            }
            o.put("tagged_items", String.join(",", tagged));
            records.put(o);
        }
        return new JSONObject().put("records", records);
    }

    // endregion

    // region Push registrations

    /**
     * The add/update/remove registration routes: keeps the out-of-state and editorial lists and
     * each device's region, records what was sent, and answers with the list's new state.
     */
    private JSONObject register(WebService.Request request) throws Exception {
        service.record(request);
        String route = request.route;
        String device = request.require("device_id");
        JSONObject o = new JSONObject().put("device_id", device).put("zoneOffset", request.getInt("zoneOffset", 0));
        synchronized (this) {
            Set<String> list = route.endsWith("editorial") ? editorial : outOfState;
            if (route.equals("add-user-to-region")) {
                int region = request.requireInt("region");
                if (data.region(region) == null) {
                    throw new WebService.Failure(404, "no region " + region);
                }
                deviceRegions.put(device, region);
                return o.put("success", true).put("region", region);
            }
            boolean success;
            if (route.startsWith("add-")) {
                list.add(device);
                success = true;
            } else if (route.startsWith("update-")) {
                list.remove(request.require("old_device_id"));
                list.add(device);
                success = true;
            } else {
                success = list.remove(device);
            }
            return o.put("success", success)
                    .put("list", route.endsWith("editorial") ? "editorial" : "out-of-state")
                    .put("count", list.size());
        }
    }

    // endregion
}
