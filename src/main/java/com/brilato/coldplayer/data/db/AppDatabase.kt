package com.brilato.coldplayer.data.db

import android.content.Context

/**
 * SQLite veritabanı yöneticisi.
 * Singleton pattern ile uygulama genelinde tek instance.
 */
object AppDatabase {

    @Volatile
    private var instance: ColdPlayerDbHelper? = null

    fun getInstance(context: Context): ColdPlayerDbHelper {
        // Re-checked under the lock so two racing threads never create two helpers.
        return instance ?: synchronized(this) {
            // applicationContext keeps the process-wide singleton from holding an Activity alive.
            instance ?: ColdPlayerDbHelper(context.applicationContext).also { newInstance ->
                instance = newInstance
            }
        }
    }
}
