/*
 * Turns a two-finger twist into whole quarter-turn rotation requests. Each gesture tracks the
 * first two pointers pressed together in the Initial pass, without consuming events. It adds up
 * the signed change in the angle of the line between them, in degrees, and writes the running
 * total to twistPreview for a live preview. When either tracked finger lifts, the total is rounded
 * to steps of 90 degrees and passed to the callback, and the preview returns to zero.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

class RotateGestureHandler(
    private val twistPreview: MutableFloatState,
    private val latestRotateRequested: State<((Int) -> Unit)?>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var firstPointerId: PointerId? = null
            var secondPointerId: PointerId? = null
            // Null until the first angle sample, so that sample only sets the baseline.
            var lastAngle: Float? = null
            var accumulatedRotation = 0f

            while (true) {
                val pressed = awaitPointerEvent(pass = PointerEventPass.Initial)
                    .changes
                    .filter { it.pressed }

                if (firstPointerId == null && pressed.size >= 2) {
                    firstPointerId = pressed[0].id
                    secondPointerId = pressed[1].id
                }

                val p1 = firstPointerId
                if (p1 != null) {
                    val first = pressed.firstOrNull { it.id == p1 }
                    val second = pressed.firstOrNull { it.id == secondPointerId }

                    if (first == null || second == null) {
                        // Twists of at least 30 degrees snap to quarter turns, never to zero
                        val steps = if (abs(accumulatedRotation) >= 30f) {
                            (accumulatedRotation / 90f).roundToInt().let { step -> if (step == 0) if (accumulatedRotation > 0f) 1 else -1 else step }
                        } else {
                            0
                        }
                        // The preview is zeroed before and after the callback, so it ends at zero
                        // whatever the callback does.
                        twistPreview.floatValue = 0f
                        if (steps != 0) {
                            latestRotateRequested.value?.invoke(steps)
                        }
                        twistPreview.floatValue = 0f
                        break
                    }

                    val delta = second.position - first.position
                    val angle = Math.toDegrees(
                        atan2(delta.y.toDouble(), delta.x.toDouble())
                    ).toFloat()
                    val previousAngle = lastAngle
                    if (previousAngle != null) {
                        var diff = angle - previousAngle
                        // These steps unwrap the jump across ±180°: going from 170° to -175° gives
                        // -345°, which becomes +15°.
                        while (diff > 180f) diff -= 360f
                        while (diff < -180f) diff += 360f
                        // Since the total is never wrapped, twists past 360° count as several
                        // turns.
                        accumulatedRotation += diff
                        twistPreview.floatValue = accumulatedRotation
                    }
                    lastAngle = angle
                }

                // Clears the preview when every finger lifts before a pair was tracked.
                if (pressed.isEmpty()) {
                    twistPreview.floatValue = 0f
                    break
                }
            }
        }
    }
}
