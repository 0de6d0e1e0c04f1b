/*
 * Checks chat end to end and mergeMessages on its own. A peer's WebSocket sends 55 messages, and
 * the backend's first page holds the newest 50. The test then opens the chat through MainActivity
 * and checks the connecting header, sending its own message, a live message from the peer, and
 * loading the older page.
 */
package com.calleren.setlog

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import okhttp3.OkHttpClient
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest : AppTest() {
    @Test fun chatShowsTheNewestPageLiveMessagesAndOlderPages() {
        val (peer, roomId) = roomWithPeer()
        // The peer's socket uses its token; the empty listener ignores what arrives.
        val socket = OkHttpClient().newWebSocket(peer.request("/rooms/$roomId/ws").build(), object : WebSocketListener() {})
        repeat(55) { socket.send(JSONObject().put("text", "m%02d".format(it + 1)).toString()) }
        // Waits until the newest page holds 50 messages ending with m55, so it covers m06 to m55
        // and m01 to m05 lie on the older page.
        until { peer.call("GET", "/rooms/$roomId/messages").getJSONArray("messages").let { it.length() == 50 && it.getJSONObject(49).getString("text") == "m55" } }
        launch()
        click("Room A")
        // Holding the backend keeps the chat from connecting while its header is read.
        synchronized(backend) {
            click("채팅")
            waitText("연결하는 중")
        }
        // The header shows the room name and how long messages are kept.
        waitText("Room A, 30일 보관")
        waitText("m55")
        // Send is disabled while the field is empty.
        ui.onNodeWithText("보내기").assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextReplacement("안녕")
        click("보내기")
        waitText("안녕")
        // The field is cleared once the message is sent.
        assertEquals("", ui.onNode(hasSetTextAction()).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
        socket.send(JSONObject().put("text", "live").toString())
        waitText("live")
        val x = { text: String -> ui.onNodeWithText(text).fetchSemanticsNode().positionInRoot.x }
        // This phone's own message sits further right than the peer's.
        assertTrue(x("안녕") > x("live"))
        ui.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // At the top of the first page, m05 is not yet shown.
        ui.onAllNodesWithText("m05").assertCountEquals(0)
        click("이전 메시지 더 보기")
        waitText("m01")
        ui.onAllNodesWithText("이전 메시지 더 보기").assertCountEquals(0)
        // After loading the older page, m06 appears once, so the page boundary is not duplicated.
        ui.onAllNodesWithText("m06").assertCountEquals(1)
    }

    @Test fun mergeKeepsHeldCopiesInIdOrder() {
        fun m(id: String, text: String) = Message(id, "p", null, text, 0)
        val msgs = mutableStateOf(listOf(m("2", "held"), m("3", "c")))
        // Id 2 arrives again with new text, but the held copy stays, and the result is ordered 1,
        // 2, 3.
        mergeMessages(msgs, listOf(m("1", "a"), m("2", "again")))
        assertEquals(listOf("a", "held", "c"), msgs.value.map { it.text })
    }
}
