/*
 * Walks through one room's settings: the member list with its owner mark, a refused and then an
 * accepted nickname, turning notifications off, and reissuing the invite code. It then covers the
 * reminder interval and turning reminders off, and finally leaving the room. UI steps are checked
 * against the backend's answers and the scheduled alarms.
 */
package com.calleren.setlog

import android.app.AlarmManager
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * A dialog's confirming button shares its text with the button that opened it, so the last
     * node with that text is clicked.
     */
    private fun confirm(text: String) = ui.onAllNodesWithText(text).onLast().performClick()

    @Test fun membersNicknameNotifyInviteIntervalAndLeaving() {
        signedIn()
        val room = runBlocking { Api.createRoom("My Room", "나") }
        val peer = Peer(base, room.inviteCode, "peer_one")
        peer.call("POST", "/rooms/join", JSONObject().put("code", room.inviteCode).put("nickname", "피어"))
        myPost(room.id)
        launch()
        click("My Room")
        click("방 설정")
        // The first member to join is the owner and carries the owner mark.
        waitText("나  @me_phone  (방장)")
        waitText("피어  @peer_one")
        click("바꾸기")
        type("이 방에서 쓸 닉네임", "피어")
        confirm("바꾸기")
        // The backend refuses a nickname that another member of the same room already uses.
        waitToast("이 방에서 이미 쓰는 닉네임이에요")
        type("이 방에서 쓸 닉네임", "새이름")
        confirm("바꾸기")
        waitText("내 닉네임: 새이름")
        waitFor(isToggleable() and isEnabled())
        ui.onNode(isToggleable()).performClick()
        // The switch turns off notifications for this room, so the test polls until the backend's
        // room reports notify as false.
        until { runBlocking { !Api.rooms()[0].notify } }
        click("초대 코드 다시 만들기")
        confirm("다시 만들기")
        until { ui.onAllNodesWithText("초대 코드: ${room.inviteCode}").fetchSemanticsNodes().isEmpty() }
        val reissued = runBlocking { Api.rooms()[0] }
        waitText("초대 코드: ${reissued.inviteCode}")
        assertNotEquals(room.inviteCode, reissued.inviteCode)
        // After reissue, the old code no longer finds the room.
        assertEquals("invite_not_found", Peer(base, reissued.inviteCode, "third_one").call("POST", "/rooms/join", JSONObject().put("code", room.inviteCode).put("nickname", "셋")).getString("error"))
        // Only the first member may reissue, so peer gets owner_only.
        assertEquals("owner_only", peer.call("POST", "/rooms/${room.id}/invite", JSONObject()).getString("error"))
        click("3시간")
        // Choosing 3시간 stores interval 3 and replaces the single alarm with the one nextAlarm
        // gives for 3 hours.
        assertEquals(3, Reminder.interval(app))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(Reminder.nextAlarm(ZonedDateTime.now(ZoneId.of("Asia/Seoul")), 3).toInstant().toEpochMilli(), alarms.scheduledAlarms.single().triggerAtTime)
        click("끄기")
        // 끄기 turns reminders off and cancels every scheduled alarm.
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        click("오늘")
        waitText("새이름")
        click("방 설정")
        waitText("피어  @peer_one")
        click("방 나가기")
        confirm("나가기")
        waitText("아직 방이 없어요. 아래 버튼으로 방을 만들거나 초대 코드로 참여하세요.")
        // The user was the last member to leave, so the room is gone from the list.
        assertFalse(runBlocking { Api.rooms() }.any { it.id == room.id })
    }
}
