/*
 * Room access layer in which reads return Flows that emit again whenever their tables change, and
 * writes are suspend calls. Clear calls empty a whole table, and inserts replace any row that
 * shares a primary key. Orders can be inserted or updated but have no clear call.
 */
package com.torreza.dialer.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DialerDao {
    @Query("SELECT * FROM networks WHERE isActive = 1 ORDER BY name")
    fun networks(): Flow<List<NetworkEntity>>

    /**
     * Price is stored as text, so ordering is lexicographic, and "10.00" sorts before "9.50".
     */
    @Query("SELECT * FROM data_bundles ORDER BY networkId, price")
    fun bundles(): Flow<List<DataBundleEntity>>

    @Query("SELECT * FROM data_bundles WHERE networkId = :networkId ORDER BY price")
    fun bundlesFor(networkId: Long): Flow<List<DataBundleEntity>>

    @Query("SELECT COUNT(*) FROM data_bundles")
    suspend fun bundleCount(): Int

    /**
     * Primary gateways come first because true is stored as 1 and sorts above 0, and ties are
     * ordered by port.
     */
    @Query("SELECT * FROM gateways ORDER BY isPrimary DESC, port")
    fun gateways(): Flow<List<GatewayEntity>>

    @Query("SELECT * FROM orders ORDER BY createdAt DESC")
    fun orders(): Flow<List<OrderEntity>>

    /**
     * Support is a single row with id 1, so the Flow emits null until that row exists.
     */
    @Query("SELECT * FROM support WHERE id = 1")
    fun support(): Flow<SupportEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNetworks(items: List<NetworkEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBundles(items: List<DataBundleEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGateways(items: List<GatewayEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrder(order: OrderEntity)

    @Query("SELECT * FROM waec_products ORDER BY sortOrder, id")
    fun waecProducts(): Flow<List<WaecProductEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWaecProducts(items: List<WaecProductEntity>)

    @Query("DELETE FROM waec_products")
    suspend fun clearWaecProducts()

    /**
     * The update matches on localId, and if no order has that id nothing changes and no error is
     * raised.
     */
    @Query("UPDATE orders SET status = :status WHERE localId = :localId")
    suspend fun updateOrderStatus(localId: String, status: String)

    @Query("DELETE FROM networks")
    suspend fun clearNetworks()

    @Query("DELETE FROM data_bundles")
    suspend fun clearBundles()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSupport(item: SupportEntity)

    @Query("DELETE FROM gateways")
    suspend fun clearGateways()
}
