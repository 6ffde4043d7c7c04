package com.fg.iloveny.Model

import android.location.Location
import org.json.JSONArray
import org.json.JSONObject

var offlineInUse: Boolean = false

// Builds the metro listing from cached data, filtered by region and sorted by distance.
fun Load(coreActivity: CoreActivity, params: String): JSONArray {
    // This is set on every offline load and never cleared here.
    offlineInUse = true
    val args = HashMap<String, String?>()
    // Input looks like "metro?regionid=3&lat=40.7&long=-74.0&category=2"; a pair without "="
    // throws, and a repeated key keeps its last value.
    val pairs = params.replace("metro?", "").split("&")
    for (param in pairs) {
        val parts = param.split("=")
        args[parts[0]] = parts[1]
    }

    val cached = Cached(coreActivity)
    // regionid, lat, long and category are required; a missing or non-numeric value throws.
    val regionId: Int = args["regionid"]!!.toInt()
    val myLocation = Location("")
    myLocation.latitude = args["lat"]!!.toDouble()
    myLocation.longitude = args["long"]!!.toDouble()
    val rawResults = CachedList(args["category"]!!.toInt(),  cached)

    val results = JSONArray()
    for (index in 0..(rawResults.length() - 1)) {
        val item = rawResults.getJSONObject(index)
        AddMissingMetro(item)
        // regionid may be a number or a comma-separated string such as "2,5"; a requested regionId
        // of 0 accepts every region.
        val region = if (item.has("regionid") && item.get("regionid") is Int) item.getInt("regionid") else null
        val regionArray = if (item.has("regionid") ) item.getString("regionid") else null

        // With "2,5", a request for region 5 keeps the item and region 3 skips it; empty entries
        // from stray commas are ignored.
        if (region != null && region != regionId && regionId != 0) {
            //Region Does not match
            continue
        } else if (regionArray != null && !regionArray.split(",").any { (!it.isEmpty() && it.toInt() == regionId) || regionId == 0 }) {
            //RegionArray does not match
            continue
        } else {
            //Either found a match or we didn't care
        }

        //Skip types 17, 19 and 20
        val type = if (item.has("type") && item.get("type") is Int) item.getInt("type") else null
        val typeString = if (item.has("type") && item.get("type") is String) item.getString("type") else null
        // type may arrive as a number, a numeric string or, as metro sends listings, a text type
        // such as "attraction", which is none of these.
        if ((type != null && (type == 17 || type == 19 || type == 20)) ||
            (typeString != null && (typeString.toIntOrNull() == 17 || typeString.toIntOrNull() == 19 || typeString.toIntOrNull() == 20))){
            continue
        }

        // distanceTo gives meters; the tiles show miles. SortList places items without both
        // coordinates, and so without "distance", after those that have one.
        if (item.has("latitude") && item.has("longitude")) {
            val currentLocation = Location("")
            currentLocation.latitude = item.getDouble("latitude")
            currentLocation.longitude = item.getDouble("longitude")
            item.put("distance", myLocation.distanceTo(currentLocation) / 1609.344)
        }

        results.put(item)
    }

    return SortList(args["category"]!!.toInt(), results)
}

private fun CachedList(category: Int, cached: Cached): JSONArray {
    // An unknown category yields an empty list.
    return when (category) {
        21 -> cached.getCached(false).getJSONArray("listingCMS")
        2 -> cached.getCached(false).getJSONArray("attractions")
        9 -> cached.getCached(false).getJSONArray("paththroughhistory")
        3 -> cached.getCached(false).getJSONArray("events")
        4 -> cached.getCached(false).getJSONArray("food")
        10 -> cached.getCached(false).getJSONArray("tasteny")
        5 -> cached.getCached(false).getJSONArray("accommodations")
        8 -> {
            val results = JSONArray()
            // Lists are concatenated as they are, so an item found in two lists appears twice.
            val keys = listOf("adventures", "attractions", "events", "food", "accommodations", "paththroughhistory", "tasteny", "listingCMS")
            for (key in keys) {
                val keyResults = cached.getCached(false).getJSONArray(key)
                for (index in 0..(keyResults.length() - 1)) {
                    results.put(keyResults.getJSONObject(index))
                }
            }
            results
        }
        else -> JSONArray()
    }
}

private fun AddMissingMetro(item: JSONObject) {
    item.put("metro_promo", 1)
    item.put("metro_tile", "tiny")
}

private fun SortList(category: Int, list: JSONArray): JSONArray {
    val results = arrayListOf<JSONObject>()
    for (index in 0..(list.length() - 1)) {
        results.add(list.getJSONObject(index))
    }
    // Nearest first; both groups built below keep this order.
    if (results.size > 1) {
        results.sortBy { it.optDouble("distance", Double.MAX_VALUE) }
    }

    // Items without a type are dropped here. Types 17, 19 and 20 never reach this point, so
    // cmsItems holds only 15, 16 and 18.
    if (category == 8) {
        val cmsItems = arrayListOf<JSONObject>()
        val sorted = arrayListOf<JSONObject>()
        for (item in results) {
            if (item.has("type") && item.get("type") is Int) {
                val type = item.getInt("type")
                when (type) {
                    15,16,17,20 -> cmsItems.add(item)
                    18,19 -> cmsItems.add(item)
                    else -> sorted.add(item)
                }
            } else if (item.has("type") && item.get("type") is String) {
                val type = item.getString("type").toIntOrNull()
                when (type) {
                    15,16,17,20 -> cmsItems.add(item)
                    18,19 -> cmsItems.add(item)
                    else -> sorted.add(item)
                }
            }
        }
        results.clear()
        // Insert one CMS item after every four other items
        var rightSide = true
        var count = 0
        for (item in sorted) {
            results.add(item)
            if (rightSide) {
                rightSide = false
            } else {
                count += 1
                if (count == 2) {
                    if (cmsItems.size > 0) {
                        results.add(cmsItems.removeAt(0))
                    }
                    count = 0
                    rightSide = true
                } else {
                    rightSide = true
                }
            }
        }
        // CMS items beyond the interleaved slots are appended, still nearest first.
        if (cmsItems.size > 0) {
            results.addAll(cmsItems)
        }
    }

    val json = JSONArray()
    for (item in results) {
        json.put(item)
    }
    return json
}
