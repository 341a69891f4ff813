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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.data.WaecProductEntity
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.ui.DialerUiState

@Composable
fun WaecPurchaseScreen(
    state: DialerUiState,
    onBack: () -> Unit,
    onSelectGateway: (String) -> Unit,
    onPrepareOrder: (PurchaseRequest, (OrderEntity?, String?) -> Unit) -> Unit,
) {
    // Each state object is handed to WaecPurchaseScreenBody, which writes the form into it.
    val productIdState = rememberSaveable { mutableStateOf<Long?>(null) }
    var selectedProductId by productIdState
    val recipientState = rememberSaveable { mutableStateOf("") }
    val payerState = rememberSaveable { mutableStateOf("") }
    val contactState = rememberSaveable { mutableStateOf("") }
    val providerState = rememberSaveable { mutableStateOf("") }
    var selectedProviderId by providerState
    // Seeded once from state. Later changes to state.selectedGatewayRole do not reach this value
    // unless the effect below resets it.
    val gatewayRoleState = rememberSaveable { mutableStateOf(state.selectedGatewayRole) }
    var gatewayRole by gatewayRoleState
    // Plain remember, not rememberSaveable, so the confirmation dialog and error text are lost on
    // a configuration change. The form fields survive it.
    val preparedOrderState = remember { mutableStateOf<OrderEntity?>(null) }
    var preparedOrder by preparedOrderState
    val errorState = remember { mutableStateOf<String?>(null) }

    val selectedProduct = state.waecProducts.firstOrNull { it.id == selectedProductId }
    // Falls back to the first gateway when the role matches none, so the gateway choice can show
    // a selection even while gatewayRole still names a missing role.
    val selectedGateway = state.gateways.firstOrNull { it.role == gatewayRole } ?: state.gateways.firstOrNull()

    // Runs whenever the product list changes. If the saved choice is gone or out of stock, it
    // moves to the first in-stock product, or to null when none is in stock, which the prepare
    // button then refuses.
    LaunchedEffect(state.waecProducts) {
        if (state.waecProducts.none { it.id == selectedProductId && it.inStock }) {
            selectedProductId = state.waecProducts.firstOrNull { it.inStock }?.id
        }
    }
    // Keeps the provider valid after the list changes. If the list is empty, "mtn" is used so the
    // request never carries a blank provider.
    LaunchedEffect(state.providers) {
        if (selectedProviderId.isBlank() || selectedProviderId !in state.providers) {
            selectedProviderId = state.providers.firstOrNull() ?: "mtn"
        }
    }
    // When no gateway has the saved role, this falls back to the first gateway's role. With no
    // gateways at all it falls back to "primary", but the prepare button refuses because
    // selectedGateway is null.
    LaunchedEffect(state.gateways) {
        if (state.gateways.none { it.role == gatewayRole }) {
            gatewayRole = state.gateways.firstOrNull()?.role ?: "primary"
        }
    }

    ScreenScaffold(
        title = "WAEC checker",
        subtitle = state.activeCodeLabel,
        onBack = onBack,
    ) { padding ->
        WaecPurchaseScreenBody(
            padding, state, productIdState, gatewayRoleState, onSelectGateway, recipientState, payerState, providerState,
            contactState, errorState, preparedOrderState, onPrepareOrder, selectedProduct, selectedGateway,
        )
    }

    preparedOrder?.let { order ->
        AlertDialog(
            onDismissRequest = { preparedOrder = null },
            confirmButton = {
                TextButton(onClick = { preparedOrder = null }) { Text("OK") }
            },
            title = { Text("SMS is ready to send") },
            text = {
                Column {
                    Text("Reference ${order.requestId}")
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Your SMS app is open. Tap Send there. The PIN is only released after the gateway forwards the SMS and payment succeeds.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

@Composable
internal fun WaecRow(
    product: WaecProductEntity,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .selectable(selected = selected, onClick = onSelect),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.secondary) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled for out-of-stock items, but the row's own selectable click still calls
            // onSelect. The caller's click handler and the prepare check are what keep such a
            // product from being bought.
            RadioButton(selected = selected, onClick = onSelect, enabled = product.inStock)
            Column(Modifier.weight(1f)) {
                Text(product.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                Text(
                    text = if (product.inStock) product.type?.uppercase() ?: "PIN" else "Out of stock",
                    color = if (product.inStock) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("GH₵${product.price}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

// Turns "233XXXXXXXXX" into the local "0XXXXXXXXX" form; null unless the result is a 10-digit number starting with 0.
internal fun normalizeWaecPhone(value: String): String? {
    // Strips spaces, plus signs and dashes, so "+233 20 123 4567" becomes "233201234567" (12
    // digits) and then "0201234567".
    val digits = value.filter { it.isDigit() }
    val normalized = if (digits.startsWith("233") && digits.length == 12) {
        "0" + digits.substring(3)
    } else {
        digits
    }
    // Any other length, or a 10-digit number not starting with 0, gives null, for example
    // "201234567" (9 digits) or "2331234567" (10 digits starting with 2).
    return normalized.takeIf { it.length == 10 && it.startsWith("0") }
}
