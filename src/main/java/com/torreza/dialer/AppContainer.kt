package com.torreza.dialer

import android.content.Context
import androidx.room.Room
import com.torreza.dialer.data.AppPreferences
import com.torreza.dialer.data.DialerApi
import com.torreza.dialer.data.DialerDatabase
import com.torreza.dialer.data.DialerRepository
import com.torreza.dialer.sync.NetworkMonitor
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Composition root — simple dependency wiring. */
class AppContainer(context: Context) {

    /**
     * Unknown response fields are dropped rather than failing decode, so the server can add fields
     * without breaking older clients.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
        .build()

    /**
     * The base URL ends with a slash, which Retrofit requires for relative endpoint paths to
     * resolve under it. The system property dialer.api.url points it elsewhere, e.g. at a
     * service on this machine.
     */
    private val api: DialerApi = Retrofit.Builder()
        .baseUrl(System.getProperty("dialer.api.url")?.ifBlank { null } ?: "https://dialer-service.example/api/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(DialerApi::class.java)

    /**
     * Upgrades from version 2 use the explicit migration; any other missing path wipes and
     * recreates the database instead of crashing.
     */
    private val database: DialerDatabase = Room.databaseBuilder(
        context.applicationContext,
        DialerDatabase::class.java,
        "patu-dialer.db"
    )
        .addMigrations(DialerDatabase.MIGRATION_2_3)
        .fallbackToDestructiveMigration()
        .build()

    /**
     * Application context is passed so the container never holds an Activity alive.
     */
    private val preferences = AppPreferences(context.applicationContext)

    val repository = DialerRepository(api, database, preferences)
    val networkMonitor = NetworkMonitor(context.applicationContext)
}
