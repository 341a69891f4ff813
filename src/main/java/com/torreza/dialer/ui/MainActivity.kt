package com.torreza.dialer.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.torreza.dialer.PatuDialerApp
import com.torreza.dialer.sync.DialerSyncWorker
import com.torreza.dialer.ui.theme.PatuDialerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Assumes the application class is PatuDialerApp; any other application type throws
        // ClassCastException here.
        val container = (application as PatuDialerApp).container
        // Scheduling runs on every onCreate, including after rotation, before the UI is set.
        DialerSyncWorker.schedule(this)
        setContent {
            PatuDialerTheme {
                PatuDialerRoot(container)
            }
        }
    }
}
