package com.calleren.setlog

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calleren.setlog.stubs.Backend
import com.calleren.setlog.stubs.KeyStoreStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Each test gets a fresh backend replacement and a phone with an empty key store; the app is driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    val backend = Backend()
    lateinit var base: String
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun startBackend() {
        base = backend.start()
        System.setProperty("setlog.api", base)
        KeyStoreStandIn.install()
        KeyStoreStandIn.wipe()
        KeyStoreStandIn.software = false
        Api.init(app)
        // Robolectric's native graphics sets up its JNI class references on first use, which aborts the
        // JVM when that first use is a decode on a coroutine worker thread: do it here, on the main one.
        BitmapFactory.decodeFile(File(app.cacheDir, "first.png").apply { writeBytes(png(Color.RED)) }.path)
    }

    @After fun stopBackend() = backend.stop()

    fun link(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse(INVITE_LINK + token)).setClass(app, MainActivity::class.java)

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> = ActivityScenario.launch(intent)

    /** Waits for the check to hold, running what was posted to the main looper meanwhile (toasts, say); prints the screen when it doesn't. */
    fun until(check: () -> Boolean) = try {
        ui.waitUntil(10_000) { ShadowLooper.idleMainLooper(); check() }
    } catch (e: ComposeTimeoutException) {
        println(ui.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw e
    }

    fun waitFor(matcher: SemanticsMatcher) = until { ui.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun waitText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    fun waitToast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }.also { ShadowToast.reset() }

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        ui.onAllNodesWithText(text, substring)[0].performClick()
    }

    fun type(label: String, text: String) = ui.onNodeWithText(label).performTextReplacement(text)

    /** This phone signed up (through Api, as LoginScreen and LoadingMe do) with the given public ID. */
    fun signedIn(publicId: String = "me_phone", invite: String = backend.signUpInvite()) = runBlocking {
        Api.login(invite)
        Api.me()
        Api.setPublicId(publicId)
    }

    /** A room "Room A" that a peer ("피어") owns and this phone ("나") has joined; gives the peer and the room's id. */
    fun roomWithPeer(): Pair<Peer, String> {
        val peer = Peer(base, backend.signUpInvite(), "peer_one")
        val room = peer.room("Room A", "피어")
        signedIn()
        runBlocking { Api.joinRoom(room.getString("inviteCode"), "나") }
        return peer to room.getString("id")
    }

    /** This phone's own post, through Api as the capture screen makes it. */
    fun myPost(roomId: String, bytes: ByteArray = png(Color.BLUE), type: String = "image/png") = runBlocking {
        Api.upload(roomId, File(app.cacheDir, "upload").apply { writeBytes(bytes) }, type)
    }

    val today: String get() = ZonedDateTime.now(ZoneId.of("Asia/Seoul")).minusHours(4).toLocalDate().toString()

    fun png(color: Int, width: Int = 40, height: Int = 30): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}

/** Another phone: signs up through the replacement's own routes with its own key, then calls them with its token. */
class Peer(private val base: String, invite: String, publicId: String) {
    private val http = OkHttpClient()
    var token = ""

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val challenge = call("POST", "/auth/challenge", JSONObject()).getString("challenge")
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update("setlog-login\n$challenge".toByteArray())
            sign()
        }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        token = call("POST", "/auth/device", JSONObject().put("publicKey", b64.encodeToString(keys.public.encoded))
            .put("challenge", challenge).put("signature", b64.encodeToString(signature)).put("invite", invite)).getString("token")
        call("PUT", "/me/public-id", JSONObject().put("publicId", publicId))
    }

    fun request(path: String) = Request.Builder().url(base + path).apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }

    fun send(method: String, path: String, bytes: ByteArray?, type: String = "application/json") =
        http.newCall(request(path).method(method, bytes?.toRequestBody(type.toMediaType())).build()).execute().use { it.code to it.body.bytes() }

    fun call(method: String, path: String, body: JSONObject? = null) =
        JSONObject(String(send(method, path, body?.toString()?.toByteArray()).second))

    fun post(roomId: String, bytes: ByteArray, type: String = "image/png") = send("PUT", "/rooms/$roomId/posts", bytes, type)

    /** Creates a room with this peer as owner and gives its JSON. */
    fun room(name: String, nickname: String) = call("POST", "/rooms", JSONObject().put("name", name).put("nickname", nickname))
}
