/*
 * Fetches update info from the license client into updateInfo only while licenseAllowed is true,
 * and otherwise leaves it unchanged.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun licenseUpdateCheck(
    licenseClient: FppLicenseClient,
    licenseAllowed: MutableState<Boolean>,
    updateInfo: MutableState<FppLicenseClient.UpdateInfo>
) {
    if (!licenseAllowed.value) return
    updateInfo.value = licenseClient.checkForUpdate()
}
