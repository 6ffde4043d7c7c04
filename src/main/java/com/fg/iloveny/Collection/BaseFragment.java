/*
 * Shared base for fragments that can show an image gallery, a small static map and a tips strip.
 * Subclasses inflate a layout into rootLayout in their own onCreateView, then call initGallery,
 * initMap or initTips; each of these returns early while rootLayout is null. For the map, initMap
 * passes the position to onMapReady through initMapPosition and has MapViewRunnable size the
 * MapView once it has a width. The fragment's resume, pause and destroy-view calls are forwarded
 * to the MapView. The data JSON is saved as a string and reparsed when the fragment is recreated.
 */
package com.fg.iloveny.Collection;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.GalleryScrollView;
import com.fg.iloveny.Model.TipsScrollView;
import com.fg.iloveny.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements OnMapReadyCallback {
    protected LinearLayout rootLayout;
    protected GalleryScrollView galleryScrollView;
    protected View galleryDummy;
    protected ImageView galleryGradient;
    protected LinearLayout galleryTitleContainer;
    protected TextView galleryTitle;
    protected boolean galleryHasImages = false;

    protected MapView mapView;

    /**
     * Position waiting for the map to become ready. initMap sets it, and onMapReady clears it
     * after placing the marker.
     */
    private LatLng initMapPosition = null;
    protected GoogleMap map;

    /**
     * JSON payload for the fragment; it is serialized into the saved state under "data" and parsed
     * again in onCreateView.
     */
    public JSONObject data;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (data != null) {
            try {
                outState.putString("data", data.toString());

            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restores the string written by onSaveInstanceState. A parse failure is logged and leaves
        // data unchanged.
        if (savedInstanceState != null && savedInstanceState.containsKey("data")) {
            try {
                data = new JSONObject(savedInstanceState.getString("data"));

            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }


        /*
         * can't create the layout here since some fragments have no UI
         */
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();

        // MapView needs the host's lifecycle calls forwarded to it. The null check covers
        // fragments that never called initMap and views that were already destroyed.
        if (mapView != null) {
            mapView.onResume();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }


    @Override
    public void onDestroyView() {
        // The MapView is destroyed before the superclass tears down the view. Clearing the field
        // makes later onResume or onPause calls skip it.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        super.onDestroyView();
    }


    /**
     * Looks up the gallery views in rootLayout and sets the title in the bold font. A non-empty
     * image array is handed to the GalleryScrollView together with its navigation bar.
     * updateGalleryVisibility then picks between the image look and the plain-title look. A null
     * or empty array leaves galleryHasImages false.
     */
    protected void initGallery (CoreActivity coreActivity, String galleryTitleTxt, JSONObject[] galleryDataArray) {
        if (rootLayout == null) {
            return;
        }

        if (coreActivity == null) {
            return;
        }


        galleryGradient = (ImageView) rootLayout.findViewById(R.id.gallery_title_gradient);
        galleryTitleContainer = (LinearLayout) rootLayout.findViewById(R.id.gallery_title_container);
        galleryDummy = rootLayout.findViewById(R.id.gallery_dummy);
        galleryTitle = (TextView) rootLayout.findViewById(R.id.gallery_title);
        galleryScrollView = (GalleryScrollView) rootLayout.findViewById(R.id.gallery_scrollview);


        if (galleryTitleTxt != null) {
            galleryTitle.setText(galleryTitleTxt);
            galleryTitle.setTypeface(coreActivity.getHelveticaLtBold());
        }


        // set up gallery
        if (galleryDataArray != null && galleryDataArray.length > 0) {
            galleryScrollView.initGallery(galleryDataArray, (LinearLayout) rootLayout.findViewById(R.id.gallery_navigation), 0);
            galleryHasImages = true;
        }


        updateGalleryVisibility();
    }


    /**
     * Switches between two looks. With images, the scroll view and gradient show, the placeholder
     * view is hidden, and the title turns white with a vertical-margin bottom gap. Without images,
     * the placeholder shows and the title turns black with no bottom margin. The title block is
     * hidden whenever its text is empty.
     */
    protected void updateGalleryVisibility () {
        if (galleryTitle != null) {
            if (galleryTitle.getText().length() > 0) {
                galleryTitleContainer.setVisibility(View.VISIBLE);
                galleryTitle.setVisibility(View.VISIBLE);

            } else {
                galleryTitleContainer.setVisibility(View.GONE);
                galleryTitle.setVisibility(View.GONE);
            }
        }

        if (galleryScrollView != null) {
            if (galleryHasImages) {
                galleryScrollView.setVisibility(View.VISIBLE);
                if (galleryGradient != null) {
                    galleryGradient.setVisibility(View.VISIBLE);

                    // The title container has no size until it is laid out. So the gradient is
                    // sized to the container's width and height in a runnable posted to the UI
                    // thread, which runs after the current code rather than immediately.
                    galleryGradient.post(new Runnable() {
                        public void run() {

                            if (galleryGradient != null && galleryTitleContainer != null) {
                                FrameLayout.LayoutParams galleryGradientParams = new FrameLayout.LayoutParams(galleryTitleContainer.getWidth(), galleryTitleContainer.getHeight());
                                galleryGradient.setLayoutParams(galleryGradientParams);

                                galleryGradient.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                if (galleryDummy != null) {
                    galleryDummy.setVisibility(View.GONE);
                }

                if (galleryTitle != null) {
                    galleryTitle.setTextColor(getResources().getColor(R.color.white));

                    // The cast requires the title's parent to be a LinearLayout. requestLayout
                    // makes the changed margin take effect.
                    LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) galleryTitle.getLayoutParams();
                    textViewLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);

                    galleryTitle.requestLayout();
                }

            } else {
                galleryScrollView.setVisibility(View.GONE);

                if (galleryGradient != null) {
                    galleryGradient.setVisibility(View.GONE);
                }

                if (galleryDummy != null) {
                    galleryDummy.setVisibility(View.VISIBLE);
                }

                if (galleryTitle != null) {
                    galleryTitle.setTextColor(getResources().getColor(R.color.black));

                    LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) galleryTitle.getLayoutParams();
                    textViewLayoutParams.bottomMargin = 0;

                    galleryTitle.requestLayout();
                }
            }
        }
    }


    /**
     * Unhides the map delimiter and container, starts the MapView with the saved state and
     * requests the map asynchronously, then fills the title and address labels. The position is
     * stored twice: in initMapPosition, used once by onMapReady, and in the MapView tag, read
     * later by the click handler.
     */
    protected void initMap (CoreActivity coreActivity, Bundle savedInstanceState, LatLng position, String title, String address) {
        if (rootLayout == null) {
            return;
        }

        if (coreActivity == null) {
            return;
        }


        // un-hide delimiter
        View delimiterView = rootLayout.findViewById(R.id.map_delimiter);
        if (delimiterView != null) {
            delimiterView.setVisibility(View.VISIBLE);
        }

        // un-hide map container
        FrameLayout mapContainer = (FrameLayout) rootLayout.findViewById(R.id.map_container);
        if (mapContainer != null) {
            mapContainer.setVisibility(View.VISIBLE);

            // get map
            mapView = (MapView) rootLayout.findViewById(R.id.mapView);

            if (mapView != null) {
                // zoom map on map location
                initMapPosition = position;
                mapView.setTag(position);

                // Gets to GoogleMap from the MapView and does initialization stuff
                mapView.onCreate(savedInstanceState);

                // The MapView must receive onCreate before the map is requested. getMapAsync later
                // calls onMapReady on this fragment.
                mapView.getMapAsync(this);

                // handle map view dimensions
                float aspectRatio = 1.94f;
                // The ratio is width over height, so a map 1080 pixels wide gets a height of about
                // 556. The sizing runs through MapViewRunnable because the view's width is usually
                // still zero at this point.
                MapViewRunnable mapViewRunnable = new MapViewRunnable();
                mapViewRunnable.aspectRatio = aspectRatio;
                mapViewRunnable.listingMap = true;

                new Thread(mapViewRunnable).start();
            }


            // set up fields (title, address)
            TextView mapTitle = (TextView) rootLayout.findViewById(R.id.map_title);
            if (mapTitle != null) {
                mapTitle.setText(title);
                mapTitle.setTypeface(coreActivity.getHelveticaLtBold());
            }

            TextView mapAddress = (TextView) rootLayout.findViewById(R.id.map_address);
            if (mapAddress != null) {
                mapAddress.setText(address);
                mapAddress.setTypeface(coreActivity.getHelveticaLtRoman());
            }
        }
    }


    /**
     * Turns the map into a static preview. Zoom buttons and all gestures are disabled, and the
     * camera is placed at zoom 14 with its center 0.0005 degrees south of the position, so the pin
     * sits a little above the middle. A marker with the app's drawable is added, and a tap is
     * handed to ShowMaps. Clearing initMapPosition means any further onMapReady call only stores
     * the map.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        if (initMapPosition != null) {
            UiSettings mapSettings;
            mapSettings = map.getUiSettings();
            // hide the zoom controls
            mapSettings.setZoomControlsEnabled(false);
            // disable all map gestures
            mapSettings.setAllGesturesEnabled(false);

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(initMapPosition.latitude - .0005, initMapPosition.longitude), 14));

            // display pin at location
            map.addMarker(new MarkerOptions()
                    .position(initMapPosition)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));


            map.setOnMapClickListener(new ShowMaps());


            initMapPosition = null;
        }
    }


    /**
     * Sizes the MapView from its laid-out width. run executes on a background thread at background
     * priority and only posts an empty message. The handler, bound to the main looper, does the
     * view work on the UI thread. While the width is still 0 it starts a new thread with the same
     * settings, so it keeps polling until layout has happened or the activity, rootLayout or
     * mapView is gone.
     */
    class MapViewRunnable implements Runnable {
        float aspectRatio = 1;
        boolean listingMap = false;


        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            Message message = new Message();

            uiHandler.sendMessage(message);
        }


        private Handler uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);

                CoreActivity coreActivity = (CoreActivity) getActivity();
                if (coreActivity == null) {
                    return;
                }

                if (rootLayout == null) {
                    return;
                }

                if (mapView == null) {
                    return;
                }


                // screen width may not be available at creation, so obtain it here
                int originalWidth = mapView.getWidth();

                if (originalWidth > 0) {
                    // Height follows from width and aspectRatio, and the int cast truncates: 1080
                    // / 1.94 = 556.7 becomes 556.
                    float originalHeight = originalWidth / aspectRatio;

                    // The params class is chosen to match the MapView's parent. Listing maps get
                    // FrameLayout params with horizontal margins on both sides; other maps get
                    // LinearLayout params without margins.
                    if (listingMap) {
                        // listing map has margins that have to be accounted for if the map view is to be positioned in the frame layout
                        FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(originalWidth, (int) originalHeight);

                        mapLayoutParams.setMargins((int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0,
                            (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0);

                        mapView.setLayoutParams(mapLayoutParams);

                    } else {
                        // shown map has no margins
                        LinearLayout.LayoutParams mapLayoutParams = new LinearLayout.LayoutParams(originalWidth, (int) originalHeight);

                        mapView.setLayoutParams(mapLayoutParams);
                    }


                    // since dimensions were acquired successfully, no need to retry at a later time, so don't set a new handler

                } else {
                    // screen width has not yet been made available; try again with the same settings
                    MapViewRunnable retryRunnable = new MapViewRunnable();
                    retryRunnable.aspectRatio = aspectRatio;
                    retryRunnable.listingMap = listingMap;
                    new Thread(retryRunnable).start();
                }
            }
        };
    }


    /**
     * Tap handler for the preview map. The host must be a DetailActivity for the cast to succeed.
     * The position is read back from the MapView tag that initMap set.
     */
    private class ShowMaps implements GoogleMap.OnMapClickListener {

        @Override
        public void onMapClick(LatLng latLng) {
            DetailActivity detailActivity = (DetailActivity) getActivity();

            if (detailActivity == null) {
                return;
            }


            if (mapView != null) {
                LatLng locationLatLng = (LatLng) mapView.getTag();
                if (locationLatLng != null) {
                    // The position is passed as the destination; for example 40.7, -74.0 gives
                    // daddr=40.7,-74.0&z=15. The URL is opened by whichever app handles
                    // ACTION_VIEW, and the host's audio is reset afterwards.
                    String uri = "http://maps.google.com/maps?daddr=" + locationLatLng.latitude + "," + locationLatLng.longitude + "&z=15";

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(uri));

                    startActivity(intent);

                    detailActivity.resetAudio();
                }
            }
        }
    }


    /**
     * Unhides the tips delimiter and container, and hands the tips array to the TipsScrollView
     * with its navigation bar. A null array leaves the section hidden; an empty array is still
     * passed on.
     */
    protected void initTips (JSONObject[] tipsDataArray) {
        if (rootLayout == null) {
            return;
        }

        if (tipsDataArray == null) {
            return;
        }


        // un-hide delimiter
        View delimiterView = rootLayout.findViewById(R.id.tips_delimiter);
        if (delimiterView != null) {
            delimiterView.setVisibility(View.VISIBLE);
        }

        LinearLayout tipsContainer = (LinearLayout) rootLayout.findViewById(R.id.tips_container);
        if (tipsContainer != null) {
            tipsContainer.setVisibility(View.VISIBLE);

            // set up tips
            TipsScrollView tipsScrollView = (TipsScrollView) rootLayout.findViewById(R.id.tips_scrollView);
            if (tipsScrollView != null) {
                tipsScrollView.initTips(tipsDataArray, (LinearLayout) rootLayout.findViewById(R.id.tips_navigation));
            }
        }
    }
}
