/*
 * Returns the photo view to fitted scale 1, with no pan and no twist preview.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableFloatState

internal fun photoImageReset(
    scale: MutableFloatState,
    panX: MutableFloatState,
    panY: MutableFloatState,
    twistPreview: MutableFloatState
) {
    scale.floatValue = 1f
    panX.floatValue = 0f
    panY.floatValue = 0f
    twistPreview.floatValue = 0f
}
