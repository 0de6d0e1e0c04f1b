/*
 * Shows the user's rooms, lets them create or join one, and handles an incoming invite code. The
 * list is fetched again on every resume, and the rest of the screen reads one nullable list. An
 * invite code is first turned into a preview by Api.invite. While that preview exists, the invite
 * dialog replaces the create and join dialogs. Every successful create or join passes the returned
 * Room to onOpen, and the invite path also calls onInviteHandled.
 */
package com.calleren.setlog

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

@Composable
fun RoomsScreen(publicId: String, inviteCode: String?, onInviteHandled: () -> Unit, captureRequested: Boolean, onOpen: (Room) -> Unit) {
    val context = LocalContext.current
    val (action, busy) = rememberAction()
    // Null means no load has finished yet, which is different from an empty list, so the
    // empty-state message appears only after a load returns zero rooms.
    val rooms = remember { mutableStateOf<List<Room>?>(null) }
    val dialog = remember { mutableStateOf(Dialog.NONE) }
    val invitePreview = remember { mutableStateOf<String?>(null) }
    // Reload rooms on resume; a capture request without an invite opens the only room directly
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The size check reads the list just assigned; with zero or two or more rooms the list is
        // shown instead.
        action { rooms.value = Api.rooms(); if (captureRequested && inviteCode == null && rooms.value!!.size == 1) onOpen(rooms.value!![0]) }
    }
    // The callback ignores whether permission was granted and schedules the reminder again either
    // way.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { Reminder.schedule(context) }
    LaunchedEffect(Unit) {
        Reminder.schedule(context)
        // POST_NOTIFICATIONS is requested only on API 33 and above; older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Keyed on inviteCode, so the preview is cleared and fetched again whenever the code changes.
    // v.first fills the room name and v.second the member count. On ApiException the message is
    // toasted and onInviteHandled runs so the caller can drop the code.
    LaunchedEffect(inviteCode) { invitePreview.value = null; if (inviteCode != null) {
        try { val v = Api.invite(inviteCode); invitePreview.value = "'${v.first}' 방에 참여할까요? 지금 ${v.second}명이 있어요." } catch (e: ApiException) { toast(context, e.message!!); onInviteHandled() }
    } }
    Column(Modifier.fillMaxSize()) {
        Header("내 방", "@$publicId")
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by room id lets Compose match cards across reloads.
            items(rooms.value ?: emptyList(), key = { it.id }) { room ->
                Card(onClick = { onOpen(room) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(room.name, fontWeight = FontWeight.Bold)
                        Text("${room.memberCount}명, 이번 시간에 ${room.postedNow}명이 올렸어요", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (rooms.value != null && rooms.value!!.isEmpty()) item { StateMessage("아직 방이 없어요. 아래 버튼으로 방을 만들거나 초대 코드로 참여하세요.") }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { dialog.value = Dialog.JOIN }, modifier = Modifier.fillMaxWidth()) { Text("초대받았어요") }
            Button(onClick = { dialog.value = Dialog.CREATE }, modifier = Modifier.fillMaxWidth()) { Text("+ 새 방 만들기") }
        }
    }
    // Joining calls onInviteHandled before onOpen. Dismissing this dialog also calls
    // onInviteHandled, not a reset of dialog.value.
    if (inviteCode != null && invitePreview.value != null) InputDialog("방 초대", listOf("이 방에서 쓸 닉네임" to ""), "참여하기", invitePreview.value, busy, onInviteHandled) { v -> action { val room = Api.joinRoom(inviteCode, v[0]); onInviteHandled(); onOpen(room) } }
    else {
        // Results in v follow field order: v[0] is the room name and v[1] the nickname.
        if (dialog.value == Dialog.CREATE) InputDialog("새 방 만들기", listOf("방 이름" to "", "이 방에서 쓸 닉네임" to ""), "만들기", busy = busy, onDismiss = { dialog.value = Dialog.NONE }) { v -> action { onOpen(Api.createRoom(v[0], v[1])) } }
        else if (dialog.value == Dialog.JOIN) InputDialog("초대 코드로 참여", listOf("초대 코드 또는 링크" to "", "이 방에서 쓸 닉네임" to ""), "참여하기", busy = busy, onDismiss = { dialog.value = Dialog.NONE }) { v -> action { val code = parseInvite(v[0]); if (code == null || isRecoveryCode(code)) throw ApiException("invite_not_found", "초대 코드나 링크를 확인해 주세요"); onOpen(Api.joinRoom(code, v[1])) } }
    }
}
