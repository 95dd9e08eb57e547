/*
 * Records strip activity. A pager scroll in progress forces the strip visible, and every call
 * increments the activity counter.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun recordStripActivity(pagerState: PagerState, stripVisible: MutableState<Boolean>, stripActivity: MutableIntState) {
    if (pagerState.isScrollInProgress) {
        stripVisible.value = true
    }
    stripActivity.intValue++
}
