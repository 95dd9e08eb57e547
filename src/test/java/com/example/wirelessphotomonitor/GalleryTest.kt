/*
 * Drives the gallery grid with Compose test input on three received photos. A tap on a cell opens
 * that photo and leaves the gallery. A long press starts a selection that later taps toggle. Share
 * starts an activity whose EXTRA_INTENT is a send intent carrying a FileProvider URI to a ZIP in
 * the cache's shared folder. The last step checks that a thumbnail size set on the activity is
 * still there after MainActivityRule restarts it.
 */
package com.example.wirelessphotomonitor

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = MainActivityRule()

    private fun tap(name: String) = rule.onNodeWithText(name).performClick()
    private fun press(name: String) = rule.onNodeWithText(name).performTouchInput { longClick() }
    /**
     * The selection holds full paths; only file names are compared, so the received folder's
     * location doesn't matter.
     */
    private fun selection(activity: MainActivity) = activity.gallerySelection.value.map { File(it).name }.toSet()

    /** Cells open photos, long presses select, Share sends a ZIP of the selection, and the thumbnail size is kept. */
    @Test fun galleryJob() {
        receivedPhotos("p1.jpg", "p2.jpg", "p3.jpg")
        val activity = app.launch()
        activity.gallery.value = true
        activity.show { MonitorScreen(activity) }
        rule.waitForIdle()
        assertEquals(3, listOf("p1.jpg", "p2.jpg", "p3.jpg").sumOf { rule.onAllNodesWithText(it).fetchSemanticsNodes().size })
        tap("p2.jpg")
        rule.waitForIdle()
        // p2.jpg is index 1 of p1, p2, p3; opening it turns followNewest off and closes the
        // gallery.
        assertEquals(listOf(1, false, false), listOf(activity.selected, activity.followNewest, activity.gallery.value))

        // The tap left the gallery, so it is reopened before selecting.
        activity.gallery.value = true
        press("p1.jpg")
        tap("p3.jpg")
        assertEquals(setOf("p1.jpg", "p3.jpg"), selection(activity))
        tap("p3.jpg")
        assertEquals(setOf("p1.jpg"), selection(activity))
        tap("Clear")
        assertEquals(emptySet<String>(), selection(activity))

        press("p1.jpg")
        tap("p3.jpg")
        // The button's label counts the selection, here p1 and p3.
        tap("Share (2)")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val zip = File(activity.cacheDir, "shared/" + activity.store.zipName())
        // The URI is built from the fileprovider authority, the shared path and the ZIP name that
        // zipName gives.
        assertEquals(Uri.parse("content://com.example.wirelessphotomonitor.fileprovider/shared/${zip.name}"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(listOf("p1.jpg", "p3.jpg"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } })

        activity.galleryThumbnailDp.floatValue = 200f
        // The clock moves on 500 ms before the restart, so any delayed write of the size has had
        // time to run.
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        assertEquals(200f, app.restart().galleryThumbnailDp.floatValue)
    }
}
