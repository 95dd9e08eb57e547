/*
 * Forwards the list's scroll-in-progress flag to the callback; snapshotFlow emits the current
 * value and then only changes, suspending until cancelled.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope

class ScrollingChangeObserver(
    private val listState: LazyListState,
    private val onScrollingChanged: (Boolean) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        snapshotFlow { listState.isScrollInProgress }
            .collect { onScrollingChanged(it) }
    }
}
