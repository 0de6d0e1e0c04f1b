/*
 * Wraps a launcher so callers start a suspend block by invoking the Action directly.
 */
package com.calleren.setlog

class Action internal constructor(
    private val launch: (suspend () -> Unit) -> Unit,
) {
    operator fun invoke(block: suspend () -> Unit): Unit = launch(block)
}
