/*
 * Calls cachedBitmap for each neighboring photo, with size 2200 and the given revision, on the IO
 * dispatcher, unless the gallery is showing.
 */
package com.example.wirelessphotomonitor

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.prefetchNeighbors(
            gallery: androidx.compose.runtime.MutableState<Boolean>,
            neighborPhotos: List<File>,
            prefetchRevision: Int,
        ) {
            if (gallery.value) return
            // Suspends until every photo has been handled, in list order, keeping the work off the
            // caller's thread.
            withContext(Dispatchers.IO) {
                neighborPhotos.forEach { photo ->
                        cachedBitmap(photo, 2200, prefetchRevision)
                }
            }
}
