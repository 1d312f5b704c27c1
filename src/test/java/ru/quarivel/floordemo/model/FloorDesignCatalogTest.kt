/*
 * Checks that every design template is found by its own id and that null or unknown ids find
 * nothing. It also checks that a request's designLabel follows its template id and carries into
 * the zone designs made by withZoneCount.
 */
package ru.quarivel.floordemo.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FloorDesignCatalogTest {
    @Test
    fun designsAreFoundById() {
        FloorDesignCatalog.templates.forEach { assertEquals(it, FloorDesignCatalog.find(it.id)) }
        assertNull(FloorDesignCatalog.find(null))
        assertNull(FloorDesignCatalog.find("unknown"))
        // The label follows the id through a request and a zone assignment.
        val request = FloorRequest(pattern = FloorPattern.TEMPLATE, designTemplateId = "drawing_arrow")
        assertEquals("Стрелка", request.designLabel)
        assertEquals("Стрелка", request.withZoneCount(2).zoneDesigns.first().designLabel)
    }
}
