/*
 * Runs MainActivity end to end under Robolectric and checks what the screen shows, what the
 * repository and settings hold, and which intents are started. Each test clears preferences,
 * launches the activity, waits for the first sync with ready(), then taps keypad keys, replies to
 * the USSD menu with send() or fills the forms with type(). Orders are read back through the
 * repository's flow, and started intents are popped from the shadow application one at a time, so
 * each assertion on started() consumes the intent it checks.
 */
package com.torreza.dialer.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.torreza.dialer.BootstrapStub
import com.torreza.dialer.ClearPreferences
import com.torreza.dialer.app
import com.torreza.dialer.awaitText
import com.torreza.dialer.awaitTrue
import com.torreza.dialer.data.OrderEntity
import com.torreza.dialer.data.OrderStatus
import com.torreza.dialer.dial
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.settings
import com.torreza.dialer.sync.DialerSyncWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app as a person uses it, against the bootstrap service stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Not a rule by itself; it only runs through the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs first, so preferences are cleared before the activity launches and
     * starts its sync.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ClearPreferences()).around(compose)

    /**
     * A getter, so each use reads the container of the application built for the current test.
     */
    private val repository get() = app().container.repository

    /**
     * first() takes the flow's current list of orders without waiting for later changes.
     */
    private fun orders(): List<OrderEntity> = runBlocking { repository.orders().first() }

    /**
     * Each call removes and returns the next recorded intent, so two calls see two different
     * intents.
     */
    private fun started(): Intent = shadowOf(app()).nextStartedActivity

    private fun exists(text: String) = compose.onNodeWithText(text).assertExists()

    private fun call() = compose.onNodeWithContentDescription("Call").performClick()

    /** The first sync has ended once the dialer shows when it last updated. */
    private fun ready() = compose.awaitText("Updated", substring = true)

    private fun openMenu() {
        ready()
        compose.onNodeWithText("Use *180# for services").performClick()
        call()
        compose.awaitText("Welcome to TorreZa")
    }

    /**
     * Replaces the text in the named field and taps Send; phone-number prompts pass their own
     * field label.
     */
    private fun send(reply: String, field: String = "Reply") {
        compose.onNodeWithText(field).performTextReplacement(reply)
        compose.onNodeWithText("Send").performClick()
    }

    /**
     * Scrolls first because the form fields can sit below the visible part of the screen.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performScrollTo().performTextReplacement(text)

    private fun assertSmsFor(order: OrderEntity) {
        val intent = started()
        // The SMS must go to the order's gateway number and carry the order's own message as its
        // body.
        assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:${order.gatewayPhone}", order.message), listOf(intent.action, intent.dataString, intent.getStringExtra("sms_body")))
    }

    @Test
    fun startShowsTheSyncedServices() {
        ready()
        exists("Services ready")
        exists("TORREZA")
        assertEquals(listOf("MTN", "Telecel"), runBlocking { repository.networks().first().map { it.name } })
        // Comparing the three values as one list shows all of them when any one differs.
        assertEquals(listOf("*180#", "2024.06.01-1", "mtn,telecel,tgo"), settings().let { listOf(it.activeCode, it.catalogVersion, it.providers) })
        val work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(DialerSyncWorker.WORK_NAME).get()
        // Exactly one periodic sync is queued under the worker's unique name after start.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun keypadTypesDeletesAndClears() {
        ready()
        compose.dial("123")
        exists("123")
        compose.onNodeWithContentDescription("Delete last digit").performClick()
        exists("12")
        // A long press on delete clears the whole entry, bringing back the placeholder.
        compose.onNodeWithContentDescription("Delete last digit").performTouchInput { longClick() }
        exists("Enter a number")
        compose.onAllNodesWithText("0").onLast().performTouchInput { longClick() }
        compose.dial("1".repeat(20))
        // Long-pressing 0 put a + first; of the 20 ones only 17 are kept, so the entry stops at 18
        // characters.
        exists("+" + "1".repeat(17))
        compose.onNodeWithText("Use *180# for services").performClick()
        exists("*180#")
    }

    @Test
    fun callDialsTheNumberOrToastsWithoutAPhoneApp() {
        ready()
        compose.dial("0241234567")
        call()
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:0241234567"), started().let { listOf(it.action, it.dataString) })
        // With activity checks on, starting an intent that nothing resolves throws, which the app
        // shows as this toast.
        shadowOf(app()).checkActivities(true)
        call()
        assertEquals("No phone app was found on this device.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherCodeIsActivatedOrDialledWhenTheServiceRejectsIt() {
        ready()
        compose.dial("*713*5#")
        call()
        compose.awaitText("Welcome to PatuData")
        assertEquals("*713*5#", settings().activeCode)
        compose.onNodeWithContentDescription("Close USSD").performClick()
        // Clears the code left from the first call before dialling the next one.
        compose.onNodeWithContentDescription("Delete last digit").performTouchInput { longClick() }
        compose.dial("*999*9#")
        call()
        awaitTrue { ShadowToast.getTextOfLatestToast() == "This service is not available." }
        // The rejected code is dialled as is, with # encoded as %23 in the tel URI, and the active
        // code stays unchanged.
        assertEquals("tel:*999*9%23", started().dataString)
        assertEquals("*713*5#", settings().activeCode)
    }

    @Test
    fun ussdMenuAnswersRepliesAndOpensScreens() {
        openMenu()
        // Invalid replies and options that are not offered keep the menu open with a message; 00
        // and 0 each lead back to where the next reply selects from the main menu.
        send("7")
        exists("Invalid option. Choose 1 to 6.")
        send("2")
        exists("Airtime is not available for offline purchase yet.")
        send("00")
        send("1")
        exists("Select a network")
        send("0")
        exists("1. Buy Data")
        send("4")
        exists("No orders yet.")
    }

    @Test
    fun buyingDataThroughTheMenuPreparesTheSms() {
        openMenu()
        send("1")
        send("1")
        // Bundles are paged, and 9 moves to the second page, whose first bundle is the one
        // recorded below.
        exists("MTN bundles \u00b7 page 1 of 2")
        send("9")
        exists("MTN bundles \u00b7 page 2 of 2")
        send("1")
        send("0241234567", "Phone number")
        // The first number is the recipient; the payer is given with +233 and spaces but is stored
        // as 0551234567.
        send("+233 55 123 4567", "Phone number")
        send("2")
        send("1")
        compose.awaitText("SMS ready. Reference", substring = true)
        val order = orders().single()
        compose.onNodeWithText("SMS ready. Reference ${order.requestId}.", substring = true).assertExists()
        assertEquals(listOf("data", "MTN 15GB", "64.00", "0551234567", "telecel", OrderStatus.SMS_PREPARED), order.let { listOf(it.productType, it.productName, it.amount, it.payerPhone, it.payerProvider, it.status) })
        assertSmsFor(order)
    }

    @Test
    fun buyingAWaecCheckerThroughTheMenuOffersInStockCheckersOnly() {
        openMenu()
        send("3")
        exists("1. WASSCE Result Checker \u00b7 GH\u20b5 20.00")
        // Checkers that are not in stock are left out of the menu entirely.
        compose.onNodeWithText("BECE", substring = true).assertDoesNotExist()
        send("1")
        send("0241234567", "Phone number")
        send("0551234567", "Phone number")
        send("1")
        send("1")
        compose.awaitText("SMS ready. Reference", substring = true)
        val order = orders().single()
        compose.onNodeWithText("SMS ready. Reference ${order.requestId}.", substring = true).assertExists()
        assertEquals(listOf("waec", "WASSCE Result Checker"), listOf(order.productType, order.productName))
        assertSmsFor(order)
    }

    @Test
    fun historyListsOrdersNewestFirstAndMarksOneSent() {
        // Orders go straight into the repository; the 5 ms pause keeps their creation times apart
        // so newest-first order is fixed.
        fun order(name: String) = runBlocking {
            repository.createOrder(PurchaseRequest("*180#", "TorreZa", "data", "101", name, "5.00", "0241234567", "0551234567", "mtn", "", "primary", "0241234567"), "1.1.3")
                .also { Thread.sleep(5) }
        }
        ready()
        val older = order("MTN 1GB")
        val newer = order("MTN 2GB")
        compose.onNodeWithContentDescription("History").performClick()
        compose.awaitText("Reference ${newer.requestId}")
        val references = compose.onAllNodesWithText("Reference", substring = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("Reference ${newer.requestId}", "Reference ${older.requestId}"), references)
        // Index 1 is the older order's button, since the list shows the newer order first.
        compose.onAllNodesWithText("I sent the SMS")[1].performClick()
        awaitTrue { orders().single { it.localId == older.localId }.status == OrderStatus.SMS_REPORTED_SENT }
        // Once an order is reported sent, its button disappears, leaving only the other order's.
        compose.onAllNodesWithText("I sent the SMS").assertCountEquals(1)
    }

    @Test
    fun supportOpensTheGroupLinkOrSaysItIsUnavailable() {
        openMenu()
        send("5")
        // The first active code has a support link, so the button opens it; the second code has
        // none and shows the unavailable text.
        compose.onNodeWithText("Open WhatsApp Group").performClick()
        assertEquals(listOf(Intent.ACTION_VIEW, "https://chat.whatsapp.com/ExampleGroup"), started().let { listOf(it.action, it.dataString) })
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Delete last digit").performTouchInput { longClick() }
        compose.dial("*713*5#")
        call()
        compose.awaitText("Welcome to PatuData")
        send("5")
        exists("Support is currently unavailable.")
    }

    @Test
    fun settingsShowsTheActiveCodeAndUpdatesServices() {
        ready()
        val before = settings().lastSync!!
        compose.onNodeWithContentDescription("Settings").performClick()
        exists("*180# \u00b7 TorreZa")
        exists("Catalog version 2024.06.01-1")
        // The pause lets the clock move on, so the next sync's lastSync is strictly greater than
        // the one read before.
        Thread.sleep(5)
        compose.onNodeWithText("Update services").performClick()
        awaitTrue { settings().lastSync!! > before }
    }

    @Test
    fun theSyncIconUpdatesServices() {
        ready()
        val before = settings().lastSync!!
        Thread.sleep(5)
        compose.onNodeWithContentDescription("Update services").performClick()
        awaitTrue { settings().lastSync!! > before }
        // Waits again so the test ends only after the sync has finished redrawing the screen.
        ready()
    }

    @Test
    fun dataFormPreparesTheSmsAndRefusesBadNumbers() {
        ready()
        compose.onNodeWithContentDescription("Buy data").performClick()
        type("Recipient / beneficiary number", "024 123 4567")
        // Five digits is not a valid number, so the form refuses it and creates no order.
        type("Mobile Money payer number", "12345")
        compose.onNodeWithText("Prepare SMS").performScrollTo().performClick()
        exists("Enter valid 10-digit Ghana phone numbers.")
        type("Mobile Money payer number", "+233 55 123 4567")
        compose.onNodeWithText("Prepare SMS").performScrollTo().performClick()
        compose.awaitText("Send this SMS to finish payment")
        val order = orders().single()
        // Spaces and the +233 prefix are removed, and with no gateway chosen the order uses the
        // primary role.
        assertEquals(listOf("data", "MTN 2GB", "0241234567", "0551234567", "primary"), order.let { listOf(it.productType, it.productName, it.recipientPhone, it.payerPhone, it.gatewayRole) })
        assertSmsFor(order)
    }

    @Test
    fun waecFormPreparesTheSmsForAnInStockChecker() {
        ready()
        compose.onNodeWithContentDescription("WAEC checker").performClick()
        // Tapping the BECE row still leaves the WASSCE checker at 20.00 in the order, and the menu
        // test shows BECE is not offered as in stock.
        compose.onNodeWithText("BECE Result Checker").performScrollTo().performClick()
        type("Recipient / beneficiary number", "0241234567")
        type("Mobile Money payer number", "0551234567")
        compose.onNodeWithText("Prepare purchase & send SMS").performScrollTo().performClick()
        compose.awaitText("SMS is ready to send")
        val order = orders().single()
        assertEquals(listOf("waec", "WASSCE Result Checker", "20.00"), listOf(order.productType, order.productName, order.amount))
        assertSmsFor(order)
    }

    @Test
    fun theChosenGatewayIsStoredAndUsedByLaterOrders() {
        ready()
        compose.onNodeWithContentDescription("Buy data").performClick()
        compose.onNodeWithText("Backup").performScrollTo().performClick()
        // The choice is written to settings at once, before any order exists.
        awaitTrue { settings().selectedGatewayRole == "backup" }
        type("Recipient / beneficiary number", "0241234567")
        type("Mobile Money payer number", "0551234567")
        compose.onNodeWithText("Prepare SMS").performScrollTo().performClick()
        compose.awaitText("Send this SMS to finish payment")
        // The later order takes its gateway phone from the stored backup choice.
        assertEquals("0201234567", orders().single().gatewayPhone)
        assertSmsFor(orders().single())
    }

    companion object {
        @BeforeClass @JvmStatic
        fun pointAtTheStub() {
            System.setProperty("dialer.api.url", BootstrapStub.url)
        }
    }
}
