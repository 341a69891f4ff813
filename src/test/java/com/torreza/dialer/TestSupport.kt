package com.torreza.dialer

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import com.torreza.dialer.data.AppSettings
import com.torreza.dialer.data.dialerDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun app(): PatuDialerApp = RuntimeEnvironment.getApplication() as PatuDialerApp

fun settings(): AppSettings = runBlocking { app().container.repository.settings.first() }

/** DataStore keeps one instance per process, so each test starts from cleared preferences. */
class ClearPreferences : ExternalResource() {
    override fun before() {
        runBlocking { app().dialerDataStore.edit { it.clear() } }
    }
}

/** Runs the main looper until the condition holds; the app's work also runs on other threads. */
fun awaitTrue(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps dialer keys; a key is the last node with its digit, after the number field. */
fun ComposeTestRule.dial(keys: String) = keys.forEach { onAllNodesWithText(it.toString()).onLast().performClick() }

/** The bootstrap service stand-in from stubs/, started once on a free port. */
object BootstrapStub {
    val url: String by lazy {
        val process = ProcessBuilder("python3", "stubs/bootstrap_stub.py", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stub did not start")
        "http://127.0.0.1:${line.substringAfterLast(':')}/api/"
    }
}

/** A MockWebServer whose answer each test sets; as a class rule it points the app at itself. */
class FakeService : Dispatcher(), TestRule {
    val server = MockWebServer()

    @Volatile
    var answer: (RecordedRequest) -> MockResponse = { MockResponse().setBody(catalogJson()) }

    @Volatile
    var requests = 0

    @Volatile
    var last: RecordedRequest? = null

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests++
        last = request
        return answer(request)
    }

    fun reset() {
        answer = { MockResponse().setBody(catalogJson()) }
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            server.dispatcher = this@FakeService
            server.start()
            System.setProperty("dialer.api.url", server.url("/api/").toString())
            try { base.evaluate() } finally { server.shutdown() }
        }
    }
}

fun catalogJson(
    code: String = "*180#",
    label: String = "TorreZa",
    version: String = "v1",
    network: String = "MTN",
    enabled: Boolean = true,
    updateRequired: Boolean = false,
    gateways: Boolean = true,
    inStock: Boolean = true,
) = """{"enabled":$enabled,"update_required":$updateRequired,"min_app_version":"2.0.0",
 "providers":["mtn","telecel"],"code":{"code":"$code","label":"$label"},"catalog_version":"$version",
 "support":{"brand_name":"$label"},
 "gateways":${if (gateways) """[{"role":"backup","phone":"0201234567"},{"role":"primary","phone":"0241234567"},{"role":"spare","phone":""}]""" else "[]"},
 "networks":[{"id":1,"name":"$network","slug":"n","code":"N"}],
 "data_bundles":[{"id":11,"network_id":1,"name":"$network 1GB","data_value":"1GB","price":"5.00"}],
 "waec_products":[{"id":3,"name":"WASSCE","price":"20.00","in_stock":$inStock}]}"""
