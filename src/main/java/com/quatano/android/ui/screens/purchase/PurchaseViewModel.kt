/*
 * Drives a purchase screen: once the login flow reports true, plans and channels are fetched once,
 * the user picks a plan, an order is created for a channel and its QR image decoded, then the
 * order status is polled until granted or until the window expires. All screen data lives in one
 * PurchaseUiState in a MutableStateFlow, and each step writes a copy of the current value. The
 * current orderId is the shared token: polling stops once it no longer matches, which is how
 * dismissOrder and a new createOrder end an older poll loop.
 */
package com.quatano.android.ui.screens.purchase

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatano.android.AVPlayerApplication
import com.quatano.android.data.auth.AuthRepository
import com.quatano.android.data.auth.PayRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * 购买页 ViewModel。
 *
 * 流程：登录后拉 plans → 用户点套餐 → createOrder(channel) → 拿到二维码图
 * → 每 2s 调 getOrderStatus 轮询 → paid 态提示 → granted 后
 * 调 authRepository.fetchMe() 刷新用户 + 反馈成功。
 *
 * 健壮性：
 * - 订单创建中 busy，防重复点
 * - 轮询最多 5 分钟（每 2s 一次）
 */
class PurchaseViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be AVPlayerApplication; any other Application makes
     * construction throw ClassCastException.
     */
    private val container = (app as AVPlayerApplication).container
    private val authRepo: AuthRepository = container.authRepository
    private val payRepo: PayRepository = container.payRepository

    /** 登录态 */
    val isLoggedIn: StateFlow<Boolean> = authRepo.isLoggedIn.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), false,
    )

    private val _state = MutableStateFlow(PurchaseUiState())
    val state: StateFlow<PurchaseUiState> = _state.asStateFlow()

    /**
     * This collector keeps isLoggedIn subscribed for the life of viewModelScope, so the
     * WhileSubscribed timeout does not stop it while the ViewModel lives.
     */
    init {
        // 登录态变化触发 plans 加载（首次进入且未拉过时）
        viewModelScope.launch {
            isLoggedIn.collect { logged ->
                if (logged && !loaded) {
                    // Set before load() suspends, so a later true emission during the fetch does
                    // not start a second load.
                    loaded = true
                    load()
                }
            }
        }
    }

    private var loaded = false

    /**
     * On failure only loading and loadError change; on success the first plan is preselected, or
     * an empty id when there are no plans, which makes createOrder return without doing anything.
     */
    private suspend fun load() {
        val res = payRepo.fetchPlans()
        if (!res.ok) {
            _state.value = _state.value.copy(loading = false, loadError = res.errorMsg)
            return
        }
        _state.value = _state.value.copy(
            loading = false,
            channels = res.channels,
            plans = res.plans,
            selectedPlanId = res.plans.firstOrNull()?.id ?: "",
            loadError = "",
        )
    }

    fun selectPlan(id: String) {
        // Ignored while busy, so the selection cannot change while an order is being created.
        if (_state.value.busy) return
        _state.value = _state.value.copy(selectedPlanId = id)
    }

    fun createOrder(channel: String) {
        val planId = _state.value.selectedPlanId
        if (planId.isBlank()) return
        if (_state.value.busy) return
        viewModelScope.launch {
            // Resetting orderId to 0 makes a poll loop for a previous order exit at its next
            // check, and clears flags left from that order.
            _state.value = _state.value.copy(
                busy = true,
                orderError = "",
                orderId = 0,
                orderNo = "",
                qrImage = null,
                paidPending = false,
                granted = false,
                pollExpired = false,
            )
            val res = payRepo.createOrder(planId, channel)
            if (!res.ok) {
                _state.value = _state.value.copy(busy = false, orderError = res.errorMsg)
                return@launch
            }
            // A null bitmap is shown as an error and that order is never polled.
            val bmp = decodeDataUrlImage(res.qrImageDataUrl)
            _state.value = _state.value.copy(
                busy = false,
                orderId = res.orderId,
                orderNo = res.orderNo,
                qrImage = bmp,
                orderError = if (bmp == null) "二维码获取失败" else "",
            )
            if (bmp != null) pollOrder(res.orderId)
        }
    }

    /**
     * 轮询订单状态：5 分钟窗口 + 每 2s 一次。
     * - paid：首次标记 paid，继续轮询
     * - granted：到账，刷用户 + 显示成功
     * - 超时：停止并标记 pollExpired
     */
    private suspend fun pollOrder(orderId: Long) {
        // elapsedRealtime is monotonic, so wall clock changes cannot alter the window; 5 * 60 *
        // 1000 = 300000 ms gives at most about 150 checks at one per 2 s.
        val deadline = SystemClock.elapsedRealtime() + 5 * 60 * 1000L
        var lastPaid = false
        while (SystemClock.elapsedRealtime() < deadline) {
            // Waiting first means the first check comes 2 s after the QR appears.
            delay(2000L)
            if (!viewModelScope.isActive) return
            // 订单仍是当前订单？可能用户已 dismiss / 新建了其他单
            if (_state.value.orderId != orderId) return
            val st = payRepo.getOrderStatus(orderId)
            when (st) {
                "granted" -> { onGranted(); return }
                "paid" -> {
                    // lastPaid limits the paidPending write to the first paid response.
                    if (!lastPaid) _state.value = _state.value.copy(paidPending = true)
                    lastPaid = true
                }
            }
        }
        // Only the current order is marked expired, so an old loop cannot flag a newer order.
        if (_state.value.orderId == orderId) {
            _state.value = _state.value.copy(pollExpired = true)
        }
    }

    /** 手动立即查询订单状态 */
    fun queryNow() {
        val orderId = _state.value.orderId
        // 0 means no current order, the value dismissOrder and createOrder reset to.
        if (orderId == 0L) return
        if (_state.value.queryBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(queryBusy = true)
            // Statuses other than paid or granted only clear queryBusy.
            val st = payRepo.queryOrder(orderId)
            when (st) {
                "granted" -> onGranted()
                "paid" -> _state.value = _state.value.copy(paidPending = true, queryBusy = false)
                else -> _state.value = _state.value.copy(queryBusy = false)
            }
        }
    }

    /**
     * The user is refetched before granted turns true; queryBusy is also cleared for the queryNow
     * path.
     */
    private suspend fun onGranted() {
        // 刷新用户信息
        authRepo.fetchMe()
        _state.value = _state.value.copy(
            paidPending = false,
            granted = true,
            queryBusy = false,
        )
    }

    /** 关闭支付层 */
    fun dismissOrder() {
        // Clearing orderId ends the active poll loop at its next check; busy and granted are left
        // unchanged.
        _state.value = _state.value.copy(
            orderId = 0,
            orderNo = "",
            qrImage = null,
            orderError = "",
            paidPending = false,
            pollExpired = false,
            queryBusy = false,
        )
    }

    /** data:image/png;base64,... → Bitmap。解析失败返回 null */
    private fun decodeDataUrlImage(dataUrl: String): Bitmap? {
        // Only the text after the first comma is decoded, e.g. "data:image/png;base64,<payload>"
        // yields "<payload>"; a malformed payload throws and is caught, and bytes that are not an
        // image make decodeByteArray return null.
        if (!dataUrl.contains(",")) return null
        return try {
            val base64 = dataUrl.substringAfter(",", "")
            if (base64.isBlank()) return null
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Throwable) {
            null
        }
    }
}
