package com.example.wirelessphotomonitor

import androidx.compose.runtime.snapshotFlow

/**
 * Watches the pager; when a swipe settles outside the gallery on a valid page, clears zoom and
 * updates [selected] / [followNewest] to that page.
 */
internal suspend fun MainActivity.trackSettledPage(
    pagerState: androidx.compose.foundation.pager.PagerState,
    gallery: androidx.compose.runtime.MutableState<Boolean>,
    currentPhotoZoomed: androidx.compose.runtime.MutableState<Boolean>
) {
    // Holds the previous scroll flag, so only the moment scrolling stops counts as a settle.
    var wasScrolling = false
    snapshotFlow { pagerState.isScrollInProgress to pagerState.settledPage }.collect { (scrolling, page) ->
        // Scrolling just stopped, and we're not in gallery mode
        if (wasScrolling && !scrolling && !gallery.value) {
            val last = pictures.size - 1
            // With no pictures, last is -1 and no page matches. A settled page beyond the list is
            // ignored.
            if (page in 0..last) {
                // Close zoom after swipe
                currentPhotoZoomed.value = false
                // Make target page selected
                if (selected != page) {
                    selected = page
                    // Landing on the latest page resumes following new photos; any other page
                    // stops it.
                    followNewest = page == latest
                }
            }
        }
        wasScrolling = scrolling
    }
}
