/*
 * Builds a new tip fragment for each pager position from the public data array. When the array is
 * null, the count is 0 and getItem returns null.
 */
package com.fg.iloveny.Model;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.json.JSONObject;

public class TipsPagerAdapter extends FragmentStatePagerAdapter {

    public JSONObject[] data = null;

    public TipsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        int count = 0;
        if (data != null) {
            count = data.length;
        }
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A position past the end of the array also gives null instead of throwing.
        if (data != null && data.length > position) {
            fragment = new TipsTipFragment();
            ((TipsTipFragment) fragment).data = data[position];
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Uses the base behaviour, so existing pages are not rebuilt when data changes.
        return super.getItemPosition(object);
    }
}
