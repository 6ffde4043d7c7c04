/*
 * Describes one list entry: a required Type plus optional headline, region, text and JSON data.
 */
package com.fg.iloveny.vr

import org.json.JSONObject

/**
 * Region and text are var, so they can change after construction, which also changes equality and
 * hashCode.
 */
data class MainListItem(val type: Type, val headline: String? = null, var region: String? = null, var text: String? = null, val data: JSONObject? = null )
