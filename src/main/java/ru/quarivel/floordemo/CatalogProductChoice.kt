/*
 * Pairs a product with a floor colour and derives one string key from the pair.
 */
package ru.quarivel.floordemo

import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.Product

data class CatalogProductChoice(
    val product: Product,
    val floorColor: FloorColor,
) {
    /**
     * Joins the product id and the lowercased colour name with a hyphen, so id 7 with colour RED
     * yields 7-red.
     */
    val key: String get() = "${product.id}-${floorColor.name.lowercase()}"
}
