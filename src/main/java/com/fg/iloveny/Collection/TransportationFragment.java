/*
 * Shows a map route and step-by-step directions for a trip between a start point and an end point
 * read from this.data, plus a second tab with info text. Setup needs two independent events: the
 * map becoming ready (onMapReady) and the views being bound (onActivityCreated). Whichever of the
 * two finishes second calls initialize, and a flag limits it to one run. initialize requests
 * directions with this fragment as the callback. directionsDataLoaded either buffers the response
 * until a map exists or draws markers, a dashed route line and one text row per step, and
 * ToggleText switches between the two tabs.
 */
package com.fg.iloveny.Collection;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the directions callback for the request made in initialize, and as the map-ready
 * callback registered through getMapAsync.
 */
public class TransportationFragment extends BaseFragment implements IDirectionsCallback {

    /* Fields */
    private boolean initialized = false;
    /**
     * Holds a directions response that arrived before the map was ready; onMapReady replays it,
     * and directionsDataLoaded clears it once it can draw.
     */
    private JSONObject directions = null;

    /**
     * The views from here down stay null until onActivityCreated binds them; ToggleText and
     * directionsDataLoaded check for null before using them.
     */
    private Button    directionsButton;
    private ImageView directionsArrow;
    private Button    infoButton;
    private ImageView infoArrow;

    private TextView directionsTitle;
    private LinearLayout directionsContainer;

    private TextView infoText;

    /* Lifecycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.rootLayout = (LinearLayout)inflater.inflate(R.layout.fragment_collection_transportation, container, false);

        this.mapView = (MapView)this.rootLayout.findViewById(R.id.mapView);
        // The MapView must receive onCreate with the saved state before the map is requested,
        // otherwise it will not start up.
        this.mapView.onCreate(savedInstanceState);
        // Registers this fragment so onMapReady is called once the map is available, possibly
        // after onActivityCreated.
        this.mapView.getMapAsync(this);

        return this.rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CoreActivity activity = (CoreActivity)this.getActivity();

        if (activity != null) {
            // Starts the inherited MapViewRunnable on its own thread.
            Thread initializeThread = new Thread(new BaseFragment.MapViewRunnable());
            initializeThread.start();

            // A single listener serves both tab buttons and tells them apart by comparing the
            // clicked view.
            ToggleText toggleListener = new ToggleText();

            this.directionsButton       = (Button)this.rootLayout.findViewById(R.id.collection_transportation_directions);
            this.directionsArrow        = (ImageView)this.rootLayout.findViewById(R.id.collection_transportation_directions_arrow);
            this.infoButton             = (Button)this.rootLayout.findViewById(R.id.collection_transportation_info);
            this.infoArrow              = (ImageView)this.rootLayout.findViewById(R.id.collection_transportation_info_arrow);
            this.directionsButton.setTypeface(activity.getHelveticaLtBold());
            this.directionsButton.setOnClickListener(toggleListener);
            this.infoButton.setTypeface(activity.getHelveticaLtBold());
            this.infoButton.setOnClickListener(toggleListener);

            this.directionsTitle        = (TextView)this.rootLayout.findViewById(R.id.collection_transportation_directions_title);
            this.directionsTitle.setTypeface(activity.getHelveticaLtBold());
            this.directionsContainer    = (LinearLayout)this.rootLayout.findViewById(R.id.collection_transportation_directions_container);

            this.infoText               = (TextView)this.rootLayout.findViewById(R.id.collection_transportation_info_text);
            this.infoText.setTypeface(activity.getHelveticaLtRoman());

            // If the map is already ready, set up now; otherwise onMapReady calls initialize
            // later, once it sees infoText is bound.
            if (this.map != null) { this.initialize(); }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        CoreActivity activity = (CoreActivity)this.getActivity();

        // The start point is resolved the same way as in initialize. When both coordinates are
        // strings, an empty one falls back to the saved location in preferences, so "" becomes the
        // stored value and "40.7" becomes 40.7. Numeric values are read directly. Any parse or
        // JSON failure skips the camera setup and is logged.
        try {
            double startLatitude;
            double startLongitude;
            if (this.data.get("startlatitude") instanceof String && this.data.get("startlongitude") instanceof String) {
                String lat  = this.data.getString("startlatitude");
                String llong = this.data.getString("startlongitude");
                if ( lat.isEmpty() || llong.isEmpty()) {
                    startLatitude = Double.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT"));
                    startLongitude = Double.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG"));
                } else {
                    startLatitude = Double.valueOf(lat);
                    startLongitude = Double.valueOf(llong);
                }
            } else {
                startLatitude = this.data.getDouble("startlatitude");
                startLongitude = this.data.getDouble("startlongitude");
            }

            this.map.getUiSettings().setZoomControlsEnabled(false);
            this.map.setMyLocationEnabled(true);
            // Centres the camera on the start point at zoom 13.8, which lies inside the 10 to 20
            // limits set just below.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLatitude, startLongitude), 13.8f));
            this.map.setMinZoomPreference(10.0f);
            this.map.setMaxZoomPreference(20.0f);

            // Draws a response that came in before the map existed; directionsDataLoaded clears
            // the buffer before drawing.
            if (this.directions != null) { this.directionsDataLoaded(this.directions); }
        } catch (Exception e) { Log.e("iloveny", "Exception: " + Log.getStackTraceString(e)); }

        // infoText is non-null only after onActivityCreated has bound the views, so this runs
        // setup when the map is the second of the two events.
        if (this.map != null && this.infoText != null) { this.initialize(); }
    }

    /**
     * Runs at most once: it requests directions, then fills the title and info text.
     */
    private void initialize() {
        // Both onActivityCreated and onMapReady may reach this method, so the flag stops a second
        // directions request.
        if (this.initialized) { return; }

        final CoreActivity activity = (CoreActivity)this.getActivity();

        if (activity != null) {
            // Without an activity no request is made, but the text setup below still runs.
            try {
                double startLatitude;
                double startLongitude;
                if (this.data.get("startlatitude") instanceof String && this.data.get("startlongitude") instanceof String) {
                    String lat  = this.data.getString("startlatitude");
                    String llong = this.data.getString("startlongitude");
                    if ( lat.isEmpty() || llong.isEmpty()) {
                        startLatitude = Double.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT"));
                        startLongitude = Double.valueOf(activity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG"));
                    } else {
                        startLatitude = Double.valueOf(lat);
                        startLongitude = Double.valueOf(llong);
                    }
                } else {
                    startLatitude = this.data.getDouble("startlatitude");
                    startLongitude = this.data.getDouble("startlongitude");
                }

                double endLatitude   = this.data.getDouble("endlatitude");
                double endLongitude  = this.data.getDouble("endlongitude");

                // The response comes back through directionsDataLoaded on this fragment.
                DetailActivity.directions(new LatLng(startLatitude, startLongitude), new LatLng(endLatitude, endLongitude), activity, this);
            } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); }
        }

