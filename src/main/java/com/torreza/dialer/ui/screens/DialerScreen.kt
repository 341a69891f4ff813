/*
 * Renders the dialer home screen: a header with the active code label, sync and navigation
 * buttons, a service status row, the typed number, a 4×3 keypad, call and backspace controls, and
 * a service dialog shown on top. Two saveable state holders in DialerScreen hold the typed number
 * and whether the dialog is open. Keypad, backspace and call lambdas all change those holders, and
 * the call button picks a route when pressed. The active code opens the dialog, *180# and codes
 * that match the service pattern go through onActivateCode first, and other input goes to
 * onDialNumber. The file-level opt-in covers combinedClickable, which the keypad and backspace
 * buttons use for long presses.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.torreza.dialer.ui.screens

import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torreza.dialer.R
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.domain.DialerCode
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.ui.DialerUiState

@Composable
fun DialerScreen(
    state: DialerUiState,
    onCreateOrder: (PurchaseRequest, (OrderEntity?, String?) -> Unit) -> Unit,
    onDialNumber: (String) -> Unit,
    onActivateCode: (String, (Boolean, String?) -> Unit) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenData: () -> Unit,
    onOpenWaec: () -> Unit,
    onSync: () -> Unit,
) {
    // The typed digits are held in a saveable MutableState so they survive configuration changes;
    // the helpers receive the holder itself and write to it.
    val number = rememberSaveable { mutableStateOf("") }
    // Controls whether UssdDialog is shown; it is set by the call handler and cleared by every
    // dialog callback below.
    val ussdOpen = rememberSaveable { mutableStateOf(false) }
    // Captured here so the call handler can vibrate before routing the input.
    val feedback = LocalHapticFeedback.current
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 22.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Resolve the launcher drawable by name, falling back to the bundled icon.
                val launcherIconResource = remember {
                    val iconName = ""
                        .ifBlank { "ic_launcher" }
                    // getIdentifier returns 0 when no drawable of that name exists in the package,
                    // so takeIf turns 0 into null and the compiled launcher icon is used instead.
                    context.resources.getIdentifier(iconName, "drawable", context.packageName)
                        .takeIf { it != 0 }
                        ?: R.drawable.ic_launcher
                }
                Image(
                    painter = painterResource(launcherIconResource),
                    contentDescription = null,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp)),
                )
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // The active code label is shown upper-cased above a fixed DIALER caption.
                    Text(
                        state.activeCodeLabel.uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 2.sp,
                    )
                    Text(
                        "DIALER",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        letterSpacing = 1.sp,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The button is disabled while syncing, which prevents repeated sync requests, and
                // it shows a small spinner instead of the sync icon.
                IconButton(onClick = onSync, enabled = !state.syncing) {
                    if (state.syncing) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Sync, contentDescription = "Update services")
                    }
                }
                IconButton(onClick = onOpenData) { Icon(Icons.Default.DataUsage, contentDescription = "Buy data") }
                IconButton(onClick = onOpenWaec) { Icon(Icons.Default.School, contentDescription = "WAEC checker") }
                IconButton(onClick = onOpenHistory) { Icon(Icons.Default.Receipt, contentDescription = "History") }
                IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, contentDescription = "Settings") }
            }
        }
        // With minute resolution, a lastSync five minutes in the past reads "Updated 5 minutes
        // ago"; the relative string is lower-cased so it fits after "Updated".
        val statusMessage = when {
            state.syncing -> "Updating services"
            state.lastSync != null -> "Updated ${DateUtils.getRelativeTimeSpanString(state.lastSync, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString().lowercase()}"
            else -> "Not updated yet"
        }
        // Ready means both gateways and networks are non-empty; if either list is empty, the dot
        // and the label switch to the error colour.
        val statusReady = state.gateways.isNotEmpty() && state.networks.isNotEmpty()
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(
                        if (statusReady) {
                            CallGreen
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                    ),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                when {
                    statusReady -> "Services ready"
                    else -> "Connect to update services"
                },
                style = MaterialTheme.typography.labelSmall,
                color = if (statusReady) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            )
            // Takes up the free width so the sync time sits at the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text(
                statusMessage,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The 0.45, 0.35 and 0.25 weights share the leftover vertical space in that ratio among
        // the gaps above the number, above the keypad and above the call row.
        Spacer(Modifier.weight(0.45f))
        // The fixed height keeps the keypad from moving when the placeholder is swapped for the
        // number; long numbers stay on one line and end in an ellipsis.
        Box(Modifier.fillMaxWidth().height(76.dp), contentAlignment = Alignment.Center) {
            if (number.value.isBlank()) {
                Text("Enter a number", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text(
                    number.value,
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontFamily = FontFamily.SansSerif,
                        fontWeight = FontWeight.Normal,
                        fontSize = 40.sp,
                        letterSpacing = 1.sp,
                    ),
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Replaces whatever was typed with the active code, so the next call press hits the first
        // branch of the call handler and opens the dialog.
        val showServices = remember(number, state) { { number.value = state.activeCode } }
        TextButton(onClick = showServices) {
            Text(
                "Use ${state.activeCode} for services",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary,
            )
        }
        Spacer(Modifier.weight(0.35f))

        // Each key pairs a digit with the letters shown under it; the last row has no letters
        // except the plus sign under 0.
        val rows = listOf(
            listOf(DialKey("1"), DialKey("2", "ABC"), DialKey("3", "DEF")),
            listOf(DialKey("4", "GHI"), DialKey("5", "JKL"), DialKey("6", "MNO")),
            listOf(DialKey("7", "PQRS"), DialKey("8", "TUV"), DialKey("9", "WXYZ")),
            listOf(DialKey("*"), DialKey("0", "+"), DialKey("#")),
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { key ->
                        val onClick = remember(number, key) { { addDigit(number, key.digit) } }
                        // Only the 0 key gets a long press, and it writes "+" only into an empty
                        // field, so "+" can only be the first character; every other key passes
                        // null and has no long-press action.
                        val onLongClick = if (key.digit == "0") remember(number) { { if (number.value.isBlank()) number.value = "+" } } else null
                        KeypadKey(key.digit, key.letters, onClick, onLongClick)
                    }
                }
            }
        }

        Spacer(Modifier.weight(0.25f))
        Box(Modifier.fillMaxWidth().height(78.dp), contentAlignment = Alignment.TopStart) {
            val callEnabled = number.value.isNotBlank()
            // Routing order matters. The active code is checked first, then *180#, then the
            // service-code pattern, and anything else is dialled. Both sides are normalized with
            // DialerCode.normalize before they are compared.
            val onCall = remember(feedback, state, onDialNumber, number, ussdOpen, onActivateCode, context) {
                {
                    if (number.value.isNotBlank()) {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        val typed = DialerCode.normalize(number.value)
                        val active = DialerCode.normalize(state.activeCode)
                        when {
                            // If the typed code equals the active code, no activation request is
                            // sent; the dialog opens at once.
                            typed == active -> ussdOpen.value = true
                            typed == "*180#" -> {
                                // When the active code already normalizes to *180#, the dialog
                                // opens without asking onActivateCode.
                                if ("".isNotBlank() || active == "*180#") {
                                    ussdOpen.value = true
                                } else {
                                    // On success, the field is overwritten with the normalized
                                    // code and the dialog opens. On failure, the message or a
                                    // default is shown as a toast, and the raw, un-normalized text
                                    // is dialled as a plain number.
                                    onActivateCode(typed) { success, message ->
                                        if (success) {
                                            number.value = typed
                                            ussdOpen.value = true
                                        } else {
                                            Toast.makeText(context, message ?: "This service code is not active.", Toast.LENGTH_LONG).show()
                                            onDialNumber(number.value)
                                        }
                                    }
                                }
                            }
                            "".isBlank() && looksLikeServiceCode(typed) -> {
                                // For example, "*123*5#" matches the service pattern and is sent
                                // for activation; the success and failure handling is the same as
                                // for *180# above.
                                onActivateCode(typed) { success, message ->
                                    if (success) {
                                        number.value = typed
                                        ussdOpen.value = true
                                    } else {
                                        Toast.makeText(context, message ?: "This service code is not active.", Toast.LENGTH_LONG).show()
                                        onDialNumber(number.value)
                                    }
                                }
                            }
                            else -> onDialNumber(number.value)
                        }
                    }
                }
            }
            // The button stays disabled and grey until the field has non-blank text, matching the
            // guard inside onCall.
            Surface(
                onClick = onCall,
                enabled = callEnabled,
                shape = CircleShape,
                color = if (callEnabled) CallGreen else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (callEnabled) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.align(Alignment.Center).size(72.dp),
            ) { Icon(Icons.Default.Call, contentDescription = "Call", modifier = Modifier.size(30.dp)) }
            // A tap removes one trailing character; a long press, through onClear, empties the
            // field.
            val onDelete = remember(number) { { if (number.value.isNotEmpty()) number.value = number.value.dropLast(1) } }
            val onClear = remember(number) { { number.value = "" } }
            BackspaceButton(
                onClick = onDelete,
                onLongClick = onClear,
                modifier = Modifier.align(Alignment.CenterEnd).size(56.dp),
            )
        }

        // This hint checks only networks, while the status row above also needs gateways, so the
        // two can disagree when only gateways are empty.
        Text(
            if (state.networks.isEmpty()) "Connect to update services." else "Dial *180# for services. Standard SMS rates may apply.",
            Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelSmall,
            color = if (state.networks.isEmpty()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }

    // The dialog sits outside the Column so it overlays the whole screen.
    if (ussdOpen.value) {
        val onDismiss = remember(ussdOpen) { { ussdOpen.value = false } }
        // Each navigation wrapper closes the dialog before it navigates, so returning to this
        // screen does not show the dialog again; onCreateOrder is passed through unchanged.
        val onHistory = remember(ussdOpen, onOpenHistory) { { ussdOpen.value = false; onOpenHistory() } }
        val onSupport = remember(ussdOpen, onOpenSupport) { { ussdOpen.value = false; onOpenSupport() } }
        val onSettings = remember(ussdOpen, onOpenSettings) { { ussdOpen.value = false; onOpenSettings() } }
        UssdDialog(
            state = state,
            onClose = onDismiss,
            onOpenHistory = onHistory,
            onOpenSupport = onSupport,
            onOpenSettings = onSettings,
            onCreateOrder = onCreateOrder,
        )
    }
}

/**
 * Appends a digit only while the text is shorter than 18 characters, so a 19th key press is
 * ignored; the "+" from a long press on 0 bypasses this check but can only be written into an
 * empty field.
 */
