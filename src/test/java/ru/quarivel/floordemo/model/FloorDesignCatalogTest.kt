package ru.quarivel.floordemo.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FloorDesignCatalogTest {
    @Test
    fun designsAreFoundByIdAndCoverEveryCategory() {
        val templates = FloorDesignCatalog.templates
        assertEquals(templates.size, templates.map { it.id }.distinct().size)
        templates.forEach { assertEquals(it, FloorDesignCatalog.find(it.id)) }
        assertNull(FloorDesignCatalog.find(null))
        assertNull(FloorDesignCatalog.find("unknown"))
        assertTrue(FloorDesignCategory.entries.all { category -> templates.count { it.category == category } >= 2 })
        assertTrue(templates.any { it.popular })
        // The label follows the id through a request and a zone assignment.
        val request = FloorRequest(pattern = FloorPattern.TEMPLATE, designTemplateId = "drawing_arrow")
        assertEquals("Стрелка", request.designLabel)
        assertEquals("Стрелка", request.withZoneCount(2).zoneDesigns.first().designLabel)
    }
}
