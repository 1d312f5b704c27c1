/*
 * Pins down how CarrierJson parses money amounts and carrier error replies given as text or as
 * JSON.
 */
package ru.quarivel.floordemo.delivery

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CarrierJsonTest {
    @Test
    fun numberTakesNumbersAndRussianMoneyText() {
        assertEquals(1234.0, CarrierJson.number(1234)!!, 0.0)
        assertEquals(1234.5, CarrierJson.number("1 234,50 руб.")!!, 0.0)
        assertEquals(1000.0, CarrierJson.number("1\u00A0000 ₽")!!, 0.0)
        // Dots as thousands separators are not accepted, and JSON null gives null rather than
        // zero.
        assertNull(CarrierJson.number("1.234,50"))
        assertNull(CarrierJson.number(JSONObject.NULL))
    }

    @Test
    fun apiErrorPrefersPlainTextThenMessageThenErrorLists() {
        // Text is trimmed and its tags dropped, but text that is itself a JSON document yields
        // null.
        assertEquals("Сервис недоступен", CarrierJson.apiError(" Сервис <b>недоступен</b> "))
        assertEquals(
            "Главное",
            CarrierJson.apiError(JSONObject("""{"message":"Главное","errors":[{"detail":"Второе"}]}""")),
        )
        // An errors entry without a detail is skipped in favour of the first one that has one.
        assertEquals(
            "Из списка",
            CarrierJson.apiError(JSONObject("""{"errors":[{"code":1},{"detail":"Из списка"}]}""")),
        )
        assertEquals(
            "Поле пустое",
            CarrierJson.apiError(JSONObject("""{"validationErrors":{"title":"Поле пустое"}}""")),
        )
        assertNull(CarrierJson.apiError(JSONObject("""{"status":500}""")))
        assertNull(CarrierJson.apiError("""{"message":"сырой JSON"}"""))
    }
}
