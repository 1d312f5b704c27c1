/*
 * Adapts a per-item key function to indexes; an out-of-range index throws.
 */
package ru.quarivel.floordemo.admin

internal class ItemKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
