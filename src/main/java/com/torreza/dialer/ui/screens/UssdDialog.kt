/*
 * Runs a numbered-menu purchase flow, styled like a USSD session, inside a full-screen dialog. The
 * user types a reply, and send() reads it against the current step: it either moves to another
 * step or sets an error. All flow state lives in one UssdSession value that is replaced through
 * copy. go() pushes the step being left onto a history list so "0" can return, and "00" starts
 * over. At a review step the code builds a PurchaseRequest and passes it to onCreateOrder with a
 * callback; the busy flag blocks new replies until that callback runs. UssdBody draws each step
 * from the same state lists, so the numbers it shows must match the index lookups in send().
 */
package com.torreza.dialer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.torreza.dialer.data.DataBundleEntity
import com.torreza.dialer.data.GatewayEntity
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.data.WaecProductEntity
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.ui.DialerUiState

import kotlinx.coroutines.delay

/**
 * Number of bundles shown on each page of the bundle step. With 8 per page, item numbers run from
 * 1 to 8, so the reply 9 is free to mean "more". send() and UssdBody both page with this value, so
 * the number a user sees always picks the same bundle.
 */
private const val PAGE_SIZE = 8

/**
 * onCreateOrder receives the built request and a callback that takes either an order or an error
 * message. The dialog stays busy until that callback runs. onOpenHistory, onOpenSupport and
 * onOpenSettings are called directly from the main menu.
 */
