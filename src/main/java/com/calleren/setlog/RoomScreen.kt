/*
 * Shows one room as a content area picked by the selected tab, above a bottom bar of tab buttons.
 * Three pieces of remembered state drive it: the tab, a capturing flag that swaps the whole screen
 * for CaptureScreen, and a date picked from the past-days list. Capture can start from the bar's
 * record button, the today view's callback, or an outside request. Finishing capture returns to
 * the today tab with no date.
 */
package com.calleren.setlog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RoomScreen(
    room: Room,
    captureRequested: Boolean,
    onCaptureHandled: () -> Unit,
    onRoomChanged: (Room) -> Unit,
    onClose: () -> Unit,
) {
    var tab by remember { mutableStateOf(Tab.TODAY) }
    var capturing by remember { mutableStateOf(false) }
    var selectedDate by remember { mutableStateOf<String?>(null) }

    // Switch to capture mode when a capture is requested from outside.
    LaunchedEffect(captureRequested) {
        if (captureRequested) {
            capturing = true
            // Acknowledging lets the caller reset the flag; while it stays true the effect's key
            // never changes, so a later request would not relaunch it.
            onCaptureHandled()
        }
    }

    if (capturing) {
        CaptureScreen(room) {
            capturing = false
            selectedDate = null
            tab = Tab.TODAY
        }
        // Returning here hides the tab bar while capturing.
        return
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f)) {
            // A local copy lets the compiler smart-cast the delegated state to non-null in the
            // branch below.
            val date = selectedDate
            when {
                tab == Tab.TODAY -> DayScreen(room, null, onClose) { capturing = true }
                tab == Tab.CHAT -> ChatScreen(room)
                tab == Tab.SETTINGS -> SettingsScreen(room, onRoomChanged, onClose)
                // Reached only for tabs other than the three above, once a date is picked; back
                // then returns to the list instead of leaving the room.
                date != null -> {
                    BackHandler { selectedDate = null }
                    DayScreen(room, date, { selectedDate = null }, null)
                }
                else -> PastDaysScreen(room) { selectedDate = it }
            }
        }
        HorizontalDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tab.entries.forEach { t ->
                if (t == Tab.PAST) {
                    // The record button sits just before the PAST tab's button and keeps its own
                    // width, while each tab button shares the rest through weight(1f).
                    Button(onClick = { capturing = true }) { Text("記録") }
                }
                // Tapping any tab, even the current one, clears the picked date, so tapping the
                // past tab again leaves a day view for the list.
                TextButton(
                    onClick = {
                        tab = t
                        selectedDate = null
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(2.dp),
                ) {
                    // The current tab is shown bold in the stronger text colour.
                    Text(
                        t.label,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (tab == t) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (tab == t) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
