package ru.quarivel.floordemo.admin

/**
 * Every item gets the same null content type, whatever it is.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
