/*
 * Checks that start-up deletes media cache files older than the cutoff, keeps newer ones and, with
 * no account, opens the login screen.
 */
package com.calleren.setlog

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test fun startClearsStaleMediaAndOpensTheLoginScreen() {
        val media = File(app.cacheDir, "media").apply { mkdirs() }
        // This file is made eight days old.
        val stale = File(media, "old").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 8 * 24 * 3600_000L) }
        val fresh = File(media, "new").apply { writeText("x") }
        launch()
        waitText("이 휴대폰으로 시작하기")
        assertEquals(listOf(false, true), listOf(stale.exists(), fresh.exists()))
    }
}
