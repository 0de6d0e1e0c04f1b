/*
 * Shows one post in a bottom sheet with its author and hour, its media, four fixed emoji reaction
 * chips, its comment list and a comment box. Comments are kept in local state, loaded when the
 * post id changes and reloaded after each comment change. Reactions are read from the passed-in
 * post and never edited locally, so new counts appear only when the caller supplies a fresh post
 * after onChanged. Every server call runs through action, and deleting the post needs a confirm
 * dialog first.
 */
package com.calleren.setlog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ========== 게시물 상세 + 리액션 + 댓글 ==========

private val EMOJI = listOf("❤️", "😂", "👀", "🔥")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PostSheet(post: Post, onChanged: () -> Unit, onDismiss: () -> Unit) {
    // The reaction chips and the send button are enabled only while busy is false.
    val (action, busy) = rememberAction()
    var comments by remember { mutableStateOf(emptyList<Comment>()) }
    var text by remember { mutableStateOf("") }
    var showDelete by remember { mutableStateOf(false) }

    // Keyed on post.id, so opening a different post refetches its comments, while recomposing the
    // same post does not.
    LaunchedEffect(post.id) { action { comments = Api.comments(post.id) } }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 16.dp).imePadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null nickname falls back to a fixed label, and weight(1f) pushes the delete
                // button to the end of the row.
                Text("${post.nickname ?: "나간 친구"}의 ${post.hour}시", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (post.mine) {
                    TextButton(onClick = { showDelete = true }) { Text("삭제") }
                }
            }
            MediaView(post, true, true, Modifier.fillMaxWidth().height(280.dp).background(Color.Black), true)
            // 리액션
            Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (emo in EMOJI) {
                    // A null r means nobody has reacted with this emoji, so the chip shows the
                    // bare emoji instead of emoji plus count. The click sends r?.mine != true: if
                    // my reaction is on it sends false to remove it, otherwise true to add it.
                    val r = post.reactions.firstOrNull { it.emoji == emo }
                    FilterChip(
                        selected = r?.mine == true,
                        onClick = { action { Api.react(post.id, emo, r?.mine != true); onChanged() } },
                        label = { Text(if (r == null) emo else "$emo ${r.count}") },
                        enabled = !busy,
                    )
                }
            }
            // 댓글
            LazyColumn(Modifier.weight(1f, fill = false).fillMaxWidth()) {
                // Keying rows by comment id keeps each row's identity stable when the list is
                // replaced by a reload.
                items(comments, key = { it.id }) { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                            Text(c.nickname ?: "나간 친구", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(c.text)
                        }
                        if (c.mine) {
                            // Only my own comments get a delete button, and the list is refetched
                            // afterwards instead of having the row removed locally.
                            TextButton(onClick = { action { Api.deleteComment(c.id); comments = Api.comments(post.id); onChanged() } }) { Text("삭제") }
                        }
                    }
                }
            }
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Input is cut to 300 characters, so longer pasted text is truncated.
                OutlinedTextField(
                    value = text, onValueChange = { text = it.take(300) },
                    placeholder = { Text("댓글 달기") }, maxLines = 3,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                )
                // The trimmed draft is sent and then cleared before the reload. If addComment
                // throws, the rest of the lambda is skipped, so the draft stays.
                Button(
                    onClick = { action { Api.addComment(post.id, text.trim()); text = ""; comments = Api.comments(post.id); onChanged() } },
                    enabled = !busy && text.isNotBlank(),
                ) { Text("보내기") }
            }
        }
    }

    // On confirm, onChanged runs before onDismiss, so the caller is told about the deletion before
    // the sheet closes.
    if (showDelete) {
        ConfirmDialog(
            title = "게시물 삭제",
            message = "댓글과 반응도 함께 삭제돼요.",
            confirmText = "삭제",
            onDismiss = { showDelete = false },
            onConfirm = { action { Api.deletePost(post.id); onChanged(); onDismiss() } },
        )
    }
}
