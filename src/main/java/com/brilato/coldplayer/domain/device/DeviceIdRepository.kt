package com.brilato.coldplayer.domain.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

/**
 * DeviceIdRepository: Generates and manages a stable, hashed device ID.
 * Uses ANDROID_ID + static salt (manufacturer, model, hardware, board) to produce
 * SHA-256 hash truncated to 12 hex characters, formatted as XX:XX:XX:XX:XX:XX.
 */
class DeviceIdRepository(private val context: Context) {

    /**
     * Gets or creates a stable device ID deterministically.
     * Uses ANDROID_ID + static salt -> SHA-256 -> hex -> truncate to 12 chars -> format XX:XX:XX:XX:XX:XX
     */
    fun getOrCreate(): String {
        // ANDROID_ID is required, so this throws instead of returning a fallback ID.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: throw IllegalStateException("ANDROID_ID not available")

        // The fields are joined without separators. The ID stays the same only while ANDROID_ID
        // and these build values stay the same.
        val staticSalt = buildString {
            append(Build.MANUFACTURER)
            append(Build.MODEL)
            append(Build.HARDWARE)
            append(Build.BOARD)
        }

        return hashToMac(androidId, staticSalt)
    }

    private fun hashToMac(androidId: String, salt: String): String {
        val input = androidId + salt
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // "%02x" pads each byte to two characters, so the 32-byte digest always gives 64 hex
        // characters.
        val hexString = hashBytes.joinToString("") { byte ->
            "%02x".format(byte)
        }
        // Keeps 12 hex characters (48 bits), which become the six pairs below.
        val hex12 = hexString.take(12)
        // Format: XX:XX:XX:XX:XX:XX
        return hex12.chunked(2).joinToString(":") { it.uppercase(Locale.ROOT) }
    }
}
