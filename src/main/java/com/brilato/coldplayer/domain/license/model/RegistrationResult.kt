/*
 * Registration outcome: a device id on success, or a message for a rejected secret or a network
 * error.
 */
package com.brilato.coldplayer.domain.license.model

sealed class RegistrationResult {
    data class Success(val deviceId: String) : RegistrationResult()
    data class InvalidSecret(val message: String) : RegistrationResult()
    data class NetworkError(val message: String) : RegistrationResult()
}
