/*
 * Full-screen Compose prompt that tells the user the installed build can no longer start offline
 * purchases. It reads only `minVersion` from `DialerUiState` and keeps no state of its own. Its
 * two buttons just call the callbacks the caller passes in, so opening the website and re-checking
 * are both left to the caller.
 */
package com.torreza.dialer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torreza.dialer.ui.DialerUiState

@Composable
fun UpdateRequiredScreen(state: DialerUiState, onOpenWebsite: () -> Unit, onRetry: () -> Unit) {
    // Content is centred both ways inside a 28dp inset, so the short block sits mid-screen on any
    // size.
    Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("PATU DIALER", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall, letterSpacing = 2.sp)
        Spacer(Modifier.height(18.dp))
        Text("Update required", style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        // When `minVersion` is null the text falls back to "1.0.0", e.g. "Install version 1.0.0 or
        // newer".
        Text("This version can no longer start offline purchases. Install version ${state.minVersion ?: "1.0.0"} or newer from the TorreZa website.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // The installed version shown is a fixed literal and does not come from `state`, so it
        // must be edited by hand.
        Text("Installed: 1.1.3", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(18.dp))
        Button(onClick = onOpenWebsite, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) { Text("Open TorreZa website") }
        Spacer(Modifier.height(8.dp))
        // Only `onRetry` runs here; this screen stays until the caller changes what is shown.
        OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) { Text("Check again") }
    }
}
