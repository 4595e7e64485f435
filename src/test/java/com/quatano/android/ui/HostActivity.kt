package com.quatano.android.ui

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.datastore.preferences.core.edit
import com.quatano.android.data.prefs.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tells Robolectric's package manager of the compose rule's host, a plain ComponentActivity that the app's manifest doesn't declare. */
fun registerHostActivity() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
}

/**
 * Lets the settings writes that the screens began end before Robolectric empties the main looper: DataStore runs an
 * edit's change in its caller's context, often the main looper, and one left there would hold every later write.
 */
fun settleSettings() {
    val probe = CoroutineScope(Dispatchers.IO).async { RuntimeEnvironment.getApplication().dataStore.edit { } }
    while (!probe.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
}

/** [rule] (a compose rule on ComponentActivity) with its host registered first and the settings writes settled after. */
fun hosted(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() { registerHostActivity(); try { base.evaluate() } finally { settleSettings() } }
    }
}.around(rule)
