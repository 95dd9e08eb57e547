/*
 * Produces the metadata map for the current photo, read on the IO dispatcher. The map is empty
 * when there is no photo or the info mode is 0.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun ProduceStateScope<Map<String, String>>.loadPhotoInfo(current: File?, photoInfoMode: MutableIntState, activity: MainActivity) {
    value = if (current == null || photoInfoMode.intValue == 0) {
        emptyMap()
    } else {
        withContext(Dispatchers.IO) {
            // The position is passed one-based, so selected index 4 of 10 pictures is read as 5 of
            // 10.
            PhotoMetadata.read(current, activity.selected + 1, activity.pictures.size)
        }
    }
}
