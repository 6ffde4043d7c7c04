/*
 * Shows listings on a Google map around a stored location, with markers grouped into clusters, a
 * bubble for the tapped marker, and a category filter popup. A background loop fetches listings in
 * pages of 2500, and each page is appended to the shared data list on the UI thread. A request
 * counter, currentRequest, lets pages from a loop that a newer fetch has replaced be dropped. Each
 * camera move, and the first fetched page, starts a pass that keeps the listings inside the
 * visible bounds on a background thread and hands the new cluster items back through a main-looper
 * Handler. Tapping a marker matches its id-type title to a listing to fill the bubble, whose
 * button opens the detail screen for that type; closing the filter refetches with the chosen
 * categories.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Collection.StartActivity;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.MapClusterItem;
import com.fg.iloveny.Model.MapClusterItemRenderer;
import com.fg.iloveny.Model.SquareImageView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.ClusterManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MapView needs the fragment's lifecycle calls forwarded to it, which onCreateView, onResume,
 * onPause and onDestroyView do. onStart and onStop mark the fragment in use and so start or halt
 * the fetch.
 */
public class MetroMapFragment extends Fragment implements OnMapReadyCallback {

    private GoogleMap map = null;
    private ClusterManager<MapClusterItem> clusterManager = null;
    /**
     * Marker icons for the normal and the selected state, created in onMapReady and swapped on the
     * tapped marker.
     */
    private BitmapDescriptor icon = null;
    private BitmapDescriptor iconActive = null;

    private FrameLayout infoWindow = null;
    private TextView infoTitle = null;
    private TextView infoSubtitle = null;
    private SquareImageView infoSquareImageView = null;
    private NumberFormat format = null;
    private MapView mapView = null;
    private ImageLoader imageLoader = null;
    private boolean fragmentInUse = false;

    /**
     * Starting camera zoom applied in onMapReady; the map is then limited to zoom 10 through 20.
     */
    private float mapZoom = 13.0f;

    /**
     * filterInProgress is true while a bounds pass runs. A call during it only sets filterQueued,
     * so any number of calls in that time yield a single extra pass when it ends.
     */
    private Boolean filterInProgress = false;
    private Boolean filterQueued = false;
    /**
     * Items currently handed to the cluster manager; markersForBounds swaps in an empty list and
     * the handler refills it with the new pass's items.
     */
    private ArrayList<MapClusterItem> clusterItems = new ArrayList<>();

    /**
     * regionId and categories form the query of each fetch; an empty categories list sends no
     * category[] parameter.
     */
    private int regionId = 0;
    private ArrayList<Integer> categories = new ArrayList<>();

    /**
     * done is set once the last page has been fetched or a fetch fails; currentRequest numbers the
     * fetch loops so stale pages can be told apart.
     */
    private Boolean done = false;
    private int currentRequest = 0;

    /**
     * Wraps one listing object from the webservice list; the code here reads id, type, name,
     * image, distance, latitude, longitude and collection from it.
     */
    private class DataItem {
        JSONObject data;
    }
    /**
     * All listings fetched so far; replaced by a new list in reInitialize unless done, and grown
     * only by DataRunnable on the UI thread.
     */
    private ArrayList<DataItem> data = new ArrayList<>();
    /**
     * The cluster item whose marker is shown as selected and whose listing fills the bubble; null
     * when nothing is selected.
     */
    private MapClusterItem current = null;
    private FrameLayout filterContent = null;
    private PopupWindow filterPopupWindow = null;
    /**
     * True once a category toggle has turned the close button into the GO button; reset each time
     * the filter opens.
     */
    private Boolean closeIsGo = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout v = (FrameLayout)inflater.inflate(R.layout.fragment_metro_map, container, false);
        MainActivity mainActivity = (MainActivity)getActivity();

        imageLoader = ImageLoader.getInstance();

        mapView = (MapView)v.findViewById(R.id.mapView);
        // The MapView must receive onCreate with the saved state before getMapAsync; onMapReady is
        // then called back with the map.
        mapView.onCreate(savedInstanceState);
        clusterItems = new ArrayList<>();
        mapView.getMapAsync(this);
        // Any failure of the maps initializer is ignored so the view still gets built.
        try{
            MapsInitializer.initialize(getActivity());
        }
        catch( Exception ex ){
            ;
        }

