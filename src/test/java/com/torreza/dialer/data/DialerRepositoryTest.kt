package com.torreza.dialer.data

import android.database.sqlite.SQLiteDatabase
import com.torreza.dialer.ClearPreferences
import com.torreza.dialer.FakeService
import com.torreza.dialer.app
import com.torreza.dialer.catalogJson
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.settings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class DialerRepositoryTest {
    @get:Rule val clear = ClearPreferences()

    private val repository get() = app().container.repository

    @Before
    fun serveCatalog() = service.reset()

    private fun catalog() = runBlocking {
        listOf(repository.networks().first().map { it.name }, repository.bundles().first().map { it.name })
    }

    @Test
    fun syncReplacesTheCatalogAndWritesThePreferences() = runBlocking {
        repository.sync("*180#", "1.1.3").getOrThrow()
        service.answer = { MockResponse().setBody(catalogJson("*713*5#", "PatuData", "v2", "Telecel")) }
        repository.sync("*713*5#", "1.1.3").getOrThrow()

        val request = service.last!!.requestUrl!!
        assertEquals("/api/patu-dialer/bootstrap", request.encodedPath)
        assertEquals("*713*5#", request.queryParameter("code"))
        assertEquals("1.1.3", request.queryParameter("app_version"))
        assertEquals(listOf(listOf("Telecel"), listOf("Telecel 1GB")), catalog())
        assertEquals(listOf("WASSCE"), repository.waecProducts().first().map { it.name })
        assertEquals("PatuData", repository.support().first()?.brandName)
        // The primary gateway comes first, then the service's order; one without a phone is dropped.
        assertEquals(listOf("primary", "backup"), repository.gateways().first().map { it.role })
        val saved = settings()
        assertEquals(listOf("*713*5#", "PatuData", "mtn,telecel", "v2"), listOf(saved.activeCode, saved.activeCodeLabel, saved.providers, saved.catalogVersion))
        assertTrue(saved.lastSync != null)
    }

    @Test
    fun aDisabledAnswerOrAnHttpErrorKeepsTheOldCatalog() = runBlocking {
        repository.sync("*180#", "1.1.3").getOrThrow()
        service.answer = { MockResponse().setBody(catalogJson(network = "Other", enabled = false)) }
        assertTrue(repository.sync("*180#", "1.1.3").exceptionOrNull() is IllegalStateException)
        service.answer = { MockResponse().setResponseCode(500) }
        assertTrue(repository.sync("*180#", "1.1.3").exceptionOrNull() is HttpException)
        assertEquals(listOf(listOf("MTN"), listOf("MTN 1GB")), catalog())
        assertEquals("v1", settings().catalogVersion)
    }

    @Test
    fun createOrderStoresThePreparedSmsAndMarkReportedSentUpdatesIt() = runBlocking {
        val request = PurchaseRequest("*180#", "TorreZa", "data", "11", "MTN 1GB", "5.00", "0241234567", "0551234567", "mtn", "", "primary", "0241234567")
        val order = repository.createOrder(request, "1.1.3")

        val stored = repository.orders().first().single()
        assertEquals(order, stored)
        assertEquals(OrderStatus.SMS_PREPARED, stored.status)
        assertEquals("PD1 ${order.requestId} *180# data 11 5.00 0241234567 0551234567 mtn - 1.1.3", stored.message)
        repository.markReportedSent(order.localId)
        assertEquals(OrderStatus.SMS_REPORTED_SENT, repository.orders().first().single().status)
    }

    private fun oldDatabase(version: Int) = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("patu-dialer.db").apply { parentFile!!.mkdirs() }, null).use { db ->
        db.execSQL("CREATE TABLE networks (id INTEGER NOT NULL, name TEXT NOT NULL, slug TEXT NOT NULL, code TEXT NOT NULL, prefixes TEXT NOT NULL, requiresVerification INTEGER NOT NULL, mode TEXT, isActive INTEGER NOT NULL, PRIMARY KEY(id))")
        db.execSQL("CREATE TABLE data_bundles (id INTEGER NOT NULL, networkId INTEGER NOT NULL, name TEXT NOT NULL, dataValue TEXT NOT NULL, validity TEXT, price TEXT NOT NULL, requiresVerification INTEGER NOT NULL, PRIMARY KEY(id))")
        db.execSQL("CREATE TABLE waec_products (id INTEGER NOT NULL, name TEXT NOT NULL, type TEXT, description TEXT, price TEXT NOT NULL, inStock INTEGER NOT NULL, PRIMARY KEY(id))")
        db.execSQL("CREATE TABLE gateways (role TEXT NOT NULL, phone TEXT NOT NULL, isPrimary INTEGER NOT NULL, port INTEGER NOT NULL, PRIMARY KEY(role))")
        db.execSQL("CREATE TABLE orders (localId TEXT NOT NULL, requestId TEXT NOT NULL, code TEXT NOT NULL, codeLabel TEXT NOT NULL, productType TEXT NOT NULL, productName TEXT NOT NULL, amount TEXT NOT NULL, recipientPhone TEXT NOT NULL, payerPhone TEXT NOT NULL, payerProvider TEXT NOT NULL, gatewayRole TEXT NOT NULL, gatewayPhone TEXT NOT NULL, message TEXT NOT NULL, status TEXT NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(localId))")
        db.execSQL("CREATE TABLE support (id INTEGER NOT NULL, brandName TEXT NOT NULL, phone TEXT NOT NULL, email TEXT NOT NULL, whatsapp TEXT NOT NULL, info TEXT NOT NULL, PRIMARY KEY(id))")
        db.execSQL("INSERT INTO networks VALUES (7, 'MTN', 'mtn', 'MTN', '024', 0, NULL, 1)")
        db.execSQL("INSERT INTO data_bundles VALUES (70, 7, 'MTN 1GB', '1GB', NULL, '5.00', 0)")
        db.version = version
    }

    @Test
    fun migrationFromVersionTwoKeepsTheRows() = runBlocking {
        oldDatabase(2)
        assertEquals(listOf(0), repository.networks().first().map { it.sortOrder })
        assertTrue(repository.hasCatalog())
    }

    @Test
    fun aDatabaseWithoutAMigrationPathIsRecreated() = runBlocking {
        oldDatabase(1)
        assertEquals(emptyList<NetworkEntity>(), repository.networks().first())
    }

    companion object {
        @get:ClassRule @JvmStatic val service = FakeService()
    }
}
