/*
 * Shows a provider picker for the state's providers and writes the choice straight into the
 * provider state that the caller owns. providerSection wraps both values in a holder and calls
 * Content.
 */
package com.torreza.dialer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torreza.dialer.ui.DialerUiState

private class WaecProviderSectionContent(
    private val state: DialerUiState,
    private val provider: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Each pick overwrites provider.value. Because Content reads that value, the selector
        // recomposes with the new choice.
        ProviderSelector(state.providers, provider.value) { provider.value = it }
    }
}

@Composable
internal fun ColumnScope.providerSection(
    state: DialerUiState,
    provider: MutableState<String>,
) = with(WaecProviderSectionContent(state, provider)) { Content() }
