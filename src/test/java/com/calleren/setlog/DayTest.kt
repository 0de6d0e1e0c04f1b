package com.calleren.setlog

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test

class DayTest : AppTest() {
    /**
     * This is a getter, so each use reads the clock again. The expected labels use Seoul wall time
     * because the backend stamps each post with the Seoul hour.
     */
    private val seoul get() = ZonedDateTime.now(ZoneId.of("Asia/Seoul"))

    @Test fun hourGridShowsTilesAndSwitchesHours() {
        val (peer, roomId) = roomWithPeer()
        val code = peer.call("GET", "/rooms").getJSONArray("rooms").getJSONObject(0).getString("inviteCode")
        val left = Peer(base, code, "left_one").apply { call("POST", "/rooms/join", JSONObject().put("code", code).put("nickname", "떠남")) }
        Peer(base, code, "quiet_one").call("POST", "/rooms/join", JSONObject().put("code", code).put("nickname", "조용"))
        peer.post(roomId, png(Color.RED))
        left.post(roomId, png(Color.GREEN))
        left.call("DELETE", "/rooms/$roomId/me")
        // Another hour of the same day (the day starts at 04:00, so from 04:xx go forward).
        val other = if (seoul.hour == 4) 1L else -1L
        // The backend adds this shift to its clock, so the yellow post is filed one hour off. At
        // 10:15 it goes to hour 09; at 04:20 it goes to hour 05. The shift has to be reset before
        // the app starts calling.
        backend.shift = Duration.ofHours(other)
        peer.post(roomId, png(Color.YELLOW))
        backend.shift = Duration.ZERO
        launch()
        click("Room A")
        // The day in the header is Seoul time minus four hours, as the backend computes it.
        // Between 00:00 and 03:59 it therefore names the previous calendar date.
        waitText("${dayLabel(seoul.minusHours(4).toLocalDate().toString())}, 2/4명 올림")
        waitText("피어")
        // left_one's post still comes back from the backend, but with a null nickname because its
        // author is no longer a member. The tile is expected under this label instead of the
        // nickname.
        waitText("나간 친구")
        // quiet_one joined but never posted, so it is listed with the not-yet text.
        waitText("조용 · 아직 없어요")
        waitText("%02d:00".format(seoul.hour))
        val otherHour = "%02d".format(seoul.plusHours(other).hour)
        click("${otherHour}시")
        ui.onNodeWithText("${otherHour}시").assertIsSelected()
        waitText("$otherHour:00")
        // The other hour holds only peer's yellow post, so the label for the member who left is
        // gone.
        ui.onAllNodesWithText("나간 친구").assertCountEquals(0)
        click("%02d시".format(seoul.hour))
        waitText("지금 이 시간을 남겨 보세요")
        // A refresh that fails shows its error in the header.
        System.setProperty("setlog.api", "http://127.0.0.1:1")
        // Moving the Compose clock 30 s on starts the periodic refresh, and that request now
        // fails.
        ui.mainClock.advanceTimeBy(30_000)
        waitText("인터넷 연결을 확인해 주세요")
        // The capture prompt still opens while the header shows the error.
        click("지금 이 시간을 남겨 보세요")
        waitText("지금 남기기")
    }

    @Test fun postSheetReactsCommentsAndDeletesOwnPost() {
        val (peer, roomId) = roomWithPeer()
        peer.post(roomId, png(Color.RED))
        myPost(roomId)
        launch()
        click("Room A")
        click("나")
        waitText("나의 ${seoul.hour}시")
        click("삭제")
        waitText("게시물 삭제")
        // With the dialog open, two nodes read 삭제. The last one is taken as the dialog's
        // confirming button.
        ui.onAllNodesWithText("삭제").onLast().performClick()
        waitText("지금 이 시간을 남겨 보세요")
        click("피어")
        waitText("피어의 ${seoul.hour}시")
        waitFor(hasContentDescription("사진"))
        click("❤️")
        waitText("❤️ 1")
        // Tapping the reaction again removes it. The backend drops emoji with no reactors left, so
        // the "❤️ 1" label disappears.
        click("❤️ 1")
        until { ui.onAllNodesWithText("❤️ 1").fetchSemanticsNodes().isEmpty() }
        type("댓글 달기", "좋아요")
        click("보내기")
        waitText("좋아요")
        // The backend deletes a comment only for its author, so this removes the comment just
        // sent.
        click("삭제")
        until { ui.onAllNodesWithText("좋아요").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun mediaRetriesAFailedDownloadAndBuildsTheVideoPlayer() {
        val (peer, roomId) = roomWithPeer()
        peer.post(roomId, png(Color.RED))
        // A file where the media cache's folder belongs makes the download fail.
        val blocker = File(app.cacheDir, "media").apply { writeText("") }
        val scenario = launch()
        click("Room A")
        // The failed download leaves a retry label on the tile.
        waitText("다시 불러오기")
        // With the blocking file gone, the next download can create the media folder.
        blocker.delete()
        // A tap on the tile opens its sheet, whose view loads it again.
        click("다시 불러오기")
        waitFor(hasContentDescription("사진"))
        ui.onNodeWithContentDescription("Close sheet").performClick()
        // My video shows on the next refresh, 30 s on.
        myPost(roomId, javaClass.getResourceAsStream("/clip12s.mp4")!!.readBytes(), "video/mp4")
        ui.mainClock.advanceTimeBy(30_000)
        // The video player is an Android View, not a Compose node, so it is found by walking the
        // activity's view tree.
        until { scenario.player() != null }
    }

    /**
     * Searches the decor view depth-first and returns the first PlayerView, or null if there is
     * none. onActivity runs its block on the main thread before returning, so `found` is set by
     * the time it is read.
     */
    private fun ActivityScenario<MainActivity>.player(): PlayerView? {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var found: PlayerView? = null
        onActivity { found = find(it.window.decorView) }
        return found
    }
}