@Composable
fun UssdDialog(
    state: DialerUiState,
    onClose: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenSettings: () -> Unit,
    onCreateOrder: (PurchaseRequest, (OrderEntity?, String?) -> Unit) -> Unit,
) {
    // Held with remember, not rememberSaveable. When the provider list is empty, the session
    // starts with "mtn" as its provider.
    var session by remember {
        mutableStateOf(UssdSession(provider = state.providers.firstOrNull() ?: "mtn"))
    }
    var input by rememberSaveable { mutableStateOf("") }
    // Attached to whichever reply field is on screen, so the step-change effect below can focus
    // it.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Clears the reply and builds a new session from only a provider. Every other field, including
    // history, chosen items and preparedReference, returns to UssdSession's defaults.
    fun reset() {
        input = ""
        session = UssdSession(provider = state.providers.firstOrNull() ?: "mtn")
    }

    // Moves to a step and remembers the current one so "0" can go back.
    fun go(step: UssdStep, change: UssdSession.() -> UssdSession = { this }) {
        // change runs first, then step, error and history are set over its result, so change
        // cannot alter them. The history entry is the step being left, read from the session
        // before change.
        session = session.change().copy(
            step = step,
            error = "",
            history = session.history + session.step,
        )
    }

    // There are three cases. With history present, it pops the last step, so DATA_BUNDLE with
    // history [MAIN, DATA_NETWORK] goes back to DATA_NETWORK with [MAIN]. With empty history on
    // MAIN, it closes the dialog and leaves the session as it is. With empty history on any other
    // step, it jumps to MAIN.
    fun back() {
        session = if (session.history.isEmpty()) {
            if (session.step == UssdStep.MAIN) {
                onClose()
                session
            } else {
                session.copy(step = UssdStep.MAIN, error = "", history = emptyList())
            }
        } else {
            session.copy(
                step = session.history.last(),
                error = "",
                history = session.history.dropLast(1),
            )
        }
    }

    // This is the only place replies are interpreted. The Send button and the phone field's
    // keyboard action both call it.
    fun send() {
        // An order is pending; any reply is ignored until the onCreateOrder callback clears busy.
        if (session.busy) return
        val entry = input.trim()
        // The button is disabled for blank input, but the phone field's onSend can still call this
        // with an empty reply.
        if (entry.isEmpty()) {
            session = session.copy(error = "Enter a reply.")
            return
        }
        // "00" and "0" are checked before the per-step dispatch, so they work on every step,
        // including the phone-number steps.
        if (entry == "00") {
            reset()
            return
        }
        if (entry == "0") {
            // On a message screen, "0" starts over instead of stepping back. After a successful
            // order the history has been emptied anyway.
            if (session.step == UssdStep.MESSAGE) reset() else back()
            return
        }

        when (session.step) {
            UssdStep.MAIN -> when (entry) {
                "1" -> if (state.networks.isEmpty()) {
                    session = session.copy(
                        step = UssdStep.MESSAGE,
                        message = "Services are not available offline yet. Connect to update services.",
                        history = session.history + session.step,
                    )
                } else {
                    // Clears the network, bundle and page, so choices from an earlier pass through
                    // the flow don't carry over.
                    go(UssdStep.DATA_NETWORK) { copy(networkId = null, bundleId = null, bundlePage = 0) }
                }
                "2" -> session = session.copy(
                    step = UssdStep.MESSAGE,
                    message = "Airtime is not available for offline purchase yet.",
                    history = session.history + session.step,
                )
                "3" -> if (state.waecProducts.any { it.inStock }) {
                    go(UssdStep.WAEC_PRODUCT) { copy(productId = null) }
                } else {
                    session = session.copy(
                        step = UssdStep.MESSAGE,
                        message = "No WAEC checker is available right now. Try again later.",
                        history = session.history + session.step,
                    )
                }
                "4" -> onOpenHistory()
                "5" -> onOpenSupport()
                "6" -> onOpenSettings()
                else -> session = session.copy(error = "Invalid option. Choose 1 to 6.")
            }

            UssdStep.DATA_NETWORK -> {
                // Replies are 1-based indexes into state.networks. Non-numeric or out-of-range
                // replies give null; for example, "4" with three networks becomes getOrNull(3),
                // which is null.
                val network = entry.toIntOrNull()?.let { state.networks.getOrNull(it - 1) }
                if (network == null) {
                    session = session.copy(error = "Choose a network number.")
                } else {
                    go(UssdStep.DATA_BUNDLE) { copy(networkId = network.id, bundleId = null, bundlePage = 0) }
                }
            }

            UssdStep.DATA_BUNDLE -> {
                val items = bundlesFor(state, session.networkId)
                // Ceiling division gives the page count, with at least one page. For example, 20
                // bundles give (20 + 7) / 8 = 3 pages, and page index 2 holds bundles 16 to 19.
                val pages = ((items.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
                // The stored page is clamped, so a bundle list that shrinks after paging still
                // lands on a real page.
                val page = session.bundlePage.coerceIn(0, pages - 1)
                val pageItems = items.drop(page * PAGE_SIZE).take(PAGE_SIZE)
                val choice = entry.toIntOrNull()
                when {
                    // "9" pages forward only when a later page exists. On the last page it falls
                    // through to the range check and fails, because a page never holds more than 8
                    // items.
                    entry == "9" && page < pages - 1 -> session = session.copy(
                        bundlePage = page + 1,
                        error = "",
                    )
                    // Numbers count within the current page. On page index 1, reply 2 selects the
                    // tenth bundle overall.
                    choice == null || choice !in 1..pageItems.size -> session = session.copy(
                        error = "Choose a bundle number, or 9 for more.",
                    )
                    else -> go(UssdStep.DATA_RECIPIENT) { copy(bundleId = pageItems[choice - 1].id) }
                }
            }

            UssdStep.DATA_RECIPIENT -> {
                // Accepts local or 233-prefixed forms and stores only the 10-digit local form.
                val phone = normalizeGhanaPhone(entry)
                if (phone == null) session = session.copy(error = "Enter a valid 10-digit recipient number.")
                else go(UssdStep.DATA_PAYER) { copy(recipient = phone) }
            }

            UssdStep.DATA_PAYER -> {
                val payer = normalizeGhanaPhone(entry)
                if (payer == null) session = session.copy(error = "Enter a valid 10-digit Mobile Money number.")
                else go(UssdStep.DATA_PROVIDER) { copy(payer = payer) }
            }

            UssdStep.DATA_PROVIDER -> {
                // Replies are 1-based indexes into state.providers; the provider code, not its
                // label, is stored in the session.
                val provider = entry.toIntOrNull()?.let { state.providers.getOrNull(it - 1) }
                if (provider == null) session = session.copy(error = "Choose a payer network number.")
                else go(UssdStep.DATA_REVIEW) { copy(provider = provider) }
            }

            UssdStep.DATA_REVIEW -> when (entry) {
                "1" -> {
                    // The bundle is looked up in the full list by id. It is null if a refresh of
                    // state.bundles no longer contains that id.
                    val bundle = state.bundles.find { it.id == session.bundleId }
                    // This is null only when the gateways list is empty.
                    val gateway = selectedGateway(state)
                    when {
                        bundle == null || session.provider.isBlank() -> {
                            session = session.copy(error = "The purchase details are incomplete.")
                        }
                        gateway == null -> {
                            session = session.copy(error = "Services are not available yet. Connect to update services.")
                        }
                        // Once an order has been prepared in this session, confirming again only
                        // shows a notice. No second request is sent, and history is not touched.
                        session.preparedReference != null -> {
                            session = session.copy(
                                step = UssdStep.MESSAGE,
                                message = "This purchase SMS is already prepared.",
                            )
                        }
                        else -> {
                            // Set before calling onCreateOrder, so repeated sends are ignored and
                            // the footer shows the progress row while the request runs.
                            session = session.copy(busy = true, error = "")
                            // The callback may run later. Inside it, session reads the state
                            // current at that moment, so the copy starts from the latest value.
                            onCreateOrder(
                                PurchaseRequest(
                                    serviceCode = state.activeCode,
                                    serviceName = state.activeCodeLabel,
                                    productType = "data",
                                    productId = bundle.id.toString(),
                                    productName = bundle.name,
                                    amount = bundle.price,
                                    recipient = session.recipient,
                                    payer = session.payer,
                                    provider = session.provider,
                                    destination = "",
                                    gatewayRole = gateway.role,
                                    gatewayPhone = gateway.phone,
                                ),
                            ) { order, error ->
                                session = if (order == null) {
                                    // On failure the step stays at review, so the user can reply 1
                                    // again to retry. A null error falls back to a fixed message.
                                    session.copy(
                                        busy = false,
                                        error = error ?: "Could not prepare the SMS.",
                                    )
                                } else {
                                    // On success the reference is shown and stored, and history is
                                    // cleared. Together with the preparedReference check above,
                                    // this means a second confirm in this session cannot send
                                    // another request.
                                    session.copy(
                                        busy = false,
                                        step = UssdStep.MESSAGE,
                                        message = "SMS ready. Reference ${order.requestId}.\n\nSend the prepared SMS from your messaging app. Your order is confirmed after payment and delivery.",
                                        history = emptyList(),
                                        preparedReference = order.requestId,
                                    )
                                }
                            }
                        }
                    }
                }
                "2" -> reset()
                else -> session = session.copy(error = "Choose 1 to confirm or 2 to cancel.")
            }

            UssdStep.WAEC_PRODUCT -> {
                // Numbering follows the in-stock filter, the same list UssdBody shows, so item N
                // on screen is index N-1 here.
                val product = entry.toIntOrNull()?.let { inStockWaecProducts(state).getOrNull(it - 1) }
                if (product == null) session = session.copy(error = "Choose a checker number.")
                else go(UssdStep.WAEC_RECIPIENT) { copy(productId = product.id) }
            }

            UssdStep.WAEC_RECIPIENT -> {
                val phone = normalizeGhanaPhone(entry)
                if (phone == null) session = session.copy(error = "Enter a valid 10-digit recipient number.")
                else go(UssdStep.WAEC_PAYER) { copy(recipient = phone) }
            }

            UssdStep.WAEC_PAYER -> {
                val payer = normalizeGhanaPhone(entry)
                if (payer == null) session = session.copy(error = "Enter a valid 10-digit Mobile Money number.")
                else go(UssdStep.WAEC_PROVIDER) { copy(payer = payer) }
            }

            UssdStep.WAEC_PROVIDER -> {
                val provider = entry.toIntOrNull()?.let { state.providers.getOrNull(it - 1) }
                if (provider == null) session = session.copy(error = "Choose a payer network number.")
                else go(UssdStep.WAEC_REVIEW) { copy(provider = provider) }
            }

            UssdStep.WAEC_REVIEW -> when (entry) {
                "1" -> {
                    // The product must still be in stock when confirmed. If it went out of stock
                    // after being chosen, this gives null and the "incomplete" error.
                    val product = inStockWaecProducts(state).find { it.id == session.productId }
                    val gateway = selectedGateway(state)
                    when {
                        product == null || session.provider.isBlank() -> {
                            session = session.copy(error = "The purchase details are incomplete.")
                        }
                        gateway == null -> {
                            session = session.copy(error = "Services are not available yet. Connect to update services.")
                        }
                        session.preparedReference != null -> {
                            session = session.copy(
                                step = UssdStep.MESSAGE,
                                message = "This purchase SMS is already prepared.",
                            )
                        }
                        else -> {
                            // Same busy handling as the data review: set before the call and
                            // cleared by the callback.
                            session = session.copy(busy = true, error = "")
                            onCreateOrder(
                                PurchaseRequest(
                                    serviceCode = state.activeCode,
                                    serviceName = state.activeCodeLabel,
                                    productType = "waec",
                                    productId = product.id.toString(),
                                    productName = product.name,
                                    amount = product.price,
                                    recipient = session.recipient,
                                    payer = session.payer,
                                    provider = session.provider,
                                    destination = "",
                                    gatewayRole = gateway.role,
                                    gatewayPhone = gateway.phone,
                                ),
                            ) { order, error ->
                                session = if (order == null) {
                                    // On failure the step stays at WAEC_REVIEW with busy cleared,
                                    // so the user can retry.
                                    session.copy(
                                        busy = false,
                                        error = error ?: "Could not prepare the SMS.",
                                    )
                                } else {
                                    // On success the reference is stored and history emptied, as
                                    // in the data flow. Only the closing text differs.
                                    session.copy(
                                        busy = false,
                                        step = UssdStep.MESSAGE,
                                        message = "SMS ready. Reference ${order.requestId}.\n\nSend the prepared SMS from your messaging app. The checker PIN is released only after payment is confirmed.",
                                        history = emptyList(),
                                        preparedReference = order.requestId,
                                    )
                                }
                            }
                        }
                    }
                }
                "2" -> reset()
                else -> session = session.copy(error = "Choose 1 to confirm or 2 to cancel.")
            }

            // A message screen takes only "0" or "00", which are handled above; any other reply
            // just shows this hint.
            UssdStep.MESSAGE -> session = session.copy(error = "Enter 00 to return to the main menu.")
        }
    }

    // Runs on first composition and each time the step changes. It clears the previous step's
    // reply and any error, then focuses the field and raises the keyboard.
    LaunchedEffect(session.step) {
        input = ""
        session = session.copy(error = "")
        // Gives the newly composed field time to attach the focus requester before focus is
        // requested.
        delay(120)
        // requestFocus throws when no field currently holds the requester; runCatching drops that
        // exception instead of crashing.
        runCatching { focusRequester.requestFocus() }
        // The controller can be null, in which case the keyboard is not shown.
        keyboard?.show()
    }

    // Turning off the platform default width lets the dialog span the screen, less the padding
    // below.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .fillMaxSize()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card fills the width and 90% of the dialog height, with rounded corners and a
            // shadow.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.9f),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 24.dp,
            ) {
                Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, end = 8.dp, top = 16.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = state.activeCode,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = onClose) {
                            Icon(Icons.Default.Close, contentDescription = "Close USSD")
                        }
                    }
                    HorizontalDivider()

                    // weight(1f) gives the menu body all remaining height, which keeps the reply
                    // area pinned at the bottom.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                    ) {
                        UssdBody(step = session.step, session = session, state = state)
                    }

                    HorizontalDivider()

                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        // The error line appears only while the session has a non-empty error.
                        if (session.error.isNotEmpty()) {
                            Text(
                                text = session.error,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(8.dp))
                        }

                        // While busy, a progress row replaces both the reply field and the Send
                        // button.
                        if (session.busy) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                CircularProgressIndicator(
                                    strokeWidth = 2.dp,
                                    modifier = Modifier.padding(end = 10.dp),
                                    color = DialerAccent,
                                )
                                Text(
                                    text = "Preparing SMS",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        } else if (needsPhoneInput(session.step)) {
                            // Phone-number steps use this field. It also gets onSend, so the
                            // keyboard action can submit.
                            PhoneInputField(
                                value = input,
                                onValueChange = { input = it },
                                onSend = { send() },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(focusRequester),
                            )
                        } else {
                            // Menu steps use a plain number-keyboard field. Replies there go
                            // through the Send button.
                            AppTextField(
                                value = input,
                                onValueChange = { input = it },
                                label = "Reply",
                                keyboardType = KeyboardType.Number,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(focusRequester),
                            )
                        }

                        // The Send button is hidden while busy, matching the early return in
                        // send().
                        if (!session.busy) {
                            Spacer(Modifier.height(10.dp))
                            // Enabled only for non-blank input, so taps never send whitespace.
                            Button(
                                onClick = { send() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = input.isNotBlank(),
                                shape = RoundedCornerShape(999.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = DialerAccent,
                                    contentColor = Color.White,
                                ),
                            ) { Text("Send") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the text for one step. The list order and page math here must match send(), because the
 * numbers shown are the numbers send() resolves.
 */
@Composable
private fun UssdBody(step: UssdStep, session: UssdSession, state: DialerUiState) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        when (step) {
            UssdStep.MAIN -> {
                Text(
                    text = "Welcome to ${state.activeCodeLabel}",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(10.dp))
                MenuLine("1. Buy Data")
                MenuLine("2. Buy Airtime")
                MenuLine("3. Buy WAEC Checker")
                MenuLine("4. Order History")
                MenuLine("5. Support")
                MenuLine("6. Settings")
            }

            UssdStep.DATA_NETWORK -> {
                MenuTitle("Buy Data", "Select a network")
                state.networks.forEachIndexed { index, network ->
                    MenuLine("${index + 1}. ${network.name}")
                }
                MenuHint("0. Back")
            }

            UssdStep.DATA_BUNDLE -> {
                // The page is recomputed the same way as in send(), so the listed numbers 1 to 8
                // map to the same bundles there.
                val network = state.networks.find { it.id == session.networkId }
                val items = bundlesFor(state, session.networkId)
                val pages = ((items.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
                val page = session.bundlePage.coerceIn(0, pages - 1)
                val pageItems = items.drop(page * PAGE_SIZE).take(PAGE_SIZE)
                // Falls back to "Network" when the chosen id no longer matches any network. Page
                // numbers are shown 1-based.
                MenuTitle("Buy Data", "${network?.name ?: "Network"} bundles \u00b7 page ${page + 1} of $pages")
                pageItems.forEachIndexed { index, bundle ->
                    BundleLine(index + 1, bundle)
                }
                // The "more" hint appears only when a later page exists, the same condition send()
                // checks for "9".
                if (page < pages - 1) {
                    MenuHint("9. More bundles")
                }
                MenuHint("0. Back")
            }

            UssdStep.DATA_RECIPIENT -> {
                val bundle = state.bundles.find { it.id == session.bundleId }
                MenuTitle("Buy Data", "Enter recipient number")
                if (bundle != null) {
                    // A summary of the chosen bundle, shown only when its id still resolves.
                    MenuLine("${bundle.name} \u00b7 GH\u20b5 ${bundle.price}")
                }
                MenuHint("Type the number and tap Send.")
            }

            UssdStep.DATA_PAYER -> {
                MenuTitle("Buy Data", "Enter Mobile Money payer number")
                MenuHint("The payer approves the prompt on their phone.")
            }

            UssdStep.DATA_PROVIDER -> {
                MenuTitle("Buy Data", "Select payer network")
                state.providers.forEachIndexed { index, provider ->
                    MenuLine("${index + 1}. ${providerLabel(provider)}")
                }
                MenuHint("0. Back")
            }

            UssdStep.DATA_REVIEW -> {
                val bundle = state.bundles.find { it.id == session.bundleId }
                MenuTitle("Confirm purchase", "Review the details")
                // If the bundle can't be found, the review shows "-" as its name and "0.00" as the
                // total.
                ReviewLine("Bundle", bundle?.name ?: "-")
                ReviewLine("Recipient", session.recipient)
                ReviewLine("Payer", session.payer)
                ReviewLine("Network", providerLabel(session.provider))
                ReviewLine("Total", "GH\u20b5 ${bundle?.price ?: "0.00"}")
                MenuHint("1. Confirm and prepare SMS")
                MenuHint("2. Cancel")
                MenuHint("0. Back")
            }

            UssdStep.WAEC_PRODUCT -> {
                MenuTitle("WAEC Checker", "Select a checker")
                inStockWaecProducts(state).forEachIndexed { index, product ->
                    MenuLine("${index + 1}. ${product.name} \u00b7 GH\u20b5 ${product.price}")
                }
                MenuHint("0. Back")
            }

            UssdStep.WAEC_RECIPIENT -> {
                MenuTitle("WAEC Checker", "Enter recipient number")
                MenuHint("Type the number and tap Send.")
            }

            UssdStep.WAEC_PAYER -> {
                MenuTitle("WAEC Checker", "Enter Mobile Money payer number")
                MenuHint("The payer approves the prompt on their phone.")
            }

            UssdStep.WAEC_PROVIDER -> {
                MenuTitle("WAEC Checker", "Select payer network")
                state.providers.forEachIndexed { index, provider ->
                    MenuLine("${index + 1}. ${providerLabel(provider)}")
                }
                MenuHint("0. Back")
            }

            UssdStep.WAEC_REVIEW -> {
                // Uses the in-stock list, so an item that has gone out of stock shows "-" here,
                // matching the null that confirm would hit.
                val product = inStockWaecProducts(state).find { it.id == session.productId }
                MenuTitle("Confirm purchase", "Review the details")
                ReviewLine("Checker", product?.name ?: "-")
                ReviewLine("Recipient", session.recipient)
                ReviewLine("Payer", session.payer)
                ReviewLine("Network", providerLabel(session.provider))
                ReviewLine("Total", "GH\u20b5 ${product?.price ?: "0.00"}")
                MenuHint("1. Confirm and prepare SMS")
                MenuHint("2. Cancel")
                MenuHint("0. Back")
            }

            // Shows the message text set by send() or by the order callback.
            UssdStep.MESSAGE -> {
                Text(
                    text = session.message,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(12.dp))
                MenuHint("00. Main menu")
            }
        }
    }
}

/**
 * A heading followed by a muted subtitle, with fixed spacing underneath.
 */
@Composable
private fun MenuTitle(title: String, subtitle: String) {
    Text(
        text = title,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.headlineSmall,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = subtitle,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
}

/**
 * One menu or list row in body text, with vertical padding.
 */
@Composable
private fun MenuLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 4.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Muted small text with top padding, used for navigation hints such as "0. Back".
 */
@Composable
private fun MenuHint(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * A bundle row with its number and name on the left and its price aligned right. weight(1f) lets
 * long names shrink before the price does.
 */
@Composable
private fun BundleLine(number: Int, bundle: DataBundleEntity) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = "$number. ${bundle.name}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = "GH\u20b5 ${bundle.price}",
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * A label and value row for the review screens, with the value aligned right.
 */
@Composable
private fun ReviewLine(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 12.dp),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Keeps only bundles whose networkId equals the one given; with null it matches only bundles whose
 * networkId is null.
 */
private fun bundlesFor(state: DialerUiState, networkId: Long?): List<DataBundleEntity> =
    state.bundles.filter { it.networkId == networkId }

/**
 * Keeps only in-stock products. Both send() and UssdBody number checkers from this list.
 */
private fun inStockWaecProducts(state: DialerUiState): List<WaecProductEntity> =
    state.waecProducts.filter { it.inStock }

/**
 * Picks the gateway whose role matches selectedGatewayRole, falling back to the first gateway.
 * Returns null only when the list is empty.
 */
private fun selectedGateway(state: DialerUiState): GatewayEntity? =
    state.gateways.find { it.role == state.selectedGatewayRole } ?: state.gateways.firstOrNull()

/**
 * The four steps that take a phone number and use the phone field instead of the number-only reply
 * field.
 */
private fun needsPhoneInput(step: UssdStep): Boolean =
    step == UssdStep.DATA_RECIPIENT || step == UssdStep.DATA_PAYER ||
        step == UssdStep.WAEC_RECIPIENT || step == UssdStep.WAEC_PAYER

/**
 * Display names for the known provider codes; any other code is shown uppercased, so "abc" becomes
 * "ABC".
 */
private fun providerLabel(provider: String): String = when (provider) {
    "mtn" -> "MTN"
    "telecel" -> "Telecel"
    "tgo" -> "AirtelTigo"
    else -> provider.uppercase()
}

// Accepts local (0XXXXXXXXX) or international (233XXXXXXXXX) numbers and returns the local form.
private fun normalizeGhanaPhone(value: String): String? {
    // Drops spaces, dashes, plus signs and every other non-digit before checking the length.
    val digits = value.filter { it.isDigit() }
    // A 12-digit number starting with 233 has the prefix swapped for 0, so "+233 24 123 4567"
    // becomes "0241234567". Every other digit string passes through unchanged.
    val local = if (digits.startsWith("233") && digits.length == 12) "0${digits.substring(3)}" else digits
    // Anything but 10 digits starting with 0 gives null. "24 123 4567" has 9 digits and is
    // rejected.
    return local.takeIf { it.length == 10 && it.startsWith("0") }
}
