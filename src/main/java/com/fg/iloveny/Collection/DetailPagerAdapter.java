/*
 * Turns an array of JSON items into pager pages. getCount reports the array length. getItem reads
 * each item's "type" string to pick a fragment class and hands the item over through a public
 * field. For the listing types it also sets which listing kind the fragment should read. The data
 * field is assigned from outside, and until it is set the pager sees zero pages.
 */
package com.fg.iloveny.Collection;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.json.JSONObject;

public class DetailPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Public array set by the owner; null means zero pages, and each element is expected to carry
     * a "type" string.
     */
    public JSONObject[] data = null;

    public DetailPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // With no data or an out-of-range position the method skips the switch and returns null.
        if (data != null && data.length > position) {
            try {
                JSONObject itemData = data[position];

                // A type value that matches no case leaves fragment null; a missing or non-string
                // "type" throws, is logged below, and also returns null.
                switch (itemData.getString("type")) {
                    case "transportation":
                        fragment = new TransportationFragment();
                        ((TransportationFragment) fragment).data = itemData;
                        break;
                    case "information":
                        fragment = new InformationFragment();
                        ((InformationFragment) fragment).data = itemData;
                        break;
                    case "collection":
                        fragment = new CollectionFragment();
                        ((CollectionFragment) fragment).data = itemData;
                        break;
                    // The payoff fragment receives the item in a field named collectionData rather
                    // than data.
                    case "payoff":
                        fragment = new PayoffFragment();
                        ((PayoffFragment) fragment).collectionData = itemData;
                        break;
                    // All five listing types share ListingFragment; the constant set here tells it
                    // which nested object of the item to read, e.g. "food" makes it read the
                    // item's "food" object.
                    case "attraction":
                        fragment = new ListingFragment();
                        ((ListingFragment) fragment).data = itemData;
                        ((ListingFragment) fragment).listingType = ListingFragment.LISTING_TYPE_ATTRACTION;
                        break;
                    case "food":
                        fragment = new ListingFragment();
                        ((ListingFragment) fragment).data = itemData;
                        ((ListingFragment) fragment).listingType = ListingFragment.LISTING_TYPE_FOOD;
                        break;
                    case "accommodation":
                        fragment = new ListingFragment();
                        ((ListingFragment) fragment).data = itemData;
                        ((ListingFragment) fragment).listingType = ListingFragment.LISTING_TYPE_ACCOMMODATION;
                        break;
                    case "pthistory":
                        fragment = new ListingFragment();
                        ((ListingFragment) fragment).data = itemData;
                        ((ListingFragment) fragment).listingType = ListingFragment.LISTING_TYPE_PTHISTORY;
                        break;
                    case "tasteny":
                        fragment = new ListingFragment();
                        ((ListingFragment) fragment).data = itemData;
                        ((ListingFragment) fragment).listingType = ListingFragment.LISTING_TYPE_TASTENY;
                        break;
                }
            }
            catch (Exception exc) {
                Log.e("iloveny", Log.getStackTraceString(exc));
            }
        }

        // The result is null on every failure path above, so a caller gets no fragment for that
        // position.
        return fragment;
    }

    @Override
    public int getCount() {
        // The count follows the array length directly, so after data is replaced the pager only
        // sees the change once notifyDataSetChanged is called.
        if (data != null) {
            return data.length;
        }
        else {
            return 0;
        }
    }
}
