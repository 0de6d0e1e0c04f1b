/*
 * Hosts the Compose UI and feeds it invite links and a camera-shortcut request taken from intents.
 * The activity keeps the invite code and capture flag as observable state; App clears them through
 * its callbacks once they are handled. App picks a screen from three pieces of state: sign-in,
 * public id and opened room. A null public id means it is still loading, while an empty one means
 * the user must choose it.
 */
package com.calleren.setlog

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    private var inviteCode by mutableStateOf<String?>(null)
    private var captureRequested by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent because App reads Api.token when it first composes.
        Api.init(applicationContext)
        trimCache(applicationContext)
        enableEdgeToEdge()
        // Skipped when the activity is recreated, so the launch intent is not read a second time.
        if (savedInstanceState == null) read(intent)
        setContent {
            SetlogTheme {
                Surface(Modifier.fillMaxSize()) {
                    // ルートで insets を吸収して子はクリーン
                    Box(Modifier.safeDrawingPadding()) {
                        App(
                            inviteCode,
                            onInvite = { inviteCode = it },
                            onInviteHandled = { inviteCode = null },
                            captureRequested, onCaptureHandled = { captureRequested = false },
                        )
                    }
                }
            }
        }
    }

    /**
     * Intents sent to an activity that is already running arrive here and take the same path as
     * the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        read(intent)
    }

    // 招待リンク受信とカメラショートカット起動
    private fun read(intent: Intent) {
        val data = intent.data
        // Other hosts and actions leave inviteCode unchanged, so an unrelated intent does not drop
        // an invite that is still pending.
        if (intent.action == Intent.ACTION_VIEW && data?.host == "setlog-api.example") {
            inviteCode = parseInvite(data.toString())
        }
        // This check is separate from the invite check, so one intent could set both values.
        if (intent.action == Reminder.ACTION_CAPTURE) {
            captureRequested = true
        }
    }
}

/** 로그인·프로필·방 상태에 따라 보여줄 화면을 고른다. */
@Composable
fun App(inviteCode: String?, onInvite: (String) -> Unit, onInviteHandled: () -> Unit,
        captureRequested: Boolean, onCaptureHandled: () -> Unit) {
    var signedIn by remember { mutableStateOf(Api.token != null) }
    var publicId by remember { mutableStateOf<String?>(null) }
    var openedRoom by remember { mutableStateOf<Room?>(null) }

    // 로그아웃되면 어떤 화면에 있든 로그인 화면으로 되돌린다.
    LaunchedEffect(Unit) {
        // Setting all three values puts the app back on the login screen, whichever screen is
        // open.
        Api.onSignedOut = { signedIn = false; publicId = null; openedRoom = null }
    }

    when {
        !signedIn -> LoginScreen(inviteCode) { invite ->
            invite?.let(onInvite)
            signedIn = true
        }
        publicId == null -> LoadingMe { publicId = it }
        // An empty id means the account has no public id yet, so the user is asked to choose one.
        publicId!!.isEmpty() -> PublicIdScreen { publicId = it }
        // The rooms list gets the pending invite and consumes it through onInviteHandled.
        openedRoom == null -> RoomsScreen(publicId!!, inviteCode, onInviteHandled, captureRequested) { openedRoom = it }
        else -> {
            // 초대 코드가 들어오면 채팅을 닫고 방 목록으로 보낸다.
            LaunchedEffect(inviteCode) { if (inviteCode != null) openedRoom = null }
            // 채팅 화면 안에서 뒤로가기를 누르면 앱을 끄지 않고 방 목록으로.
            BackHandler { openedRoom = null }
            RoomScreen(
                room = openedRoom!!,
                captureRequested = captureRequested,
                onCaptureHandled = onCaptureHandled,
                onRoomChanged = { openedRoom = it },   // 바뀐 방 정보로 교체
                onClose = { openedRoom = null },
            )
        }
    }
}
