/*
 * Names three lock visual styles a product can be shown with.
 */
package ru.quarivel.floordemo

enum class ProductLockVisual { OPEN_T, HIDDEN_T, HIDDEN_CLIPS }
