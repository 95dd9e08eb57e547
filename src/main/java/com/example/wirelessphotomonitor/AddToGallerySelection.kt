/*
 * Callback that adds one file's absolute path to a shared gallery selection set each time it is
 * invoked.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState
import java.io.File

internal class AddToGallerySelection(private val file: File, private val gallerySelection: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        gallerySelection.value = gallerySelection.value + file.absolutePath
    }
}
