/*
 * Handles a tap on a gallery thumbnail. While any selection exists, the tap toggles that file in
 * the selection. Otherwise it opens the photo with the gallery and controls closed and the strip
 * shown.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

internal class PhotoTapAction(private val file: File, private val activity: MainActivity, private val index: Int, private val gallerySelection: MutableState<Set<String>>, private val gallery: MutableState<Boolean>, private val controls: MutableState<Boolean>, private val stripVisible: MutableState<Boolean>, private val stripActivity: MutableIntState, private val interactionTick: MutableIntState) : () -> Unit {
    override fun invoke() {
        if (gallerySelection.value.isNotEmpty()) {
            // A new set is built and assigned rather than mutated in place, so the state receives
            // a changed value.
            gallerySelection.value = if (gallerySelection.value.contains(file.absolutePath)) gallerySelection.value - file.absolutePath else gallerySelection.value + file.absolutePath
        } else {
            activity.selected = index
            // Following the newest photo stays on only when the tapped photo is the latest one.
            activity.followNewest = index == activity.latest
            gallery.value = false
            controls.value = false
            stripVisible.value = true
            // The counters are incremented rather than set, so every tap yields a new value.
            stripActivity.intValue++
            interactionTick.intValue++
        }
    }
}
