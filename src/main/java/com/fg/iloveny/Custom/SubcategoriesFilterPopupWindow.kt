/*
 * Builds and shows a full-screen popup that fades in and lets the user toggle subcategories, plus
 * an optional featured flag. The subcategories come from a JSON object mapping identifiers to HTML
 * labels. NewPopupWindow inflates the layout, copies the starting selection into the popup's own
 * list, wires each row and the close button, then shows the popup and fades it in. Row clicks flip
 * an identifier in selectedSubcategories, or flip featured, and switch the close button to a GO
 * style. Hide fades out and dismisses, and only then hands the current selection and flag to the
 * callback, so tapping the shadow and tapping close both commit the selection.
 */
package com.fg.iloveny.Custom

import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.fg.iloveny.Model.CoreActivity
import com.fg.iloveny.R

import org.json.JSONObject

/**
 * The constructor is private, so instances come only from NewPopupWindow, which fills in the
 * fields below and shows the popup.
 */
class SubcategoriesFilterPopupWindow private constructor(contentView: View, width: Int, height: Int) : PopupWindow(contentView, width, height) {

    /**
     * This starts as a copy of the caller's list, so toggling rows leaves the passed-in list
     * untouched; this same list is handed to the callback.
     */
    val selectedSubcategories: MutableList<String> = ArrayList()
    var featured = false
    var callback: ISubcategoriesFilterPopupWindowCallback? = null

    /**
     * Adds the key if absent, otherwise removes it, and keeps the row's indicator image in step,
     * so the list never holds a duplicate from clicks.
     */
    private fun ItemOnClick(key: String, item: FrameLayout) {
        val image = item.findViewById<ImageView>(R.id.metro_subcategory_popup_list_item_image)
        if (selectedSubcategories.contains(key)) {
            selectedSubcategories.remove(key)
            image.setImageResource(R.drawable.metro_subcategory_item)
        } else {
            selectedSubcategories.add(key)
            image.setImageResource(R.drawable.metro_subcategory_item_active)
        }
    }

    /**
     * Restyles the close button as a square GO button with a right margin. It is reapplied on
     * every toggle and never reverted, so after any change the button stays GO even if the
     * selection returns to where it started.
     */
    private fun CloseAsGo(close: Button) {
        val res = close.context.resources
        close.layoutParams = LinearLayout.LayoutParams(res.getDimension(R.dimen.metro_region_popup_close_go).toInt(), res.getDimension(R.dimen.metro_region_popup_close_go).toInt()).apply {
            setMargins(0, 0, res.getDimension(R.dimen.metro_subcategory_close_r).toInt(), 0)
        }
        close.text = "GO"
        close.contentDescription = "GO"
        close.setBackgroundResource(R.drawable.metro_region_popup_close_go_selector)
    }

    /**
     * The callback runs in the end action after dismiss, so it fires only once the 400 ms fade-out
     * completes, not at the moment of the tap.
     */
    fun Hide() {
        this.contentView.animate().apply {
            alpha(0f)
            duration = 400
            withEndAction {
                dismiss()
                callback?.SubcategoriesSelected(selectedSubcategories, featured)
            }
        }
    }

