/*
 * Holds one Compose label, "찍기", with RowScope as its receiver, built once so the room screen
 * reuses it instead of creating it anew.
 */
package com.calleren.setlog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsRoomScreen {
    internal val captureLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(-432903744, false, @Composable { _: RowScope -> Text("찍기") }) as @Composable RowScope.() -> Unit
}
