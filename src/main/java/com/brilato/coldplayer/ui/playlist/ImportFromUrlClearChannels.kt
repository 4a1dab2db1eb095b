/*
 * Removes the cached channels stored for oldUrl through the fragment's repository when invoked.
 */
package com.brilato.coldplayer.ui.playlist

internal class ImportFromUrlClearChannels(
    private val fragment: PlaylistSettingsFragment,
    private val oldUrl: String
) {
    suspend operator fun invoke() {
        fragment.repo.clearChannelsOnly(oldUrl)
    }
}
