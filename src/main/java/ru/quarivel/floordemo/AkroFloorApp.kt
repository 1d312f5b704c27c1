package ru.quarivel.floordemo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import ru.quarivel.floordemo.admin.AdminPanelScreen
import ru.quarivel.floordemo.delivery.OrderMailApi
import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.site.SharedAccountScreen
import ru.quarivel.floordemo.site.SharedSiteApi

@Composable
fun FloorDemoApp() = appRootContent()

@Composable
fun AkroFloorApp(darkTheme: Boolean, onToggleTheme: () -> Unit) {
    val context = LocalContext.current
    val siteApi = remember { SharedSiteApi(context.applicationContext) }
    val orderMail = remember { OrderMailApi() }
    LaunchedEffect(siteApi) { refreshSite(siteApi) }

    var screen by remember { mutableStateOf(AppScreen.WELCOME) }
    var step by remember { mutableStateOf(WizardStep.ROOM) }
    var request by remember { mutableStateOf(FloorRequest()) }
    var accountOpen by rememberSaveable { mutableStateOf(false) }
    var adminOpen by rememberSaveable { mutableStateOf(false) }
    var callbackOpen by rememberSaveable { mutableStateOf(false) }
    // The site's catalogue replaces the bundled one: the request keeps its product only if it is still there.
    val products = DemoCatalog.products
    LaunchedEffect(products) {
        if (request.product !in products) {
            val same = products.firstOrNull { it.id == request.product.id }
            val product = same ?: DemoCatalog.defaultFor(request.roomType)
            request = request.copy(product = product, primaryColor = if (same != null) request.primaryColor else DemoCatalog.defaultFloorColor(product))
        }
    }

    val back: () -> Unit = {
        when (screen) {
            AppScreen.WELCOME -> Unit
            AppScreen.CONFIG -> if (step == WizardStep.ROOM) screen = AppScreen.WELCOME
            else step = WizardStep.entries[step.ordinal - 1]
            AppScreen.DELIVERY -> screen = AppScreen.CONFIG
        }
    }
    if (accountOpen) {
        BackHandler { accountOpen = false }
        SharedAccountScreen(siteApi) { accountOpen = false }
        return
    }
    if (adminOpen) {
        BackHandler { adminOpen = false }
        AdminPanelScreen(onClose = { adminOpen = false })
        return
    }
    BackHandler(enabled = screen != AppScreen.WELCOME, onBack = back)

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        AppTopBar(
            showBack = screen != AppScreen.WELCOME,
            darkTheme = darkTheme,
            onBack = back,
            onToggleTheme = onToggleTheme,
            onCabinet = { adminOpen = true },
            onCallback = { callbackOpen = true },
        )
        Box(Modifier.weight(1f)) {
            when (screen) {
                AppScreen.WELCOME -> WelcomeScreen(
                    onStart = {
                        step = WizardStep.ROOM
                        screen = AppScreen.CONFIG
                    },
                    onAccount = { accountOpen = true },
                )
                AppScreen.CONFIG -> ConfigScreen(
                    step = step,
                    request = request,
                    onRequest = { request = it },
                    onStep = { step = it },
                    onDelivery = { screen = AppScreen.DELIVERY },
                )
                AppScreen.DELIVERY -> DeliveryScreen(siteApi, orderMail, request)
            }
        }
    }
    if (callbackOpen) CallbackDialog(orderMail) { callbackOpen = false }
}

@Composable
private fun AppTopBar(
    showBack: Boolean,
    darkTheme: Boolean,
    onBack: () -> Unit,
    onToggleTheme: () -> Unit,
    onCabinet: () -> Unit,
    onCallback: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showBack) TextButton(onClick = onBack, content = backButtonLabel)
            else Box(Modifier.padding(start = 8.dp)) { brandTitle() }
            Box(Modifier.weight(1f))
            TextButton(onClick = onCabinet, content = cabinetButtonLabel)
            TextButton(onClick = onCallback) {
                Icon(painterResource(R.drawable.ic_phone_callback), contentDescription = null, tint = AkroAccent, modifier = Modifier.size(18.dp))
                callbackButtonLabel()
            }
            IconButton(onClick = onToggleTheme, modifier = Modifier.semantics { contentDescription = "Сменить тему" }) {
                Text(if (darkTheme) "☀" else "☾", color = AkroAccent, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}

@Composable
private fun WelcomeScreen(onStart: () -> Unit, onAccount: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Card(shape = MaterialTheme.shapes.large) {
            Box(Modifier.fillMaxWidth().height(300.dp)) {
                Image(
                    painterResource(R.drawable.akro_garage_hero),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000)))))
                Column(Modifier.align(Alignment.BottomStart)) { welcomeHeroText() }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WelcomeBenefitIcon.entries.forEach { icon ->
                Card(Modifier.weight(1f)) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Canvas(Modifier.size(28.dp)) { drawBenefitIcon(icon) }
                        Text(icon.text, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AkroAccent, contentColor = Color.Black),
            content = startCalculationButtonContent,
        )
        OutlinedButton(onClick = onAccount, modifier = Modifier.fillMaxWidth(), content = accountButtonLabel)
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                WelcomeSiteIcon.entries.forEach { icon ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Canvas(Modifier.size(24.dp)) { drawSiteIcon(icon) }
                        Text(icon.text)
                    }
                }
            }
        }
    }
}

private val WelcomeBenefitIcon.text: String
    get() = when (this) {
        WelcomeBenefitIcon.FACTORY -> "Собственное производство"
        WelcomeBenefitIcon.WAREHOUSE -> "Склад в Смоленске"
        WelcomeBenefitIcon.TRUCK -> "Доставка по России"
    }

