/*
 * One call that takes a key code with its event and returns a Boolean.
 */
package com.brilato.coldplayer.ui.vod

import android.view.KeyEvent

interface VodKeyHost {
    fun handleKey(keyCode: Int, event: KeyEvent): Boolean
}
