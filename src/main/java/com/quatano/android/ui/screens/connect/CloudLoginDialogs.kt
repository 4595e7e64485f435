package com.quatano.android.ui.screens.connect

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.protocol.clouddrive.AliyunDriveService
import com.quatano.android.protocol.clouddrive.BaiduConfig
import com.quatano.android.protocol.clouddrive.BaiduNetdiskService
import com.quatano.android.protocol.clouddrive.CMCC_LOGIN_URL
import com.quatano.android.protocol.clouddrive.ChinaMobileCloudService
import com.quatano.android.protocol.clouddrive.ChinaUnicomCloudService
import com.quatano.android.protocol.clouddrive.CloudDriveSession
import com.quatano.android.protocol.clouddrive.GuangYaPanService
import com.quatano.android.protocol.clouddrive.Pan115Service
import com.quatano.android.protocol.clouddrive.Pan123Service
import com.quatano.android.protocol.clouddrive.TianyiCloudService
import com.quatano.android.protocol.clouddrive.configToMap
import com.quatano.android.protocol.clouddrive.parseGuangYaPanConfig
import com.quatano.android.ui.theme.DT
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONTokener

/** 联通云盘网页登录页。 */
private const val UNICOM_LOGIN_URL = "https://pan.wo.cn/"

/** 把登录页接口返回的响应文本收进 window.__woCap，供 [captureUnicomLogin] 取令牌。 */
private const val UNICOM_CAPTURE_HOOK = "(function(){if(window.__woHooked)return;window.__woHooked=1;window.__woCap=window.__woCap||[];" +
    "var f=window.fetch;if(f)window.fetch=function(){return f.apply(this,arguments).then(function(r){" +
    "r.clone().text().then(function(t){window.__woCap.push(t)});return r})};" +
    "var s=XMLHttpRequest.prototype.send;XMLHttpRequest.prototype.send=function(){" +
    "this.addEventListener('load',function(){try{window.__woCap.push(this.responseText)}catch(e){}});return s.apply(this,arguments)}})()"

@Composable
private fun LoginFrame(title: String, cancel: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = cancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = RoundedCornerShape(DT.RADIUS_LG), color = DT.BG_ELEVATED, modifier = Modifier.padding(16.dp)) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = DT.TEXT_PRIMARY, fontSize = DT.FONT_BODY_LG.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = cancel, content = cancelIconContent)
                }
                content()
            }
        }
    }
}

@Composable
private fun StatusText(status: String) {
    if (status.isNotBlank()) Text(status, color = DT.TEXT_SECONDARY, fontSize = DT.FONT_SM.sp, modifier = Modifier.padding(vertical = 4.dp))
}

/** 网页登录：内嵌登录页，用户登录完成后点按钮，[verify] 从 Cookie / 页面脚本取凭证并校验。 */
@Composable
private fun LoginWebFrame(
    title: String,
    url: String,
    cancel: () -> Unit,
    client: WebViewClient = WebViewClient(),
    verify: suspend (busy: MutableState<Boolean>, status: MutableState<String>, webView: MutableState<WebView?>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val webView = remember { mutableStateOf<WebView?>(null) }
    LoginFrame(title, cancel) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    webViewClient = client
                    loadUrl(url)
                    webView.value = this
                }
            },
            modifier = Modifier.fillMaxWidth().height(420.dp),
        )
        StatusText(status.value)
        Button(onClick = { scope.launch { verify(busy, status, webView) } }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
            with(LoginWebFrameButtonLabel(busy.value)) { invoke() }
        }
    }
}

/** OAuth 授权码登录：打开授权页，把页面给出的授权码填回，由 [exchange] 换取令牌。 */
@Composable
private fun LoginCodeFrame(
    title: String,
    authorizeUrl: String,
    cancel: () -> Unit,
    exchange: suspend (code: String, status: MutableState<String>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    LoginFrame(title, cancel) {
        Text(authorizeUrl, color = DT.TEXT_TERTIARY, fontSize = DT.FONT_XS.sp)
        TextButton(onClick = {
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }) { Text(I18n.t("打开授权页")) }
        OutlinedTextField(
            value = code.value, onValueChange = { code.value = it }, singleLine = true,
            placeholder = { Text(I18n.t("授权码")) }, modifier = Modifier.fillMaxWidth(),
        )
        StatusText(status.value)
        Button(
            onClick = {
                scope.launch {
                    busy.value = true
                    exchange(code.value.trim(), status)
                    busy.value = false
                }
            },
            enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
        ) { Text(I18n.t("确定")) }
    }
}

@Composable
fun TianyiLoginDialog(service: TianyiCloudService, onCreds: (Map<String, String>) -> Unit, cancel: () -> Unit) =
    LoginWebFrame(service.displayName, TianyiCloudService.TIANYI_LOGIN_URL, cancel) { busy, status, _ ->
        verifyTianyiLogin(service, onCreds, busy, status)
    }

@Composable
fun CmccLoginDialog(service: ChinaMobileCloudService, onCreds: (Map<String, String>) -> Unit, cancel: () -> Unit) =
    LoginWebFrame(service.displayName, CMCC_LOGIN_URL, cancel) { busy, status, _ ->
        checkCmccLogin(service, onCreds, busy, status)
    }

/** 联通云盘：每页加载时注入捕获脚本，登录后从捕获的接口响应中取令牌。 */
@Composable
fun UnicomLoginDialog(service: ChinaUnicomCloudService, onCreds: (Map<String, String>) -> Unit, cancel: () -> Unit) {
    val hook = remember {
        object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = view.evaluateJavascript(UNICOM_CAPTURE_HOOK, null)
            override fun onPageFinished(view: WebView, url: String?) = view.evaluateJavascript(UNICOM_CAPTURE_HOOK, null)
        }
    }
    LoginWebFrame(service.displayName, UNICOM_LOGIN_URL, cancel, hook) { busy, status, webView ->
        captureUnicomLogin(service, onCreds, busy, status, webView)
    }
}