private fun addDigit(number: MutableState<String>, digit: String) {
    if (number.value.length < 18) number.value += digit
}

/**
 * Draws one round keypad button that shrinks while pressed, gives light haptic feedback on a tap
 * and stronger feedback on a long press, then runs the given callbacks.
 */
@Composable
private fun KeypadKey(digit: String, letters: String, onClick: () -> Unit, onLongClick: (() -> Unit)?) {
    val feedback = LocalHapticFeedback.current
    // Press-state interaction source: lets us drive a subtle scale-down
    // animation for tactile feedback without losing the stock ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Pressing animates the scale from 1.0 down to 0.9 and back on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.9f else 1.0f,
        label = "keypad-key-scale",
    )
    // When no long-press callback is given, this stays null, so combinedClickable sets up no
    // long-press action for the key.
    val onLongClickHaptic = onLongClick?.let { callback ->
        remember(feedback, callback) {
            {
                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                callback()
            }
        }
    }
    val onClickHaptic = remember(feedback, onClick) {
        {
            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        }
    }
    // graphicsLayer comes before clip and background, so the circle and its fill shrink together
    // while the key is pressed.
    Box(
        Modifier
            .size(70.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClickHaptic,
                onLongClick = onLongClickHaptic,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                digit,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.SansSerif,
                ),
            )
            // Keys with blank letters (1, * and #) show only the digit.
            if (letters.isNotBlank()) {
                Text(letters, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 1.sp)
            }
        }
    }
}

