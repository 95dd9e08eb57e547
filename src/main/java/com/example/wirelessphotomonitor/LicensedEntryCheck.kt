/*
 * Runs one entry pass. When a license check is pending, it verifies and passes the result to
 * applyLicensedEntryResult with the shared states. Otherwise, it stops the FTP service if that is
 * running.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun licensedEntryCheck(
    licenseClient: FppLicenseClient,
    activity: MainActivity,
    licenseChecking: MutableState<Boolean>,
    licenseAllowed: MutableState<Boolean>,
    licenseErrorDetail: MutableState<String>,
    licenseErrorDetailVisible: MutableState<Boolean>,
    status: MutableState<String>
) {
    if (!licenseChecking.value) {
        if (FtpService.isRunning()) activity.stopFtp()
    } else {
        val r = licenseClient.verify()
        licenseClient.applyLicensedEntryResult(
            activity,
            licenseAllowed,
            licenseErrorDetail,
            licenseErrorDetailVisible,
            status,
            r
        )
    }
    // Cleared on both branches, so a pending check runs only once until licenseChecking is set
    // again.
    licenseChecking.value = false
}
