/*
 * Copies the FTP service's connections into UI state every 700 ms until the calling coroutine is
 * cancelled.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun pollFtpConnections(ftpConnections: MutableState<FtpConnections>) {
    while (true) {
        ftpConnections.value = FtpService.getConnections()
        delay(700)
    }
}
