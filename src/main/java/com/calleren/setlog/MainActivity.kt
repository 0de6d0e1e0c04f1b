package com.calleren.setlog

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    private var inviteCode by mutableStateOf<String?>(null)
    private var captureRequested by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(applicationContext)
        trimCache(applicationContext)
        enableEdgeToEdge()
        // Read the launch intent only on first creation. After recreation, such as rotation, the
        // same intent would otherwise fire an invite or capture again after App had already
        // consumed it.
        if (savedInstanceState == null) read(intent)
        setContent {
            SetlogTheme {
                Surface(Modifier.fillMaxSize()) {
                    // ルートで insets を吸収して子はクリーン
                    Box(Modifier.safeDrawingPadding()) {
                        App(
                            inviteCode,
                            onInviteCaptured = { inviteCode = it },
                            onInviteConsumed = { inviteCode = null },
                            captureRequested, onCaptureConsumed = { captureRequested = false },
                        )
                    }
                }
            }
        }
    }

    /**
     * Links and shortcuts that arrive while this activity is already running come here instead of
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        read(intent)
    }

    // 招待リンク受信とカメラショートカット起動
    private fun read(intent: Intent) {
        val data = intent.data
        // A null data fails the safe call, so only view links with this host count as invites.
        if (intent.action == Intent.ACTION_VIEW && data?.host == "setlog-api.example") {
            inviteCode = parseInvite(data.toString())
        }
        if (intent.action == "com.calleren.setlog.CAPTURE") {
            captureRequested = true
        }
    }
}
