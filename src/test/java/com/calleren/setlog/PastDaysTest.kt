/*
 * Tests a room's past-days list. Posts are placed on earlier days by moving the backend clock. The
 * test then checks the list, one finished day's hour grid, and saving that day as a zip in
 * Downloads. It also calls saveDayZip directly to watch its progress callback.
 */
package com.calleren.setlog

import android.graphics.Color
import android.os.Environment
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PastDaysTest : AppTest() {
    /** Moves the backend's clock to this Seoul day and time. */
    private fun at(day: LocalDate, time: String) {
        // The shift is the duration from the real now to the wanted Seoul instant, and the backend
        // adds it to its clock. For example, at(before, "05:30") makes the next post land on
        // `before` at hour 5.
        backend.shift = Duration.between(ZonedDateTime.now(), ZonedDateTime.of(day, LocalTime.parse(time), ZoneId.of("Asia/Seoul")))
    }

    @Test fun listsFinishedDaysOpensOneAndSavesItAsZip() {
        val (peer, roomId) = roomWithPeer()
        launch()
        click("Room A")
        click("지난 하루")
        waitText("지난 하루가 아직 없어요")
        val yesterday = LocalDate.parse(today).minusDays(1)
        val before = yesterday.minusDays(1)
        val files = listOf(png(Color.RED), png(Color.GREEN))
        at(before, "05:30")
        peer.post(roomId, files[0])
        at(before.plusDays(1), "01:30") // still the day before, which ends at 04:00
        myPost(roomId, files[1])
        at(yesterday, "12:00")
        peer.post(roomId, png(Color.BLUE))
        backend.shift = Duration.ZERO
        myPost(roomId) // today's, not finished
        click("오늘")
        click("지난 하루")
        // daysLeft is 8 minus the days since the post's day. Yesterday holds one post and gets 8 -
        // 1 = 7; the day before holds two posts and gets 8 - 2 = 6.
        waitText("1개, 7일 안에 삭제")
        waitText("2개, 6일 안에 삭제")
        // The backend also returns today as an unfinished day, but only the two finished days are
        // listed.
        assertEquals(2, ui.onAllNodesWithText("개, ", substring = true).fetchSemanticsNodes().size)
        click(dayLabel(before.toString()))
        // The first hour of the day that holds a post: 05:00 comes before 01:00.
        waitText("${dayLabel(before.toString())}, 1/2명 올림")
        ui.onNodeWithText("05시").assertIsSelected()
        click("←")
        waitText("2개, 6일 안에 삭제")
        // Days come back newest first, so index 1 is the save button of the day before yesterday.
        ui.onAllNodesWithText("사진 저장")[1].performClick()
        val name = "setlog-$before-$roomId.zip"
        waitToast("${Environment.DIRECTORY_DOWNLOADS}/$name 에 저장했어요")
        val zip = ZipFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name))
        // The zip's entries hold the two uploaded files byte for byte, in the order they were
        // posted.
        assertEquals(files.map { it.toList() }, zip.entries().toList().map { zip.getInputStream(it).readBytes().toList() })
        val steps = mutableListOf<Pair<Int, Int>>()
        // Called directly, saveDayZip reports (i, n) once per file, so two files give (1, 2) and
        // then (2, 2).
        runBlocking { saveDayZip(app, runBlocking { Api.rooms() }[0], before.toString()) { i, n -> steps += i to n } }
        assertEquals(listOf(1 to 2, 2 to 2), steps)
    }
}
