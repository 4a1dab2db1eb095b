/*
 * Enumerates license states, with UNKNOWN as the fallback for unrecognised input.
 */
package com.brilato.coldplayer.domain.license.model

enum class LicenseStatus {
    TRIAL,
    ACTIVE,
    EXPIRED,
    UNKNOWN;

    companion object {
        /**
         * Matches names ignoring case; null or unmatched text such as "pending" gives UNKNOWN,
         * never null.
         */
        fun fromString(value: String?): LicenseStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