private val WelcomeSiteIcon.text: String
    get() = when (this) {
        WelcomeSiteIcon.FIRE -> "Не поддерживает горение"
        WelcomeSiteIcon.DROP -> "Не боится воды и масел"
        WelcomeSiteIcon.INSTALL -> "Укладка без клея и подготовки"
        WelcomeSiteIcon.LIFE -> "Служит десятилетиями"
    }

private fun DrawScope.drawBenefitIcon(icon: WelcomeBenefitIcon) {
    val w = size.width
    val h = size.height
    when (icon) {
        WelcomeBenefitIcon.FACTORY -> {
            drawPath(Path().apply {
                moveTo(0f, h); lineTo(0f, h * 0.45f); lineTo(w * 0.33f, h * 0.65f); lineTo(w * 0.33f, h * 0.45f)
                lineTo(w * 0.66f, h * 0.65f); lineTo(w * 0.66f, h * 0.15f); lineTo(w, h * 0.15f); lineTo(w, h); close()
            }, AkroAccent)
        }
        WelcomeBenefitIcon.WAREHOUSE -> {
            drawPath(Path().apply { moveTo(0f, h * 0.4f); lineTo(w / 2f, 0f); lineTo(w, h * 0.4f); lineTo(w, h); lineTo(0f, h); close() }, AkroAccent)
            drawRect(Color.Black, Offset(w * 0.3f, h * 0.55f), Size(w * 0.4f, h * 0.45f))
        }
        WelcomeBenefitIcon.TRUCK -> {
            drawRect(AkroAccent, Offset(0f, h * 0.2f), Size(w * 0.62f, h * 0.5f))
            drawRect(AkroAccent, Offset(w * 0.66f, h * 0.38f), Size(w * 0.34f, h * 0.32f))
            drawCircle(AkroAccent, h * 0.12f, Offset(w * 0.2f, h * 0.82f))
            drawCircle(AkroAccent, h * 0.12f, Offset(w * 0.8f, h * 0.82f))
        }
    }
}

private fun DrawScope.drawSiteIcon(icon: WelcomeSiteIcon) {
    val w = size.width
    val h = size.height
    when (icon) {
        WelcomeSiteIcon.FIRE -> drawPath(Path().apply {
            moveTo(w / 2f, 0f); cubicTo(w, h * 0.4f, w, h, w / 2f, h); cubicTo(0f, h, 0f, h * 0.4f, w / 2f, 0f); close()
        }, AkroAccent)
        WelcomeSiteIcon.DROP -> drawPath(Path().apply {
            moveTo(w / 2f, 0f); lineTo(w * 0.85f, h * 0.6f); cubicTo(w * 0.85f, h, w * 0.15f, h, w * 0.15f, h * 0.6f); close()
        }, AkroAccent)
        WelcomeSiteIcon.INSTALL -> for (row in 0..1) for (col in 0..1) {
            drawRect(AkroAccent, Offset(col * w * 0.52f, row * h * 0.52f), Size(w * 0.46f, h * 0.46f))
        }
        WelcomeSiteIcon.LIFE -> {
            drawCircle(AkroAccent, w / 2f, style = Stroke(w / 10f))
            drawLine(AkroAccent, Offset(w / 2f, h / 2f), Offset(w / 2f, h * 0.18f), w / 10f)
            drawLine(AkroAccent, Offset(w / 2f, h / 2f), Offset(w * 0.75f, h / 2f), w / 10f)
        }
    }
}

@Composable
private fun CallbackDialog(orderMail: OrderMailApi, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val customerName = remember { mutableStateOf("") }
    val customerPhone = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    Dialog(onDismissRequest = onClose) {
        Card {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Обратный звонок", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    IconButton(onClick = onClose, content = closeButtonLabel)
                }
                if (!sent.value) {
                    Text("Оставьте номер — менеджер перезвонит и ответит на вопросы.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    OutlinedTextField(
                        value = customerName.value,
                        onValueChange = { customerName.value = it },
                        label = callbackNameLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = customerPhone.value,
                        onValueChange = { customerPhone.value = phoneDigits(it) },
                        label = callbackPhoneLabel,
                        prefix = callbackPhonePrefix,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = {
                            setCallbackSending(sending, true)
                            setCallbackMessage(message, "")
                            scope.launch { sendCallbackRequest(orderMail, customerName, customerPhone, sending, sent, message) }
                        },
                        enabled = !sending.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (sending.value) "Отправляем…" else "Заказать звонок", fontWeight = FontWeight.Bold)
                    }
                }
                if (sent.value) Text(message.value.ifBlank { "Заявка принята, мы перезвоним" }, color = AkroAccent)
                else if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** The phone fields hold the ten digits after "+7 "; a pasted number keeps them without its 7 or 8. */
internal fun phoneDigits(text: String): String =
    text.filter(Char::isDigit).let { if (it.length == 11 && it[0] in "78") it.drop(1) else it.take(10) }

internal fun callbackCustomerName(customerName: MutableState<String>): String = customerName.value

internal fun callbackCustomerPhone(customerPhone: MutableState<String>): String = customerPhone.value

internal fun setCallbackSending(sending: MutableState<Boolean>, value: Boolean) {
    sending.value = value
}

internal fun setCallbackSent(sent: MutableState<Boolean>, value: Boolean) {
    sent.value = value
}

internal fun setCallbackMessage(message: MutableState<String>, value: String) {
    message.value = value
}
