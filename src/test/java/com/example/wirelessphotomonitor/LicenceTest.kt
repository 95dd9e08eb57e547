package com.example.wirelessphotomonitor

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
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
class LicenceTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitForText(text: String) = rule.waitUntil(15_000) { rule.texts().any { it.contains(text) } }

    /** The app starts locked at the gate; what it shows is printed and drawn to target/screen.png. */
    @Test fun startsLockedAtTheGate() {
        LicenseStandIn().use { standIn ->
            val activity = launchMain(standIn.url)
            waitForText("Licence not valid")
            rule.waitForIdle()
            println(rule.texts().joinToString("\n", "--- the first screen shows:\n"))
            activity.writePng(File("target/screen.png"))
            rule.onNodeWithText("Licence key").performTextInput("ABC-123")
            rule.onNodeWithText("Activate").performClick()
            waitForText("Activation refused")
            rule.onNodeWithText("Licence key").assert(hasText("ABC-123"))
            assertTrue(rule.texts().none { it.startsWith("stand-in licence server") })
            rule.onNodeWithText("Details").performClick()
            rule.onNodeWithText("stand-in licence server refused activate", substring = true).assertIsDisplayed()
            standIn.close()
            rule.onNodeWithText("Retry").performClick()
            waitForText("could not be reached")
            assertFalse(activity.licenseAllowed.value)
        }
    }
}
