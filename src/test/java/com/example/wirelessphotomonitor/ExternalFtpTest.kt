/*
 * Tests the external FTP feature end to end under Robolectric against an Apache FtpServer on
 * loopback. The server is started for each test instance, with user photog and two JPEGs,
 * DCIM/a.jpg and DCIM/sub/b.jpg. Two tests go through ExternalFtpScreen with the compose rule and
 * MainActivityRule, typing into fields found by their English labels. The other builds
 * ExternalFtpMonitor directly and collects its status and arrival callbacks. Tests that start a
 * monitor wait with waitFor and stop it in a finally block, and @After stops the server.
 */
package com.example.wirelessphotomonitor

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExternalFtpTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = MainActivityRule()
    private val home: File = Files.createTempDirectory("remote").toFile()
    private val port = freePort()
    private val server: FtpServer = FtpServerFactory().run {
        addListener("default", ListenerFactory().also { it.port = port; it.serverAddress = "127.0.0.1" }.createListener())
        userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply { name = "photog"; password = "secret"; homeDirectory = home.path })
        }
        // Started while the field is initialised, before the init block writes the photos into
        // home.
        createServer().apply { start() }
    }

    init {
        writeJpeg(File(home, "DCIM/a.jpg"))
        // The second photo, in a subfolder and at 80 by 60, checks that subfolders are walked and
        // kept.
        writeJpeg(File(home, "DCIM/sub/b.jpg"), 80, 60)
    }

    @After fun stopServer() = server.stop()

    /**
     * performScrollTo brings the labelled field into view before its text is replaced.
     */
    private fun field(label: String, value: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /** Started from the screen with initial download, the photos arrive under their relative paths. */
    @Test fun downloadsAnExternalServersPhotos() {
        val activity = app.launch()
        activity.show { ExternalFtpScreen(activity) }
        // An empty host must be refused with a message before any connection is made.
        field("Host", "")
        rule.onNodeWithText("Start").performScrollTo().performClick()
        rule.onNodeWithText("Check the host", substring = true).assertExists()
        field("Host", "127.0.0.1")
        field("Port", "$port")
        field("User", "photog")
        field("Password", "secret")
        field("Folder", "/DCIM/")
        // The shortest interval keeps the wait short.
        field("Interval (s, 1-30)", "1")
        rule.onNodeWithText("Download existing photos").performScrollTo().performClick()
        rule.onNodeWithText("Start").performScrollTo().performClick()
        val received = activity.store.receivedDirectory()
        try {
            // Wrapped so the monitor stops even when the wait fails.
            waitFor { activity.pictures.size == 2 }
        } finally {
            activity.externalMonitor.stop()
        }
        // Sorted because the two photos may arrive in either order; b.jpg keeps its sub folder.
        assertEquals(listOf(File(received, "a.jpg"), File(received, "sub/b.jpg")), activity.pictures.sortedBy { it.path })
    }

    /** Without initial download the photos already there are skipped; only one added later arrives. */
    @Test fun skipsExistingPhotosWithoutInitialDownload() {
        val destination = Files.createTempDirectory("received").toFile()
        val statuses = mutableListOf<String>()
        val arrived = mutableListOf<File>()
        val monitor = ExternalFtpMonitor(ApplicationProvider.getApplicationContext(), CoroutineScope(SupervisorJob()), { destination }, { synchronized(statuses) { statuses += it } }, { synchronized(arrived) { arrived += it } })
        monitor.start(ExternalFtpMonitor.Config("127.0.0.1", port, "photog", "secret", "DCIM", false, true, 1, false))
        // Waits for the status reporting the two existing photos skipped before c.jpg is added.
        waitFor { synchronized(statuses) { statuses.any { it.contains("既存2件をスキップ") } } }
        writeJpeg(File(home, "DCIM/sub/c.jpg"))
        try {
            waitFor { synchronized(arrived) { arrived.isNotEmpty() } }
        } finally {
            monitor.stop()
        }
        // The expected path is built from the canonical destination.
        assertEquals(listOf(File(destination.canonicalFile, "sub/c.jpg")), arrived)
        // c.jpg is the only file written, so a.jpg and b.jpg were not downloaded.
        assertEquals(listOf("c.jpg"), destination.walk().filter { it.isFile }.map { it.name }.toList())
    }

    /** A saved profile fills the same fields when the screen opens again; a store that can't be read says so. */
    @Test fun savedProfileIsPickedAgain() {
        val activity = app.launch()
        activity.show { ExternalFtpScreen(activity) }
        field("Profile name", "Studio")
        field("Host", "studio.local")
        field("Port", "2121")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // A new activity, so the profile has to come back from storage.
        val restarted = app.restart()
        restarted.show { ExternalFtpScreen(restarted) }
        // ● marks the profile in use and ○ the others.
        rule.onNodeWithText("● Studio").assertExists()
        rule.onNodeWithText("Host").assert(hasText("studio.local"))
        rule.onNodeWithText("New profile").performClick()
        // A new profile starts from port 21.
        rule.onNodeWithText("Port").assert(hasText("21"))
        rule.onNodeWithText("○ Studio").performClick()
        rule.onNodeWithText("Port").assert(hasText("2121"))
        // commit writes synchronously, so the unparsable profiles value is stored before the
        // screen is shown again.
        restarted.getSharedPreferences("external_ftp", 0).edit().putString("profiles", "{broken").commit()
        restarted.show { ExternalFtpScreen(restarted) }
        rule.onNodeWithText("Saved profiles can't be read", substring = true).assertExists()
    }
}
