/*
 * Maps a list index to the content type its item's selector returns; an out-of-range index throws.
 */
package ru.quarivel.floordemo.admin

class PromotionItemContentTypeAt<T>(
    private val contentType: ((T) -> Any?),
    private val items: List<T>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
