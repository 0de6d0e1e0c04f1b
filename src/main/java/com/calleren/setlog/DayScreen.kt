/*
 * Shows one day of a room's posts as a grid with one tile per member for a chosen hour, above a
 * strip of hour tabs that runs from 04 to 03. DayScreen holds the day, hour, members, posts and a
 * version counter. Bumping version on resume, every 30 seconds or when the sheet reports a change
 * reruns the load effect, which also moves the live view to the new hour and day. Each post tile
 * plays its media through MediaView, which fetches a file and hands videos to VideoView and
 * decodes photos to a bitmap. Tiles stop playing while a post sheet is open.
 */
package com.calleren.setlog

import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Hour order of one day that starts at 04:00: index 0 is 4, index 19 is 23, index 20 is 0 and
 * index 23 is 3, matching the 4-hour shift in today().
 */
private val HOURS = (0 until 24).map { (it + 4) % 24 }

/**
 * Hours and dates come from the Asia/Seoul zone whatever the device's own zone is.
 */
private fun seoulNow(): ZonedDateTime = ZonedDateTime.now(ZoneId.of("Asia/Seoul"))

// 새벽 4시 변경 인정: 그날 04:00 이전은 전날이다.
private fun today(): String = seoulNow().minusHours(4).toLocalDate().toString()

/**
 * Korean locale makes the (E) field the short Korean weekday name.
 */
private val dayFormat = DateTimeFormatter.ofPattern("M월 d일 (E)", Locale.KOREAN)

/**
 * Expects an ISO yyyy-MM-dd string, as today() produces; LocalDate.parse throws on any other
 * shape.
 */
fun dayLabel(day: String): String = LocalDate.parse(day).format(dayFormat)

@Composable
fun DayScreen(
    room: Room,
    fixedDay: String?,
    onBack: () -> Unit,
    onCapture: (() -> Unit)?,
) {
    // 흘러간 칸은 잠근다. fixedDay가 있으면 과거 날짜 보기 모드.
    var day by remember { mutableStateOf(fixedDay ?: today()) }
    // Seoul clock hour at first composition; only the load effect updates it, so it can lag the
    // real clock until the next poll or resume.
    var currentHour by remember { mutableIntStateOf(seoulNow().hour) }
    // 오늘은 지금 시에 열려 있고, 지난 날은 새벽 04:00(시작)에 열린다.
    var hour by remember { mutableIntStateOf(if (fixedDay == null) currentHour else 4) }
    var members by remember { mutableStateOf<List<Member>>(emptyList()) }
    var posts by remember { mutableStateOf<List<Post>>(emptyList()) }
    // Only used as an effect key: each increment triggers a full reload.
    var version by remember { mutableIntStateOf(0) }
    // Non-null means a post sheet is open; tiles get playing = false while it is set.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // 앱으로 돌아오면 새로 불러온다.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { version++ }
    // 30초마다 새로 불러온다(폴링).
    LaunchedEffect(Unit) {
        // Runs as long as DayScreen stays composed and is cancelled with it.
        while (true) {
            delay(30_000)
            version++
        }
    }

    // Restarts on a room change or a version bump, cancelling a load still in flight; changing the
    // hour tab does not reload, because posts holds the whole day and is filtered locally.
    LaunchedEffect(room.id, version) {
        if (fixedDay == null) {
            // Live view only. If the clock moves from 13 to 14 while hour 13 is shown, the view
            // jumps to 14; if hour 9 was shown it stays at 9.
            val h = seoulNow().hour
            if (h != currentHour) {
                // 시각이 넘어가면(보고 있던 칸이 방금 닫힌 칸이었다면) 새 시각 칸으로 이동한다.
                if (hour == currentHour) hour = h
                currentHour = h
                // Recomputed on every hour change, so at 04:00 the live view moves to the new day
                // before posts are fetched below.
                day = today()
            }
        }
        try {
            members = Api.members(room.id)
            posts = Api.posts(room.id, day)
            // 열어 둔 글이 목록에서 사라졌으면 시트를 닫은 것으로 본다(칸들이 다시 재생된다).
            if (posts.none { it.id == selectedId }) selectedId = null
            // 과거 날짜: 비었거나 존재하지 않는 칸이면 실제 글이 있는 칸으로 옮긴다.
            if (fixedDay != null && posts.none { it.hour == hour }) {
                // Picks the first hour in HOURS order that has a post. With posts at 2 and 10 it
                // picks 10, since 10 comes before 2 in a day starting at 04. With no posts at all,
                // hour is left as it was.
                hour = HOURS.firstOrNull { h -> posts.any { it.hour == h } } ?: hour
            }
            // 성공하면 에러 표시를 지운다.
            error = null
        } catch (e: ApiException) {
            // The message replaces the header subtitle, while the last loaded members and posts
            // stay on screen.
            error = e.message
        }
    }

    val hourPosts = posts.filter { it.hour == hour }
    // If one author has several posts in the same hour, associateBy keeps the last one, so each
    // author gets at most one tile.
    val byMember = hourPosts.associateBy { it.publicId }

    // 멤버 목록에 없는 글쓴이도 칸에서 빠지지 않도록 임시 칸으로 붙인다.
    val extraMembers = byMember.values
        .filter { post -> members.none { it.publicId == post.publicId } }
        .map { post -> Member(post.publicId, "나간 친구", false) }
    // Members come first in their fetched order, then placeholders in the order their posts
    // appear.
    val cells = members + extraMembers

    Column(Modifier.fillMaxSize()) {
        // Posting authors over tiles, placeholders included. With 3 of 5 members posting, the
        // subtitle reads "…, 3/5명 올림".
        Header(room.name, error ?: "${dayLabel(day)}, ${byMember.size}/${cells.size}명 올림", onBack)

        // 시간 탭: 지금 보는 칸이 보이도록 그 몇 칸 앞부터 보여 준다.
        val state = rememberLazyListState(maxOf(0, HOURS.indexOf(hour) - 3))
        LazyRow(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            state = state,
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Selecting a tab only changes hour; the grid and the capture check recompute from the
            // same posts.
            itemsIndexed(HOURS) { _, h -> HourTab(h, hour, posts) { hour = h } }
        }

        // 타일: 5명 이상이면 한 줄에 둘씩, 아니면 한 줄에 하나씩 둔다.
        // 모든 줄이 한 화면에 들어가도록 weight로 나눈다.
        val perRow = if (cells.size > 4) 2 else 1
        // With 5 cells and two per row there are 3 rows, and the last row's single tile takes the
        // full width because it is the only weighted child.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            cells.chunked(perRow).forEach { rowMembers ->
                Row(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    rowMembers.forEach { member ->
                        // 멤버마다 key로 묶어 칸 상태가 멤버를 따라가게 한다.
                        key(member.publicId) {
                            val post = byMember[member.publicId]
                            val tileModifier = Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(14.dp))
                            if (post != null) {
                                // A new post from the same member gets fresh MediaView state,
                                // meaning a new fetch and a new player, instead of reusing the old
                                // tile's state.
                                key(post.id) {
                                    // Tiles play only while no sheet is open.
                                    PostTile(post, member.nickname, selectedId == null, tileModifier) { selectedId = post.id }
                                }
                            } else {
                                // Ownership is decided by matching nicknames, not ids.
                                val mine = member.nickname == room.nickname
                                // Capture is offered only on today's date at the current hour; a
                                // past day or another hour tab shows a plain empty tile.
                                val canCapture = mine && onCapture != null
                                    && day == today() && hour == currentHour
                                EmptyTile(member.nickname, canCapture, tileModifier) { if (canCapture) onCapture?.invoke() }
                            }
                        }
                    }
                }
            }
        }

        // 바닥 여백
        Box(Modifier.padding(bottom = 8.dp))
    }
    // The sheet shows only while the selected post is still in posts. A change made in the sheet
    // bumps version, and the reload refreshes both the tiles and the sheet.
    selectedId?.let { id ->
        posts.find { it.id == id }?.let { selected ->
            PostSheet(selected, onChanged = { version++ }, onDismiss = { selectedId = null })
        }
    }
}

