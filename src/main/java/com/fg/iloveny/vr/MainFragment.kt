/*
 * Shows a list of virtual reality listings for an optional region, loading them from the
 * webservice on a background thread. The list starts with a header row and a loader row. LoadPage
 * starts a LoadPageThread, which fetches and parses the response and posts the result to the main
 * thread. There the loader row is replaced by the fetched rows or by an empty notice. The loading
 * flag stops a second request from starting while one is running, and SetListingFilter changes the
 * region and resets the list to header plus loader.
 */
package com.fg.iloveny.vr

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.fg.iloveny.MainActivity
import com.fg.iloveny.Model.ListingFilterPopup
import com.fg.iloveny.R

// Tag of the VR main fragment
val FRAGMENT_TAG: String = "VR.MainFragment"

/**
 * Main fragment for virtual reality
 */
class MainFragment : Fragment() {

    /**
     * Only private (not shared)
     */
    private var rootLayout: FrameLayout? = null
    /**
     * Backs the ListView and stays null until onActivityCreated runs, so every update path checks
     * it before touching rows.
     */
    private var adapter: MainListAdapter? = null
    /**
     * Header row kept as a field so its text and region label can be changed in place after loads
     * and filter changes.
     */
    private var topItem: MainListItem? = null
    /**
     * Placeholder row that is removed when results arrive and re-added by SetListingFilter.
     */
    private var loadingItem: MainListItem? = null
    private var noticeItem: MainListItem? = null
    /**
     * True from LoadPage until the result handler finishes, so LoadPage calls made while a request
     * is in flight are ignored.
     */
    private var loading = false
    /**
     * Selected region, where 0 means no filter; it is sent as a query parameter only when greater
     * than 0.
     */
    private var region = 0

    private class LoadPageThread internal constructor(private val mainActivity: MainActivity, private val mainFragment: MainFragment) : Thread() {
        /**
         * Captured when the thread object is built, so the handler can tell that SetListingFilter
         * changed the region while the request ran.
         */
        private val requestedRegion = mainFragment.region
        /**
         * Bound to the main looper, so the adapter is changed on the UI thread and not on the
         * worker.
         */
        private val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val task = msg.obj as Task
                // A result for a region that is no longer selected is dropped and the current one is requested.
                if (requestedRegion != mainFragment.region) {
                    // The flag is cleared first because LoadPage would otherwise return at once
                    // without starting the new request.
                    mainFragment.loading = false
                    if (mainFragment.activity is MainActivity) mainFragment.LoadPage()
                    return
                }
                if (mainFragment.adapter != null) {
                    // An empty or missing text keeps the header's previous text.
                    if (task.text != null && task.text!!.isNotEmpty()) {
                        mainFragment.topItem?.text = task.text
                    }
                    mainFragment.adapter?.remove(mainFragment.loadingItem)
                    if (task.items != null) {
                        mainFragment.adapter?.addAll(task.items)
                    }
                    // An empty result, such as a response without a records array, shows a single
                    // notice row instead of a blank list.
                    if (task.items == null || task.items?.size == 0) {
                        mainFragment.noticeItem = MainListItem(Type.Notice, null, null, mainActivity.getString(R.string.vr_main_list_empty), null)
                        if (mainFragment.adapter != null) {
                            mainFragment.adapter?.add(mainFragment.noticeItem!!)
                        }
                    }
                    mainFragment.adapter?.notifyDataSetChanged()
                }
                mainFragment.loading = false
            }
        }

        override fun run() {
            super.run()
            var text: String? = null
            val items = arrayListOf<MainListItem>()
            // Region 5 gives listingcms/list-vr?region=5, while 0 or a negative value requests the
            // unfiltered list.
            val url = when {
                requestedRegion > 0 -> "listingcms/list-vr?region=${requestedRegion}"
                else -> "listingcms/list-vr"
            }
            val response = mainActivity.performRequestToWebserviceOnThread(url, true)
            // Any parsing failure is only logged, and records added before the failure are still
            // delivered.
            try {
                if (response.has("info")) {
                    val info = response.getJSONObject("info")
                    if (info.has("text") && info.getString("text").isNotEmpty()) {
                        text = info.getString("text")
                    }
                }
                if (response.has("records")) {
                    val records = response.getJSONArray("records")
                    for (i in 0 until records.length()) {
                        val data = records.getJSONObject(i)
                        // Each record's whole JSON object is kept for the adapter to read when it
                        // draws the tile.
                        items.add(MainListItem(Type.VR, null, null, null, data))
                    }
                }
            } catch (e: Exception) {
                Log.e("iloveny", Log.getStackTraceString(e))
            }
            // A message is posted even after an error, so the handler still clears the loading
            // flag.
            val message = Message()
            message.obj = Task(text, items)
            uiHandler.sendMessage(message)
        }

        private data class Task(val text: String?, val items: List<MainListItem>?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootLayout = inflater.inflate(R.layout.fragment_vr_main, container, false) as FrameLayout
        return rootLayout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val mainActivity = activity as MainActivity?
        if (mainActivity != null) {
            mainActivity.actionBarSetTitleImage(R.drawable.action_bar_image_main)
            mainActivity.actionBarShowButtons(false, false, false, false, false)
            mainActivity.actionBarShowMenuBlack()
            mainActivity.actionBarShowFilter()
            mainActivity.actionBarBackground(R.color.white)
            mainActivity.actionBarShowDelimiter()
            // The filter popup hides categories and is given the currently selected region.
            val filter = mainActivity.findViewById(R.id.action_bar_filter) as Button
            filter.setOnClickListener {
                val p = ListingFilterPopup()
                p.hideCategories = true
                p.initializeAndShow(mainActivity.layoutInflater, mainActivity, 0, region)
            }
            val items: MutableList<MainListItem> = ArrayList()
            // The header is created with the Virtual Reality title and no region, so no region
            // label appears until a filter is set.
            topItem = MainListItem(Type.Top, getString(R.string.Virtual_Reality), null)
            items.add(topItem!!)
            loadingItem = MainListItem(Type.Loader)
            items.add(loadingItem!!)
            val lv = rootLayout?.findViewById(R.id.main_list) as ListView?
            adapter = MainListAdapter(mainActivity, R.layout.vr_main_list_item, items)
            lv?.adapter = adapter
            // The screen view is reported only when a network is available.
            if (mainActivity.checkForNetwork()) {
                mainActivity.sendScreenView("VR Main View", null, "VR Main View")
            }
        }
    }

    fun LoadPage() {
        if (loading) return
        loading = true
        // The cast requires the fragment to be attached to a MainActivity.
        val loadPageThread = LoadPageThread((activity as MainActivity), this)
        loadPageThread.start()
    }

    fun SetListingFilter(selectedRegion: Int) {
        region = selectedRegion
        // Fetched rows and the notice are dropped, and the same header and loader objects are
        // added back. Drawing the loader row then makes the adapter call VRMainLoadPage on the
        // activity.
        adapter?.clear()
        // Region 0 clears the header's region label; any other value shows the name from
        // MainActivity.getNameForRegion.
        topItem?.region = if (region != 0) MainActivity.getNameForRegion(region) else null
        if (adapter != null) {
            adapter?.add(topItem!!)
        }
        if (adapter != null) {
            adapter?.add(loadingItem!!)
        }
        adapter?.notifyDataSetChanged()
    }
}
