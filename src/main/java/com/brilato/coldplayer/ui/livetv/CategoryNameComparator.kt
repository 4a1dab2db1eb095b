/*
 * Orders category names alphabetically without regard to case by comparing their lowercased forms.
 */
package com.brilato.coldplayer.ui.livetv

private class CategoryNameComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val la = a.lowercase()
        val lb = b.lowercase()
        return compareValues(la, lb)
    }
}
