/*
 * Loads the selected external FTP profile into the form's state fields, but only when no profile
 * error is recorded. The currently selected profile id is passed as the one to select.
 */
package com.example.wirelessphotomonitor

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

suspend fun initExternalProfiles(profilesError: MutableState<String>, selectedProfileId: MutableState<String>, externalPrefs: SharedPreferences, profiles: MutableState<List<ExternalFtpProfiles.Profile>>, externalProfileName: MutableState<String>, externalHost: MutableState<String>, externalPort: MutableState<String>, externalUser: MutableState<String>, externalPassword: MutableState<String>, externalFolder: MutableState<String>, externalFtps: MutableState<Boolean>, externalRecursive: MutableState<Boolean>, externalInitialDownload: MutableState<Boolean>, externalInterval: MutableState<String>) {
    // Any non-empty error message leaves every field as it is.
    if (profilesError.value.isEmpty()) selectProfile(externalPrefs, profiles, selectedProfileId, externalProfileName, externalHost, externalPort, externalUser, externalPassword, externalFolder, externalFtps, externalRecursive, externalInitialDownload, externalInterval, selectedProfileId.value)
}
