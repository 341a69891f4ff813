package com.torreza.dialer.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torreza.dialer.ui.DialerUiState

@Composable
fun SettingsScreen(state: DialerUiState, onBack: () -> Unit, onSync: () -> Unit) {
    ScreenScaffold(title = "Settings", subtitle = state.activeCodeLabel, onBack = onBack) { padding ->
        Column(Modifier.padding(padding).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SectionCard {
                Text("Service code", style = MaterialTheme.typography.titleMedium)
                Text("${state.activeCode} \u00b7 ${state.activeCodeLabel}")
                Text("Catalog version ${state.catalogVersion.ifBlank { "none" }}", style = MaterialTheme.typography.bodySmall)
                Text(
                    state.lastSync?.let { "Last updated ${DateUtils.getRelativeTimeSpanString(it)}" } ?: "Not updated yet",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button(onClick = onSync, enabled = !state.syncing, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.syncing) "Updating services" else "Update services")
            }
        }
    }
}
