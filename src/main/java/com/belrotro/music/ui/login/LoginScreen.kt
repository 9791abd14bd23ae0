/*
 * Switches one form between login and register; the fields, busy flag, error text and mode live in
 * remembered local state. Submitting launches a coroutine that awaits the view model's register or
 * login result and clears busy. It then either calls onBack or shows ServerRepository.lastError
 * with a generic fallback. Toggling the mode clears the error but keeps whatever was typed.
 */
package com.belrotro.music.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belrotro.music.data.remote.ServerRepository
import com.belrotro.music.ui.MainViewModel
import com.belrotro.music.ui.components.GlassPrimaryButton
import com.belrotro.music.ui.components.GlassSurface
import com.belrotro.music.ui.profile.SubPageHeader
import kotlinx.coroutines.launch

/** 登录 / 注册：成功后返回；失败显示服务器给出的原因。 */
@Composable
fun LoginScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Tied to this composition, so leaving the screen cancels a request still in flight.
    val scope = rememberCoroutineScope()
    var registerMode by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    // While true, the button is disabled and shows a wait label, which blocks a second submit.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Reused as the button label and in the fallback error, e.g. "登录失败".
    val action = if (registerMode) "注册" else "登录"

    // Scrolls so the form stays reachable when the screen is short.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SubPageHeader(if (registerMode) "注册账号" else "账号登录", onBack)
        GlassSurface(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                OutlinedTextField(username, { username = it }, label = { Text("用户名") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(password, { password = it }, label = { Text("密码") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                // The nickname field shows only in register mode; its text is kept when switching
                // back.
                if (registerMode) {
                    OutlinedTextField(nickname, { nickname = it }, label = { Text("昵称") },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The button needs a non-blank username and a non-empty password; the nickname may
                // be empty even when registering.
                GlassPrimaryButton(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            // Username and nickname are trimmed; the password is sent exactly as
                            // typed.
                            val ok = if (registerMode) {
                                viewModel.register(username.trim(), password, nickname.trim())
                            } else {
                                viewModel.login(username.trim(), password)
                            }
                            busy = false
                            // lastError is read after the call returns; when it is null, the
                            // message falls back to the action name plus a failure suffix.
                            if (ok) onBack() else error = ServerRepository.lastError ?: "${action}失败"
                        }
                    },
                    enabled = !busy && username.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    Text(if (busy) "请稍候…" else action, color = MaterialTheme.colorScheme.onPrimary)
                }
                // Flipping the mode clears any error, so a message from the other action does not
                // linger.
                TextButton(onClick = { registerMode = !registerMode; error = null }) {
                    Text(if (registerMode) "已有账号？去登录" else "没有账号？去注册")
                }
            }
        }
    }
}
