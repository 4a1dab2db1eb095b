/*
 * Passes the report JSON, id and token straight to DiagApiClient.sendHealthReport and returns once
 * it completes.
 */
package com.brilato.coldplayer

import com.brilato.coldplayer.data.diag.DiagApiClient

/**
 * Sendet den Startup-Health-Report an die Diagnose-API.
 */
internal suspend fun sendStartupHealthReport(reportJson: String, id: String, token: String) {
    DiagApiClient.sendHealthReport(
        reportJson,
        id,
        token,
    )
}
