/*
 * Holds a registration result: device id and token, license status, and trial and activation
 * state.
 */
package com.brilato.coldplayer.domain.license.model

/**
 * Expiry times stay as nullable raw strings and are not parsed here.
 */
data class DeviceRegistrationResponse(
    val deviceId: String,
    val deviceToken: String,
    val status: LicenseStatus,
    val activated: Boolean,
    val inTrial: Boolean,
    val trialExpiresAt: String?,
    val activationType: ActivationType?,
    val expiresAt: String?
)
