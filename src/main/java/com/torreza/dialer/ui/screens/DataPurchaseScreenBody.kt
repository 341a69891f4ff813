/*
 * Renders the data bundle purchase form as a scrolling column of section cards, then validates the
 * inputs when the button is pressed and passes a PurchaseRequest to onPrepareOrder. Every editable
 * value lives in MutableState holders supplied by the caller, so the sections and the press
 * handler read and write the same state. The result callback writes either the prepared order into
 * preparedOrderState or a message into errorState, and the error text shows above the button.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torreza.dialer.data.DataBundleEntity
import com.torreza.dialer.data.GatewayEntity
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.ui.DialerUiState

/**
 * The selected bundle, gateway, bundle list and uiState are plain values fixed for this instance,
 * so the screen only reflects a new selection when the caller builds a new instance.
 */
internal class DataPurchaseScreenBody(
    private val selectedBundle: DataBundleEntity?,
    private val selectedGateway: GatewayEntity?,
    private val providerState: MutableState<String>,
    private val recipientState: MutableState<String>,
    private val payerState: MutableState<String>,
    private val contactState: MutableState<String>,
    private val onPrepareOrder: (PurchaseRequest, (OrderEntity?, String?) -> Unit) -> Unit,
    private val uiState: DialerUiState,
    private val selectedNetworkId: MutableState<Long?>,
    private val selectedBundleId: MutableState<Long?>,
    private val bundles: List<DataBundleEntity>,
    private val gatewayRole: MutableState<String>,
    private val onSelectGateway: (String) -> Unit,
    private val errorState: MutableState<String?>,
    private val preparedOrderState: MutableState<OrderEntity?>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer padding comes before verticalScroll, so the insets stay outside the scrolling
        // area, while the second padding adds margins inside it.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SectionCard {
                NetworkSection(uiState.networks, selectedNetworkId.value, selectedNetworkId, selectedBundleId)
            }
            SectionCard {
                BundleSection(bundles, selectedBundleId)
            }
            SectionCard {
                contactSection(recipientState, payerState, contactState)
            }
            SectionCard {
                ProviderSection(uiState.providers, providerState)
            }
            SectionCard {
                gatewaySection(uiState, selectedGateway, gatewayRole, onSelectGateway)
            }
            SectionCard {
                BundleSummary(selectedBundle)
            }
            val errorText = errorState.value
            if (errorText != null) {
                Text(text = errorText, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The keys are compared by identity, so a state holder counts as the same key even
            // after its value changes. The lambda reads each .value when pressed, so it always
            // sees the current text.
            val onPrepare = remember(
                selectedBundle, selectedGateway, providerState, recipientState,
                payerState, contactState, onPrepareOrder, uiState
            ) {
                fun() {
                    errorState.value = null
                    // The checks run in a fixed order: bundle, gateway, provider, then phone
                    // numbers. The first failure sets its message and returns, so only one error
                    // shows at a time.
                    if (selectedBundle == null) {
                        errorState.value = "Select a bundle."
                        return
                    }
                    if (selectedGateway == null) {
                        errorState.value = "No SMS gateway is configured. Sync while online."
                        return
                    }
                    if (providerState.value.isBlank()) {
                        errorState.value = "Select a payer mobile money network."
                        return
                    }
                    // A null from normalizePhone is treated as an invalid number.
                    val recipientNumber = normalizePhone(recipientState.value)
                    val payerNumber = normalizePhone(payerState.value)
                    // The contact number is optional; a blank one is sent as empty.
                    val contactNumber = if (contactState.value.isBlank()) "" else normalizePhone(contactState.value)
                    // A blank contact becomes "" without being normalized, so it can never fail
                    // here. A contact that is filled in but invalid does fail.
                    if (recipientNumber == null || payerNumber == null || contactNumber == null) {
                        errorState.value = "Enter valid 10-digit Ghana phone numbers."
                        return
                    }
                    // The bundle id is sent as a string. The amount is the bundle price, and the
                    // destination is the contact number, which may be empty.
                    onPrepareOrder(
                        PurchaseRequest(
                            serviceCode = uiState.activeCode,
                            serviceName = uiState.activeCodeLabel,
                            productType = "data",
                            productId = selectedBundle.id.toString(),
                            productName = selectedBundle.name,
                            amount = selectedBundle.price,
                            recipient = recipientNumber,
                            payer = payerNumber,
                            provider = providerState.value,
                            destination = contactNumber,
                            gatewayRole = selectedGateway.role,
                            gatewayPhone = selectedGateway.phone
                        )
                    ) { order, error ->
                        if (order != null) {
                            // errorState was cleared at the start of the press, so a success
                            // leaves no stale error on screen.
                            preparedOrderState.value = order
                        } else {
                            // If the callback gives neither an order nor a message, this generic
                            // text is used.
                            errorState.value = error ?: "Could not prepare the SMS."
                        }
                    }
                }
            }
            Button(onClick = onPrepare, modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(16.dp)) {
                Text("Prepare SMS")
            }
            // This adds room at the bottom of the scroll on top of the 18.dp spacing between
            // items.
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}
