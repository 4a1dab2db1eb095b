/*
 * Wraps android.util.Log so that anything a log call throws is swallowed, and keeps warnings and
 * errors in a small in-memory ring. Each w and e call appends a timestamped entry before logging,
 * while d only logs. getRecentErrors copies the ring under the same lock that guards appends.
 */
package com.brilato.coldplayer.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * Android loglarını saran ince wrapper + küçük bir in-memory
 * hata halkası (son 10 log).
 *
 * `Log` çağrılarının attığı hatalar yutulur. Halkaya yalnızca `w`/`e`
 * seviyeleri yazılır.
 */
object AppLog {

    private const val MAX_RING_SIZE = 10
    private val ring = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** Kaydedilen son [MAX_RING_SIZE] log satırı. */
    fun getRecentErrors(): List<String> = synchronized(ring) { ring.toList() }

    private fun recordRing(level: String, tag: String, msg: String) {
        // SimpleDateFormat is not thread-safe, so formatting is serialized on it; messages are cut
        // to 150 characters.
        val entry = synchronized(timeFormat) { timeFormat.format(Date()) } +
            " $level/$tag: ${msg.take(150)}"
        synchronized(ring) {
            ring.addLast(entry)
            // The oldest entries are evicted first: an 11th entry drops the first, leaving 10.
            while (ring.size > MAX_RING_SIZE) ring.removeFirst()
        }
    }

    fun d(tag: String, msg: String) {
        try {
            Log.d(tag, msg)
        } catch (_: Throwable) {
            // `Log` atarsa yutulur.
        }
    }

    fun w(tag: String, msg: String) {
        // Recording comes before the Log call, so the entry is kept even if Log throws.
        recordRing("W", tag, msg)
        try {
            Log.w(tag, msg)
        } catch (_: Throwable) {
        }
    }

    fun w(tag: String, msg: String, throwable: Throwable) {
        recordRing("W", tag, msg)
        try {
            Log.w(tag, msg, throwable)
        } catch (_: Throwable) {
        }
    }

    fun e(tag: String, msg: String) {
        recordRing("E", tag, msg)
        try {
            Log.e(tag, msg)
        } catch (_: Throwable) {
        }
    }
}
