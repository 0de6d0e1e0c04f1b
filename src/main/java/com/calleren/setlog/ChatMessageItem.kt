/*
 * Renders one chat message row in a lazy list by looking up the entry at the given index and
 * comparing its sender id with the shared current-user id. Own messages are right-aligned in a
 * primary-coloured bubble, and others are left-aligned in a muted one. A caption above each bubble
 * shows the sender and time, and bubbleContent fills the bubble.
 */
package com.calleren.setlog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant

class ChatMessageItem(
    private val items: List<Message>,
    private val myId: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val m = items[i]
        // Reading myId.value during composition makes the row recompose when the id changes, and
        // while it is null no message with a non-null publicId counts as mine.
        val isMine = m.publicId == myId.value
        val colorScheme = MaterialTheme.colorScheme
        Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
            // 닉네임과 시간을 한 줄로 표시
            Text(
                text = ((m.nickname ?: "나간 친구") + "  " + timeFormat.format(Instant.ofEpochMilli(m.createdAt))),
                style = MaterialTheme.typography.labelSmall,
                color = colorScheme.onSurfaceVariant
            )
            // The 280dp cap makes long text wrap, and the full-width Column's alignment pushes the
            // narrower bubble to one side.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = if (isMine) colorScheme.primary else colorScheme.surfaceVariant,
                contentColor = if (isMine) colorScheme.onPrimary else colorScheme.onSurface,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                modifier = Modifier.widthIn(max = 280.dp)
            ) { bubbleContent(m) }
        }
    }
}

/** What a chat bubble holds: the message text. */
@Composable
fun bubbleContent(m: Message) {
    // The inner padding keeps the text clear of the 16dp rounded corners.
    Text(m.text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
}
