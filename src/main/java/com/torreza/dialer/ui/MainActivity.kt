/*
 * Hosts the app's Compose UI. onCreate schedules the background sync worker and then renders
 * PatuDialerRoot, which gets a DialerViewModel built from the app container's repository and
 * network monitor and collects its uiState. Every screen receives the same state snapshot and
 * passes user actions back to view model methods. While updateRequired is set, only the update
 * screen is composed; otherwise a NavHost switches between six routes, starting at "dialer".
 * Errors in state appear as a snackbar and are then cleared, and a successful order hands its
 * gateway phone and message to the device's SMS app.
 */
package com.torreza.dialer.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.torreza.dialer.AppContainer
import com.torreza.dialer.PatuDialerApp
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.sync.DialerSyncWorker
import com.torreza.dialer.ui.screens.DataPurchaseScreen
import com.torreza.dialer.ui.screens.DialerScreen
import com.torreza.dialer.ui.screens.HistoryScreen
import com.torreza.dialer.ui.screens.SettingsScreen
import com.torreza.dialer.ui.screens.SupportScreen
import com.torreza.dialer.ui.screens.UpdateRequiredScreen
import com.torreza.dialer.ui.screens.WaecPurchaseScreen
import com.torreza.dialer.ui.theme.PatuDialerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast needs the manifest to declare PatuDialerApp as the application class; any other
        // application type throws ClassCastException here.
        val container = (application as PatuDialerApp).container
        // Runs on every activity creation, including recreation after a rotation, not only on
        // first launch.
        DialerSyncWorker.schedule(this)
        setContent {
            PatuDialerTheme {
                PatuDialerRoot(container)
            }
        }
    }
}

@Composable
private fun PatuDialerRoot(container: AppContainer) {
    // viewModel() scopes the instance to the activity's ViewModelStoreOwner, so the factory runs
    // only when no instance exists yet. The same view model then survives recomposition and
    // rotation.
    val viewModel: DialerViewModel = viewModel(
        factory = DialerViewModel.factory(container.repository, container.networkMonitor),
    )
    // Collects only while the lifecycle is at least STARTED, so updates are not observed in the
    // background and the latest value is picked up on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val navController = rememberNavController()

    // Keyed on the error text, so a new non-null message restarts the effect. Clearing after
    // display sets the key back to null, which lets the same message trigger a snackbar again
    // later.
    LaunchedEffect(state.error) {
        val error = state.error
        if (error != null) {
            snackbarHostState.showSnackbar(error)
            // Runs only after showSnackbar returns, that is, when the snackbar is dismissed or
            // times out. If error changes while a snackbar is showing, this effect is cancelled
            // and the restarted effect handles the new value.
            viewModel.clearError()
        }
    }

    // Checked before the Scaffold and NavHost, so none of the normal screens are composed. Retry
    // calls syncNow, and the routes come back once updateRequired turns false.
    if (state.updateRequired) {
        UpdateRequiredScreen(
            state = state,
            onOpenWebsite = {
                // Falls back to a fixed download page when the server sends no URL
                val url = state.downloadUrl ?: "https://updates.example/dialer"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            },
            onRetry = viewModel::syncNow,
        )
        // Returning from the composable skips the createOrder lambda and the Scaffold for as long
        // as this branch holds.
        return
    }

    // Shared by the USSD menu and both purchase forms.
    val createOrder: (PurchaseRequest, (OrderEntity?, String?) -> Unit) -> Unit = { request, onComplete ->
        viewModel.createOrder(request) { order, error ->
            if (order != null) {
                // The SMS composer opens only when the view model returned an order; its
                // gatewayPhone becomes the recipient and its message the body.
                launchSmsComposer(context, order.gatewayPhone, order.message)
            }
            // The caller's callback runs whether or not an order came back, after any composer
            // launch, so the screen always receives either the order or the error text.
            onComplete(order, error)
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "dialer",
            modifier = Modifier.padding(padding),
        ) {
            // Start destination. Each navigate call from here uses launchSingleTop, so repeated
            // taps on the same button do not stack duplicate copies of a route.
            composable("dialer") {
                DialerScreen(
                    state = state,
                    onCreateOrder = createOrder,
                    onDialNumber = { number -> launchDialer(context, number) },
                    onActivateCode = viewModel::activateCode,
                    onOpenHistory = { navController.navigate("history") { launchSingleTop = true } },
                    onOpenSupport = { navController.navigate("support") { launchSingleTop = true } },
                    onOpenSettings = { navController.navigate("settings") { launchSingleTop = true } },
                    onOpenData = { navController.navigate("data") { launchSingleTop = true } },
                    onOpenWaec = { navController.navigate("waec") { launchSingleTop = true } },
                    onSync = viewModel::syncNow,
                )
            }
            // The data and waec routes receive identical callbacks and differ only in which screen
            // composable they show.
            composable("data") {
                DataPurchaseScreen(
                    state = state,
                    onBack = { navController.popBackStack() },
                    onSelectGateway = viewModel::selectGateway,
                    onPrepareOrder = createOrder,
                )
            }
            composable("waec") {
                WaecPurchaseScreen(
                    state = state,
                    onBack = { navController.popBackStack() },
                    onSelectGateway = viewModel::selectGateway,
                    onPrepareOrder = createOrder,
                )
            }
            composable("history") {
                HistoryScreen(
                    state = state,
                    onBack = { navController.popBackStack() },
                    onMarkReportSent = viewModel::markReportedSent,
                )
            }
            composable("support") {
                SupportScreen(
                    state = state,
                    onBack = { navController.popBackStack() },
                )
            }
            // Offers the same syncNow action as the dialer and update screens.
            composable("settings") {
                SettingsScreen(
                    state = state,
                    onBack = { navController.popBackStack() },
                    onSync = viewModel::syncNow,
                )
            }
        }
    }
}

/**
 * ACTION_DIAL only fills in the number, and the user presses call, so no calling permission is
 * needed.
 */
private fun launchDialer(context: Context, number: String) {
    // Uri.encode escapes characters such as '#', which would otherwise start a URI fragment, so
    // USSD codes like *180# reach the dialer intact.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(number)}"))
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No phone app was found on this device.", Toast.LENGTH_LONG).show()
    }
}

/**
 * ACTION_SENDTO with an smsto: URI limits resolution to messaging apps. The text is only
 * prefilled, so the user still has to send it.
 */
private fun launchSmsComposer(context: Context, phone: String, message: String) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).apply {
        // sms_body is the conventional extra that SMS apps read for the prefilled message text.
        putExtra("sms_body", message)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Without a messaging app the order is still passed to onComplete, but nothing is sent;
        // the toast is the only feedback.
        Toast.makeText(context, "No SMS app was found on this device.", Toast.LENGTH_LONG).show()
    }
}
