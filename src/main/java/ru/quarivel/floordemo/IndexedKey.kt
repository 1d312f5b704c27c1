/*
 * Turns an item-based key function into a lookup by index; an out-of-range index throws.
 */
package ru.quarivel.floordemo

class IndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
