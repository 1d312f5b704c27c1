/*
 * Content type function returning null for every item.
 */
package ru.quarivel.floordemo.admin

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
