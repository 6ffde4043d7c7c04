/*
 * Stand-in for the device geocoder's backend (a Google service that no machine here has, so
 * Robolectric's Geocoder answers nothing): a Robolectric shadow of android.location.Geocoder,
 * registered for the start and every test in robolectric.properties, that asks the Geocoding API
 * of the stand-in web service (setting iloveny.googleapis.url) for the points of an address and
 * for the addresses of a point.
 */
package device;

import android.location.Address;
import android.location.Geocoder;

import com.fg.iloveny.Model.NetworkedActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers the Geocoder's lookups of a place name and of a point by asking the Geocoding API at
 * NetworkedActivity.GoogleApisUrl(), throwing IOException when no answer comes, and turning at
 * most maxResults results into Address objects.
 */
@Implements(Geocoder.class)
public class StandInGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws Exception {
        return addresses("address=" + URLEncoder.encode(name, "UTF-8"), maxResults);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws Exception {
        // Latitude and longitude go to the service unchecked here, unlike Android's Geocoder,
        // which throws IllegalArgumentException outside -90..90 and -180..180.
        return addresses("latlng=" + latitude + "," + longitude, maxResults);
    }

    private static List<Address> addresses(String query, int maxResults) throws Exception {
        JSONObject answer = NetworkedActivity.PerformRequestToWebserviceOnThread(NetworkedActivity.GoogleApisUrl() + "maps/api/geocode/json?" + query, false);
        if (answer == null) {
            throw new IOException("the geocoder's backend did not answer");
        }
        List<Address> addresses = new ArrayList<>();
        JSONArray results = answer.getJSONArray("results");
        for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
            JSONObject result = results.getJSONObject(i);
            Address address = new Address(Locale.US);
            address.setAddressLine(0, result.getString("formatted_address"));
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            address.setLatitude(location.getDouble("lat"));
            address.setLongitude(location.getDouble("lng"));
            JSONArray components = result.optJSONArray("address_components");
            for (int c = 0; components != null && c < components.length(); c++) {
                String name = components.getJSONObject(c).getString("long_name");
                switch (components.getJSONObject(c).getJSONArray("types").getString(0)) {
                    case "locality":
                        address.setLocality(name);
                        break;
                    case "administrative_area_level_2":
                        address.setSubAdminArea(name);
                        break;
                    case "administrative_area_level_1":
                        address.setAdminArea(name);
                        break;
                    case "postal_code":
                        address.setPostalCode(name);
                        break;
                }
            }
            addresses.add(address);
        }
        return addresses;
    }
}
