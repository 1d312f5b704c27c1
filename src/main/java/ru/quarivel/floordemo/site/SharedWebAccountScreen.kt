/*
 * Shows a full-screen dialog with a WebView that starts an account session by POSTing the grant's
 * one-time ticket, then keeps browsing on a single HTTPS host. The WebView clients write into
 * Compose state (the view, load progress, an error message, a pending file-chooser callback), and
 * the top-row buttons and back handling read it. Links to other hosts go to external apps through
 * navigate. File requests from the allowed host go through the system document picker. On dispose
 * the view is destroyed and all cookies are cleared, and reaching /login on the allowed host
 * closes the screen.
 */
package ru.quarivel.floordemo.site

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.URLEncoder
import org.json.JSONObject

@Composable
fun SharedWebAccountScreen(grant: JSONObject, onClose: () -> Unit) {
    val context = LocalContext.current
    // Null until the AndroidView factory runs, so back, reload and disposal all go through
    // null-safe calls.
    var view by remember { mutableStateOf<WebView?>(null) }
    var progress by remember { mutableStateOf(0) }
    var message by remember { mutableStateOf("") }
    // Each stored callback is answered once: with the picked URIs, or with null when a newer
    // request replaces it or the screen is disposed.
    var chooser by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var multiple by remember { mutableStateOf(false) }
    // Only content URIs are kept, and single mode keeps just the first; three picks in single mode
    // pass one URI on.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { selected ->
        val picked = selected.filter { uri -> uri.scheme == "content" }.let { list ->
            if (multiple) list else list.take(1)
        }
        // An empty result, such as a cancelled picker or only non-content URIs, becomes null
        // instead of an empty array.
        chooser?.onReceiveValue(picked.toTypedArray().takeIf(Array<Uri>::isNotEmpty))
        chooser = null
    }
    // Keyed on Unit, so the cleanup runs once, when the dialog leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            chooser?.onReceiveValue(null)
            view?.stopLoading()
            view?.clearCache(true)
            view?.destroy()
            // CookieManager is process-wide, so this clears every cookie in the app's WebView
            // store, not only the account host's.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
    }
    // Back, dialog dismissal and the Назад button share one rule: step back in WebView history
    // first, and close only when there is nothing to go back to.
    BackHandler { if (view?.canGoBack() == true) view?.goBack() else onClose() }

    Dialog(
        onDismissRequest = { if (view?.canGoBack() == true) view?.goBack() else onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), Arrangement.SpaceBetween) {
            TextButton({ if (view?.canGoBack() == true) view?.goBack() else onClose() }) {
                Text("Назад")
            }
            TextButton({ message = ""; view?.reload() }) { Text("Обновить") }
            TextButton(onClose) { Text("Закрыть") }
                }
                // Progress starts at 0, so the bar shows until the first page reports 100.
                if (progress < 100) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (message.isNotBlank()) Text(message, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
                AndroidView(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    factory = { webContext ->
                        WebView(webContext).also { web ->
                            view = web
                            web.settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                allowFileAccess = false
                                allowContentAccess = true
                                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                setSupportMultipleWindows(false)
                            }
                            CookieManager.getInstance().setAcceptCookie(true)
                            // Third-party cookies are refused for this view, so only first-party
                            // cookies are stored.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
                            web.webViewClient = object : WebViewClient() {
                                // navigate returns false for allowed-host URLs, so they load here,
                                // and true for every other URL, which cancels the load.
                                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) =
                                    navigate(context, { message = it }, r.url.toString())

                                override fun onPageFinished(v: WebView, url: String) {
                                    // Reaching the login path on the allowed host closes the
                                    // screen rather than showing a login page inside it.
                                    if (allowed(url) && Uri.parse(url).path == "/login") onClose()
                                }

                                override fun onReceivedError(
                                    v: WebView,
                                    r: WebResourceRequest,
                                    e: WebResourceError
                                ) {
                                    // Failures of subresources such as images or scripts are
                                    // ignored; only main-frame errors set the banner.
                                    if (r.isForMainFrame) {
                                        message = "Кабинет недоступен. Проверьте интернет и откройте его заново."
                                    }
                                }

                                override fun onReceivedHttpError(
                                    v: WebView,
                                    r: WebResourceRequest,
                                    response: WebResourceResponse
                                ) {
                                    if (r.isForMainFrame) {
                                        message = "Сервер не открыл кабинет (${response.statusCode}). Закройте его и повторите вход."
                                    }
                                }
                            }
                            web.webChromeClient = object : WebChromeClient() {
                                override fun onProgressChanged(v: WebView, value: Int) {
                                    progress = value
                                }

                                override fun onShowFileChooser(
                                    webView: WebView,
                                    callback: ValueCallback<Array<Uri>>,
                                    params: FileChooserParams
                                ): Boolean {
                                    // Returning false declines the request, so pages off the
                                    // allowed host get no picker.
                                    if (!allowed(webView.url.orEmpty())) return false
                                    // An earlier unanswered request is resolved with null before
                                    // it is replaced.
                                    chooser?.onReceiveValue(null)
                                    chooser = callback
                                    multiple =
                                        params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                                    val types = params.acceptTypes
                                        .flatMap { it.split(',') }
                                        .map(String::trim)
                                        .filter { '/' in it }
                                        .ifEmpty { listOf("*/*") }
                                    picker.launch(types.toTypedArray())
                                    return true
                                }
                            }
                            // getString throws JSONException if the grant has no "url" (or, below,
                            // no "ticket").
                            val url = grant.getString("url")
                            if (allowed(url) && Uri.parse(url).path == "/mobile/account/session") {
                                // Drop any previous session before posting the one-time ticket.
                                CookieManager.getInstance().removeAllCookies {
                                    // The POST is sent from the cookie-removal callback, so the
                                    // new session cookie cannot be wiped by the clearing step. The
                                    // body is a form field with the URL-encoded ticket.
                                    web.postUrl(
                                        url,
                                        "ticket=${URLEncoder.encode(grant.getString("ticket"), "UTF-8")}"
                                            .toByteArray()
                                    )
                                }
                            } else {
                                message = "Сервер вернул неподходящий адрес кабинета."
                            }
                        }
                    }
                )
            }
        }
    }
}

private fun allowed(value: String): Boolean {
    val url = Uri.parse(value)
    // Only this URI's host is compared.
    val base = Uri.parse("https://account.example")
    return url.scheme == "https" && url.host == base.host && (url.port == -1 || url.port == 443)
}

private fun navigate(
    context: Context,
    showError: (String) -> Unit,
    value: String
): Boolean {
    // Returning false lets the WebView load the URL itself.
    if (allowed(value)) return false
    // Web, phone and mail links are handed to another app; any other scheme is dropped without a
    // message.
    if (Uri.parse(value).scheme in listOf("https", "http", "tel", "mailto")) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value))) }
            .onFailure { showError("Не удалось открыть ссылку") }
    }
    // Always true for non-allowed URLs, so the WebView never loads them, whether or not an
    // external app opened them.
    return true
}
