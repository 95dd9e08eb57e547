/*
 * Hides the thumbnail strip after a configured number of seconds. This happens only while neither
 * the gallery nor the folder browser is open and no pager or thumbnail scroll is running.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideStripAfterDelay(pagerState: PagerState, gallery: MutableState<Boolean>, folderBrowser: MutableState<Boolean>, stripVisible: MutableState<Boolean>, stripHideDelay: MutableIntState, thumbnailScrolling: MutableState<Boolean>) {
    if (!gallery.value && !folderBrowser.value && stripVisible.value) {
        // A delay of zero or less turns auto-hide off.
        if (stripHideDelay.intValue > 0 && !pagerState.isScrollInProgress && !thumbnailScrolling.value) {
            delay(stripHideDelay.intValue.toLong() * 1000L)
            // Scrolling may start during the wait, so it is checked again before hiding.
            if (!pagerState.isScrollInProgress && !thumbnailScrolling.value) {
                stripVisible.value = false
            }
        }
    }
}
