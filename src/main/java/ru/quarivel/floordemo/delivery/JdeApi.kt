/*
 * Requests a freight price for a FloorQuote's shipping weight and volume over HTTP, parses the
 * JSON reply, and turns price, transit days and extra charges into a DeliveryOption. calculate
 * runs on the IO dispatcher inside runCatching, so network errors, non-success HTTP codes, a
 * result flag other than "1" and missing or non-positive prices all come back as a failed Result
 * instead of being thrown. The private formatters only build text for the detail lines.
 */
package ru.quarivel.floordemo.delivery

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.FloorQuote

/**
 * The default client uses an 8 s connect and 12 s read timeout; callers can pass their own client
 * instead.
 */
class JdeApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build(),
) {
    suspend fun calculate(destination: String, quote: FloorQuote, origin: String = ""): Result<DeliveryOption> = withContext(Dispatchers.IO) {
        runCatching {
            // Lower bounds keep the request valid: a weight of 0.0 is sent as 0.1 kg and a volume
            // of 0.0 as 0.001 m³.
            val weight = quote.shippingWeightKg.coerceAtLeast(0.1)
            val volume = quote.shippingVolumeM3.coerceAtLeast(0.001)
            val url = "https://api.jde.ru/vD/calculator/price".toHttpUrl().newBuilder()
                .addQueryParameter("from", origin)
                .addQueryParameter("", destination.trim())
                .addQueryParameter("smart", "1")
                .addQueryParameter("type", "1")
                .addQueryParameter("weight", weight.toString())
                .addQueryParameter("volume", volume.toString())
                .addQueryParameter("pickup", "0")
                .addQueryParameter("delivery", "0")
                .addQueryParameter("pr_mark", "0")
                .build()
            // execute() blocks the thread, which is why the whole body runs under
            // withContext(Dispatchers.IO).
            val response = client.newCall(Request.Builder().url(url).get().build()).execute()
            // use closes the response even when check throws on a non-success status.
            val content = response.use {
                check(it.isSuccessful) { "ЖДЭ временно недоступна" }
                it.body.string()
            }
            val root = JSONObject(content)
            // Any result other than "1" fails; the first service's error text is used if it is not
            // blank, otherwise a generic message.
            if (root.optString("result") != "1") {
                val serverError = root.optJSONArray("services")
                    ?.optJSONObject(0)
                    ?.optString("error")
                    ?.takeIf(String::isNotBlank)
                error(serverError ?: "Не удалось получить тариф ЖДЭ")
            }
            // A string price with a decimal comma such as "1234,5" parses as 1234.5; otherwise a
            // numeric JSON price is tried, with NaN meaning absent.
            val priceText = root.optString("price").replace(',', '.')
            val price = priceText.toDoubleOrNull()
                ?: root.optDouble("price", Double.NaN).takeIf { !it.isNaN() }
                ?: error("ЖДЭ не вернула стоимость")
            check(price > 0) { "ЖДЭ не вернула стоимость" }
            // Missing day counts default to -1, so period stays null unless both counts are
            // positive.
            val minDays = root.optInt("mindays", -1)
            val maxDays = root.optInt("maxdays", -1)
            val period = when {
                minDays > 0 && maxDays > 0 && minDays == maxDays -> "$minDays"
                minDays > 0 && maxDays > 0 -> "$minDays$maxDays"
                else -> null
            }
            val details = buildList {
                add("Межтерминальная перевозка сборного груза")
                add("${formatKg(weight)}${formatVolume(volume)}")
                // Packing and insurance lines are added only when their field parses to a positive
                // number; absent or non-numeric values add nothing.
                root.optString("in_price_make_obr").toDoubleOrNull()?.takeIf { it > 0 }?.let { packing ->
                    add("Жёсткая упаковка: ${formatRub(packing)} (входит в тариф)")
                }
                root.optString("price_cargins").toDoubleOrNull()?.takeIf { it > 0 }?.let { insurance ->
                    add("Страхование: ${formatRub(insurance)} (не включено в показанную стоимость)")
                }
                add("Расчёт ЖДЭ предварительный; окончательная стоимость зависит от фактических параметров груза")
            }
            DeliveryOption(
                "",
                price,
                period,
                true,
                "",
                details,
            )
        }
    }

    /**
     * With zero fraction digits the amount is rounded, so 1499.6 is shown as 1500 before grouping.
     */
    private fun formatRub(value: Double): String = NumberFormat.getNumberInstance(Locale("", "")).apply {
        maximumFractionDigits = 0
    }.format(value) + ""

    private fun formatKg(value: Double): String = String.format(Locale.US, "", value).trimEnd('0')
    private fun formatVolume(value: Double): String = String.format(Locale.US, "", value).trimEnd('0')
}
