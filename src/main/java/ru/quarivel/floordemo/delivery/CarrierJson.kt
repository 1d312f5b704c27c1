/*
 * Turns loosely typed carrier JSON into numbers, short plain text, nested objects found by key and
 * a readable error message, and builds city keys and display strings. cleanText is the common
 * filter behind firstString and apiError, so anything it rejects never counts as text. The tree
 * walkers go depth-first in key and index order, and nothing is stored between calls.
 */
package ru.quarivel.floordemo.delivery

import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Shared parsing helpers for carrier API responses. */
object CarrierJson {
    /**
     * Strings drop spaces, turn a comma into a dot and keep only digits, dots and minus, then lose
     * trailing dots: "500 руб." gives 500.0 and "1 234,50 ₽" gives 1234.5. Other types give null.
     */
    fun number(value: Any?): Double? =
        when (value) {
            is Number -> value.toDouble()
            is String ->
                value
                    .replace("\u00A0", "")
                    .replace(" ", "")
                    .replace(',', '.')
                    .replace(Regex("[^0-9.\\-]"), "")
                    .trimEnd('.')
                    .toDoubleOrNull()
            else -> null
        }

    /**
     * Null and JSONObject.NULL come out blank, hence null. Text starting with { or [ is rejected
     * because that is how a nested object or array prints.
     */
    fun cleanText(value: Any?, maxLength: Int = 240): String? {
        val text = (if (value == null || value == JSONObject.NULL) "" else value.toString())
            .replace(Regex("<[^>]*>"), " ")
            .replace("&nbsp;", " ", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true)
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(maxLength)
        return text.takeUnless { it.isBlank() || it.startsWith("{") || it.startsWith("[") }
    }

    fun firstString(json: JSONObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> cleanText(json.opt(key)) }

    /**
     * Each object is added before the objects nested in it; arrays are walked but not added.
     */
    fun collectObjects(value: Any?, destination: MutableList<JSONObject>) {
        when (value) {
            is JSONObject -> {
                destination.add(value)
                val keys = value.keys()
                while (keys.hasNext()) collectObjects(value.opt(keys.next()), destination)
            }

            is JSONArray -> {
                for (index in 0 until value.length()) collectObjects(value.opt(index), destination)
            }
        }
    }

    /**
     * Requested keys are tried on an object before its children are searched; only object values
     * match, and the first depth-first hit wins.
     */
    fun findObject(value: Any?, requestedKeys: Set<String>): JSONObject? =
        when (value) {
            is JSONObject -> {
                requestedKeys.firstNotNullOfOrNull { key -> value.optJSONObject(key) }
                    ?: run {
                        val keys = value.keys()
                        var result: JSONObject? = null
                        while (keys.hasNext()) {
                            result = findObject(value.opt(keys.next()), requestedKeys)
                            if (result != null) break
                        }
                        result
                    }
            }

            is JSONArray -> {
                var result: JSONObject? = null
                for (index in 0 until value.length()) {
                    result = findObject(value.opt(index), requestedKeys)
                    if (result != null) break
                }
                result
            }

            else -> null
        }

    /**
     * Order: the value itself as text, then top-level message keys, then each error collection;
     * the first readable text wins, else null.
     */
    fun apiError(value: Any?): String? {
        cleanText(value)?.let { return it }
        val json = value as? JSONObject ?: return null
        firstString(json, "message", "error", "errorMessage", "detail", "description")?.let {
            return it
        }
        // An object item gives its own message keys; any other item is read as text.
        listOf("errors", "validationErrors", "validation_errors").forEach { key ->
            when (val errors = json.opt(key)) {
                is JSONArray -> {
                    for (index in 0 until errors.length()) {
                        val item = errors.opt(index)
                        val message =
                            (item as? JSONObject)?.let {
                                firstString(it, "message", "error", "description", "detail")
                            } ?: cleanText(item)
                        if (message != null) return message
                    }
                }

                is JSONObject -> {
                    val keys = errors.keys()
                    while (keys.hasNext()) {
                        val item = errors.opt(keys.next())
                        val message =
                            (item as? JSONObject)?.let {
                                firstString(it, "message", "error", "description", "detail")
                            } ?: cleanText(item)
                        if (message != null) return message
                    }
                }
            }
        }
        return null
    }

    /**
     * ё becomes е first because the а-я range excludes ё, so "Санкт-Петербург" and "санкт
     * петербург" both give "санктпетербург".
     */
    fun normalizeCity(value: String): String =
        value.lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace(Regex("[^a-zа-я0-9]"), "")

    /**
     * Russian digit grouping, rounded to whole rubles, with the ruble sign appended.
     */
    fun formatRub(value: Double): String {
        val format = NumberFormat.getNumberInstance(Locale("ru", "RU")).apply {
            maximumFractionDigits = 0
        }
        return "${format.format(value)} ₽"
    }

    fun formatKg(value: Double): String = formatDecimal(value, 1)

    fun formatM(value: Double): String = formatDecimal(value, 2)

    fun formatM3(value: Double): String = formatDecimal(value, 3)

    /**
     * The US locale forces a dot; trailing zeros and a bare dot are then stripped, so
     * formatM3(2.0) gives "2".
     */
    private fun formatDecimal(value: Double, digits: Int): String =
        "%.${digits}f".format(java.util.Locale.US, value).trimEnd('0').trimEnd('.')
}
