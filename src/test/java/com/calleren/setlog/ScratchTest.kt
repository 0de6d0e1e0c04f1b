package com.calleren.setlog

import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import org.junit.Test

class ScratchTest : AppTest() {
    @Test fun decodeOnThread() {
        val f = File(app.cacheDir, "x.png").apply { writeBytes(png(Color.RED)) }
        val g = File(app.cacheDir, "y.png").apply { writeBytes(png(Color.RED)) }
        val ts = (1..4).map { i -> Thread { println("thread decode $i " + BitmapFactory.decodeFile((if (i % 2 == 0) f else g).path)) } }
        ts.forEach { it.start() }; ts.forEach { it.join() }
    }
}
