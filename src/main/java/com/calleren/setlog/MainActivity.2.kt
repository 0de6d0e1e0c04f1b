package com.calleren.setlog

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** 로그인·프로필·방 상태에 따라 보여줄 화면을 고른다. */
@Composable
fun App(inviteCode: String?, onInvite: (String) -> Unit, onInviteHandled: () -> Unit,
        captureRequested: Boolean, onCaptureHandled: () -> Unit) {
    // Read only once, so later token changes arrive through onSignedOut.
    var signedIn by remember { mutableStateOf(Api.token != null) }
    var publicId by remember { mutableStateOf<String?>(null) }
    var openedRoom by remember { mutableStateOf<Room?>(null) }

    // 로그아웃되면 어떤 화면에 있든 로그인 화면으로 되돌린다.
    LaunchedEffect(Unit) {
        // Clearing publicId as well forces the profile to load again after the next sign-in.
        Api.onSignedOut = { signedIn = false; publicId = null; openedRoom = null }
    }

    when {
        !signedIn -> LoginScreen(inviteCode) { invite ->
            invite?.let(onInvite)
            signedIn = true
        }
        publicId == null -> LoadingMe { publicId = it }
        // Null means the profile is still loading, while an empty ID means the user has none yet
        // and must pick one.
        publicId!!.isEmpty() -> PublicIdScreen { publicId = it }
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
                onRoomChange = { openedRoom = it },   // 바뀐 방 정보로 교체
                onBack = { openedRoom = null },
            )
        }
    }
}
