package ru.quarivel.floordemo

/**
 * Used across the package by the welcome screen.
 */
enum class WelcomeBenefitIcon { FACTORY, WAREHOUSE, TRUCK }
