/*
 * Holds a device status reply: whether the device exists, its trial and activation state, and its
 * license status, plus nonce, timestamp and signature fields.
 */
package com.brilato.coldplayer.domain.license.model

data class DeviceStatusResponse(
    val exists: Boolean,
    val deviceId: String,
    val activated: Boolean,
    val inTrial: Boolean,
    val trialExpiresAt: String?,
    val activationType: ActivationType?,
    val expiresAt: String?,
    val status: LicenseStatus,
    val nonce: String,
    val timestamp: Long,
    val signature: String
)
