package ru.quarivel.floordemo.delivery

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.quarivel.floordemo.calc.FloorCalculator
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.site.SharedSiteApi

/** Needs the stub server: `python3 stubs/server.py` (floor-shop.example is stubs/ordermail.py). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderMailApiTest {
    @Test
    fun calculationIsSentOnlyFromTheSitesCatalogueAndStoredWithItsSketch() = runBlocking {
        val site = SharedSiteApi(ApplicationProvider.getApplicationContext())
        val send = {
            val request = FloorRequest(product = DemoCatalog.products.first())
            runBlocking {
                OrderMailApi().send(request, FloorCalculator.calculate(request), "Казань", DeliveryOption("КИТ", 2500.0, "3–5 дн.", true), "Пётр", "+7 999 123-45-67", "")
            }
        }
        site.restoreCatalog()
        assertEquals("Обновите каталог сайта: расчёт сделан по встроенному каталогу", send().exceptionOrNull()?.message)

        site.refreshCatalog()
        val number = Regex("№(\\d+)").find(send().getOrThrow())!!.groupValues[1]
        val folder = File("stubs/run/leads/$number-calculation")
        assertTrue(File(folder, "lead.txt").readText().contains("Город: Казань"))
        assertTrue(File(folder, "floor-design-sketch.png").length() > 0)
    }
}
