/*
 * Five wizard steps, where each number equals its declaration position plus one, running 1 to 5.
 */
package ru.quarivel.floordemo

enum class WizardStep(val number: Int, val title: String) {
    ROOM(1, "Помещение"),
    AREA(2, "Площадь"),
    PRODUCT(3, "Покрытие"),
    DESIGN(4, "Дизайн"),
    TRYON(5, "Расчёт"),
}