        // The bubble's button opens the detail screen of the selected listing.
        infoWindow = (FrameLayout)v.findViewById(R.id.metro_map_infowindow);
        Button btn = (Button)v.findViewById(R.id.metro_map_infowindow_button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { goToDetail();
            }
        });

        infoSquareImageView = (SquareImageView)v.findViewById(R.id.metro_map_infowindow_image);
        infoTitle = (TextView)v.findViewById(R.id.metro_map_infowindow_title);
        infoTitle.setTypeface(mainActivity.getHelveticaLtBold());
        infoSubtitle = (TextView)v.findViewById(R.id.metro_map_infowindow_subtitle);
        infoSubtitle.setTypeface(mainActivity.getHelveticaLtBold());
        // Distances are shown with up to two decimals and no grouping, so 1234.567 becomes
        // 1234.57.
        format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);

        final Button filterBtn = (Button)v.findViewById(R.id.metro_map_filter);
        filterBtn.setTypeface(mainActivity.getHelveticaLtBold());
        filterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showFilter(); }
        });

        // The metro item in the activity's action bar calls showMetroMap(true) on the activity.
        View bar = mainActivity.findViewById(R.id.action_bar_metro);
        bar.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity ma = (MainActivity)getActivity();
                ma.showMetroMap(true);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if( mapView != null ){
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if( mapView != null ){
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        // Destroying the MapView and dropping the reference lets onResume and onPause skip it once
        // the view is gone.
        if( mapView != null ){
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marking the fragment in use before reInitialize lets the fetch loop and DataRunnable
        // run. If done is still true from an earlier visit, the loaded data is kept and nothing is
        // refetched.
        fragmentInUse = true;
        reInitialize();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing fragmentInUse ends the fetch loop after its current page and makes DataRunnable
        // drop any batch still queued. The popup is dismissed here without the refetch that
        // hideFilter would start.
        fragmentInUse = false;
        if( filterPopupWindow != null ){
            filterPopupWindow.dismiss();
            filterContent = null;
            filterPopupWindow = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity mainActivity = (MainActivity)getActivity();
        // Configures the action bar for this screen; the screen view is reported only when a
        // network is available.
        mainActivity.actionBarSetTitleImage(R.drawable.action_bar_image_main);
        mainActivity.actionBarShowButtons(false,false,false,false,false);
        mainActivity.actionBarShowMenuBlack();
        mainActivity.actionBarShowMetro();
        mainActivity.actionBarBackground(R.color.white);
        mainActivity.actionBarShowDelimiter();

        if( mainActivity.checkForNetwork() ){
            mainActivity.sendScreenView("Home - Map", null, "Home - Map");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        MainActivity mainActivity = (MainActivity)getActivity();
        try{
            // Both icons are built from drawables before any marker can be tapped.
            icon = BitmapDescriptorFactory.fromResource( R.drawable.map_marker );
            iconActive = BitmapDescriptorFactory.fromResource( R.drawable.map_marker_dark );

            map.getUiSettings().setZoomControlsEnabled(false);
            try{
                // Without a location permission only the my-location layer is left out.
                map.setMyLocationEnabled(true);
            }
            catch( SecurityException ex ){
                Log.e("iloveny", "Exception: " + Log.getStackTraceString(ex));
            }
            // A stored coordinate that Double.valueOf cannot parse throws here, and the outer
            // catch logs it, leaving the listeners and the cluster manager unset.
            LatLng latLonMap = new LatLng( Double.valueOf(mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT")),
                    Double.valueOf(mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG")) );
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom( latLonMap, mapZoom );
            map.moveCamera(cameraUpdate);
            // Zoom limits keep the user between zoom 10 and 20.
            map.setMinZoomPreference(10.0f);
            map.setMaxZoomPreference(20.0f);

            // When the map is moved, check what markers to display
            map.setOnCameraMoveListener(new MarkersOnCameraMoveListener());

            // The cluster manager draws markers through MapClusterItemRenderer. As the camera-idle
            // listener it re-clusters after each move, and as the marker-click listener it passes
            // item clicks to the listener set below.
            clusterManager = new ClusterManager<MapClusterItem>(mainActivity, map);
            clusterManager.setRenderer(new MapClusterItemRenderer( mainActivity, map, clusterManager) );
            map.setOnCameraIdleListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);
            clusterManager.setOnClusterItemClickListener( new ClusterManager.OnClusterItemClickListener<MapClusterItem>() {
                @Override
                public boolean onClusterItemClick(MapClusterItem item) {
                    // Taps are ignored while a bounds pass runs, since the markers are about to be
                    // replaced; every branch returns true, consuming the tap.
                    if( filterInProgress ){ return true; }
                    MainActivity mainActivity = (MainActivity)getActivity();
                    if( mainActivity == null ){ return true; }
                    MapClusterItemRenderer renderer = (MapClusterItemRenderer)clusterManager.getRenderer();

                    // Set the previous marker, if it exists, to normal
                    if( current != null ){
                        current.isActive = false;
                        renderer.getMarker(current).setIcon(icon);
                    }

                    // Set the new marker to active and determine what to show in the bubble
                    current = item;
                    renderer.getMarker(current).setIcon(iconActive);
                    if( current != null ) {
                        current.isActive = true;

                        if( infoWindow != null ) {
                            // Titles have the form id-type, so for "42-event" split[0] is "42" and
                            // split[1] is "event"; the listing is found by a linear scan over a
                            // copy of data.
                            String[] split = current.getTitle().split("-");
                            ArrayList<DataItem> local = new ArrayList<>(data);
                            JSONObject itemObject = null;
                            for (int i = 0; i < local.size(); i++) {
                                DataItem dataItem = local.get(i);

                                try {
                                    if (dataItem.data.getString("id").equals(split[0]) &&
                                            dataItem.data.getString("type").equals(split[1])) {
                                        itemObject = dataItem.data;
                                        break;
                                    }
                                } catch (Exception ex) {
                                    Log.e("iloveny", "Exception: " + Log.getStackTraceString(ex));
                                }
                            }
                            if( itemObject != null ){
                                try{
                                    infoWindow.setVisibility(View.VISIBLE);

                                    // The collection value is kept in the bubble's tag, 0 when
                                    // absent, so goToDetail can pick the adventure screen.
                                    if( itemObject.has("collection") ){
                                        infoWindow.setTag(itemObject.getInt("collection"));
                                    }
                                    else{
                                        infoWindow.setTag(0);
                                    }

                                    // The placeholder stays hidden until the load completes. The
                                    // listener carries id and type so that a load finishing after
                                    // another marker is tapped does not overwrite the bubble.
                                    infoSquareImageView.setVisibility(View.INVISIBLE);
                                    infoSquareImageView.setImageResource( R.drawable.noimage_square );
                                    String imageUrl = itemObject.getString("image");
                                    if( imageUrl != null && imageUrl.isEmpty() == false ) {
                                        InfowindowImageLoadingListener listener = new InfowindowImageLoadingListener();
                                        listener.id = split[0];
                                        listener.type = split[1];
                                        listener.collection = itemObject.has("collection") ? itemObject.getInt("collection") : 0;
                                        imageLoader.loadImage(imageUrl, listener);
                                    }
                                    else{
                                        infoSquareImageView.setVisibility(View.VISIBLE);
                                    }

                                    infoTitle.setText( itemObject.getString("name") );
                                    // The distance string is formatted and any comma decimal
                                    // separator is turned into a dot, so 2.5 shown under a comma
                                    // locale as "2,5" becomes "2.5".
                                    float distance = Float.valueOf(itemObject.getString("distance"));
                                    infoSubtitle.setText(format.format(distance).replace(",",".") + " " + mainActivity.getString(R.string.Miles_Away));
                                }
                                catch( Exception ex ){
                                    Log.e("iloveny", "Exception: " + Log.getStackTraceString(ex));
                                }
                            }
                        }
                    }

                    return true;
                }
            });

            // The fetch is restarted now that the map exists, and a first pass shows markers for
            // any data already loaded.
            reInitialize();
            markersForBounds();
        }
        catch( Exception ex ){
            Log.e("iloveny", "Exception: " + Log.getStackTraceString(ex));
        }
    }

    /**
     * Starts a fetch 50 ms later. With done false, data is emptied first so the new fetch fills it
     * from page one; with done true, data is kept and the scheduled loop fetches nothing.
     */
    private void reInitialize(){
        if( done == false ){
            data = new ArrayList<>();
        }

        CoreActivity.scheduleOnce(new TimerTask() {
            @Override
            public void run() {
                // run() is called directly, so the loop executes on whatever thread runs this
                // TimerTask rather than on a new thread.
                InitializationThread initializationThread = new InitializationThread();
                initializationThread.run();
            }
        }, 50);
    }

    /**
     * Runs on the UI thread to append one fetched page to data. A page whose request number is no
     * longer current, or that arrives after onStop, is dropped.
     */
    private class DataRunnable implements Runnable {
        int localRequest = 0;
        ArrayList<DataItem> localData;

        @Override
        public void run() {
            MainActivity mainActivity = (MainActivity)getActivity();
            if( mainActivity == null ){ return; }

            if( fragmentInUse && localRequest == currentRequest ){
                if( localData != null ) {
                    data.addAll(localData);
                }
            }
        }
    }

    /**
     * Fetch loop: requests pages of the metro list until a short page, a response without a list,
     * or a lack of network sets done. Each non-empty page is posted to the UI thread.
     */
    private class InitializationThread extends Thread {
        @Override
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null) {
                    return;
                }

                // Each fetch loop with pages to fetch takes a new request number. Any later such
                // loop or hideFilter raises currentRequest, so this loop stops after its current
                // page and its pending batches are dropped in DataRunnable. With done set nothing
                // is fetched and no number is taken, so the batch of the loop that has just
                // finished is not dropped on its way to the UI thread.
                if( done == false ){
                    currentRequest++;
                }
                int localRequest = currentRequest;
                Integer page = 1;
                Integer perPage = 2500;
                Boolean firstRun = true;
                // The loop also stops once the fragment is stopped or its request number has been
                // replaced.
                while (done == false && fragmentInUse && localRequest == currentRequest ) {
                    if (mainActivity.checkForNetwork()) {
                        // For regionId 0 and categories 3 and 7, the path is
                        // metro?regionid=0&page=1&perpage=2500, then the stored lat and long, then
                        // &collection=1&category[]=3&category[]=7.
                        String s = "metro?regionid=" + regionId + "&page=" + page + "&perpage=" + perPage;
                        s += "&lat=" + mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT") + "&long=" + mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG");
                        s += "&collection=1";
                        Iterator<Integer> iterator = categories.iterator();
                        while (iterator.hasNext()) {
                            Integer category = iterator.next();
                            s += "&category[]=" + category;
                        }

                        JSONObject jsonObject = mainActivity.performRequestToWebserviceOnThread(s, true);
                        if (jsonObject != null && jsonObject.has("list")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            ArrayList<DataItem> localData = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                DataItem dataItem = new DataItem();
                                dataItem.data = jsonArray.getJSONObject(i);
                                localData.add(dataItem);
                            }
                            // Empty pages are not posted.
                            if( localData.size() > 0 ) {
                                DataRunnable dataRunnable = new DataRunnable();
                                dataRunnable.localRequest = localRequest;
                                dataRunnable.localData = localData;
                                mainActivity.runOnUiThread(dataRunnable);
                            }
                            // A page of fewer than 2500 entries, for example 1200, is the last
                            // one; a full page of 2500 leads to a request for the next page. done
                            // is only set while this loop is still current, so a replaced loop
                            // cannot mark the new fetch done.
                            if (jsonArray.length() < perPage && localRequest == currentRequest) {
                                done = true;
                            }
                        } else if (localRequest == currentRequest) {
                            done = true;
                        }
                    } else if (localRequest == currentRequest) {
                        done = true;
                    }
                    page++;

                    // After the first page, the markers pass is posted behind that page's
                    // DataRunnable, so on the UI thread data already holds the page when
                    // markersForBounds copies it.
                    if( firstRun == true ){
                        firstRun = false;
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markersForBounds();
                            }
                        });
                    }
                }
            }
            catch( Exception ex ){
                Log.e("iloveny", "Exception: " + Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * One bounds pass: filters a snapshot of data to the visible region off the UI thread, then
     * swaps the cluster items on the main looper.
     */
    private class MarkersForBoundsThread extends Thread {
        LatLngBounds bounds;
        ArrayList<DataItem> localData;
        ArrayList<MapClusterItem> localClusterItems;

        MarkersForBoundsThread(){
        }

        private class Task {
            ArrayList<MapClusterItem> newClusterItems = null;
        }

        /**
         * Bound to the main looper, so the cluster manager is only changed on the UI thread. It
         * replaces all items, re-clusters, ends the pass, and runs one more pass if a call was
         * queued meanwhile.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if( map != null ){
                    final Task task = (Task)msg.obj;

                    // clearItems before addItems makes each pass a full replacement, and cluster()
                    // is what carries the change to the markers.
                    clusterManager.clearItems();
                    if( task.newClusterItems != null ){
                        clusterManager.addItems(task.newClusterItems);
                        clusterItems.addAll(task.newClusterItems);
                    }
                    clusterManager.cluster();

                    filterInProgress = false;
                    if( filterQueued == true ){
                        filterQueued = false;
                        markersForBounds();
                    }
                }
            }
        };

        @Override
        public void run() {
            super.run();
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                MainActivity mainActivity = (MainActivity) getActivity();
                if( mainActivity == null ){
                    // The early exit clears filterInProgress so later calls can start a pass
                    // again.
                    filterInProgress = false;
                    return;
                }

                // Create cluster items
                ArrayList<MapClusterItem> newClusterItems = new ArrayList<>();
                for (int i = 0; i < localData.size(); i++) {
                    DataItem dataItem = localData.get(i);
                    LatLng loc;
                    // Listings without a parsable latitude or longitude are skipped.
                    try{
                        loc = new LatLng( Double.valueOf(dataItem.data.getString("latitude")), Double.valueOf(dataItem.data.getString("longitude")) );
                    }
                    catch( Exception ex ){ continue; }
                    // A listing is kept only when it lies strictly inside the bounds. With
                    // southwest 40.70,-74.02 and northeast 40.80,-73.90, a point at 40.75,-73.95
                    // gives differences 0.05, -0.05, 0.07 and -0.05 and passes, while a point on
                    // an edge does not.
                    double swLatDiff = loc.latitude - bounds.southwest.latitude;
                    double neLatDiff = loc.latitude - bounds.northeast.latitude;
                    double swLonDiff = loc.longitude - bounds.southwest.longitude;
                    double neLonDiff = loc.longitude - bounds.northeast.longitude;
                    if( swLatDiff > 0.000000000000000001 && neLatDiff < 0.000000000000000001 &&
                            swLonDiff > 0.000000000000000001 && neLonDiff < 0.000000000000000001 ) {
                        // The title is built as id-type, the form that the click listener and
                        // goToDetail split back apart.
                        newClusterItems.add(new MapClusterItem(Double.valueOf(dataItem.data.getString("latitude")), Double.valueOf(dataItem.data.getString("longitude")), dataItem.data.getString("id") + "-" + dataItem.data.getString("type"), null));
                    }
                }

                Message message = new Message();
                Task task = new Task();
                task.newClusterItems = newClusterItems;
                message.obj = task;
                uiHandler.sendMessage(message);
            }
            catch( Exception ex ){
                Log.e("iloveny", "Exception: " + Log.getStackTraceString(ex));
                filterInProgress = false;
            }
        }
    }

    /**
     * Starts a bounds pass on the UI thread, called from camera moves, the first fetched page,
     * onMapReady and the handler's queued rerun. It clears the selection and hides the bubble
     * first, since the markers are about to be rebuilt.
     */
    private void markersForBounds(){
        if( filterInProgress == true ){
            filterQueued = true;
            return;
        }
        filterInProgress = true;

        if( current != null ){
            current.isActive = false;
        }
        current = null;
        if( infoWindow != null ){ infoWindow.setVisibility(View.GONE); }

        // There is nothing to do without data, a map or a cluster manager; the flag is cleared so
        // a later call can proceed.
        if( data.size() <= 0 || map == null || clusterManager == null ){
            filterInProgress = false;
            return;
        }

        try {
            VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
            LatLngBounds bounds = visibleRegion.latLngBounds;
            // The thread gets a copy of data and the bounds as read now, so pages appended by
            // DataRunnable during the pass do not reach it.
            ArrayList<DataItem> local = new ArrayList<>(data);
            ArrayList<MapClusterItem> localClusterItems = clusterItems;
            clusterItems = new ArrayList<>();

            MarkersForBoundsThread markersForBoundsThread = new MarkersForBoundsThread();
            markersForBoundsThread.bounds = bounds;
            markersForBoundsThread.localData = local;
            markersForBoundsThread.localClusterItems = localClusterItems;
            markersForBoundsThread.start();
        }
        catch( Exception ex ){
            Log.e("iloveny", "Exception: " + Log.getStackTraceString(ex));
        }
    }

    /**
     * Every camera movement starts or queues a pass, so the markers follow the visible region
     * while the user pans.
     */
    private class MarkersOnCameraMoveListener implements GoogleMap.OnCameraMoveListener {
        @Override
        public void onCameraMove() {
            markersForBounds();
        }
    }

    /**
     * Receives image loads for the bubble; only completion is handled.
     */
    private class InfowindowImageLoadingListener implements ImageLoadingListener {
        String id;
        String type;
        int collection;

        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete( String s, View view, Bitmap bitmap) {
            // The image view is made visible whatever the result, showing either the loaded bitmap
            // or the placeholder set on tap.
            if( infoSquareImageView != null ){
                infoSquareImageView.setVisibility(View.VISIBLE);
            }
            // The bitmap is shown only if the bubble still belongs to the listing that requested
            // it, compared by its id-type title.
            if( bitmap != null && current != null && infoWindow != null &&
                    (id + "-" + type).equals(current.getTitle()) ){
                infoSquareImageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    }

    /**
     * Ties a filter button to its bullet image and category id; it is stored as the button's tag.
     */
    private class FilterItem{
        ImageView imageView;
        int category;
    }

    /**
     * Opens the category filter as a full-screen popup that fades in over 500 ms. Each option is a
     * pair of category id and label, and ids already in categories get the active bullet and a
     * Selected description.
     */
    private void showFilter(){
        final MainActivity mainActivity = (MainActivity)getActivity();
        if( mainActivity == null || mainActivity.activityShouldDestroy == true ){ return; }
        final LayoutInflater layoutInflater = mainActivity.getLayoutInflater();

        closeIsGo = false;
        filterContent = (FrameLayout)layoutInflater.inflate(R.layout.metro_map_filter_popup, null);
        // The popup starts fully transparent, and the animator below brings its alpha to 1.
        filterPopupWindow = new PopupWindow(filterContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        filterPopupWindow.showAtLocation(mainActivity.getContainer(), Gravity.CENTER, 0, 0);
        filterContent.setAlpha(0.0f);

        TextView titleq = (TextView)filterContent.findViewById(R.id.metro_map_filter_popup_headline);
        titleq.setTypeface(mainActivity.getHelveticaLtBold());

        final LinearLayout listLayout = (LinearLayout)filterContent.findViewById(R.id.metro_map_filter_popup_list);
        for (String[] option : mainActivity.getCategoriesAsOptions() ) {
            View listItemView = layoutInflater.inflate(R.layout.listing_filter_popup_list_item, listLayout, false);
            Button listItemButton = (Button) listItemView.findViewById(R.id.listing_filter_popup_list_item_button);
            listItemButton.setTypeface(mainActivity.getArcherSSmBook());
            listItemButton.setText(option[1]);
            ImageView listItemBullet = (ImageView) listItemView.findViewById(R.id.listing_filter_popup_list_item_image);
            FilterItem filterItem = new FilterItem();
            filterItem.imageView = listItemBullet;
            filterItem.category = Integer.valueOf(option[0]);
            listItemButton.setTag(filterItem);
            listItemButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Button btn = (Button)v;
                    filterItemSelected(btn);
                }
            });
            if( categories.contains( Integer.valueOf(option[0]) ) ){
                listItemBullet.setImageResource(R.drawable.metro_subcategory_item_active);
                listItemButton.setContentDescription(listItemButton.getText() + ", " + mainActivity.getString(R.string.Selected));
            }
            else{
                listItemButton.setContentDescription(listItemButton.getText() + ", " + mainActivity.getString(R.string.Not_selected));
            }
            listLayout.addView(listItemView);
        }

        final Button closeBtn = (Button)filterContent.findViewById(R.id.metro_map_filter_popup_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideFilter();
            }
        });

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterContent, "alpha", 1.0f);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    /**
     * Fades the popup out over 500 ms; when the fade ends and the popup still exists, it is
     * dismissed and the fetch restarts with the current categories.
     */
    private void hideFilter(){
        final MainActivity mainActivity = (MainActivity)getActivity();
        if( mainActivity == null || mainActivity.activityShouldDestroy == true ){ return; }

        if( filterContent != null ) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterContent, "alpha", 0.0f);
            objectAnimator.setDuration(500);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity == null || mainActivity.activityShouldDestroy == true) {
                        return;
                    }

                    // If onStop has already dismissed the popup, filterPopupWindow is null and no
                    // refetch happens.
                    if (filterPopupWindow != null) {
                        filterContent = null;
                        filterPopupWindow.dismiss();
                        filterPopupWindow = null;

                        // Raising currentRequest ends any running loop and drops its pending
                        // pages, and resetting done lets reInitialize empty data and fetch from
                        // page one.
                        currentRequest++;
                        done = false;
                        reInitialize();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            objectAnimator.start();
        }
    }

    /**
     * Toggles the tapped category in categories and updates its bullet and description; the fetch
     * itself waits until the popup is closed.
     */
    private void filterItemSelected(Button btn){
        final MainActivity mainActivity = (MainActivity)getActivity();
        if( mainActivity == null || mainActivity.activityShouldDestroy == true ){ return; }
        if( filterContent == null || categories == null ){ return; }

        FilterItem filterItem = (FilterItem)btn.getTag();
        if( categories.contains( filterItem.category ) ){
            // Removal goes by the index found with indexOf, because passing the int category to
            // remove would treat it as a position.
            int idx = categories.indexOf( filterItem.category );
            categories.remove(idx);
            filterItem.imageView.setImageResource(R.drawable.metro_subcategory_item);
            btn.setContentDescription(btn.getText() + ", " + mainActivity.getString(R.string.Not_selected));
        }
        else{
            categories.add( filterItem.category );
            filterItem.imageView.setImageResource(R.drawable.metro_subcategory_item_active);
            btn.setContentDescription(btn.getText() + ", " + mainActivity.getString(R.string.Selected));
        }

        // The first toggle after opening turns the close button into a larger GO button, once per
        // popup.
        if( closeIsGo == false ) {
            Button closeBtn = (Button) filterContent.findViewById(R.id.metro_map_filter_popup_close);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) closeBtn.getLayoutParams();
            layoutParams.width = (int) mainActivity.getResources().getDimension(R.dimen.metro_region_popup_close_go);
            layoutParams.height = (int) mainActivity.getResources().getDimension(R.dimen.metro_region_popup_close_go);
            closeBtn.setLayoutParams(layoutParams);
            closeBtn.setText("GO");
            closeBtn.setContentDescription("GO");
            closeBtn.setBackgroundResource(R.drawable.metro_region_popup_close_go_selector);
            closeIsGo = true;
        }
    }

    /**
     * Opens the detail screen for the selected listing. The type part of its id-type title picks
     * the activity and the listing type extra, and the id part becomes the listing id extra.
     */
    private void goToDetail(){
        MainActivity mainActivity = (MainActivity)getActivity();
        if( mainActivity == null || mainActivity.activityShouldDestroy == true ){ return; }
        if( current == null ){ return; }
        String[] split = current.getTitle().split("-");
        Intent intent = null;
        String type = split[1];
        switch (type) {
            case "attraction": {
                intent = new Intent(mainActivity, ListingsDetailActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 2);
                break;
            }
            case "event": {
                intent = new Intent(mainActivity, ListingsDetailActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 3);
                break;
            }
            case "adventure": {
                // Adventures with collection 1 in the bubble's tag open StartActivity; any other
                // value opens AdventureV2Activity.
                if( ((Integer)infoWindow.getTag()).intValue() == 1 ) {
                    intent = new Intent(mainActivity, StartActivity.class);
                    intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 11);
                }
                else{
                    intent = new Intent(mainActivity, AdventureV2Activity.class);
                    intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 1);
                }
                break;
            }
            case "restaurant": {
                intent = new Intent(mainActivity, ListingsDetailActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 4);
                break;
            }
            case "accomodation": {
                intent = new Intent(mainActivity, ListingsDetailActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 5);
                break;
            }
            case "pthistory": {
                intent = new Intent(mainActivity, ListingsDetailActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 9);
                break;
            }
            case "tasteny": {
                intent = new Intent(mainActivity, ListingsDetailActivity.class);
                intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 10);
                break;
            }
        }

        // Types not listed above leave intent null and nothing opens. For "42-event",
        // ListingsDetailActivity opens with listing type 3 and listing id 42.
        if( intent != null ) {
            intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", Integer.valueOf(split[0]));
            mainActivity.startActivity(intent);
        }
    }
}
