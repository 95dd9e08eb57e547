/*
 * Tells the optional listener whether scale exceeds 1.01, the double-tap zoom threshold.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableFloatState

internal fun photoImageZoom(onZoomChanged: ((Boolean) -> Unit)?, scale: MutableFloatState) {
    onZoomChanged?.invoke(scale.floatValue > 1.01f)
}
