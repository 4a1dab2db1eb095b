/*
 * Carries a device's identifier and hardware description, all as non-null strings.
 */
package com.brilato.coldplayer.domain.license.model

data class DeviceRegistrationRequest(
    val androidId: String,
    val manufacturer: String,
    val model: String,
    val hardware: String,
    val board: String
)
