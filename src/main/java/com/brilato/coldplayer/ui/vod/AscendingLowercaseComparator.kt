/*
 * Orders strings A to Z case-insensitively, lowercasing with the root locale.
 */
package com.brilato.coldplayer.ui.vod

import java.util.Locale

internal class AscendingLowercaseComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(Locale.ROOT), b.lowercase(Locale.ROOT))
}
