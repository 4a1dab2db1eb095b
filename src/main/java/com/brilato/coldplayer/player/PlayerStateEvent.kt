package com.brilato.coldplayer.player

import androidx.media3.common.Player

/**
 * Versiegelte Supertyp-Hierarchie fuer Player-Zustandsaenderungen.
 */
sealed interface PlayerStateEvent {

    /** Buffering-Status hat sich geaendert. */
    data class BufferingStateChanged(
        val isBuffering: Boolean,
        val percentage: Int,
        val isInitial: Boolean = false,
    ) : PlayerStateEvent

    /** Ein Wiedergabefehler ist aufgetreten. */
    data class ErrorOccurred(
        val errorMessage: String,
        val retryCount: Int,
        val maxRetries: Int,
    ) : PlayerStateEvent

    /** Fehler erkannt, das Geraet kann den Stream nicht decodieren. */
    data class CodecCapabilityError(
        val errorMessage: String,
        val videoWidth: Int,
        val videoHeight: Int,
    ) : PlayerStateEvent

    /** Recovery wurde gestartet. */
    data class RecoveryStarted(
        val bufferProfileName: String,
    ) : PlayerStateEvent

    /** Recovery war erfolgreich. */
    data class RecoverySucceeded(
        val bufferProfileName: String,
    ) : PlayerStateEvent

    /** Recovery ist fehlgeschlagen. */
    data class RecoveryFailed(
        val errorMessage: String,
    ) : PlayerStateEvent

    /** Es wird der Software-Decoder-Fallback versucht. */
    data class SoftwareDecoderFallbackStarted(
        val videoWidth: Int,
        val videoHeight: Int,
    ) : PlayerStateEvent

    /** Player-Instanz wurde neu aufgebaut. */
    data class PlayerRebuilt(
        val newPlayer: Player,
    ) : PlayerStateEvent
}
