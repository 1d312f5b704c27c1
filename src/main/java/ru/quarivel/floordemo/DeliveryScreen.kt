/*
 * Builds the delivery-and-order screen for one FloorRequest: a quote computed from the request, a
 * city field that fetches delivery options, one card per option, and, once an option is selected,
 * an order form that sends the request or shares the quote. The state holders are created here and
 * passed by reference to FetchDeliveryRates, SelectDeliveryOption and DeliverySendAction, which
 * are built and invoked per event; the screen only reads the holders when it recomposes. Fetching
 * new rates clears the selection, so a new city always hides the order form until an option is
 * picked again.
 */
package ru.quarivel.floordemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.quarivel.floordemo.calc.FloorCalculator
import ru.quarivel.floordemo.delivery.DemoDelivery
import ru.quarivel.floordemo.delivery.OrderMailApi
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.site.SharedSiteApi

@Composable
internal fun DeliveryScreen(siteApi: SharedSiteApi, orderMail: OrderMailApi, request: FloorRequest) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Computed once per request value; recompositions reuse the same quote until a different
    // request arrives.
    val quote = remember(request) { FloorCalculator.calculate(request) }
    // City and the three customer fields use rememberSaveable and survive activity recreation. The
    // options, selection, loading and order-status holders use remember and start over, so after a
    // rotation the list is back to self-pickup only.
    val city = rememberSaveable { mutableStateOf("") }
    val options = remember { mutableStateOf(listOf(DemoDelivery.selfPickup())) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<DeliveryOption?>(null) }
    val customerName = rememberSaveable { mutableStateOf("") }
    val customerPhone = rememberSaveable { mutableStateOf("") }
    val customerComment = rememberSaveable { mutableStateOf("") }
    val orderSending = remember { mutableStateOf(false) }
    val orderMessage = remember { mutableStateOf("") }
    val orderFailed = remember { mutableStateOf(false) }

    // Takes the trimmed city before launching, then resets every result holder so stale options,
    // the selected option and an old order message vanish at once while the new request runs.
    // Clearing focus hides the keyboard. The trailing Unit makes the lambda a () -> Unit, the type
    // both the search icon and the IME action accept.
    val fetchRates = {
        val requestedCity = city.value.trim()
        loading.value = true
        options.value = listOf(DemoDelivery.selfPickup())
        error.value = null
        selected.value = null
        orderMessage.value = ""
        orderFailed.value = false
        focusManager.clearFocus()
        scope.launch { FetchDeliveryRates(siteApi, requestedCity, quote, city, options, error, loading)() }
        Unit
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Доставка и заявка", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                QuoteCard(request, quote)
            }
        }
        item {
            Column {
                OutlinedTextField(
                    value = city.value,
                    onValueChange = { city.value = it },
                    label = destinationCityLabel,
                    singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = fetchRates) { Icon(Icons.Filled.Search, contentDescription = "Рассчитать доставку") }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { fetchRates() }),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown while loading holds true. This screen only sets it to true, in fetchRates;
                // turning it off is left to FetchDeliveryRates, which receives the holder.
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        // The error row is inserted only while a message is set; fetchRates clears it before each
        // new request.
        error.value?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
        // Before any fetch, and right after each fetchRates call, this list holds just the
        // self-pickup option.
        items(options.value) { option ->
            Card(
                onClick = SelectDeliveryOption(option, focusManager, scope, selected, error, options, listState),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The highlight flag compares the option with the selection by ==, so it follows
                // the option's equality rather than object identity.
                with(DeliveryOptionContent(option, option == selected.value)) { invoke() }
            }
        }
        // The order form exists only while an option is selected; that option, as delivery, feeds
        // the totals, the send action and sharing.
        selected.value?.let { delivery ->
            item {
                Card {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${delivery.carrier}: ${delivery.priceRub?.let(::money) ?: "Уточняется"}", fontWeight = FontWeight.Bold)
                        // A total exists only when the delivery price is known and the quote has
                        // no negotiable price: tiles at 50 000 plus delivery at 3 000 give
                        // money(53000.0). If either condition fails, the manager-confirmation text
                        // is shown instead.
                        val total = delivery.priceRub?.takeIf { !quote.hasNegotiablePrice }?.let { quote.tileCostRub + it }
                        Text(
                            total?.let { "Итого с доставкой: ${money(it)}" } ?: "Итог — после уточнения менеджером",
                            color = AkroAccent,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        OutlinedTextField(
                            value = customerName.value,
                            onValueChange = { customerName.value = it },
                            label = orderNameLabel,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Each edit passes through phoneDigits before it is stored. The "+7 "
                        // prefix is only displayed and never becomes part of the stored value.
                        OutlinedTextField(
                            value = customerPhone.value,
                            onValueChange = { customerPhone.value = phoneDigits(it) },
                            label = orderPhoneLabel,
                            prefix = orderPhonePrefix,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = customerComment.value,
                            onValueChange = { customerComment.value = it },
                            label = orderCommentLabel,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The sending flag is set before the coroutine starts, which disables this
                        // button from the next recomposition and so blocks repeated sends. The
                        // failure flag and message are reset first so an old result does not stay
                        // next to the new attempt.
                        Button(
                            onClick = {
                                orderSending.value = true
                                orderFailed.value = false
                                orderMessage.value = ""
                                scope.launch {
                                    // All order inputs and the three status holders are passed by
                                    // reference. Nothing on this screen clears orderSending, so
                                    // re-enabling the button depends on DeliverySendAction.
                                    DeliverySendAction(
                                        orderMail, request, quote, delivery, city, customerName, customerPhone, customerComment,
                                        orderSending, orderMessage, orderFailed,
                                    )()
                                }
                            },
                            enabled = !orderSending.value,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = AkroAccent, contentColor = Color.Black),
                        ) {
                            Text(if (orderSending.value) "Отправляем…" else "Отправить заявку", fontWeight = FontWeight.Bold)
                        }
                        // The result line appears only for a non-blank message; orderFailed
                        // chooses the error color over the accent color.
                        if (orderMessage.value.isNotBlank()) {
                            Text(orderMessage.value, color = if (orderFailed.value) MaterialTheme.colorScheme.error else AkroAccent)
                        }
                        // Sharing passes the quote plus one extra line with the carrier and its
                        // price, or a pending word when the price is null.
                        OutlinedButton(
                            onClick = {
                                shareQuote(
                                    context, request, quote,
                                    listOf("Доставка: ${delivery.carrier}, ${delivery.priceRub?.let(::money) ?: "уточняется"}"),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            content = deliveryShareButtonLabel,
                        )
                    }
                }
            }
        }
        // The cost note is always the last list item, after the order form when one is shown.
        item(content = deliveryCostNote)
    }
}
