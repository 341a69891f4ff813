/*
 * Renders a scrollable WAEC checker purchase form whose field values, error text and prepared
 * order all live in MutableState holders passed in by the caller, so edits are read and written
 * outside this composable too. The button checks stock, gateway, network and phone numbers in that
 * order and stops at the first failure with a message in error. Only when every check passes does
 * it build a PurchaseRequest and hand it to onPrepareOrder, whose callback either stores the order
 * or reports a message.
 */
package com.torreza.dialer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torreza.dialer.data.GatewayEntity
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.data.WaecProductEntity
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.ui.DialerUiState

/**
 * The selectedProductId and gatewayRole states go only to the sections, while the button reads the
 * already resolved selectedProduct and selectedGateway.
 */
@Composable
fun WaecPurchaseScreenBody(
    padding: PaddingValues,
    state: DialerUiState,
    selectedProductId: MutableState<Long?>,
    gatewayRole: MutableState<String>,
    onSelectGateway: (String) -> Unit,
    recipient: MutableState<String>,
    payer: MutableState<String>,
    provider: MutableState<String>,
    contact: MutableState<String>,
    error: MutableState<String?>,
    preparedOrder: MutableState<OrderEntity?>,
    onPrepareOrder: (PurchaseRequest, (OrderEntity?, String?) -> Unit) -> Unit,
    selectedProduct: WaecProductEntity?,
    selectedGateway: GatewayEntity?
) {
    // The outer padding is applied before verticalScroll, so the caller's insets stay fixed, while
    // the inner 20 by 16 dp padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        SectionCard {
            productSection(state, selectedProductId)
        }
        SectionCard {
            contactSection(recipient, payer, contact)
        }
        SectionCard {
            providerSection(state, provider)
        }
        SectionCard {
            gatewaySection(state, selectedGateway, gatewayRole, onSelectGateway)
        }
        SectionCard {
            checkerSection(selectedProduct)
        }
        // Shown only while error holds a message, between the last card and the button.
        error.value?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Button(
            onClick = {
                error.value = null
                if (selectedProduct == null || !selectedProduct.inStock) {
                    // A missing product and an out-of-stock product share one message, and either
                    // stops the click before any later check.
                    error.value = "Select an in-stock checker."
                    return@Button
                }
                if (selectedGateway == null) {
                    // Because selectedGateway is nullable, this check allows the request below to
                    // read its role and phone without null handling.
                    error.value = "No SMS gateway is configured. Sync while online."
                    return@Button
                }
                if (provider.value.isBlank()) {
                    error.value = "Select a payer mobile money network."
                    return@Button
                }
                val recipientPhone = normalizeWaecPhone(recipient.value)
                val payerPhone = normalizeWaecPhone(payer.value)
                val contactPhone = if (contact.value.isBlank()) "" else normalizeWaecPhone(contact.value)
                if (recipientPhone == null || payerPhone == null || contactPhone == null) {
                    // A blank contact becomes "" and passes, but a non-blank contact must
                    // normalize like the recipient and payer phones, since a null result from
                    // normalizeWaecPhone counts as invalid.
                    error.value = "Enter valid 10-digit Ghana phone numbers."
                    return@Button
                }
                onPrepareOrder(
                    PurchaseRequest(
                        serviceCode = state.activeCode,
                        serviceName = state.activeCodeLabel,
                        productType = "waec",
                        productId = selectedProduct.id.toString(),
                        productName = selectedProduct.name,
                        amount = selectedProduct.price,
                        recipient = recipientPhone,
                        payer = payerPhone,
                        provider = provider.value,
                        destination = contactPhone,
                        gatewayRole = selectedGateway.role,
                        gatewayPhone = selectedGateway.phone
                    )
                ) { order, message ->
                    if (order != null) {
                        // Success leaves error null, because the click cleared it before the first
                        // check.
                        preparedOrder.value = order
                    } else {
                        // Used when onPrepareOrder reports no order and no message of its own.
                        error.value = message ?: "Could not prepare the SMS."
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("Prepare purchase & send SMS")
        }
        // Adds room below the button inside the scrolled content, on top of the 18 dp spacing
        // between children.
        Spacer(Modifier.height(10.dp))
    }
}
