/*
 * The outcomes of an update check: already current, a newer build that is optional or forced, or
 * one of several distinct failure kinds.
 */
package com.brilato.coldplayer.data.update

sealed interface UpdateCheckResult {
    data class UpToDate(val latestVersionCode: Int) : UpdateCheckResult
    data class UpdateAvailable(val info: UpdateInfo) : UpdateCheckResult
    data class ForceUpdate(val info: UpdateInfo) : UpdateCheckResult
    data object InvalidSecret : UpdateCheckResult
    data object InvalidSignature : UpdateCheckResult
    data object NetworkError : UpdateCheckResult
    data object Error : UpdateCheckResult
}
