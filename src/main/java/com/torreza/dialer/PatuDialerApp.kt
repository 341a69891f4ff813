package com.torreza.dialer

import android.app.Application
import androidx.work.Configuration

/**
 * Also WorkManager's configuration provider, so WorkManager initialises itself on first use
 * (the manifest declares no startup provider for it).
 */
class PatuDialerApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    /**
     * The container exists only after onCreate runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
