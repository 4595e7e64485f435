/*
 * Stores one download task whose part file holds 1024 of 4096 bytes and shows the downloads
 * screen. It checks the task's paused state and resume button, cancels the task through the
 * confirm dialog, and then checks that the list is empty and the part file is gone.
 */
package com.quatano.android.ui.screens.settings

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.navigation.compose.rememberNavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.download.DownloadTask
import com.quatano.android.ui.registerHostActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The downloads tab lists the manager's tasks with their state, and cancelling one removes it and its part file. */
@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    /**
     * Created when the test instance is built, before any rule runs. Its path minus ".part" is the
     * task's target path, and its 1024 bytes match the task's downloadedBytes.
     */
    private val part = File(app.filesDir, "7.mp4.part").apply { writeBytes(ByteArray(1024)) }

    // The compose rule hosts a plain ComponentActivity, which the app's manifest doesn't declare.
    // The settings hold one unfinished download, which the manager restores (paused) when the container builds it.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            registerHostActivity()
            freshViewModelFactory()
            I18n.lang = AppLanguage.ZH
            val task = DownloadTask(1, 7, "Big Buck Bunny", "http://127.0.0.1:1/v.mp4", part.path.removeSuffix(".part"), downloadedBytes = 1024, totalBytes = 4096)
            // Clearing the DataStore first drops settings an earlier test stored, so the pending
            // list holds only this task, written as a JSON array.
            runBlocking { app.dataStore.edit { it.clear() }; app.container.preferences.setPendingDownloads(Json.encodeToString(ListSerializer(DownloadTask.serializer()), listOf(task))) }
        }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun listsATaskAndCancelsIt() {
        rule.setContent { DownloadsScreen(rememberNavController()) }
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Big Buck Bunny")).fetchSemanticsNodes().isNotEmpty() }
        // The task's 1024 and 4096 bytes show as 1.0 KB and 4.0 KB.
        rule.onNodeWithText("已暂停  1.0 KB / 4.0 KB").assertExists()
        rule.onNodeWithText("继续").assertExists()

        // Cancel first opens a dialog with the warning below; only its delete button removes the
        // task.
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("将删除该任务及已下载的部分文件。").assertExists()
        rule.onNodeWithText("删除任务").performClick()
        rule.waitUntil(5000) { rule.onAllNodes(hasText("暂无下载任务")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(!part.exists())
    }
}
