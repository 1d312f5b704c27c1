/*
 * Adapts a per-item content type function to indexes by looking up items.
 */
package ru.quarivel.floordemo.admin

internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
