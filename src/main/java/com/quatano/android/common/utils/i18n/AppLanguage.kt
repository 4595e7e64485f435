/*
 * Lists the selectable app languages with their stored keys; any unknown key resolves to SYSTEM.
 */
package com.quatano.android.common.utils.i18n

enum class AppLanguage(val store: String) {
    SYSTEM("system"),
    ZH("zh"),
    EN("en");
    companion object {
        fun from(store: String): AppLanguage =
            entries.firstOrNull { it.store == store } ?: SYSTEM
    }
}
