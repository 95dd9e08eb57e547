/*
 * Sends the entered license key to the client's activate call and copies the returned status,
 * message and technical detail into Compose state, then clears the busy flag.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun activateLicense(
    client: FppLicenseClient,
    licenseKeyInput: MutableState<String>,
    licenseStatus: MutableState<String>,
    licenseMessage: MutableState<String>,
    licenseErrorDetail: MutableState<String>,
    licenseShowErrorDetail: MutableState<Boolean>,
    licenseBusy: MutableState<Boolean>
) {
    val result = client.activate(
        licenseKeyInput.value
    )

    licenseStatus.value = result.status
    licenseMessage.value = result.detail
    licenseErrorDetail.value = result.technicalDetail
    // Technical detail starts hidden after every attempt; the key is cleared only on success.
    licenseShowErrorDetail.value = false

    if (result.successful) {
        licenseKeyInput.value = ""
    }

    licenseBusy.value = false
}
