/*
 * Key-value storage contract the health counters use, letting initForTest substitute a store for
 * SharedPreferences.
 */
package com.brilato.coldplayer.domain.health

interface HealthStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun getLong(key: String): Long
    fun putLong(key: String, value: Long)
    fun increment(key: String)
    fun remove(keys: List<String>)
}
