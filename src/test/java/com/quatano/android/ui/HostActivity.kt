package com.quatano.android.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tells Robolectric's package manager of the compose rule's host, a plain ComponentActivity that the app's manifest doesn't declare. */
fun registerHostActivity() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
}

/** [rule] (a compose rule on ComponentActivity) with its host registered first. */
fun hosted(rule: TestRule): RuleChain = RuleChain.outerRule { base, _ -> registerHostActivity(); base }.around(rule)
