/*
 * Turns taps on the photo into zoom changes and callbacks. A double tap toggles between fitted
 * view and 2.5x zoom, and a long press or single tap calls its optional callback.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.photoImageGestures(
    scale: MutableFloatState, panX: MutableFloatState, panY: MutableFloatState,
    onPhotoLongPress: (() -> Unit)?,
    latestPhotoTap: State<(() -> Unit)?>,
) {
    detectTapGestures(
        onDoubleTap = { offset ->
            if (scale.floatValue > 1.01f) {
                scale.floatValue = 1f; panX.floatValue = 0f; panY.floatValue = 0f
            } else {
                // Zoom in around the tapped point
                panX.floatValue = (size.width / 2f - offset.x) * 1.5f
                panY.floatValue = (size.height / 2f - offset.y) * 1.5f
                scale.floatValue = 2.5f
            }
        },
        onLongPress = { onPhotoLongPress?.invoke() },
        onTap = { latestPhotoTap.value?.invoke() }
    )
}
