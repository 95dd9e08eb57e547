/*
 * Small form rows for Compose that the app's screens share. Each row is bound to a state or a
 * value owned by the caller, so the caller's state stays the only copy.
 */
package com.example.wirelessphotomonitor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The form parts that the app's screens share.

@Composable
fun TextSetting(label: String, state: MutableState<String>, onChange: (String) -> Unit = {}) {
    // The state is written before onChange runs, so the callback already sees the new value in the
    // state.
    OutlinedTextField(state.value, { state.value = it; onChange(it) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

@Composable
fun SwitchSetting(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the toggle. The Switch gets a null callback, so it only shows the
    // value and a tap anywhere on the row flips it.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** A technical detail behind a toggle, collapsed until asked for. */
@Composable
fun DetailToggle(activity: MainActivity, detail: String, show: MutableState<Boolean>) {
    // With an empty detail nothing is drawn, not even the toggle button.
    if (detail.isEmpty()) return
    TextButton({ show.value = !show.value }) { Text(if (show.value) activity.tr("Hide details", "詳細を隠す") else activity.tr("Details", "詳細")) }
    if (show.value) Text(detail)
}