    companion object {
        /**
         * selectedSubcategories decides which rows start active and whether close starts as GO;
         * useFeatured decides whether the featured row appears at all.
         */
        fun NewPopupWindow(parent: ViewGroup, coreActivity: CoreActivity, title: String, subcategories: JSONObject, selectedSubcategories: List<String>, useFeatured: Boolean, featuredValue: Boolean, callback: ISubcategoriesFilterPopupWindowCallback): SubcategoriesFilterPopupWindow {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.metro_subcategory_popup, parent, false)

            // Create the popup and save the original selection
            val popup = SubcategoriesFilterPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            popup.selectedSubcategories.addAll(selectedSubcategories)
            popup.featured = featuredValue
            popup.callback = callback

            // If the shadow gets clicked, direct it to the Hide function
            view.findViewById<View>(R.id.metro_subcategory_popup_shadow).setOnClickListener { popup.Hide() }
            // Dont let any click on the container propagate
            view.findViewById<View>(R.id.metro_subcategory_popup_container).setOnClickListener { }
            // General button handling
            val close = view.findViewById<Button>(R.id.metro_subcategory_popup_close)
            // Closing does not discard changes: it goes through Hide, which reports the current
            // selection like the shadow does.
            close.setOnClickListener { popup.Hide() }


            // Pass the title
            val headline = view.findViewById<TextView>(R.id.metro_subcategory_popup_headline)
            headline.typeface = coreActivity.helveticaLtBold
            headline.text = title


            // Set the only featured button and value
            val listItem = view.findViewById<FrameLayout>(R.id.metro_subcategory_popup_featured)
            // When the featured row is hidden, featured keeps featuredValue and is reported back
            // unchanged.
            if (!useFeatured) {
                listItem.visibility =  View.GONE
            } else {
                listItem.findViewById<View>(R.id.metro_subcategory_popup_list_item_delimiter).setBackgroundResource(R.color.action_bar_delimiter)


                // Set the shared button event listener
                val button = listItem.findViewById<Button>(R.id.metro_subcategory_popup_list_item_button)
                button.typeface = coreActivity.archerSSmBook
                button.text = coreActivity.getString(R.string.Only_Featured)
                // The image is chosen from the value before negation: if featured was true the
                // plain icon is shown, then featured becomes false.
                button.setOnClickListener {
                    // Set the image
                    if (popup.featured) listItem.findViewById<ImageView>(R.id.metro_subcategory_popup_list_item_image).setImageResource(R.drawable.metro_subcategory_item)
                    else listItem.findViewById<ImageView>(R.id.metro_subcategory_popup_list_item_image).setImageResource(R.drawable.metro_subcategory_item_active)
                    // Negate the featured value
                    popup.featured = !popup.featured
                    // Then show the close button as Go
                    popup.CloseAsGo(close)
                }

                // If the featured is selected, select it on start
                if (featuredValue) listItem.findViewById<ImageView>(R.id.metro_subcategory_popup_list_item_image).setImageResource(R.drawable.metro_subcategory_item_active)
            }


            // List the item by the given JSONObject
            try {
                val listWrapper = view.findViewById<LinearLayout>(R.id.metro_subcategory_popup_list)
                for (identifier in subcategories.keys()) {
                    // Each row is a fresh view, and its click closure captures this row and this
                    // identifier, so a click toggles only its own key.
                    val listItem = inflater.inflate(R.layout.metro_subcategory_popup_list_item, listWrapper, false) as FrameLayout

                    // Set the shared button event listener
                    val button = listItem.findViewById<Button>(R.id.metro_subcategory_popup_list_item_button)
                    button.typeface = coreActivity.archerSSmBook
                    // Labels are parsed as HTML, using the overload with flags 0 above API level N
                    // and the single-argument form otherwise.
                    button.text = (if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) Html.fromHtml(subcategories.getString(identifier), 0) else Html.fromHtml(subcategories.getString(identifier)))
                    button.setOnClickListener {
                        popup.ItemOnClick(identifier, listItem)
                        popup.CloseAsGo(close)
                    }

                    // If the subcategory was before present in the given selectedSubcategories change the icon
                    if (popup.selectedSubcategories.contains(identifier)) {
                        listItem.findViewById<ImageView>(R.id.metro_subcategory_popup_list_item_image).setImageResource(R.drawable.metro_subcategory_item_active)
                    }


                    // Add it to the list
                    listWrapper.addView(listItem)
                }
            } catch (e: Exception) {
                // A JSON read error stops adding rows at that point; rows already added stay, and
                // the popup still opens.
                Log.e("iloveny", Log.getStackTraceString(e))
            }

            // If the original selection has elements, property show the Go instead of the default Close
            if (selectedSubcategories.size > 0) popup.CloseAsGo(close)

            // Show the popup
            popup.showAtLocation(parent, Gravity.CENTER, 0, 0)
            // Show fader animation
            view.setAlpha(0f)
            // The content fades in from full transparency over 400 ms, the same duration as the
            // fade-out in Hide.
            view.animate().apply {
                alpha(1f)
                duration = 400
            }

            // And return it
            return popup
        }
    }
}
