/*
 * Tests sign-in and account recovery. A new phone signs up with a room's invite code and picks its
 * public ID. A recovery code moves an account to a new key and ends the old sessions. A failed
 * profile load can be retried, a software-only key is refused, and API errors become user texts.
 * It also checks how typed invite and recovery codes are parsed.
 */
package com.calleren.setlog

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.calleren.setlog.stubs.KeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun newPhoneSignsUpWithRoomCodeAndChoosesPublicId() {
        val peer = Peer(base, backend.signUpInvite(), "peer_one")
        val code = peer.room("Room A", "피어").getString("inviteCode")
        val first = launch()
        waitText("초대코드 또는 복구 코드")
        click("이 휴대폰으로 시작하기")
        // Starting with an empty field shows the message the server sends with invite_required.
        waitText("처음이라면 초대 코드나 복구 코드를 입력해 주세요")
        type("초대코드 또는 복구 코드", code)
        click("이 휴대폰으로 시작하기")
        waitText("표시 ID 정하기")
        // "ab" is shorter than 4 characters, so the button stays disabled.
        type("영문 소문자/숫자/_, 4~20자", "ab")
        ui.onNodeWithText("이렇게 할게요").assertIsNotEnabled()
        type("영문 소문자/숫자/_, 4~20자", "peer_one")
        click("이렇게 할게요")
        // peer_one already belongs to the peer's account.
        waitToast("이미 사용 중인 ID예요")
        // This input ends up as the ID new_phone, as the next check shows.
        type("영문 소문자/숫자/_, 4~20자", "New_Phone!")
        click("이렇게 할게요")
        waitText("@new_phone")
        // The code that signed this phone up is offered as the room to join.
        waitText("'Room A' 방에 참여할까요? 지금 1명이 있어요.")
        first.close()
        // A second launch shows the ID without asking for a code.
        launch()
        waitText("@new_phone")
    }

    @Test fun recoveryCodeMovesTheAccountAndSignsTheOldPhoneOut() {
        signedIn("mover")
        val oldToken = Api.token
        KeyStoreStandIn.wipe()
        Api.token = null
        val phone = launch()
        waitText("초대코드 또는 복구 코드")
        // On login with a recovery code, the backend clears the account's old key and drops all of
        // its tokens.
        type("초대코드 또는 복구 코드", backend.recoveryCode("mover"))
        click("이 휴대폰으로 시작하기")
        waitText("@mover")
        phone.close()
        // The new key is bound: signed out, this phone signs in again with no code.
        Api.token = null
        val again = launch()
        until { Api.token != null }
        again.close()
        // The old phone's session has ended: its next call signs it out, back to the login screen.
        Api.token = oldToken
        KeyStoreStandIn.wipe()
        launch()
        waitText("초대코드 또는 복구 코드")
        // The refused call cleared the token.
        assertNull(Api.token)
    }

    @Test fun profileLoadShowsItsErrorAndRetries() {
        signedIn("me_phone")
        System.setProperty("setlog.api", "http://127.0.0.1:1") // nothing listens there
        launch()
        waitText("인터넷 연결을 확인해 주세요")
        System.setProperty("setlog.api", base)
        click("다시 시도하기")
        waitText("@me_phone")
    }

    @Test fun softwareKeyIsRefused() {
        KeyStoreStandIn.software = true
        launch()
        waitText("이 기기는 하드웨어 보안 키를 지원하지 않아요")
    }

    /**
     * Runs the call and casts what it threw to ApiException. A call that succeeds gives null,
     * which fails the cast.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test fun apiFailuresBecomeTexts() {
        // The server's own words first, then the app's text for the code, then a generic line with the status.
        assertEquals("처음이라면 초대 코드나 복구 코드를 입력해 주세요", failure { Api.login(null) }.message)
        signedIn()
        assertEquals("초대 코드를 찾지 못했어요", failure { Api.joinRoom("NOPE2345", "나") }.message)
        // The backend answers 404 with comment_not_found, and the generic line with the status is
        // expected for it.
        assertEquals("서버 오류가 났어요 (404)", failure { Api.deleteComment("c1") }.message)
        var signedOut = false
        Api.onSignedOut = { signedOut = true }
        Api.token = "stale"
        // An unknown token gets 401 login_required, after which the app clears the token and calls
        // onSignedOut.
        assertEquals("login_required", failure { Api.rooms() }.code)
        assertNull(Api.token)
        assertTrue(signedOut)
    }

    @Test fun invitesAndRecoveryCodesAreToldApart() {
        // Surrounding spaces are trimmed from a bare code.
        assertEquals("AB12CD34", parseInvite("  AB12CD34 "))
        assertEquals("tok_en-1", parseInvite("https://setlog-api.example/invite/tok_en-1"))
        // A link counts only with the expected invite prefix, so another host gives null.
        assertNull(parseInvite("https://elsewhere.example/invite/tok_en-1"))
        assertNull(parseInvite(""))
        assertNull(parseInvite("two words"))
        // A recovery code is three groups of four characters joined by dashes. An eight-character
        // invite code is not one.
        assertTrue(isRecoveryCode("ABCD-EFGH-2345"))
        assertFalse(isRecoveryCode("AB12CD34"))
    }
}
