/*
 * Holds fixed Compose content for the past-days screen, each lambda built once and reused on every
 * use: a RowScope label "ZIP 저장" and a LazyItemScope message for when no day has finished yet.
 */
package com.calleren.setlog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPastDaysScreen {
    internal val saveZipLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(1292886895, false, @Composable { _: RowScope -> Text("ZIP 저장") }) as @Composable RowScope.() -> Unit

    /**
     * The message says finished days appear after 4 a.m.; the text only states that cutoff, it
     * does not compute it.
     */
    internal val noFinishedDaysMessage: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(-1157068575, false, @Composable { _: LazyItemScope -> Text("아직 끝난 하루가 없어요. 새벽 4시가 지나면 여기에 보여요.") }) as @Composable LazyItemScope.() -> Unit
}
