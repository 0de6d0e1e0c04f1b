/*
 * Tests the reminder chain: the alarm scheduled at launch, the notification it posts and the
 * screen that notification opens. It also covers an alarm that fires while signed out, the capture
 * shortcut with two rooms, and Reminder.nextAlarm's times. Alarms and notifications are read
 * through Robolectric shadows. Firing an alarm and then idling the main looper runs what the alarm
 * triggers.
 */
package com.calleren.setlog

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class ReminderTest : AppTest() {
    @Test fun alarmPostsTheNotificationWhichOpensTheOnlyRoomsCapture() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        roomWithPeer()
        val rooms = launch()
        waitText("Room A")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val nextHour = ZonedDateTime.now(ZoneId.of("Asia/Seoul")).truncatedTo(ChronoUnit.HOURS).plusHours(1)
        // With the interval left unchanged, the only alarm is due at the next full Seoul hour, so
        // 14:37 gives 15:00.
        assertEquals(nextHour.toInstant().toEpochMilli(), alarms.scheduledAlarms.single().triggerAtTime)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = notifications.allNotifications.single()
        assertEquals("지금 뭐 해?", notification.extras.getString(Notification.EXTRA_TITLE))
        // Firing the alarm scheduled the next one, so exactly one alarm remains.
        assertEquals(1, alarms.scheduledAlarms.size)
        rooms.close()
        // The intent saved in the notification reopens the app. With a single room it goes
        // straight to that room's capture screen.
        launch(shadowOf(notification.contentIntent).savedIntent)
        waitText("지금 남기기")
    }

    @Test fun signedOutAlarmEndsTheChain() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        Reminder.schedule(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // With the token cleared, the fired alarm posts nothing and schedules no next alarm.
        Api.token = null
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test fun captureShortcutStaysOnTheListWithTwoRooms() {
        roomWithPeer()
        runBlocking { Api.createRoom("Room B", "나") }
        // With two rooms the capture action has no single room to open, so the list stays and no
        // capture screen appears.
        launch(android.content.Intent(app, MainActivity::class.java).setAction(Reminder.ACTION_CAPTURE))
        waitText("Room B")
        waitText("Room A")
        ui.onAllNodesWithText("지금 남기기").assertCountEquals(0)
    }

    @Test fun nextAlarmFollowsTheIntervalFrom0400AcrossMidnight() {
        fun next(time: String, interval: Int) =
            Reminder.nextAlarm(ZonedDateTime.parse("2026-12-16T$time+09:00[Asia/Seoul]"), interval).toString()
        // Alarm times run from 04:00 in steps of the interval. From 04:10 with a 1-hour interval,
        // the next is 05:00.
        assertEquals("2026-12-16T05:00+09:00[Asia/Seoul]", next("04:10", 1))
        // With a 3-hour interval the steps are 04, 07, …, 22, 01. At 02:30 the 01:00 step has
        // passed, so the next is 04:00.
        assertEquals("2026-12-16T04:00+09:00[Asia/Seoul]", next("02:30", 3))
        // At 23:20 the 22:00 step has passed, and the next step crosses midnight to 01:00.
        assertEquals("2026-12-17T01:00+09:00[Asia/Seoul]", next("23:20", 3))
        // With 6 hours the steps are 04, 10, 16 and 22. A time exactly on a step gives the
        // following step, so 22:00 gives 04:00 the next day.
        assertEquals("2026-12-17T04:00+09:00[Asia/Seoul]", next("22:00", 6))
    }
}
