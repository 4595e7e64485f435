/*
 * Runs the login and purchase screens on their own view models in a two-route NavHost, against the
 * backend stub. Each test starts from cleared settings, the stub's URL and Chinese texts. Tests
 * type into text fields by index, press buttons and check the error texts or the states that the
 * screens reach.
 */
package com.quatano.android.ui.screens.auth

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.quatano.android.AVPlayerApplication
import com.quatano.android.common.utils.i18n.AppLanguage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.prefs.dataStore
import com.quatano.android.ui.hosted
import com.quatano.android.ui.screens.purchase.PurchaseScreen
import com.quatano.android.ui.screens.purchase.PurchaseViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.Backend

/**
 * The sign-in and purchase screens on their real view models, routed as AppRoot routes them, against the backend
 * stand-in: the forms' input rules, sign-up, and an order that stays unpaid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginScreenTest {
    /**
     * Created in a field but wrapped by hosted(), so the host activity is registered before the
     * rule launches it.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // The app's manifest doesn't declare the test's host activity: Robolectric's package manager is told of it first.
    @get:Rule val chain = hosted(rule)

    /**
     * One stub per test instance, closed in tearDown.
     */
    private val backend = Backend()
    private val app = RuntimeEnvironment.getApplication() as AVPlayerApplication
    /**
     * Set during composition in setUp; purchaseStaysUnpaid reads its current back-stack entry.
     */
    private lateinit var nav: NavHostController

    @Before
    fun setUp() = runBlocking {
        // Clears every stored preference, including any session of an earlier test in the same
        // process.
        app.dataStore.edit { it.clear() }
        app.container.preferences.setServerBaseUrl(backend.url)
        // The asserted texts are Chinese, so the language is fixed rather than taken from the
        // device.
        I18n.lang = AppLanguage.ZH
        // Runs inside the rule chain, because JUnit rules wrap @Before methods, so the activity
        // already exists.
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, "login") {
                composable("login") { LoginScreen(nav) }
                composable("purchase") { PurchaseScreen(nav) }
            }
        }
    }

    @After
    fun tearDown() = backend.close()

    /**
     * The i-th value replaces the text of the i-th editable field in semantics order. For sign-up
     * that is user name, password, confirmation and email.
     */
    private fun fill(vararg values: String) =
        values.forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }

    private fun submitShows(button: String, error: String) {
        // onLast presses the last node with the text, since the same label can also appear earlier
        // on the screen.
        rule.onAllNodesWithText(button).onLast().performClick()
        rule.onNodeWithText(error).assertExists()
    }

    @Test
    fun signInFormRules() {
        submitShows("登录", "请输入用户名或邮箱")
        rule.onNodeWithText("没有账号？注册一个").performClick()
        fill("alice", "password1", "password2", "alice@mail.test")
        submitShows("注册", "两次输入的密码不一致")
        // The passwords now match, so the next error is about the email.
        fill("alice", "password1", "password1", "alice@")
        submitShows("注册", "请输入有效的邮箱地址")
        rule.onNodeWithText("已有账号？去登录").performClick()
        rule.onAllNodesWithText("邮箱验证码登录")[0].performClick()
        fill("bob@", "123456")
        submitShows("邮箱验证码登录", "请输入有效的邮箱地址")
    }

    @Test
    fun signUpThenChangePasswordRules() {
        rule.onNodeWithText("没有账号？注册一个").performClick()
        fill("alice", "password1", "password1", "alice@mail.test")
        rule.onNodeWithText("注册").performClick()
        // Registration is over once the account view shows the free tier label.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("免费版").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("alice").assertExists()
        rule.onNodeWithText("修改密码").performClick()
        fill("password1", "password2", "password3")
        submitShows("确认修改", "两次输入的密码不一致")
    }

    /** Signed in, the member button opens the plans; an order shows its QR code, and querying finds it unpaid. */
    @Test
    fun purchaseStaysUnpaid() {
        // Signs up through the repository, not the form, so the screen opens already signed in.
        runBlocking { assertTrue(app.container.authRepository.register("alice", "password1", "alice@mail.test").ok) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("开通会员").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("开通会员").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Monthly").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("微信支付").performClick()
        // The order number comes from the backend stub.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("订单号 SI00000001").fetchSemanticsNodes().isNotEmpty() }
        // Reads the PurchaseViewModel from the purchase entry's ViewModel store to check the QR
        // image in its state.
        val model = ViewModelProvider(nav.currentBackStackEntry!!)[PurchaseViewModel::class.java]
        assertNotNull(model.state.value.qrImage)
        rule.onNodeWithText("已完成支付").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已完成支付").fetchSemanticsNodes().isNotEmpty() }
        // The stub never reports the order as paid, so the query state stays on screen.
        rule.onNodeWithText("正在查询支付结果…").assertExists()
    }
}
