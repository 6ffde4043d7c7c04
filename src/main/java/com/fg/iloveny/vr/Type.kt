/*
 * Lists the five kinds of list entry; None has ordinal zero.
 */
package com.fg.iloveny.vr

enum class Type {
    None,
    Top,
    Loader,
    VR,
    Notice
}
