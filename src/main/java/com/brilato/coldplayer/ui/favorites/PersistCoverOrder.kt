package com.brilato.coldplayer.ui.favorites

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.FavoriteList

/** Persist the cover order for [list].
 *
 * @param app     The [ColdPlayerApp] whose favoritesRepository is used.
 * @param list    Favourite list whose order is saved.
 * @param numbers Numbers in their new order. */
internal suspend fun persistCoverOrder(
    app: ColdPlayerApp,
    list: FavoriteList,
    numbers: List<Int>,
) {
    // The full order goes in one call, keyed by the list id; each number's position in numbers is
    // its new place.
    app.favoritesRepository.reorderAll(list.id, numbers)
}
