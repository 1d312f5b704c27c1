/*
 * Sends the trimmed name and the phone prefixed with "7" as a callback request. It then clears the
 * sending flag. On success it marks the request sent and shows the returned text; on failure it
 * shows the error message or a fixed fallback.
 */
package ru.quarivel.floordemo

import androidx.compose.runtime.MutableState
import ru.quarivel.floordemo.delivery.OrderMailApi

internal suspend fun sendCallbackRequest(
    api: OrderMailApi,
    customerName: MutableState<String>,
    customerPhone: MutableState<String>,
    sending: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    message: MutableState<String>
) {
    val result = api.sendCallback(
        callbackCustomerName(customerName).trim(),
        "7" + callbackCustomerPhone(customerPhone)
    )
    // Cleared before branching so the flag resets on both success and failure.
    setCallbackSending(sending, false)
    result.onSuccess {
        setCallbackSent(sent, true)
        setCallbackMessage(message, it)
    }.onFailure {
        setCallbackMessage(message, it.message ?: "Не удалось заказать звонок")
    }
}
