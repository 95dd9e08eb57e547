/*
 * Pointer handler that toggles the controls flag on a long press. It installs this only when no
 * photo is current, and with a photo present it detects no gestures.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File

internal class TapToggleControls(private val current: File?, private val controls: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (current == null) {
            detectTapGestures(onLongPress = { controls.value = !controls.value })
        }
    }
}
