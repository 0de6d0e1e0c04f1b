/*
 * Shows a room's finished days as a list of cards. A keyed effect loads the days from Api, tapping
 * a card passes its day string to onOpen, and each card's button saves that day as a zip through
 * saveDayZip. The header subtitle doubles as a progress line, set while a save reports progress
 * and cleared afterwards. The busy flag from rememberAction disables every save button while it is
 * true.
 */
package com.calleren.setlog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PastDaysScreen(room: Room, onOpen: (String) -> Unit) {
    // The application context is captured so the save and toast calls in the click handler do not
    // hold the screen's own context.
    val context = LocalContext.current.applicationContext
    val (action, busy) = rememberAction()
    // Null means not loaded yet, while an empty list means loaded with no finished days; the cases
    // below tell the two apart.
    var days by remember { mutableStateOf<List<DayInfo>?>(null) }
    var progress by remember { mutableStateOf<String?>(null) }

    // Keyed on room.id so switching rooms reloads the list, and only days with finished set are
    // kept.
    LaunchedEffect(room.id) {
        action {
            days = Api.days(room.id).filter { it.finished }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // While a save reports progress, that text replaces the retention note; for example, cur 3
        // of total 10 shows "받는 중 3/10".
        Header("지난 하루", progress ?: "하루가 끝나고 7일 동안 보관해요")
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Day strings serve as item keys, so two entries with the same day would make the lazy
            // list throw.
            items(days ?: emptyList(), key = { it.day }) { d ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onOpen(d.day) }
                ) {
                    Row(
                        Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(dayLabel(d.day), fontWeight = FontWeight.Bold)
                            Text(
                                "${d.count}개, ${d.daysLeft}일 안에 삭제",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Button(
                            onClick = {
                                action {
                                    try {
                                        val path = saveDayZip(context, room, d.day) { cur, total ->
                                            progress = "받는 중 $cur/$total"
                                        }
                                        toast(context, "$path 에 저장했어요")
                                    } finally {
                                        progress = null
                                    }
                                }
                            },
                            enabled = !busy
                        ) { Text("사진 저장") }
                    }
                }
            }
            // 끝난 하루가 하나도 없을 때 안내
            if (days?.isEmpty() == true) {
                // This message appears only after loading, since a null list fails the isEmpty
                // check.
                item { StateMessage("지난 하루가 아직 없어요") }
            }
        }
    }
}
