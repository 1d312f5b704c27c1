/*
 * Requests delivery rates for one city and quote, then writes the options, an error message and
 * the loading flag into Compose state holders. Results and errors are applied only while the
 * trimmed city text still equals the requested city, so the caller must pass an already trimmed
 * city. The loading flag is cleared in every outcome, including cancellation.
 */
package ru.quarivel.floordemo

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.quarivel.floordemo.delivery.DemoDelivery
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.FloorQuote
import ru.quarivel.floordemo.site.SharedSiteApi

class FetchDeliveryRates(
    private val siteApi: SharedSiteApi,
    private val requestedCity: String,
    private val quote: FloorQuote,
    private val cityState: MutableState<String>,
    private val optionsState: MutableState<List<DeliveryOption>>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val result = siteApi.deliveryRates(requestedCity, quote)
            // Drop the response if the city was edited while the request was running.
            if (cityState.value.trim() != requestedCity) return
            // Self pickup is appended after the carrier options on every successful response.
            optionsState.value = result.options + DemoDelivery.selfPickup()
            // A partial carrier failure takes precedence over an empty result, and null clears any
            // earlier error.
            errorState.value = when {
                result.unavailableCarriers.isNotEmpty() -> {
                    "Не удалось получить тариф: ${result.unavailableCarriers.joinToString()}. Доступные тарифы показаны ниже; остальные можно уточнить у менеджера."
                }

                result.options.isEmpty() -> {
                    "Перевозчики не вернули тарифы. Повторите расчёт позже или свяжитесь с менеджером."
                }

                else -> null
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation propagates instead of being shown as an error.
            throw error
        } catch (error: Exception) {
            if (cityState.value.trim() == requestedCity) {
                errorState.value = error.message ?: "Не удалось связаться с сервером. Проверьте интернет и повторите расчёт."
            }
        } finally {
            loadingState.value = false
        }
    }
}
