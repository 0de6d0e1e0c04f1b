package com.calleren.setlog

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The phone's gallery: hands out files by content Uri, with their type. */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    /**
     * Type depends only on the .mp4 suffix; any other path is reported as a PNG.
     */
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".mp4")) "video/mp4" else "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

class CaptureTest : AppTest() {
    /**
     * Each access writes clip.mp4 again from the 12 s test resource.
     */
    private val clip get() = File(app.cacheDir, "clip.mp4").apply { writeBytes(CaptureTest::class.java.getResourceAsStream("/clip12s.mp4")!!.readBytes()) }

    /** The length that an MP4's movie header gives, in seconds. */
    private fun seconds(mp4: ByteArray): Double {
        // ISO-8859-1 maps each byte to one char, so the index equals the byte offset of the box
        // type. At +4 is the version byte: version 1 puts a 32-bit timescale at +24 and a 64-bit
        // duration at +28, version 0 a timescale at +16 and a 32-bit duration at +20, read
        // big-endian as ByteBuffer does by default. Duration 10000 over timescale 1000 gives 10.0.
        val at = String(mp4, Charsets.ISO_8859_1).indexOf("mvhd")
        val b = ByteBuffer.wrap(mp4)
        return if (mp4[at + 4].toInt() == 1) b.getLong(at + 28).toDouble() / b.getInt(at + 24) else b.getInt(at + 20).toDouble() / b.getInt(at + 16)
    }

    /** Answers the gallery request that the capture screen made with this file. */
    private fun ActivityScenario<MainActivity>.pick(file: File) = onActivity {
        val request = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery${file.path}")))
    }

    private fun uploaded(peer: Peer, roomId: String, index: Int): ByteArray {
        // index follows the order in which the backend lists today's posts; the first upload is 0.
        val post = peer.call("GET", "/rooms/$roomId/posts?day=$today").getJSONArray("posts").getJSONObject(index)
        return peer.send("GET", "/posts/${post.getString("id")}/file", null).second
    }

    @Test fun galleryPhotoAndVideoArePreparedAndUploaded() {
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val (peer, roomId) = roomWithPeer()
        val scenario = launch()
        click("Room A")
        click("記録")
        // The gallery button is used after the screen shows this text about the camera.
        waitText("카메라를 열지 못했어요")
        click("갤러리")
        // Holding the backend keeps the upload waiting while the screen is read.
        synchronized(backend) {
            // 2400 by 1200: preparePhoto scales by 1600 / 2400, giving 1600 by 800, as checked
            // below.
            scenario.pick(File(app.cacheDir, "photo.png").apply { writeBytes(png(Color.MAGENTA, 2400, 1200)) })
            waitText("올리는 중")
            ui.onNodeWithText("갤러리").assertIsNotEnabled()
        }
        waitToast("올렸어요")
        waitFor(hasContentDescription("사진"))
        val photo = uploaded(peer, roomId, 0).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The sampled pixel checks that the colour survives the PNG round trip.
        assertEquals(listOf(1600, 800, Color.MAGENTA), listOf(photo.width, photo.height, photo.getPixel(10, 10)))
        click("記録")
        click("갤러리")
        scenario.pick(clip)
        waitToast("올렸어요")
        // The 12 s clip must come out at most 10 s long.
        assertTrue(seconds(uploaded(peer, roomId, 1)) <= 10.0)
    }

    @Test fun refusedUploadShowsTheServersWordsAndStays() {
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        val (_, roomId) = roomWithPeer()
        val scenario = launch()
        click("Room A")
        click("記録")
        // Leaving the room after the capture screen is open makes the backend refuse the upload.
        runBlocking { Api.leave(roomId) }
        click("갤러리")
        scenario.pick(File(app.cacheDir, "photo.png").apply { writeBytes(png(Color.RED)) })
        waitText("방을 찾지 못했어요")
        waitText("지금 남기기")
    }

    @Test fun prepareVideoKeepsTheFirstTenSeconds() {
        val length = seconds(prepareVideo(app, Uri.fromFile(clip)).readBytes())
        // Samples at or past 10 s are dropped, so the length stays within 10 s; the lower bound
        // allows for the last sample kept ending before 10 s.
        assertTrue("$length s", length in 9.5..10.0)
    }
}
