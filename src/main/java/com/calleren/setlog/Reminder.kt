/*
 * Keeps a chain of one-shot wake-up alarms on Seoul hour boundaries. Each call to schedule clears
 * the pending alarm and arms the next slot from nextAlarm. ReminderReceiver then shows the
 * notification and calls schedule again, so the chain continues.
 */
package com.calleren.setlog

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * 설정한 간격(기본 1시간)마다 새벽 4시를 기준으로 알림을 보낸다.
 *
 * 매번 "다음 HH:00"을 계산해 한 번 울리고 → 알람을 받을 때마다
 * 그 다음 시각으로 다시 건다. 날짜에 얽매이지 않으니 자정을 넘겨도 그대로 간다.
 */
object Reminder {
    /**
     * Action put on the intent that opens MainActivity from the notification.
     */
    const val ACTION_CAPTURE = "com.calleren.setlog.CAPTURE"

    private const val CHANNEL = "capture"

    private fun prefs(context: Context) =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Hours between reminders. Defaults to 1, and 0 makes schedule arm nothing.
     */
    fun interval(context: Context): Int = prefs(context).getInt("interval", 1)

    fun setInterval(context: Context, hours: Int) {
        prefs(context).edit().putInt("interval", hours).apply()
        schedule(context)
    }

    /**
     * Uses the same request code and intent each time, so cancel matches the alarm armed earlier.
     */
    private fun alarm(context: Context): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun schedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java)
        // Cancels before the early return, so a 0 interval or a missing token leaves no pending
        // alarm.
        am.cancel(alarm(context))

        val interval = interval(context)
        if (interval == 0 || Api.token == null) return

        val at = nextAlarm(ZonedDateTime.now(ZoneId.of("Asia/Seoul")), interval)

        am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            at.toInstant().toEpochMilli(),
            alarm(context),
        )
    }

    internal fun nextAlarm(now: ZonedDateTime, interval: Int): ZonedDateTime {
        // 다음 정각(분 0, 초 0부터 1시간 뒤)부터 1시간씩 훑어 '새벽 4를 기준으로
        // 간격이 맞는 첫 HH:00' 을 찾는다. 한 시간 뒤부터이니 자기 자신에 걸리지 않는다.
        var at = now.truncatedTo(ChronoUnit.HOURS).plusHours(1)
        // Example: at 13:20 with interval 3 the scan starts at 14:00. (14-4) mod 3 is 1, 15:00
        // gives 2 and 16:00 gives 0, so it returns 16:00. floorMod maps 01:00's -3 to 0.
        while (Math.floorMod(at.hour - 4, interval) != 0) at = at.plusHours(1)
        return at
    }

    fun show(context: Context) {
        // Below Android 13 no runtime permission is needed. On later versions nothing is shown
        // without POST_NOTIFICATIONS.
        val ready = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        if (!ready) return

        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "촬영 알림", NotificationManager.IMPORTANCE_DEFAULT),
        )

        val open = PendingIntent.getActivity(
            context, 1,
            Intent(context, MainActivity::class.java).setAction(ACTION_CAPTURE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("지금 뭐 해?")
            .setContentText("이번 시간을 10초 안에 남겨 보세요")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()

        // With the fixed id 1, a new reminder replaces an unread one instead of stacking.
        manager.notify(1, notification)
    }
}
