package com.callalor.connect

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    private val accessViewModel: AccessViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dark style gives light bar icons over the transparent bars whatever the system
        // theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Applies only to this window, and only while it is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            EricEvasionConnectTheme {
                val accessState by accessViewModel.uiState.collectAsState()

                if (accessState.isAuthorized) {
                    // Created only once the authorized branch composes. It is scoped to this
                    // activity, so logging out and back in returns the same instance with its
                    // state.
                    val installerViewModel: InstallerViewModel = viewModel()
                    val installerState by installerViewModel.uiState.collectAsState()

                    InstallerScreen(
                        state = installerState,
                        accessState = accessState,
                        onIpChange = installerViewModel::updateIp,
                        onStart = installerViewModel::startInstallation,
                        onReset = installerViewModel::reset,
                        onLogout = accessViewModel::logout,
                    )
                } else {
                    AccessGateScreen(
                        state = accessState,
                        onCodeChange = accessViewModel::updateCode,
                        onActivate = accessViewModel::activate,
                        onRetryValidation = accessViewModel::retryValidation,
                        onLogout = accessViewModel::logout,
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, not only after onCreate, so the access
        // view model is told about each resume.
        accessViewModel.onAppForegrounded()
    }
}
