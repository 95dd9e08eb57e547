/*
 * Empties the shared gallery selection so that no paths remain selected.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun clearGallerySelection(gallerySelection: MutableState<Set<String>>) {
    gallerySelection.value = emptySet()
}
