package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun verifyLicense(client: FppLicenseClient, licenseStatus: MutableState<String>, licenseMessage: MutableState<String>, licenseErrorDetail: MutableState<String>, licenseShowErrorDetail: MutableState<Boolean>) {
    // Runs only for a registered client with device-info consent; otherwise the shown state stays
    // unchanged.
    if (client.isRegistered() && client.hasDeviceInfoConsent) {
        val result = client.verify()
        setLicenseStatus(licenseStatus, result.status)
        setLicenseMessage(licenseMessage, result.detail)
        setLicenseErrorDetail(licenseErrorDetail, result.technicalDetail)
        // Technical detail starts hidden after each new result.
        setLicenseShowErrorDetail(licenseShowErrorDetail, false)
    }
}
