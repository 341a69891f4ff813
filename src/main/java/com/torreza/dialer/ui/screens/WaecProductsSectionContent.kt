/*
 * Lists the WAEC products from the UI state as selectable rows under a heading. The chosen
 * product's id is kept in a MutableState that the caller owns. productSection builds the holder
 * and runs Content, and every row reads and writes that one shared id.
 */
package com.torreza.dialer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torreza.dialer.ui.DialerUiState

private class WaecProductsSectionContent(
    private val state: DialerUiState,
    private val selectedProductId: MutableState<Long?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("Choose a product", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // An empty list shows only this hint. The forEach below then draws no rows, so no product
        // can be picked.
        if (state.waecProducts.isEmpty()) {
            Text(
                "No WAEC products are saved. Sync while online.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A row counts as selected when its id equals the stored id, and a null stored id matches
        // no row. Tapping a row that is out of stock does nothing, so a tap here only ever stores
        // an in-stock product's id.
        state.waecProducts.forEach { product ->
            WaecRow(
                product = product,
                selected = selectedProductId.value == product.id,
                onSelect = { if (product.inStock) selectedProductId.value = product.id },
            )
        }
    }
}

@Composable
internal fun ColumnScope.productSection(
    state: DialerUiState,
    selectedProductId: MutableState<Long?>,
) = with(WaecProductsSectionContent(state, selectedProductId)) { Content() }
