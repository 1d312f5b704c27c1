package ru.quarivel.floordemo.admin

/**
 * Looks up items[index] and keys it. An index outside items throws.
 */
internal class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
