/*
 * Maps a list index to the key computed for the item at that index.
 */
package ru.quarivel.floordemo.admin

class PromotionItemKeyAt<T>(
    private val key: ((T) -> Any),
    private val items: List<T>
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
