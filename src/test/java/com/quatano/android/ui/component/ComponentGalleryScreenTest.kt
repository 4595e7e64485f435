package com.quatano.android.ui.component

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.quatano.android.ui.hosted
import com.quatano.android.ui.theme.AVPlayerTheme
import com.quatano.android.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w700dp-h1200dp-xhdpi")
class ComponentGalleryScreenTest {
    // The compose rule hosts a plain ComponentActivity, which the app's manifest doesn't declare.
    private val rule = createComposeRule()
    @get:Rule val chain = hosted(rule)

    @Test
    fun galleryShowsButtonsChipsInputsAndStates() {
        rule.setContent { AVPlayerTheme(mode = ThemeMode.DARK) { ComponentGalleryScreen() } }
        for (label in listOf("主按钮 44h", "次按钮 44h", "危险按钮", "已选", "未选", "网格", "列表")) {
            rule.onNodeWithText(label).assertIsDisplayed()
        }
        // the disabled button and the disabled chip refuse clicks, so does the disabled icon button
        val disabled = rule.onAllNodesWithText("禁用")
        assertEquals(2, disabled.fetchSemanticsNodes().size)
        disabled[0].assertIsNotEnabled(); disabled[1].assertIsNotEnabled()
        rule.onNodeWithContentDescription("清除").assertIsNotEnabled()
        // the search field: typing hides the placeholder and shows the clear icon, which empties it
        rule.onNodeWithText("搜索影片").assertIsDisplayed()
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("星际")
        rule.onNodeWithText("星际").assertIsDisplayed()
        assertEquals(0, rule.onAllNodesWithText("搜索影片").fetchSemanticsNodes().size)
        rule.onNodeWithContentDescription("clear").performClick()
        rule.onNodeWithText("搜索影片").assertIsDisplayed()
        // the states further down: list row, badges, progress, empty state, spinner
        for (label in listOf("列表行标题", "4K", "40%", "尚未扫描到视频", "加载中…")) {
            rule.onNodeWithText(label).performScrollTo().assertIsDisplayed()
        }
    }
}
