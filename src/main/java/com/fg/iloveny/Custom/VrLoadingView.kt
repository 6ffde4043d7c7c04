/*
 * Shows an overlay of New York facts that swap on a timer while it is visible. ShowFact makes the
 * view visible, draws a fact and starts a Timer that posts RandomFact to the main thread every
 * ROTATION_INTERVAL milliseconds. HideFact and onPause cancel that timer. onResume restarts it
 * only while the view is visible. RandomFact picks from FACTS without repeats by tracking used
 * indices in the file-level seenFacts list, which every instance shares and which empties once all
 * facts have been used.
 */
package com.fg.iloveny.Custom

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.fg.iloveny.Model.CoreActivity
import com.fg.iloveny.R
import java.util.Random
import java.util.Timer
import java.util.TimerTask

/**
 * Milliseconds used as both the first delay and the repeat period of each rotation timer; it is
 * read when a timer is scheduled, so a change affects only timers started afterwards.
 */
internal var ROTATION_INTERVAL = 5000L
internal val FACTS = arrayOf(
        "Howe Caverns, discovered in 1842 by Lester Howe, stretches as deep as 15 stories beneath the earth's surface.",
        "Although the 1969 Woodstock Festival was originally planned for Woodstock, NY, it was actually held on a farm in Bethel, where 500,000 gathered for peace, love, and music.",
        "Lucille Ball, America's first lady of television comedy, grew up in Jamestown, now home to the National Comedy Center.",
        "The Lake Erie Concord Belt is the oldest and largest Concord grape-growing region in the world and this region is the second-largest producer of grapes in North America after Napa Valley.",
        "Keuka Lake, one of the eleven Finger Lakes, is believed to be the only \"Y\" shaped lake in the US, and one of only a few in the world.",
        "The Great New York State Fair, which started in Syracuse in 1841, was the first state fair in the entire country and continues to be one of the largest nationwide.",
        "Niagara Falls State Park is the oldest state park in America, established in 1885 at the Niagara Reservation.",
        "Walkway Over the Hudson State Historic Park is the world’s longest elevated pedestrian bridge at 1.28 miles long.",
        "Montauk Point Lighthouse, the oldest lighthouse in New York State, was completed in 1796.",
        "The Antique Boat Museum in the Thousand Islands has the largest collection of antique and classic boats in North America!",
        "Binghamton is the carousel capital of the world with six antique carousels in one area—and you can ride all of them for free!"
    )

/**
 * Indices into FACTS already drawn, shared by every VrLoadingView because it lives at file level;
 * RandomFact replaces it with an empty list once it holds as many entries as FACTS.
 */
internal var seenFacts = arrayListOf<Int>()

class VrLoadingView : FrameLayout {
    private var fact:TextView? = null
    // Non-null only while a rotation is scheduled; each cancel is followed by setting it to null
    // so that onResume and ShowFact can later start a new Timer instead of skipping it.
    private var timer:Timer? = null

    constructor(context: Context) : super(context) {
        Initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        Initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        Initialize(context)
    }

    fun onResume() {
        // Both checks keep repeated resumes from stacking a second timer and keep a hidden view
        // from rotating.
        if (visibility == View.VISIBLE && timer == null) {
            timer = Timer()
            timer?.schedule(FactRotationTimerTask(), ROTATION_INTERVAL, ROTATION_INTERVAL)
        }
    }

    fun onPause() {
        timer?.cancel()
        timer = null
    }

    private fun Initialize(context: Context) {
        // Clearing first means each constructor leaves exactly one inflated layout inside this
        // view.
        removeAllViews()

        val view = LayoutInflater.from(context).inflate(
            R.layout.vr_loading_view,
            this,
            true
        )
        // With attachToRoot true, inflate returns the root, so this listener is set on the
        // VrLoadingView itself.
        view.setOnClickListener {
            //Consume clicks so they don't reach the views underneath
        }
        view.findViewById<TextView>(R.id.vr_loading_headline).typeface = CoreActivity.GetHelveticaBold(context)
        view.findViewById<TextView>(R.id.vr_loading_message).typeface = CoreActivity.GetHelveticaBold(context)
        view.findViewById<TextView>(R.id.vr_loading_fact_headline).typeface =
            CoreActivity.GetHelveticaBold(context)

        fact = view.findViewById(R.id.vr_loading_fact)
        fact?.typeface = CoreActivity.GetHelveticaBold(context)

    }

    fun ShowFact() {
        // A new fact is drawn only on the hidden-to-visible change; calling again while visible
        // keeps the current text and only ensures a timer runs.
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
            RandomFact()
        } else {
            visibility = View.VISIBLE
        }
        if (timer == null) {
            timer = Timer()
            timer?.schedule(FactRotationTimerTask(), ROTATION_INTERVAL, ROTATION_INTERVAL)
        }
    }

    fun HideFact() {
        visibility = View.GONE
        timer?.cancel()
        timer = null
    }

    internal fun RandomFact() {
        // Starts a new round once every fact has been used; with the 11 entries of FACTS, the 12th
        // call clears the history and any index can come up again.
        if (seenFacts.size >= FACTS.size) {
            seenFacts = arrayListOf<Int>()
        }
        val remaining = arrayListOf<Int>()
        for (i in 0..(FACTS.size - 1)) {
            if (!seenFacts.contains(i)) {
                remaining.add(i)
            }
        }
        // Empty only when FACTS itself is empty, in which case the text is left unchanged.
        if (remaining.size > 0) {
            val rand = remaining[Random().nextInt(remaining.size)]
            seenFacts.add(rand)
            // Fades out over 200 ms, swaps the text in the end action, then fades back in over 200
            // ms, so each change takes about 400 ms.
            fact?.let { factNow ->
                factNow.animate().alpha(0f).setDuration(200).withEndAction {
                    factNow.text = FACTS[rand]
                    factNow.animate().alpha(1f).setDuration(200).start()
                }.start()
            }
        }
    }

    // Declared inner so run can reach RandomFact on the view that scheduled it.
    internal inner class FactRotationTimerTask : TimerTask() {
        override fun run() {
            try {
                // run executes on the Timer's background thread, so the work is posted to the main
                // looper, where the TextView and its animations must be touched.
                Handler(Looper.getMainLooper()).post {
                    try {
                        RandomFact()
                    } catch (e: Exception) {
                        Log.e("iloveny", Log.getStackTraceString(e))
                    }
                }
            } catch (e: Exception) {
                Log.e("iloveny", Log.getStackTraceString(e))
            }
        }
    }
}
