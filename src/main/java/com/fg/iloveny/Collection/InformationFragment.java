/*
 * Builds an information page from the JSON object in the inherited data field. onActivityCreated
 * first reads the title and images for the gallery. It then turns "content" entries into headline
 * and text views and builds an address for a map when "map" is "on". Finally it passes any tips
 * on, and the gallery, map and tips helpers all come from the base class. The whole build runs
 * inside one try block, so a JSON error stops the later steps but keeps the views already added.
 */
package com.fg.iloveny.Collection;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated root is kept in the inherited rootLayout field, which later steps search
        // for the content container.
        rootLayout = (LinearLayout)inflater.inflate(R.layout.fragment_collection_information, container, false);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final CoreActivity activity = (CoreActivity)getActivity();
        // Nothing is built without a CoreActivity host and data; getActivity returns null when the
        // fragment is not attached.
        if (activity != null && data != null) {
            try {
                //Загрузка данных элемента
                String name = data.getString("title");
                JSONObject[] images = null;
                // Images may arrive as objects or as plain URL strings; strings are wrapped as
                // {"imageUrl": url} so the gallery gets one shape, e.g. ["a.jpg", {...}] becomes
                // two objects, and an absent or non-array "images" leaves images null.
                if (data.has("images") && data.get("images") instanceof JSONArray) {
                    JSONArray arr = data.getJSONArray("images");
                    images = new JSONObject[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        if (arr.get(i) instanceof JSONObject) {
                            images[i] = arr.getJSONObject(i);
                        }
                        else {
                            images[i] = new JSONObject();
                            images[i].put("imageUrl", arr.getString(i));
                        }
                    }
                }

                //Заголовок и галерея
                initGallery(activity, name, images);

                //Блоки контента
                JSONArray contentItems = null;
                // opt returns null when "content" is absent, so contentItems stays null.
                if (data.opt("content") instanceof JSONArray) {
                    contentItems = data.getJSONArray("content");
                }

                //Построение интерфейса для блоков контента
                if (contentItems != null && contentItems.length() > 0) {
                    final LinearLayout contentView = (LinearLayout)rootLayout.findViewById(R.id.collection_information_content);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Side margins use the horizontal margin and the bottom uses the larger
                    // vertical margin to space the blocks apart, while the top stays zero.
                    params.setMargins(
                        (int)getResources().getDimension(R.dimen.activity_horizontal_margin),
                        0,
                        (int)getResources().getDimension(R.dimen.activity_horizontal_margin),
                        (int)getResources().getDimension(R.dimen.activity_vertical_margin_and_half));
                    // Sizes and colour are read once outside the loop and shared by every block;
                    // getDimension returns pixels, which is why the text sizes below use
                    // COMPLEX_UNIT_PX.
                    final int contentBlockLineHeight = (int)getResources().getDimension(R.dimen.default_line_height_extra);
                    final int contentBlockHeadlineSize = (int)getResources().getDimension(R.dimen.default_headline_helvetica);
                    final int contentBlockTextSize = (int)getResources().getDimension(R.dimen.default_text_helvetica);
                    final int contentBlockTextColor = getResources().getColor(R.color.collection_grey_36);

                    //По блокам контента
                    for (int i = 0; i < contentItems.length(); i++) {
                        // Each block has its own try, so a malformed entry is logged and skipped
                        // without dropping the remaining blocks.
                        try {
                            JSONObject contentItem = contentItems.getJSONObject(i);
                            TextView contentItemTextView = new TextView(activity);

                            contentItemTextView.setLayoutParams(params);
                            contentItemTextView.setLineSpacing(contentBlockLineHeight, 1);

                            // Only "headline" and "text" set any text; other types leave the view
                            // empty, and the length check below then drops it.
                            switch (contentItem.getString("type")) {
                                case "headline":
                                    contentItemTextView.setText(contentItem.getString("headline"));
                                    contentItemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentBlockHeadlineSize);
                                    contentItemTextView.setTypeface(activity.getHelveticaLtBold());
                                    break;

                                case "text":
                                    contentItemTextView.setText(contentItem.getString("text"));
                                    contentItemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentBlockTextSize);
                                    contentItemTextView.setTextColor(contentBlockTextColor);
                                    contentItemTextView.setTypeface(activity.getHelveticaLtRoman());
                                    break;
                            }

                            // A view with empty text, whether from an unknown type or an empty
                            // value, is never added.
                            if (contentItemTextView.getText().length() > 0) {
                                contentView.addView(contentItemTextView);
                            }
                        }
                        catch (Exception exc) {
                            Log.e("iloveny", Log.getStackTraceString(exc));
                        }
                    }

                    //Отображение есл есть контент
                    if (contentView.getChildCount() > 0) {
                        contentView.setVisibility(View.VISIBLE);
                    }
                }

                if (data.has("map")) {
                    String map = data.getString("map");
                    // Only the exact value "on" enables the map; any other value skips the map
                    // entirely.
                    if (map != null && map.equals("on")) {
                        //Координаты и адрес
                        double latitude = Double.valueOf(data.getString("latitude"));
                        // Coordinates arrive as strings; Double.valueOf throws
                        // NumberFormatException on a non-numeric value, which the outer catch
                        // logs, skipping the map and the tips.
                        double longitude = Double.valueOf(data.getString("longitude"));
                        String address = data.getString("address");
                        String city = data.getString("city");
                        String state = data.getString("state");
                        // State is appended to city after a comma, and zip after a space, but zip
                        // is read only when state is non-empty: city "Albany", state "NY", zip
                        // "12207" gives "Albany, NY 12207", and an empty city gives "NY 12207".
                        if (state != null && !state.isEmpty()) {
                            if (city != null && !city.isEmpty()) {
                                city += ", ";
                            }
                            city += state;
                            String zip = data.getString("zip");
                            if (zip != null && !zip.isEmpty()) {
                                city += " " + zip;
                            }
                        }
                        // With both parts the address becomes two lines, "street\nAlbany, NY
                        // 12207"; with no street only the city line is used; with no city the
                        // street stays alone.
                        if (address != null && !address.isEmpty() && city != null && !city.isEmpty()) {
                            address += "\n" + city;
                        }
                        else if (city != null && !city.isEmpty()) {
                            address = city;
                        }

                        initMap(activity, savedInstanceState, new LatLng(latitude, longitude), name, address);
                    }
                }

                //Советы
                JSONArray tips = null;
                // data.get throws when "tips" is absent; the outer catch logs it, and since tips
                // are the last step nothing built earlier is lost.
                if (data.get("tips") instanceof JSONArray) {
                    tips = data.getJSONArray("tips");
                }
                if (tips != null && tips.length() > 0) {
                    JSONObject[] tipsArray = new JSONObject[tips.length()];
                    for (int i = 0; i < tips.length(); i++) {
                        // getJSONObject throws on a non-object entry, which drops all tips rather
                        // than skipping just that one.
                        tipsArray[i] = tips.getJSONObject(i);
                    }
                    initTips(tipsArray);
                }
            }
            catch (Exception exc) {
                Log.e("iloveny", Log.getStackTraceString(exc));
            }
        }
    }
}
