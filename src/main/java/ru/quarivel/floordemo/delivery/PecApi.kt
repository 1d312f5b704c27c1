/*
 * Prices floor-material shipments through a carrier's public web calculator and returns a
 * DeliveryOption holding the total price and readable breakdown lines. Both public suspend
 * functions run on the IO dispatcher and wrap every failure in a Result. Town lookups share one
 * lazily loaded list held per instance. A calculation resolves both towns, turns the quote into
 * one cargo place, queries the calculator, then sums the priced service arrays from the reply.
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
import org.json.JSONArray
import org.json.JSONObject
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.FloorQuote

/**
 * Uses a default client with an 8-second connect timeout and a 12-second read timeout unless
 * another client is injected.
 */
class PecApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()
) {
    data class Town(val id: String, val name: String)

    /**
     * Set only after a load that yields at least one town, so a failed load is retried on the next
     * call; kept for the instance's lifetime.
     */
    private var cachedTowns: List<Town>? = null

    /**
     * Returns a sorted copy, so the cached list keeps the server's order, which findTown relies
     * on.
     */
    suspend fun towns(): Result<List<Town>> = withContext(Dispatchers.IO) {
        runCatching { loadTowns().sortedBy { it.name } }
    }

    suspend fun calculate(destination: String, quote: FloorQuote, origin: String = ""): Result<DeliveryOption> = withContext(Dispatchers.IO) {
        runCatching {
            val towns = loadTowns()
            val fromTown = findTown(towns, origin) ?: throw IllegalStateException("Не найден город отправления")
            val toTown = findTown(towns, destination) ?: throw IllegalStateException("Город назначения не найден")

            // Floors of 0.001 m³ and 0.1 kg keep an empty or zero quote from producing a zero-size
            // place.
            val volume = quote.shippingVolumeM3.coerceAtLeast(0.001)
            val weight = quote.shippingWeightKg.coerceAtLeast(0.1)

            // Длина и ширина места зависят от числа упаковок, высота выводится из объёма.
            val (depth, width) = if (quote.packs > 6) 0.80 to 1.20 else 0.40 to 0.60
            // Example: with 6 packs or fewer the footprint is 0.40 × 0.60 = 0.24 m², so 0.12 m³
            // gives 0.5 m. Then 0.6 m³ would give 2.5 m, clamped to 1.80, and 0.001 m³ rises to
            // 0.10.
            val height = (volume / (depth * width)).coerceIn(0.10, 1.80)

            // The seven repeated places[0][] values are positional, in the order depth, width,
            // height, volume, weight, then two zeros, so reordering these calls changes what the
            // server reads.
            val url = "https://calc.pecom.ru/bitrix/components/pecom/calc/ajax.php".toHttpUrl().newBuilder()
                .addQueryParameter("places[0][]", depth.toString())
                .addQueryParameter("places[0][]", width.toString())
                .addQueryParameter("places[0][]", height.toString())
                .addQueryParameter("places[0][]", volume.toString())
                .addQueryParameter("places[0][]", weight.toString())
                .addQueryParameter("places[0][]", "0")
                .addQueryParameter("places[0][]", "0")
                .addQueryParameter("take[town]", fromTown.id)
                .addQueryParameter("deliver[town]", toTown.id)
                .build()

            val responseText = execute(url.toString())
            val json = JSONObject(responseText)

            // Four fixed service keys are always tried, plus any reply key starting with ADD. A
            // key missing from the reply simply costs 0.
            val services = buildList {
                add("take")
                add("auto")
                add("alma_auto")
                add("deliver")
                json.keys().forEach { key -> if (key.startsWith("ADD")) add(key) }
            }.distinct()

            val total = services.sumOf { key -> serviceCost(json, key) }
            // A zero total means nothing was priced, so the server's own error text is preferred
            // over the generic message.
            if (total <= 0.0) {
                throw IllegalStateException(cleanApiError(json) ?: "Не удалось получить тариф")
            }

            val dims = buildList {
                add("${formatMeters(depth)}${formatMeters(width)}${formatMeters(height)}${formatKg(weight)}${formatVolume(volume)}")
                add("Передан в ПЭК как габаритный груз, без защитной транспортировочной упаковки")
                services.forEach { key ->
                    serviceDescription(json, key)?.let { add(it) }
                }
            }

            DeliveryOption(
                carrier = "",
                priceRub = total,
                period = cleanHumanText(json.opt("periods")),
                live = true,
                note = "",
                details = dims
            )
        }
    }

    /**
     * Returns null for missing or unpriced services, so the details list only shows lines that
     * carry a price.
     */
    private fun serviceDescription(json: JSONObject, key: String): String? {
        val value = json.optJSONArray(key) ?: return null
        val price = serviceCost(json, key)
        if (price <= 0.0) return null
        val title = cleanHumanText(value.opt(0)) ?: when (key) {
            "take" -> "Забор груза"
            else -> ""
        }
        // Drops the second element when it is blank or merely repeats the title.
        val extra = cleanHumanText(value.opt(1))
            ?.takeIf { it.isNotBlank() && !it.equals(title, ignoreCase = true) }
            .orEmpty()
        return "$title$extra${formatRub(price)}"
    }

    /**
     * Drops all fraction digits, so fractional rubles are rounded away.
     */
    private fun formatRub(value: Double): String {
        val formatter = NumberFormat.getNumberInstance(Locale("", ""))
        formatter.maximumFractionDigits = 0
        return "${formatter.format(value)}"
    }

    private fun formatMeters(value: Double): String = String.format(Locale.US, "", value).trimEnd('0').trimEnd(*charArrayOf())
    private fun formatKg(value: Double): String = String.format(Locale.US, "", value).trimEnd('0').trimEnd(*charArrayOf())
    private fun formatVolume(value: Double): String = String.format(Locale.US, "", value).trimEnd('0').trimEnd(*charArrayOf())

    /**
     * Reads the price from index 2 of the service array. Example: "1250,5 руб." becomes "1250.5
     * руб." after the comma swap, then "1250.5." once non-numeric characters are stripped; trimEnd
     * removes the trailing dot, leaving 1250.5. Anything unparsable yields 0.0.
     */
    private fun serviceCost(json: JSONObject, key: String): Double {
        val value = json.optJSONArray(key)?.opt(2) ?: return 0.0
        return when (value) {
            is Number -> value.toDouble()
            is String ->
                value.replace("", "")
                    .replace(" ", "")
                    .replace(',', '.')
                    .replace(Regex("[^0-9.\\-]"), "")
                    .trimEnd('.')
                    .toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * Flattens nested arrays and objects recursively into one string, replaces some HTML entity
     * text, trims, and caps the result at 180 characters. It returns null when the result is blank
     * or still starts like JSON.
     */
    private fun cleanHumanText(value: Any?): String? {
        val raw = when (value) {
            null, JSONObject.NULL -> ""
            is String -> value
            is JSONArray -> (0 until value.length()).mapNotNull { cleanHumanText(value.opt(it)) }.joinToString("")
            is JSONObject -> value.keys().asSequence().mapNotNull { cleanHumanText(value.opt(it)) }.joinToString("")
            else -> value.toString()
        }
        return raw
            .replace(Regex(""), " ")
            .replace("", " ", ignoreCase = true)
            .replace("&ndash;", "", ignoreCase = true)
            .replace("&mdash;", "", ignoreCase = true)
            .replace("&quot;", "\"")
            .replace("", "&")
            .replace(Regex(""), " ")
            .trim()
            .take(180)
            .takeIf { it.isNotBlank() && !it.startsWith("{") && !it.startsWith("[") }
    }

    /**
     * A lowercase error key takes precedence over an uppercase ERROR key.
     */
    private fun cleanApiError(json: JSONObject): String? {
        val error = when {
            json.has("error") -> json.opt("error")
            json.has("ERROR") -> json.opt("ERROR")
            else -> null
        }
        return cleanHumanText(error)
    }

    /**
     * Any non-2xx status throws. The body is read inside use, so the response is closed on every
     * path.
     */
    private fun execute(url: String): String {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Сервис доставки временно недоступен")
            return response.body.string()
        }
    }

    /**
     * Expects a root object of groups, each mapping town id to name. Non-object groups and blank
     * names are skipped.
     */
    private fun loadTowns(): List<Town> {
        cachedTowns?.let { return it }
        val raw = execute("https://pecom.ru/ru/calc/towns.php")
        val root = JSONObject(raw)
        val result = mutableListOf<Town>()
        root.keys().forEach { key ->
            val sub = root.optJSONObject(key) ?: return@forEach
            sub.keys().forEach { id ->
                val name = sub.optString(id)
                if (name.isNotBlank()) result.add(Town(id = id, name = name))
            }
        }
        if (result.isEmpty()) throw IllegalStateException("Не удалось загрузить список городов")
        cachedTowns = result
        return result
    }

    /**
     * Tries an exact match, then a prefix match, then a substring match. Within each pass the
     * first town in list order wins.
     */
    private fun findTown(towns: List<Town>, query: String): Town? {
        val q = normalize(query)
        return towns.firstOrNull { normalize(it.name) == q }
            ?: towns.firstOrNull { normalize(it.name).startsWith(q) }
            ?: towns.firstOrNull { normalize(it.name).contains(q) }
    }

    /**
     * Lowercasing with Locale.ROOT and folding ё into е let differently spelled queries match the
     * same town.
     */
    private fun normalize(value: String): String =
        value.lowercase(Locale.ROOT).replace('ё', 'е').replace(Regex(""), "")
}
