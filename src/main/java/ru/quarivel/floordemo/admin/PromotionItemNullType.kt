/*
 * Ignores its argument and returns null for every item passed in.
 */
package ru.quarivel.floordemo.admin

object PromotionItemNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
