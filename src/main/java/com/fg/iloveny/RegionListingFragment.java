/*
 * Shows a list of eleven regions and a tappable region map inside MainActivity. Choosing either
 * opens RegionActivity with the numeric region id under EXTRA_REGIONID. onCreateView inflates the
 * layout, switches to an alternate map view when accessibility is on, and wires the action bar
 * search button. onActivityCreated styles the action bar, reports a screen view and, after 150 ms,
 * runs InitializationThread's body. That body adds one row per region through addItem and attaches
 * a click handler to each of the eleven map buttons. A row and a map button for the same region
 * carry the same number, so both paths open the same region screen.
 */
package com.fg.iloveny;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Model.ContainerRunnable;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.ListingItem;

import java.util.TimerTask;

public class RegionListingFragment extends Fragment {
    /**
     * Key under which every click handler here puts the integer region id for RegionActivity. It
     * is the same string LoadingActivity uses for the region extra it sends to MainActivity.
     */
    public static final String EXTRA_REGIONID = "com.fg.iloveny.EXTRA_REGIONID";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout regionListingFragment = (LinearLayout)inflater.inflate(R.layout.fragment_region_listing, container, false);

        // The fragment expects MainActivity as its host; any other host fails this cast with a
        // ClassCastException.
        final MainActivity mainActivity = (MainActivity)getActivity();

        // With accessibility enabled, the alternate map view is shown and the graphic map is
        // hidden. Otherwise the visibility set in the layout applies.
        if(mainActivity.isAccessibilityEnabled()) {
            regionListingFragment.findViewById(R.id.region_listing_map_alternate).setVisibility(View.VISIBLE);
            regionListingFragment.findViewById(R.id.region_listing_map).setVisibility(View.GONE);
        }

        TextView regionListingTitle = regionListingFragment.findViewById(R.id.region_listing_title);
        regionListingTitle.setTypeface(mainActivity.getHelveticaLtBold());

