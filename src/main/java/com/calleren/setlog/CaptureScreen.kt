/*
 * A Compose screen that records up to ten seconds of video with CameraX, or takes a photo or video
 * from the gallery, then prepares it and uploads it to the room before closing. The camera grant
 * and lens choice key an effect that binds a preview and one shared VideoCapture to the lifecycle.
 * The record button starts a Recording on the remembered Recorder. That Recording's Finalize event
 * then deletes the file, shows a message, or hands the file to upload. upload runs in the
 * composition's coroutine scope and sets the uploading text, which disables the controls and back.
 * It deletes the temporary files on every outcome.
 */
package com.calleren.setlog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/// 지금 남기기 — 라이브(CameraX) 또는 갤러리에서 10초 제한.
private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

/**
 * Reads the grant fresh on every call, so callers always see the current answer rather than a
 * cached one.
 */
private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

@Composable
fun CaptureScreen(room: Room, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Starts from the current grant and is refreshed only by the permission callback; because it
    // keys the camera effect, a later grant binds the camera without leaving the screen.
    val hasCamera = remember { mutableStateOf(granted(context, Manifest.permission.CAMERA)) }
    // False means the back camera; flipping it disposes and re-runs the binding effect.
    val useFront = remember { mutableStateOf(false) }
    /// 촬영 중에는 렌즈가 따라서 바뀌면 안 돼요.
    val recording = remember { mutableStateOf<Recording?>(null) }
    // Written by every recording event and read by the timer and the bar; it is reset to 0 only
    // when a new recording starts, so the last length stays on screen.
    val recordedMs = remember { mutableLongStateOf(0L) }
    /// 변환·업로드 중 화면.
    val uploading = remember { mutableStateOf<String?>(null) }
    // Shown under the progress bar and cleared whenever a new recording or upload begins.
    val error = remember { mutableStateOf<String?>(null) }

    // The result map is ignored and the camera grant re-read; a refused microphone still lets
    // recording go ahead, just without sound.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasCamera.value = granted(context, Manifest.permission.CAMERA)
    }
    // Runs once on entering the screen and asks for both permissions if either one is missing.
    LaunchedEffect(Unit) {
        if (!PERMISSIONS.all { granted(context, it) }) permLauncher.launch(PERMISSIONS)
    }

    // A null uri means the picker was closed without a choice; any type not starting with video/
    // is passed on as image/png and goes down the photo path.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val mime = context.contentResolver.getType(uri).orEmpty()
        upload(
            scope, uploading, error, context, room, onClose,
            mimeType = if (mime.startsWith("video/")) "video/mp4" else "image/png",
            uri = uri,
        )
    }

    // Recorder로 영상을 찍고 VideoCapture로 묶어 프리뷰에 붙입니다.
    val recorder = remember {
        // FHD is preferred, falling back to lower qualities first, then higher; at the 8,000,000
        // bit/s target, ten seconds is about 80,000,000 bits, roughly 10,000,000 bytes.
        Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.FHD, FallbackStrategy.lowerQualityOrHigherThan(Quality.FHD)))
            .setTargetVideoEncodingBitRate(8_000_000)
            .build()
    }
    // Built once, so the same use case and recorder are rebound when the lens changes.
    val videoCapture = remember { VideoCapture.withOutput(recorder) }
    // Remembered so the Preview's surface provider and the AndroidView below refer to the same
    // view.
    val previewView = remember { PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE } }

    DisposableEffect(hasCamera.value, useFront.value) {
        // Kept so onDispose can unbind; it stays null if the provider hasn't arrived yet.
        var provider: ProcessCameraProvider? = null
        // The listener runs later on the main thread, so this flag stops a stale effect from
        // binding after it was disposed.
        var disposed = false
        if (hasCamera.value) {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                // 이미 정리된 효과라면 카메라를 다시 묶지 않아요.
                if (disposed) return@addListener
                try {
                    // The listener only fires once the future is done, so this get does not block.
                    val cameraProvider = future.get()
                    provider = cameraProvider
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    // Releases whatever the previous lens had bound before binding the new
                    // selector.
                    cameraProvider.unbindAll()
                    // useFront is read when the listener runs; a change in between would have
                    // disposed this effect and set disposed first.
                    cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        if (useFront.value) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
                        preview, videoCapture,
                    )
                } catch (e: Exception) {
                    // No retry happens until the grant or lens key changes again.
                    error.value = "카메라를 열지 못했어요"
                }
            }, ContextCompat.getMainExecutor(context))
        }
        // Marks the effect dead first, then unbinds if binding already happened.
        onDispose {
            disposed = true
            provider?.unbindAll()
        }
    }

    // 화면을 떠나면 찍던 영상은 버려요.
    val discard = remember { booleanArrayOf(false) }
    // Read during composition so the button labels and enabled states follow the recording.
    val current = recording.value
    // On leaving the screen, discard is set before stop, so the later Finalize event deletes the
    // file instead of uploading it.
    DisposableEffect(Unit) {
        discard[0] = false
        onDispose {
            discard[0] = true
            recording.value?.stop()
        }
    }

    // 업로드 중에는 돌아가지 않아요.
    BackHandler { if (uploading.value == null) onClose() }

    Column(Modifier.fillMaxSize()) {
        Header("지금 남기기", "최대 10초, ${room.name}", onBack = onClose.takeIf { uploading.value == null })

        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // With the camera denied, the button asks again for both permissions.
            if (hasCamera.value) {
                // The factory returns the remembered view, the one the Preview was given.
                AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            } else {
                Button(onClick = { permLauncher.launch(PERMISSIONS) }) { Text("카메라 허용하기") }
            }

            // The overlay covers the preview for as long as upload text is set.
            uploading.value?.let {
                Column(
                    Modifier.fillMaxSize().background(Color(0xAA000000)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text(it, color = Color.White, modifier = Modifier.padding(12.dp))
                }
            }

            // 화면 구석의 타이머.
            Text(
                text = "00:%02d".format(recordedMs.longValue / 1000),
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                style = stampStyle,
            )
        }

        // recordedMs over 10,000 gives the fraction, for example 4,500 ms gives 0.45; coerceIn
        // keeps it within 0 to 1.
        LinearProgressIndicator(
            progress = { (recordedMs.longValue / 10_000f).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        )

        error.value?.let {
            Text(it, modifier = Modifier.align(Alignment.CenterHorizontally))
        }

        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while recording or uploading so two media never go up at once.
            TextButton(
                enabled = uploading.value == null && current == null,
                onClick = { pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
            ) { Text("갤러리") }

            // One button both starts and stops; enabled ignores the current recording so it stays
            // tappable to stop.
            Button(
                enabled = uploading.value == null && hasCamera.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE5484D), contentColor = Color.White),
                onClick = {
                    val active = recording.value
                    if (active != null) {
                        // Stopping is asynchronous; recording is cleared only when Finalize
                        // arrives.
                        active.stop()      // 끝냄
                    } else {
                        error.value = null
                        recordedMs.longValue = 0
                        // nanoTime gives each recording its own name in the cache directory.
                        val file = File(context.cacheDir, "record-${System.nanoTime()}.mp4")
                        // 10초에서 레코더가 스스로 멈춰요.
                        val options = FileOutputOptions.Builder(file)
                            .setDurationLimitMillis(10_000)
                            .build()
                        var pending = recorder.prepareRecording(context, options)
                        // Checked at start time; without the grant the video is recorded silently.
                        if (granted(context, Manifest.permission.RECORD_AUDIO)) {
                            @Suppress("MissingPermission")
                            pending = pending.withAudioEnabled()
                        }
                        // Events arrive on the main executor, so these state writes happen on the
                        // main thread.
                        recording.value = pending.start(ContextCompat.getMainExecutor(context)) { event ->
                            recordedMs.longValue = event.recordingStats.recordedDurationNanos / 1_000_000
                            if (event is VideoRecordEvent.Finalize) {
                                recording.value = null
                                // 10초 한도로 스스로 끝난 것(ERROR_DURATION_LIMIT_REACHED)은 오류가 아니에요.
                                val ok = !event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                                // Checked first, so leaving the screen drops even a good
                                // recording.
                                if (discard[0]) {
                                    file.delete()
                                } else if (!ok || recordedMs.longValue < 500) {
                                    file.delete()
                                    error.value = if (ok) "조금 더 길게 찍어 주세요" else "녹화하지 못했어요"
                                } else {
                                    // Passing the file as original lets upload delete the raw
                                    // recording once done.
                                    upload(
                                        scope, uploading, error, context, room, onClose,
                                        mimeType = "video/mp4", uri = Uri.fromFile(file), original = file,
                                    )
                                }
                            }
                        }
                    }
                },
            ) { Text(if (current != null) "끝내기" else "촬영") }

            // Disabled while recording or uploading; flipping re-keys the binding effect.
            TextButton(
                enabled = uploading.value == null && current == null,
                onClick = { useFront.value = !useFront.value },
            ) { Text("전환") }
        }

        Text(
            "갤러리 영상은 처음 10초만, 올리는 파일은 10MB까지예요",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp),
        )
    }
}

