/*
 * Runs the licence screens against a real HTTP server that LicenseStandIn starts on a free local
 * port. That server refuses every activation and verification, answers update checks against the
 * version it was started with, and writes each report to a file. MainActivityRule.launch points
 * the activity's licence client at the server. The tests then type into fields and wait on the
 * screen's texts. Several tests close the server midway to see how the screens report a server
 * that can't be reached.
 */
package com.example.wirelessphotomonitor

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics let writePng draw real pixels, and the 400 by 800 dp qualifier fixes the layout
 * whose texts are read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class LicenceTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = MainActivityRule()

    /**
     * rule.texts reads the unmerged tree, so text inside merged nodes such as buttons is matched
     * too; the wait gives up after 15 s.
     */
    private fun waitForText(text: String) = rule.waitUntil(15_000) { rule.texts().any { it.contains(text) } }

    /** The app starts locked at the gate; what it shows is printed and drawn to target/screen.png. */
    @Test fun startsLockedAtTheGate() {
        LicenseStandIn().use { standIn ->
            val activity = app.launch(standIn.url)
            // "Licence not valid" opens the server's verify refusal, so the gate has already
            // verified on launch and shows that detail.
            waitForText("Licence not valid")
            rule.waitForIdle()
            println(rule.texts().joinToString("\n", "--- the first screen shows:\n"))
            activity.writePng(File("target/screen.png"))
            rule.onNodeWithText("Licence key").performTextInput("ABC-123")
            rule.onNodeWithText("Activate").performClick()
            waitForText("Activation refused")
            // A refused activation leaves the typed key in the field.
            rule.onNodeWithText("Licence key").assert(hasText("ABC-123"))
            // The server's technical detail stays hidden until Details is pressed.
            assertTrue(rule.texts().none { it.startsWith("stand-in licence server") })
            rule.onNodeWithText("Details").performClick()
            rule.onNodeWithText("stand-in licence server refused activate", substring = true).assertIsDisplayed()
            // With the server closed, Retry gets a connection failure instead of a refusal, the
            // gate stays locked and verify reports status error.
            standIn.close()
            rule.onNodeWithText("Retry").performClick()
            waitForText("could not be reached")
            assertFalse(activity.licenseAllowed.value)
            assertEquals("error", runBlocking { activity.licenseClient.verify() }.status)
        }
    }

    /** Activation and verification from the licence screen; a verification that locks goes back to the gate. */
    @Test fun licenceScreen() {
        LicenseStandIn().use { standIn ->
            val activity = app.launch(standIn.url)
            activity.show { LicenseScreen(activity) }
            rule.onNodeWithText("Licence key").performTextInput("K-1")
            rule.onNodeWithText("Activate").performClick()
            // "Status: refused" shows the status field of the server's JSON answer.
            waitForText("Status: refused")
            rule.onNodeWithText("Activation refused", substring = true).assertIsDisplayed()
            rule.onNodeWithText("Licence key").assert(hasText("K-1"))
            // A refused activation leaves the client unregistered.
            assertFalse(activity.licenseClient.isRegistered())
            standIn.close()
            rule.onNodeWithText("Verify").performClick()
            waitForText("could not be reached")
            // The failed verify locks, so the gate and its Retry button come back.
            rule.waitUntil(5_000) { rule.texts().contains("Retry") }
        }
    }

    /** Behind the gate, the update check shows what the server says for an older and for the same version. */
    @Test fun updateCheck() {
        val activity = app.launch()
        // Setting licenseAllowed by hand passes the gate without any activation.
        activity.licenseAllowed.value = true
        activity.show { LicenseScreen(activity) }
        // Each pass starts a fresh server claiming a different latest version and rewrites
        // server_url, so the next check goes to that server. An update is reported only when the
        // sent version compares lower, part by dotted part.
        for ((version, shown) in listOf("1.1" to "Version 1.1 is available", "1.0" to "Up to date (latest 1.0)")) {
            LicenseStandIn(version).use { standIn ->
                activity.getSharedPreferences("license", 0).edit().putString("server_url", standIn.url).commit()
                rule.onNodeWithText("Check for update").performClick()
                waitForText(shown)
            }
        }
    }

    /** A report arrives as a file and clears the form; one without a title is refused and keeps its fields. */
    @Test fun problemReport() {
        LicenseStandIn().use { standIn ->
            val activity = app.launch(standIn.url)
            activity.show { LicenseScreen(activity) }
            rule.onNodeWithText("Title").performTextInput("Strip flickers")
            rule.onNodeWithText("What happened").performTextInput("It blinks")
            rule.onNodeWithText("Send").performClick()
            // A stored report is answered with its 8-character id as the detail, and that id names
            // the report's file.
            waitForText("Report received: ")
            val id = rule.texts().first { it.startsWith("Report received: ") }.removePrefix("Report received: ")
            val report = File(standIn.reports, "$id.txt").readText()
            assertTrue(report.contains("title: Strip flickers") && !report.contains("device"))
            // The Title field showing only its label means the form was cleared after sending.
            rule.onNodeWithText("Title").assert(hasText("Title"))
            rule.onNodeWithText("Attach device information").performClick()
            rule.onNodeWithText("Title").performTextInput("With device")
            rule.onNodeWithText("Send").performClick()
            // The second report's id isn't read from the screen; two files in the folder show that
            // it arrived.
            rule.waitUntil(15_000) { standIn.reports.list()!!.size == 2 }
            // With the checkbox on, device information is sent as a nested JSON object, which the
            // server's parser keeps as text.
            assertTrue(standIn.reports.listFiles()!!.any { it.readText().contains("device: {\"model\"") })
            rule.onNodeWithText("What happened").performTextInput("No title")
            rule.onNodeWithText("Send").performClick()
            // The server refuses a blank title, and the form keeps what was typed.
            waitForText("Unable to send: a report needs a title")
            rule.onNodeWithText("What happened").assert(hasText("No title"))
        }
    }
}
