@file:JvmName("MainFragmentKt")

package com.fg.iloveny.vr

// Tag of the VR main fragment
val FRAGMENT_TAG: String = "VR.MainFragment"
