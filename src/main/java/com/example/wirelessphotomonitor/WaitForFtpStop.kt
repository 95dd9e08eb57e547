/*
 * Polls every 50 ms until the FTP service stops or five seconds pass.
 */
package com.example.wirelessphotomonitor

import kotlinx.coroutines.delay

suspend fun waitForFtpStop() {
    val deadline = System.currentTimeMillis() + 5000L
    while (FtpService.isRunning() && System.currentTimeMillis() < deadline) {
        delay(50L)
    }
}
