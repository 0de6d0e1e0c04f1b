/*
 * Holds fixed Compose content for the post sheet, each built once and reused. Three take RowScope
 * as receiver and act as button labels for deleting and adding. The fourth has no receiver and
 * shows "댓글 남기기".
 */
package com.calleren.setlog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPostSheet {
    internal val deletePostLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(-1429445929, false, @Composable { _: RowScope -> Text("삭제") }) as @Composable RowScope.() -> Unit

    /**
     * Shows the same "삭제" text as the post label, but it is a separate instance with its own key.
     */
    internal val deleteCommentLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(932920015, false, @Composable { _: RowScope -> Text("삭제") }) as @Composable RowScope.() -> Unit

    /**
     * Unlike the other members, this lambda has no receiver, so it fits a plain composable slot.
     */
    internal val commentPlaceholder: @Composable () -> Unit = composableLambdaInstance(1156313118, false, @Composable { -> Text("댓글 남기기") }) as @Composable () -> Unit

    internal val addCommentLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(1401442247, false, @Composable { _: RowScope -> Text("등록") }) as @Composable RowScope.() -> Unit
}
