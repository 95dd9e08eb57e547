/*
 * Keeps the external FTP profiles in SharedPreferences as one JSON string and mirrors them into
 * Compose states that the screen reads and edits. load parses the whole stored array into the
 * profiles state. save rebuilds the stored array from that in-memory list, so load has to run
 * before the first save. selectProfile copies one profile's fields into the form's separate
 * states. The selected id lives both in the "selected_profile" preference and in the
 * selectedProfileId state, and save and selectProfile each set both.
 */
package com.example.wirelessphotomonitor

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved external FTP profiles, kept as a JSON array under "profiles" in the preferences given.
 */
object ExternalFtpProfiles {
    /**
     * Port and interval are kept as the text the user typed and are parsed only when the monitor
     * starts. The defaults are what a new profile shows: port "21", user "anonymous", folder "/",
     * interval "5". An empty id means the profile has not been stored yet.
     */
    data class Profile(
        val id: String = "",
        val name: String = "",
        val host: String = "",
        val port: String = "21",
        val user: String = "anonymous",
        val password: String = "",
        val folder: String = "/",
        val ftps: Boolean = false,
        val recursive: Boolean = true,
        val initialDownload: Boolean = false,
        val interval: String = "5",
    )

    /**
     * Fills profiles from the store; one that can't be read leaves them empty and sets profilesError.
     */
    fun load(prefs: SharedPreferences, profiles: MutableState<List<Profile>>, profilesError: MutableState<String>) {
        try {
            // A missing key reads as "[]", so the first run gives an empty list and no error.
            val array = JSONArray(prefs.getString("profiles", "[]"))
            profiles.value = (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // getString and getBoolean throw on any missing key, so a single incomplete entry
                // makes the whole load fail into the catch below, with no partial list.
                Profile(o.getString("id"), o.getString("name"), o.getString("host"), o.getString("port"), o.getString("user"),
                    o.getString("password"), o.getString("folder"), o.getBoolean("ftps"), o.getBoolean("recursive"),
                    o.getBoolean("initialDownload"), o.getString("interval"))
            }
            // A successful load clears an error left by an earlier failed one.
            profilesError.value = ""
        } catch (e: Exception) {
            profiles.value = emptyList()
            // Some exceptions have a null message, so toString is the fallback.
            profilesError.value = e.message ?: e.toString()
        }
    }

    /**
     * Updates the selected profile, or adds the profile as a new one and selects it.
     */
    fun save(prefs: SharedPreferences, profiles: MutableState<List<Profile>>, selectedProfileId: MutableState<String>, profile: Profile) {
        // The profile's own id is not used; the current selection decides between an update and an
        // add.
        val existing = profiles.value.any { it.id == selectedProfileId.value }
        // For example, after New profile the selection is "", which matches no profile, so a fresh
        // UUID is used and the new profile is appended.
        val saved = profile.copy(id = if (existing) selectedProfileId.value else UUID.randomUUID().toString())
        // An update replaces the profile in place and keeps the list order; a new profile goes at
        // the end.
        profiles.value = if (existing) profiles.value.map { if (it.id == saved.id) saved else it } else profiles.value + saved
        // The stored array is rewritten from profiles.value as a whole, so afterwards the
        // preference holds exactly the in-memory list.
        val array = JSONArray(profiles.value.map {
            JSONObject().put("id", it.id).put("name", it.name).put("host", it.host).put("port", it.port).put("user", it.user)
                .put("password", it.password).put("folder", it.folder).put("ftps", it.ftps).put("recursive", it.recursive)
                .put("initialDownload", it.initialDownload).put("interval", it.interval)
        })
        // Both keys are written in one edit; apply commits them asynchronously.
        prefs.edit().putString("profiles", array.toString()).putString("selected_profile", saved.id).apply()
        selectedProfileId.value = saved.id
    }
}

/**
 * Makes id the selected profile and fills every field from it, or with a new profile's defaults.
 */
fun selectProfile(prefs: SharedPreferences, profiles: MutableState<List<ExternalFtpProfiles.Profile>>, selectedProfileId: MutableState<String>, externalProfileName: MutableState<String>, externalHost: MutableState<String>, externalPort: MutableState<String>, externalUser: MutableState<String>, externalPassword: MutableState<String>, externalFolder: MutableState<String>, externalFtps: MutableState<Boolean>, externalRecursive: MutableState<Boolean>, externalInitialDownload: MutableState<Boolean>, externalInterval: MutableState<String>, id: String) {
    // The preference is written at once because the screen reads "selected_profile" again when it
    // is next opened.
    selectedProfileId.value = id
    prefs.edit().putString("selected_profile", id).apply()
    // An id that is not in the list, including "" from New profile, falls back to a default
    // Profile, so the form shows port "21", user "anonymous" and so on.
    val profile = profiles.value.firstOrNull { it.id == id } ?: ExternalFtpProfiles.Profile()
    externalProfileName.value = profile.name
    externalHost.value = profile.host
    externalPort.value = profile.port
    externalUser.value = profile.user
    externalPassword.value = profile.password
    externalFolder.value = profile.folder
    externalFtps.value = profile.ftps
    externalRecursive.value = profile.recursive
    externalInitialDownload.value = profile.initialDownload
    externalInterval.value = profile.interval
}
