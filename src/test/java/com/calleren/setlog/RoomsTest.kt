/*
 * UI tests of the room list. They cover creating a room, joining by code or link, and refusing bad
 * input. They also cover an invite link opened from outside the app, both when signed in and when
 * signed out.
 */
package com.calleren.setlog

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Test

class RoomsTest : AppTest() {
    @Test fun createsARoomAndListsIt() {
        signedIn()
        launch()
        waitText("아직 방이 없어요. 아래 버튼으로 방을 만들거나 초대 코드로 참여하세요.")
        click("+ 새 방 만들기")
        type("이 방에서 쓸 닉네임", "나")
        click("만들기")
        // No room name has been typed yet, so creating is refused with the 1~30 message.
        waitToast("방 이름은 1~30자로 입력해 주세요")
        type("방 이름", "Room A")
        click("만들기")
        waitText("오늘")
        click("←")
        waitText("Room A")
        // The new room has one member, and nobody has posted in the current hour.
        waitText("1명, 이번 시간에 0명이 올렸어요")
    }

    @Test fun joinsByCodeOrLinkAndRefusesOthers() {
        val peer = Peer(base, backend.signUpInvite(), "peer_one")
        val first = peer.room("Peer Room", "피어")
        val second = peer.room("Second Room", "피어")
        signedIn()
        launch()
        click("초대받았어요")
        type("이 방에서 쓸 닉네임", "나")
        // An empty field and a recovery code are both refused as not being invites.
        for (code in listOf("", backend.recoveryCode("peer_one"))) {
            type("초대 코드 또는 링크", code)
            click("참여하기")
            waitToast("초대 코드나 링크를 확인해 주세요")
        }
        // A well-formed code that no room holds gives the not-found toast instead.
        type("초대 코드 또는 링크", "ZZZZ9999")
        click("참여하기")
        waitToast("초대 코드를 찾지 못했어요")
        type("초대 코드 또는 링크", first.getString("inviteCode"))
        click("참여하기")
        waitText("Peer Room")
        click("←")
        click("초대받았어요")
        // A link made of INVITE_LINK followed by the room's token is accepted just like the bare
        // code.
        type("초대 코드 또는 링크", INVITE_LINK + second.getString("inviteToken"))
        type("이 방에서 쓸 닉네임", "나")
        click("참여하기")
        waitText("Second Room")
        waitText("오늘")
    }

    @Test fun inviteLinkFromOutsideShowsThePreviewAndJoins() {
        val room = Peer(base, backend.signUpInvite(), "peer_one").room("Peer Room", "피어")
        signedIn()
        val unknown = launch(link("unknown_link"))
        waitToast("초대 코드를 찾지 못했어요")
        // An unknown token gives the toast and no join preview.
        ui.onAllNodesWithText("방에 참여할까요", substring = true).assertCountEquals(0)
        unknown.close()
        launch(link(room.getString("inviteToken")))
        // The preview shows the name and member count that the invites endpoint returns for the
        // token.
        waitText("'Peer Room' 방에 참여할까요? 지금 1명이 있어요.")
        type("이 방에서 쓸 닉네임", "나")
        click("참여하기")
        waitText("오늘")
        waitText("Peer Room")
    }

    @Test fun signedOutPhoneSignsUpWithTheLinksInvite() {
        val room = Peer(base, backend.signUpInvite(), "peer_one").room("Peer Room", "피어")
        // Holding the backend keeps the automatic try waiting while the login screen is read.
        synchronized(backend) {
            launch(link(room.getString("inviteToken")))
            waitText("초대 링크를 확인했어요")
        }
        waitText("표시 ID 정하기")
    }
}
