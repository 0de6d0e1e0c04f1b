/*
 * Holds fixed Compose content for the rooms list, each built once and reused. A LazyItemScope
 * message fills the list when there are no rooms. Two RowScope labels offer joining by invite code
 * or creating a new room.
 */
package com.calleren.setlog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsRoomsScreen {
    /**
     * Only this member adds a modifier: 24dp vertical padding sets the empty-list hint apart from
     * the items around it.
     */
    internal val noRoomsMessage: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(1218380050, false, @Composable { _: LazyItemScope -> Text("아직 방이 없어요. 새로 만들거나 초대 코드로 참여해 보세요.", modifier = Modifier.padding(vertical = 24.dp)) }) as @Composable LazyItemScope.() -> Unit

    /**
     * Both labels share the RowScope receiver type and differ only in their text and key.
     */
    internal val joinByCodeLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(832176520, false, @Composable { _: RowScope -> Text("초대 코드로 참여하기") }) as @Composable RowScope.() -> Unit

    internal val newRoomLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(464833354, false, @Composable { _: RowScope -> Text("새 방 만들기") }) as @Composable RowScope.() -> Unit
}
