/*
 * When invoked, clears the old playlist URL's cached channels via the fragment's repository.
 */
package com.brilato.coldplayer.ui.playlist

internal class SwitchToPlaylistClearChannels(
    private val fragment: PlaylistSettingsFragment,
    private val oldUrl: String
) {
    suspend operator fun invoke() {
        fragment.repo.clearChannelsOnly(oldUrl)
    }
}