/** One hour's tab: the hour and how many posts it holds, marked when it is the hour shown. */
@Composable
private fun HourTab(hour: Int, selectedHour: Int, posts: List<Post>, onClick: () -> Unit) {
    val selected = hour == selectedHour
    val scheme = MaterialTheme.colorScheme
    val color = if (selected) scheme.onPrimary else scheme.onSurfaceVariant
    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) scheme.primary else scheme.surfaceVariant)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("%02d시".format(hour), color = color, style = MaterialTheme.typography.labelMedium)
        // Counts the posts of the whole loaded day that fall in this hour.
        Text("${posts.count { it.hour == hour }}", color = color, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Empty slot. When mine is true it gets a primary border, a prompt text and a click handler;
 * otherwise it is not clickable.
 */
@Composable
private fun EmptyTile(nickname: String, mine: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier
            .background(scheme.surfaceVariant)
            .then(if (mine) Modifier.border(1.5.dp, scheme.primary, RoundedCornerShape(14.dp)) else Modifier)
            .clickable(enabled = mine, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (mine) "지금 이 시간을 남겨 보세요" else "$nickname · 아직 없어요",
            Modifier.padding(8.dp),
            color = if (mine) scheme.primary else scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

// 칸 하나 = 그 사람의 글 하나. 탭하면 onClick을 부른다.
@Composable
private fun PostTile(post: Post, nickname: String, playing: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tiles are always muted; sound is passed as false.
        MediaView(post, playing = playing, sound = false, Modifier.fillMaxSize())
        // 칸 전체를 탭 대상으로
        Box(Modifier.fillMaxSize().clickable(onClick = onClick))
        Label(nickname, Modifier.align(Alignment.TopStart))
        // 반응 + 댓글 개수를 작은 배지로
        val badge = post.reactions.joinToString(" ") { it.emoji + it.count } +
            if (post.commentCount > 0) "  댓글 ${post.commentCount}" else ""
        // With one reaction of count 3 and 2 comments, the badge reads "<emoji>3  댓글 2". With no
        // reactions it starts with spaces, which trim removes. A blank badge is not drawn.
        if (badge.isNotBlank()) {
            Label(badge.trim(), Modifier.align(Alignment.BottomStart))
        }
        // 시간 칸 스탬프
        Text(
            "%02d:00".format(post.hour),
            Modifier.align(Alignment.BottomEnd).padding(8.dp)
                .background(Color.Black.copy(alpha = 0.4f))
                .padding(horizontal = 4.dp),
            style = stampStyle,
        )
    }
}

/**
 * Shared white-on-translucent pill used for the nickname and badge overlays.
 */
@Composable
private fun Label(text: String, modifier: Modifier) {
    Text(
        text,
        modifier.padding(8.dp)
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Loads a post's media file and shows a loading text, a retry text, a video or a photo, depending
 * on the result and the post type.
 */
@Composable
fun MediaView(
    post: Post,
    playing: Boolean,
    sound: Boolean,
    modifier: Modifier,
    fit: Boolean = false, // true면 잘리지 않게 Fit, 아니면 Crop
) {
    val context = LocalContext.current.applicationContext
    // Bumped by the retry text; because it is a produceState key, each bump starts a new fetch.
    val retry = remember { mutableIntStateOf(0) }
    // retry가 바뀌면 다시 받는다.
    val result by produceState<Result<File>?>(null, post.id, retry.intValue) {
        // Starts over whenever post.id or retry changes; null means still loading. Only
        // ApiException becomes a failure; any other exception is not caught here.
        value = try {
            Result.success(fetchMedia(context, post))
        } catch (e: ApiException) {
            Result.failure(e)
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val file = result
        when {
            file == null -> Text("불러오는 중", color = Color.White)
            file.isFailure -> Text(
                "다시 불러오기",
                Modifier
                    .clickable { retry.intValue++ }
                    .padding(16.dp),
                color = Color.White,
            )
            post.isVideo -> VideoView(file.getOrThrow(), playing, sound, fit)
            else -> {
                // 사진 디코딩은 IO 스레드에서 한다.
                val bitmap by produceState<Bitmap?>(null, file) {
                    // Keyed on the fetch result, so a new file is decoded again. Until decoding
                    // finishes bitmap is null and nothing is drawn over the black background.
                    value = withContext(Dispatchers.IO) {
                        decodeImage(file.getOrThrow())
                    }
                }
                bitmap?.let {
                    Image(
                        it.asImageBitmap(),
                        contentDescription = "사진",
                        Modifier.fillMaxSize(),
                        contentScale = if (fit) ContentScale.Fit else ContentScale.Crop,
                    )
                }
            }
        }
    }
}

/**
 * Plays one local video file in a loop through an ExoPlayer tied to the file, and pauses it while
 * the app is in the background.
 */
@Composable
private fun VideoView(file: File, playing: Boolean, sound: Boolean, fit: Boolean) {
    val context = LocalContext.current
    // Reset for each new file so that a failed file does not mark the next one.
    var failed by remember(file) { mutableStateOf(false) }
    // 앱이 백그라운드로 가면 재생을 멈추고, 다시 켜지면 이어서 재생한다.
    var resumed by remember { mutableStateOf(true) }
    // These two lifecycle hooks keep resumed in step with the app, which gates playback below.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { resumed = false }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumed = true }
    // A new player is built for each file. Volume is read from sound only at build time.
    val player = remember(file) {
        ExoPlayer.Builder(context)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                repeatMode = Player.REPEAT_MODE_ONE
                volume = if (sound) 1f else 0f
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        failed = true
                    }
                })
                // Prepares the media; playback starts only once playWhenReady is set by the effect
                // below.
                prepare()
            }
    }
    // Releases the player when the view leaves composition or when a new file replaces it.
    DisposableEffect(player) {
        onDispose {
            // 화면에서 사라지면 플레이어를 놓아준다
            player.release()
        }
    }
    // 재생 중이고 앱이 앞에 있을 때만 재생한다.
    LaunchedEffect(player, playing, resumed) {
        // Example: a tile with no sheet open plays while the app is resumed; after ON_PAUSE,
        // resumed becomes false and playback pauses without releasing the player.
        player.playWhenReady = playing && resumed
    }
    if (failed) {
        // Only text is drawn on failure; this view adds no click handler.
        Text("눌러서 재생", color = Color.White)
    } else {
        // A new player forces a new AndroidView, so the factory attaches the new player. onRelease
        // detaches the old player from its PlayerView.
        key(player) {
            AndroidView(
                factory = { ctx ->
                    // player 레이아웃에서 PlayerView를 만든다.
                    (LayoutInflater.from(ctx).inflate(R.layout.player, null) as PlayerView).apply {
                        // fit이면 통째로 보이게, 아니면 꽉 채워 넘치는 부분을 자른다.
                        resizeMode = if (fit) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        this.player = player
                    }
                },
                Modifier.fillMaxSize(),
                onRelease = { it.player = null },
            )
        }
    }
}