/** 123 云盘：登录页把访问令牌存在 localStorage 的 authorToken 中。 */
@Composable
fun Pan123LoginDialog(service: Pan123Service, onCreds: (Map<String, String>) -> Unit, cancel: () -> Unit) =
    LoginWebFrame(service.displayName, Pan123Service.PAN123_LOGIN_URL, cancel) { busy, status, webView ->
        busy.value = true
        val raw = webView.value?.let { evalJs(it, "localStorage.getItem('authorToken')") }
        val token = runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull().orEmpty()
        val creds = mutableMapOf("accessToken" to token, "ua" to "")
        when {
            token.isBlank() -> status.value = I18n.t("未捕获到登录凭据，请先在登录页完成登录")
            service.testConnection(CloudDriveSession(creds)) -> {
                val account = Pan123Service.pan123AccountOf(token)
                if (account.isNotBlank()) creds["account"] = account
                onCreds(creds)
            }
            else -> status.value = I18n.t("验证失败：") + service.lastStatus
        }
        busy.value = false
    }

@Composable
fun AliyunLoginDialog(service: AliyunDriveService, onCreds: (Map<String, String>) -> Unit, cancel: () -> Unit) =
    LoginCodeFrame(service.displayName, service.buildAuthorizeUrl("", ""), cancel) { code, status ->
        val cfg = AliyunDriveService.parseAliyunConfig(emptyMap())
        if (service.exchangeCode(cfg, code)) onCreds(AliyunDriveService.aliyunConfigToMap(cfg))
        else status.value = I18n.t("验证失败：") + service.lastStatus
    }

@Composable
fun BaiduLoginDialog(service: BaiduNetdiskService, onCreds: (Map<String, String>) -> Unit, cancel: () -> Unit) {
    val cfg = remember { BaiduConfig() }
    LoginCodeFrame(service.displayName, service.buildAuthorizeUrl(cfg), cancel) { code, status ->
        if (service.exchangeCode(cfg, code)) onCreds(configToMap(cfg))
        else status.value = I18n.t("验证失败：") + service.lastStatus
    }
}

/** 115 扫码登录：显示二维码，轮询扫码状态（0 待扫、1 已扫、2 已确认，负数为失效），确认后取 Cookie。 */
@Composable
fun Pan115LoginDialog(service: Pan115Service, suggestedName: String, onCreds: (Map<String, String>) -> Unit, cancel: () -> Unit) {
    val qr = remember { mutableStateOf<Bitmap?>(null) }
    val status = remember { mutableStateOf("") }
    LaunchedEffect(service) {
        val session = service.createQrSession() ?: run { status.value = service.lastStatus; return@LaunchedEffect }
        qr.value = service.getQrImage(session.uid)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        status.value = I18n.t("请用 115 App 扫码登录")
        while (true) {
            when (service.getQrStatus(session)) {
                2 -> {
                    val cfg = service.fetchCookie(session, suggestedName)
                    if (cfg != null) onCreds(Pan115Service.configToMap(cfg)) else status.value = service.lastStatus
                    return@LaunchedEffect
                }
                1 -> status.value = I18n.t("已扫码，请在手机上确认")
                0 -> {}
                else -> { status.value = I18n.t("二维码已失效，请重新打开"); return@LaunchedEffect }
            }
            delay(2000)
        }
    }
    LoginFrame(service.displayName, cancel) {
        qr.value?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(220.dp).align(Alignment.CenterHorizontally)) }
        StatusText(status.value)
    }
}

/** 光鸭云盘短信登录：手机号取验证码（60 秒倒计时），填码登录。 */
@Composable
fun GuangYaPanLoginDialog(service: GuangYaPanService, suggestedName: String, onCreds: (Map<String, String>) -> Unit, cancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    val config = remember { parseGuangYaPanConfig(emptyMap()) }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(0) }
    LaunchedEffect(countdown.intValue) {
        if (countdown.intValue > 0) { delay(1000); countdown.intValue -= 1 }
    }
    LoginFrame(service.displayName, cancel) {
        OutlinedTextField(
            value = phone.value, onValueChange = { phone.value = it }, singleLine = true,
            placeholder = { Text(I18n.t("手机号")) }, modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = code.value, onValueChange = { code.value = it }, singleLine = true,
                placeholder = { Text(I18n.t("验证码")) }, modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = { scope.launch { sendGuangYaPanCode(config, service, phone, status, busy, countdown) } },
                enabled = countdown.intValue <= 0 && !busy.value,
            ) { GuangYaCountdownText(countdown) }
        }
        StatusText(status.value)
        Button(
            onClick = { scope.launch { verifyGuangYaPanLogin(service, config, suggestedName, code, status, busy, onCreds) } },
            enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
        ) { Text(I18n.t("登录")) }
    }
}
