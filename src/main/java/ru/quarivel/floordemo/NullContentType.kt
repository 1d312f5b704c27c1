/*
 * A content-type function that returns null for every item.
 */
package ru.quarivel.floordemo

class NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
