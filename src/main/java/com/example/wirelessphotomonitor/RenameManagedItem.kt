/*
 * Renames a managed directory from the rename dialog and updates the UI state that refers to it.
 * If the rename would touch the folder the FTP server receives into, the server is stopped first.
 * The rename then runs on the IO dispatcher. On success, the browser's open project is repointed,
 * the directory is refreshed, and the dialog is closed; either outcome shows a localized toast and
 * clears the busy flag.
 */
package com.example.wirelessphotomonitor

import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun renameManagedItem(
    target: File,
    isProject: Boolean,
    activity: MainActivity,
    renameText: MutableState<String>,
    browserProject: MutableState<File?>,
    managedItemRename: MutableState<File?>,
    managedItemRenameBusy: MutableState<Boolean>
) {
    // Any exception from resolving paths, stopping the server or renaming ends up here and becomes
    // the failure toast.
    val result =
        runCatching {
            val canonicalTarget =
                target.canonicalFile

            val receivedDirectoryCanonical =
                activity.store.receivedDirectory().canonicalFile

            // Matches when the target is the received directory itself or, for a project, its
            // parent; e.g. received /x/proj/in with project target /x/proj matches.
            val includesReceivedDirectory =
                receivedDirectoryCanonical == canonicalTarget ||
                    (
                        isProject &&
                            receivedDirectoryCanonical.parentFile?.canonicalFile ==
                            canonicalTarget
                        )

            // Stop the FTP server before renaming the folder it receives into.
            if (
                includesReceivedDirectory &&
                activity.running
            ) {
                activity.stopFtp()
                delay(350)
            }

            // The result is the renamed File returned by renameManagedDirectory.
            withContext(
                Dispatchers.IO
            ) {
                activity.store.renameManagedDirectory(
                    target,
                    renameText.value
                )
            }
        }

    result.onSuccess { renamed ->
        if (browserProject.value?.canonicalFile == target.canonicalFile) {
            browserProject.value = renamed
        }

        activity.changeDirectory()
        // The dialog closes only on success; on failure managedItemRename keeps its value.
        managedItemRename.value = null

        Toast.makeText(
            activity,
            activity.tr(
                "Renamed successfully",
                "名前を変更しました"
            ),
            Toast.LENGTH_SHORT
        ).show()
    }.onFailure { error ->
        Toast.makeText(
            activity,
            activity.tr(
                "Rename failed: ${
                    error.message
                        ?: "unknown error"
                }",
                "名前の変更に失敗しました：${
                    error.message
                        ?: "原因不明"
                }"
            ),
            Toast.LENGTH_LONG
        ).show()
    }

    // Reached after either outcome, so the busy flag is cleared whether the rename worked or not.
    managedItemRenameBusy.value = false
}
