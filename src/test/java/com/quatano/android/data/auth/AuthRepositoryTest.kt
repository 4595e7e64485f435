/*
 * Runs AuthRepository and PayRepository end to end over one OkHttpClient, against a Backend server
 * that each test instance starts and tearDown closes. The client's AuthInterceptor reaches the
 * repository through a lambda, so a request that gets a 401 can be refreshed and retried. Before
 * each test the process-wide DataStore is cleared and AppPreferences is pointed at the backend
 * URL, so tokens and account JSON start empty. The repositories read and write tokens only through
 * those preferences. The tests cover registration, password and email-code sign-in, reset and
 * change of password, sign-out, the 401 refresh path and the plan and order calls.
 */
package com.quatano.android.data.auth

import androidx.datastore.preferences.core.edit
import com.quatano.android.data.network.AuthInterceptor
import com.quatano.android.data.prefs.AppPreferences
import com.quatano.android.data.prefs.dataStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.Backend

/** Sign-in and purchase through AuthRepository and PayRepository as AppContainer builds them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = Backend()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = AppPreferences(context)
    /**
     * The interceptor gets the repository from a lambda because auth is declared below and itself
     * needs this client; the lambda only runs on a request, after both properties are set.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(AuthInterceptor(prefs) { auth })
        .build()
    /**
     * The repository is given the test's scope, which tearDown cancels; both repositories share
     * the client, so their calls pass through the same interceptor.
     */
    private val auth: AuthRepository = AuthRepository(prefs, client, scope)
    private val pay = PayRepository(prefs, client, auth)

    @Before
    fun setUp() = runBlocking {
        // The clear comes first because it would also remove the base URL; setting the URL after
        // it points every repository call at this test's backend.
        context.dataStore.edit { it.clear() }
        prefs.setServerBaseUrl(backend.url)
    }

    @After
    fun tearDown() {
        // Cancelling the scope before closing the backend leaves no coroutine launched by the
        // repository running against a closed server.
        scope.cancel()
        backend.close()
    }

    /**
     * Registers alice with password1 and fails the test with the server's error message if the
     * result is not ok; the tests that call it start from this signed-in account.
     */
    private suspend fun signUp() = auth.register("alice", "password1", "alice@mail.test").also { assertTrue(it.errorMsg, it.ok) }

    @Test
    fun registerAndSignIn() = runBlocking {
        assertEquals("free", signUp().user?.plan)
        // isLoggedIn is a flow that may change after register returns, so the test waits up to 5 s
        // for a true value instead of reading the first one.
        assertTrue(withTimeout(5000) { auth.isLoggedIn.first { it } })
        // Only the local session is dropped, so the account stays on the server and the two logins
        // below test the password check.
        auth.clearLocalSession()
        assertEquals("wrong username or password", auth.login("alice", "password2").errorMsg)
        assertTrue(auth.login("alice", "password1").ok)
        assertEquals("alice", auth.fetchMe()?.username)
    }

    @Test
    fun emailCodeSignIn() = runBlocking {
        assertTrue(auth.sendEmailCode("bob@mail.test").ok)
        // The code for the address is read from the backend's code map; signing in by code with no
        // prior registration yields a user named by the email and a stored access token.
        val result = auth.loginWithEmail("bob@mail.test", backend.auth.codes.getValue("bob@mail.test"))
        assertEquals("bob@mail.test", result.user?.username)
        assertNotEquals("", prefs.accessToken.first())
    }

    @Test
    fun forgotAndResetPassword() = runBlocking {
        signUp()
        // Signing out first makes the reset run with no session; an address with no account is
        // refused by message, a known one is accepted.
        auth.logout()
        assertEquals("no account with this email", auth.forgotPassword("carol@mail.test").errorMsg)
        assertTrue(auth.forgotPassword("alice@mail.test").ok)
        assertTrue(auth.resetPassword("alice@mail.test", backend.auth.codes.getValue("alice@mail.test"), "password2").ok)
        auth.logout()
        // After the reset the old password is refused and the new one works.
        assertFalse(auth.login("alice", "password1").ok)
        assertTrue(auth.login("alice", "password2").ok)
    }

    @Test
    fun changePassword() = runBlocking {
        signUp()
        assertEquals("wrong old password", auth.changePassword("password0", "password2").errorMsg)
        assertTrue(auth.changePassword("password1", "password2").ok)
        // A successful change empties the stored access token, so the next call must log in again
        // with the new password.
        assertEquals("", prefs.accessToken.first())
        assertTrue(auth.login("alice", "password2").ok)
    }

    @Test
    fun signOut() = runBlocking {
        signUp()
        val refreshToken = prefs.refreshToken.first()
        auth.logout()
        // Logout empties both tokens and removes the cached account JSON.
        assertEquals(listOf("", ""), listOf(prefs.accessToken.first(), prefs.refreshToken.first()))
        assertNull(prefs.accountInfoJson.first())
        // The old refresh token is put back to show that logout also ended it on the server:
        // refreshing with it fails.
        prefs.setRefreshToken(refreshToken)
        assertFalse(auth.refreshTokens())
    }

    /** An expired access token is refreshed once and the call goes through; a refused refresh clears the session. */
    @Test
    fun refreshOn401() = runBlocking {
        signUp()
        val token = prefs.accessToken.first()
        backend.auth.expireAccessTokens()
        // A backend call with no 401 handling of its own (as the scraper makes them) is refreshed by AuthInterceptor.
        assertEquals(200, client.newCall(Request.Builder().url("${backend.url}/api/pay/plans").build()).execute().use { it.code })
        assertNotEquals(token, prefs.accessToken.first())
        backend.auth.expireAccessTokens()
        // After another expiry fetchMe gets through the same way.
        assertEquals("alice", auth.fetchMe()?.username)
        backend.auth.expireAccessTokens()
        // With an expired access token and a refresh token the backend refuses, the refresh fails,
        // so fetchPlans returns the expired-session error and both the token and the account JSON
        // are cleared.
        prefs.setRefreshToken("refused")
        assertEquals("登录已过期，请重新登录", pay.fetchPlans().errorMsg)
        assertEquals("", prefs.accessToken.first())
        assertNull(prefs.accountInfoJson.first())
        // isLoggedIn must follow the cleared session to false within 5 s.
        assertFalse(withTimeout(5000) { auth.isLoggedIn.first { !it } })
    }

    @Test
    fun plansAndOrderStayUnpaid() = runBlocking {
        signUp()
        val plans = pay.fetchPlans()
        assertEquals(listOf("month", "year"), plans.plans.map { it.id })
        assertEquals(PayChannelsInfo(wechat = true, alipay = true), plans.channels)
        val order = pay.createOrder("month", "wechat")
        assertTrue(order.qrImageDataUrl.startsWith("data:image/png;base64,"))
        // With no payment made, both the status read and the query report pending.
        assertEquals(listOf("pending", "pending"), listOf(pay.getOrderStatus(order.orderId), pay.queryOrder(order.orderId)))
        // A channel the backend does not offer is refused with its error message, and the user's
        // plan is still free afterwards.
        assertEquals("该支付渠道暂未开通", pay.createOrder("month", "huawei").errorMsg)
        assertEquals("free", auth.fetchMeInfo()?.user?.plan)
    }
}
