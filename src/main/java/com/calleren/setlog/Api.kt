/*
 * Talks to the app's JSON HTTP server through OkHttp and turns its replies into the app's model
 * objects. request() builds every request and adds the stored bearer token. Most requests then run
 * through call() and execute() on the IO dispatcher, where check() turns error statuses into
 * ApiException with text for the user. The session token lives in SharedPreferences, so init must
 * run before any request. Device sign-in fetches a server challenge and signs it with DeviceKey,
 * and the chat websocket reuses the same header logic on a pinging client.
 */
package com.calleren.setlog

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** A failure with the server's (or the app's) error code and the text to show for it. */
class ApiException(val code: String, message: String) : Exception(message)

/**
 * org.json's isNull is true both for a missing key and for an explicit JSON null, so either case
 * yields null and getString is only reached for a present, non-null value.
 */
fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * Fallback Korean texts shown to the user, keyed by the server's error code; check() uses them
 * only when the error body carries no message of its own.
 */
internal val errorMessages = mapOf(
    "login_required" to "다시 로그인해 주세요",
    "challenge_expired" to "시간이 지났어요. 다시 시도해 주세요",
    "invalid_signature" to "기기 키를 확인하지 못했어요",
    "invalid_recovery_code" to "복구 코드가 맞지 않거나 만료됐어요",
    "device_in_use" to "이 기기는 이미 다른 계정에 등록돼 있어요",
    "device_already_bound" to "이 계정은 다른 기기에 등록돼 있어요",
    "invalid_public_id" to "영문 소문자, 숫자, _ 로 4~20자를 입력해 주세요",
    "public_id_taken" to "이미 사용 중인 ID예요",
    "public_id_changed_recently" to "ID는 30일에 한 번만 바꿀 수 있어요",
    "invalid_room_name" to "방 이름은 1~30자로 입력해 주세요",
    "invalid_nickname" to "닉네임은 1~12자로 입력해 주세요",
    "nickname_taken" to "이 방에서 이미 쓰는 닉네임이에요",
    "invite_not_found" to "초대 코드를 찾지 못했어요",
    "room_not_found" to "방을 찾지 못했어요",
    "post_not_found" to "삭제되었거나 볼 수 없는 게시물이에요",
    "owner_only" to "방장만 할 수 있어요",
    "file_too_large" to "10MB를 넘어 업로드할 수 없어요",
    "video_too_long" to "영상은 10초까지 올릴 수 있어요",
    "video_must_be_h264" to "H.264 영상만 올릴 수 있어요",
    "video_too_large" to "영상 해상도가 FHD를 넘어요",
    "image_too_large" to "사진이 너무 커요",
    "invalid_comment" to "댓글은 300자까지 쓸 수 있어요",
)

/**
 * Applies transform to each element, read as a JSONObject, in index order; an element that is not
 * an object makes getJSONObject throw JSONException.
 */
internal fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }

/**
 * Arguments follow Room's constructor order; memberCount and postedNow fall back to 0 when absent,
 * while a missing key among the others throws JSONException.
 */
internal fun room(o: JSONObject): Room = Room(
    o.getString("id"),
    o.getString("name"),
    o.getString("inviteCode"),
    o.getString("inviteToken"),
    o.getBoolean("isOwner"),
    o.getString("nickname"),
    o.getBoolean("notify"),
    o.optInt("memberCount"),
    o.optInt("postedNow"),
)

/**
 * Only nickname may be absent or null; the other keys are required and a missing one throws
 * JSONException.
 */
fun message(o: JSONObject): Message = Message(
    o.getString("id"),
    o.getString("publicId"),
    o.stringOrNull("nickname"),
    o.getString("text"),
    o.getLong("createdAt"),
)

object Api {
    // The system property "setlog.api" points the app at another server, such as the one in stubs/.
    private val base get() = System.getProperty("setlog.api", "https://setlog-api.example")

    // check() calls this on the IO dispatcher after it clears the token, so a handler that touches
    // the UI has to switch threads itself.
    var onSignedOut: () -> Unit = {}

    private lateinit var context: Context
    // Must run before anything reads token; until then the lateinit context is unset and accessing
    // it throws.
    fun init(appContext: Context) {
        context = appContext
    }

