/*
 * Draws three phone-number fields, for the recipient, the Mobile Money payer and the customer
 * contact, separated by 12 dp spacers. Each field is bound both ways to its own MutableState,
 * which the caller owns. contactSection wraps the three states in a holder and calls Content.
 */
package com.torreza.dialer.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

private class WaecRecipientSectionContent(
    private val recipient: MutableState<String>,
    private val payer: MutableState<String>,
    private val contact: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The change callback replaces the stored string with the field's new text, so reading
        // recipient.value gives exactly what the field shows.
        Field("Recipient / beneficiary number", recipient.value, { recipient.value = it }, "05XXXXXXXX", KeyboardType.Phone)
        Spacer(Modifier.height(12.dp))
        Field("Mobile Money payer number", payer.value, { payer.value = it }, "059XXXXXXX", KeyboardType.Phone)
        Spacer(Modifier.height(12.dp))
        // The contact state is bound the same way as the other two. This section applies no checks
        // to any of them, so empty or malformed numbers reach the caller unchanged.
        Field("Customer contact (optional)", contact.value, { contact.value = it }, "Number for updates", KeyboardType.Phone)
    }
}

/** The recipient, payer and contact fields of both purchase forms. */
@Composable
internal fun ColumnScope.contactSection(
    recipient: MutableState<String>,
    payer: MutableState<String>,
    contact: MutableState<String>,
) = with(WaecRecipientSectionContent(recipient, payer, contact)) { Content() }
