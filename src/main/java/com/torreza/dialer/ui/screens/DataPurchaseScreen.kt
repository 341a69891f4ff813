/*
 * Builds the data-bundle purchase screen: the user picks a network, one of its bundles, a payment
 * provider and an SMS gateway, and after an order is prepared a dialog shows its reference.
 * DataPurchaseScreen holds every form value in saveable state objects and passes those objects
 * down, so the section composables and the body write selections straight into them. Launched
 * effects re-check each selection whenever its source list changes and move it to the first valid
 * entry. A network change clears the bundle id, and the bundle effect then picks the new network's
 * first bundle. normalizePhone turns a typed phone number into the local 10-digit form.
 */
package com.torreza.dialer.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torreza.dialer.data.DataBundleEntity
import com.torreza.dialer.data.NetworkEntity
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.ui.DialerUiState

@Composable
fun DataPurchaseScreen(
    state: DialerUiState,
    onBack: () -> Unit,
    onSelectGateway: (String) -> Unit,
    onPrepareOrder: (PurchaseRequest, (OrderEntity?, String?) -> Unit) -> Unit,
) {
    // Each state object is handed to DataPurchaseScreenBody, which writes the form into it.
    val networkIdState = rememberSaveable { mutableStateOf<Long?>(null) }
    var selectedNetworkId by networkIdState
    val bundleIdState = rememberSaveable { mutableStateOf<Long?>(null) }
    var selectedBundleId by bundleIdState
    val recipientState = rememberSaveable { mutableStateOf("") }
    val payerState = rememberSaveable { mutableStateOf("") }
    val contactState = rememberSaveable { mutableStateOf("") }
    val providerState = rememberSaveable { mutableStateOf("") }
    var selectedProvider by providerState
    // The initial role is read from state only on first composition. Later changes to
    // state.selectedGatewayRole do not reset it; only the gateway effect below or the body can.
    val gatewayRoleState = rememberSaveable { mutableStateOf(state.selectedGatewayRole) }
    var selectedGatewayRole by gatewayRoleState
    val preparedOrderState = remember { mutableStateOf<OrderEntity?>(null) }
    var preparedOrder by preparedOrderState
    val errorState = remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition, so it always follows the current network. When no network
    // is chosen (null), no bundle matches and the list is empty.
    val bundlesForNetwork = state.bundles.filter { it.networkId == selectedNetworkId }
    val selectedBundle = bundlesForNetwork.firstOrNull { it.id == selectedBundleId }
    // Falls back to the first gateway when the saved role is absent, so the radio group and the
    // request can use a gateway even before the effect below rewrites selectedGatewayRole. With no
    // gateways at all this is null and Prepare SMS reports that no gateway is configured.
    val selectedGateway = state.gateways.firstOrNull { it.role == selectedGatewayRole } ?: state.gateways.firstOrNull()
    // Runs on entry and whenever the network list changes. It keeps a restored id if that network
    // still exists, otherwise takes the first one, or null when the list is empty. Changing the id
    // here also restarts the bundle effect.
    LaunchedEffect(state.networks) {
        if (state.networks.none { it.id == selectedNetworkId }) {
            selectedNetworkId = state.networks.firstOrNull()?.id
        }
    }
    // Keyed on the network as well as the bundle list so that switching networks moves the
    // selection to a bundle of the new network. A stale id would leave selectedBundle null while
    // no row looks selected.
    LaunchedEffect(selectedNetworkId, state.bundles) {
        if (bundlesForNetwork.none { it.id == selectedBundleId }) {
            selectedBundleId = bundlesForNetwork.firstOrNull()?.id
        }
    }
    LaunchedEffect(state.providers) {
        // A blank value means nothing has been chosen yet. With an empty provider list the fixed
        // default string is used, even though no row offers it.
        if (selectedProvider.isBlank() || selectedProvider !in state.providers) {
            selectedProvider = state.providers.firstOrNull() ?: "mtn"
        }
    }

    LaunchedEffect(state.gateways) {
        if (state.gateways.none { it.role == selectedGatewayRole }) {
            // With no gateways the role falls back to "primary", but selectedGateway stays null
            // because there is no gateway to match.
            selectedGatewayRole = state.gateways.firstOrNull()?.role ?: "primary"
        }
    }

    ScreenScaffold("Buy data", state.activeCodeLabel, onBack) { padding ->
        DataPurchaseScreenBody(
            selectedBundle, selectedGateway, providerState, recipientState, payerState, contactState, onPrepareOrder, state,
            networkIdState, bundleIdState, bundlesForNetwork, gatewayRoleState, onSelectGateway, errorState, preparedOrderState,
        )(padding)
    }

    // The dialog is shown only while preparedOrder is non-null. Both the outside dismiss and Close
    // clear it. It is kept with remember, not rememberSaveable, unlike the form fields.
    preparedOrder?.let { order ->
        AlertDialog(
            onDismissRequest = { preparedOrder = null },
            confirmButton = {
                TextButton(onClick = { preparedOrder = null }) { Text("Close") }
            },
            title = { Text("Send this SMS to finish payment") },
            text = {
                Column {
                    // The request id is shown so the user can match the SMS to this order.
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

/** Choosing another network clears the bundle, so the screen moves it to that network's first. */
@Composable
internal fun ColumnScope.NetworkSection(
    networks: List<NetworkEntity>,
    selectedNetwork: Long?,
    selectedNetworkId: MutableState<Long?>,
    selectedBundleId: MutableState<Long?>,
) {
    Text("Network", style = MaterialTheme.typography.titleMedium)
    networks.forEach { network ->
        ChoiceRow(network.name, network.id == selectedNetwork) {
            // Tapping the network that is already selected does nothing, so the chosen bundle is
            // kept.
            if (network.id != selectedNetwork) {
                selectedNetworkId.value = network.id
                selectedBundleId.value = null
            }
        }
    }
}

@Composable
internal fun ColumnScope.BundleSection(bundles: List<DataBundleEntity>, selectedBundleId: MutableState<Long?>) {
    Text("Bundle", style = MaterialTheme.typography.titleMedium)
    // The notice appears only for an empty list. The loop below then draws no rows.
    if (bundles.isEmpty()) {
        Text("No bundles are saved for this network. Sync while online.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    bundles.forEach { bundle ->
        BundleRow(bundle, bundle.id == selectedBundleId.value) { selectedBundleId.value = bundle.id }
    }
}

@Composable
internal fun ColumnScope.ProviderSection(providers: List<String>, provider: MutableState<String>) {
    // The selector gets the current value and writes any choice back into the shared state.
    ProviderSelector(providers, provider.value) { provider.value = it }
}

@Composable
private fun BundleRow(
    bundle: DataBundleEntity,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).selectable(selected = selected, onClick = onSelect),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.secondary) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = onSelect)
            // The weighted column takes the remaining width, which pushes the price to the end of
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(bundle.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                Text(
                    bundle.validity ?: "No expiry shown",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The price is inserted through its string form, with no rounding or padding applied.
            Text("GH₵${bundle.price}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Reduces a Ghanaian number to the local 10-digit form starting with 0, or null if it doesn't fit.
internal fun normalizePhone(value: String): String? {
    // Keeps only digits, so spaces, dashes and a leading plus sign are dropped.
    val digits = value.filter { it.isDigit() }
    // Only an exact 12-digit number starting with the 233 country code is rewritten. For example,
    // "+233 55 123 4567" becomes "233551234567" and then "0551234567". Any other digit string
    // passes through unchanged.
    val normalized = if (digits.startsWith("233") && digits.length == 12) "0${digits.substring(3)}" else digits
    // The result must be 10 digits long and start with 0. "0551234567" is kept, while a 9-digit
    // "551234567" or a 13-digit "2330551234567" returns null.
    return normalized.takeIf { it.length == 10 && it.startsWith("0") }
}
