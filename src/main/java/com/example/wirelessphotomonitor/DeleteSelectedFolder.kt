/*
 * Deletes a managed folder on the IO dispatcher and pauses the FTP server when the folder is the
 * received directory or the active project. Afterwards it updates the browser, gallery and
 * pending-delete state and shows a toast. The busy flag is cleared after both success and failure.
 */
package com.example.wirelessphotomonitor

import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteSelectedFolder(target: File, activity: MainActivity, isProject: Boolean, browserProject: MutableState<File?>, gallery: MutableState<Boolean>, folderToDelete: MutableState<File?>, managedDirectoryDeleteBusy: MutableState<Boolean>) {
    val result = runCatching {
        // Canonical files are compared so that different paths to the same directory still match.
        // The received directory counts as active whatever isProject says.
        val isReceived = target.canonicalFile == activity.store.receivedDirectory().canonicalFile
        val wasActive = isReceived || (isProject && activity.store.activeProject()?.canonicalFile == target.canonicalFile)
        val restartFtp = wasActive && FtpService.isRunning()
        // A running FTP server is stopped before the active folder is deleted and started again afterwards.
        if (restartFtp) {
            activity.stopFtp()
            withContext(Dispatchers.IO) { waitForFtpStop() }
            // waitForFtpStop gives up at its deadline, so this check turns a server that is still
            // running into a failure before anything is deleted.
            check(!FtpService.isRunning()) {
                "FTPサーバーの停止を確認できませんでした"
            }
        }
        try {
            withContext(Dispatchers.IO) { deleteTargetDirectory(activity, target) }
        } finally {
            if (restartFtp) {
                activity.startFtp()
            }
        }
        wasActive
    }
    result.onSuccess { activeTargetDeleted ->
        if (browserProject.value?.canonicalFile == target.canonicalFile) {
            browserProject.value = null
        }
        if (activeTargetDeleted) {
            gallery.value = false
            activity.followNewest = true
        }
        activity.changeDirectory()
        folderToDelete.value = null
        Toast.makeText(activity, activity.tr("Folder deleted", "フォルダを削除しました"), Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(activity, activity.tr("Could not delete folder: ${error.message ?: "unknown error"}", "削除に失敗しました：${error.message ?: "原因不明"}"), Toast.LENGTH_LONG).show()
    }
    managedDirectoryDeleteBusy.value = false
}
