/*
 * Exercises PhotoStorage's project mode through the FolderBrowser screen, and its naming rules
 * directly. The first test creates a dated project, adds numbered folders, renames one and has a
 * duplicate rename refused. It then starts the FTP service and deletes the active project. The
 * service is expected to be stopped and started again with the simple folder as its root. The
 * second test checks file-name cleaning, the ZIP name template, and the suffix given to a second
 * project with the same name.
 */
package com.example.wirelessphotomonitor

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = MainActivityRule()
    /**
     * Project folders and ZIP names are expected to start with this yyyyMMdd date.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * Only clickable nodes inside a dialog match, so the dialog's button is pressed rather than a
     * row's button with the same label.
     */
    private fun inDialog(label: String) = rule.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    private fun rename(row: Int, name: String) {
        rule.onAllNodesWithText("Rename")[row].performClick()
        rule.onNodeWithText("New name").performTextReplacement(name)
        inDialog("Rename")
        // The toast marks that the rename has finished, whether or not it worked.
        waitFor { ShadowToast.getLatestToast() != null }
    }

    /** New project and folder, a rename and a refused one, and deleting the active project while the FTP server runs. */
    @Test fun projectsJob() {
        val activity = app.launch()
        val store = activity.store
        activity.show { FolderBrowser(activity) }
        rule.onNodeWithText("Project mode").performClick()
        rule.onNodeWithText("Project name").performTextInput("Wedding")
        rule.onNodeWithText("New project").performClick()
        val project = File(store.projectsRoot, "${today}_Wedding")
        // A new project starts with folder 01 as the received directory; New folder then adds 02
        // and switches to it.
        assertEquals(File(project, "01"), store.receivedDirectory())
        rule.onNodeWithText("New folder").performClick()
        assertEquals(File(project, "02"), store.receivedDirectory())
        // The third Rename button belongs to folder 02, as the next assertion shows.
        rename(2, "Ceremony")
        assertEquals(File(project, "Ceremony"), store.receivedDirectory().canonicalFile)
        ShadowToast.reset()
        // Renaming 01 to the name 02 now has is refused with the storage's message, and 01 stays
        // in place.
        rename(1, "Ceremony")
        assertEquals("Rename failed: 同じ名前が既に存在します", ShadowToast.getTextOfLatestToast())
        assertTrue(File(project, "01").isDirectory)

        viewerPrefs(activity).edit().putInt("ftp_port", freePort()).commit()
        activity.startFtp()
        val server = Robolectric.buildService(FtpService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        // Waiting for the server to stop suspends, so other work on the same thread goes on meanwhile.
        runBlocking {
            val waiting = launch { waitForFtpStop() }
            // The second coroutine runs while the first is suspended, finds it still active and
            // cancels it, so runBlocking can return.
            launch { assertTrue(waiting.isActive); waiting.cancel() }
        }
        // The first Delete button removes the active project.
        rule.onAllNodesWithText("Delete")[0].performClick()
        inDialog("Delete")
        // The host stops the service that stopFtp asked to stop, and starts the one startFtp asks for.
        waitFor { shadowOf(activity.application).nextStoppedService != null }
        // Robolectric only records the stop request, so the test destroys the service itself.
        server.destroy()
        waitFor { shadowOf(activity.application).peekNextStartedService() != null }
        assertFalse(project.exists())
        // The new start intent carries the simple folder's path as root.
        assertEquals(store.simple.absolutePath, shadowOf(activity.application).nextStartedService.getStringExtra("root"))
        assertEquals(store.simple, store.receivedDirectory())
    }

    /** clean() keeps letters and replaces what can't stand in a file name; zipName() fills its template; names stay unique. */
    @Test fun namingRules() {
        // Characters that can't stand in a file name, such as / and :, become underscores.
        assertEquals("a_b_c", PhotoStorage.clean("a/b:c"))
        // Leading and trailing spaces and the trailing dot are dropped, and accented letters are
        // kept.
        assertEquals("Été 2026", PhotoStorage.clean(" Été 2026. "))
        val store = PhotoStorage(ApplicationProvider.getApplicationContext())
        store.setPhotographer("Ann")
        // With only a photographer set, the name is the date, Photos and the photographer.
        assertEquals("${today}_Photos_Ann.zip", store.zipName())
        store.setEventName("Gala")
        store.setZipTemplate("{event}-{photographer}{unknown}")
        // The unknown placeholder is dropped, leaving Gala-Ann.
        assertEquals("Gala-Ann.zip", store.zipName())
        store.setZipTemplate("{date}_{event}_{folder}_{photographer}")
        store.projectMode = true
        store.createProject("Wedding")
        // In project mode {event} gives the project name, not the event name, and {folder} gives
        // the current folder 01.
        assertEquals("${today}_Wedding_01_Ann.zip", store.zipName())
        // A second project with the same name on the same day gets the suffix _2.
        assertEquals("${today}_Wedding_2", store.createProject("Wedding").name)
    }
}
