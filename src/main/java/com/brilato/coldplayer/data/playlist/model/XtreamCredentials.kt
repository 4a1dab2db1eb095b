/*
 * Holds Xtream login details and builds the API and stream URLs from baseUrl, username and
 * password; host and port are not read by these builders.
 */
package com.brilato.coldplayer.data.playlist.model

data class XtreamCredentials(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val baseUrl: String,
    val outputFormat: String? = null
) {
    val apiUrl: String
        get() = "$baseUrl/player_api.php?username=$username&password=$password"

    fun liveStreamUrl(streamId: Int): String {
        // With outputFormat "ts", stream 7 becomes baseUrl/live/user/pass/7.ts; with null, the URL
        // has neither a live segment nor an extension.
        return if (outputFormat != null)
            "$baseUrl/live/$username/$password/$streamId.$outputFormat"
        else
            "$baseUrl/$username/$password/$streamId"
    }

    fun vodStreamUrl(streamId: Int, containerExtension: String): String {
        // Only a ts container is switched to m3u8 when that output is chosen; for example, mkv
        // stays mkv.
        val ext = if (outputFormat == "m3u8" && containerExtension == "ts") {
            "m3u8"
        } else {
            containerExtension
        }
        return "$baseUrl/movie/$username/$password/$streamId.$ext"
    }

    fun seriesStreamUrl(streamId: Int, containerExtension: String): String {
        val ext = if (outputFormat == "m3u8" && containerExtension == "ts") {
            "m3u8"
        } else {
            containerExtension
        }
        return "$baseUrl/series/$username/$password/$streamId.$ext"
    }
}
