/*
 * Compose screen for choosing the folder that photos are received into: the simple "Received"
 * folder, the projects, and the folders of the one project being browsed. Every change goes
 * through choose. choose runs the store action, shows any failure in a Toast, calls
 * changeDirectory and bumps refresh, so the lists are read from the store again. Rename and Delete
 * only store the file in a state, and that state opens an AlertDialog. Confirming the dialog sets
 * a busy flag and launches renameManagedItem or deleteSelectedFolder in lifecycleScope, passing in
 * the states they may need to change. browserProject is the expanded project, kept apart from the
 * store's active project.
 */
package com.example.wirelessphotomonitor

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

/**
 * "Received" and, in project mode, the projects and the browsed project's folders: a tap makes
 * one the folder photos are received into; projects and folders can be made, renamed and deleted.
 */
@Composable
fun FolderBrowser(activity: MainActivity) = with(activity) {
    // Read below so that the lists are read again after each change.
    val refresh = remember { mutableIntStateOf(0) }
    refresh.intValue
    // Starts at the store's active project; creating or tapping a project changes it, and the
    // rename and delete helpers receive it.
    val browserProject = remember { mutableStateOf(store.activeProject()) }
    val newProjectName = remember { mutableStateOf("") }
    // A non-null file opens the rename dialog; folderToDelete does the same for the delete dialog.
    val managedItemRename = remember { mutableStateOf<File?>(null) }
    val renameText = remember { mutableStateOf("") }
    val managedItemRenameBusy = remember { mutableStateOf(false) }
    val folderToDelete = remember { mutableStateOf<File?>(null) }
    val managedDirectoryDeleteBusy = remember { mutableStateOf(false) }
    // Read again on each recomposition, so after choose the dot moves to the new receiving folder.
    val received = store.receivedDirectory()
    // changeDirectory and the refresh run even when the action failed, so the screen always shows
    // the store's actual state.
    fun choose(select: () -> Unit) {
        runCatching(select).onFailure { Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show() }
        changeDirectory()
        refresh.intValue++
    }

    @Composable
    fun Item(folder: File, label: String, onClick: () -> Unit, managed: Boolean = true) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // File equality compares paths, so the dot marks exactly the current received
            // directory.
            Text((if (folder == received) "● " else "") + label, Modifier.weight(1f).clickable(onClick = onClick).padding(12.dp))
            if (managed) {
                // The text is seeded with the current name before the dialog opens.
                TextButton({ renameText.value = folder.name; managedItemRename.value = folder }) { Text(tr("Rename", "名前変更")) }
                TextButton({ folderToDelete.value = folder }) { Text(tr("Delete", "削除")) }
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Button({ folderBrowser.value = false }) { Text(tr("Back", "戻る")) }
        SwitchSetting(tr("Project mode", "プロジェクトモード"), store.projectMode) { on -> choose { store.projectMode = on } }
        // With managed = false, Received gets no Rename or Delete buttons.
        Item(store.simple, tr("Received", "受信フォルダ"), { choose { store.selectSimpleFolder() } }, managed = false)
        if (store.projectMode) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newProjectName.value, { newProjectName.value = it }, Modifier.weight(1f), label = { Text(tr("Project name", "プロジェクト名")) }, singleLine = true)
                // If createProject throws, runCatching stops there, so the typed name is kept and
                // the browsed project does not change.
                Button({ choose { browserProject.value = store.createProject(newProjectName.value); newProjectName.value = "" } }) { Text(tr("New project", "新規プロジェクト")) }
            }
            store.projects().forEach { project ->
                Item(project, project.name, { choose { store.selectProject(project); browserProject.value = project } })
                if (project == browserProject.value) {
                    // Folders are indented by a leading wide space, under the expanded project
                    // only.
                    store.folders(project).forEach { folder -> Item(folder, "　" + folder.name, { choose { store.selectFolder(folder) } }) }
                    TextButton({ choose { store.createFolder() } }) { Text(tr("New folder", "新規フォルダ")) }
                }
            }
        }
    }

    // Copied into a local val so that the launched coroutine keeps this file even if the state is
    // cleared meanwhile.
    val renaming = managedItemRename.value
    // While busy, dismissing by tapping outside is ignored, so the dialog stays open until the
    // helper finishes.
    if (renaming != null) AlertDialog(
        onDismissRequest = { if (!managedItemRenameBusy.value) managedItemRename.value = null },
        title = { Text(tr("Rename", "名前変更"), style = MaterialTheme.typography.titleMedium) },
        text = { TextSetting(tr("New name", "新しい名前"), renameText) },
        confirmButton = {
            Button({
                managedItemRenameBusy.value = true
                // The flag is true when the item sits directly in projectsRoot, that is, when it
                // is a project and not a folder.
                lifecycleScope.launch { renameManagedItem(renaming, renaming.parentFile == store.projectsRoot, activity, renameText, browserProject, managedItemRename, managedItemRenameBusy) }
            }, enabled = !managedItemRenameBusy.value) { Text(tr("Rename", "名前変更")) }
        },
        dismissButton = { TextButton({ managedItemRename.value = null }, enabled = !managedItemRenameBusy.value) { Text(tr("Cancel", "キャンセル")) } }
    )
    val deleting = folderToDelete.value
    if (deleting != null) AlertDialog(
        onDismissRequest = { if (!managedDirectoryDeleteBusy.value) folderToDelete.value = null },
        title = { Text(tr("Delete ${deleting.name} and its photos?", "${deleting.name} と中の写真を削除しますか？"), style = MaterialTheme.typography.titleMedium) },
        confirmButton = {
            Button({
                managedDirectoryDeleteBusy.value = true
                // The same project-or-folder test as for rename, taken from the parent directory.
                lifecycleScope.launch { deleteSelectedFolder(deleting, activity, deleting.parentFile == store.projectsRoot, browserProject, gallery, folderToDelete, managedDirectoryDeleteBusy) }
            }, enabled = !managedDirectoryDeleteBusy.value) { Text(tr("Delete", "削除")) }
        },
        dismissButton = { TextButton({ folderToDelete.value = null }, enabled = !managedDirectoryDeleteBusy.value) { Text(tr("Cancel", "キャンセル")) } }
    )
}
