/*
 * Gets an intercity delivery quote for a floor order from the carrier's HTTP JSON API. calculate
 * builds the cargo from the quote, then resolves an origin terminal and a destination terminal
 * through the terminal-search endpoint. It then posts a calculator request and turns the parsed
 * price, period and cost lines into a DeliveryOption. Every request goes through the blocking post
 * helper, which turns bad JSON or a non-2xx status into an exception. calculate runs on the IO
 * dispatcher and wraps everything in runCatching, so such failures reach the caller as
 * Result.failure.
 */
package ru.quarivel.floordemo.delivery

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.FloorQuote

/**
 * The default client allows 8 s to connect and 18 s to read. appKey travels in the JSON body of
 * every request, not in a header.
 */
class DellinApi(
    private val appKey: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * The IO dispatcher is needed because post calls the blocking execute(). check, error and
     * network exceptions all end up in the returned Result.
     */
    suspend fun calculate(
        destination: String,
        quote: FloorQuote,
        origin: String = "Смоленск",
    ): Result<DeliveryOption> = withContext(Dispatchers.IO) {
        runCatching {
            // A blank key fails here, before any network call is made.
            check(appKey.isNotBlank()) { "Ключ Деловых Линий не настроен" }
            val cargo = DeliveryCargoFactory.from(quote)
            // The two lookups run one after the other, and each is its own HTTP request. The cargo
            // dimensions are passed so the terminal search can take the cargo size into account.
            val originTerminal = findTerminal(origin, "derival", cargo)
            val destinationTerminal = findTerminal(destination.trim(), "arrival", cargo)
            // The stated insurance value is rounded and raised to at least 1, so a tile cost of
            // 0.4 is sent as 1. The pickup date is the next weekday from nextBusinessDate.
            val body = JSONObject()
                .put("appkey", appKey)
                .put(
                    "delivery",
                    JSONObject()
                        .put("deliveryType", JSONObject().put("type", "auto"))
                        .put(
                            "derival",
                            JSONObject()
                                .put("produceDate", nextBusinessDate())
                                .put("variant", "terminal")
                                .put("terminalID", originTerminal.id),
                        )
                        .put(
                            "arrival",
                            JSONObject()
                                .put("variant", "terminal")
                                .put("terminalID", destinationTerminal.id),
                        ),
                )
                .put(
                    "cargo",
                    JSONObject()
                        .put("quantity", cargo.places)
                        .put("length", cargo.lengthM)
                        .put("width", cargo.widthM)
                        .put("height", cargo.heightM)
                        .put("weight", cargo.weightPerPlaceKg)
                        .put("totalVolume", cargo.totalVolumeM3)
                        .put("totalWeight", cargo.totalWeightKg)
                        .put("oversizedWeight", 0)
                        .put("oversizedVolume", 0)
                        .put("hazardClass", 0)
                        .put(
                            "insurance",
                            JSONObject()
                                .put("statedValue", quote.tileCostRub.roundToInt().coerceAtLeast(1))
                                .put("term", true),
                        ),
                )
            // parseCalculation throws when the response has no data object or no positive price.
            val calculation = parseCalculation(post("https://api.dellin.ru/v2/calculator.json", body))
            val details = buildList {
                add("Межтерминальная перевозка: ${originTerminal.city} → ${destinationTerminal.city}")
                // The address is appended after " · " only when the terminal has one; otherwise
                // only the name is shown.
                add("Отправление: ${originTerminal.name}${originTerminal.address?.let { " · $it" }.orEmpty()}")
                add("Получение: ${destinationTerminal.name}${destinationTerminal.address?.let { " · $it" }.orEmpty()}")
                add("Груз: ${cargo.places} мест. · ${CarrierJson.formatKg(cargo.totalWeightKg)} кг · ${CarrierJson.formatM3(cargo.totalVolumeM3)} м³")
                addAll(calculation.details)
            }
            DeliveryOption(
                "Деловые Линии",
                calculation.cost,
                calculation.period,
                true,
                "API Деловых Линий",
                details,
            )
        }
    }

    /**
     * Objects under "terminals", or the whole response if that key is absent, are collected. Each
     * one with an id becomes a candidate terminal. Its city comes from a nested object's name,
     * title or city, or from a plain text value, and falls back to the searched city.
     */
    private fun findTerminal(
        city: String,
        direction: String,
        cargo: DeliveryCargo,
    ): DellinTerminal {
        val body = JSONObject()
            .put("appkey", appKey)
            .put("search", city.trim())
            .put("direction", direction)
            .put(
                "maxCargoDimensions",
                JSONObject()
                    .put("length", cargo.lengthM)
                    .put("width", cargo.widthM)
                    .put("height", cargo.heightM)
                    .put("weight", cargo.weightPerPlaceKg)
                    .put("maxVolume", cargo.volumePerPlaceM3)
                    .put("totalVolume", cargo.totalVolumeM3)
                    .put("totalWeight", cargo.totalWeightKg),
            )
        val response = post("https://api.dellin.ru/v1/public/request_terminals.json", body)
        val candidates = mutableListOf<JSONObject>()
        CarrierJson.collectObjects(response.opt("terminals") ?: response, candidates)
        val parsed = candidates.mapNotNull { terminal ->
            CarrierJson.firstString(terminal, "id")?.let { id ->
                val resolvedCity = when (val cityValue = terminal.opt("city")) {
                    is JSONObject -> CarrierJson.firstString(cityValue, "name", "title", "city")
                    else -> CarrierJson.cleanText(cityValue)
                } ?: city
                val name = CarrierJson.firstString(terminal, "name") ?: "Терминал"
                val address = CarrierJson.firstString(terminal, "address")
                DellinTerminal(
                    id = id,
                    city = resolvedCity,
                    name = name,
                    address = address,
                    isDefault = terminal.optBoolean("default", false),
                )
            }
        }
        // Cities are compared after CarrierJson.normalizeCity. If no candidate matches, the first
        // parsed terminal is used even if it is in another city. Only an empty list raises the
        // error.
        val requestedCity = CarrierJson.normalizeCity(city)
        // Default terminals are preferred among those in the requested city.
        return parsed.sortedByDescending { it.isDefault }.firstOrNull { terminal ->
            CarrierJson.normalizeCity(terminal.city) == requestedCity
        } ?: parsed.firstOrNull() ?: error("Деловые Линии: терминал в городе $city не найден")
    }

    /**
     * Starts from tomorrow and skips weekends, so on a Friday or Saturday it returns the following
     * Monday. It uses the default time zone, and Locale.US keeps the digits ASCII.
     */
    private fun nextBusinessDate(): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        while (calendar.get(Calendar.DAY_OF_WEEK) in setOf(Calendar.SATURDAY, Calendar.SUNDAY)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
    }

    /**
     * Executes the call synchronously and closes the response with use. A body that is not a JSON
     * object raises an error whatever the HTTP code.
     */
    private fun post(url: String, json: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(json.toString().toRequestBody(JsonMediaType))
            .build()
        return client.newCall(request).execute().use { response ->
            val text = response.body.string()
            val root = runCatching { JSONObject(text) }.getOrNull()
                ?: error("Деловые Линии вернули некорректный ответ")
            // A metadata.status takes priority over the HTTP code. So an HTTP 200 whose metadata
            // status is 400 is still treated as a failure, with the API's own error text when
            // CarrierJson.apiError finds one.
            val status = root.optJSONObject("metadata")?.optInt("status", response.code)
                ?: response.code
            if (!response.isSuccessful || status !in 200..299) {
                error(CarrierJson.apiError(root) ?: "Деловые Линии временно недоступны")
            }
            root
        }
    }

    /**
     * The period is chosen in this order: a positive deliveryTerm gives days (3 gives "3 дн."),
     * then two different min and max dates give a range, then a single min date gives "до …". With
     * none of these it is null.
     */
    private fun parseCalculation(root: JSONObject): DellinCalculation {
        val data = root.optJSONObject("data")
            ?: error(CarrierJson.apiError(root) ?: "Деловые Линии не вернули расчёт")
        val price = CarrierJson.number(data.opt("price"))
            ?.takeIf { it > 0.0 }
            ?: error("Деловые Линии не вернули стоимость")
        val term = data.optInt("deliveryTerm", 0)
        val orderDates = data.optJSONObject("orderDates")
        val minDate = orderDates?.let { CarrierJson.firstString(it, "giveoutFromOspReceiver", "arrivalToOspReceiver") }
        val maxDate = orderDates?.let { CarrierJson.firstString(it, "giveoutFromOspReceiverMax", "arrivalToOspReceiverMax") }
        val period = when {
            term > 0 -> "$term дн."
            minDate != null && maxDate != null && minDate != maxDate ->
                "${minDate.formatDate()}–${maxDate.formatDate()}"
            minDate != null -> "до ${minDate.formatDate()}"
            else -> null
        }
        // The fixed disclaimer is always last. Cost components appear only when positive.
        val details = buildList {
            addPrice(this, "Межтерминальная перевозка", data.opt("intercity"))
            addPrice(this, "Страхование", data.opt("insurance"))
            addPrice(this, "Упаковка перевозчика", data.opt("packages"))
            add("Тариф получен напрямую от Деловых Линий; окончательная сумма зависит от фактического обмера груза")
        }
        return DellinCalculation(price, period, details)
    }

    /**
     * Zero, negative, missing or non-numeric values are skipped without an error.
     */
    private fun addPrice(destination: MutableList<String>, label: String, value: Any?) {
        CarrierJson.number(value)?.takeIf { it > 0.0 }?.let {
            destination.add("$label · ${CarrierJson.formatRub(it)}")
        }
    }

    /**
     * Only a value whose first ten characters look like yyyy-MM-dd is rewritten as dd.MM.yyyy,
     * dropping any time part. Anything else is returned unchanged.
     */
    private fun String.formatDate(): String {
        val date = take(10)
        if (date.length != 10 || date[4] != '-' || date[7] != '-') return this
        return "${date.substring(8, 10)}.${date.substring(5, 7)}.${date.substring(0, 4)}"
    }

    companion object {
        /**
         * Built once and shared by every request body.
         */
        private val JsonMediaType = "application/json; charset=utf-8".toMediaType()
    }
}
