package com.brilato.coldplayer.ui.common

/**
 * Builds the URL of the web page where a playlist is entered for a given device (shown as a QR).
 */
object PlaylistEntryLinks {
    const val BASE_URL = "https://media-backend.example/playlist-upload.html"

    /**
     * The device id is appended as given, as the deviceId query parameter.
     */
    fun uploadUrl(deviceId: String): String =
        "$BASE_URL?deviceId=$deviceId"
}