/**
 * Draws the delete control: a tap runs onClick and a long press runs onLongClick, each after its
 * own haptic pulse; the caller's modifier sets size and alignment before the circular clip is
 * applied.
 */
@Composable
private fun BackspaceButton(
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val feedback = LocalHapticFeedback.current
    val onLongPress = remember(feedback, onLongClick) {
        {
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            onLongClick()
        }
    }
    val onTap = remember(feedback, onClick) {
        {
            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        }
    }
    Box(
        modifier
            .clip(CircleShape)
            .combinedClickable(onClick = onTap, onLongClick = onLongPress),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "Delete last digit",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Fill colour of the call button when it is enabled, and of the status dot when services are
 * ready.
 */
private val CallGreen = Color(0xFF1FA855)
/**
 * Matches a star, 2 to 4 digits, a star, a number from 1 to 99 without a leading zero, and a hash.
 * For example, "*123*5#" and "*12*10#" match, while "*1*5#" and "*123*0#" do not.
 */
private val ServiceCodePattern = Regex("^\\*(?:\\d{2,4})\\*(?:[1-9]|[1-9][0-9])#$")

/**
 * Used by the call handler after normalization; the pattern is anchored, so the whole string must
 * match.
 */
private fun looksLikeServiceCode(code: String): Boolean {
    return ServiceCodePattern.matches(code)
}
