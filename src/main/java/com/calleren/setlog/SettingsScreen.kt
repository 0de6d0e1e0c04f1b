/*
 * Shows a room's settings (members, own nickname, the room's notify switch, invite code and link,
 * reminder interval, leaving) and opens at most one dialog at a time, chosen by the ask state.
 * Every server call goes through the Action from rememberAction, so calls run in this screen's
 * coroutine scope and busy stays true while any of them runs. Room changes are never kept here:
 * the updated Room is handed to onRoomChanged, and the caller passes it back as room. Only the
 * member list and the reminder interval are held locally.
 */
package com.calleren.setlog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Reminder intervals to choose from, in hours; 0 is off. */
private val INTERVALS = listOf(0, 1, 2, 3, 6)

@Composable
fun SettingsScreen(room: Room, onRoomChanged: (Room) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // busy disables the notify switch and the nickname dialog's confirm button while any action is
    // running.
    val (action, busy) = rememberAction()
    // Starts empty, so the heading counts 0 members until the first Api.members call returns.
    var members by remember { mutableStateOf<List<Member>>(emptyList()) }
    // Selects which dialog the when block below composes; NONE composes none.
    var ask by remember { mutableStateOf(Ask.NONE) }
    // Read from Reminder only on first composition; after that, only chip clicks change it,
    // writing Reminder and this state together so the selected chip redraws.
    var interval by remember { mutableIntStateOf(Reminder.interval(context)) }

    // Keyed on room.id, so this reruns for a different room but not when onRoomChanged passes back
    // a copy of the same room; that is why the nickname dialog reloads members itself.
    LaunchedEffect(room.id) { action { members = Api.members(room.id) } }

    Column(Modifier.fillMaxSize()) {
        Header("방 설정", room.name)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { Text("멤버 ${members.size}명", fontWeight = FontWeight.Bold) }
            // Rows are keyed by publicId, which must be unique within the list.
            items(members, key = { it.publicId }) { m ->
                Text("${m.nickname}  @${m.publicId}" + if (m.isOwner) "  (방장)" else "")
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("내 닉네임: ${room.nickname}", Modifier.weight(1f))
                    TextButton(onClick = { ask = Ask.NICKNAME }) { Text("바꾸기") }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("이 방 알림", Modifier.weight(1f))
                    // The checked state comes from the caller's room, so the switch only moves
                    // once the Room returned by Api.updateMe comes back through onRoomChanged.
                    Switch(checked = room.notify, enabled = !busy, onCheckedChange = { on ->
                        action { onRoomChanged(Api.updateMe(room.id, notify = on)) }
                    })
                }
            }
            item {
                Column {
                    Text("초대 코드: ${room.inviteCode}", fontWeight = FontWeight.Bold)
                    Text(INVITE_LINK + room.inviteToken, style = MaterialTheme.typography.bodySmall)
                    // Only the owner gets the reissue control.
                    if (room.isOwner) TextButton(onClick = { ask = Ask.REISSUE }) { Text("초대 코드 다시 만들기") }
                }
            }
            item {
                Column {
                    Text("촬영 알림 간격")
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each chip is one interval in hours; 0 is labelled as off.
                        INTERVALS.forEach { h ->
                            FilterChip(
                                selected = interval == h,
                                onClick = { Reminder.setInterval(context, h); interval = h },
                                label = { Text(if (h == 0) "끄기" else "${h}시간") },
                            )
                        }
                    }
                }
            }
            item { OutlinedButton(onClick = { ask = Ask.LEAVE }, modifier = Modifier.fillMaxWidth()) { Text("방 나가기") } }
        }
    }

    // Composed after the list, so the chosen dialog shows over the screen.
    when (ask) {
        // v[0] is the single field's value. ask is reset only after updateMe returns, so if it
        // throws an ApiException the toast shows and the dialog stays open with the typed text.
        // Members are reloaded because the list shows nicknames.
        Ask.NICKNAME -> InputDialog("닉네임 바꾸기", listOf("이 방에서 쓸 닉네임" to room.nickname), "바꾸기", busy = busy, onDismiss = { ask = Ask.NONE }) { v ->
            action { onRoomChanged(Api.updateMe(room.id, nickname = v[0])); ask = Ask.NONE; members = Api.members(room.id) }
        }
        // ConfirmDialog calls onDismiss before onConfirm, so the dialog closes before the request
        // starts, and a failure shows only as a toast. The new code and token are merged into a
        // copy of the current room.
        Ask.REISSUE -> ConfirmDialog("초대 코드 다시 만들기", "지금 코드와 링크는 더 이상 쓸 수 없어요.", "다시 만들기", { ask = Ask.NONE }) {
            action { val (code, token) = Api.reissueInvite(room.id); onRoomChanged(room.copy(inviteCode = code, inviteToken = token)) }
        }
        Ask.LEAVE -> ConfirmDialog("방 나가기", "'${room.name}' 방에서 나갈까요?", "나가기", { ask = Ask.NONE }) {
            // onClose runs only if Api.leave returns without throwing.
            action { Api.leave(room.id); onClose() }
        }
        Ask.NONE -> {}
    }
}
