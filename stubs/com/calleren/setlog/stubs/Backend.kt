/*
 * STAND-IN for setlog's backend, which can't be had here: a small in-memory replacement of the contract
 * in shared/API.md (HTTP + WebSocket), served by OkHttp's MockWebServer with a Dispatcher. The rules are
 * real and every answer is computed from the state that the calls built; nothing is canned. Its clock
 * can be moved (shift) so that tests can post at other hours and days, and the operator's part is two
 * plain functions (signUpInvite, recoveryCode).
 */
package com.calleren.setlog.stubs

import java.net.InetAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class Backend : Dispatcher() {
    private class Fail(val status: Int, val code: String, message: String? = null) : Exception(message)
    private class Account(val id: String) {
        var publicId: String? = null
        var publicIdSetAt: Instant? = null
        var key: String? = null
    }
    private class Member(val account: Account, var nickname: String, var notify: Boolean = true)
    private class Room(val id: String, val name: String, var inviteCode: String, var inviteToken: String) {
        val members = mutableListOf<Member>() // join order; the first is the owner
        val sockets = mutableListOf<WebSocket>()
        fun member(a: Account) = members.firstOrNull { it.account === a }
    }
    private class Post(val id: String, val room: Room, val author: Account, val day: LocalDate, val hour: Int, val type: String, val bytes: ByteArray) {
        val reactions = linkedMapOf<String, MutableSet<Account>>()
    }
    private class Comment(val id: String, val post: Post, val author: Account, val text: String)
    private class Message(val id: String, val room: Room, val author: Account, val text: String, val createdAt: Long)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private var seq = 0L
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val challenges = mutableMapOf<String, Instant>()
    private val rooms = linkedMapOf<String, Room>()
    private val posts = linkedMapOf<String, Post>()
    private val comments = linkedMapOf<String, Comment>()
    private val messages = mutableListOf<Message>()
    private val signUpInvites = mutableSetOf<String>()
    private val recoveryCodes = mutableMapOf<String, Account>()

    /** How far the server's clock is moved from the real one. */
    @Volatile var shift: Duration = Duration.ZERO

    /** Starts serving on 127.0.0.1 at a free port and gives the base address. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.close()

    /** The operator's first invite, so that a first phone can sign up. */
    @Synchronized fun signUpInvite(): String = code(8).also { signUpInvites += it }

    /** The operator's recovery code for the account with this public ID. */
    @Synchronized fun recoveryCode(publicId: String): String =
        (1..3).joinToString("-") { code(4) }.also { recoveryCodes[it] = accounts.first { a -> a.publicId == publicId } }

    private fun now() = Instant.now().plus(shift)
    private fun seoul() = now().atZone(SEOUL)
    private fun today() = seoul().minusHours(4).toLocalDate()
    private fun daysAgo(day: LocalDate) = ChronoUnit.DAYS.between(day, today())
    private fun id(prefix: String) = "$prefix%012d".format(++seq)
    private fun code(length: Int) = (1..length).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
    private fun token() = ByteArray(18).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        try {
            route(request)
        } catch (e: Fail) {
            val body = JSONObject().put("error", e.code)
            e.message?.let { body.put("message", it) }
            MockResponse(e.status, body = body.toString())
        }
    }

    private fun ok(body: Any = JSONObject()) = MockResponse(200, body = body.toString())

    private fun route(request: RecordedRequest): MockResponse {
        val p = request.url.pathSegments
        fun on(method: String, vararg parts: String) =
            request.method == method && p.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        val body = request.body?.utf8()?.takeIf { it.startsWith("{") }?.let { JSONObject(it) } ?: JSONObject()
        if (on("POST", "auth", "challenge")) return ok(JSONObject().put("challenge", token().also { challenges[it] = now().plusSeconds(300) }))
        if (on("POST", "auth", "device")) return ok(JSONObject().put("token", login(body)))
        val me = request.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] } ?: throw Fail(401, "login_required")
        fun room() = rooms[p[1]]?.takeIf { it.member(me) != null } ?: throw Fail(404, "room_not_found")
        fun post() = posts[p[1]]?.takeIf { it.room.member(me) != null && it.room.id in rooms && daysAgo(it.day) <= 7 } ?: throw Fail(404, "post_not_found")
        return when {
            on("GET", "me") -> ok(JSONObject().put("publicId", me.publicId ?: JSONObject.NULL).put("deviceBound", me.key != null))
            on("POST", "me", "device-key") -> {
                val key = verify(body, "bind")
                if (accounts.any { it !== me && it.key == key }) throw Fail(409, "device_in_use")
                if (me.key != null && me.key != key) throw Fail(409, "device_already_bound")
                me.key = key
                ok()
            }
            on("PUT", "me", "public-id") -> ok(setPublicId(me, body.optString("publicId")))
            on("GET", "rooms") -> ok(JSONObject().put("rooms", JSONArray(rooms.values.filter { it.member(me) != null }.map { roomJson(it, me) })))
            on("POST", "rooms") -> {
                val name = body.optString("name").trim()
                if (name.length !in 1..30) throw Fail(400, "invalid_room_name")
                val room = Room(id("r"), name, code(8), token())
                room.members += Member(me, nickname(room, me, body.optString("nickname")))
                rooms[room.id] = room
                ok(roomJson(room, me))
            }
            on("POST", "rooms", "join") -> {
                val room = byInvite(body.optString("code")) ?: throw Fail(404, "invite_not_found")
                if (room.member(me) == null) room.members += Member(me, nickname(room, me, body.optString("nickname")))
                ok(roomJson(room, me))
            }
            on("GET", "invites", "*") -> {
                val room = byInvite(p[1]) ?: throw Fail(404, "invite_not_found")
                ok(JSONObject().put("name", room.name).put("memberCount", room.members.size))
            }
            on("GET", "rooms", "*", "members") -> ok(JSONObject().put("members", JSONArray(room().members.mapIndexed { i, m ->
                JSONObject().put("publicId", m.account.publicId).put("nickname", m.nickname).put("isOwner", i == 0)
            })))
            on("PATCH", "rooms", "*", "me") -> {
                val room = room()
                val member = room.member(me)!!
                if (body.has("nickname")) member.nickname = nickname(room, me, body.getString("nickname"))
                if (body.has("notify")) member.notify = body.getBoolean("notify")
                ok(roomJson(room, me))
            }
            on("POST", "rooms", "*", "invite") -> {
                val room = room()
                if (room.members.first().account !== me) throw Fail(403, "owner_only")
                room.inviteCode = code(8)
                room.inviteToken = token()
                ok(JSONObject().put("inviteCode", room.inviteCode).put("inviteToken", room.inviteToken))
            }
            on("DELETE", "rooms", "*", "me") -> {
                val room = room()
                room.members.remove(room.member(me))
                if (room.members.isEmpty()) rooms.remove(room.id)
                ok()
            }
            on("PUT", "rooms", "*", "posts") -> {
                val room = room()
                val bytes = request.body?.toByteArray() ?: ByteArray(0)
                if (bytes.size > MAX_FILE) throw Fail(413, "file_too_large")
                val type = request.headers["Content-Type"].orEmpty().substringBefore(';').trim()
                val post = Post(id("p"), room, me, today(), seoul().hour, type, bytes)
                posts[post.id] = post
                ok(JSONObject().put("id", post.id))
            }
            on("GET", "rooms", "*", "posts") -> {
                val room = room()
                val day = LocalDate.parse(request.url.queryParameter("day"))
                ok(JSONObject().put("posts", JSONArray(posts.values.filter { it.room === room && it.day == day && daysAgo(day) <= 7 }.map { postJson(it, me) })))
            }
            on("GET", "rooms", "*", "days") -> {
                val room = room()
                val days = posts.values.filter { it.room === room && daysAgo(it.day) <= 7 }.groupBy { it.day }.toSortedMap(reverseOrder())
                ok(JSONObject().put("days", JSONArray(days.map { (day, list) ->
                    JSONObject().put("day", day.toString()).put("count", list.size).put("finished", day < today()).put("daysLeft", 8 - daysAgo(day))
                })))
            }
            on("GET", "posts", "*", "file") -> post().let { MockResponse.Builder().body(Buffer().write(it.bytes)).setHeader("Content-Type", it.type).build() }
            on("DELETE", "posts", "*") -> {
                val post = post().takeIf { it.author === me } ?: throw Fail(404, "post_not_found")
                posts.remove(post.id)
                comments.values.removeAll { it.post === post }
                ok()
            }
            on("GET", "posts", "*", "comments") -> {
                val post = post()
                ok(JSONObject().put("comments", JSONArray(comments.values.filter { it.post === post }.map {
                    JSONObject().put("id", it.id).put("text", it.text).put("nickname", post.room.member(it.author)?.nickname ?: JSONObject.NULL).put("mine", it.author === me)
                })))
            }
            on("POST", "posts", "*", "comments") -> {
                val post = post()
                val text = body.optString("text").trim()
                if (text.length !in 1..300) throw Fail(400, "invalid_comment")
                Comment(id("c"), post, me, text).also { comments[it.id] = it }
                ok()
            }
            on("DELETE", "comments", "*") -> {
                val comment = comments[p[1]]?.takeIf { it.author === me && it.post.id in posts } ?: throw Fail(404, "comment_not_found")
                comments.remove(comment.id)
                ok()
            }
            on("PUT", "posts", "*", "reactions") -> ok().also { post().reactions.getOrPut(body.getString("emoji")) { mutableSetOf() } += me }
            on("DELETE", "posts", "*", "reactions") -> ok().also { post().reactions[body.getString("emoji")]?.remove(me) }
            on("GET", "rooms", "*", "messages") -> {
                val room = room()
                val before = request.url.queryParameter("before")
                val kept = now().minus(Duration.ofDays(30)).toEpochMilli()
                val page = messages.filter { it.room === room && it.createdAt > kept && (before == null || it.id < before) }.takeLast(PAGE)
                ok(JSONObject().put("messages", JSONArray(page.map { messageJson(it) })))
            }
            on("GET", "rooms", "*", "ws") -> MockResponse.Builder().webSocketUpgrade(chat(room(), me)).build()
            else -> throw Fail(404, "not_found")
        }
    }

    /** Verifies a signed challenge ("setlog-<purpose>\n" + challenge) and gives the public key it was signed with. */
    private fun verify(body: JSONObject, purpose: String): String {
        val challenge = body.optString("challenge")
        val expires = challenges.remove(challenge)
        if (expires == null || expires < now()) throw Fail(400, "challenge_expired")
        val publicKey = body.optString("publicKey")
        val valid = runCatching {
            val decode = Base64.getUrlDecoder()
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode.decode(publicKey)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update("setlog-$purpose\n$challenge".toByteArray())
                verify(decode.decode(body.optString("signature")))
            }
        }.getOrDefault(false)
        if (!valid) throw Fail(400, "invalid_signature")
        return publicKey
    }

    private fun login(body: JSONObject): String {
        val key = verify(body, "login")
        val account = accounts.firstOrNull { it.key == key } ?: run {
            val invite = if (body.isNull("invite")) null else body.getString("invite")
            val recovered = invite?.let { recoveryCodes.remove(it.uppercase()) }
            when {
                invite == null -> throw Fail(403, "invite_required", "처음이라면 초대 코드나 복구 코드를 입력해 주세요")
                recovered != null -> recovered.also { a ->
                    // The account moves to this phone: its old key and old sessions end; the app binds the new key.
                    a.key = null
                    tokens.values.removeAll { it === a }
                }
                byInvite(invite) != null || signUpInvites.remove(invite) -> Account(id("a")).also { it.key = key; accounts += it }
                RECOVERY.matches(invite) -> throw Fail(400, "invalid_recovery_code")
                else -> throw Fail(404, "invite_not_found")
            }
        }
        return token().also { tokens[it] = account }
    }

    private fun setPublicId(me: Account, id: String): JSONObject {
        if (!Regex("[a-z0-9_]{4,20}").matches(id)) throw Fail(400, "invalid_public_id")
        if (id == me.publicId) return JSONObject()
        if (accounts.any { it !== me && it.publicId == id }) throw Fail(409, "public_id_taken")
        val last = me.publicIdSetAt
        if (last != null && last.plus(Duration.ofDays(30)) > now()) throw Fail(400, "public_id_changed_recently")
        me.publicId = id
        me.publicIdSetAt = now()
        return JSONObject()
    }

    private fun nickname(room: Room, me: Account, text: String): String {
        val nickname = text.trim()
        if (nickname.length !in 1..12) throw Fail(400, "invalid_nickname")
        if (room.members.any { it.account !== me && it.nickname == nickname }) throw Fail(409, "nickname_taken")
        return nickname
    }

    private fun byInvite(code: String) = rooms.values.firstOrNull { it.inviteCode.equals(code, ignoreCase = true) || it.inviteToken == code }

    private fun roomJson(room: Room, me: Account): JSONObject {
        val member = room.member(me)!!
        val postedNow = posts.values.filter { it.room === room && it.day == today() && it.hour == seoul().hour && room.member(it.author) != null }
        return JSONObject().put("id", room.id).put("name", room.name).put("inviteCode", room.inviteCode)
            .put("inviteToken", room.inviteToken).put("isOwner", room.members.first() === member)
            .put("nickname", member.nickname).put("notify", member.notify).put("memberCount", room.members.size)
            .put("postedNow", postedNow.map { it.author }.distinct().size)
    }

    private fun postJson(post: Post, me: Account) = JSONObject().put("id", post.id).put("hour", post.hour).put("type", post.type)
        .put("publicId", post.author.publicId).put("nickname", post.room.member(post.author)?.nickname ?: JSONObject.NULL)
        .put("mine", post.author === me).put("commentCount", comments.values.count { it.post === post })
        .put("reactions", JSONArray(post.reactions.filterValues { it.isNotEmpty() }.map { (emoji, who) ->
            JSONObject().put("emoji", emoji).put("count", who.size).put("mine", me in who)
        }))

    private fun messageJson(m: Message) = JSONObject().put("id", m.id).put("publicId", m.author.publicId)
        .put("nickname", m.room.member(m.author)?.nickname ?: JSONObject.NULL).put("text", m.text).put("createdAt", m.createdAt)

    /** One chat socket: what it sends is stored and sent on to every socket of the room, its own included. */
    private fun chat(room: Room, me: Account) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@Backend) { room.sockets += webSocket }
        }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Backend) {
            val said = JSONObject(text).optString("text").trim()
            if (said.isEmpty() || room.member(me) == null) return
            val message = Message(id(""), room, me, said, now().toEpochMilli())
            messages += message
            room.sockets.forEach { it.send(messageJson(message).toString()) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Backend) { room.sockets -= webSocket }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@Backend) { room.sockets -= webSocket }
        }
    }

    companion object {
        val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
        const val PAGE = 50
        const val MAX_FILE = 10 * 1024 * 1024
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val RECOVERY = Regex("[A-Z0-9]{4}(-[A-Z0-9]{4}){2}", RegexOption.IGNORE_CASE)
    }
}
