/*
 * Room database holding the six dialer tables at schema version 3 with schema export enabled, and
 * exposing them all through a single DAO.
 */
package com.torreza.dialer.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        NetworkEntity::class,
        DataBundleEntity::class,
        GatewayEntity::class,
        OrderEntity::class,
        SupportEntity::class,
        WaecProductEntity::class,
    ],
    version = 3,
    exportSchema = true,
)
abstract class DialerDatabase : RoomDatabase() {
    abstract fun dialerDao(): DialerDao

    companion object {
        /**
         * Adds sortOrder to three tables, and because SQLite rejects adding a NOT NULL column
         * without a default, every existing row gets 0.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE networks ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE data_bundles ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE waec_products ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