        try {
            String title = this.data.getString("title");
            this.directionsTitle.setText(title);

            String info = this.data.getString("info");
            this.infoText.setText(info);

            // When the info text is empty, the tab container is hidden. INVISIBLE keeps its layout
            // space, unlike GONE.
            if (this.infoText.getText().toString().isEmpty()) {
                this.rootLayout.findViewById(R.id.collection_transportation_container).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); }

        // Set even if the steps above threw, so a failed setup is not retried.
        this.initialized = true;
    }

    /* IDirectionsCallback */
    @Override
    public void directionsDataLoaded(JSONObject data) {
        CoreActivity activity = (CoreActivity)this.getActivity();

        // With no map yet, the response is only stored; onMapReady passes it back in.
        if (this.map == null) {
            this.directions = data;
        } else {
            this.directions = null;

            // Without a context, data or a bound container, nothing can be drawn, and the buffer
            // was already cleared.
            if (activity == null || data == null || this.directionsContainer == null) { return; }
            try {
                String status;
                // Only the first route and its first leg are used. A missing key throws inside
                // org.json and is caught below, so drawing stops at that point, and anything
                // already added stays.
                if ((status = data.getString("status")) != null && status.equals("OK")) {
                    JSONArray routes;
                    if ((routes = data.getJSONArray("routes")) != null && routes.length() > 0) {
                        JSONObject route = routes.getJSONObject(0);
                        JSONArray legs;
                        if ((legs = route.getJSONArray("legs")) != null && legs.length() > 0) {
                            JSONObject leg = legs.getJSONObject(0);
                            JSONObject start_location = leg.getJSONObject("start_location"); // is a lat-lng object
                            JSONObject end_location = leg.getJSONObject("end_location"); // is a lat-lng object

                            if (this.map != null) {
                                // The start marker's anchor is moved to 0.6 by 0.6 of the icon;
                                // the end marker keeps the default anchor.
                                BitmapDescriptor startIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start);
                                this.map.addMarker(new MarkerOptions()
                                        .position(new LatLng(start_location.getDouble("lat"), start_location.getDouble("lng")))
                                        .icon(startIcon)
                                        .anchor(0.6f, 0.6f));

                                BitmapDescriptor endIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_active);
                                this.map.addMarker(new MarkerOptions()
                                        .position(new LatLng(end_location.getDouble("lat"), end_location.getDouble("lng")))
                                        .icon(endIcon));
                            }

                            JSONObject overview_polyline = route.getJSONObject("overview_polyline");
                            if (this.map != null) {
                                // The encoded overview_polyline points are decoded into
                                // coordinates with PolyUtil. The line gets its pattern of 30 px
                                // dashes and 10 px gaps after it has been added, through the
                                // returned Polyline.
                                this.map.addPolyline(new PolylineOptions()
                                        .addAll(PolyUtil.decode(overview_polyline.getString("points")))
                                        .width(this.getResources().getDimension(R.dimen.map_polyline_width))
                                        .color(this.getResources().getColor(R.color.map_polyline_color)))
                                        .setPattern(Arrays.asList(new PatternItem[]{
                                                new Dash(30), new Gap(10)}));
                            }

                            JSONArray steps = leg.getJSONArray("steps");
                            // One set of layout params is shared by every step row and another by
                            // every divider; both use horizontal margins and a bottom margin.
                            LinearLayout.LayoutParams linearLayoutDefaultParamsStep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearLayoutDefaultParamsStep.setMargins((int)this.getResources().getDimension(R.dimen.activity_horizontal_margin), 0,
                                    (int)this.getResources().getDimension(R.dimen.activity_horizontal_margin), (int)this.getResources().getDimension(R.dimen.activity_vertical_margin));

                            LinearLayout.LayoutParams linearLayoutDefaultParamsDelimiter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) this.getResources().getDimension(R.dimen.default_delimiter_height));
                            linearLayoutDefaultParamsDelimiter.setMargins((int)this.getResources().getDimension(R.dimen.activity_horizontal_margin), 0,
                                    (int)this.getResources().getDimension(R.dimen.activity_horizontal_margin), (int)this.getResources().getDimension(R.dimen.activity_vertical_margin));

                            int lineHeight      = (int)this.getResources().getDimension(R.dimen.default_line_height_extra);
                            // getDimension returns pixels, which is why setTextSize below uses
                            // COMPLEX_UNIT_PX.
                            int textSize        = (int)this.getResources().getDimension(R.dimen.default_text_helvetica);
                            int textColor       = this.getResources().getColor(R.color.collection_grey_36);
                            int delimiterColor  = this.getResources().getColor(R.color.collection_grey_cc);

                            for (int i = 0; i < steps.length(); i++) {
                                JSONObject step = steps.getJSONObject(i);

                                // A divider is added before every step except the first, so n
                                // steps give n-1 dividers. For example, three steps give text,
                                // line, text, line, text.
                                if (i != 0) {
                                    View delimiterView = new View(activity);
                                    delimiterView.setLayoutParams(linearLayoutDefaultParamsDelimiter);
                                    delimiterView.setBackgroundColor(delimiterColor);

                                    this.directionsContainer.addView(delimiterView);
                                }

                                TextView stepTextView = new TextView((activity));
                                stepTextView.setLayoutParams(linearLayoutDefaultParamsStep);
                                // Step instructions contain HTML markup, which fromHtml renders as
                                // styled text.
                                stepTextView.setText(Html.fromHtml(step.getString("html_instructions")));
                                stepTextView.setTextColor(textColor);
                                stepTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                // Adds lineHeight pixels of extra spacing with a multiplier of 1,
                                // so line height grows by a fixed amount.
                                stepTextView.setLineSpacing(lineHeight, 1f);
                                stepTextView.setTypeface(activity.getHelveticaLtRoman());

                                this.directionsContainer.addView(stepTextView);
                            }
                        }
                    }
                }
            } catch (Exception e) { Log.e("iloveny", Log.getStackTraceString(e)); }
        }
    }

    /* Internal Classes */
    private class ToggleText implements View.OnClickListener {
        /**
         * Switches between the directions tab and the info tab. The selected button is disabled so
         * it cannot be pressed again, and its arrow is shown.
         */
        @Override
        public void onClick(View view) {
            // Clicks before onActivityCreated has bound every view are ignored.
            if (directionsButton == null || directionsArrow == null || infoButton == null || infoArrow == null || directionsTitle == null || directionsContainer == null || infoText == null) { return; }

            if (view == directionsButton) {
                directionsButton.setEnabled(false);
                directionsArrow.setVisibility(View.VISIBLE);
                infoButton.setEnabled(true);
                infoArrow.setVisibility(View.INVISIBLE);

                directionsTitle.setVisibility(View.VISIBLE);
                directionsContainer.setVisibility(View.VISIBLE);

                // GONE on the hidden tab frees its space so the visible tab fills the area.
                infoText.setVisibility(View.GONE);
            } else if (view == infoButton) {
                directionsButton.setEnabled(true);
                directionsArrow.setVisibility(View.INVISIBLE);
                infoButton.setEnabled(false);
                infoArrow.setVisibility(View.VISIBLE);

                // The directions title and the step list are hidden together, so only the info
                // text remains.
                directionsTitle.setVisibility(View.GONE);
                directionsContainer.setVisibility(View.GONE);

                infoText.setVisibility(View.VISIBLE);
            }
        }
    }
}
