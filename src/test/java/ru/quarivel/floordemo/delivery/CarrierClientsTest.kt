/*
 * Exercises the carrier price clients against a local stub service. Some tests go through OkHttp
 * interceptors that read requests, count calls or replace replies. Each calculate call takes the
 * destination city first, then the shared FloorQuote, then an optional origin city. It returns a
 * Result, and a failure's message is checked word for word.
 */
package ru.quarivel.floordemo.delivery

import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.quarivel.floordemo.model.FloorQuote

/** Needs the stand-ins of stubs/carriers.py running (python3 stubs/server.py). */
class CarrierClientsTest {
    // 150 kg and 0.3 m³ in 4 packs: one 0.55×0.55 m box.
    private val quote = FloorQuote(
        20.0, null, 21.0, 300, 304, 4, emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(),
        21.0, 1500.0, 140.0, 150.0, 0.3, 30000.0, null, null,
    )

    /**
     * Builds a client whose single application interceptor sees, and may answer, every request the
     * API makes.
     */
    private fun client(interceptor: Interceptor) = OkHttpClient.Builder().addInterceptor(interceptor).build()

    /**
     * A response built from the request alone, so no network call is made for it.
     */
    private fun answer(chain: Interceptor.Chain, code: Int, json: String): Response =
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("stub")
            .body(json.toResponseBody()).build()

    @Test
    fun dellinPricesBetweenDefaultTerminalsAndReportsUnknownCity() = runBlocking {
        // The arguments are destination, quote and origin: the details name Smolensk as the
        // departure and Moscow as the receipt.
        val option = DellinApi("stub-dellin-appkey").calculate("Москва", quote, "Смоленск").getOrThrow()
        assertEquals("Деловые Линии", option.carrier)
        assertTrue(option.priceRub!! > 0.0)
        assertTrue(option.period!!.endsWith(" дн."))
        // Each city lists a non-default terminal first; the default one is chosen.
        assertTrue(option.details.any { it.startsWith("Отправление: Смоленск Южный") })
        assertTrue(option.details.any { it.startsWith("Получение: Москва Север") })
        assertTrue(option.details.any { it.startsWith("Межтерминальная перевозка · ") })

        // An unknown destination fails the Result instead of throwing.
        val unknown = DellinApi("stub-dellin-appkey").calculate("Урюпинск", quote, "Смоленск")
        assertEquals("Терминалы по запросу «Урюпинск» не найдены", unknown.exceptionOrNull()?.message)
    }

    @Test
    fun dellinShipsOnTheNextWeekday() = runBlocking {
        var produceDate: String? = null
        // Records the shipping date from the one request whose body has a delivery object. Other
        // requests pass through without being recorded.
        val api = DellinApi("stub-dellin-appkey", client { chain ->
            val buffer = Buffer().also { chain.request().body!!.writeTo(it) }
            JSONObject(buffer.readUtf8()).optJSONObject("delivery")?.let {
                produceDate = it.getJSONObject("derival").getString("produceDate")
            }
            chain.proceed(chain.request())
        })
        api.calculate("Калуга", quote, "Смоленск").getOrThrow()
        // The expected date is tomorrow, moved past a weekend. On a Friday, Saturday and Sunday
        // are skipped and Monday is expected.
        var expected = LocalDate.now().plusDays(1)
        while (expected.dayOfWeek == DayOfWeek.SATURDAY || expected.dayOfWeek == DayOfWeek.SUNDAY) {
            expected = expected.plusDays(1)
        }
        assertEquals(expected.toString(), produceDate)
    }

    @Test
    fun kitPricesStandardTariffAndReportsUnknownCity() = runBlocking {
        val option = KitApi("stub-kit-token").calculate("Санкт-Петербург", quote, "Смоленск").getOrThrow()
        assertEquals("КИТ", option.carrier)
        assertTrue(option.priceRub!! > 0.0)
        assertTrue(option.period!!.endsWith(" дн."))
        // The route detail reads origin → destination.
        assertTrue("Межтерминальная перевозка: Смоленск → Санкт-Петербург" in option.details)
        assertTrue(option.details.any { it.startsWith("Страхование груза · ") })

        // Without the third argument the client uses its own origin.
        val unknown = KitApi("stub-kit-token").calculate("Урюпинск", quote)
        assertEquals("Город «Урюпинск» не найден", unknown.exceptionOrNull()?.message)
    }

    @Test
    fun kitRetriesAServerErrorOnce() = runBlocking {
        var failures = 1
        var calls = 0
        // Answers 503 while failures is above zero, decrementing it on each call, and after that
        // lets requests reach the stub. The same interceptor is reused below once the counters are
        // reset.
        val flaky = Interceptor { chain ->
            calls++
            if (failures-- > 0) answer(chain, 503, """{"message":"Сервис перегружен"}""") else chain.proceed(chain.request())
        }
        assertTrue(KitApi("stub-kit-token", client(flaky)).calculate("Москва", quote).isSuccess)
        // 4 calls: the failed one, its retry, and two further requests of the calculation.
        assertEquals(4, calls)

        failures = 2
        calls = 0
        val result = KitApi("stub-kit-token", client(flaky)).calculate("Москва", quote)
        // With two failures in a row the retry fails too. Only 2 calls are made, and the message
        // comes from the 503 body.
        assertEquals("Сервис перегружен", result.exceptionOrNull()?.message)
        assertEquals(2, calls)
    }

    @Test
    fun jdePricesByWeightAndVolumeAndReportsUnknownCity() = runBlocking {
        val option = JdeApi().calculate("Казань", quote, "Смоленск").getOrThrow()
        assertTrue(option.priceRub!! > 0.0)
        assertNotNull(option.period)
        // Three detail lines are expected for this route.
        assertEquals(3, option.details.size)

        val unknown = JdeApi().calculate("Урюпинск", quote, "Смоленск")
        assertEquals("Пункт назначения «Урюпинск» не найден", unknown.exceptionOrNull()?.message)
    }

    @Test
    fun pecListsTownsPricesAndReportsUnknownCity() = runBlocking {
        val api = PecApi()
        val towns = api.towns().getOrThrow().map { it.name }
        // The towns must include the origin city and come sorted by name.
        assertTrue("Смоленск" in towns && towns == towns.sorted())
        val option = api.calculate("Москва", quote, "Смоленск").getOrThrow()
        assertTrue(option.priceRub!! > 0.0)
        assertNotNull(option.period)
        assertTrue(option.details.size >= 3)

        val unknown = api.calculate("Урюпинск", quote, "Смоленск")
        assertEquals("Город назначения не найден", unknown.exceptionOrNull()?.message)
    }

    @Test
    fun pecSumsTheRouteAndAddedServices() = runBlocking {
        val api = PecApi(client { chain ->
            if (chain.request().url.host == "pecom.ru") {
                // The towns reply maps each region to pairs of id and name.
                answer(chain, 200, """{"Смоленская область":{"1":"Смоленск"},"Москва":{"2":"Москва"}}""")
            } else {
                answer(
                    chain, 200,
                    """{"take":["a","",100],"auto":["b","","1 000,5"],"deliver":["c","",0],""" +
                        """"ADD_2":["d","",50],"other":["e","",999],"periods":"2"}""",
                )
            }
        })
        // take 100 + auto "1 000,5" read as 1000.5 + deliver 0 + ADD_2 50 = 1150.5. The 999 of the
        // "other" entry is left out.
        assertEquals(1150.5, api.calculate("Москва", quote, "Смоленск").getOrThrow().priceRub!!, 0.001)
    }
}
