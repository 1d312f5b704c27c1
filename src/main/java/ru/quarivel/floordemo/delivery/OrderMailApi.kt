/*
 * Builds multipart lead forms from a floor quote, or from a plain callback request, posts them to
 * a leads endpoint and returns the server's message. send turns quote, delivery and customer data
 * into labelled Russian-text form parts and attaches a PNG sketch; sendCallback sends only a name
 * and phone. Both run on Dispatchers.IO inside runCatching, so any thrown error becomes a failed
 * Result. This includes a failed check or a rejected response from submit. SharedSiteApi.current
 * must be set before send is called, or send fails at once.
 */
package ru.quarivel.floordemo.delivery

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.FloorQuote
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.site.SharedSiteApi
import ru.quarivel.floordemo.util.FloorLayoutEngine

/**
 * The default client allows 60 seconds for reading the response; pass another client to change the
 * timeouts.
 */
class OrderMailApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
) {
    suspend fun send(
        request: FloorRequest,
        quote: FloorQuote,
        city: String,
        delivery: DeliveryOption,
        customerName: String,
        customerPhone: String,
        comment: String
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Fails with a prompt to refresh the catalogue when no shared site is loaded, before
            // any other work.
            val site = SharedSiteApi.current ?: error("Откройте калькулятор и обновите каталог сайта")
            // Runs before any part is built or sent.
            site.validateQuote(request, quote)
            // Null when the delivery price is unknown or the tile price is negotiable. For
            // example, tiles at 10000 and delivery at 1500 give 11500, and a null total shows
            // fallback text in the final-cost part.
            val orderTotal = delivery.priceRub
                ?.takeIf { !quote.hasNegotiablePrice }
                ?.let { quote.tileCostRub + it }
            val layout = FloorLayoutEngine.describe(request)
            // The colour with the most raw pieces; an empty map falls back to the request's
            // primary colour.
            val anchor = quote.rawPiecesByColor.maxByOrNull { it.value }?.key ?: request.primaryColor
            // The whole title is kept when it has no " · ". For example, "Tile A · Grey" gives
            // "Tile A".
            val formatLabel = request.product.title.substringBeforeLast(" · ")
            val coating = "$formatLabel · ${anchor.label.lowercase(Locale.ROOT)}"
            // An empty colour map leaves a blank string, so the anchor's label is used instead.
            val palette = quote.rawPiecesByColor.keys.joinToString(" + ") { it.label }.ifBlank { anchor.label }
            // Keeps layout order without repeats and skips colours the quote has no raw count for.
            // Packs default to 0, and purchased pieces default to the raw count.
            val colorPieces = request.layoutColors.distinct().mapNotNull { color ->
                val raw = quote.rawPiecesByColor[color] ?: return@mapNotNull null
                val packs = quote.packsByColor[color] ?: 0
                val purchased = quote.purchasePiecesByColor[color] ?: raw
                "${color.label}: $raw шт. по раскладке; $purchased шт. ($packs уп.) к покупке"
            }.joinToString("\n")
                .ifBlank { "${anchor.label}: ${quote.purchasePieces} шт. к покупке" }
            // The sketch is rendered before the form so it can be attached as the final part.
            val sketch = OrderSketchRenderer.createPng(request, quote)
            val cityLabel = if (city.isBlank()) "Не указан" else city
            val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("Имя", customerName.ifBlank { "Не указано" })
                .addFormDataPart("Телефон", customerPhone)
                .addFormDataPart("Город", cityLabel)
                .addFormDataPart("Помещение", request.roomType.label)
                .addFormDataPart("Площадь", "${formatNumber(quote.geometryAreaM2 ?: request.areaM2, 2)} м²")
                .addFormDataPart("Запас на подрезку", "${formatNumber(request.wastePercent, 0)}%")
                .addFormDataPart("Покрытие", coating)
                .addFormDataPart("Дизайн", layout)
                .addFormDataPart("Цвета", palette)
                .addFormDataPart("Плитка по цветам", colorPieces)
                .addFormDataPart("К покупке", "${quote.purchasePieces} шт. · ${quote.packs} уп. · ${formatNumber(quote.nominalPurchaseAreaM2, 1)} м²")
                .addFormDataPart("Стоимость покрытия", if (quote.hasNegotiablePrice) "Договорная — уточняет менеджер" else money(quote.tileCostRub))
                .addFormDataPart("Транспортная компания", delivery.carrier)
                .addFormDataPart(
                    "Стоимость доставки",
                    delivery.priceRub?.let(::money) ?: "Уточняется"
                )
                .apply {
                    // Added only when the period is present and not blank.
                    delivery.period?.takeIf(String::isNotBlank)
                        ?.let { addFormDataPart("Срок доставки", it) }
                }
                .apply {
                    // Lines are joined one per line, and the part is left out when there are none.
                    if (delivery.details.isNotEmpty()) {
                        addFormDataPart("Детали доставки", delivery.details.joinToString("\n"))
                    }
                }
                .addFormDataPart("Итоговая стоимость", orderTotal?.let(::money) ?: "После уточнения доставки")
                .addFormDataPart("Расчётный груз", "${formatNumber(quote.shippingWeightKg, 1)} кг · ${formatNumber(quote.shippingVolumeM3, 3)} м³")
                .let { part ->
                    if (comment.isBlank()) part
                    else part.addFormDataPart("Комментарий", comment)
                }
                .addFormDataPart(
                    "attachment",
                    "floor-design-sketch.png",
                    sketch.toRequestBody("image/png".toMediaType())
                )
                .build()
            // The kind becomes the last path segment of the endpoint URL.
            submit(form, "calculation")
        }
    }


    suspend fun sendCallback(customerName: String, customerPhone: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Only digits are counted, so "+7 (999) 12", with 6 digits, is rejected; spaces and
                // brackets never count.
                require(customerPhone.count(Char::isDigit) >= 7) { "Проверьте номер телефона" }
                val form = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                    .addFormDataPart("Имя", customerName.ifBlank { "Не указано" })
                    .addFormDataPart("Телефон", customerPhone)
                    .build()
                submit(form, "callback")
            }
        }

    /**
     * Blocks on execute, so callers must already be off the main thread; both callers here are. A
     * body that is not JSON gives a null json and the generic error. Success needs both an HTTP
     * success code and status "sent", and the message returned may be empty.
     */
    private fun submit(form: okhttp3.MultipartBody, kind: String): String {
        val request = Request.Builder()
            .url("https://floor-shop.example/api/v1/leads/$kind")
            .header("Accept", "application/json")
            .post(form)
            .build()
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body.string()) }.getOrNull()
            val message = json?.optString("message").orEmpty()
            if (!response.isSuccessful || json?.optString("status") != "sent") {
                error(message.ifBlank { "Не удалось отправить заявку. Попробуйте позже." })
            }
            return message
        }
    }

    /**
     * Formats as currency in the ru-RU locale.
     */
    private fun money(value: Double): String =
        NumberFormat.getCurrencyInstance(Locale("ru", "RU")).format(value)

    /**
     * Drops trailing zeros: formatNumber(12.50, 2) gives "12,5" and formatNumber(12.0, 2) gives "12".
     */
    private fun formatNumber(value: Double, digits: Int): String {
        // A new formatter is made for each call because its fraction settings are changed below.
        val formatter = NumberFormat.getNumberInstance(Locale("ru", "RU"))
        formatter.maximumFractionDigits = digits
        formatter.minimumFractionDigits = 0
        return formatter.format(value)
    }
}
