package com.torreza.dialer.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torreza.dialer.data.OrderStatus
import com.torreza.dialer.ui.DialerUiState

/** The stored orders, newest first as the repository lists them. */
@Composable
fun HistoryScreen(state: DialerUiState, onBack: () -> Unit, onMarkReportSent: (String) -> Unit) {
    ScreenScaffold(title = "Order history", subtitle = state.activeCodeLabel, onBack = onBack) { padding ->
        if (state.orders.isEmpty()) {
            Text("No orders yet.", Modifier.padding(padding).padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(state.orders, key = { it.localId }) { order ->
                SectionCard {
                    Text("Reference ${order.requestId}", fontWeight = FontWeight.SemiBold)
                    Text("${order.productName} \u00b7 GH\u20b5 ${order.amount}")
                    Text("To ${order.recipientPhone}", style = MaterialTheme.typography.bodySmall)
                    Text(
                        "${statusLabel(order.status)} \u00b7 ${DateUtils.getRelativeTimeSpanString(order.createdAt)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (order.status == OrderStatus.SMS_PREPARED) {
                        OutlinedButton(onClick = { onMarkReportSent(order.localId) }) { Text("I sent the SMS") }
                    }
                }
            }
        }
    }
}

private fun statusLabel(status: String): String = when (status) {
    OrderStatus.SMS_PREPARED -> "SMS prepared"
    OrderStatus.SMS_REPORTED_SENT -> "SMS sent"
    OrderStatus.CANCELLED -> "Cancelled"
    else -> status
}
