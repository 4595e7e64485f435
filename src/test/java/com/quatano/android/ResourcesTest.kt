/*
 * Checks that every int id in R resolves to the resource it names, and that the app name, one
 * drawable and the app theme load as expected.
 */
package com.quatano.android

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hand-written R.java ids resolve against the resources that aapt packaged. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyIdOfRJavaNamesItsResource() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            if (f.type != Int::class.javaPrimitiveType) continue
            val name = res.getResourceName(f.getInt(null))
            // Example: "com.quatano.android:style/Theme.HaoshiPlayer" becomes
            // "com_quatano_android:style/Theme_HaoshiPlayer". Restoring the package prefix then
            // gives the field Theme_HaoshiPlayer.
            assertEquals("com.quatano.android:${type.simpleName}/${f.name}", name.replace('.', '_').replaceFirst("com_quatano_android", "com.quatano.android"))
        }
    }

    @Test
    fun drawableAndAppNameLoad() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("AVPlayer", app.getString(R.string.app_name))
        val bmp = BitmapFactory.decodeResource(app.resources, R.drawable.ic_emby)
        assertNotNull(bmp)
        assertEquals(48, bmp.width)
        assertEquals(R.style.Theme_HaoshiPlayer, app.applicationInfo.theme)
    }
}
