package com.brilato.coldplayer.data.update

/**
 * Represents parsed update metadata.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String?,
    val releaseNotes: String,
    val minRequiredVersionCode: Int,
    val forceUpdate: Boolean,
    val nonce: String?,
    val timestamp: Long?,
    val signature: String?
)
