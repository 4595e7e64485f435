/*
 * Keeps the app language as Compose state and, when English applies, maps registered source
 * strings to English.
 */
package com.quatano.android.common.utils.i18n

import androidx.compose.runtime.mutableStateOf
import java.util.HashMap
import java.util.Locale

object I18n {
    private val langState = mutableStateOf(AppLanguage.SYSTEM)
    var lang: AppLanguage
        get() = langState.value
        set(value) {
            langState.value = value
        }

    private val zhToEn = HashMap<String, String>()

    fun register(entries: Map<String, String>) {
        zhToEn.putAll(entries)
    }

    fun register(text: String, en: String) {
        zhToEn[text] = en
    }

    fun isEnglish(): Boolean = when (lang) {
        AppLanguage.EN -> true
        AppLanguage.ZH -> false
        // SYSTEM counts as English unless the device locale's language code starts with zh.
        AppLanguage.SYSTEM -> !Locale.getDefault().language.startsWith("zh")
    }

    fun t(text: String): String {
        if (!isEnglish()) return text
        // Text with no registered entry is returned unchanged.
        return zhToEn[text] ?: text
    }
}
