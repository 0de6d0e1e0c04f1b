/*
 * Compose screens for signing in, loading the account and choosing a public ID, all laid out
 * through CenterColumn. LoginScreen makes one silent login attempt with the link invite when it
 * first appears, and reveals a code field when the backend asks for an invite or rejects a
 * recovery code. LoadingMe asks the backend for the public ID and lets the user restart the
 * request after an error. PublicIdScreen limits typing to the allowed characters and submits the
 * chosen ID. The busy value from rememberAction disables the action buttons on both screens that
 * use it.
 */
package com.calleren.setlog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

/** 가운데 정렬한 단순 열. */
@Composable
private fun CenterColumn(content: @Composable () -> Unit) {
    // spacedBy with CenterVertically keeps 14dp gaps between children and centers the whole group
    // vertically inside the padded screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * 온보딩 + "이 휴대폰으로 시작하기" + 복구 코드 확인.
 */
@Composable
fun LoginScreen(linkInvite: String?, onSignedIn: (publicId: String?) -> Unit) {
    val (run, busy) = rememberAction()
    var error by remember { mutableStateOf<String?>(null) }
    var needInvite by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }

    // withManual is false only for the automatic attempt on entry, which keeps an invite_required
    // reply from showing as an error.
    fun attempt(withManual: Boolean) {
        error = null
        run {
            // 수동 입력("초대코드 또는 복구 코드") — URL 값보다 우선
            val manual = parseInvite(typed)
            try {
                // A code parsed from the field wins; if parseInvite yields null, the link invite
                // is used, and if that is also null, login gets null.
                Api.login(manual ?: linkInvite)
                // 수동 입력이 없거나 복구 코드면 publicId 없이 넘긴다
                val publicId = if (manual == null || isRecoveryCode(manual)) null else manual
                onSignedIn(publicId)
            } catch (e: ApiException) {
                // Both codes open the field, and nothing here sets needInvite back to false, so
                // the field stays visible for later attempts.
                if (e.code == "invite_required" || e.code == "invalid_recovery_code") {
                    needInvite = true
                }
                // 조용한 자동 시도에서의 invite_required는 오류로 취급하지 않고 입력칸만 연다
                if (withManual || e.code != "invite_required") error = e.message
            }
        }
    }

    // URL 자동 진입: 성공 시 다음 단계, invite_required/복구코드 오류 시엔 입력칸 펼침 + 메시지
    LaunchedEffect(Unit) { attempt(false) }

    CenterColumn {
        Text("15:00", fontSize = 60.sp, color = MaterialTheme.colorScheme.primary, fontFamily = plexMono)
        Text("지금 뭐 해?", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "친구들과 하루를 한 시간씩 남겨요",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (linkInvite != null) {
            Text("초대 링크를 확인했어요", color = MaterialTheme.colorScheme.primary)
        }
        // The field is hidden until an attempt fails with one of the two codes checked in attempt.
        if (needInvite) {
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = it },
                label = { Text("초대코드 또는 복구 코드") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // A button press passes true, so an invite_required reply now shows its message.
        Button(
            onClick = { attempt(true) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy) "확인하는 중" else "이 휴대폰으로 시작하기") }
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        Text(
            "계정은 이 휴대폰에 묶여요. 앱을 지우면 운영자에게 복구 코드를 받아야 해요.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * 재진입 시 백엔드에서 publicId를 알아내는 로딩 단계.
 * publicId가 없으면 빈 문자열을 넘긴다.
 */
@Composable
fun LoadingMe(onLoaded: (publicId: String) -> Unit) {
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // The effect is keyed on retry, so each increment from the button cancels the old request and
    // runs it again.
    LaunchedEffect(retry) {
        error = null
        try {
            // A null from Api.me() becomes "", so onLoaded always receives a string and the caller
            // must treat an empty one as no public ID.
            onLoaded(Api.me() ?: "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.errorText()
        }
    }
    CenterColumn {
        // 오류가 없으면 진행 표시
        if (error == null) CircularProgressIndicator()
        else {
            // The delegated state cannot be smart-cast, so !! is needed even though this branch
            // runs only when error is non-null.
            Text(error!!)
            Button(onClick = { retry++ }) { Text("다시 시도하기") }
        }
    }
}

/** 표시 ID 정하기 — 소문자 영문/숫자/_, 4~20자. */
@Composable
fun PublicIdScreen(onDone: (publicId: String) -> Unit) {
    val (run, busy) = rememberAction()
    var id by remember { mutableStateOf("") }
    CenterColumn {
        Text("표시 ID 정하기", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "친구에게 보이는 ID예요. 30일에 한 번 바꿀 수 있어요.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        OutlinedTextField(
            value = id,
            onValueChange = { id = it.lowercase().filter { c -> c in 'a'..'z' || c in '0'..'9' || c == '_' }.take(20) },
            label = { Text("영문 소문자/숫자/_, 4~20자") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = { run { Api.setPublicId(id); onDone(id) } },
            enabled = !busy && id.length >= 4,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("이렇게 할게요") }
    }
}
