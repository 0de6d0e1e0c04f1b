package com.calleren.setlog

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.calleren.setlog.stubs.KeyStoreStandIn
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun newPhoneSignsUpWithRoomCodeAndChoosesPublicId() {
        val peer = Peer(base, backend.signUpInvite(), "peer_one")
        val code = peer.room("Room A", "피어").getString("inviteCode")
        launch()
        waitText("초대코드 또는 복구 코드")
        click("이 휴대폰으로 시작하기")
        waitText("처음이라면 초대 코드나 복구 코드를 입력해 주세요")
        type("초대코드 또는 복구 코드", code)
        click("이 휴대폰으로 시작하기")
        waitText("표시 ID 정하기")
        type("영문 소문자/숫자/_, 4~20자", "ab")
        ui.onNodeWithText("이렇게 할게요").assertIsNotEnabled()
        type("영문 소문자/숫자/_, 4~20자", "peer_one")
        click("이렇게 할게요")
        waitToast("이미 사용 중인 ID예요")
        type("영문 소문자/숫자/_, 4~20자", "New_Phone!")
        click("이렇게 할게요")
        waitText("@new_phone")
        // The code that signed this phone up is offered as the room to join.
        waitText("'Room A' 방에 참여할까요? 지금 1명이 있어요.")
        launch()
        waitText("@new_phone")
    }

    @Test fun softwareKeyIsRefused() {
        KeyStoreStandIn.software = true
        launch()
        waitText("이 기기는 하드웨어 보안 키를 지원하지 않아요")
    }
}
