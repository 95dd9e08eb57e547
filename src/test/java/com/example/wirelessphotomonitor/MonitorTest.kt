/*
 * Drives the full-screen monitor with touch gestures on three received photos. The middle photo is
 * tagged with EXIF orientation 6 and given a time just after the first. The first test checks how
 * swipes move the selection and turn following of the newest photo off and on. It also checks that
 * reloading with an added photo keeps the selection, and that the strip hides after a wait and
 * returns on a swipe. The second test builds double taps, a two-finger twist and a pinch from raw
 * pointer moves, and checks zoom, the file's saved rotation and the gallery opening.
 */
package com.example.wirelessphotomonitor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class MonitorTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = MainActivityRule()

    private fun monitor(): MainActivity {
        val photos = receivedPhotos("a.jpg", "b.jpg", "c.jpg")
        // Orientation 6 makes ExifInterface report a 90 degree rotation for b.jpg.
        ExifInterface(photos[1].path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // saveAttributes rewrote b.jpg and so gave it the current time, which would make it
        // newest; this puts it back between a.jpg and c.jpg.
        photos[1].setLastModified(photos[0].lastModified() + 1)
        return app.launch().apply { show { MonitorScreen(this) } }
    }

    /** The newest shows; a swipe stops following until the newest is reached again; the strip hides and comes back. */
    @Test fun followsTheNewestAndSwipes() {
        val activity = monitor()
        rule.waitForIdle()
        // c.jpg, index 2, is the newest, so it is shown first.
        assertEquals(2, activity.selected)
        activity.writePng(File("target/monitor.png"))
        rule.onRoot().performTouchInput { swipeRight() }
        rule.waitForIdle()
        assertEquals(1, activity.selected)
        assertFalse(activity.followNewest)
        receivedPhotos("a.jpg", "b.jpg", "c.jpg", "d.jpg")
        // changeDirectory reloads the list; d.jpg is added, but with following off the selection
        // stays on b.jpg.
        activity.changeDirectory()
        rule.waitForIdle()
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg", "d.jpg"), activity.pictures.map { it.name })
        assertEquals(1, activity.selected)
        // Two left swipes reach d.jpg, the newest, which turns following back on.
        repeat(2) { rule.onRoot().performTouchInput { swipeLeft() }; rule.waitForIdle() }
        assertEquals(3, activity.selected)
        assertTrue(activity.followNewest)
        // 3.5 s without touch is expected to hide the strip.
        rule.mainClock.advanceTimeBy(3_500)
        rule.waitForIdle()
        assertFalse(activity.stripVisible.value)
        rule.onRoot().performTouchInput { swipeRight() }
        rule.waitForIdle()
        assertTrue(activity.stripVisible.value)
    }

    /** Double taps zoom and reset; a quarter twist turns the file for good; a pinch-in opens the gallery. */
    @Test fun gestures() {
        val activity = monitor()
        val photo = activity.pictures[2]
        rule.onRoot().performTouchInput { doubleClick(center) }
        rule.waitForIdle()
        assertTrue(activity.currentPhotoZoomed.value)
        rule.onRoot().performTouchInput { doubleClick(center) }
        rule.waitForIdle()
        assertFalse(activity.currentPhotoZoomed.value)

        rule.onRoot().performTouchInput {
            // at gives the point at an angle in degrees on a circle of the given radius around the
            // centre.
            fun at(degrees: Double, radius: Float) = center + Offset(radius * cos(Math.toRadians(degrees)).toFloat(), radius * sin(Math.toRadians(degrees)).toFloat())
            down(0, at(180.0, 120f)); down(1, at(0.0, 120f))
            // The two fingers start opposite each other and turn together in nine 10 degree steps,
            // 90 degrees in all.
            for (step in 1..9) { updatePointerTo(0, at(180.0 + step * 10, 120f)); updatePointerTo(1, at(step * 10.0, 120f)); move() }
            up(0); up(1)
        }
        // waitFor runs the main looper until rotationRevision counts the saved turn.
        waitFor { activity.rotationRevision.intValue == 1 }
        assertEquals(90, ExifInterface(photo.path).rotationDegrees)
        val turned = activity.cachedBitmap(photo, 2200, 1)!!
        // c.jpg was written at 128 by 80 pixels; after the 90 degree EXIF turn it decodes as 80 by
        // 128, taller than wide.
        assertTrue(turned.height > turned.width)
        assertFalse(activity.currentPhotoZoomed.value)
        rule.onRoot().performTouchInput {
            down(0, center - Offset(150f, 0f)); down(1, center + Offset(150f, 0f))
            // The fingers start 300 px apart and each moves 25 px inward per step for five steps,
            // ending 50 px apart: a pinch-in.
            for (step in 1..5) { updatePointerTo(0, center - Offset(150f - step * 25f, 0f)); updatePointerTo(1, center + Offset(150f - step * 25f, 0f)); move() }
            up(0); up(1)
        }
        rule.waitForIdle()
        assertTrue(activity.gallery.value)
    }
}
