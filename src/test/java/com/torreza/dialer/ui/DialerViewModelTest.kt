/*
 * Drives DialerViewModel against one FakeService shared by the class, whose answer each test swaps
 * to steer syncs and code checks. Every test builds a view model, waits for its first sync, then
 * calls activateCode or createOrder, with callbacks turned into plain return values. Cases cover
 * local and server refusals, the saved-catalog fallback, update-required blocking, resync on
 * reconnect and the worker's choice of code.
 */
package com.torreza.dialer.ui

import android.net.ConnectivityManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.torreza.dialer.ClearPreferences
import com.torreza.dialer.FakeService
import com.torreza.dialer.app
import com.torreza.dialer.awaitTrue
import com.torreza.dialer.catalogJson
import com.torreza.dialer.settings
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.sync.DialerSyncWorker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class DialerViewModelTest {
    @get:Rule val clear = ClearPreferences()

    /**
     * The service outlives each test and tests overwrite its answer, so it is reset first to keep
     * a 404 or 503 from leaking into the next test.
     */
    @Before
    fun serveCatalog() = service.reset()

    /** A view model after its first sync, which saves the catalog version last. */
    private fun viewModel(): DialerViewModel {
        // Uses the app container's repository and monitor, so settings() in the assertions reads
        // what this view model's sync wrote.
        val viewModel = DialerViewModel(app().container.repository, app().container.networkMonitor)
        awaitTrue { settings().catalogVersion.isNotEmpty() }
        return viewModel
    }

    /**
     * Turns the callback into a return value by polling until the callback has stored its pair.
     */
    private fun DialerViewModel.activate(code: String): Pair<Boolean, String?> {
        var result: Pair<Boolean, String?>? = null
        activateCode(code) { ok, message -> result = ok to message }
        awaitTrue { result != null }
        return result!!
    }

    @Test
    fun activateCodeRefusesInvalidAndRejectedCodes() {
        val viewModel = viewModel()
        // This code fails local validation, so no request is needed for the message; the 404 below
        // is the service refusing a well-formed code.
        assertEquals(false to "Enter a valid service code.", viewModel.activate("*1*1#"))
        service.answer = { MockResponse().setResponseCode(404) }
        assertEquals(false to "This service is not available.", viewModel.activate("*999*9#"))
    }

    @Test
    fun aServerFailureFallsBackToTheSavedCatalogForTheActiveCodeOnly() {
        val viewModel = viewModel()
        service.answer = { MockResponse().setResponseCode(503) }
        // The spaces are normalised away and the code equals the active one from the first sync,
        // so the saved catalog answers; the other code has no saved catalog and fails.
        assertEquals(true to null, viewModel.activate(" *180# "))
        assertEquals(false to "Services are temporarily unavailable. Please try again.", viewModel.activate("*713*5#"))
    }

    @Test
    fun anUpdateRequiredAnswerBlocksOrders() {
        // Set before viewModel(), so the very first sync already carries the update flag.
        service.answer = { MockResponse().setBody(catalogJson(updateRequired = true)) }
        val viewModel = viewModel()
        assertEquals(false to "Update PATU DIALER to version 2.0.0 before buying.", viewModel.activate("*180#"))
        var result: Pair<Any?, String?>? = null
        viewModel.createOrder(PurchaseRequest("*180#", "TorreZa", "data", "11", "MTN 1GB", "5.00", "0241234567", "0551234567", "mtn", "", "primary", "0241234567")) { order, error -> result = order to error }
        assertEquals(null to "Update PATU DIALER before buying.", result)
    }

    @Test
    fun comingBackOnlineSyncsAgain() {
        viewModel()
        val before = service.requests
        val callbacks = shadowOf(app().getSystemService(ConnectivityManager::class.java)).networkCallbacks
        // Robolectric's shadow keeps every registered network callback, so calling them fakes
        // losing and regaining the network.
        callbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        awaitTrue { !app().container.networkMonitor.online.value }
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        awaitTrue { service.requests > before }
        assertEquals(true, app().container.networkMonitor.online.value)
    }

    @Test
    fun theWorkerSyncsTheActiveCode() {
        service.answer = { MockResponse().setBody(catalogJson("*713*5#", "PatuData")) }
        // Syncing this code first makes it the active one, which the worker then reads back when
        // it runs.
        runBlocking { app().container.repository.sync("*713*5#", "1.1.3") }
        val result = runBlocking { TestListenableWorkerBuilder<DialerSyncWorker>(app()).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals("*713*5#", service.last!!.requestUrl!!.queryParameter("code"))
    }

    companion object {
        @get:ClassRule @JvmStatic val service = FakeService()
    }
}
