/*
 * Logs out through the given repository; with a null repository it does nothing.
 */
package com.quatano.android.ui.screens.settings

import com.quatano.android.data.auth.AuthRepository

/** 主菜单 ⋮ 登出逻辑。 */
internal suspend fun logoutFromMainMenu(repo: AuthRepository?) {
    repo?.logout()
}
