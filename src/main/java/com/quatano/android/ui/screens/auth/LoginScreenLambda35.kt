/*
 * Builds the login button handler. busy is fixed when the handler is built, while the three modes
 * are read on each click.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.runtime.MutableState

/** 登录主按钮 onClick：忙碌时忽略，否则按当前模式提交。 */
internal fun loginScreenAction(
    busy: Boolean,
    login: (Boolean, Boolean) -> Unit,
    forgotMode: MutableState<Boolean>,
    emailMode: MutableState<Boolean>,
    registerMode: MutableState<Boolean>
): () -> Unit {
    return {
        if (!busy) {
            // The register flag is true only outside email mode, so emailMode true with
            // registerMode true gives login(forgot, false).
            login(forgotMode.value, !emailMode.value && registerMode.value)
        }
    }
}
