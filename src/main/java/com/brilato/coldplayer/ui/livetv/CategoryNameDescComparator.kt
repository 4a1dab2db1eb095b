/*
 * Orders category names in reverse alphabetical order, ignoring letter case.
 */
package com.brilato.coldplayer.ui.livetv

private class CategoryNameDescComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(b.lowercase(), a.lowercase())
}
