/*
 * Quotes terminal-to-terminal delivery of a floor-tile order through the carrier's HTTP API and
 * returns it as a DeliveryOption wrapped in Result. calculate turns the quote into cargo sizes,
 * resolves origin and destination to city codes with findCity, posts the calculation request and
 * reads the tariff with parseCalculation. Every request goes through post, which retries once on
 * IOException, and then postOnce, which sends the bearer token and turns error responses into
 * exceptions. The companion rounds metric values to fixed decimal scales before they go into the
 * JSON body.
 */
package ru.quarivel.floordemo.delivery

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.FloorQuote

/**
 * Holds the API token and an OkHttpClient; the default client allows 8 seconds to connect and 18
 * to read.
 */
internal class KitApi(
    private val token: String,
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .build(),
) {
    /**
     * Runs on Dispatchers.IO because the OkHttp calls below block; an exception thrown inside,
     * such as a blank token or an unknown city, comes back as a failed Result rather than being
     * thrown.
     */
    suspend fun calculate(
        destination: String,
        quote: FloorQuote,
        origin: String = "Смоленск",
    ): Result<DeliveryOption> = withContext(Dispatchers.IO) {
        runCatching {
            // Checked before any network call, so a missing token fails without contacting the
            // API.
            check(token.isNotBlank()) { "Токен КИТ не настроен" }
            val cargo = DeliveryCargoFactory.from(quote)
            // Each city lookup is its own POST, so one quote makes three requests before any
            // retries.
            val originCity = findCity(origin)
            val destinationCity = findCity(destination.trim())
            // The declared value is the tile cost rounded to whole roubles with a floor of 1, so
            // 0.4 becomes 0 and then 1.
            val declaredPrice = quote.tileCostRub.roundToInt().coerceAtLeast(1)

            // Sizes are sent in centimetres, and weight and volume per place, with count_place
            // giving the number of places; for example 0.6 m is sent as 60.0.
            val place = JSONObject()
                .put("height", dimensionCm(cargo.heightM))
                .put("width", dimensionCm(cargo.widthM))
                .put("length", dimensionCm(cargo.lengthM))
                .put("weight", weightKg(cargo.weightPerPlaceKg))
                .put("volume", volumeM3(cargo.volumePerPlaceM3))
                .put("count_place", cargo.places)

            val request = JSONObject()
                .put("city_pickup_code", originCity.code)
                .put("city_delivery_code", destinationCity.code)
                .put("declared_price", declaredPrice)
                .put("confirmation_price", 0)
                .put("places", JSONArray().put(place))
                .put("pick_up", 0)
                .put("delivery", 0)
                .put("insurance", 1)
                .put("have_doc", 0)
                .put("cargo_type_code", "03")
                .put("currency_code", JSONArray().put("RUB"))
                .put("all_places_same", 1)
                .put("insurance_agent_code", "8000152423")

            val rawCalculation = post("/2.0/order/calculate", request)
            val calculation = parseCalculation(rawCalculation)
            DeliveryOption(
                carrier = "КИТ",
                priceRub = calculation.cost,
                period = calculation.period,
                live = true,
                note = "API КИТ",
                details = buildList {
                    // Shows the resolved city names, which can differ from the typed input when
                    // findCity falls back to a prefix or first match.
                    add("Межтерминальная перевозка: ${originCity.name} → ${destinationCity.name}")
                    add(
                        "Груз: ${cargo.places} мест. · ${CarrierJson.formatKg(cargo.totalWeightKg)} кг · " +
                            "${CarrierJson.formatM3(cargo.totalVolumeM3)} м³",
                    )
                    add(
                        "Габарит места: ${CarrierJson.formatM(cargo.lengthM)} × ${CarrierJson.formatM(cargo.widthM)} × " +
                            "${CarrierJson.formatM(cargo.heightM)} м",
                    )
                    addAll(calculation.details)
                },
            )
        }
    }

    /**
     * Candidates come from hidden_array when it is present, otherwise from every object in the
     * response, and need both a code and a title; duplicate codes are dropped. Matching tries an
     * exact normalized title, then a title starting with the input, then the first candidate, so
     * any non-empty candidate list yields a city; only an empty list throws.
     */
    private fun findCity(city: String): KitCity {
        val request = JSONObject().put("title", city.trim())
        val root = post("/1.1/tdd/search/by-name", request)
        val objects = mutableListOf<JSONObject>()
        val cityArray = (root as? JSONObject)?.optJSONArray("hidden_array")
        if (cityArray != null) CarrierJson.collectObjects(cityArray, objects) else CarrierJson.collectObjects(root, objects)

        // Берём только записи, у которых в коде не меньше 10 цифр.
        val candidates = objects.mapNotNull { json ->
            val code = CarrierJson.firstString(json, "code", "city_code", "cityCode", "code_city", "kladr")
                ?.takeIf { item -> item.count(Char::isDigit) >= 10 }
                ?: return@mapNotNull null
            val title = CarrierJson.firstString(json, "title", "name", "city") ?: return@mapNotNull null
            KitCity(code, title)
        }.distinctBy(KitCity::code)

        val normalized = CarrierJson.normalizeCity(city)
        return candidates.firstOrNull { CarrierJson.normalizeCity(it.name) == normalized }
            ?: candidates.firstOrNull { CarrierJson.normalizeCity(it.name).startsWith(normalized) }
            ?: candidates.firstOrNull()
            ?: error("КИТ: город $city не найден")
    }

    /**
     * Makes at most two attempts. An IOException on the first attempt is stored and the request is
     * sent again, while any other exception, or any failure on the second attempt, propagates at
     * once; the return inside repeat exits post on success.
     */
    private fun post(path: String, json: JSONObject): Any {
        var lastFailure: Throwable? = null
        repeat(2) { attempt ->
            try {
                return postOnce(path, json)
            } catch (failure: Throwable) {
                lastFailure = failure
                if (attempt == 1 || failure !is IOException) throw failure
            }
        }
        throw lastFailure ?: IllegalStateException("КИТ временно недоступен")
    }

    private fun postOnce(path: String, json: JSONObject): Any {
        val httpRequest = Request.Builder()
            .url("https://capi.tk-kit.com$path")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // use closes the response, so its body is read only inside this block.
        client.newCall(httpRequest).execute().use { response ->
            val text = response.body.string()
            // The body is parsed before the status is checked, so an error response with a
            // non-JSON body fails with the malformed-response message, not the status message.
            // Text starting with "[" is parsed as an array, and anything else as an object.
            val root = runCatching {
                if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
            }.getOrElse { throw IllegalStateException("КИТ вернул некорректный ответ") }
            if (!response.isSuccessful) {
                val message = when (root) {
                        is JSONObject -> CarrierJson.apiError(root)
                        is JSONArray -> (root.optJSONObject(0)?.let(CarrierJson::apiError))
                        else -> null
                    }
                    ?: "КИТ временно недоступен"
                // 429 и ответы 5xx считаются временным отказом.
                if (response.code == 429 || response.code >= 500) {
                    throw TransientKitException(message)
                }
                // Other failing codes, such as 400 or 401, become IllegalStateException, which
                // post does not retry.
                throw IllegalStateException(message)
            }
            return root
        }
    }

    /**
     * Flattens the response into objects and picks the tariff: first a nested standart or standard
     * object, otherwise the first object with a positive cost, price or total and at least one
     * descriptive key such as time or name. If nothing matches, a top-level object's API error
     * text becomes the message when present.
     */
    private fun parseCalculation(root: Any): KitCalculation {
        val objects = mutableListOf<JSONObject>()
        CarrierJson.collectObjects(root, objects)
        val standard = objects.firstNotNullOfOrNull { json ->
            json.optJSONObject("standart") ?: json.optJSONObject("standard")
        } ?: objects.firstOrNull { json ->
            listOf("cost", "price", "total").any { key ->
                (CarrierJson.number(json.opt(key)) ?: 0.0) > 0.0
            } &&
                listOf("time", "period", "delivery_time", "detail", "details", "name").any(json::has)
        } ?: error((root as? JSONObject)?.let(CarrierJson::apiError) ?: "КИТ не вернул стандартный тариф")

        // Takes the first of the three keys holding a positive number, so cost 0 with price 1500
        // yields 1500.
        val cost = listOf("cost", "price", "total")
            .firstNotNullOfOrNull { key -> CarrierJson.number(standard.opt(key))?.takeIf { it > 0.0 } }
            ?: error("КИТ не вернул стоимость")
        // A period without letters gets a days suffix, so "3" becomes "3 дн." while text that
        // already has letters is kept as is.
        val period = CarrierJson.firstString(standard, "time", "period", "delivery_time", "days")
            ?.let { value -> if (value.any(Char::isLetter)) value else "$value дн." }
        val details = mutableListOf<String>()
        val detailArray = standard.optJSONArray("detail") ?: standard.optJSONArray("details")
        if (detailArray != null) {
            for (index in 0 until detailArray.length()) {
                // Entries that are not objects or have no name are skipped; a positive price or
                // cost is added after the name.
                val item = detailArray.optJSONObject(index) ?: continue
                val name = CarrierJson.firstString(item, "name", "title", "service") ?: continue
                val price = CarrierJson.number(item.opt("price")) ?: CarrierJson.number(item.opt("cost"))
                details += if (price != null && price > 0.0) "$name · ${CarrierJson.formatRub(price)}" else name
            }
        }
        details += "Тариф получен напрямую от КИТ; окончательная сумма зависит от фактического обмера груза"
        return KitCalculation(cost, period, details)
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * Converts metres to centimetres at two decimals with HALF_UP, so 0.12345 m gives 12.345
         * and then 12.35.
         */
        internal fun dimensionCm(valueM: Double): Double = (valueM * 100.0).rounded(2)
        internal fun weightKg(value: Double): Double = value.rounded(3)
        internal fun volumeM3(value: Double): Double = value.rounded(4)

        /**
         * BigDecimal.valueOf starts from the double's shortest decimal string, so 12.345 rounds as
         * the decimal 12.345 and not as its binary approximation.
         */
        private fun Double.rounded(scale: Int): Double =
            BigDecimal.valueOf(this).setScale(scale, RoundingMode.HALF_UP).toDouble()
    }
}
