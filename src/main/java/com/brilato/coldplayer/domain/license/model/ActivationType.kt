/*
 * Lists the two activation kinds a license can have.
 */
package com.brilato.coldplayer.domain.license.model

enum class ActivationType {
    ONE_YEAR,
    FOREVER;

    companion object {
        /**
         * Matches names ignoring case, so "forever" gives FOREVER; null or unknown text yields
         * null.
         */
        fun fromString(value: String?): ActivationType? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
