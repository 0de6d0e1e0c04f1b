package com.calleren.setlog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.Mp4OrientationData
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val KEEP_MILLIS = 7 * 24 * 60 * 60 * 1000L
private const val MAX_PHOTO_SIDE = 1600
private const val MAX_VIDEO_US = 10_000_000L

private fun mediaDir(context: Context) = File(context.cacheDir, "media").apply { mkdirs() }

/** A post's file, downloaded into the cache on the first look and taken from there after. */
suspend fun fetchMedia(context: Context, post: Post): File {
    val file = File(mediaDir(context), post.id)
    if (!file.exists()) Api.download(post.id, file)
    return file
}

fun decodeImage(file: File): Bitmap? = BitmapFactory.decodeFile(file.path)

/** Drops cached media older than the 7 days a post is kept. */
fun trimCache(context: Context) {
    val cutoff = System.currentTimeMillis() - KEEP_MILLIS
    mediaDir(context).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
}

/** The picked image as a PNG in the cache, its longer side scaled down to MAX_PHOTO_SIDE, which keeps it under 10 MB. */
fun preparePhoto(context: Context, uri: Uri): File {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw ApiException("image", "사진을 읽지 못했어요")
    val scale = minOf(1f, MAX_PHOTO_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    } else bitmap
    val file = File(context.cacheDir, "photo-${System.nanoTime()}.png")
    file.outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/**
 * The first 10 s of the picked video as a new MP4 in the cache: the samples are copied as they are, with
 * no re-encoding. Media3's extractor and muxer are plain Java, so this runs the same on every phone.
 */
fun prepareVideo(context: Context, uri: Uri): File {
    val file = File(context.cacheDir, "video-${System.nanoTime()}.mp4")
    val muxer = Mp4Muxer.Builder(file.outputStream()).build()
    val tracks = mutableListOf<SampleCopy>()
    var done = false
    val extractor = Mp4Extractor()
    extractor.init(object : ExtractorOutput {
        override fun track(id: Int, type: Int) = SampleCopy { timeUs, sample, flags ->
            if (timeUs >= MAX_VIDEO_US) {
                done = true
            } else {
                // Every track has its format once the movie header is read, before the first sample.
                if (tracks.any { it.id < 0 }) tracks.forEach { it.id = muxer.addTrack(it.format!!) }
                muxer.writeSampleData(this.id, sample, BufferInfo(timeUs, sample.remaining(), flags))
            }
        }.also { tracks += it }
        override fun endTracks() {}
        override fun seekMap(seekMap: SeekMap) {}
    })
    val source = DefaultDataSource(context, false)
    val position = PositionHolder()
    try {
        var at = 0L
        while (!done) {
            // The extractor asks to seek when the movie header lies after the samples: open again there.
            val length = source.open(DataSpec.Builder().setUri(uri).setPosition(at).build())
            val input = DefaultExtractorInput(source, at, if (length == C.LENGTH_UNSET.toLong()) length else at + length)
            var result = Extractor.RESULT_CONTINUE
            while (!done && result == Extractor.RESULT_CONTINUE) result = extractor.read(input, position)
            source.close()
            if (result == Extractor.RESULT_END_OF_INPUT) break
            at = position.position
        }
        tracks.firstOrNull { it.format?.rotationDegrees != 0 }?.let { muxer.addMetadataEntry(Mp4OrientationData(it.format!!.rotationDegrees)) }
        muxer.close()
    } catch (e: Exception) {
        source.close()
        runCatching { muxer.close() }
        file.delete()
        throw e
    }
    return file
}

/** Gathers one track's sample bytes and hands each whole sample on with its time and flags. */
private class SampleCopy(val write: SampleCopy.(Long, ByteBuffer, Int) -> Unit) : TrackOutput {
    var format: Format? = null
    var id = -1
    private val pending = ByteArrayOutputStream()

    override fun format(format: Format) {
        this.format = format
    }

    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
        val bytes = ByteArray(length)
        val read = input.read(bytes, 0, length)
        if (read == C.RESULT_END_OF_INPUT) return if (allowEndOfInput) read else throw EOFException()
        pending.write(bytes, 0, read)
        return read
    }

    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
        val bytes = ByteArray(length)
        data.readBytes(bytes, 0, length)
        pending.write(bytes)
    }

    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
        // The sample ends offset bytes before the end of what has arrived; those bytes belong to the next one.
        val all = pending.toByteArray()
        val end = all.size - offset
        pending.reset()
        pending.write(all, end, offset)
        write(timeUs, ByteBuffer.wrap(all, end - size, size), flags)
    }
}

/**
 * Saves a day's posts as one ZIP in the phone's Downloads, reporting progress(current, total) as each post
 * is fetched, and returns where it went. Each entry's name tells its hour, author and type.
 */
suspend fun saveDayZip(context: Context, room: Room, day: String, progress: (Int, Int) -> Unit): String {
    val posts = Api.posts(room.id, day)
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val zip = File(dir, "setlog-$day-${room.id}.zip")
    withContext(Dispatchers.IO) { dir.mkdirs(); ZipOutputStream(zip.outputStream()) }.use { out ->
        posts.forEachIndexed { i, post ->
            progress(i + 1, posts.size)
            val file = fetchMedia(context, post)
            val name = "%02d-%02d시-%s-%s".format(i + 1, post.hour, post.nickname ?: post.publicId, if (post.isVideo) "영상.mp4" else "사진.png")
            withContext(Dispatchers.IO) {
                out.putNextEntry(ZipEntry(name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
    return "${Environment.DIRECTORY_DOWNLOADS}/${zip.name}"
}
