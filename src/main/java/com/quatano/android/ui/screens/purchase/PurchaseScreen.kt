/*
 * Renders the membership purchase flow as one full-screen column: a fixed header with a back
 * control, a divider, then a body chosen from the view model's state. The body is picked by a
 * priority chain: login prompt, loading text, success view, the order view with its QR code, and
 * finally the plan and payment picker. User actions go up as lambdas to PurchaseViewModel
 * (selectPlan, createOrder, queryNow, dismissOrder), and leaving or logging in goes through the
 * NavController. The composables below only read PurchaseUiState and report taps. priceText
 * formats the cent amounts shown on plan cards.
 */
package com.quatano.android.ui.screens.purchase

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.auth.MemberPlanInfo
import com.quatano.android.ui.theme.DT
import java.util.Locale

/**
 * 购买套餐和开通会员界面。
 */
@Composable
fun PurchaseScreen(
    navController: NavController,
    model: PurchaseViewModel = viewModel(),
) {
    // Login status comes from its own flow, separate from the purchase state, and it gates every
    // other branch below. Collecting both flows as state makes each new emission recompose the
    // screen.
    val loggedIn by model.isLoggedIn.collectAsState()
    val state by model.state.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DT.BG_BASE),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(DT.HEIGHT_HEADER)
                .padding(horizontal = DT.SPACE_SM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 40dp box is larger than the icon, so the whole square is the tap target; a tap
            // pops this screen off the back stack.
            Box(
                modifier = Modifier
                    .requiredSize(40.dp)
                    .clickable { navController.popBackStack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.requiredSize(DT.ICON_MD),
                    tint = DT.TEXT_SECONDARY,
                )
            }
            Text(
                text = I18n.t("开通会员"),
                fontSize = DT.FONT_TITLE_LG.sp,
                color = DT.TEXT_PRIMARY,
                fontWeight = FontWeight.Medium,
            )
        }

        HorizontalDivider(thickness = 1.dp, color = DT.DIVIDER_SUBTLE)

        // Branch order decides what wins when several flags are set at once. A logged-out user
        // sees only the login prompt, even while loading. Granted is checked before orderId, so
        // success replaces the QR view even if the order id is still nonzero. An orderId of 0L
        // means no order is open, and only then does the plan picker show. For example, loggedIn
        // true, loading false, granted false and orderId 42 lead to OrderContent.
        when {
            // Pushes the "login" route on top of this screen rather than replacing it.
            !loggedIn -> NotLoggedInContent(onLogin = { navController.navigate("login") })
            state.loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = I18n.t("加载中…"),
                    fontSize = DT.FONT_BODY.sp,
                    color = DT.TEXT_TERTIARY,
                )
            }
            // Done pops this screen instead of going back to the plan picker.
            state.granted -> SuccessContent(onDone = { navController.popBackStack() })
            state.orderId != 0L -> OrderContent(
                state = state,
                onQueryNow = { model.queryNow() },
                onDismiss = { model.dismissOrder() },
            )
            else -> PlanSelectContent(
                state = state,
                onSelectPlan = { model.selectPlan(it) },
                onCreateOrder = { channel -> model.createOrder(channel) },
            )
        }
    }
}

/**
 * Centered prompt with a single full-width button that calls onLogin.
 */
@Composable
private fun NotLoggedInContent(onLogin: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DT.SPACE_XL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = I18n.t("请先登录后开通会员"),
            fontSize = DT.FONT_BODY_LG.sp,
            color = DT.TEXT_TERTIARY,
        )
        Spacer(modifier = Modifier.height(DT.SPACE_LG))
        Button(
            onClick = onLogin,
            modifier = Modifier.fillMaxWidth().height(DT.HEIGHT_BUTTON),
        ) { Text(I18n.t("去登录")) }
    }
}

/**
 * Scrollable picker that shows a load error, the plan cards, the payment channels, a busy hint and
 * an order error. A plan tap reports only the plan id. A channel tap reports only the channel key,
 * "wechat" or "alipay", so which plan is ordered is left to the view model.
 */
