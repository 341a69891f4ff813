/*
 * Presents a dialer's service catalog, settings and orders as one observable screen state, and
 * runs the catalog syncs and purchases behind it. Repository flows for catalog data, settings and
 * orders are merged with private flags for syncing, errors and required updates into a single
 * StateFlow that the UI collects. Syncs start at construction, on reconnect, when a code is
 * activated and on demand. Each sync toggles the syncing flag around the repository call and
 * copies the response's version fields into state. Results of user actions go back through
 * callbacks rather than through the state.
 */
package com.torreza.dialer.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torreza.dialer.data.DialerRepository
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.domain.DialerCode
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.sync.NetworkMonitor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.IOException
import retrofit2.HttpException

/**
 * Built through the companion factory so that the repository and network monitor can be passed in.
 */
class DialerViewModel(
    private val repository: DialerRepository,
    private val networkMonitor: NetworkMonitor
) : ViewModel() {
    /**
     * True only while a repository sync is awaited; every sync path sets it before the call and
     * clears it after.
     */
    private val syncing = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)
    /**
     * Set from each successful sync response; createOrder refuses to buy while it is true.
     */
    private val updateRequired = MutableStateFlow(false)
    private val minVersion = MutableStateFlow<String?>(null)
    private val downloadUrl = MutableStateFlow<String?>(null)
    /**
     * Store code this dialer is bound to, or null when the trimmed literal is blank. When non-null
     * it replaces the saved active code for syncs and restricts which codes activateCode accepts.
     */
    private val lockedStoreCode = "".trim().ifBlank { null }

    /**
     * Grouped into a slice because the typed combine overloads take at most five flows. It emits
     * only after all five repository flows have emitted at least once.
     */
    private val catalogFlow = combine(
        repository.networks(),
        repository.bundles(),
        repository.waecProducts(),
        repository.gateways(),
        repository.support()
    ) { networks, bundles, waec, gateways, support ->
        CatalogSlice(networks, bundles, waec, gateways, support)
    }
    /**
     * Pairs the two version fields so they enter metaFlow's five-flow combine as one input.
     */
    private val versionFlow = combine(minVersion, downloadUrl) { minimumVersion, url ->
        minimumVersion to url
    }

    private val metaFlow = combine(
        repository.settings,
        syncing,
        error,
        updateRequired,
        versionFlow
    ) { settings, isSyncing, message, requiresUpdate, version ->
        MetaSlice(
            activeCode = settings.activeCode,
            activeCodeLabel = settings.activeCodeLabel,
            lastSync = settings.lastSync,
            catalogVersion = settings.catalogVersion,
            selectedGatewayRole = settings.selectedGatewayRole,
            // Stored as one comma-joined string; an empty one means no providers.
            providers = settings.providers.split(",").filter { it.isNotBlank() },
            syncing = isSyncing,
            error = message,
            updateRequired = requiresUpdate,
            minVersion = version.first,
            downloadUrl = version.second
        )
    }

    /**
     * Any emission from the catalog, meta or orders flows produces a new state. The upstream stays
     * collected for five seconds after the last subscriber leaves, so a brief gap such as a
     * configuration change does not restart it. DialerUiState() is shown until the first combined
     * value arrives.
     */
    val uiState: StateFlow<DialerUiState> = combine(
        catalogFlow,
        metaFlow,
        repository.orders()
    ) { catalog, meta, orders ->
        DialerUiState(
            networks = catalog.networks,
            bundles = catalog.bundles,
            waecProducts = catalog.waecProducts,
            gateways = catalog.gateways,
            support = catalog.support,
            activeCode = meta.activeCode,
            activeCodeLabel = meta.activeCodeLabel,
            lastSync = meta.lastSync,
            catalogVersion = meta.catalogVersion,
            selectedGatewayRole = meta.selectedGatewayRole,
            providers = meta.providers,
            orders = orders,
            syncing = meta.syncing,
            error = meta.error,
            updateRequired = meta.updateRequired,
            minVersion = meta.minVersion,
            downloadUrl = meta.downloadUrl
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = DialerUiState()
    )

    init {
        if (lockedStoreCode == null) {
            syncNow()
        } else {
            viewModelScope.launch {
                val settings = repository.settings.first()
                // A locked code that differs from the saved one is synced here directly. A
                // matching code goes through syncNow, which also picks the locked code, so this
                // branch starts one sync either way.
                if (settings.activeCode != lockedStoreCode) {
                    syncing.value = true
                    val result = repository.sync(lockedStoreCode, "1.1.3")
                    syncing.value = false
                    result
                        .onSuccess { response ->
                            updateRequired.value = response.updateRequired
                            minVersion.value = response.minAppVersion
                            downloadUrl.value = response.downloadUrl
                            error.value = null
                        }
                        .onFailure { throwable ->
                            error.value = "Could not update services. ${throwable.friendlyMessage()}"
                        }
                } else {
                    syncNow()
                }
            }
        }
        // Re-sync when the connection comes back.
        viewModelScope.launch {
            // Seeding with the current value means a first emission equal to it is not read as a
            // reconnect. Only an offline-to-online change, such as false then true, calls syncNow;
            // true then true does not.
            var wasOnline = networkMonitor.online.value
            networkMonitor.online.collect { online ->
                if (online && !wasOnline) syncNow()
                wasOnline = online
            }
        }
    }

    /**
     * Validates and normalizes the code, then syncs with it and reports through onResult. The
     * callback receives true with null on success, or false with a message, and runs after the
     * sync returns.
     */
    fun activateCode(code: String, onResult: (Boolean, String?) -> Unit) {
        val normalized = DialerCode.normalize(code)
        if (!DialerCode.isValid(normalized)) {
            onResult(false, "Enter a valid service code.")
            return
        }
        // Both sides are normalized, so a locked code written in a different form still matches.
        if (lockedStoreCode != null && normalized != DialerCode.normalize(lockedStoreCode)) {
            onResult(false, "This dialer is linked to its store.")
            return
        }
        viewModelScope.launch {
            // Read before the sync so that a failure can tell a new code from a retry of the
            // current one.
            val previousCode = repository.settings.first().activeCode
            syncing.value = true
            val result = repository.sync(normalized, "1.1.3")
            syncing.value = false
            result
                .onSuccess { response ->
                    updateRequired.value = response.updateRequired
                    minVersion.value = response.minAppVersion
                    downloadUrl.value = response.downloadUrl
                    // A required update still counts as a failed activation, even though the
                    // version fields stored above now block createOrder.
                    if (response.updateRequired) {
                        onResult(
                            false,
                            "Update PATU DIALER to version ${response.minAppVersion} before buying."
                        )
                    } else {
                        error.value = null
                        onResult(true, null)
                    }
                }
                .onFailure { throwable ->
                    val status = (throwable as? HttpException)?.code() ?: 0
                    // Non-HTTP failures give status 0. For example, an IOException while
                    // re-activating the current code, with a catalog already stored, is accepted
                    // and the saved services are shown with a warning. The same error for a
                    // different code, or any 4xx, is rejected.
                    if (status in 400..499 || normalized != previousCode) {
                        onResult(false, throwable.friendlyMessage())
                    } else if (repository.hasCatalog()) {
                        error.value = "Showing saved services. Check your connection for the latest prices."
                        onResult(true, null)
                    } else {
                        onResult(false, throwable.friendlyMessage())
                    }
                }
        }
    }

    /**
     * Starts a sync without waiting for it. Its outcome surfaces only through uiState: error text
     * on failure, or a cleared error and new version fields on success.
     */
    fun syncNow() {
        viewModelScope.launch {
            syncing.value = true
            val code = lockedStoreCode ?: repository.settings.first().activeCode
            val result = repository.sync(code, "1.1.3")
            syncing.value = false
            result
                .onSuccess { response ->
                    updateRequired.value = response.updateRequired
                    minVersion.value = response.minAppVersion
                    downloadUrl.value = response.downloadUrl
                    error.value = null
                }
                .onFailure { throwable ->
                    error.value = "Could not update services. ${throwable.friendlyMessage()}"
                }
        }
    }

    fun createOrder(
        request: PurchaseRequest,
        onResult: (OrderEntity?, String?) -> Unit
    ) {
        // Checks only the last known flag, which stays false until a sync response sets it.
        if (updateRequired.value) {
            onResult(null, "Update PATU DIALER before buying.")
            return
        }
        viewModelScope.launch {
            try {
                // Any exception from the repository becomes a user message. The callback gets the
                // order with a null message, or null with a message.
                val order = repository.createOrder(request, "1.1.3")
                onResult(order, null)
            } catch (e: Exception) {
                onResult(null, e.friendlyMessage())
            }
        }
    }

    /**
     * Launched and not awaited, so callers get no completion signal.
     */
    fun markReportedSent(localId: String) {
        viewModelScope.launch { repository.markReportedSent(localId) }
    }

    /**
     * The chosen role reaches the UI only through the settings flow that feeds uiState.
     */
    fun selectGateway(role: String) {
        viewModelScope.launch { repository.setGatewayRole(role) }
    }

    fun clearError() {
        error.value = null
    }

    /**
     * Maps failures to fixed user-facing texts. For example, HTTP 404 gives the not-available
     * text, HTTP 503 the temporary one and an IOException the connection hint. Anything else gets
     * the generic text.
     */
    private fun Throwable.friendlyMessage(): String = when (this) {
        is HttpException -> when (code()) {
            in 400..499 -> "This service is not available."
            else -> "Services are temporarily unavailable. Please try again."
        }
        is IOException -> "Check your connection and try again."
        else -> "Unable to complete your request. Please try again."
    }

    companion object {
        /**
         * Each create call builds a new DialerViewModel with the same repository and monitor,
         * whatever class is requested.
         */
        fun factory(
            repository: DialerRepository,
            networkMonitor: NetworkMonitor
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                DialerViewModel(repository, networkMonitor) as T
        }
    }
}