        // The search button belongs to the activity's action bar, not to this fragment's layout,
        // so setting this listener replaces any handler already on it. The activity is looked up
        // again at click time, and goToSearchResult receives null.
        mainActivity.findViewById(R.id.action_bar_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MainActivity mainActivity = (MainActivity)getActivity();

                mainActivity.getSearch().goToSearchResult(null);
            }
        });

        return regionListingFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity mainActivity = (MainActivity)getActivity();

        // Clears the title, passes false for all five button flags, and uses the black menu icon
        // on a transparent background with the delimiter hidden.
        mainActivity.actionBarSetTitle("");
        mainActivity.actionBarShowButtons(false, false, false, false, false);
        mainActivity.actionBarShowMenuBlack();
        mainActivity.actionBarBackground(R.color.transparent);
        mainActivity.actionBarHideDelimiter();

        // The screen view is reported only when a network is available.
        if(mainActivity.checkForNetwork())
            mainActivity.sendScreenView("Region Listing View", null, "Region Listing View");

        // Row and map setup are put off by 150 ms. run() is called directly, so the body runs
        // inside the timer task, and addItem posts each row to the UI thread.
        CoreActivity.scheduleOnce(new TimerTask() {
            @Override
            public void run() {
                new InitializationThread().run();
            }
        }, 150);
    }

    private class InitializationThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Everything below sits in one try. A failure such as a missing view, or getActivity()
            // returning null after detachment, is logged and stops the rest of the setup. Rows or
            // map buttons after that point are then left unwired.
            try {
                MainActivity mainActivity = (MainActivity)getActivity();

                LinearLayout regionListingContainer = mainActivity.findViewById(R.id.region_listing_container);

                // Rows are added in alphabetical order, not id order; the ids 1, 6 through 13, 2
                // and 3 give eleven regions. Only the last call passes true, which hides the
                // delimiter under the final row.
                addItem(regionListingContainer, mainActivity, "Adirondacks", 1, false);
                addItem(regionListingContainer, mainActivity, "Capital - Saratoga", 6, false);
                addItem(regionListingContainer, mainActivity, "Catskills", 7, false);
                addItem(regionListingContainer, mainActivity, "Central New York", 8, false);
                addItem(regionListingContainer, mainActivity, "Chautauqua - Allegheny", 9, false);
                addItem(regionListingContainer, mainActivity, "Finger Lakes", 10, false);
                addItem(regionListingContainer, mainActivity, "Greater Niagara", 11, false);
                addItem(regionListingContainer, mainActivity, "Hudson Valley", 12, false);
                addItem(regionListingContainer, mainActivity, "Long Island", 13, false);
                addItem(regionListingContainer, mainActivity, "New York City", 2, false);
                addItem(regionListingContainer, mainActivity, "Thousand Islands - Seaway", 3, true);

                // Each map button's resource name ends with its region number, and its listener
                // below sends that same number. For example, region_listing_map_6 opens region 6.
                Button regionListingMap1 = mainActivity.findViewById(R.id.region_listing_map_1);
                Button regionListingMap2 = mainActivity.findViewById(R.id.region_listing_map_2);
                Button regionListingMap3 = mainActivity.findViewById(R.id.region_listing_map_3);
                Button regionListingMap6 = mainActivity.findViewById(R.id.region_listing_map_6);
                Button regionListingMap7 = mainActivity.findViewById(R.id.region_listing_map_7);
                Button regionListingMap8 = mainActivity.findViewById(R.id.region_listing_map_8);
                Button regionListingMap9 = mainActivity.findViewById(R.id.region_listing_map_9);
                Button regionListingMap10 = mainActivity.findViewById(R.id.region_listing_map_10);
                Button regionListingMap11 = mainActivity.findViewById(R.id.region_listing_map_11);
                Button regionListingMap12 = mainActivity.findViewById(R.id.region_listing_map_12);
                Button regionListingMap13 = mainActivity.findViewById(R.id.region_listing_map_13);

                // Every map listener reads the host activity again at click time and starts
                // RegionActivity with its own fixed id. The eleven handlers differ only in that
                // id.
                regionListingMap1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 1);
                        startActivity(intent);
                    }
                });
                regionListingMap2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 2);
                        startActivity(intent);
                    }
                });
                regionListingMap3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 3);
                        startActivity(intent);
                    }
                });
                regionListingMap6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 6);
                        startActivity(intent);
                    }
                });
                regionListingMap7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 7);
                        startActivity(intent);
                    }
                });
                regionListingMap8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 8);
                        startActivity(intent);
                    }
                });
                regionListingMap9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 9);
                        startActivity(intent);
                    }
                });
                regionListingMap10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 10);
                        startActivity(intent);
                    }
                });
                regionListingMap11.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 11);
                        startActivity(intent);
                    }
                });
                regionListingMap12.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 12);
                        startActivity(intent);
                    }
                });
                // Last of the map handlers. A new map region needs its own button lookup above and
                // a matching listener like this one.
                regionListingMap13.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        Intent intent = new Intent(mainActivity, RegionActivity.class);
                        intent.putExtra(RegionListingFragment.EXTRA_REGIONID, 13);
                        startActivity(intent);
                    }
                });
            } catch(Exception e) {
                Log.e("iloveny", e.toString());
            }

            super.run();
        }
    }

    /**
     * Builds one region row. It inflates region_listing_item, wraps its parts in a ListingItem,
     * sets the label font and the click handler, then queues the row for the UI thread. Any
     * exception is logged and only that row is skipped, so the other rows still appear.
     */
    private void addItem(LinearLayout container, MainActivity mainActivity, String text, Integer regionId, Boolean isLast) {
        try {
            // Inflating with a null parent means the row's root layout parameters are not resolved
            // against the container.
            View regionListingItem = mainActivity.getLayoutInflater().inflate(R.layout.region_listing_item, null);
            ListingItem listingItem = new ListingItem((LinearLayout)regionListingItem.findViewById(R.id.listing_item), (TextView)regionListingItem.findViewById(R.id.listing_item_text), (TextView)regionListingItem.findViewById(R.id.listing_item_top), (TextView)regionListingItem.findViewById(R.id.listing_item_bottom), (TextView)regionListingItem.findViewById(R.id.listing_item_events_day), (ImageView)regionListingItem.findViewById(R.id.listing_item_arrow), regionListingItem.findViewById(R.id.listing_item_delimiter));
            listingItem.setId(String.valueOf(regionId));

            // The row view's id is also set to the region number, for example 13 for Long Island.
            regionListingItem.setId(regionId);

            // Listing Item Text, set font.
            listingItem.setText(text, mainActivity.getHelveticaLtRoman());

            // isLast is a Boolean, so a null value fails unboxing here. The exception is caught
            // below and the row is skipped.
            if(isLast)
                listingItem.getDelimiter().setVisibility(View.GONE);

            // The handler reads the ListingItem back from the view tag at click time, converts its
            // id string with Integer.valueOf and opens RegionActivity. The tag is set just after
            // this, which is early enough because the row is not added to the screen until the
            // UI-thread post below.
            regionListingItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListingItem listingItem = (ListingItem)v.getTag();

                    Intent intent = new Intent(getActivity(), RegionActivity.class);
                    intent.putExtra(EXTRA_REGIONID, Integer.valueOf(listingItem.getId()));
                    startActivity(intent);
                }
            });

            regionListingItem.setTag(listingItem);

            // Views may only be changed on the UI thread, so the container and the new row go to a
            // ContainerRunnable posted with runOnUiThread. Posts made from one thread run in the
            // order they were made, so rows keep the order in which addItem was called.
            ContainerRunnable containerRunnable = new ContainerRunnable();
            containerRunnable.container = container;
            containerRunnable.view = regionListingItem;
            mainActivity.runOnUiThread(containerRunnable);
        } catch(Exception e) {
            Log.e("iloveny", e.toString());
        }
    }
}
