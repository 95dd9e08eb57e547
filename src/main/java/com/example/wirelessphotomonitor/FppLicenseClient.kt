/*
 * Holds the licence state in the "license" preferences: installation id, key, lease end,
 * device-info consent and an optional server_url. activate and verify go through licenseRequest,
 * then request, then post, and only a successful answer stores the key and the lease.
 * checkForUpdate and submitReport use the same post. applyLicensedEntryResult turns a Result into
 * the licence screen's states; a lease still in the future lets the app run even when the server
 * cannot be reached.
 */
package com.example.wirelessphotomonitor

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's client of its licence server: JSON over HTTP(S), POSTed to the server's base address
 * (the "server_url" setting, or DEFAULT_SERVER). Every request carries this installation's id.
 * Nothing throws out of it: a failed request gives a result with status "error".
 */
class FppLicenseClient(private val context: Context) {
    /**
     * successful decides both the stored licence and the entry check; status and detail come
     * straight from the server.
     */
    data class Result(val status: String, val detail: String, val technicalDetail: String, val successful: Boolean)

    /**
     * The all-default value, with every field empty or false, means that no check has been made
     * yet; LicenseScreen tests for it.
     */
    data class UpdateInfo(val available: Boolean = false, val version: String = "", val url: String = "", val error: String = "")

    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    /**
     * Generated and stored on first read; every later read returns the stored id.
     */
    private val installationId: String
        get() = prefs.getString("installation_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("installation_id", it).apply() }

    /**
     * A null versionName is sent as "".
     */
    private val appVersion: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    var hasDeviceInfoConsent: Boolean
        get() = prefs.getBoolean("device_info_consent", false)
        set(value) { prefs.edit().putBoolean("device_info_consent", value).apply() }

    /**
     * A key is stored only by a successful activate or verify.
     */
    fun isRegistered() = !prefs.getString("key", null).isNullOrEmpty()

    /**
     * leaseUntil is compared with currentTimeMillis, so it is read as epoch milliseconds; a
     * missing value is 0, which counts as no lease.
     */
    fun hasValidOfflineLease() = prefs.getLong("lease_until", 0L) > System.currentTimeMillis()

    suspend fun activate(key: String): Result = licenseRequest("activate", key.trim())

    /**
     * With no stored key, an empty key is sent and the server's answer decides.
     */
    suspend fun verify(): Result = licenseRequest("verify", prefs.getString("key", "") ?: "")

    suspend fun checkForUpdate(): UpdateInfo = try {
        val answer = post("update", JSONObject().put("version", appVersion))
        // A missing url becomes ""; a missing updateAvailable or latestVersion throws into the
        // catch.
        UpdateInfo(answer.getBoolean("updateAvailable"), answer.getString("latestVersion"), answer.optString("url"))
    } catch (e: Exception) {
        UpdateInfo(error = context.tr("Update check failed: $e", "更新を確認できませんでした：$e"))
    }

    /**
     * Device information is attached only when the attachDevice argument is set; the stored
     * consent is not consulted here.
     */
    suspend fun submitReport(title: String, details: String, steps: String, attachDevice: Boolean): Result =
        request("report", JSONObject().put("title", title).put("details", details).put("steps", steps).apply { if (attachDevice) put("device", deviceInfo()) })

    /**
     * allowed is the result's success or a lease still valid offline; a refused licence stops a
     * running FTP server.
     */
    fun applyLicensedEntryResult(activity: MainActivity, allowed: MutableState<Boolean>, errorDetail: MutableState<String>, showErrorDetail: MutableState<Boolean>, message: MutableState<String>, result: Result) {
        // For example, an unreachable server gives a result with successful false, but a
        // lease_until still in the future makes allowed true.
        allowed.value = result.successful || hasValidOfflineLease()
        message.value = result.detail
        errorDetail.value = result.technicalDetail
        showErrorDetail.value = false
        // The server is stopped only when the licence does not allow.
        if (!allowed.value && FtpService.isRunning()) activity.stopFtp()
    }

    // A licence the server accepts is kept with the end of the lease it grants.
    private suspend fun licenseRequest(path: String, key: String): Result =
        request(path, JSONObject().put("key", key).apply { if (hasDeviceInfoConsent) put("device", deviceInfo()) }) { answer ->
            prefs.edit().putString("key", key).putLong("lease_until", answer.optLong("leaseUntil", 0L)).apply()
        }

    /**
     * An answer missing status, detail or successful throws and becomes the "error" result, and
     * onSuccess is not run.
     */
    private suspend fun request(path: String, body: JSONObject, onSuccess: (JSONObject) -> Unit = {}): Result = try {
        val answer = post(path, body)
        Result(answer.getString("status"), answer.getString("detail"), answer.optString("technicalDetail"), answer.getBoolean("successful"))
            .also { if (it.successful) onSuccess(answer) }
    } catch (e: Exception) {
        Result("error", context.tr("The licence server could not be reached", "ライセンスサーバーに接続できませんでした"), e.toString(), false)
    }

    private fun deviceInfo() = JSONObject().put("model", Build.MODEL).put("android", Build.VERSION.RELEASE).put("app", appVersion)

    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val base = prefs.getString("server_url", null) ?: DEFAULT_SERVER
        val connection = URL(base.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // installationId is put into the caller's JSONObject itself before it is sent.
            // Kotlin's toByteArray encodes UTF-8, which matches the header.
            connection.outputStream.use { it.write(body.put("installationId", installationId).toString().toByteArray()) }
            // A status of 400 or more is read from errorStream, so the server's JSON status and
            // detail still reach the Result; a body that is not JSON throws to the caller's catch.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            JSONObject(stream.bufferedReader().use { it.readText() })
        } finally {
            // Runs whether or not the exchange threw, so a failure releases the connection.
            connection.disconnect()
        }
    }

    companion object {
        const val DEFAULT_SERVER = "https://license.example.com/api"
    }
}
