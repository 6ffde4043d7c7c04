/*
 * Keeps a process-wide in-memory map of string or integer values, each under a key, guarded by one
 * lock and with an optional expiry in whole seconds since the epoch. Setters overwrite any entry
 * under the same key. Getters return null for a missing key, for a value of the other type, or for
 * an entry whose expiry has passed, and they remove expired entries as they read them.
 */
package com.fg.iloveny.Core.Cache

// TEMPORARY CACHE { ===========
private val temporaryCacheLocker = Any()
private var _temporaryCache = HashMap<String, TemporaryItem>()
fun GetTemporaryValueString(key: String): String? { synchronized(temporaryCacheLocker) {
    val item = _temporaryCache[key] ?: return null
    // A key that holds an int reads as null here but stays in the map.
    if (item.stringValue == null) return null
    // Validate if is no longer valid
    val validUntil = item.validUntil
    if (validUntil != null) {
        // Get current local stamp in seconds
        val millisecondsPassed = System.currentTimeMillis()
        val now: Long = millisecondsPassed / 1000
        // This is a strict comparison: with validUntil 1000 and now 1000 the item is still
        // returned, and a null validUntil never expires.
        if (validUntil < now) {
            _temporaryCache.remove(key)
            return null
        }
    }
    return item.stringValue
}}
fun GetTemporaryValueInt(key: String): Int? { synchronized(temporaryCacheLocker) {
    val item = _temporaryCache[key] ?: return null
    if (item.intValue == null) return null
    // Validate if is not valid anymore
    val validUntil = item.validUntil
    if (validUntil != null) {
        // Get current local stamp in seconds
        val millisecondsPassed = System.currentTimeMillis()
        val now: Long = millisecondsPassed / 1000
        if (validUntil < now) {
            _temporaryCache.remove(key)
            return null
        }
    }
    return item.intValue
}}
fun SetTemporaryValueString(validUntil: Long?, key: String, value: String) { synchronized(temporaryCacheLocker) {
    _temporaryCache[key] = TemporaryItem(validUntil, key, value)
}}
fun SetTemporaryValueInt(validUntil: Long?, key: String, value: Int): Unit { synchronized(temporaryCacheLocker) {
    _temporaryCache[key] = TemporaryItem(validUntil, key, value)
}}
// } ===========
