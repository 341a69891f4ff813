/*
 * Runs MainActivity against a FakeService whose answer is chosen per test by method name and set
 * before the activity starts, so the first sync already sees it. One test makes the service drop
 * the connection and checks the offline text and the failed-update snackbar. Another asks for an
 * update, then resets the service and checks that the normal screen returns. The last serves a
 * catalog without gateways or in-stock checkers and checks that both order forms refuse.
 */
package com.torreza.dialer.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.torreza.dialer.ClearPreferences
import com.torreza.dialer.FakeService
import com.torreza.dialer.app
import com.torreza.dialer.awaitText
import com.torreza.dialer.catalogJson
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app when the service is down or asks for an update; each test's answer is set before the start. */
@RunWith(RobolectricTestRunner::class)
class ServiceAnswersTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Keyed by test method name; getValue throws for a test that has no entry here.
     */
    private val answers = mapOf(
        "anUnreachableServiceShowsTheErrorAndTheOfflineState" to MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST),
        "updateRequiredReplacesTheUiUntilTheServiceNoLongerAsks" to MockResponse().setBody(catalogJson(updateRequired = true)),
        "theFormsRefuseAnOrderWithoutAGatewayOrAnInStockChecker" to MockResponse().setBody(catalogJson(gateways = false, inStock = false)),
    )

    /**
     * The middle rule sets the answer while the chain is applied, which happens before compose
     * launches the activity, so preferences are cleared and the answer is in place before the
     * first sync.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ClearPreferences())
        .around(TestRule { base, description -> base.also { answers.getValue(description.methodName).let { answer -> service.answer = { answer } } } })
        .around(compose)

    @Test
    fun anUnreachableServiceShowsTheErrorAndTheOfflineState() {
        compose.awaitText("Connect to update services")
        // Waits for the sync icon to appear before tapping it, as the offline state may take a
        // moment to show.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Update services").fetchSemanticsNodes().isNotEmpty() }
        // The snackbar times out on the test clock, so the clock moves one frame per look.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Update services").performClick()
        // Each check first moves the paused clock one frame, so the snackbar appears before it can
        // time out.
        compose.waitUntil(10_000) {
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText("Could not update services. Check your connection and try again.").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun updateRequiredReplacesTheUiUntilTheServiceNoLongerAsks() {
        compose.awaitText("Update required")
        compose.onNodeWithText("Open TorreZa website").performClick()
        assertEquals(listOf(Intent.ACTION_VIEW, "https://updates.example/dialer"), shadowOf(app()).nextStartedActivity.let { listOf(it.action, it.dataString) })
        // The reset restores a normal catalog answer, so the next check no longer asks for an
        // update.
        service.reset()
        compose.onNodeWithText("Check again").performClick()
        compose.awaitText("Services ready")
    }

    @Test
    fun theFormsRefuseAnOrderWithoutAGatewayOrAnInStockChecker() {
        compose.awaitText("Updated", substring = true)
        compose.onNodeWithContentDescription("Buy data").performClick()
        compose.onNodeWithText("Recipient / beneficiary number").performScrollTo().performTextReplacement("0241234567")
        compose.onNodeWithText("Mobile Money payer number").performScrollTo().performTextReplacement("0551234567")
        compose.onNodeWithText("Prepare SMS").performScrollTo().performClick()
        // With no gateways in the catalog, the data form refuses the order even though both
        // numbers are valid.
        compose.onNodeWithText("No SMS gateway is configured. Sync while online.").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("WAEC checker").performClick()
        // No checker is in stock, so none can be selected and the form refuses without numbers
        // being entered.
        compose.onNodeWithText("Prepare purchase & send SMS").performScrollTo().performClick()
        compose.onNodeWithText("Select an in-stock checker.").assertExists()
    }

    companion object {
        /**
         * One server for the class, so the rule above can change its answer before each test.
         */
        @get:ClassRule @JvmStatic val service = FakeService()
    }
}
