/*
 * Holds one admin message as fetchMessages parses it from JSON.
 */
package com.brilato.coldplayer.data.diag

data class AdminMessage(
    val id: String,
    val deviceId: String,
    val text: String,
    val timestamp: Long,
    val nonce: String,
    val signature: String
)
