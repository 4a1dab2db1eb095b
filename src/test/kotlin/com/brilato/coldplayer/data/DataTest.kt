package com.brilato.coldplayer.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.brilato.coldplayer.data.db.AppDatabase
import com.brilato.coldplayer.data.db.ColdPlayerDbHelper
import org.junit.After
import org.junit.Before

/** Base of the data tests: the app context, and a fresh database for every test. */
abstract class DataTest {

    protected val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * AppDatabase keeps its helper in a static field, which outlives the test's files; work an
     * earlier test left running may have opened it again on that test's files.
     */
    @Before @After
    fun closeDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(AppDatabase) as ColdPlayerDbHelper?)?.close()
        field.set(AppDatabase, null)
    }

    protected fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
