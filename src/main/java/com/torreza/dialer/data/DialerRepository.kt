/*
 * Connects the screens to three sources: the remote API, the Room database and app preferences.
 * Reads pass the DAO and preference flows straight through, so screens see catalog changes once a
 * sync commits. sync fetches a bootstrap payload for an access code and replaces the catalog
 * tables in one transaction. It then records the code, providers, sync time and catalog version in
 * preferences. Orders are created locally with a prepared SMS body and later moved to a
 * reported-sent status by their local id.
 */
package com.torreza.dialer.data

import androidx.room.withTransaction
import com.torreza.dialer.domain.PurchaseRequest
import com.torreza.dialer.domain.SmsProtocol
import kotlinx.coroutines.flow.Flow
import java.util.UUID

class DialerRepository(
    private val api: DialerApi,
    private val db: DialerDatabase,
    private val preferences: AppPreferences,
) {
    val settings: Flow<AppSettings> = preferences.settings

    /**
     * Each of these returns the DAO's flow unchanged, with no mapping or filtering here.
     */
    fun networks(): Flow<List<NetworkEntity>> = db.dialerDao().networks()
    fun bundles(): Flow<List<DataBundleEntity>> = db.dialerDao().bundles()
    fun bundlesFor(networkId: Long): Flow<List<DataBundleEntity>> = db.dialerDao().bundlesFor(networkId)
    fun waecProducts(): Flow<List<WaecProductEntity>> = db.dialerDao().waecProducts()
    fun gateways(): Flow<List<GatewayEntity>> = db.dialerDao().gateways()
    fun support(): Flow<SupportEntity?> = db.dialerDao().support()
    fun orders(): Flow<List<OrderEntity>> = db.dialerDao().orders()

    /**
     * Any exception from the network call, the enabled check, the transaction or the preference
     * writes is returned as Result.failure rather than thrown. A disabled response fails before
     * anything is cleared, so the stored catalog stays as it was.
     */
    suspend fun sync(code: String, appVersion: String): Result<BootstrapResponse> = try {
        val response = api.bootstrap(code, appVersion)
        check(response.enabled) { "PATU DIALER is not enabled." }
        // Clearing and inserting in one transaction keeps readers from seeing emptied tables
        // between the deletes and the inserts. The support row is inserted without a clear, and
        // orders are not touched.
        db.withTransaction {
            db.dialerDao().run {
                clearNetworks()
                clearBundles()
                clearWaecProducts()
                clearGateways()
                insertNetworks(response.networks.map {
                    // Prefixes are stored as one comma-joined string, so ["024", "054"] becomes
                    // "024,054", and every synced network is marked active.
                    NetworkEntity(it.id, it.name, it.slug, it.code, it.prefixes.joinToString(","), it.requiresVerification, it.mode, it.sortOrder, isActive = true)
                })
                insertBundles(response.dataBundles.map {
                    DataBundleEntity(it.id, it.networkId, it.name, it.dataValue, it.validity, it.price, it.requiresVerification, it.sortOrder)
                })
                insertWaecProducts(response.waecProducts.map {
                    WaecProductEntity(it.id, it.name, it.type, it.description, it.price, it.inStock, it.sortOrder)
                })
                // Gateways with a blank phone are dropped, so a role the server sends without a
                // number has no row at all. The "primary" role is the primary gateway, and port
                // keeps the order in which the server lists the gateways.
                insertGateways(response.gateways.filter { it.phone.isNotBlank() }.mapIndexed { port, it -> GatewayEntity(it.role, it.phone, it.role == "primary", port) })
                insertSupport(SupportEntity(brandName = response.support.brandName, phone = response.support.phone, email = response.support.email, whatsapp = response.support.whatsapp, info = response.support.info))
            }
        }
        // Preferences are written only after the transaction commits. If one of these writes
        // throws, the new catalog is already stored while the caller still gets a failure.
        preferences.setActiveCode(response.code.code, response.code.label)
        preferences.setProviders(response.providers.joinToString(","))
        preferences.setLastSync(System.currentTimeMillis())
        preferences.setCatalogVersion(response.catalogVersion)
        Result.success(response)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Only bundles are counted, so a catalog with networks but no bundles counts as missing.
     */
    suspend fun hasCatalog(): Boolean = db.dialerDao().bundleCount() > 0

    suspend fun setGatewayRole(role: String) {
        preferences.setGatewayRole(role)
    }

    suspend fun createOrder(request: PurchaseRequest, appVersion: String): OrderEntity {
        // The request id is built into the SMS body and stored on the order. localId is a separate
        // random UUID, and it is the key markReportedSent uses to find the row.
        val requestRef = SmsProtocol.newRequestId()
        val smsBody = SmsProtocol.build(requestRef, request, appVersion)
        val order = OrderEntity(
            localId = UUID.randomUUID().toString(),
            requestId = requestRef,
            code = request.serviceCode,
            codeLabel = request.serviceName,
            productType = request.productType,
            productName = request.productName,
            amount = request.amount,
            recipientPhone = request.recipient,
            payerPhone = request.payer,
            payerProvider = request.provider,
            gatewayRole = request.gatewayRole,
            gatewayPhone = request.gatewayPhone,
            message = smsBody,
            status = OrderStatus.SMS_PREPARED,
            createdAt = System.currentTimeMillis(),
        )
        // This only stores the order; no SMS is sent here, and the returned entity is the one that
        // was inserted.
        db.dialerDao().insertOrder(order)
        return order
    }

    /**
     * The status is set by localId, not requestId, and no check of the current status is made
     * here.
     */
    suspend fun markReportedSent(localId: String) {
        db.dialerDao().updateOrderStatus(localId, OrderStatus.SMS_REPORTED_SENT)
    }
}
