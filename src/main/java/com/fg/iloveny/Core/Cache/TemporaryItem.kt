package com.fg.iloveny.Core.Cache

/**
 * One entry of the temporary cache: a String or an Int value, valid until the given second
 * (null: never expires).
 */
class TemporaryItem private constructor(val validUntil: Long?, val key: String, val stringValue: String?, val intValue: Int?) {
    constructor(validUntil: Long?, key: String, value: String) : this(validUntil, key, value, null)
    constructor(validUntil: Long?, key: String, value: Int) : this(validUntil, key, null, value)
}
