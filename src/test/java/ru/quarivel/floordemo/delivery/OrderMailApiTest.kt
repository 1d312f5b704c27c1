/*
 * Checks that OrderMailApi refuses an order whose quote was worked out from the bundled catalogue.
 * The test expects DemoCatalog still to hold the bundled list after SharedSiteApi.restoreCatalog.
 * In that case send returns a failed Result asking for the site catalogue to be updated.
 */
package ru.quarivel.floordemo.delivery

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.quarivel.floordemo.calc.FloorCalculator
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.site.SharedSiteApi

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderMailApiTest {
    @Test
    fun calculationFromTheBundledCatalogueIsRefused() = runBlocking {
        SharedSiteApi(ApplicationProvider.getApplicationContext()).restoreCatalog()
        val request = FloorRequest(product = DemoCatalog.products.first())
        val sent = OrderMailApi().send(request, FloorCalculator.calculate(request), "Казань", DeliveryOption("КИТ", 2500.0, "3–5 дн.", true), "Пётр", "+7 999 123-45-67", "")
        assertEquals("Обновите каталог сайта: расчёт сделан по встроенному каталогу", sent.exceptionOrNull()?.message)
    }
}
