package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

internal class PhotoTapAction(private val file: File, private val activity: MainActivity, private val index: Int, private val gallerySelection: MutableState<Set<String>>, private val gallery: MutableState<Boolean>, private val controls: MutableState<Boolean>, private val stripVisible: MutableState<Boolean>, private val stripActivity: MutableIntState, private val interactionTick: MutableIntState) : () -> Unit {
    override fun invoke() {
        // While any photo is selected, a tap toggles this photo's selection instead of opening it.
        if (getGallerySelection(gallerySelection).isNotEmpty()) {
            setGallerySelection(gallerySelection, if (getGallerySelection(gallerySelection).contains(file.absolutePath)) getGallerySelection(gallerySelection) - file.absolutePath else getGallerySelection(gallerySelection) + file.absolutePath)
        } else {
            activity.selected = index
            // Keeps following new arrivals only when the tapped photo is the latest.
            activity.followNewest = index == activity.latest
            setGallery(gallery, false)
            setControls(controls, false)
            setStripVisible(stripVisible, true)
            // Counters are incremented rather than set, so repeated taps still register a change.
            setStripActivity(stripActivity, getStripActivity(stripActivity) + 1)
            setInteractionTick(interactionTick, getInteractionTick(interactionTick) + 1)
        }
    }
}
