/*
 * Decides whether a two-finger pinch should switch to the gallery, without consuming any touch
 * events. For each gesture it listens in the Initial pass, so it sees events before child handlers
 * do, and it tracks the first two pointers that are down together. It records their starting
 * distance and how far they squeeze together. If the gesture began unzoomed and squeezed far
 * enough, the gallery callback fires once, when either tracked finger lifts.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import kotlin.math.min

class PinchGestureHandler(
    private val scale: MutableFloatState,
    private val latestPinchToGallery: State<(() -> Unit)?>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Captured once per gesture, so zooming during the gesture can't enable the switch; a
            // scale above 1.01 rules it out.
            val zoomOutPinchGesture = scale.floatValue <= 1.01f
            var firstPointerId: PointerId? = null
            var secondPointerId: PointerId? = null
            var initialDistance = 0f
            var minPinchRatio = 1f
            var didPinchEnoughToSwitchToGallery = false

            while (true) {
                val pressed = awaitPointerEvent(pass = PointerEventPass.Initial)
                    .changes
                    .filter { it.pressed }

                // Only the first two pressed pointers become the tracked pair; later fingers are
                // ignored for the rest of the gesture.
                if (firstPointerId == null && pressed.size >= 2) {
                    firstPointerId = pressed[0].id
                    secondPointerId = pressed[1].id
                    val startDelta = pressed[0].position - pressed[1].position
                    initialDistance = hypot(startDelta.x, startDelta.y)
                }

                val p1 = firstPointerId
                if (p1 != null) {
                    val first = pressed.firstOrNull { it.id == p1 }
                    val second = pressed.firstOrNull { it.id == secondPointerId }
                    // The zero check avoids dividing by zero when both fingers start at the same
                    // point.
                    if (first != null && second != null && initialDistance > 0f) {
                        val delta = first.position - second.position
                        val distance = hypot(delta.x, delta.y)
                        val ratio = distance / initialDistance
                        minPinchRatio = min(minPinchRatio, ratio)
                        // Both limits must hold; with density 2, starting at 400px and closing to
                        // 288px gives ratio 0.72 and 112px ≥ 96px, so it qualifies, and the flag
                        // then stays set even if the fingers spread again.
                        if (zoomOutPinchGesture && minPinchRatio <= 0.72f && initialDistance - distance >= 48.dp.toPx()) {
                            didPinchEnoughToSwitchToGallery = true
                        }
                    }
                    // The gesture ends as soon as one of the two tracked pointers is lifted
                    if (first == null || second == null) {
                        if (didPinchEnoughToSwitchToGallery) {
                            // The callback is read from the State at release, so the newest lambda
                            // runs; null does nothing.
                            latestPinchToGallery.value?.invoke()
                        }
                        break
                    }
                }

                // Lifting every finger before a pair formed ends the gesture with no action.
                if (pressed.isEmpty()) {
                    break
                }
            }
        }
    }
}
