package com.torreza.dialer.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torreza.dialer.data.DataBundleEntity
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.ui.DialerUiState

@Composable
fun DataPurchaseScreen(
    state: DialerUiState,
    onBack: () -> Unit,
    onSelectGateway: (String) -> Unit,
    onPrepareOrder: (PurchaseRequest, (OrderEntity, String) -> Unit) -> Unit,
) {
    var selectedNetworkId by rememberSaveable { mutableStateOf<Long?>(null) }
    var selectedBundleId by rememberSaveable { mutableStateOf<Long?>(null) }
    var recipientPhone by rememberSaveable { mutableStateOf("") }
    var beneficiaryName by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    var selectedProvider by rememberSaveable { mutableStateOf("") }
    // Seeded from state only on first composition. Later changes to state.selectedGatewayRole do
    // not reach this value, so a gateway click updates both the local value and the caller through
    // onSelectGateway.
    var selectedGatewayRole by rememberSaveable { mutableStateOf(state.selectedGatewayRole) }
    // These two use plain remember, not rememberSaveable. After recreation the dialog and the
    // result message are gone, while the form inputs survive.
    var preparedOrder by remember { mutableStateOf<OrderEntity?>(null) }
    var resultMessage by remember { mutableStateOf<String?>(null) }


    val bundlesForNetwork = state.bundles.filter { it.networkId == selectedNetworkId }
    val selectedBundle = bundlesForNetwork.firstOrNull { it.id == selectedBundleId }
    // Falls back to the first gateway when the saved role is absent, so the radio group and the
    // request can use a gateway even before the effect below rewrites selectedGatewayRole. With no
    // gateways at all this is null and Buy stays disabled.
    val selectedGateway = state.gateways.firstOrNull { it.role == selectedGatewayRole } ?: state.gateways.firstOrNull()
    // Keeps a restored or stale network id only while it still exists in the list. Otherwise it
    // takes the first network, or null when the list is empty.
    LaunchedEffect(state.networks) {
        if (state.networks.none { it.id == selectedNetworkId }) {
            selectedNetworkId = state.networks.firstOrNull()?.id
        }
    }
    // Keyed on the network as well as the bundle list so that switching networks moves the
    // selection to a bundle of the new network. A stale id would leave selectedBundle null and Buy
    // disabled while no row looks selected.
    LaunchedEffect(selectedNetworkId, state.bundles) {
        if (bundlesForNetwork.none { it.id == selectedBundleId }) {
            selectedBundleId = bundlesForNetwork.firstOrNull()?.id
        }
    }
    LaunchedEffect(state.providers) {
        // A provider saved across recreation may no longer be offered. It is replaced by the first
        // offered one, and "mtn" is used only when the list is empty, so the request never carries
        // a blank provider.
        if (selectedProvider.isBlank() || selectedProvider !in state.providers) {
            selectedProvider = state.providers.firstOrNull() ?: "mtn"
        }
    }

    LaunchedEffect(state.gateways) {
        if (state.gateways.none { it.role == selectedGatewayRole }) {
            // With no gateways, "primary" is kept as a placeholder. selectedGateway is still null
            // then, so the placeholder is never sent.
            selectedGatewayRole = state.gateways.firstOrNull()?.role ?: "primary"
        }
    }

    ScreenScaffold("Buy data", state.activeCodeLabel, onBack) {
        Column {
            Text("Network", style = MaterialTheme.typography.titleSmall)
            state.networks.forEach { network ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = network.id == selectedNetworkId, onClick = { selectedNetworkId = network.id })
                    Text(network.name)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Bundle", style = MaterialTheme.typography.titleSmall)
            bundlesForNetwork.forEach { bundle ->
                BundleRow(bundle, bundle.id == selectedBundleId) { selectedBundleId = bundle.id }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = recipientPhone,
                onValueChange = { recipientPhone = it },
                label = { Text("Recipient phone") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = beneficiaryName,
                onValueChange = { beneficiaryName = it },
                label = { Text("Beneficiary name") },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = { Text("Note") },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Text("Payment provider", style = MaterialTheme.typography.titleSmall)
            state.providers.forEach { provider ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = provider == selectedProvider, onClick = { selectedProvider = provider })
                    Text(provider)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Gateway", style = MaterialTheme.typography.titleSmall)
            state.gateways.forEach { gateway ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = gateway.role == selectedGateway?.role,
                        onClick = {
                            selectedGatewayRole = gateway.role
                            onSelectGateway(gateway.role)
                        },
                    )
                    Text(gateway.role)
                }
            }
            Spacer(Modifier.height(8.dp))
            val normalizedPhone = normalizePhone(recipientPhone)
            // Computed on every recomposition and used both for the enabled flag and the click
            // handler. The value sent is always the normalized form, never the raw text.
            Button(
                onClick = {
                    val bundle = selectedBundle ?: return@Button
                    val gateway = selectedGateway ?: return@Button
                    val phone = normalizedPhone ?: return@Button
                    resultMessage = null
                    onPrepareOrder(
                        PurchaseRequest(
                            bundleId = bundle.id,
                            recipientPhone = phone,
                            beneficiaryName = beneficiaryName,
                            note = note,
                            provider = selectedProvider,
                            gatewayRole = gateway.role,
                        )
                    ) { order, message ->
                        preparedOrder = order
                        resultMessage = message
                    }
                },
                enabled = selectedBundle != null && selectedGateway != null && normalizedPhone != null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Buy")
            }
            resultMessage?.let { message ->
                Text(message, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Shown whenever the callback supplies an order. Both dismissal and Close only clear it
    // locally; neither cancels or changes the order.
    preparedOrder?.let { order ->
        AlertDialog(
            onDismissRequest = { preparedOrder = null },
            confirmButton = {
                TextButton(onClick = { preparedOrder = null }) { Text("Close") }
            },
            title = { Text("Send this SMS to finish payment") },
            text = {
                Column {
                    Text("Reference ${order.requestId}")
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Your SMS app is open. Tap Send there. This order is only confirmed after the gateway forwards the SMS and payment succeeds.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

@Composable
private fun BundleRow(
    bundle: DataBundleEntity,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    val containerColor = if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
    val borderStroke = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.secondary) else null
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).selectable(selected = selected, onClick = onSelect),
        shape = shape,
        color = containerColor,
        border = borderStroke,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = onSelect)
            Column(modifier = Modifier.weight(1f)) {
                Text(bundle.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                Text(
                    bundle.validity ?: "No expiry shown",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Price is printed as stored, with no rounding or formatting applied here.
            Text("GH₵${bundle.price}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Reduces a Ghanaian number to the local 10-digit form starting with 0, or null if it doesn't fit.
private fun normalizePhone(value: String): String? {
    val digits = value.filter { it.isDigit() }
    // Example: "+233 24 123 4567" filters to "233241234567" (12 digits), which becomes
    // "0241234567". A 12-digit string not starting with 233 passes through unchanged and then
    // fails the length check.
    val normalized = if (digits.startsWith("233") && digits.length == 12) "0${digits.substring(3)}" else digits
    // Anything other than exactly 10 digits with a leading 0 yields null, which disables the Buy
    // button and makes its click handler return early.
    return normalized.takeIf { it.length == 10 && it.startsWith("0") }
}
