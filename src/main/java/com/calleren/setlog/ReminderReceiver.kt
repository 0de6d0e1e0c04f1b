/*
 * Handles the fired alarm by showing the reminder and arming the next one, since each alarm fires
 * only once. Without a token it does nothing.
 */
package com.calleren.setlog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Api.init(context.applicationContext)
        if (Api.token == null) return

        Reminder.show(context)
        Reminder.schedule(context)
    }
}
