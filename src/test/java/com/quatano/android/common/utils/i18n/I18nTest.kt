/*
 * Tests I18n lookups after registering I18nDict: "en" translates known keys and returns unknown
 * keys unchanged, "zh" returns keys as is, and an unknown language follows the JVM default locale.
 * The locale is restored in finally because it is process-wide.
 */
package com.quatano.android.common.utils.i18n

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** The start registers I18nDict, the stored language picks ZH/EN/SYSTEM, and t() translates the UI's keys. */
class I18nTest {
    @Test
    fun switchesLanguageWithTheDictionary() {
        I18n.register(I18nDict.build())
        I18n.lang = AppLanguage.from("en")
        // A key missing from the dictionary comes back as itself.
        assertEquals(listOf("Settings", "Back", "未登记"), listOf("设置", "返回", "未登记").map { I18n.t(it) })
        I18n.lang = AppLanguage.from("zh")
        assertEquals("设置", I18n.t("设置"))
        val saved = Locale.getDefault()
        try {
            // An unrecognised code follows Locale.getDefault, as the two asserts below show.
            I18n.lang = AppLanguage.from("unknown")
            Locale.setDefault(Locale.CHINA)
            assertEquals("设置", I18n.t("设置"))
            Locale.setDefault(Locale.US)
            assertEquals("Settings", I18n.t("设置"))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
