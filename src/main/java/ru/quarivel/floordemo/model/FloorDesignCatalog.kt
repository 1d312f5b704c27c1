/*
 * Builds a fixed list of tile designs when the object is first used and lets callers look one up
 * by id. Each design call turns its digit rows into a FloorDesignTemplate whose size and colour
 * count come from the rows themselves. find returns null for a null or unknown id.
 */
package ru.quarivel.floordemo.model

/**
 * Ready-made designs for FloorPattern.TEMPLATE. Each is drawn as rows of digits, one per tile,
 * 0 being the primary colour; the grid of the room samples it, so a design fits any room.
 */
object FloorDesignCatalog {
    /**
     * The twelve entries keep the order written here. Every id is distinct, which matters because
     * find returns the first match.
     */
    val templates: List<FloorDesignTemplate> = listOf(
        design(
            "frame_wide", "Широкая рамка", FloorDesignCategory.FRAMES, true,
            "11111111",
            "11111111",
            "11000011",
            "11000011",
            "11111111",
            "11111111",
        ),
        design(
            "frame_field", "Рамка с полем", FloorDesignCategory.FRAMES, false,
            "11111111",
            "10000001",
            "10222201",
            "10222201",
            "10000001",
            "11111111",
        ),
        design(
            "parking_two", "Два машино-места", FloorDesignCategory.PARKING, true,
            "000000000",
            "011101110",
            "010101010",
            "010101010",
            "010101010",
            "000000000",
        ),
        design(
            "parking_lane", "Места и проезд", FloorDesignCategory.PARKING, false,
            "0100100100",
            "0100100100",
            "0100100100",
            "2222222222",
            "2222222222",
            "0000000000",
        ),
        design(
            "stripes_diagonal", "Диагональные полосы", FloorDesignCategory.STRIPES, true,
            "10001000",
            "01000100",
            "00100010",
            "00010001",
            "10001000",
            "01000100",
        ),
        design(
            "stripes_sides", "Полосы у стен", FloorDesignCategory.STRIPES, false,
            "10000001",
            "10000001",
            "10000001",
            "10000001",
        ),
        design(
            "zoning_cross", "Четыре зоны", FloorDesignCategory.ZONING, false,
            "00010000",
            "00010000",
            "11111111",
            "00010000",
            "00010000",
        ),
        design(
            "zoning_work", "Рабочая зона с проходом", FloorDesignCategory.ZONING, true,
            "00000000",
            "11111111",
            "22220000",
            "22220000",
            "22220000",
        ),
        design(
            "checker_large", "Крупная шахматка", FloorDesignCategory.CHECKER, false,
            "00110011",
            "00110011",
            "11001100",
            "11001100",
        ),
        design(
            "checker_diamond", "Ромб", FloorDesignCategory.CHECKER, false,
            "0001000",
            "0011100",
            "0111110",
            "0011100",
            "0001000",
        ),
        design(
            "drawing_arrow", "Стрелка", FloorDesignCategory.DRAWINGS, true,
            "0000000",
            "0001000",
            "0011100",
            "0111110",
            "0001000",
            "0001000",
            "0000000",
        ),
        design(
            "drawing_target", "Мишень", FloorDesignCategory.DRAWINGS, false,
            "0000000",
            "0111110",
            "0122210",
            "0121210",
            "0122210",
            "0111110",
            "0000000",
        ),
    )

    /**
     * A null id short-circuits to null through let; otherwise the list is scanned in order.
     */
    fun find(id: String?): FloorDesignTemplate? = id?.let { templates.firstOrNull { template -> template.id == it } }

    /**
     * Rows must be non-empty and hold only digits. An empty vararg makes first() throw, and any
     * other character makes digitToInt throw, both while the list is being built.
     */
    private fun design(
        id: String,
        label: String,
        category: FloorDesignCategory,
        popular: Boolean,
        vararg rows: String,
    ): FloorDesignTemplate {
        // Rows are joined row by row, so with rows of equal length the tile at row r and column c
        // is slots[r * width + c].
        val slots = rows.joinToString("")
        // Width comes from the first row only. The colour count is the highest digit plus one, so
        // frame_field, with digits 0, 1 and 2, has 3 and frame_wide has 2; source keeps the rows
        // split by newlines.
        return FloorDesignTemplate(
            id = id,
            label = label,
            source = rows.joinToString("\n"),
            category = category,
            width = rows.first().length,
            height = rows.size,
            sourceColorCount = slots.maxOf { it.digitToInt() } + 1,
            encodedSlots = slots,
            popular = popular,
        )
    }
}
