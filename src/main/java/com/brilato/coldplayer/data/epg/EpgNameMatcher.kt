package com.brilato.coldplayer.data.epg

/**
 * Fallback channel-name matching for EPG assignment.
 *
 * Many IPTV providers ship XMLTV guides keyed by human-readable display
 * names (e.g. `<channel id="ABC News">`) while channel listings may use
 * slightly different labels (e.g. `"UK: ABC News HD"`). This object
 * builds a normalised lookup and provides a [matchByDisplayName] method
 * to resolve a channel name against it.
 */
object EpgNameMatcher {

    /** Strips common country prefixes like `"UK: "`, `"US: "`, etc. */
    private val COUNTRY_PREFIX_REGEX = Regex("^[A-Za-z]{2}:\\s*")

    /** Strips common quality suffixes: `" HD"`, `" FHD"`, `" UHD"`, `" 4K"`, `" SD"`, `" FULL HD"`. */
    private val QUALITY_SUFFIX_REGEX =
        Regex("\\s+(HD|FHD|UHD|4K|SD|FULLHD|FULL\\s*HD)$", RegexOption.IGNORE_CASE)

    /**
     * Normalises a channel display name for fuzzy comparison.
     * Lowercases, trims, strips leading country prefixes and trailing quality tags.
     */
    fun normalise(name: String): String {
        var s = name.trim()
        // Only a leading two-letter code plus colon is removed, before the suffix step, so "UK:
        // ABC News HD" becomes "ABC News HD", then "ABC News", then "abc news".
        s = COUNTRY_PREFIX_REGEX.replaceFirst(s, "")
        // The tag must follow whitespace and end the string, so "ABCHD" is unchanged and only one
        // trailing tag goes: "News HD 4K" becomes "News HD".
        s = QUALITY_SUFFIX_REGEX.replace(s, "")
        // Lowercasing last makes the lookup case-insensitive on both sides.
        return s.trim().lowercase()
    }

    /**
     * Builds a normalised-name → tvg-id index from all `<channel>`
     * `<display-name>` values found in the XMLTV parse result.
     *
     * For channels with multiple display names (e.g. English + local),
     * every variant is indexed so any of them can match; the first
     * channel to claim a normalised name keeps it.
     */
    fun buildDisplayNameIndex(
        channelDisplayNames: Map<String, List<String>>
    ): Map<String, String> {
        val index = mutableMapOf<String, String>()
        for ((tvgId, displayNames) in channelDisplayNames) {
            if (tvgId.isBlank()) continue
            for (dn in displayNames) {
                val norm = normalise(dn)
                // Blank keys are never stored, and when names collide the earliest tvg-id in the
                // map's iteration order keeps the key.
                if (norm.isNotBlank() && norm !in index) {
                    index[norm] = tvgId
                }
            }
        }
        return index
    }

    /**
     * Attempts to find a matching `tvg-id` for [channelName] using
     * normalised display-name lookup.
     *
     * Returns `null` if no match is found.
     */
    fun matchByDisplayName(
        channelName: String,
        displayNameIndex: Map<String, String>
    ): String? {
        val norm = normalise(channelName)
        // A name that normalises to nothing, such as "UK: ", returns null instead of a lookup.
        if (norm.isBlank()) return null
        return displayNameIndex[norm]
    }
}
