package com.torreza.dialer.ui.screens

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torreza.dialer.data.WaecProductEntity
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.ui.DialerUiState

@Composable
fun WaecPurchaseScreen(
    state: DialerUiState,
    onBack: () -> Unit,
    onSelectGateway: (String) -> Unit,
    onPrepareOrder: (PurchaseRequest, (com.torreza.dialer.data.OrderEntity, String?) -> Unit) -> Unit,
) {
    var selectedProductId by rememberSaveable { mutableStateOf<Long?>(null) }
    var recipientPhone by rememberSaveable { mutableStateOf("") }
    var examNumber by rememberSaveable { mutableStateOf("") }
    var schoolName by rememberSaveable { mutableStateOf("") }
    var selectedProviderId by rememberSaveable { mutableStateOf("") }
    // Seeded once from state. Later changes to state.selectedGatewayRole do not reach this value
    // unless the effect below resets it.
    var gatewayRole by rememberSaveable { mutableStateOf(state.selectedGatewayRole) }
    // Plain remember, not rememberSaveable, so the confirmation dialog and error text are lost on
    // a configuration change. The form fields survive it.
    var preparedOrder by remember { mutableStateOf<com.torreza.dialer.data.OrderEntity?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val selectedProduct = state.waecProducts.firstOrNull { it.id == selectedProductId }
    // Falls back to the first gateway when the role matches none, so the radio group below can
    // show a selection even while gatewayRole still names a missing role.
    val selectedGateway = state.gateways.firstOrNull { it.role == gatewayRole } ?: state.gateways.firstOrNull()

    // Runs whenever the product list changes. If the saved choice is gone or out of stock, it
    // moves to the first in-stock product, or to null when none is in stock, which leaves Buy
    // disabled.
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
    // gateways at all it falls back to "primary", but Buy stays disabled because selectedGateway
    // is null.
    LaunchedEffect(state.gateways) {
        if (state.gateways.none { it.role == gatewayRole }) {
            gatewayRole = state.gateways.firstOrNull()?.role ?: "primary"
        }
    }

    ScreenScaffold(
        title = "WAEC checker",
        subtitle = state.activeCodeLabel,
        onBack = onBack,
    ) {
        state.waecProducts.forEach { product ->
            WaecRow(
                product = product,
                selected = product.id == selectedProductId,
                onSelect = { selectedProductId = product.id },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            state.providers.forEach { providerId ->
                RadioButton(selected = selectedProviderId == providerId, onClick = { selectedProviderId = providerId })
                Text(providerId.uppercase())
            }
        }
        OutlinedTextField(
            value = recipientPhone,
            onValueChange = { recipientPhone = it },
            label = { Text("Phone number") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = examNumber,
            onValueChange = { examNumber = it },
            label = { Text("Exam number") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = schoolName,
            onValueChange = { schoolName = it },
            label = { Text("School name") },
            modifier = Modifier.fillMaxWidth(),
        )
        state.gateways.forEach { gateway ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = selectedGateway?.role == gateway.role,
                    onClick = {
                        gatewayRole = gateway.role
                        onSelectGateway(gateway.role)
                    },
                )
                Text(gateway.role)
            }
        }
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                val product = selectedProduct
                val phone = normalizeWaecPhone(recipientPhone)
                when {
                    product == null -> errorMessage = "Choose a checker"
                    phone == null -> errorMessage = "Enter a valid phone number"
                    else -> {
                        errorMessage = null
                        onPrepareOrder(
                            PurchaseRequest(
                                productId = product.id,
                                provider = selectedProviderId,
                                phone = phone,
                                examNumber = examNumber,
                                schoolName = schoolName,
                                gatewayRole = gatewayRole,
                            ),
                        ) { order, message ->
                            preparedOrder = order
                            errorMessage = message
                        }
                    }
                }
            },
            enabled = selectedProduct?.inStock == true && selectedGateway != null,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Buy")
        }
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
private fun WaecRow(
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
        border = if (selected) androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.secondary) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled for out-of-stock items, but the row's own selectable click still calls
            // onSelect. The effect above and the Buy check are what keep such a product from being
            // bought.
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
private fun normalizeWaecPhone(value: String): String? {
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
