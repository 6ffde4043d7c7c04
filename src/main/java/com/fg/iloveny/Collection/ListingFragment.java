/*
 * Shows one listing from a nested object of the item in data. listingType, set before the fragment
 * is shown, picks which key is read into blockData. onActivityCreated then builds the gallery from
 * "image" and "media", shows the description, assembles an address for the map and passes the
 * item's tips on. Tips are read from the outer item, not from blockData. Any JSON error ends the
 * build at that step and is logged.
 */
package com.fg.iloveny.Collection;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListingFragment extends BaseFragment {

    /**
     * Listing kind codes; each one maps to a key of the item in the switch below, and
     * DetailPagerAdapter assigns one of them.
     */
    public final static int LISTING_TYPE_ATTRACTION = 2;
    public final static int LISTING_TYPE_FOOD = 4;
    public final static int LISTING_TYPE_ACCOMMODATION = 5;
    public final static int LISTING_TYPE_PTHISTORY = 9;
    public final static int LISTING_TYPE_TASTENY = 10;

    /**
     * Defaults to 0, which matches no case, so unless blockData was set beforehand nothing is
     * built.
     */
    public int listingType;
    /**
     * Holds the nested listing object chosen in onActivityCreated; all listing fields below are
     * read from it.
     */
    public JSONObject blockData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootLayout = (LinearLayout)inflater.inflate(R.layout.fragment_collection_listing, container, false);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Определение типа листинга
        final CoreActivity activity = (CoreActivity)getActivity();
        if (activity != null) {
            try {
                // A null data throws here, and the catch below logs it, so no views are built.
                switch (listingType) {
                    case LISTING_TYPE_ATTRACTION:
                        blockData = data.getJSONObject("attraction");
                        break;

                    case LISTING_TYPE_FOOD:
                        blockData = data.getJSONObject("food");
                        break;

                    case LISTING_TYPE_ACCOMMODATION:
                        blockData = data.getJSONObject("accommodation");
                        break;

                    case LISTING_TYPE_PTHISTORY:
                        blockData = data.getJSONObject("pthistory");
                        break;

                    case LISTING_TYPE_TASTENY:
                        blockData = data.getJSONObject("tasteny");
                        break;
                }

                //Данные листинга
                if (blockData != null) {
                    //Наименование листинга
                    String name = blockData.getString("name");

                    //Галерея
                    ArrayList<JSONObject> images = new ArrayList<>();
                    // A non-empty "image" string goes first in the gallery, followed by each
                    // "media" URL, all wrapped as {"imageUrl": url}: image "a.jpg" with media
                    // ["b.jpg","c.jpg"] gives three entries in that order.
                    if (blockData.has("image") && blockData.get("image") instanceof String) {
                        String imageUrl = blockData.getString("image");
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            JSONObject imageObject = new JSONObject();
                            imageObject.put("imageUrl", imageUrl);
                            images.add(imageObject);
                        }
                    }
                    if (blockData.has("media") && blockData.get("media") instanceof JSONArray) {
                        JSONArray arr = blockData.getJSONArray("media");
                        if (arr != null && arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject imageObject = new JSONObject();
                                imageObject.put("imageUrl", arr.getString(i));
                                images.add(imageObject);
                            }
                        }
                    }
                    // With no images the list yields a zero-length array, so initGallery receives
                    // an empty array here rather than null.
                    initGallery(activity, name, images.toArray(new JSONObject[images.size()]));

                    //Описание
                    String description = blockData.getString("description");
                    // The description view is shown only for a non-empty string; a missing
                    // "description" key throws and stops the rest of the build.
                    if (description != null && !description.isEmpty()) {
                        final TextView descriptionView = (TextView)rootLayout.findViewById(R.id.collection_listing_description);
                        descriptionView.setText(description);
                        descriptionView.setTypeface(activity.getHelveticaLtRoman());
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    //Координаты и адрес
                    double latitude = Double.valueOf(blockData.getString("latitude"));
                    double longitude = Double.valueOf(blockData.getString("longitude"));
                    // Same assembly as the information page but reading "address1": state joins
                    // city after a comma, zip is read only with a state, and street and city lines
                    // join with a newline.
                    String address = blockData.getString("address1");
                    String city = blockData.getString("city");
                    String state = blockData.getString("state");
                    if (state != null && !state.isEmpty()) {
                        if (city != null && !city.isEmpty()) {
                            city += ", ";
                        }
                        city += state;
                        String zip = blockData.getString("zip");
                        if (zip != null && !zip.isEmpty()) {
                            city += " " + zip;
                        }
                    }
                    if (address != null && !address.isEmpty() && city != null && !city.isEmpty()) {
                        address += "\n" + city;
                    }
                    else if (city != null && !city.isEmpty()) {
                        address = city;
                    }
                    // Unlike the information page, the map here is not gated by a "map" flag; it
                    // is built for every listing that reaches this line.
                    initMap(activity, savedInstanceState, new LatLng(latitude, longitude), name, address);

                    //Советы
                    JSONArray tips = null;
                    // Tips come from the outer item, not blockData; an absent "tips" key throws
                    // and is logged, which only loses the tips since this is the last step.
                    if (data.get("tips") instanceof JSONArray) {
                        tips = data.getJSONArray("tips");
                    }
                    if (tips != null && tips.length() > 0) {
                        JSONObject[] tipsArray = new JSONObject[tips.length()];
                        for (int i = 0; i < tips.length(); i++) {
                            tipsArray[i] = tips.getJSONObject(i);
                        }
                        initTips(tipsArray);
                    }
                }
            }
            catch (Exception exc) {
                Log.e("iloveny", Log.getStackTraceString(exc));
            }
        }
    }
}