@Composable
private fun PlanSelectContent(
    state: PurchaseUiState,
    onSelectPlan: (String) -> Unit,
    onCreateOrder: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_BASE),
        verticalArrangement = Arrangement.spacedBy(DT.SPACE_MD),
    ) {
        // loadError is passed through I18n.t, so the error text from state is also used as a
        // translation key.
        if (state.loadError.isNotBlank()) {
            Text(
                text = I18n.t(state.loadError),
                fontSize = DT.FONT_BODY.sp,
                color = DT.ERROR,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Text(
            text = I18n.t("选择套餐"),
            fontSize = DT.FONT_BODY.sp,
            color = DT.TEXT_TERTIARY,
        )
        // The empty-list hint shows only when there is no load error, so a failed load shows the
        // error alone rather than both messages.
        if (state.plans.isEmpty() && state.loadError.isBlank()) {
            Text(
                text = I18n.t("暂无可售套餐"),
                fontSize = DT.FONT_BODY.sp,
                color = DT.TEXT_DISABLED,
            )
        }
        // Selection is matched by id; if selectedPlanId matches no plan, no card is highlighted.
        state.plans.forEach { plan ->
            val selected = plan.id == state.selectedPlanId
            PlanCard(plan = plan, selected = selected) { onSelectPlan(plan.id) }
        }

        Text(
            text = I18n.t("选择支付方式"),
            fontSize = DT.FONT_BODY.sp,
            color = DT.TEXT_TERTIARY,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(DT.RADIUS_LG))
                .background(DT.BG_CARD),
        ) {
            // Availability comes from the state.channels flags. A row whose flag is false gets no
            // click handler, even though a lambda is passed in.
            PayChannelRow(
                label = I18n.t("微信支付"),
                available = state.channels.wechat,
                onClick = { onCreateOrder("wechat") },
            )
            HorizontalDivider(thickness = 1.dp, color = DT.DIVIDER_SUBTLE)
            PayChannelRow(
                label = I18n.t("支付宝"),
                available = state.channels.alipay,
                onClick = { onCreateOrder("alipay") },
            )
            HorizontalDivider(thickness = 1.dp, color = DT.DIVIDER_SUBTLE)
            // 华为/vivo 暂未开通：置灰且不可点
            PayChannelRow(
                label = I18n.t("华为支付（暂未开通）"),
                available = false,
                onClick = null,
            )
            HorizontalDivider(thickness = 1.dp, color = DT.DIVIDER_SUBTLE)
            PayChannelRow(
                label = I18n.t("vivo 支付（暂未开通）"),
                available = false,
                onClick = null,
            )
        }

        // The hint only adds text here; the channel rows above keep their click handlers.
        if (state.busy) {
            Text(
                text = I18n.t("请稍候…"),
                fontSize = DT.FONT_SM.sp,
                color = DT.TEXT_TERTIARY,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (state.orderError.isNotBlank()) {
            Text(
                text = I18n.t(state.orderError),
                fontSize = DT.FONT_SM.sp,
                color = DT.ERROR,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * A selected card gets a 1.5dp accent border. The border uses the same corner radius as the clip,
 * so it follows the rounded card edge, and the whole card is clickable.
 */
@Composable
private fun PlanCard(
    plan: MemberPlanInfo,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DT.RADIUS_LG))
            .background(DT.BG_CARD)
            .then(
                if (selected) {
                    Modifier.border(
                        width = 1.5.dp,
                        color = DT.ACCENT,
                        shape = RoundedCornerShape(DT.RADIUS_LG),
                    )
                } else Modifier,
            )
            .clickable(onClick = onClick)
            .padding(DT.SPACE_BASE),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DT.SPACE_XS),
        ) {
            // A blank name falls back to the day count. With days 30 the title is "30 天", and the
            // line below repeats it.
            Text(
                text = plan.name.ifBlank { "${plan.days} ${I18n.t("天")}" },
                fontSize = DT.FONT_BODY_LG.sp,
                color = DT.TEXT_PRIMARY,
                fontWeight = FontWeight.Medium,
            )
            // A days value of zero or less drops the subtitle line.
            if (plan.days > 0) {
                Text(
                    text = "${plan.days} ${I18n.t("天")}",
                    fontSize = DT.FONT_SM.sp,
                    color = DT.TEXT_TERTIARY,
                )
            }
        }
        // A price of zero or less shows no price text at all.
        if (plan.priceCents > 0) {
            Text(
                text = priceText(plan.priceCents),
                fontSize = DT.FONT_TITLE_LG.sp,
                color = DT.ACCENT,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * The row is clickable only when available is true and onClick is non-null. Text color and the
 * trailing label depend on available alone, so available true with a null onClick looks active but
 * ignores taps.
 */
@Composable
private fun PayChannelRow(
    label: String,
    available: Boolean,
    onClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .then(
                if (available && onClick != null) {
                    Modifier.clickable(onClick = onClick)
                } else Modifier,
            )
            .padding(horizontal = DT.SPACE_BASE),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            fontSize = DT.FONT_BODY_LG.sp,
            color = if (available) DT.TEXT_PRIMARY else DT.TEXT_DISABLED,
            modifier = Modifier.weight(1f),
        )
        if (!available) {
            Text(
                text = I18n.t("暂未开通"),
                fontSize = DT.FONT_SM.sp,
                color = DT.TEXT_DISABLED,
            )
        } else {
            Text(
                text = I18n.t("去支付"),
                fontSize = DT.FONT_SM.sp,
                color = DT.ACCENT,
            )
        }
    }
}

/**
 * Shows the QR code, order number, a status line, a manual query button and a cancel action. The
 * status line prefers paidPending over pollExpired, and falls back to the polling message when
 * neither is set.
 */
@Composable
private fun OrderContent(
    state: PurchaseUiState,
    onQueryNow: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = DT.SPACE_BASE, vertical = DT.SPACE_LG),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(DT.RADIUS_LG))
                .background(DT.BG_CARD)
                .padding(DT.SPACE_BASE),
            verticalArrangement = Arrangement.spacedBy(DT.SPACE_SM),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = I18n.t("请使用手机扫码完成支付"),
                fontSize = DT.FONT_BODY.sp,
                color = DT.TEXT_SECONDARY,
            )
            // Copying into a local value gives a stable non-null value for the smart cast in the
            // check below.
            val qrImage = state.qrImage
            if (qrImage != null) {
                // Clip, then a white background, then padding keeps a white margin around the code
                // whatever the card color is.
                Image(
                    bitmap = qrImage.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .requiredSize(220.dp)
                        .clip(RoundedCornerShape(DT.RADIUS_LG))
                        .background(Color.White)
                        .padding(DT.SPACE_SM),
                )
            }
            // The order number line appears only once orderNo is non-blank.
            if (state.orderNo.isNotBlank()) {
                Text(
                    text = "${I18n.t("订单号")} ${state.orderNo}",
                    fontSize = DT.FONT_XS.sp,
                    color = DT.TEXT_TERTIARY,
                )
            }
            when {
                // A paid but not yet granted order shows this message even when pollExpired is
                // also true.
                state.paidPending -> Text(
                    text = I18n.t("已支付，正在开通…"),
                    fontSize = DT.FONT_BODY.sp,
                    color = DT.ACCENT,
                )
                state.pollExpired -> Text(
                    text = I18n.t("二维码已超时，请重新下单"),
                    fontSize = DT.FONT_BODY.sp,
                    color = DT.WARNING,
                )
                else -> Text(
                    text = I18n.t("正在查询支付结果…"),
                    fontSize = DT.FONT_BODY.sp,
                    color = DT.TEXT_TERTIARY,
                )
            }

            // The button is disabled while a query is running or once the order is granted. Its
            // label switches to the wait text during a query.
            Button(
                onClick = onQueryNow,
                enabled = !state.queryBusy && !state.granted,
                modifier = Modifier.fillMaxWidth().height(DT.HEIGHT_BUTTON),
            ) {
                Text(
                    text = if (state.queryBusy) I18n.t("请稍候…") else I18n.t("已完成支付"),
                    fontSize = DT.FONT_BODY_LG.sp,
                )
            }
        }
        Spacer(modifier = Modifier.height(DT.SPACE_SM))
        // Calls model.dismissOrder; the screen then shows whichever branch the resulting state
        // selects.
        TextButton(
            onClick = onDismiss,
        ) { Text(I18n.t("取消并返回")) }
    }
}

/**
 * Centered check icon, confirmation text and a Done button that calls onDone.
 */
@Composable
private fun SuccessContent(onDone: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DT.SPACE_XL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null,
            modifier = Modifier.requiredSize(56.dp),
            tint = DT.SUCCESS,
        )
        Spacer(modifier = Modifier.height(DT.SPACE_MD))
        Text(
            text = I18n.t("支付成功，会员已开通"),
            fontSize = DT.FONT_TITLE_LG.sp,
            color = DT.TEXT_PRIMARY,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(DT.SPACE_LG))
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().height(DT.HEIGHT_BUTTON),
        ) { Text(I18n.t("完成")) }
    }
}

/**
 * Whole-yuan amounts print without decimals, and the division is exact because the remainder is
 * zero. Other amounts print with two decimals in the device's default locale. For example, 1800
 * gives "¥18" and 1850 gives "¥18.50", or "¥18,50" in a locale that uses a decimal comma. Callers
 * here pass only positive values.
 */
private fun priceText(priceCents: Int): String =
    if (priceCents % 100 == 0) "¥${priceCents / 100}"
    else String.format(Locale.getDefault(), "¥%.2f", priceCents / 100.0)
