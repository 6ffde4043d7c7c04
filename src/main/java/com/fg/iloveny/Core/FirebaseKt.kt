@file:JvmName("FirebaseKt")

package com.fg.iloveny.Core

import android.content.Context

import com.google.firebase.iid.FirebaseInstanceId

import java.util.Calendar

/**
 * Set only when the instance-id task completes. Calling getInstance before that throws because the
 * lateinit is unset.
 */
private lateinit var instance: Firebase
fun getInstance() = instance

const val EXTRA_DATA = "com.fg.iloveny.EXTRA_FIREBASE_DATA"
const val PREFS_FILE = "com.fg.iloveny.firebase"
const val PREFS_OOS = "com.fg.iloveny.firebase_oos"
const val PREFS_EDITORIAL = "com.fg.iloveny.firebase_editorial"

fun InitInstance(context: Context) {
    val cal = Calendar.getInstance()
    // Raw zone offset in seconds, plus an hour when the zone uses daylight saving time
    zoneOffset = if (cal.timeZone.rawOffset != 0) cal.timeZone.rawOffset / 1000 else 0
    // For New York, a raw offset of -18000000 ms gives -18000 s, plus 3600 gives -14400.
    if (cal.timeZone.useDaylightTime()) zoneOffset += 3600
    FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { taskResult ->
        instance = Firebase(context, if (taskResult.isSuccessful) taskResult.result?.token else null)
    }
}
var zoneOffset: Int = 0
