package com.brilato.coldplayer.domain.license

/**
 * Builds the URL of the activation webpage for a given device.
 */
object LicenseActivationLinks {
    const val BASE_URL = "https://license-portal.example/activate.html"

    /**
     * The device id is appended as given, as the deviceId query parameter.
     */
    fun activationUrl(deviceId: String): String =
        "$BASE_URL?deviceId=$deviceId"
}
