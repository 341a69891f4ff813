package com.torreza.dialer

import android.app.Application

class PatuDialerApp : Application() {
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
}
