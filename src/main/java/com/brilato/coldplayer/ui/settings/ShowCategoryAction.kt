/*
 * Wraps the arguments for reopening the category settings dialog in a callable object.
 */
package com.brilato.coldplayer.ui.settings

import com.brilato.coldplayer.ColdPlayerApp
import com.brilato.coldplayer.data.playlist.model.ChannelCategory
import kotlin.jvm.internal.Ref

/**
 * Implementing () -> Unit lets the object be passed wherever a no-argument callback is expected.
 * Each call reopens the dialog with the stored arguments.
 */
internal class ShowCategoryAction(
    private val app: ColdPlayerApp,
    private val playlistUrl: String,
    private val category: ChannelCategory,
    private val names: Ref.ObjectRef<List<String>>,
    private val onChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        CategorySettingsDialog.showCategorySettingsDialog(app, playlistUrl, category, names, onChanged)
    }
}
