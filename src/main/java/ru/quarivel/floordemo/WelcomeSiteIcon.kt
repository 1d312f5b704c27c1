/*
 * Names four icon choices: FIRE, DROP, INSTALL and LIFE.
 */
package ru.quarivel.floordemo

enum class WelcomeSiteIcon { FIRE, DROP, INSTALL, LIFE }
