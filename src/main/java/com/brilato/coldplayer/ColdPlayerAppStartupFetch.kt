package com.brilato.coldplayer

import com.brilato.coldplayer.domain.message.MessageSync

/**
 * Startup mesaj fetch.
 * Mesajları çekip kuyruğa ekler.
 */
internal suspend fun ColdPlayerApp.fetchStartupMessages(id: String, token: String) {
    // id and token are passed through unchanged, with no checks here.
    MessageSync.fetchAndQueue(id, token)
}