/// 고른 미디어를 가공해서 올리고, 끝내면 화면을 닫아요. 임시 파일은 항상 지워요.
private fun upload(
    scope: CoroutineScope,
    uploading: MutableState<String?>,
    error: MutableState<String?>,
    context: Context,
    room: Room,
    onClose: () -> Unit,
    mimeType: String,
    uri: Uri,
    original: File? = null,
) {
    // Set before launching, so the controls disable on the same frame as the request.
    uploading.value = "변환하는 중"
    error.value = null
    // The scope belongs to the composition, so leaving the screen cancels the work.
    scope.launch {
        var prepared: File? = null
        try {
            // Only the exact string video/mp4 takes the video path; everything else is prepared as
            // a photo.
            prepared = if (mimeType == "video/mp4") prepareVideo(context, uri) else preparePhoto(context, uri)
            uploading.value = "올리는 중"
            Api.upload(roomId = room.id, file = prepared, type = mimeType)
            toast(context, "올렸어요")
            // Runs only after a successful upload; on failure the screen stays open with the
            // message so the user can try again.
            onClose()
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of showing up as an error.
            throw e
        } catch (e: Exception) {
            error.value = e.errorText()
        } finally {
            // prepared is still null if preparation threw, and original is null for gallery picks,
            // so the user's own media is never deleted.
            prepared?.delete()
            original?.delete()
            // Clears the overlay and re-enables the controls on every outcome, including after
            // onClose.
            uploading.value = null
        }
    }
}
