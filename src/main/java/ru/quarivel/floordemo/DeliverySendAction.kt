/*
 * Sends an order through OrderMailApi.send, using the form values held in shared Compose states,
 * and then writes the outcome back into those states. The values are read when invoke runs, not
 * when the action is built. This action only ever sets orderSending to false, so raising it before
 * the call is up to the caller.
 */
package ru.quarivel.floordemo

import androidx.compose.runtime.MutableState
import ru.quarivel.floordemo.delivery.OrderMailApi
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.FloorQuote
import ru.quarivel.floordemo.model.FloorRequest

class DeliverySendAction(
    private val orderMail: OrderMailApi,
    private val request: FloorRequest,
    private val quote: FloorQuote,
    private val delivery: DeliveryOption,
    private val city: MutableState<String>,
    private val customerName: MutableState<String>,
    private val customerPhone: MutableState<String>,
    private val customerComment: MutableState<String>,
    private val orderSending: MutableState<Boolean>,
    private val orderMessage: MutableState<String>,
    private val orderFailed: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // For a pickup carrier the typed city is replaced by the fixed warehouse text.
        val deliveryCity = if (delivery.carrier.startsWith("Самовывоз")) "Самовывоз со склада в Смоленске" else city.value
        val result = orderMail.send(
            request,
            quote,
            deliveryCity,
            delivery,
            customerName.value,
            // The phone field holds digits without the country code
            "7${customerPhone.value}",
            customerComment.value,
        )
        // Sending is cleared for both success and failure, before the message is written.
        orderSending.value = false
        // On success orderFailed is left unchanged, and a null result falls back to "Заявка
        // отправлена". On failure the exception message is used, or a fallback text if it has
        // none.
        if (result.isSuccess) orderMessage.value = result.getOrNull() ?: "Заявка отправлена"
        else {
            orderFailed.value = true
            orderMessage.value = result.exceptionOrNull()?.message ?: "Не удалось отправить заявку"
        }
    }
}
