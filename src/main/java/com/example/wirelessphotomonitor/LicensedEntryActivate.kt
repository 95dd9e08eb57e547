/*
 * Sends the typed key for activation, then passes the result to the same handler that verification
 * uses to set the entry states.
 */
package com.example.wirelessphotomonitor

import androidx.compose.runtime.MutableState

internal suspend fun licensedEntryActivate(
    client: FppLicenseClient,
    key: MutableState<String>,
    activity: MainActivity,
    allowed: MutableState<Boolean>,
    errorDetail: MutableState<String>,
    showErrorDetail: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val result = client.activate(key.value)
    client.applyLicensedEntryResult(activity, allowed, errorDetail, showErrorDetail, message, result)
    // The key is cleared only when access is granted, so a rejected key stays in place.
    if (allowed.value) key.value = ""
    busy.value = false
}