    private val prefs get() = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    // apply() writes to disk in the background, but later reads see the new value at once; setting
    // null removes the key.
    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    // The 60-second write and read timeouts cover every call, file uploads and downloads included.
    internal val client = OkHttpClient.Builder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // 채팅 소켓은 30초마다 ping 으로 죽은 연결을 감지한다.
    private val socketClient = client.newBuilder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    // Reads token on every build, so a request sent after login() or sign-out carries the current
    // session, or no Authorization header when token is null.
    private fun request(path: String): Request.Builder {
        val builder = Request.Builder().url(base + path)
        token?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private fun check(response: Response) {
        if (response.isSuccessful) return
        // A missing or non-JSON body makes runCatching yield null. For example, a 502 with an HTML
        // page ends up with code "" and the generic text that includes the status.
        val body = runCatching { JSONObject(response.body!!.string()) }.getOrNull()
        val error = body?.optString("error") ?: ""
        // An expired session clears the stored token and notifies onSignedOut before the throw, so
        // later requests go out without the stale header.
        if (error == "login_required") {
            token = null
            onSignedOut()
        }
        // Priority is the server's own message, then errorMessages, then a generic text with the
        // HTTP status code.
        val message = body?.stringOrNull("message")
            ?: errorMessages[error] ?: "서버 오류가 났어요 (${response.code})"
        throw ApiException(error, message)
    }

    private suspend fun <T> execute(request: Request, read: (Response) -> T): T =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response once read returns, so read must consume the body inside
                // this block; check runs first, so read only ever sees successful responses.
                client.newCall(request).execute().use { response ->
                    check(response)
                    read(response)
                }
            } catch (e: IOException) {
                // Timeouts and connection failures are IOExceptions and become the "network" code;
                // ApiException and JSONException are not IOExceptions and pass through unchanged.
                throw ApiException("network", "인터넷 연결을 확인해 주세요")
            }
        }

    // Every success body is parsed as a JSON object, so an empty or non-object reply throws
    // JSONException even where the caller discards the result.
    private suspend fun call(method: String, path: String, body: RequestBody? = null): JSONObject =
        execute(request(path).method(method, body).build()) { JSONObject(it.body!!.string()) }

    private fun json(vararg pairs: Pair<String, Any?>): RequestBody {
        val obj = JSONObject()
        // A null value becomes JSONObject.NULL, so the key is sent as an explicit JSON null
        // instead of being dropped; json() with no pairs sends {}.
        pairs.forEach { (k, v) -> obj.put(k, v ?: JSONObject.NULL) }
        return obj.toString().toRequestBody("application/json".toMediaType())
    }

    // 서버가 준 challenge 에 용도를 붙여 기기 키로 서명한다.
    private suspend fun signed(purpose: String, invite: String? = null): RequestBody {
        // The challenge request goes through call(), so it carries whatever token is set at that
        // moment.
        val challenge = call("POST", "/auth/challenge", json()).getString("challenge")
        // Signing runs on Dispatchers.Default; on first use it also generates the key.
        val (publicKey, signature) = withContext(Dispatchers.Default) {
            // The signed text is "setlog-", the purpose, a newline and then the challenge, so
            // login and bind signatures over the same challenge differ.
            DeviceKey.sign("setlog-$purpose\n$challenge")
        }
        return json("publicKey" to publicKey, "challenge" to challenge,
            "signature" to signature, "invite" to invite)
    }

    suspend fun login(invite: String?) {
        // Clearing the token first sends both the challenge and the device request without an old
        // Authorization header; if either fails, the user stays signed out.
        token = null
        token = call("POST", "/auth/device", signed("login", invite)).getString("token")
    }

    // 기기 키가 아직 등록되지 않았으면 서명해서 등록한다.
    suspend fun me(): String? {
        val me = call("GET", "/me")
        // When the server reports no bound key, a "bind" signature is posted before the public ID
        // is returned; otherwise only the GET runs.
        if (!me.getBoolean("deviceBound")) {
            call("POST", "/me/device-key", signed("bind"))
        }
        return me.stringOrNull("publicId")
    }

    // Same request as me() but never binds the device key.
    suspend fun publicId(): String? = call("GET", "/me").stringOrNull("publicId")

    suspend fun setPublicId(id: String) {
        call("PUT", "/me/public-id", json("publicId" to id))
    }

    suspend fun rooms(): List<Room> =
        call("GET", "/rooms").getJSONArray("rooms").map { room(it) }

    suspend fun createRoom(name: String, nickname: String): Room =
        room(call("POST", "/rooms", json("name" to name, "nickname" to nickname)))

    suspend fun joinRoom(code: String, nickname: String): Room =
        room(call("POST", "/rooms/join", json("code" to code, "nickname" to nickname)))

    suspend fun invite(code: String): Pair<String, Int> {
        val body = call("GET", "/invites/$code")
        // Returns the room's name and member count for a code without joining it.
        return body.getString("name") to body.getInt("memberCount")
    }

    suspend fun members(roomId: String): List<Member> =
        call("GET", "/rooms/$roomId/members").getJSONArray("members")
            .map { Member(it.getString("publicId"), it.getString("nickname"), it.getBoolean("isOwner")) }

    suspend fun updateMe(roomId: String, nickname: String? = null, notify: Boolean? = null): Room {
        // Built by hand instead of through json(), so an omitted argument leaves its key out
        // rather than sending null; with both arguments null the body is {}.
        val obj = JSONObject()
        nickname?.let { obj.put("nickname", it) }
        notify?.let { obj.put("notify", it) }
        val body = obj.toString().toRequestBody("application/json".toMediaType())
        return room(call("PATCH", "/rooms/$roomId/me", body))
    }

    suspend fun reissueInvite(roomId: String): Pair<String, String> {
        val body = call("POST", "/rooms/$roomId/invite", json())
        return body.getString("inviteCode") to body.getString("inviteToken")
    }

    // let {} drops the parsed JSON so the function returns Unit; the other calls below whose reply
    // is not needed do the same.
    suspend fun leave(roomId: String) = call("DELETE", "/rooms/$roomId/me").let {}

    suspend fun posts(roomId: String, day: String): List<Post> =
        call("GET", "/rooms/$roomId/posts?day=$day").getJSONArray("posts").map { p ->
            Post(
                id = p.getString("id"),
                hour = p.getInt("hour"),
                type = p.getString("type"),
                publicId = p.getString("publicId"),
                nickname = p.stringOrNull("nickname"),
                mine = p.getBoolean("mine"),
                commentCount = p.getInt("commentCount"),
                reactions = p.getJSONArray("reactions").map {
                    // Each reaction needs emoji, count and mine; a missing key throws
                    // JSONException, as with the post fields above.
                    Reaction(it.getString("emoji"), it.getInt("count"), it.getBoolean("mine"))
                },
            )
        }

    suspend fun days(roomId: String): List<DayInfo> =
        call("GET", "/rooms/$roomId/days").getJSONArray("days").map {
            // daysLeft falls back to 0 when the server omits it; the other three fields are
            // required.
            DayInfo(it.getString("day"), it.getInt("count"),
                it.getBoolean("finished"), it.optInt("daysLeft"))
        }

    suspend fun upload(roomId: String, file: File, type: String) {
        // The file is streamed as the raw body with type as its content type; the JSON reply is
        // parsed and discarded.
        call("PUT", "/rooms/$roomId/posts", file.asRequestBody(type.toMediaType()))
    }

    // 임시 .part 파일로 먼저 내려받은 뒤 대상 파일로 옮겨 놓는다.
    suspend fun download(postId: String, target: File) = execute(
        request("/posts/$postId/file").build(),
    ) { response ->
        val partial = File("${target.path}.${System.nanoTime()}.part")
        // The nanoTime suffix gives concurrent downloads of the same target separate temporary
        // files.
        try {
            partial.outputStream().use { response.body!!.byteStream().copyTo(it) }
            // A failed rename still counts as success when target already exists, for example when
            // another download of the same post finished first.
            if (!partial.renameTo(target) && !target.exists()) throw IOException("저장 실패")
        } finally {
            // After a successful rename the part file is gone and delete does nothing; after a
            // failure it removes the leftover.
            partial.delete()
        }
    }

    suspend fun deletePost(postId: String) = call("DELETE", "/posts/$postId").let {}

    suspend fun comments(postId: String): List<Comment> =
        call("GET", "/posts/$postId/comments").getJSONArray("comments").map {
            Comment(it.getString("id"), it.getString("text"),
                it.stringOrNull("nickname"), it.getBoolean("mine"))
        }

    suspend fun addComment(postId: String, text: String) =
        call("POST", "/posts/$postId/comments", json("text" to text)).let {}

    suspend fun deleteComment(id: String) = call("DELETE", "/comments/$id").let {}

    // on = true sends PUT to add the reaction and false sends DELETE to remove it, both with the
    // emoji in the body.
    suspend fun react(postId: String, emoji: String, on: Boolean) = call(
        if (on) "PUT" else "DELETE", "/posts/$postId/reactions", json("emoji" to emoji)
    ).let {}

    suspend fun messages(roomId: String, before: String? = null): List<Message> {
        // before is appended as a before query parameter; when it is null the query string is
        // empty.
        val query = before?.let { "?before=$it" } ?: ""
        return call("GET", "/rooms/$roomId/messages$query").getJSONArray("messages").map { message(it) }
    }

    // Built through request(), so the websocket handshake carries the bearer token; the socket
    // runs on socketClient and OkHttp reports to listener on its own threads.
    fun chat(roomId: String, listener: WebSocketListener): WebSocket =
        socketClient.newWebSocket(request("/rooms/$roomId/ws").build(), listener)
}

/** The invite link that MainActivity.read takes in, with the room's invite token after it. */
internal const val INVITE_LINK = "https://setlog-api.example/invite/"

/** The code in a typed invite code, recovery code or invite link; null when the text holds none. */
fun parseInvite(text: String): String? {
    val t = text.trim()
    // Text containing "://" must start with INVITE_LINK, and the rest becomes the code; any other
    // link yields null. For example, " ab_12-CD " trims to "ab_12-CD" and passes the pattern.
    val code = if ("://" in t) t.takeIf { it.startsWith(INVITE_LINK) }?.removePrefix(INVITE_LINK) else t
    // The same 4–64 character pattern applies to links and typed codes, so a three-character code
    // or one containing a space returns null.
    return code?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{4,64}")) }
}

/** Recovery codes, which the operator hands out, read XXXX-XXXX-XXXX; invite codes and tokens never do. */
fun isRecoveryCode(code: String): Boolean = code.matches(Regex("[A-Za-z0-9]{4}(-[A-Za-z0-9]{4}){2}"))
