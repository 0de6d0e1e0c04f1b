package com.calleren.setlog

import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing key and a JSON null both give null, where getString alone would throw.
 */
fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * Keyed by error code. A code not listed here has no mapped text.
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
 * Every element must be an object, since getJSONObject throws otherwise. Order is kept.
 */
internal fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }

/**
 * Fields read with get* throw JSONException when absent. memberCount and postedNow fall back to 0.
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
 * Only nickname may be missing or null. The other fields are required.
 */
fun message(o: JSONObject): Message = Message(
    o.getString("id"),
    o.getString("publicId"),
    o.stringOrNull("nickname"),
    o.getString("text"),
    o.getLong("createdAt"),
)
