/*
 * Backs the health counters with a private SharedPreferences file. Every write goes through
 * apply(), so changes are visible in memory at once and saved to disk asynchronously.
 */
package com.brilato.coldplayer.domain.health

import android.content.Context
import android.content.SharedPreferences

class PrefsHealthStore(context: Context) : HealthStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("health_counters", Context.MODE_PRIVATE)
    
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
    
    /**
     * Unset or removed keys read as 0, which is what the report shows for counters cleared that
     * day.
     */
    override fun getLong(key: String): Long = prefs.getLong(key, 0L)
    override fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
    
    /**
     * Synchronized so two concurrent increments on this instance cannot read the same value and
     * lose a count.
     */
    @Synchronized
    override fun increment(key: String) {
        val current = prefs.getLong(key, 0L)
        prefs.edit().putLong(key, current + 1).apply()
    }
    
    override fun remove(keys: List<String>) {
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }
}
