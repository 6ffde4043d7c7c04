package com.fg.iloveny.Model;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.fg.iloveny.AdventureBlockFragment;

/**
 * Pager adapter for adventure blocks.
 */
public class AdventurePagerAdapter extends FragmentStatePagerAdapter {

    // List of fragments
    public AdventureBlockFragment[] fragments = null;

    /**
     * Constructor.
     *
     * @param fragmentManager Fragment manager
     */
    public AdventurePagerAdapter(FragmentManager fragmentManager) {

        // Base class
        super(fragmentManager);

    } // AdventurePagerAdapter

    /**
     * Get count.
     *
     * @return Count
     */
    @Override
    public int getCount() {

        // Count
        if (fragments != null) {
            // A null array means an empty pager.
            return fragments.length;
        } else {
            return 0;
        } // if

    } // getCount

    /**
     * Get item.
     *
     * @param position Position
     *
     * @return Fragment
     */
    @Override
    public Fragment getItem(int position) {

        // Return fragment
        if (fragments != null && fragments.length > position) {
            // Positions past the end yield null rather than throwing.
            return fragments[position];
        } else {
            return null;
        } // if

    } // getItem

    /**
     * Get item position.
     *
     * @param object Object
     *
     * @return Position or POSITION_NONE
     */
    @Override
    public int getItemPosition(Object object) {

        // Check whether fragment should be removed
        AdventureBlockFragment obj = (AdventureBlockFragment)object;
        // The cast assumes every page object is an AdventureBlockFragment. Returning POSITION_NONE
        // makes the pager destroy that page on the next notifyDataSetChanged. Other pages keep the
        // default position.
        if (obj.shouldRemove) {
            return POSITION_NONE;
        } // if

        // Default position
        return super.getItemPosition(object);

    } // getItemPosition

} // AdventurePagerAdapter
