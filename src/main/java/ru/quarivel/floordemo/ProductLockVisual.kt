package ru.quarivel.floordemo

/**
 * A new value must be handled by every exhaustive when over this enum.
 */
private enum class ProductLockVisual { OPEN_T, HIDDEN_T, HIDDEN_CLIPS }
