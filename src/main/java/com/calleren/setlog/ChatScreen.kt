/*
 * Shows one room's chat: a message list fed by a live socket, a button that pages in older
 * messages, and an input row that sends text over that socket. While the screen is at least
 * STARTED, connectChat runs and fills shared state holders (socket, own id, messages, older-page
 * flag) that the layout reads back on recomposition. Both live and older pages pass through
 * mergeMessages, so the list stays unique and ordered no matter which arrives first.
 */
package com.calleren.setlog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.channels.Channel
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Times are always shown in Seoul time, whatever the device zone; epoch millis 0 formats as 1/1
 * 09:00.
 */
internal val timeFormat = DateTimeFormatter.ofPattern("M/d HH:mm").withZone(ZoneId.of("Asia/Seoul"))

@Composable fun ChatScreen(room: Room) {
  val (action, busy) = rememberAction()
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val msgs = remember { mutableStateOf(emptyList<Message>()) }
  val socketRef = remember { mutableStateOf<WebSocket?>(null) }
  val myIdRef = remember { mutableStateOf<String?>(null) }
  val input = remember { mutableStateOf("") }
  val older = remember { mutableStateOf(false) }
  val listState = rememberLazyListState()

  LaunchedEffect(room.id) {
    // repeatOnLifecycle cancels connectChat when the screen drops below STARTED and runs it again
    // on return, so the chat reconnects after coming back to the foreground; a new room id
    // restarts the whole effect.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { connectChat(room, myIdRef, socketRef, msgs, older) }
  }
  // Index 0 is the "load older" item, so the last message sits at lastIndex + 1
  LaunchedEffect(msgs.value.lastOrNull()?.id) { if (msgs.value.isNotEmpty()) listState.scrollToItem(msgs.value.lastIndex + 1) }
  Column(Modifier.fillMaxSize()) {
    // The subtitle stays in the connecting state until connectChat stores a socket.
    Header("채팅", if (socketRef.value != null) room.name + ", 30일 보관" else "연결하는 중")
    LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal=12.dp), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // This item is emitted even when the button is hidden, which keeps the one-item offset used
      // for auto-scroll correct.
      item { if (older.value) TextButton({ action { loadOlder(room, msgs, older) } }, enabled = !busy) { Text("이전 메시지 더 보기") } }
      items(msgs.value, key = { it.id }) { m ->
        val isMine = m.publicId == myIdRef.value
        Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
          if (!isMine) Text(m.nickname ?: "나간 친구", style = MaterialTheme.typography.labelSmall, maxLines = 1)
          Row(verticalAlignment = Alignment.Bottom) {
            if (isMine) Text(timeFormat.format(Instant.ofEpochMilli(m.createdAt)), Modifier.padding(end=6.dp), style = MaterialTheme.typography.labelSmall)
            // A non-filling weight lets the bubble shrink to its text yet never push the timestamp
            // off the row.
            Column(Modifier.weight(1f, false).background(if (isMine) CrewBlue.copy(alpha=.14f) else CrewSurface, RoundedCornerShape(14.dp)).border(1.dp, if (isMine) CrewLine else CrewLine, RoundedCornerShape(14.dp)).padding(horizontal=10.dp, vertical=6.dp)) { Text(m.text) }
            if (!isMine) Text(timeFormat.format(Instant.ofEpochMilli(m.createdAt)), Modifier.padding(start=6.dp), style = MaterialTheme.typography.labelSmall)
          }
        }
      }
    }
    Row(Modifier.padding(horizontal=12.dp, vertical=8.dp), verticalAlignment = Alignment.CenterVertically) {
      // Input is capped at 1000 characters, so a longer paste is cut.
      OutlinedTextField(input.value, { input.value = it.take(1000) }, Modifier.weight(1f).padding(end=8.dp), placeholder = { }, maxLines=4)
      // OkHttp's send returns false when it cannot queue the frame; the input is cleared only on
      // true, so unsent text stays for a retry.
      Button({ socketRef.value?.let { if (it.send(JSONObject().put("text", input.value.trim()).toString())) input.value = "" } }, enabled = socketRef.value != null && input.value.isNotBlank()) { Text("보내기") }
    }
  }
}

/**
 * distinctBy keeps the first copy, so an already held message wins over a duplicate in add; held
 * ids [2,3] plus add [1,2] give [1,2,3].
 */
internal fun mergeMessages(msgs: MutableState<List<Message>>, add: List<Message>) { msgs.value = (msgs.value + add).distinctBy { it.id }.sortedBy { it.id } }

/** The server's page of messages; a full page means older ones may lie behind it. */
private const val PAGE = 50

/**
 * Loads my public ID and the newest page, then keeps the room's socket in socketRef while it is open and
 * merges each message it brings. Socket callbacks come on OkHttp's threads, so they are handed to this
 * coroutine as events. On cancellation the socket is closed and socketRef cleared.
 */
internal suspend fun connectChat(
    room: Room,
    myIdRef: MutableState<String?>,
    socketRef: MutableState<WebSocket?>,
    msgs: MutableState<List<Message>>,
    older: MutableState<Boolean>,
) {
    try {
        myIdRef.value = Api.publicId()
        val page = Api.messages(room.id)
        mergeMessages(msgs, page)
        older.value = page.size >= PAGE
    } catch (e: ApiException) {
        // The header keeps saying "연결하는 중"; coming back to the screen tries again.
        return
    }
    val events = Channel<() -> Unit>(Channel.UNLIMITED)
    val socket = Api.chat(room.id, object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            events.trySend { socketRef.value = webSocket }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = message(JSONObject(text))
            events.trySend { mergeMessages(msgs, listOf(m)) }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            events.close()
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            events.close()
        }
    })
    try {
        for (event in events) event()
    } finally {
        socket.close(1000, null)
        socketRef.value = null
    }
}

/** The page before the oldest message held. */
internal suspend fun loadOlder(room: Room, msgs: MutableState<List<Message>>, older: MutableState<Boolean>) {
    val page = Api.messages(room.id, msgs.value.firstOrNull()?.id)
    mergeMessages(msgs, page)
    older.value = page.size >= PAGE
}
