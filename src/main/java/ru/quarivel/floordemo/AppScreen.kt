/*
 * Lists the three top-level screens the app can switch between.
 */
package ru.quarivel.floordemo

enum class AppScreen { WELCOME, CONFIG, DELIVERY }
