/*
 * Orders strings Z to A case-insensitively by swapping the operands of the ascending comparison.
 */
package com.brilato.coldplayer.ui.vod

import java.util.Locale

internal class DescendingLowercaseComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(b.lowercase(Locale.ROOT), a.lowercase(Locale.ROOT))
}
