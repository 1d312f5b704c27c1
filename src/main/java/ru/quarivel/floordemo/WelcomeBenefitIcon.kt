package ru.quarivel.floordemo

/**
 * Private at top level, so it is visible only inside this file.
 */
private enum class WelcomeBenefitIcon { FACTORY, WAREHOUSE, TRUCK }
