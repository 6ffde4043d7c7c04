/*
 * Renders the VR list rows (header, loading indicator, VR tiles and notice) from one row layout
 * whose parts are shown or hidden by item type. Drawing the loader row asks the activity to load
 * the page, so fetching follows that row being displayed. Tiles are square and sized once in init
 * from the screen size. Their images load through MediaCache with this adapter as the callback,
 * and the row position stored as the ImageView tag lets the callback drop images that arrive after
 * the view was reused for another row.
 */
package com.fg.iloveny.vr

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fg.iloveny.MainActivity
import com.fg.iloveny.Model.CoreActivity
import com.fg.iloveny.Model.IMediaCacheImageCallback
import com.fg.iloveny.Model.MediaCache
import com.fg.iloveny.R
import com.fg.iloveny.VrActivity
import org.json.JSONObject

/**
 * List adapter for VR
 */
class MainListAdapter(context: Context,
                      private val layoutResId: Int,
                      objects: List<MainListItem>) : ArrayAdapter<MainListItem>(context, layoutResId, objects), IMediaCacheImageCallback {

    /**
     * Shared by every tile, so all tiles get the same square size and margins.
     */
    private val vrParams: LinearLayout.LayoutParams

    /**
     * Init layout
     */
    init {
        val activity = context as CoreActivity
        val padding = activity.resources.getDimension(R.dimen.activity_horizontal_margin)
        // The side of the square is the value from getScreenSize(false) minus both horizontal
        // margins; for example, 1080 with a margin of 48 gives 984 by 984.
        val vrSize = (activity.getScreenSize(false) - 2 * padding).toInt()
        vrParams = LinearLayout.LayoutParams(vrSize, vrSize)
        // Margins are set on the left, right and bottom only, so tiles are spaced by the bottom
        // margin.
        vrParams.setMargins(padding.toInt(), 0, padding.toInt(), padding.toInt())
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val activity = context as CoreActivity
        val item = getItem(position)
        // Recycled rows are reused, so every part is reset below before the item type decides what
        // to show.
        val rowView = convertView ?: activity.layoutInflater.inflate(layoutResId, parent, false)!!

        // display padding only on top row
        val dummyTop = rowView.findViewById(R.id.dummy_top) as View
        if (position == 0) {
            dummyTop.visibility = View.VISIBLE
        } else {
            dummyTop.visibility = View.GONE
        }

        if (item != null) {
            // All parts start hidden, so a recycled row keeps nothing from the type it showed
            // before.
            val loader = rowView.findViewById(R.id.loader) as ImageView
            loader.visibility = View.GONE
            val headline = rowView.findViewById(R.id.vr_main_list_headline) as TextView
            headline.visibility = View.GONE
            val vrRegion = rowView.findViewById(R.id.vr_main_list_region) as TextView
            vrRegion.visibility = View.GONE
            val text = rowView.findViewById(R.id.vr_main_list_text) as TextView
            text.visibility = View.GONE
            val notice = rowView.findViewById(R.id.vr_main_list_notice) as TextView
            notice.visibility = View.GONE

            val tileVr = rowView.findViewById(R.id.tile_vr) as FrameLayout
            tileVr.visibility = View.GONE

            when (item.type) {
                Type.Top -> {
                    headline.text = item.headline
                    headline.setTypeface(activity.helveticaLtBold)
                    headline.visibility = View.VISIBLE
                    // The region and text lines appear only when they are set and non-empty.
                    if (item.region != null && item.region!!.isNotEmpty()) {
                        vrRegion.text = item.region
                        vrRegion.setTypeface(activity.helveticaLtBold)
                        vrRegion.visibility = View.VISIBLE
                    }
                    if (item.text != null && item.text!!.isNotEmpty()) {
                        text.text = item.text
                        text.setTypeface(activity.helveticaLtRoman)
                        text.visibility = View.VISIBLE
                    }
                }
                Type.Loader -> {
                    loader.visibility = View.VISIBLE
                    val animationDrawable = loader.background as? AnimationDrawable
                    animationDrawable?.start()
                    // This is called each time the loader row is drawn, including after
                    // SetListingFilter adds the row back.
                    if (activity is MainActivity) {
                        activity.VRMainLoadPage()
                    }
                }
                Type.VR -> {
                    tileVr.visibility = View.VISIBLE
                    tileVr.layoutParams = vrParams
                    tileVr.tag = position
                    var data: JSONObject? = item.data
                    if (data != null) {
                        val id: Int = data.getInt("id")
                        val image = tileVr.findViewById(R.id.tile_vr_image) as ImageView
                        // The image is cleared first so a reused view does not show the previous
                        // row's bitmap while the new one loads.
                        image.setImageBitmap(null);
                        var imageUrl: String? = null;
                        // The position tag is passed to the cache and compared again in
                        // loadImageFromCacheFinished.
                        image.tag = position
                        if (data.has("media")) {
                            var mediaData = data.getJSONObject("media")
                            if (mediaData.has("image_tile")) {
                                imageUrl = mediaData.getString("image_tile")
                            }
                            // The full image is used when image_tile is missing or empty.
                            if ((imageUrl == null || imageUrl!!.length == 0) && mediaData.has("image")) {
                                imageUrl = mediaData.getString("image")
                            }
                            // The cache key is built from the listing id, so each listing has its
                            // own entry. No image is requested when the media object is missing.
                            MediaCache.loadImageFromCache(activity, imageUrl, "metro_image_19_$id", image, image.tag, this)
                        }
                        val title = tileVr.findViewById(R.id.tile_vr_title) as TextView
                        if (data.has("name")) {
                            title.setTypeface(activity.helveticaLtBold)
                            title.text = data.getString("name")
                        } else {
                            // The empty text clears a name left over from a reused row.
                            title.text = ""
                        }
                        val category = tileVr.findViewById(R.id.tile_vr_category) as TextView
                        category.setTypeface(activity.helveticaLtBold)
                        val button = tileVr.findViewById(R.id.tile_vr_button) as Button
                        // The id is stored on the button, and onClick reads it from the clicked
                        // view's tag rather than from a captured variable.
                        button.tag = id
                        button.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                val activityIntent = Intent(activity, VrActivity::class.java)
                                // VrActivity receives the listing type and id as intent extras.
                                activityIntent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", CoreActivity.LISTING_VR)
                                activityIntent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", view!!.tag as Int)
                                activity.startActivity(activityIntent)
                            }
                        })
                    }
                }
                Type.Notice -> {
                    notice.text = item.text
                    notice.setTypeface(activity.helveticaLtRoman)
                    notice.visibility = View.VISIBLE
                }
                else -> {
                }
            }
        }
        return rowView
    }

    /**
     * Shows the loaded image only if the view still belongs to the requested row
     */
    override fun loadImageFromCacheFinished(image: Bitmap?, imageView: ImageView?, listingItemId: Any?) {
        // A tag that no longer matches means the ImageView now shows another position, so the late
        // bitmap is ignored.
        if (imageView != null && imageView.tag == listingItemId) {
            imageView.setImageBitmap(image)
        }
    }
}
