/*
 * Renders the gateway picker inside a column. gatewaySection packs its arguments into a private
 * holder and calls the holder's Content, which hands the state's gateway list and the current role
 * to GatewaySelector.
 */
package com.torreza.dialer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torreza.dialer.data.GatewayEntity
import com.torreza.dialer.ui.DialerUiState

private class WaecGatewaySectionContent(
    private val state: DialerUiState,
    private val selectedGateway: GatewayEntity?,
    private val gatewayRole: MutableState<String>,
    private val onSelectGateway: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The role shown is the selected gateway's role, or gatewayRole's value when no gateway is
        // selected. A pick writes gatewayRole first and then calls onSelectGateway with the same
        // role string, so both the local state and the caller see it.
        GatewaySelector(
            gateways = state.gateways,
            selectedRole = selectedGateway?.role ?: gatewayRole.value,
            onSelected = {
                gatewayRole.value = it
                onSelectGateway(it)
            },
        )
    }
}

/** The gateway choice of both purchase forms. */
@Composable
internal fun ColumnScope.gatewaySection(
    state: DialerUiState,
    selectedGateway: GatewayEntity?,
    gatewayRole: MutableState<String>,
    onSelectGateway: (String) -> Unit,
) = with(WaecGatewaySectionContent(state, selectedGateway, gatewayRole, onSelectGateway)) { Content() }
