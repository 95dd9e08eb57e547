/*
 * Runs the FTP service end to end under Robolectric. The test stores a free port in the viewer
 * preferences and asks the activity to start FTP. Robolectric only records started services, so
 * the test builds the service itself from the recorded intent. A real Apache Commons FTPClient
 * then logs in and uploads over the loopback address. The test waits on the activity's pictures
 * and selection and on the service's connection list, then stops and destroys the service by hand.
 */
package com.example.wirelessphotomonitor

import java.io.File
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FtpServiceTest {
    @get:Rule val app = MainActivityRule()

    /** A camera logs in and uploads two JPEGs; they show at once, the newest selected. */
    @Test fun receivesUploadsFromACamera() {
        val activity = app.launch()
        val port = freePort()
        // commit writes synchronously, so the port is stored before startFtp runs.
        viewerPrefs(activity).edit().putInt("ftp_port", port).commit()
        activity.startFtp()
        // The host's part: Android creates the service from the intent startFtp sent.
        val started = shadowOf(activity.application).nextStartedService
        // Flags 0 and start id 1 are what a first start would pass.
        val service = Robolectric.buildService(FtpService::class.java, started).create().startCommand(0, 1)
        assertTrue(activity.running)

        val photos = listOf(writeJpeg(File.createTempFile("one", ".jpg")), writeJpeg(File.createTempFile("two", ".jpg"), 96, 64))
        val camera = FTPClient()
        camera.connect("127.0.0.1", port)
        assertTrue(camera.login("anonymous", "camera"))
        // In passive mode the client opens each data connection to the server, so the uploads
        // don't need the server to connect back.
        camera.enterLocalPassiveMode()
        camera.setFileType(FTP.BINARY_FILE_TYPE)
        assertEquals(listOf("127.0.0.1"), FtpService.getConnections().addresses)
        photos[0].inputStream().use { assertTrue(camera.storeFile("first.jpg", it)) }
        assertTrue(camera.makeDirectory("DCIM"))
        photos[1].inputStream().use { assertTrue(camera.storeFile("DCIM/second.jpg", it)) }
        // The server handles uploads on its own threads, so waitFor keeps running the main looper
        // until both files are listed.
        waitFor { activity.pictures.size == 2 }
        val received = activity.store.receivedDirectory()
        // The second upload keeps its DCIM subfolder under the received directory, arrives at full
        // length, and as the newest is selected at index 1.
        assertEquals(listOf(File(received, "first.jpg"), File(received, "DCIM/second.jpg")), activity.pictures)
        assertEquals(photos[1].length(), activity.pictures[1].length())
        assertEquals(1, activity.selected)
        camera.logout()
        camera.disconnect()
        waitFor { FtpService.getConnections().addresses.isEmpty() }

        activity.stopFtp()
        assertEquals(FtpService::class.java.name, shadowOf(activity.application).nextStoppedService.component?.className)
        service.destroy()
        assertFalse(FtpService.isRunning())
    }
}
